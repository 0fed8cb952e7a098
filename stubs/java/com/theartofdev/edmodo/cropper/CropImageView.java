// Stand-in for the Android Image Cropper library (not on a registry the build uses): only the
// guideline setting; the stand-in crops without UI, so guidelines are never drawn.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    private CropImageView() {
    }
}
