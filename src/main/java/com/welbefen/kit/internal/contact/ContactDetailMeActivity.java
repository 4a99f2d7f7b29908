/*
 * Shows the signed-in user's own profile as a list of rows built from the server's UserDetailShow
 * entries, and lets the user edit the rows marked revisable. Text edits go to
 * EditAccountChangeItemActivity, and the returned value is written back into personInfo and the
 * matching row. The avatar is replaced by a chain of activity results: camera or gallery, then
 * rotate and save into a temp file, then crop that file in place, then upload. The temp file's
 * path goes into AppSessionState's alternate key when the capture starts and is read back in
 * onActivityResult at each step.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.AvatarLoader;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ImageCropper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.ContactApi;
import com.welbefen.kit.UserService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.Constants;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.EditAccountChangeItemActivity;
import com.welbefen.kit.internal.common.GalleryGroupActivity;
import com.welbefen.kit.internal.common.bean.UserDetailShow;
import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays") public class ContactDetailMeActivity extends BaseActivity {

	private WBPersonExtension personInfo = null;
	private ImageButton titleLeftButton = null;
	private TextView titleName = null;
	private ProgressBar firstloading;
	private ContactApi contactService = null;
	/**
	 * Read from the cached account in onCreate without null checks, so this screen needs a
	 * signed-in identity.
	 */
	private int currentUserID = -999;
	private LinearLayout detailContainer = null;

	private UserService avatarUploader = null;
	/**
	 * Temp image for the avatar chain, named by the current time in the kit's cache root; each new
	 * capture deletes the previous file first.
	 */
	private File targetFile = null;
	private static final int REQUEST_CODE_CAMERA = 12;
	private static final int REQUEST_CODE_GALLERY = 14;
	private static final int REQUEST_CODE_EDIT = 15;
	// request code used by the image cropper
	private static final int REQUEST_CODE_CROP = ImageCropper.REQUEST_CROP;
	/**
	 * Remembers whether the image came from the gallery, so a cancelled crop can reopen the
	 * gallery picker.
	 */
	private boolean pickingFromGallery = false;
	private LayoutInflater mInflater = null;
	/**
	 * Maps a column key to its value TextView, for revisable text rows only, so an edit result can
	 * update that row in place.
	 */
	private Map<String, TextView> valueViews = new HashMap<String, TextView>();
	/**
	 * Set when the avatar row is built; a successful upload reloads the new image into it.
	 */
	private ImageView avatarView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mx_person_detail_me);

		mInflater = LayoutInflater.from(this);
		currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();

		contactService = new ContactApi();
		avatarUploader = new UserService();

		initView();
		loadPersonDetail();
	}

	private void initView() {
		titleName = (TextView) findViewById(R.id.title_name);
		titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
		titleLeftButton.setVisibility(View.VISIBLE);

		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		firstloading = (ProgressBar) findViewById(R.id.firstloading);

	}

	private void loadPersonDetail() {

		firstloading.setVisibility(View.VISIBLE);

		// There is no failure override, so a failed load is left to ToastCallBack's own handling.
		ToastCallBack callback = new ToastCallBack(this) {
			@Override
			public void success(Object result) {
				super.success(result);
				personInfo = (WBPersonExtension) result;

				initScreen();
				firstloading.setVisibility(View.GONE);
			}

		};

		// The user's own id is passed both as the person to load and as the viewer.
		contactService.getPersonalInfo(currentUserID, currentUserID, callback);
	}

	private void initScreen() {

		titleName.setText(R.string.mx_more_current_account_info);

		// The container is looked up here rather than in initView, just before showUserDetails
		// fills it.
		detailContainer = (LinearLayout) findViewById(R.id.detail_content_container);

		showUserDetails();
	}

	private void showUserDetails() {
		List<UserDetailShow> userShow = personInfo.getUserShow();
		// A null or empty list adds no rows; otherwise the value-view map is cleared before the
		// rows are rebuilt.
		if (userShow != null && !userShow.isEmpty()) {
			valueViews.clear();
			for (final UserDetailShow show : userShow) {
				View view = null;
				String column = show.getColumn();
				String value = show.getValue();
				if (value != null) {
					value = value.trim();
				}

				// The column key picks the layout: "avatar" and "qrcode" get their own rows, and
				// any other key gets a plain text row.
				if ("avatar".equals(column)) {

					view = mInflater.inflate(R.layout.mx_person_detail_simple_item_avatar, null);
					avatarView = (ImageView) view.findViewById(R.id.avatar);
					loadAvatar(personInfo.getAvatar_url(), avatarView);

					avatarView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ContactDetailMeActivity.this, LargeAvatarActivity.class);
							intent.putExtra("small_avatar", personInfo.getAvatar_url());
							intent.putExtra("large_avatar", personInfo.getLargeAvatar_url());
							startActivity(intent);
						}
					});

					ImageView arrowView = (ImageView) view.findViewById(R.id.item_arrow);

					// On a revisable avatar row the whole row opens the photo-source dialog, while
					// a tap on the image itself still opens the large avatar.
					if (show.isRevisable()) {
						arrowView.setVisibility(View.VISIBLE);
						LinearLayout clickables = (LinearLayout) view.findViewById(R.id.item_container);
						clickables.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showPhotoSourceDialog();
							}
						});
					} else {
						arrowView.setVisibility(View.INVISIBLE);
					}
				} else if ("qrcode".equals(column)) {
					view = mInflater.inflate(R.layout.mx_person_detail_simple_item_qr, null);
					LinearLayout clickables = (LinearLayout) view.findViewById(R.id.item_container);
					ImageView arrowView = (ImageView) view.findViewById(R.id.item_arrow);

					clickables.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ContactDetailMeActivity.this, ContactDetailMeQRActivity.class);
							intent.putExtra("user_avatar", personInfo.getAvatar_url());
							intent.putExtra("user_name", personInfo.getName());
							startActivity(intent);
						}
					});

					// The QR row is always clickable, and its arrow is hidden.
					arrowView.setVisibility(View.GONE);

				} else {
					view = mInflater.inflate(R.layout.mx_person_detail_simple_item, null);
					LinearLayout clickables = (LinearLayout) view.findViewById(R.id.item_container);
					LinearLayout valueContainer = (LinearLayout) view.findViewById(R.id.item_value_container);
					TextView valueView = (TextView) view.findViewById(R.id.item_value);
					ImageView arrowView = (ImageView) view.findViewById(R.id.item_arrow);

					valueView.setText(value);

					valueView.setVisibility(View.VISIBLE);

					if (show.isRevisable()) {
						arrowView.setVisibility(View.VISIBLE);
						clickables.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ContactDetailMeActivity.this,
										EditAccountChangeItemActivity.class);
								intent.putExtra("edit_item", show.getColumn());
								intent.putExtra("item_name", show.getName());
								intent.putExtra("item_value", show.getValue());
								startActivityForResult(intent, REQUEST_CODE_EDIT);
							}
						});
						// Only revisable rows are registered, because only they can return an edit
						// result.
						valueViews.put(show.getColumn(), valueView);
					} else {
						arrowView.setVisibility(View.INVISIBLE);
					}
				}

				ImageView dividerView = (ImageView) view.findViewById(R.id.item_divider);
				// Checked before this row is added, so only a row added while the container is
				// still empty loses its divider; with rows A, B and C, only A has none.
				if (detailContainer.getChildCount() == 0) {
					dividerView.setVisibility(View.GONE);
				}

				TextView nameView = (TextView) view.findViewById(R.id.item_name);

				String name = show.getName();
				if (name != null) {
					name = name.trim();
				}
				nameView.setText(name + "");

				this.detailContainer.addView(view);
			}
		}
	}

	private void loadAvatar(String url, ImageView target) {
		ImageLoader.getInstance().displayImage(url, target, MXKit.getInstance().getAvatarDisplayImageOptions(),
				Constants.DEFAULT_IMAGE_LOADING_LISTENER);
	}

	private void showPhotoSourceDialog() {
		new AlertDialog.Builder(ContactDetailMeActivity.this)
				.setTitle(getString(R.string.mx_dialog_title_please_select_pic_src))
				.setItems(
						new String[] { getString(R.string.mx_dialog_option_from_camera),
								getString(R.string.mx_dialog_option_from_media_library) },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The item index matches the options array: 0 is the camera and
								// anything else is the media library.
								if (which == 0) {
									launchCamera();
								} else {
									launchGalleryPicker(true);
								}
							}
						}).show();
	}

	/**
	 * Does nothing if external storage is not mounted, leaving targetFile as it was, which is null
	 * before the first capture; callers check for null. A failed createNewFile is only printed,
	 * and targetFile still points at the new path.
	 */
	public void prepareTargetFile() {

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}
		if (targetFile != null) {
			targetFile.delete();
		}

		targetFile = new File(MXKit.getInstance().getKitConfiguration().getCacheRoot(), System.currentTimeMillis() + "");

		try {
			targetFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void launchCamera() {
		pickingFromGallery = false;
		prepareTargetFile();
		if (targetFile == null) {
			return;
		}
		// onActivityResult reads the path back from this session value, not from targetFile.
		AppSessionState.getInstance().setAlternateKey(targetFile.getAbsolutePath());

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write its full image straight into the temp file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(targetFile));
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	public void launchGalleryPicker(boolean isAllowRaw) {
		pickingFromGallery = true;
		prepareTargetFile();
		if (targetFile == null) {
			return;
		}
		AppSessionState.getInstance().setAlternateKey(targetFile.getAbsolutePath());

		// The gallery runs in single-select mode and sends its choice back in the "single_path"
		// extra.
		Intent intent = new Intent(this, GalleryGroupActivity.class);
		intent.putExtra("is_multi_select", false);
		this.startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	public void uploadAvatar(String path) {
		// The file is decoded only to confirm it is a readable image; if decoding fails, nothing
		// is uploaded.
		Bitmap bmp = ImageLoader.getInstance().loadImageSync("file://" + path);
		if (bmp == null) {
			return;
		}

		avatarUploader.uploadAvatar(path, new ToastCallBack(this, true,
				getString(R.string.mx_warning_dialog_title), getResources().getString(
						R.string.mx_warning_dialog_in_progress)) {
			@Override
			public void success(Object result) {

				// The uploaded avatar's URL is stored in personInfo, so later large-avatar and QR
				// screens get the new URL.
				String avatarUrl = (String) result;

				personInfo.setAvatar_url(avatarUrl);

				loadAvatar(personInfo.getAvatar_url(), avatarView);

				UiHelper.showToast(ContactDetailMeActivity.this,
						getString(R.string.mx_tip_handle_success), Toast.LENGTH_SHORT);
			}

			@Override
			public void failure(MXError error) {
				bmp.recycle();
				super.failure(error);
			}
		});

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Camera flow: result 12 rotates the image at the alternate key and saves it there, the
		// cropper then crops that same file in place, and the crop's OK result uploads it. Gallery
		// flow: result 14 is the same, except the rotated copy of the picked file is saved to the
		// alternate key first.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_CAMERA || requestCode == REQUEST_CODE_GALLERY
					|| requestCode == REQUEST_CODE_CROP) {
				String alternateKey = AppSessionState.getInstance().getAlternateKey();
				if (requestCode == REQUEST_CODE_CAMERA) {
					pickingFromGallery = false;
					Bitmap bmp = ImageLoader.getInstance().loadImageSync("file://" + alternateKey);
					if (bmp == null) {
						return;
					}
					// The bitmap is turned by the degree AvatarLoader reports for the file and
					// saved back over it, so the cropper receives an upright image.
					int rotate = AvatarLoader.getRotationDegree(alternateKey);
					bmp = AvatarLoader.rotateBitmap(bmp, rotate);
					AvatarLoader.saveBitmap(bmp, alternateKey);
					Uri src = Uri.fromFile(new File(alternateKey));
					Uri dest = Uri.fromFile(new File(alternateKey));

					ImageCropper avatar = ImageCropper.of(src, dest);
					avatar.configure().start(this);
				}

				if (requestCode == REQUEST_CODE_GALLERY) {
					// A missing or empty path ends the gallery step without starting the cropper.
					String path = data.getStringExtra("single_path");
					if (path != null && !"".equals(path)) {

						pickingFromGallery = true;

						Bitmap bmp = ImageLoader.getInstance().loadImageSync("file://" + path);
						if (bmp == null) {
							return;
						}
						int rotate = AvatarLoader.getRotationDegree(path);
						bmp = AvatarLoader.rotateBitmap(bmp, rotate);
						// The rotated bitmap is written to the alternate key file and cropped there
						// in place, so the picked file is left untouched.
						AvatarLoader.saveBitmap(bmp, alternateKey);
						Uri src = Uri.fromFile(new File(alternateKey));
						Uri dest = Uri.fromFile(new File(alternateKey));

						ImageCropper avatar = ImageCropper.of(src, dest);
						avatar.configure().start(this);
					}

				}

				if (requestCode == REQUEST_CODE_CROP) {
					uploadAvatar(alternateKey);
				}
			} else if (requestCode == REQUEST_CODE_EDIT) {
				// The edit screen returns the changed column and its new value, which are applied
				// to the local data and the row.
				String value = data.getStringExtra("change_value");
				updateDetailValue(data.getStringExtra("change_column"), value);
			}
		} else if (resultCode == RESULT_CANCELED) {
			// Only a crop cancelled after a gallery pick reopens the picker; a cancelled camera
			// crop just ends the flow.
			if (requestCode == REQUEST_CODE_CROP && pickingFromGallery) {
				launchGalleryPicker(true);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateDetailValue(String column, String value) {
		// Department edits are not written back here, so the old row text stays.
		if ("department".equals(column)) {
			return;
		}

		List<UserDetailShow> userShow = personInfo.getUserShow();
		if (userShow != null && !userShow.isEmpty()) {
			boolean hit = false;
			for (UserDetailShow show : userShow) {
				// Only the first entry with the matching column is updated; column has to be
				// non-null because equals is called on it.
				if (column.equals(show.getColumn())) {
					hit = true;
					show.setValue(value);
					break;
				}
			}

			if (hit) {
				TextView valueText = valueViews.get(column);
				if (valueText != null) {
					// A blank result clears the row's text; any other value is shown untrimmed, as
					// it was stored.
					if (value == null || "".equals(value.trim())) {
						valueText.setText("");
					} else {
						valueText.setText(value);
					}
				}
			}

		}
	}

}
