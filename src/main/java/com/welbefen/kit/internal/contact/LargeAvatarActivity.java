/*
 * Shows a large avatar full screen, with the small avatar used as the image shown while the large
 * one loads. The small image is fetched first. Only after it arrives, fails or is cancelled does
 * the large image start loading into the preview, with a progress bar shown until that load ends.
 * A tap anywhere on the layout, or the back key, closes the screen.
 */
package com.welbefen.kit.internal.contact;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.mx.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.assist.FailReason;
import com.mx.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mx.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class LargeAvatarActivity extends BaseActivity {
	public static final String largeAvatarExtraKey = "large_avatar";

	public static final String smallAvatarExtraKey = "small_avatar";
	private ImageView avatar;

	private String url;

	private ProgressBar firstloading;

	private String smallAvatarUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = LayoutInflater.from(this).inflate(
				R.layout.mx_common_large_avatar, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Both URLs come from intent extras, and either is null when the caller leaves it out.
		url = this.getIntent().getStringExtra(largeAvatarExtraKey);
		smallAvatarUrl = this.getIntent().getStringExtra(smallAvatarExtraKey);
		setContentView(view);
		// initView runs after setContentView because it looks up views in that layout.
		initView();
	}

	private void initView() {
		avatar = (ImageView) this.findViewById(R.id.image_preview);
		firstloading = (ProgressBar) this.findViewById(R.id.firstloading);
		// The small avatar is loaded in the background first. It gives a placeholder that
		// is already there when the large image starts loading.
		ImageLoader.getInstance().loadImage(smallAvatarUrl, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				displayLargeAvatar(loadedImage);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				displayLargeAvatar(null);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				displayLargeAvatar(null);
			}
		});
	}

	private void displayLargeAvatar(Bitmap smallBitmap) {
		ImageLoader mImageLoader = ImageLoader.getInstance();
		// When the small load failed or was cancelled, smallBitmap is null and the placeholder
		// draws nothing.
		BitmapDrawable smallBd = new BitmapDrawable(getResources(), smallBitmap);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(smallBd).cacheInMemory(false)
				.cacheOnDisk(true).build();
		mImageLoader.displayImage(url, avatar, options,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The bar appears only once the large load starts, and each of the three
						// end callbacks hides it.
						firstloading.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						firstloading.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						firstloading.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						firstloading.setVisibility(View.GONE);
					}

				});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
