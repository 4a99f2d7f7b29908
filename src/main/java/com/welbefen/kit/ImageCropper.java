package com.welbefen.kit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Starts the cropping of a picture: ImageCropper.of(source, output).withDefaults().start(activity).
 * The crop runs in the system's crop screen (action com.android.camera.action.CROP), square by
 * default, and writes the result to the output URI; the activity gets REQUEST_CROP (6709) in
 * onActivityResult.
 */
public class ImageCropper {

    public static final int REQUEST_CROP = 6709;

    private static final String ACTION_CROP = "com.android.camera.action.CROP";

    private final Uri source;
    private final Uri output;
    private int aspectX;
    private int aspectY;

    private ImageCropper(Uri source, Uri output) {
        this.source = source;
        this.output = output;
    }

    public static ImageCropper of(Uri source, Uri output) {
        return new ImageCropper(source, output);
    }

    /**
     * The default crop: a square.
     */
    public ImageCropper withDefaults() {
        this.aspectX = 1;
        this.aspectY = 1;
        return this;
    }

    public ImageCropper configure() {
        return withDefaults();
    }

    public void start(Activity activity) {
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        if (aspectX > 0 && aspectY > 0) {
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
        }
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", "JPEG");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }
}
