/*
 * Frame rate, bit rate and output size for compressing a video, in a parcelable object that can go
 * in a Bundle.
 */
package org.zenvenix.creator.feature.videoTrimmer

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
class CompressOption(var frameRate: Int, var bitRate: Int, var width: Int, var height: Int) : Parcelable {

    /**
     * Defaults to 30 fps with bit rate, width and height all 0. The other two constructors
     * overwrite only the values they take.
     */
    constructor() : this(30, 0, 0, 0)

    constructor(bitRate: Int) : this() {
        this.bitRate = bitRate
    }

    constructor(frameRate: Int, bitRate: Int) : this() {
        this.frameRate = frameRate
        this.bitRate = bitRate
    }
}
