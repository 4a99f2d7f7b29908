package com.welbefen.kit.plugin.web.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.FileDownloadManager;
import com.welbefen.kit.FileViewer;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.UrlBuilder;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.AvatarLoader;
import com.welbefen.kit.LocalIdCodec;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.FileDao;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.UserService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.ChoiceItems;
import com.welbefen.kit.internal.common.GalleryGroupActivity;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.LocalResource;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.filepicker.FilePickerActivity;
import com.welbefen.kit.internal.qr.CaptureActivity;
import com.welbefen.kit.UploadManager;
import com.welbefen.kit.FileUploader;
import com.welbefen.kit.UploadAttachment;
import com.welbefen.kit.MimeDecoder;
import com.welbefen.kit.StringResources;
import com.welbefen.kit.LogConfigurator;
import com.welbefen.kit.UploadManager;
import com.welbefen.kit.Logger2;
import com.welbefen.kit.ui.web.WebManager;
import com.welbefen.kit.ui.widget.FullScreenProgressDialog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXCommon extends CordovaPlugin {
	/**
	 * File that ready() creates to receive camera output; request codes 7 and 16 in
	 * onActivityResult read it back. ready() leaves it unchanged when external storage is not
	 * mounted, so it can still point at an earlier capture.
	 */
	File targetFile = null;
	/**
	 * Encoded local id to absolute path. getLocalUrlByLocalId and remapUri consult it first.
	 */
	HashMap<String, String> mediaMap = new HashMap<String, String>();
	/**
	 * Keyed by path, not by id. An empty content type marks camera and album images; files from
	 * the picker carry a MIME type. getLocalContentType relies on that difference to choose image
	 * handling in upload and remapUri.
	 */
	HashMap<String, LocalResource> localResMap = new HashMap<String, LocalResource>();
	/**
	 * Created on the first execute call and then reused. Each chooseImage/chooseFile call replaces
	 * the callback it reports to.
	 */
	private OnImageSelectListener onImageSelectListener;
	/**
	 * Lower-case scheme matched by shouldAllowRequest, remapUri and getLocalUrlByLocalId;
	 * trimPublicLocalResUrl maps the public form onto it.
	 */
	public static final String localResSchem = "mxlocalresources";
	public static final String localResSchemPub = "mxLocalResources";
	/**
	 * Shared by upload and its callbacks. Every callback checks it for null, because the dialog is
	 * created in a posted UI task.
	 */
	private FullScreenProgressDialog progressDialog;

	/**
	 * Returns false for an empty or unrecognised action, which Cordova reports as an invalid
	 * action. Returns true for every handled action, even when the failure was already sent
	 * through callbackContext, and some branches return true without sending anything.
	 */
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (TextUtils.isEmpty(action)) {
			return false;
		}
		// The anonymous listener keeps only the last callback set through setAsyncCallbackContext.
		// If a second chooseImage call starts before the first finishes, the first caller gets no
		// result.
		if (onImageSelectListener == null) {
			onImageSelectListener = new OnImageSelectListener() {
				private CallbackContext asyncCallbackContext;

				@Override
				public void setAsyncCallbackContext(CallbackContext callbackContext) {
					this.asyncCallbackContext = callbackContext;
				}

				@Override
				public void onImageSelect(String[] paths) throws JSONException {
					JSONObject jsonImageSelect = new JSONObject();
					JSONArray localIds = new JSONArray();
					String[] arrImages = new String[paths.length];
					if (paths != null) {
						if (paths.length > 0) {
							for (int i = 0; i < paths.length; i++) {
								String path = paths[i];
								// 处理横屏拍照角度的问题
								int degrees = AvatarLoader.readPictureDegree(path);
								if (degrees != 0) {
									Bitmap bitmap = BitmapFactory.decodeFile(path);
									Bitmap rotateBitmap = AvatarLoader.rotateBitmap(bitmap, degrees);
									// The copy is named by the current time, ROTATE and the index;
									// the third path becomes <millis>ROTATE2.jpg in the image
									// engine folder.
									String rotatedPath = new File(MXKit.getInstance().getKitConfiguration().getImageEnginePath(), System.currentTimeMillis() + "ROTATE" + i + ".jpg").getAbsolutePath();
									AvatarLoader.saveBitmap(rotateBitmap, rotatedPath);
									path = rotatedPath;
								}
								if (TextUtils.isEmpty(path)) {
									continue;
								}
								try {
									String url = LocalIdCodec.encode(path);
									LocalResource localResource = new LocalResource();
									localResource.setContentType("");
									localResource.setName("");
									localResource.setUrl(url);
									// Both maps are written because lookups go both ways: remapUri
									// and upload start from an id and need the path, while
									// getLocalContentType starts from the resolved path.
									localResMap.put(path, localResource);
									mediaMap.put(url, path);
									arrImages[i] = url;

									localIds.put(localResSchemPub + "://" + url);

								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							jsonImageSelect.put("localIds", localIds);
							// success sends a final result, which closes the callback that execute
							// left open with keepCallback.
							if (asyncCallbackContext != null) {
								asyncCallbackContext.success(jsonImageSelect.toString());
							}
						}
					}
				}

				@Override
				public void onFail() {
					if (asyncCallbackContext != null) {
						asyncCallbackContext.error("Image Select Fail!");
					}
				}

				// source 0 means camera or album: rotation is fixed and the stored content type
				// stays empty. Source 1 means the file picker: names come from names[i] and the
				// MIME type from the name. Only files that exist on disk are added, and their byte
				// length goes into limitUploadSizeMap for the mobile-data check at upload. The
				// result is {"localRes":[{url,name,contentType}]}.
				@Override
				public void onFileSelect(String[] paths, String[] names, int source) throws JSONException {
					JSONObject jsonImageSelect = new JSONObject();
					JSONArray localRes = new JSONArray();
					String[] arrFiles = new String[paths.length];
					if (paths != null) {
						if (paths.length > 0) {
							for (int i = 0; i < paths.length; i++) {
								String path = paths[i];
								if (source == 0) {
									// 处理横屏拍照角度的问题
									int degrees = AvatarLoader.readPictureDegree(path);
									if (degrees != 0) {
										Bitmap bitmap = BitmapFactory.decodeFile(path);
										Bitmap rotateBitmap = AvatarLoader.rotateBitmap(bitmap, degrees);
										String rotatedPath = new File(MXKit.getInstance().getKitConfiguration().getImageEnginePath(), System.currentTimeMillis() + "ROTATE" + i + ".jpg").getAbsolutePath();
										AvatarLoader.saveBitmap(rotateBitmap, rotatedPath);
										path = rotatedPath;
									}
								}
								String name = null;
								if (source == 1) {
									name = names[i];
								} else {
									name = "";
								}

								// For source 1, onActivityResult leaves null at the index of each
								// rejected file, and those entries are skipped here.
								if (TextUtils.isEmpty(path)) {
									continue;
								}
								try {
									File file = new File(path);
									if (file.exists()) {
										String url = LocalIdCodec.encode(path);
										// Computed from the name even for source 0, where the name
										// is empty. The JSON still carries whatever MimeDecoder
										// returns for that, while the stored type is forced to
										// empty.
										String contentType = MimeDecoder.getMimeType(name);
										LocalResource localResource = new LocalResource();
										if(source==0){
											localResource.setContentType("");
										}else{
											localResource.setContentType(contentType);
										}

										localResource.setName(name);
										localResource.setUrl(url);
										localResMap.put(path, localResource);
										mediaMap.put(url, path);
										// Keyed by path, because uploadImage looks sizes up after
										// resolving the id back to a path.
										limitUploadSizeMap.put(path, file.length());

										arrFiles[i] = url;

										JSONObject json = new JSONObject();
										json.put("url", localResSchemPub + "://" + url);
										json.put("name", name);
										json.put("contentType", contentType);
										// Put at index i rather than appended, so a skipped entry
										// leaves a null slot in the JSON array. For example, if
										// the second of three files is missing, the result is
										// [obj, null, obj].
										localRes.put(i, json);
									}

								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

							}
							jsonImageSelect.put("localRes", localRes);
							if (asyncCallbackContext != null) {
								asyncCallbackContext.success(jsonImageSelect.toString());
							}
						}
					}
				}
			};
		}
		if (action.equals("getSSOToken")) {
			// Argument 0 is the developer app id. The token is requested for the current identity
			// of the cached account. With no cached account, the call returns without answering.
			final String devAppId = args.getString(0);

			UserAccount userAccount = CacheManager.getInstance().getUserAccount();
			if (userAccount == null) {
				return true;
			}
			int identityId = userAccount.getCurrentIdentity().getId();
			MXUIEngine
					.getInstance()
					.getAppCenterManager()
					.getAppSSOToken(cordova.getActivity().getBaseContext(), identityId, devAppId, new MXCommonCallBack() {
						@Override
						public void onSuccess(Object input) {
							callbackContext.success((String) input);
						}

						@Override
						public void mxError(Object message) {
							callbackContext.mxError((String) message);
						}
					});
			return true;
		}
		// Answers with a JSON object of the user fields below, or with a localized error when
		// MXAPI has no current user.
		if (action.equals("getCurrentUser")) {
			// 获取当前登录用户信息
			MXCurrentUser currUser = MXAPI.getInstance(cordova.getActivity()).currentUser();
			if (currUser != null) {
				JSONObject userJson = new JSONObject();
				userJson.put("id", currUser.getId());
				userJson.put("email", currUser.getEmail());
				userJson.put("name", currUser.getName());
				userJson.put("login_name", currUser.getLoginName());
				userJson.put("avatar_url", currUser.getAvatarUrl());
				userJson.put("dept_id", currUser.getDept_id());
				userJson.put("dept_code", currUser.getDept_code());
				userJson.put("dept_name", currUser.getDept_name());
				userJson.put("mobile", currUser.getMobile());
				callbackContext.success(userJson);
			} else {
				callbackContext.mxError(cordova.getActivity().getString(R.string.mx_error_js_api_get_user_fail));
			}
			return true;
		} else if (action.equals("getServerUrl")) {
			// 获取服务器地址
			String serverUrl = MXKit.getInstance().getKitConfiguration().getServerHost();

			callbackContext.success(serverUrl);
			return true;
		} else if (action.equals("getWaterMarkUrl")) {
			// 获取水印地址
			String waterMarkUrl = UiHelper.getWatermarkUrl();
			callbackContext.success(waterMarkUrl);
			return true;
		} else if (action.equals("download")) {
			String url = args.getString(0);
			// optLong yields 0 when argument 1 is missing. That case downloads directly and skips
			// the mobile-data size prompt.
			long fileSize = args.optLong(1);
			if (fileSize != 0) {
				downloadFile(url, fileSize, callbackContext);
			} else {
				downloadFile(url, callbackContext);
			}

			return true;
		} else if (action.equals("call")) {
			String phoneNumber = args.getString(0);
			callnumber(phoneNumber);
			return true;
		} else if (action.equals("getPersonInfo")) {
			String memberId = args.getString(0);
			MXAPI.getInstance(cordova.getActivity().getBaseContext()).personInfo(memberId, new MXJsonCallBack() {
				@Override
				public void onResult(String result) {
					try {
						JSONObject json = new JSONObject(result);
						callbackContext.success(json);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onSuccess() {

				}

				@Override
				public void onLoading() {

				}

				@Override
				public void onFail(MXError error) {
					callbackContext.mxError(cordova.getActivity().getString(R.string.mx_error_js_api_get_user_info_fail));
				}
			});
			return true;
		} else if (action.equals("viewPersonInfo")) {
			// optString gives an empty id when no argument is passed, rather than throwing as
			// getString would.
			String memberId = args.optString(0);
			MXAPI.getInstance(cordova.getActivity().getBaseContext()).viewPersonInfo(memberId);
			return true;
		} else if (action.equals("api")) {
			JSONObject argsObj = args.getJSONObject(0);
			if (argsObj != null) {
				String url = argsObj.optString("url");
				// api accepts only server-relative paths such as "/api/v1/x" and never forwards
				// custom headers. ajax takes any URL and passes headers through.
				if (!TextUtils.isEmpty(url) && url.startsWith("/")) {
					invokeRequest(argsObj, false, false, callbackContext);
				} else {
					callbackContext.mxError("Unknowk URL!");
				}

			}
			return true;
		} else if (action.equals("ajax")) {
			JSONObject argsObj = args.getJSONObject(0);
			if (argsObj != null) {
				invokeRequest(argsObj, true, true, callbackContext);
			}

			return true;
		} else if (action.equals("loginWithToken")) {
			// Token fields are read by position, 0 to 5. Argument 2 is read again as a long for
			// setExpires_in.
			String access_token = args.optString(0);
			String token_type = args.optString(1);
			String expires_in = args.optString(2);
			String refresh_token = args.optString(3);
			String scope = args.optString(4);
			String mqtt_password = args.optString(5);

			UserToken userToken = new UserToken();
			userToken.setAccess_token(access_token);
			userToken.setToken_type(token_type);
			userToken.setExpires_in(args.optLong(2));
			userToken.setRefresh_token(refresh_token);
			userToken.setMqtt_password(mqtt_password);

			// The token is stored first. Then the conversation state and request headers are
			// reset, and only after that is the account fetched.
			PreferenceEngine.getInstance(cordova.getActivity()).setUserToken(userToken);
			final UserService userService = new UserService();

			AppSessionState.getInstance().clearCurrentConversationId();
			AppSessionState.getInstance().clearCurrentKey();
			UiHelper.setRequestHeaders(cordova.getActivity());

			if (UiHelper.isNetworkAvailable(cordova.getActivity().getBaseContext())) {
				userService.fetchUserAccount(new ToastCallBack(cordova.getActivity().getBaseContext()) {
					@Override
					public void success(Object i) {
						if (i != null) {
							// The listener is registered before initComplete so that a successful
							// login switches to the main screen. The hosting activity then
							// finishes whatever the listener later reports.
							MXKit.getInstance().setLoginListener(new MXKit.MXKitLoginListener() {
								@Override
								public void onSuccess() {
									MXKit.getInstance().switchToMainScreen(cordova.getActivity());
								}

								@Override
								public void onSMSVerify() {
									// 触发短信验证
								}

								@Override
								public void onFail(MXError error) {
									// 登录失败

								}
							});
							MXKit.getInstance().initComplete(context);
							cordova.getActivity().finish();

						}else{
							// A null account or no network both end in loginFail, and the page
							// receives no answer.
							MXKit.getInstance().loginFail();
						}
					}

					@Override
					public void failure(MXError mxError) {
						super.failure(mxError);
					}
				});
			} else {
				MXKit.getInstance().loginFail();
			}

			return true;
		} else if (action.equals("scanQRCode")) {
			// Argument 0 decides whether the scan result goes back to the page. A cancel always
			// sends an error.
			final boolean needResult = args.getBoolean(0);
			final WebManager webManager = MXUIEngine.getInstance().getWebManager();
			webManager.setScanListener(new WebManager.ScanListener() {
				@Override
				public void onScanResult(String result) {
					if (needResult) {
						callbackContext.success(result);
					}
					// The listener is cleared after one result so a later scan started elsewhere
					// does not answer this page.
					webManager.setScanListener(null);
				}

				@Override
				public void onScanCancel() {
					callbackContext.error("Scan Canceled!");
					webManager.setScanListener(null);
				}
			});
			// 启动二维码扫描界面
			Intent openCameraIntent = new Intent(cordova.getActivity(), CaptureActivity.class);
			CaptureActivity.prepareScan(cordova.getActivity());
			cordova.getActivity().startActivity(openCameraIntent);

			return true;
		} else if (action.equals("lanuchApp")) {
			final String devAppId = args.getString(0);
			String query = args.getString(1);
			AppInfo appInfo = MXUIEngine.getInstance().getAppCenterManager().getAppInfoByAppId(cordova.getActivity().getBaseContext(), devAppId);
			// An unknown app id returns without answering the page.
			if (appInfo == null) {
				return true;
			}
			MXAppInfo mxAppInfo = UiHelper.toMXAppInfo(appInfo);
			MXAPI.getInstance(cordova.getActivity().getBaseContext()).launchAppInfo(mxAppInfo, query, null);
			return true;
		} else if (action.equals("setAppUnreadCount")) {
			final String appId = args.getString(0);
			int count = args.getInt(1);
			MXUIEngine.getInstance().getAppCenterManager().setAppUnreadCount(cordova.getActivity().getBaseContext(), appId, count);
			return true;
		} else if (action.equals("setAppChatUnreadCount")) {
			final String appId = args.getString(0);
			int count = args.getInt(1);
			MXUIEngine.getInstance().getAppCenterManager().setAPPMessageUnreadCount(cordova.getActivity().getBaseContext(), appId, count);
			return true;
		} else if (action.equals("chooseImage") || action.equals("chooseFile")) {
			// Argument 0 is the maximum number of items to pick; argument 1 is the list of source
			// names, whose length selects the dialog in selectPhoto.
			final int count = args.getInt(0);
			JSONArray jsonSourceType = args.getJSONArray(1);
			if (jsonSourceType != null && jsonSourceType.length() >= 1) {
				final String[] sourceType = new String[jsonSourceType.length()];
				for (int i = 0; i < jsonSourceType.length(); i++) {
					sourceType[i] = jsonSourceType.getString(i);
				}
				// An empty OK result with keepCallback holds the callback open until the listener
				// sends the final localIds or localRes result.
				PluginResult r = new PluginResult(PluginResult.Status.OK);
				// 主动向前端回调回多次通知结果。
				r.setKeepCallback(true);
				callbackContext.sendPluginResult(r);
				if (onImageSelectListener != null) {
					onImageSelectListener.setAsyncCallbackContext(callbackContext);
				}
				// selectPhoto shows an AlertDialog, so it has to run on the UI thread.
				cordova.getActivity().runOnUiThread(
						new Runnable() {
							public void run() {

								selectPhoto(sourceType, count);
							}
						});
				return true;
			} else {
				callbackContext.mxError("Wrong SourceType!");
				return false;
			}
		}
		else if(action.equals("uploadImage")||action.equals("uploadFile")){
			JSONArray jsonSourceType = args.getJSONArray(0);
			List<UploadAttachment> fileInfos = new ArrayList<UploadAttachment>();
			long totalSize = 0;
			for(int i=0; i<jsonSourceType.length(); i++){
				String url = trimPublicLocalResUrl((String) jsonSourceType.get(i));
				url = getLocalUrlByLocalId(url);
				// 上传之前检查文件是否还存在
				if (!new File(url).exists()) {
					callbackContext.mxError("File not found!");
					return true;
				}
				UploadFile uploadFile = new UploadFile(new File(url));
				String name = "";
				if(url.indexOf("/")!=-1){
					name = url.substring(url.lastIndexOf("/") + 1);
				}
				uploadFile.setFileName(name);
				if (TextUtils.isEmpty(getLocalContentType(url))) {
					uploadFile.setFileType(FileType.IMAGE);
				} else {
					String type = FileUtils.getFileType(getLocalContentType(url));
					// When getFileType returns empty, no file type is set on the UploadFile.
					if (!TextUtils.isEmpty(type)) {
						if (type.equals("image")) {
							uploadFile.setFileType(FileType.IMAGE);
						} else if (type.equals("doc")) {
							uploadFile.setFileType(FileType.DOC);
						} else if (type.equals("video")) {
							uploadFile.setFileType(FileType.VIDEO);
						} else if (type.equals("audio")) {
							uploadFile.setFileType(FileType.AUDIO);
						} else {
							uploadFile.setFileType(FileType.UNKNOWN);
						}
					}
				}
				uploadFile.setResUrl(url);
				UploadAttachment fileInfo = new UploadAttachment(uploadFile);
				if (TextUtils.isEmpty(getLocalContentType(url))) {
					fileInfo.setMimeType("image/jpeg");
				} else {
					fileInfo.setMimeType(MimeDecoder.getMimeType(name));
				}
				fileInfos.add(fileInfo);
				
				// Only files that came through onFileSelect have a recorded size. Images from
				// chooseImage add 0, so two picker files of 3,000,000 and 2,000,000 bytes plus one
				// chosen image give totalSize 5,000,000.
				if (limitUploadSizeMap.containsKey(url))
					totalSize += limitUploadSizeMap.get(url);
			}
			uploadRes(fileInfos, args.getBoolean(1), totalSize, callbackContext);
			
			// The keep-callback OK goes out after uploadRes has started. The success or error from
			// the upload callbacks comes later on the same callback.
			PluginResult r = new PluginResult(PluginResult.Status.OK);
			// 主动向前端回调回多次通知结果。
			r.setKeepCallback(true);
			callbackContext.sendPluginResult(r);
			return true;
		} else if (action.equals("copyLink")) {
			// currentUrl is the URL last reported by onPageStarted in onMessage, and it stays null
			// until a page starts.
			MXAPI.getInstance(cordova.getActivity()).copyLink(cordova.getActivity(), currentUrl);
			return true;
		} else if (action.equals("favoriteLink")) {
			((CordovaActivity) cordova.getActivity()).sendJavascript("MXShare.saveToFavorite()");
			return true;
		} else if (action.equals("openBrowser")) {
			MXAPI.getInstance(cordova.getActivity()).openBrowser(cordova.getActivity(), currentUrl);

			return true;
		} else if (action.equals("browseImages")) {
			JSONArray imageUrls = args.getJSONArray(0);
			int startPos = args.getInt(1);

			List<ImageUrl> imageUrlList = new ArrayList<ImageUrl>();
			for (int i = 0; i < imageUrls.length(); i++) {
				ImageUrl imageUrl = new ImageUrl();
				String url = imageUrls.getString(i);
				// 前端传过来的的是新协议的地址的话，需要将其替换为原来的定义。供下面执行处理。
				url = trimPublicLocalResUrl(url);

				// 前端传过来的URL是local资源的话，需要将其转换为file格式的路径地址。
				if (!TextUtils.isEmpty(url) && url.startsWith("mxlocalresources")) {
					url = getLocalUrlByLocalId(url);
					String fileUrl = "file://" + url;
					if (!TextUtils.isEmpty(fileUrl)) {
						url = fileUrl;
					}
				}
				imageUrl.setThumbnailUrl(url);
				imageUrl.setOrignalUrl(url);
				imageUrl.setNormalUrl(url);
				imageUrlList.add(imageUrl);
			}
			Intent intent = new Intent(cordova.getActivity(), ImageDetailsActivity.class);
			intent.putExtra("image_position", startPos);
			intent.putExtra("image_urls", (Serializable) imageUrlList);
			cordova.getActivity().startActivity(intent);
			return true;
		} else if (action.equals("setGoBackListener")) {
			// Replaces any page-event listener already on the web manager, so only the most recent
			// setGoBackListener caller is notified of back navigation.
			MXUIEngine.getInstance().getWebManager().setPageEventListener(new WebManager.WebViewPageEventListener() {

				@Override
				public void onGoBack(String url) {

					callbackContext.mxSuccess(url, true);
				}

				@Override
				public void finish() {

				}
			});
			return true;
		} else if (action.equals("uploadLog")) {
			uploadLog(callbackContext);
			// NO_RESULT with keepCallback leaves the callback open for the OK or ERROR that
			// uploadLog's upload callbacks send later.
			PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
			r.setKeepCallback(true);
			callbackContext.sendPluginResult(r);
			return true;
		}
		return false;
	}

	/**
	 * On Wi-Fi, or when the total does not exceed the limit, uploads at once; otherwise it asks
	 * first. Wi-Fi means the TYPE_WIFI network is available and CONNECTED. The limit is the string
	 * resource mx_down_file_size_limit, shared with downloads, parsed as an int and compared with
	 * the byte total. With no network, the page gets an error.
	 */
	private void uploadRes(final List<UploadAttachment> fileInfos, final boolean showUploadNotice, long totalSize,
			final CallbackContext callbackContext) {
		ConnectivityManager manager = (ConnectivityManager) cordova.getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWIFI = false;
		if (UiHelper.isNetworkAvailable(cordova.getActivity())) {
			if (info.isAvailable() && info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
				isWIFI = true;
			}
			// 上传超过一定大小后，进行3G流量提醒
			int limitSize = 0;
			String tempLimitSize = StringResources.getStringByName(cordova.getActivity(), "mx_down_file_size_limit");
			if (!TextUtils.isEmpty(tempLimitSize)) {
				// A missing resource leaves the limit at 0, so any non-empty batch on mobile data
				// prompts. A non-numeric value makes parseInt throw.
				limitSize = Integer.parseInt(tempLimitSize);
			}
			// With the limit at 10485760 and 12,000,000 bytes over mobile data, the dialog
			// appears. Only the confirm button starts the upload, and declining sends nothing to
			// the page from here.
			if (!isWIFI && totalSize > limitSize) {
				Resources res = cordova.getActivity().getResources();
				UiHelper.showConfirmDialog(cordova.getActivity(), res.getString(R.string.mx_system_tip),
						res.getString(R.string.mx_file_to_server_no_wifi_confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								upload(fileInfos, showUploadNotice, callbackContext);
							}
						}, null, true);
			} else {
				upload(fileInfos, showUploadNotice, callbackContext);
			}
		} else {
			UiHelper.showToastRes(cordova.getActivity(), R.string.mx_error_no_network, Toast.LENGTH_SHORT);
			callbackContext.mxError(cordova.getActivity().getString(R.string.mx_error_no_network));
		}
	}
	/**
	 * Uploads the batch through CircleMessageService. With showUploadNotice, a cancellable
	 * full-screen progress dialog is posted to the UI thread. onProgress, onFail and onComplete
	 * update or dismiss that dialog and send the result to the page.
	 */
	private void upload(List<UploadAttachment> fileInfos, boolean showUploadNotice, final CallbackContext callbackContext) {
		final CircleMessageService service = new CircleMessageService();

		if (showUploadNotice) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 显示进度条
					progressDialog = new FullScreenProgressDialog(cordova.getActivity());
					progressDialog.setMax(100);
					progressDialog.setCancelable(false);
					progressDialog.show();
					progressDialog.setOnUploadCancelListener(new FullScreenProgressDialog.OnUploadCancelListener() {
						@Override
						public void onCancel() {
							// Cancelling dismisses the dialog, stops the service upload and sends
							// an error, so the page learns the upload ended.
							cordova.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									service.cancelUpload();
									callbackContext.error("Upload canceled");
								}
							});
						}
					});
				}
			});
		}
		service.uploadAttachments(cordova.getActivity(), fileInfos, new UploadManager.BatchUploadCallback() {
			@Override
			public void onProgress(UploadAttachment fileInfo, final int globalProgress, final String indicator) {
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog == null) {
							return;
						}
						progressDialog.setProgress(globalProgress);

						progressDialog.setIndicator(indicator);
					}
				});
			}

			@Override
			public void onFail(UploadAttachment fileInfo, final MXError error) {
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UiHelper.showToast(cordova.getActivity(), error.getMessage(), Toast.LENGTH_SHORT);
						callbackContext.mxError(error.getMessage());
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				});
			}

			@Override
			public void onComplete(ArrayList<String> attachmentIds, List<UploadAttachment> fileInfos) {
				Log.i("MXCommon", "[onComplete]");
				
				JSONArray uploadFiles = new JSONArray();
				try {
					for (UploadAttachment fileInfo : fileInfos) {
						JSONObject json = new JSONObject();
						UploadFile file = fileInfo.getUploadFile();
						File f = file.getFile();
						String path = LocalIdCodec.encode(f.getAbsolutePath());
						
						String resUrl = file.getResUrl();
						String attachId = fileInfo.getTag();
												
						// The tag carries the server id behind a fixed prefix, so
						// "uploaded_file:42" becomes serverId "42".
						json.put("serverId", attachId.replace("uploaded_file:", ""));
						// Images, marked by an empty stored content type, report the local URL
						// under localId; other files report it under url.
						if (TextUtils.isEmpty(getLocalContentType(resUrl))) {
							json.put("localId", localResSchemPub + "://" + path);
						} else {
							json.put("url", localResSchemPub + "://" + path);
						}
						
						if (fileInfo.getUploadFile() != null) {
							json.put("name", fileInfo.getUploadFile().getFileName());
							json.put("size", fileInfo.getTotalSize());

							FilePO po = fileInfo.getFilePO();
							// contentType, fingerprint and file_pointer are only added when the
							// upload produced a FilePO. The type is image/jpeg for images and
							// otherwise is taken from the file name.
							if (po != null) {
								String type = fileInfo.getMimeType();
								if (TextUtils.isEmpty(getLocalContentType(resUrl))) {
									type = "image/jpeg";
								} else if (!TextUtils.isEmpty(resUrl)) {
									type = MimeDecoder.getMimeType(f.getName());
								}
								json.put("contentType", type);
								json.put("fingerprint", po.getFingerprint());
								json.put("file_pointer", po.getFile_pointer());
							}
						}
						
						uploadFiles.put(json);
					}
					callbackContext.success(uploadFiles.toString());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * The number of source names chooses the dialog. With two names, camera and album use request
	 * codes 7 and 3, and the results come back as localIds. With three names, camera, album and
	 * file use 16, 17 and 15, and the results all come back as localRes. A single name is matched
	 * case-insensitively against album, camera or file, and any other name shows nothing.
	 */
	public void selectPhoto(String[] sourceType, final int imageCount) {
		// With two names, their values are not checked; any two names give the camera-and-album
		// dialog.
		if(sourceType.length == 2 ){
			new AlertDialog.Builder(cordova.getActivity())
			.setTitle(cordova.getActivity().getString(R.string.mx_dialog_title_please_select_pic_src))
			.setItems(
					new String[] { cordova.getActivity().getString(R.string.mx_dialog_option_from_camera),
							cordova.getActivity().getString(R.string.mx_dialog_option_from_media_library) },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								ready("jpg");
								// Only stops the camera when no target file has ever been
								// prepared, because a failed ready() keeps the previous value.
								if (targetFile == null) {
									return;
								}
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes straight into targetFile through EXTRA_OUTPUT,
								// which is why onActivityResult reads the file and not the result
								// intent for codes 7 and 16.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(targetFile));
								cordova.startActivityForResult(MXCommon.this, intent, 7);
							} else {
								Intent intent = new Intent(cordova.getActivity(), GalleryGroupActivity.class);
								// Passes the caller's count as the gallery's selection limit and
								// turns that limit on.
								intent.putExtra("INTENT_KEY_IMAGE_MAX_SIZE", imageCount);
								intent.putExtra("IS_MAX_SIZE_ENABLE", true);
								cordova.startActivityForResult(MXCommon.this, intent, 3);
							}
						}
					}).show();
		}else if(sourceType.length == 3){
			new AlertDialog.Builder(cordova.getActivity())
			.setTitle(cordova.getActivity().getString(R.string.mx_dialog_title_please_select_pic_src))
			.setItems(
					new String[] { cordova.getActivity().getString(R.string.mx_dialog_option_from_camera),
							cordova.getActivity().getString(R.string.mx_dialog_option_from_media_library), cordova.getActivity().getString(R.string.mx_dialog_option_from_file)},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								ready("jpg");
								if (targetFile == null) {
									return;
								}
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(targetFile));
								cordova.startActivityForResult(MXCommon.this, intent, 16);
							} else if (which == 1) {
								Intent intent = new Intent(cordova.getActivity(), GalleryGroupActivity.class);
								intent.putExtra("INTENT_KEY_IMAGE_MAX_SIZE", imageCount);
								intent.putExtra("IS_MAX_SIZE_ENABLE", true);
								cordova.startActivityForResult(MXCommon.this, intent, 17);
							} else {
								FilePickerActivity.startPickerFromPlugin(MXCommon.this, cordova.getActivity(), cordova, imageCount,
										15);
							}
						}
					}).show();
		}else{
			if("album".equalsIgnoreCase(sourceType[0])){
				new AlertDialog.Builder(cordova.getActivity())
				.setTitle(cordova.getActivity().getString(R.string.mx_dialog_title_please_select_pic_src))
				.setItems(
						new String[] { cordova.getActivity().getString(R.string.mx_dialog_option_from_media_library) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(cordova.getActivity(), GalleryGroupActivity.class);
									intent.putExtra("INTENT_KEY_IMAGE_MAX_SIZE", imageCount);
									intent.putExtra("IS_MAX_SIZE_ENABLE", true);
									cordova.startActivityForResult(MXCommon.this, intent, 3);
							}
						}).show();
			}else if("camera".equalsIgnoreCase(sourceType[0])){
				new AlertDialog.Builder(cordova.getActivity())
				.setTitle(cordova.getActivity().getString(R.string.mx_dialog_title_please_select_pic_src))
				.setItems(
						new String[] { cordova.getActivity().getString(R.string.mx_dialog_option_from_camera)},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									ready("jpg");
									if (targetFile == null) {
										return;
									}
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(targetFile));
									cordova.startActivityForResult(MXCommon.this, intent, 7);
							}
						}).show();
			}else if("file".equalsIgnoreCase(sourceType[0])){
				new AlertDialog.Builder(cordova.getActivity())
				.setTitle(cordova.getActivity().getString(R.string.mx_dialog_title_please_select_pic_src))
				.setItems(
						new String[] { cordova.getActivity().getString(R.string.mx_dialog_option_from_file) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FilePickerActivity.startPickerFromPlugin(MXCommon.this, cordova.getActivity(), cordova, imageCount, 15);	
							}
						}).show();
			}
		}
	}

	/**
	 * Prepares a fresh file named by the current time plus TEMP.<type>, such as <millis>TEMP.jpg,
	 * in the image engine folder. It returns early, leaving targetFile as it was, when external
	 * storage is not mounted. A failed createNewFile is only logged, and targetFile is still set.
	 */
	public void ready(String type) {
		String name = System.currentTimeMillis() + "TEMP." + type;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}
		targetFile = new File(MXKit.getInstance().getKitConfiguration().getImageEnginePath(), name);
		try {
			targetFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			switch (requestCode) {
			case 3:
				if (intent == null) {
					return;
				}
				String[] allPath = intent.getStringArrayExtra("all_path");
				onImageSelectListener.onImageSelect(allPath);
				break;
			case 7:
				if (targetFile == null) {
					return;
				}
				// The photo is compressed, then rotated by its EXIF degree and saved over itself
				// before it reaches the listener.
				String photoPath = UiHelper.compressImage(targetFile.getAbsolutePath());
				if (photoPath == null) {
					return;
				}
				int degree = AvatarLoader.readPictureDegree(photoPath);
				Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
				Bitmap rotateBitmap = AvatarLoader.rotateBitmap(bitmap, degree);
				AvatarLoader.saveBitmap(rotateBitmap, photoPath);

				onImageSelectListener.onImageSelect(new String[] { photoPath });
				break;
			case 16:
				if (targetFile == null) {
					return;
				}

				String path = UiHelper.compressImage(targetFile.getAbsolutePath());
				if (path == null) {
					return;
				}
				int iDegree = AvatarLoader.readPictureDegree(path);
				Bitmap bitmapType = BitmapFactory.decodeFile(path);
				Bitmap rotateBitmapType = AvatarLoader.rotateBitmap(bitmapType, iDegree);
				AvatarLoader.saveBitmap(rotateBitmapType, path);

				// Camera and album results for the three-source dialog go through onFileSelect
				// with source 0, so the page gets localRes objects rather than localIds.
				onImageSelectListener.onFileSelect(new String[] { path }, null, 0);
				break;
			case 17:
				if (intent == null) {
					return;
				}
				String[] allPathType = intent.getStringArrayExtra("all_path");
				onImageSelectListener.onFileSelect(allPathType, null, 0);
				break;
				case 15:
				if (intent == null) {
					return;
				}
				
				// items are paths and titles are names. checkedStates are read as picture flags
				// and enabledStates as video flags. Each entry must pass
				// UiHelper.isFileSizeAllowed, and a video also needs a readable thumbnail.
				ChoiceItems fileResult = intent.getParcelableExtra(ChoiceItems.class.getCanonicalName());
				String cover = "";
				String fileTitle = "";
				if (fileResult != null && fileResult.count > 0) {
					boolean[] isPicture = fileResult.checkedStates;
					boolean[] isVideo = fileResult.enabledStates;

					List<String> items = fileResult.items;
					List<String> titles = fileResult.titles;
					// Sized to all items, so a rejected entry stays null at its index. For three
					// items with the second oversized, the arrays become [a, null, c], and
					// onFileSelect skips the null.
					String[] allFilePath = new String[items.size()];
					String[] allFileName = new String[titles.size()];
					
					for (int i = 0; i < items.size(); i++) {
						if (isPicture[i]) {
							cover = items.get(i);
							fileTitle = titles.get(i);
							if (cover != null) {
								// 如果大小不在限制值之内的情况，不让其加入列表中
								boolean isFileSizeEnable = UiHelper.isFileSizeAllowed(
										cordova.getActivity(), cover);
								if (!isFileSizeEnable) {
									UiHelper.showToastResMaybeBackground(cordova.getActivity(),
											R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
									continue;
								}
							}
						} else if (isVideo[i]) {
							cover = items.get(i);
							fileTitle = titles.get(i);

							Bitmap bm = null;
							if (cover != null && !"".equals(cover)) {
								boolean isFileSizeEnable = UiHelper.isFileSizeAllowed(
										cordova.getActivity(), cover);
								if (!isFileSizeEnable) {
									UiHelper.showToastResMaybeBackground(cordova.getActivity(),
											R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
									continue;
								}

								bm = ThumbnailUtils.createVideoThumbnail(cover,
										MediaStore.Video.Thumbnails.MINI_KIND);
							}
							// 无法读取视频缩略图时不发送该视频
							if (bm == null) {
								UiHelper.showToastRes(cordova.getActivity(), R.string.mx_toast_video_read_fail_can_not_send,
										Toast.LENGTH_SHORT);
								continue;

							}
						
						} else {
							cover = items.get(i);
							fileTitle = titles.get(i);
							boolean isFileSizeEnable = UiHelper.isFileSizeAllowed(
									cordova.getActivity(), cover);
							if (!isFileSizeEnable) {
								UiHelper.showToastResMaybeBackground(cordova.getActivity(),
										R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
								continue;
							}
						}
						allFilePath[i] = cover;
						allFileName[i] = fileTitle;
					}
					onImageSelectListener.onFileSelect(allFilePath, allFileName, 1);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			onImageSelectListener.onFail();
		}
	}

	/**
	 * Requires non-empty type and url. Fields of the data object become name/value pairs through
	 * getString. Headers are collected only when setHeader is true, into a TreeMap, so they are
	 * ordered by name. The method is upper-cased, so "post" becomes "POST". When type or url is
	 * empty, nothing is sent and the page gets no answer.
	 */
	private boolean invokeRequest(JSONObject argsObj, boolean setHeader, boolean returnMXResult,
			final CallbackContext callbackContext) throws JSONException {
		if (argsObj != null) {
			String method = argsObj.optString("type");
			String url = argsObj.optString("url");
			JSONObject data = argsObj.optJSONObject("data");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (data != null) {
				Iterator<String> keys = data.keys();
				for (; keys.hasNext();) {
					String key = keys.next();
					String value = data.getString(key);
					BasicNameValuePair nv = new BasicNameValuePair(key, value);
					params.add(nv);

				}
			}
			TreeMap<String, String> headers = new TreeMap<String, String>();
			if (setHeader) {
				JSONObject headerData = argsObj.optJSONObject("headers");
				if (headerData != null) {
					Iterator<String> keys = headerData.keys();
					for (; keys.hasNext();) {
						String key = keys.next();
						headers.put(key, headerData.getString(key));
					}
				}
			}

			if (method != null && !"".equals(method) && url != null && !"".equals(url)) {
				MXAPI.getInstance(cordova.getActivity().getBaseContext())
						.invokeRequest(method.toUpperCase(), url, params, headers,
								null, new MXRequestCallBack(cordova.getActivity().getBaseContext()) {
									@Override
									public void onSuccess(String result) {
										callbackContext.success(result);
									}

									@Override
									public void onFailure(MXError error) {
										callbackContext.mxError(error.getMessage());
										System.out.println("error:" + error);
									}
								});
			}
			return true;
		}
		return true;
	}

	/**
	 * Sends the web view's cookies for the URL with the download. checkDuplicate leads to one of
	 * the two listener methods: onComplete reports success and then opens the file, and
	 * onDuplicate reports success and then asks whether to open the existing copy or download
	 * again.
	 */
	private void downloadFile(final String url, final CallbackContext callbackContext) {
		String cookie = CookieManager.getInstance().getCookie(url);
		final FileDownloadManager downloadHelper = new FileDownloadManager(cordova.getActivity().getBaseContext(), url,
				cookie);
		downloadHelper.setListener(new FileDownloadManager.DownloadListener() {

			@Override
			public void onComplete(final File file) {
				Handler h = new Handler(cordova.getActivity().getMainLooper());
				// The 200 ms delay on the main looper runs after the success has been sent, so the
				// page hears back before the viewer opens.
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						callbackContext.success();
						openFile(url, file);
					}
				}, 200);

			}

			@Override
			public void onDuplicate(final FilePO dupFile, final File existFile) {
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callbackContext.success();
						showDownloadWarningDialog(downloadHelper, dupFile, existFile);
					}
				});

			}
		});

		downloadHelper.checkDuplicate();

	}

	/**
	 * 非WIFI网络下，文件大小超过配置的限制值时，先提示用户确认再下载。
	 */
	private void downloadFile(final String url, long fileSize, final CallbackContext callbackContext) {
		ConnectivityManager manager = (ConnectivityManager) cordova.getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean isWIFI = false;
		if (UiHelper.isNetworkAvailable(cordova.getActivity())) {
			if (info.isAvailable() && info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
				isWIFI = true;
			}
			// 下载超过一定大小后，进行3G流量提醒
			int limitSize = 0;
			String tempLimitSize = StringResources.getStringByName(cordova.getActivity(), "mx_down_file_size_limit");
			if (!TextUtils.isEmpty(tempLimitSize)) {
				limitSize = Integer.parseInt(tempLimitSize);
			}
			// With limitSize 10485760, a 20,000,000-byte file over mobile data shows the confirm
			// dialog, while a 1,000,000-byte file downloads at once.
			if (!isWIFI && fileSize > limitSize) {
				// 弹出3G超限提示框，用户点击确定后开始下载文件
				Resources res = cordova.getActivity().getResources();
				UiHelper.showConfirmDialog(cordova.getActivity(), res.getString(R.string.mx_system_tip),
						res.getString(R.string.mx_file_to_server_no_wifi_confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								downloadFile(url, callbackContext);
							}
						}, null, true);
			} else {
				downloadFile(url, callbackContext);
			}
		} else {
			callbackContext.mxError(cordova.getActivity().getString(R.string.mx_error_no_network));
			UiHelper.showToastRes(cordova.getActivity(), R.string.mx_error_no_network, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Guesses the MIME type from the file name, reduces it to a category with
	 * FileUtils.getFileType, and passes both to FileViewer along with the source URL. Any
	 * exception is only logged.
	 */
	private void openFile(String url, File file) {
		String mimeType = null;
		String fileMainType = null;
		try {
			mimeType = FileUtils.guessContentTypeFromName(file.getAbsolutePath());
			fileMainType = FileUtils.getFileType(mimeType);
			FileViewer fileViewer = new FileViewer(cordova.getActivity().getBaseContext());
			fileViewer.open(file.getAbsolutePath(), fileMainType, mimeType, url, cordova.getActivity()
					.getBaseContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDownloadWarningDialog(final FileDownloadManager downloadHelper, final FilePO dupFile,
			final File existFile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
		builder.setTitle(cordova.getActivity().getBaseContext().getResources().getString(R.string.mx_system_tip));
		builder.setMessage(cordova.getActivity().getString(R.string.mx_error_js_api_download_before_open_alert));
		// Open uses the existing file and the download URL recorded for it, without fetching
		// anything.
		builder.setPositiveButton(R.string.mx_open, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openFile(dupFile.getDownload_url(), existFile);
			}
		});
		builder.setNegativeButton(R.string.mx_redownload, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deleting the stored record before startDownload lets the same helper, with its
				// listener, run a fresh download that ends in onComplete.
				FileDao.getInstance(cordova.getActivity()).deleteFile(dupFile);
				downloadHelper.startDownload();
			}
		});
		builder.create().show();
	}

	@Override
	public Object onMessage(String id, Object data) {
		WebManager webManager = MXUIEngine.getInstance().getWebManager();
		if (webManager != null && webManager.getMxWebviewListener() != null) {
			webManager.getMxWebviewListener().onMessage(cordova.getActivity(), id, data);
		}
		if ("onPageStarted".equals(id)) {
			Logger2.log("web", "[onPageStarted] {}", data);
			currentUrl = String.valueOf(data);
		} else if ("onPageFinished".equals(id)) {
			Logger2.log("web", "[onPageFinished] {}", data);
			injectRemoteCordovaJSLibCheck(data);
			injectWaterMark(data);
			injectWebdebug();
			return null;
		} else if ("onPageStarted".equals(id)) {
		}
		return super.onMessage(id, data);
	}

	@Override
	public boolean onOverrideUrlLoading(String url) {

		// The listener is notified, but its return value is not used; the result is always the one
		// from super.
		WebManager webManager = MXUIEngine.getInstance().getWebManager();
		if (webManager != null && webManager.getMxWebviewListener() != null) {
			webManager.getMxWebviewListener().shouldOverrideUrlLoading(cordova.getActivity(), url);
		}
		return super.onOverrideUrlLoading(url);
	}

	/**
	 * The scheme comes from getSchemeToInject, which finds no link in a plain URL and returns
	 * null. The fallback is http, or https when the server host starts with https.
	 */
	private void injectRemoteCordovaJSLibCheck(Object data) {
		if (data == null || !(data instanceof String)) {
			return;
		}
		StringBuilder javascript = new StringBuilder();
		String scheme = getSchemeToInject((String) data);
		if (scheme == null) {
			scheme = "http";
			String serverHost = MXKit.getInstance().getKitConfiguration().getServerHost();
			if (serverHost != null && serverHost.startsWith("https")) {
				scheme = "https";
			}

		}
		javascript.append("javascript:(function() {");
		javascript.append(" var script=document.createElement('script');");
		javascript.append("  script.setAttribute('type','text/javascript');");
		javascript.append("  script.setAttribute('src', '" + scheme
				+ "/android_asset/appstore/plugin/core/www/cordovacheck.js?mxinject'); ");
		javascript.append("document.body.appendChild(script);");
		javascript.append("})();");
		((CordovaActivity) cordova.getActivity()).loadUrl(javascript.toString());
	}

	@Override
	public Boolean shouldAllowRequest(String url) {
		// 这里处理mx协议相关的问题
		Log.i("MXCommon", "[shouldAllowRequest]url:" + url);
		if (TextUtils.isEmpty(url)) {
			return null;

		}
		if (url.toLowerCase().startsWith(localResSchem)) {
			return true;
		}
		return null;
	}

	@Override
	public Uri remapUri(Uri uri) {
		if (uri == null || uri.getPath() == null) {
			return null;
		}
		String path = uri.toString();
		path = trimPublicLocalResUrl(path);
		
		Log.i("MXCommon", "[remapUri]path:" + path);
		if (uri.getScheme().equals(localResSchem)) {
			path = getLocalUrlByLocalId(path);
			Uri newUri = null;
			// A non-empty content type means a picker file rather than an image, so the page gets
			// an icon and not the file's content.
			if (!TextUtils.isEmpty(getLocalContentType(path))) {
				newUri = UrlBuilder.getResourceUri(cordova.getActivity().getBaseContext(), R.drawable.icon_common_choose_type_file);
			} else {
				// 对文件名进行转码，避免出现中文url无法转成Uri的问题。
				try {
					path = encodeFileNameInUrl(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				newUri = Uri.parse("file://" + path);
			}
			return newUri;
		}
		if (path.endsWith("?mxinject")) {// 内部需要注入的相关资源文件，做替换处理.转成android的路径。
			path = path.replace("?mxinject", "");
			String flag = "/";
			if (path.contains("/plugins/")) {
				flag = "/plugins/";
			}
			String oldPath = path.substring(0, path.lastIndexOf(flag));
			String newUrl = path.replace(oldPath, "file:///android_asset/appstore/plugin/core/www");

			Log.i("MXCommon", "[remapUri]newUrl:" + newUrl);
			return Uri.parse(newUrl);
		}
		// 拦截水印js文件的引入，转成本地asset路径。
		if (path.contains("http://android_asset/appstore/plugin/core/www/mx_watermark.js")) {

			String newUrl = path.replace("http://", "file:///");
			Uri newUri = Uri.parse(newUrl);
			Log.i("MXCommon", "[shouldAllowRequest]newUrl:" + newUrl);
			return newUri;
		}
		if (path.contains("mxLocalResources://")) {
			// Splits on "://" and looks the second piece up in mediaMap; a miss returns null.
			String[] arr = path.split("://");
			String localId = arr[1];
			String localUrl = mediaMap.get(localId);
			return localUrl == null ? null : Uri.parse(localUrl);
		}
		return null;
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in. Uri.encode keeps characters
	 * such as # in the number, and NEW_TASK is set because the intent is started from the base
	 * context, not from an activity.
	 */
	public void callnumber(String number) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + Uri.encode(number)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cordova.getActivity().getBaseContext().startActivity(intent);
	}

	/**
	 * Runs only when the loaded URL carries an mxInjected query parameter once URL-decoded. It
	 * then loads <serverHost>/injected/<id>.js into the page. The insertion is posted to the
	 * activity's main looper, and a decoding failure ends it silently.
	 */
	private void injectWaterMark(Object data) {
		if (data == null || !(data instanceof String)) {
			return;
		}
		String url = (String) data;
		if (TextUtils.isEmpty(url)) {
			return;
		}
		String urlDecode = null;
		try {
			urlDecode = URLDecoder.decode(url, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(urlDecode)) {
			return;
		}
		String fileId = StringUtils.getQueryParam(urlDecode, "mxInjected");
		if (TextUtils.isEmpty(fileId)) {
			return;
		}
		Handler h = new Handler(((CordovaActivity) cordova.getActivity()).getMainLooper());
		String serverHost = MXKit.getInstance().getKitConfiguration().getServerHost();
		// The id goes into a JS string inside a javascript: URL, which is percent-decoded before it
		// runs: all but letters and digits go in as JS unicode escapes.
		StringBuilder safeId = new StringBuilder();
		for (char c : fileId.toCharArray()) {
			safeId.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		final String jsFullPath = serverHost + "/" + "injected" + "/" + safeId + ".js";

		h.post(new Runnable() {
			public void run() {
				StringBuilder javascript = new StringBuilder();
				javascript.append("javascript:(function() {");
				javascript.append(" var script=document.createElement('script');");
				javascript.append("  script.setAttribute('type','text/javascript');");
				javascript.append("  script.setAttribute('src', '" + jsFullPath + "'); ");
				javascript.append("document.body.appendChild(script);");
				javascript.append("})();");
				((CordovaActivity) cordova.getActivity()).loadUrl(javascript.toString());
			}
		});

	}

	/**
	 * Runs only when the web-debug preference is on. It loads <serverHost>/injected/debuggap.js
	 * with the configured output address as the raw query string.
	 */
	private void injectWebdebug() {

		boolean webdebug = PreferenceEngine.getInstance(cordova.getActivity()).isDebugWebDebug();
		if (!webdebug) {
			return;
		}
		String outputAddress = PreferenceEngine.getInstance(cordova.getActivity()).getDebugWebDebugOutputAddress();
		String serverHost = MXKit.getInstance().getKitConfiguration().getServerHost();
		String jsFullPath = serverHost + "/" + "injected" + "/" + "debuggap.js?" + outputAddress;
		StringBuilder javascript = new StringBuilder();
		javascript.append("javascript:(function() {");
		javascript.append(" var script=document.createElement('script');");
		javascript.append("  script.setAttribute('type','text/javascript');");
		javascript.append("  script.setAttribute('src', '" + jsFullPath + "'); ");
		javascript.append("document.body.appendChild(script);");
		javascript.append("})();");
		((CordovaActivity) cordova.getActivity()).loadUrl(javascript.toString());

	}

	/**
	 * Set in onMessage on every onPageStarted, and read by copyLink and openBrowser.
	 */
	private String currentUrl;
	private String trimPublicLocalResUrl(String url) {
		if (url.startsWith("mxLocalResources")) {
			url = url.replace("mxLocalResources", "mxlocalresources");
		}
		return url;
	}

	/**
	 * The id is the text after the lower-case scheme prefix, and the path is looked up in mediaMap
	 * first. An id the map does not hold is still turned back into a path with
	 * LocalIdCodec.decode. A decoding failure returns null.
	 */
	private String getLocalUrlByLocalId(String url) {
		String[] arr = url.split("mxlocalresources://");
		String localId = arr.length > 1 ? arr[1] : "";
		String localUrl = mediaMap.get(localId);
		if (TextUtils.isEmpty(localUrl)) {
			try {
				localUrl = LocalIdCodec.decode(localId);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return localUrl;
	}

	/**
	 * Looks up by resolved path. A path with no entry returns an empty type, so every caller
	 * treats it as an image.
	 */
	private String getLocalContentType(String url) {
		LocalResource localResource = localResMap.get(url);
		return localResource == null ? "" : localResource.getContentType();
	}

	/**
	 * URL-encodes only the part after the last slash, so "/sdcard/pic/a b.jpg" becomes
	 * "/sdcard/pic/a+b.jpg". Non-ASCII names are percent-encoded, so Uri.parse can take them.
	 */
	private String encodeFileNameInUrl(String path) throws UnsupportedEncodingException {
		String fileName = "";
		if (path.indexOf("/") != -1) {
			fileName = path.substring(path.lastIndexOf("/") + 1);
			path = path.replace(fileName, URLEncoder.encode(fileName, "UTF-8"));
		}
		return path;
	}

	/**
	 * Receives picking results from onActivityResult. setAsyncCallbackContext has to be called
	 * before results arrive, or they are dropped. Both select methods send one final JSON answer,
	 * and onFail sends an error.
	 */
	public interface OnImageSelectListener {
		public void setAsyncCallbackContext(CallbackContext callbackContext);

		public void onImageSelect(String[] strings) throws JSONException;

		/**
		 * @param type
		 *            为0时来自相机或相册，为1时来自文件选择
		 */
		public void onFileSelect(String[] files, String[] fileNames, int type) throws JSONException;

		public void onFail();
	}

	@Override
	public Boolean shouldOpenExternalUrl(String url) {
		// Returns false for every URL, a definite answer, unlike the null that shouldAllowRequest
		// uses to defer.
		return false;
	}

	/**
	 * Set by uploadLog and read again by its upload callback, which deletes the zip after success.
	 */
	String zipFileFullPath = "";
	// 限制上传大小
	HashMap<String, Long> limitUploadSizeMap = new HashMap<String, Long>();

	/**
	 * Zips the log folder into <package>_<login>.zip in the SD-card folder; package "a.b" and
	 * login "u1" give "a.b_u1.zip". An old zip of that name is deleted first. Any failure here,
	 * including a missing cached account, sends an error and stops. The upload then answers with
	 * keep-callback ERROR or OK, and the zip is deleted after success.
	 */
	private void uploadLog(final CallbackContext callbackContext) {
		String logPath = LogConfigurator.getLogDir();
		String fileName = "";
		try {
			String loginName = CacheManager.getInstance().getUserAccount().getLogin_name();
			PackageInfo packInfo = UiHelper.getAppPackageInfo(cordova.getActivity());
			String packageName = packInfo.packageName;
			FileUploader.getInstance().writeDeviceInfo(cordova.getActivity(), packInfo, loginName);
			
			fileName = packageName + "_" + loginName + ".zip";
			zipFileFullPath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + File.separator + fileName;
			// 删除已存在的文件
			File file = new File(zipFileFullPath);
			if (file.exists()) {
				file.delete();
			}
			
			FileUtils.zipFile(logPath, zipFileFullPath);
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(cordova.getActivity().getString(R.string.mx_log_file_upload_fail));
			return;
		}
		
		FileUploader.getInstance().uploadLogFile(cordova.getActivity(), null, zipFileFullPath, fileName, new UploadManager.UploadCallback() {

			@Override
			public void onSingleComplete(UploadAttachment fileInfo, String attachmentId) {
				Log.i("DiagnosticActivity", "[onSingleComplete]");
			}

			@Override
			public void onReupload(UploadAttachment fileInfo) {
				Log.i("DiagnosticActivity", "[onReupload]");
			}

			@Override
			public void onProgress(UploadAttachment fileInfo) {
				Log.i("DiagnosticActivity", "[onProgress]");
			}

			@Override
			public void onFail(UploadAttachment fileInfo, MXError error) {
				Log.i("DiagnosticActivity", "[onFail]");
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PluginResult r = new PluginResult(PluginResult.Status.ERROR);
						r.setKeepCallback(true);
						callbackContext.sendPluginResult(r);
						UiHelper.showToast(cordova.getActivity(), cordova.getActivity().getString(R.string.mx_log_file_upload_fail),
								Toast.LENGTH_SHORT);
					}
				});
			}

			@Override
			public void onComplete(UploadAttachment fileInfo) {
				Log.i("DiagnosticActivity", "[fileInfo]");
				try {
					File file = new File(zipFileFullPath);
					if (file.exists()) {
						file.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				cordova.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						PluginResult r = new PluginResult(PluginResult.Status.OK);
						r.setKeepCallback(true);
						callbackContext.sendPluginResult(r);
						UiHelper.showToast(cordova.getActivity(), "上传成功！", Toast.LENGTH_SHORT);
					}
				});
			}
		});
	}

	/**
	 * Reads the text as HTML and returns the href of the first link found, not just its scheme. A
	 * plain URL contains no anchor tag, so it gives null.
	 */
	private String getSchemeToInject(String url) {
		Spanned result = Html.fromHtml(url);
		Spannable spans = (Spannable) result;
		URLSpan[] array = spans.getSpans(0, result.length(), URLSpan.class);
		if (array.length == 0 || array[0] == null) {
			return null;
		}
		return array[0].getURL();
	}

}
