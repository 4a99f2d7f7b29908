/*
 * Pairs a bitmap with a rotation in degrees. From these it derives the rotated width and height,
 * and a matrix that draws the bitmap turned about its centre.
 */
package com.welbefen.kit;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatableBitmap {

    private Bitmap bitmap;
    private int rotation;

    public RotatableBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // The constructor reduces the angle modulo 360, so 450 becomes 90. setRotation stores its
        // argument as given.
        this.rotation = rotation % 360;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Matrix createRotationMatrix() {
        Matrix result = new Matrix();

        if (bitmap == null || rotation == 0) {
            return result;
        }

        // The matrix moves the bitmap's centre to the origin, rotates, then moves it to the centre
        // of the rotated bounds. A 100x50 bitmap at 90 is shifted by (-50,-25), rotated, then
        // shifted by (25,50).
        result.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
        result.postRotate(rotation);
        result.postTranslate(getWidth() / 2, getHeight() / 2);
        return result;
    }

    public boolean isSwapped() {
        // Integer division decides this: 90 and 270 swap, 180 does not, and 45 gives 0, so it does
        // not swap.
        return (rotation / 90) % 2 != 0;
    }

    public int getHeight() {
        if (bitmap == null) {
            return 0;
        }

        return isSwapped() ? bitmap.getWidth() : bitmap.getHeight();
    }

    public int getWidth() {
        if (bitmap == null) {
            return 0;
        }

        return isSwapped() ? bitmap.getHeight() : bitmap.getWidth();
    }

    /**
     * Afterwards the size getters return 0 and the matrix is identity.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
