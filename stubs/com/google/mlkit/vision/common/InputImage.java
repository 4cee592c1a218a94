// Stand-in for ML Kit (com.google.mlkit:vision-common), which is not used here (it clashes with our
// androidx versions and runs native models): the picture handed to a recognizer.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    /** rotationDegrees: how far the picture must turn clockwise to stand upright (0, 90, 180, 270). */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap");
        }
        if (rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("rotationDegrees must be 0, 90, 180 or 270");
        }
        return new InputImage(bitmap, rotationDegrees);
    }
}
