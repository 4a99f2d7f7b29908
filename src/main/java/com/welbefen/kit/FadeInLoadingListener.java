/*
 * Fades an image in over 500 ms the first time its URI finishes loading in the process; later
 * loads of the same URI show without animation.
 */
package com.welbefen.kit;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.mx.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mx.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInLoadingListener extends SimpleImageLoadingListener{

	/**
	 * Static and synchronized, so every listener instance shares one record of URIs; entries are
	 * only added here, never removed.
	 */
	static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());
	
	
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if(loadedImage != null){
			ImageView imageView = (ImageView) view;
            // Fade in only the first time an image is shown
            boolean firstDisplay = !loadedUrls.contains(imageUri);
            if(firstDisplay){
             	FadeInBitmapDisplayer.animate(imageView,500);
                loadedUrls.add(imageUri);
            }
          }
	}
}
