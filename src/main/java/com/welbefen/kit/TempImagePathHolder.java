package com.welbefen.kit;

/**
 * Keeps the path of the image file that is being taken, picked or cropped, so that
 * onActivityResult can read it after the camera, gallery or cropper returns.
 */
public class TempImagePathHolder {

    private static TempImagePathHolder instance;

    private String imagePath;

    public static TempImagePathHolder getInstance() {
        if (instance == null) {
            instance = new TempImagePathHolder();
        }
        return instance;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
