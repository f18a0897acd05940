package org.zenvenix.creator.feature.videoTrimmer

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
class CompressOption() : Parcelable {
    var frameRate: Int = 30
    var bitRate: Int = 0
    var width: Int = 0
    var height: Int = 0

    constructor(bitRate: Int) : this() {
        this.bitRate = bitRate
    }

    constructor(frameRate: Int, bitRate: Int) : this() {
        this.frameRate = frameRate
        this.bitRate = bitRate
    }

    constructor(frameRate: Int, bitRate: Int, width: Int, height: Int) : this() {
        this.frameRate = frameRate
        this.bitRate = bitRate
        this.width = width
        this.height = height
    }
}
