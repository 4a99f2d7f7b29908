/*
 * Sends one segment of an UploadAttachment as a raw POST body and turns the HTTP reply into
 * UploadListener events. upload runs openConnection, sendPost and handleResponse in that order,
 * and they share the httpConnection field. Any exception along that path becomes a single onFail
 * with code -1. A 201 either advances to the next segment or, on the last segment, asks for the
 * file to be sent again; a 200 finishes the file; other codes go to handleError, which on a 401
 * may refresh the OAuth token asynchronously before reporting failure. The fileInfo and callback
 * fields are also read by that refresh callback, so they hold whatever the latest upload call set.
 */
package com.welbefen.kit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpUploadConnection {

	public static final String CRLF = "\r\n";

	public static final String METHOD_POST = "POST";

	/**
	 * Listener for the current upload; the token-refresh callback in handleError reports through
	 * it as well.
	 */
	private UploadManager.UploadListener callback;

	private UploadAttachment fileInfo;

	/**
	 * Opened by openConnection, configured and written by sendPost, read and disconnected by
	 * handleResponse; each upload call replaces it.
	 */
	private HttpURLConnection httpConnection;

	private DataOutputStream outputStream;

	private Context mContext;

	private static String LOGTAG = "HttpUploadConnection";

	/**
	 * The context kept here is used for preferences, strings and the client key store, including
	 * inside the asynchronous refresh callback.
	 */
	public HttpUploadConnection(Context context) {
		this.mContext = context;
	}

	/**
	 * create request to upload files;
	 */
	public void upload(Context context, UploadAttachment fileInfo,
			ApiRequest request, UploadManager.UploadListener callback) {
		try {
			this.fileInfo = fileInfo;
			this.callback = callback;
			// The order is required: the connection must exist before sendPost sets headers and
			// calls connect, and the response can only be read after the body is written.
			this.openConnection(request);
			this.sendPost();
			this.handleResponse(context, fileInfo);
		} catch (Exception e) {
			// With no listener the exception is dropped without being logged.
			if (null != callback) {
				e.printStackTrace();
				MXError error = new MXError();
				// -1 marks a local connection failure rather than an HTTP status.
				error.setErrors(-1);
				error.setMessage(context
						.getString(R.string.mx_error_connect_fail_pls_try_later));
				callback.onFail(fileInfo, error);
			}
		}
	}

	/**
	 * handle response;
	 * 
	 * @param fileInfo
	 * @throws IOException
	 */
	private void handleResponse(Context context, UploadAttachment fileInfo)
			throws IOException {

		// 收到响应消息
		int contentLength = httpConnection.getContentLength();
		// getResponseCode blocks until the server replies; contentLength is -1 when the server
		// sends no length.
		int responseCode = httpConnection.getResponseCode();
		String headers = readHeaders(this.httpConnection);

		Log.e(LOGTAG, "[handlestRequest]responseCode:" + responseCode);
		Log.e(LOGTAG, "[handlestRequest]contentLength:" + contentLength);
		Log.e(LOGTAG, "[handlestRequest]headers:" + headers);

		// For a 201 no body is read. A middle segment gets onProgress so the caller moves on,
		// while a 201 on the last segment is taken as a request to send the whole file again.
		if (responseCode == 201) {
			httpConnection.disconnect();
			if (fileInfo.isLastSegment()) {
				Log.e(LOGTAG, "[handlestRequest]onReupload!");
				callback.onReupload(fileInfo);
			} else {
				callback.onProgress(fileInfo);
			}
		} else {
			// 获取响应流
			InputStream stream = null;
			// HttpURLConnection throws from getInputStream for error statuses, so the body of a
			// 4xx or 5xx reply is read from getErrorStream instead.
			try {
				Log.e(LOGTAG, "[handlestRequest]getInputStream!");
				stream = httpConnection.getInputStream();
			} catch (Exception e) {
				Log.e(LOGTAG, "[handlestRequest]getErrorStream!");
				stream = httpConnection.getErrorStream();
			}

			// The whole body is collected in memory in 8 KB reads and decoded with the platform
			// default charset.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// 把响应读取到resultData里面
			byte[] buffer = new byte[8192];
			int len = -1;
			while ((len = stream.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			String resultData = "";
			resultData = new String(baos.toByteArray());
			stream.close();
			baos.close();

			stream.close();
			resultData = resultData.trim();
			Log.e(LOGTAG, "[handlestRequest]resultData:" + resultData);

			httpConnection.disconnect();
			// A 200 means the file is finished: onProgress first lets the listener step past the
			// last segment, then onSingleComplete hands over the response body.
			if (responseCode == 200) {
				// 一个网络消息，上传完成
				callback.onProgress(fileInfo);
				callback.onSingleComplete(fileInfo, resultData);
			} else {
				handleError(context, responseCode, resultData);
			}
		}
	}

	/**
	 * A 401 without a stored token clears the session. A 401 with a token starts an asynchronous
	 * token refresh and returns; the upload listener gets onFail once the refresh ends. Any other
	 * code ends in onFail.
	 */
	private void handleError(Context context, int responseCode, String resultData) {

		if (context == null) {
			Log.e("Tag", "================");
		}
		UserToken currentUserToken = PreferenceEngine.getInstance(context)
				.getUserToken();
		// Whether a token is stored decides the 401 handling: without one the session is treated
		// as lost at once.
		if (responseCode == 401 && currentUserToken == null) {
			MXError error = new MXError();
			error.setErrors(responseCode);
			handleSessionConflict(error);
			return;
		} else
		// when the responseCode == 401, get a new token with the refresh_token
		// and store it in the PreferenceEngine
		if (responseCode == 401 && currentUserToken != null) {
			Log.e("Tag", "=======token=======");
			// 1、get refresh_token

			List<NameValuePair> extraParamList = new ArrayList<NameValuePair>();
			// Refresh request form: grant_type=refresh_token, the stored refresh token, the app
			// client id, and the cached account id, or 0 when no account is cached.
			extraParamList.add(new BasicNameValuePair("grant_type",
					"refresh_token"));
			extraParamList.add(new BasicNameValuePair("refresh_token",
					currentUserToken.getRefresh_token()));

			extraParamList.add(new BasicNameValuePair("client_id", MXKit
					.getInstance().getKitConfiguration().getAppClientId()));

			UserAccount account = CacheManager.getInstance().getUserAccount();
			extraParamList.add(new BasicNameValuePair("account_id",
					(account == null ? 0 : account.getAccount_id()) + ""));

			ApiRequest apiRequest = new ApiRequest();
			apiRequest.setMethod(MXMethod.POST);
			apiRequest.setInterface(MXInterface.OAUTH2);
			apiRequest.setHeaders(null);
			apiRequest.setUploadFiles(null);
			apiRequest.setParams(extraParamList);

			// Runs when RequestExecutor finishes. Both outcomes reset the offset to 0, so any
			// retry starts from the first byte, and both end in onFail; success first stores the
			// new token and reapplies the shared request headers.
			ViewCallback requestCallback = new ViewCallback() {

				@Override
				public void success(Object data) {

					JSONObject jsonObject = (JSONObject) data;
					UserToken token = new UserToken();
					token.setAccess_token(jsonObject.getString("access_token"));
					token.setToken_type(jsonObject.getString("token_type"));
					token.setExpires_in(jsonObject.getLongValue("expires_in"));
					token.setRefresh_token(jsonObject
							.getString("refresh_token"));
					token.setMqtt_password(jsonObject
							.getString("mqtt_password"));
					Logger2.logMessage("mxpush",
							"[HttpUploadConnection]401 refresh MQTT PWD");
					// This uses the constructor's mContext, not the context argument of
					// handleError.
					PreferenceEngine.getInstance(mContext).setUserToken(token);
					UiHelper.setRequestHeaders(mContext);
					MXError error = new MXError();
					error.setErrors(401);
					error.setMessage(mContext
							.getString(R.string.mx_error_request_fail_pls_try_later));
					fileInfo.setOffset(0);
					callback.onFail(fileInfo, error);
				}

				@Override
				public void failure(MXError error) {

					// A failed refresh is handled like a 401 without a token: the session is
					// cleared before the failure is reported.
					handleSessionConflict(error);
					fileInfo.setOffset(0);
					callback.onFail(fileInfo, error);
				}

			};
			requestCallback.setViewCallBack(new ToastCallBack(mContext));
			new RequestExecutor(requestCallback).execute(apiRequest);
			// Returning here keeps the generic onFail below from firing now; the listener hears
			// about this failure only from requestCallback.
			return;
		}

		MXError error = new MXError();
		error.setErrors(responseCode);
		// The message comes from the JSON body's errors.message, so {"errors":{"message":"x"}}
		// gives "x". An empty body, a non-JSON body, or a body with no "errors" object (the null
		// result fails in the catch) gives the generic retry string.
		if (resultData == null || resultData.trim().length() == 0) {
			error.setMessage(context
					.getString(R.string.mx_error_request_fail_pls_try_later));
			Logger2.logMessage("error",
					"[HttpUploadConnection] [handleException]result is null");
		} else {
			try {
				org.json.JSONObject jsonObject = new org.json.JSONObject(resultData);
				error.setMessage(jsonObject.optJSONObject("errors").optString(
						"message"));
			} catch (Exception e) {
				error.setMessage(context
						.getString(R.string.mx_error_request_fail_pls_try_later));
				Logger2.log("error",
						"[HttpUploadConnection] [handleException]result is{}",
						resultData);
				e.printStackTrace();
			}
		}

		// setOffset(0) also rereads the first chunk, so a retry resends the file from the start.
		fileInfo.setOffset(0);
		callback.onFail(fileInfo, error);

	}

	/**
	 * *： when the errorCode == 401 when to do
	 * 
	 * @param error
	 */
	private void handleSessionConflict(MXError error) {
		// Clears the cached data and the session state before telling the kit, so its
		// user-conflict handler sees a logged-out state.
		CacheManager.getInstance().clearCache(mContext);
		AppSessionState.getInstance().reset();
		MXKit.getInstance().callbackUserConflict(error);
	}

	/**
	 * Builds "Key: value\r\n" lines for logging. It skips the null key, which HttpURLConnection
	 * uses for the status line, and reads this.httpConnection rather than the con argument.
	 * getHeaderField gives only the last value of a repeated header.
	 */
	private String readHeaders(HttpURLConnection con) {
		StringBuffer sb = new StringBuffer();
		for (String key : this.httpConnection.getHeaderFields().keySet()) {
			if (key == null)
				continue;
			String value = this.httpConnection.getHeaderField(key);
			sb.append(key + ": " + value + CRLF);
		}
		return sb.toString();
	}

	private void openConnection(ApiRequest request) {
		String urlStr = null;
		URL url = null;
		MXInterface mxi = request.getInterface();
		if (!TextUtils.isEmpty(request.getTag())) {
			urlStr = request.getTag();
		}

		if (urlStr == null && mxi != null && request.getFormatFace() != null) {
			String host = MXKit.getInstance().getKitConfiguration()
					.getServerHost();
			String inter = request.getFormatFace();

			if (!TextUtils.isEmpty(inter) && !inter.startsWith("http")) {
				urlStr = host + request.getFormatFace();
			} else {
				urlStr = request.getFormatFace();
			}
		}

		try {
			url = new URL(urlStr);
			// For https the TLS context trusts only what ChainTrustManager accepts from the key
			// store loaded by ClientCertificateLoader. No key managers are given, and hostnames
			// are checked by the default verifier.
			if(urlStr.startsWith("https")){
				try {
					KeyStore ks = ClientCertificateLoader.loadKeyStore(mContext);
					TrustManager tm = new ChainTrustManager(ks);
	                SSLContext sniSslcontext = SSLContext.getInstance("TLS");
                    sniSslcontext.init(null,
                            new TrustManager[] { tm }, null);

					HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url
	                        .openConnection();
					httpsURLConnection.setSSLSocketFactory(sniSslcontext.getSocketFactory());
					httpsURLConnection.setHostnameVerifier(HttpsURLConnection
							.getDefaultHostnameVerifier());
					httpConnection = httpsURLConnection;
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}else{
				httpConnection = (HttpURLConnection) url.openConnection();
			}
			// The kit's user agent goes on every upload connection.
			setUserAgent(httpConnection);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendPost() throws IOException {

		Log.e(LOGTAG, "[doPost]");

		// Every request property must be set before connect is called further down.
		httpConnection.setDoOutput(true);
		httpConnection.setDoInput(true);
		httpConnection.setRequestMethod(METHOD_POST);
		httpConnection.setUseCaches(false);
		httpConnection.setInstanceFollowRedirects(true);
		// Falls back to the File's own name and URL-encodes it as UTF-8, so non-ASCII names fit in
		// the header.
		String fileName = fileInfo.getUploadFile().getFileName();
		if (fileName == null) {
			fileName = fileInfo.getUploadFile().getFile().getName();
		}
		if (fileName != null) {
			fileName = URLEncoder.encode(fileName, "UTF-8");
		}
		httpConnection.setRequestProperty("Content-Disposition", "attachment; filename=\""
				+ fileName + "\"");
		httpConnection.setRequestProperty("Connection", "close");

		// Content-Length is the current segment's size. For the second 30720-byte segment of a
		// 100000-byte file, Content-Range reads "bytes 30720-61439/100000".
		httpConnection.setRequestProperty("Content-Length", fileInfo.getData().length
				+ "");

		httpConnection.setRequestProperty("Content-Type", fileInfo.getMimeType());

		httpConnection.setRequestProperty("Content-Range", "bytes " + fileInfo.getOffset()
				+ "-" + fileInfo.getEndOffset() + "/" + fileInfo.getTotalSize());

		// Session-ID is what ties the segments of one file together; it is a hash of the path, the
		// name and the attachment's salt.
		httpConnection.setRequestProperty("Session-ID", fileInfo.getSessionId()
				+ "");

		Log.e(LOGTAG, "[doPost]Session-ID:" + fileInfo.getSessionId()
				+ "");
		Log.e(LOGTAG, "[doPost]Content-Rangebytes " + fileInfo.getOffset() + "-"
				+ fileInfo.getEndOffset() + "/" + fileInfo.getTotalSize());

		UserAccount account = CacheManager.getInstance().getUserAccount();
		if (account != null) {
			httpConnection.setRequestProperty("NETWORK-ID", account.getCurrentIdentity()
					.getNetwork_id()
					+ "");
		}

		UserToken currentUserToken = PreferenceEngine.getInstance(mContext)
				.getUserToken();

		// Authorization is sent only for a non-empty access token.
		if (currentUserToken != null
				&& currentUserToken.getAccess_token() != null
				&& !"".equals(currentUserToken.getAccess_token())) {
			Log.e(LOGTAG, "add header key Authorization");
			httpConnection.setRequestProperty("Authorization", "Bearer "
					+ currentUserToken.getAccess_token());
		}

		httpConnection.connect();

		this.outputStream = new DataOutputStream(httpConnection.getOutputStream());

		// STATUS_REUPLOAD is left as is so the manager's status checks still see the file as
		// marked for reupload.
		if (fileInfo.getStatus() != UploadAttachment.STATUS_REUPLOAD) {
			fileInfo.setStatus(UploadAttachment.STATUS_UPLOADING);
		}

		// The body is the raw segment bytes with no multipart wrapping.
		outputStream.write(fileInfo.getData());

		outputStream.flush();
		outputStream.close();

	}

	private void setUserAgent(HttpURLConnection conn) {
		conn.setRequestProperty("User-Agent", MXKit.getInstance().getUseragent());
	}
}
