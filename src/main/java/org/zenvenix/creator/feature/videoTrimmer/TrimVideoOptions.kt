/*
 * Holds what a trim needs as one parcelable: paths, mode, millisecond range, audio flag, segments
 * and compression. Every field has a default.
 */
package org.zenvenix.creator.feature.videoTrimmer

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
class TrimVideoOptions(
    var inputPath: String? = null,
    var outputPath: String? = null,
    var trimType: TrimType? = TrimType.DEFAULT,
    var startMs: Long = 0L,
    var endMs: Long = 0L,
    var keepAudio: Boolean = false,
    var segments: LongArray? = null,
    var compressOption: CompressOption? = null
) : Parcelable
