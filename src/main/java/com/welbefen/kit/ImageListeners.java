package com.welbefen.kit;

import com.mx.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Shared image loading listeners.
 */
public class ImageListeners {

    /**
     * Fades each image in the first time its URI is shown.
     */
    public static final ImageLoadingListener animateFirstListener = new FadeInLoadingListener();
}
