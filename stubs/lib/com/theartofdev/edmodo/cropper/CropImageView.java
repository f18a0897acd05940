// Stand-in for Android Image Cropper's CropImageView (com.theartofdev.edmodo.cropper), which can't be had from Maven Central: only its guidelines option.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        ON
    }
}
