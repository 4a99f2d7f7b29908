/*
 * Runs one ApiRequest off the main thread as an AsyncTask and reports the outcome to a
 * ResultCallback on the main thread. The background step picks a gzip or a plain BaseHttpClient,
 * turns thrown exceptions into MXError values and records in succeeded whether the result is an
 * error. onPostExecute then dismisses the optional progress dialog and calls success or failure.
 * Each instance serves a single request, since an AsyncTask can be executed only once.
 */
package com.welbefen.kit;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;

public class RequestExecutor extends AsyncTask<ApiRequest, Void, Object> {
	/**
	 * Written on the background thread in processResponse and read in dispatchResult after the
	 * task finishes.
	 */
	private boolean succeeded = false;
	private ResultCallback mCallBack;
	private Context mContext;
	private ProgressDialog progressDialog = null;
	/**
	 * One pool of five threads is shared by all executors, so at most five requests run at once on
	 * API 11 and later.
	 */
	private static ExecutorService executorPool = Executors.newScheduledThreadPool(5);

	public RequestExecutor(ResultCallback callback) {
		super();
		mCallBack = callback;
		mContext = callback.getContext();
	}

	public void execute(ApiRequest request) {
		Log.i("MXHttpClientAsync", "[execute]");
		// Below API 11 the default AsyncTask execute is used instead of the shared pool.
		if (Build.VERSION.SDK_INT >= 11) {
			executeOnExecutor(executorPool, request);
		} else {
			super.execute(request);
		}
	}

	@Override
	protected void onPreExecute() {
		Log.i("MXHttpClientAsync", "[onPreExecute]");
		super.onPreExecute();
		if (mCallBack.isShowProgressDialog()) {
			Handler handler = new Handler(mContext.getMainLooper());
			// The dialog is created in a Runnable posted to the main looper, so it is not created
			// synchronously here.
			handler.post(new Runnable() {

				@Override
				public void run() {
					progressDialog = ProgressDialog.show(mContext, mCallBack.getDialogTitle(), mCallBack.getDialogContent(), true);
				}
			});

		}
	}

	public Object runRequest(ApiRequest... params) {
		Log.i("MXHttpClientAsync", "[doInBackground]");
		ApiRequest request = params[0];
		// A null request returns null, which dispatchResult reports as a connect-fail error.
		if (request == null) {
			return request;
		}
		Object obj = null;
		if (request.getTag() == null) {
			String url = request.getFormatFace();
			Logger2.log("debug", "MXHttpClientAsync [doInBackground]url:" + url);
		} else {
			String url = request.getTag();
			Logger2.log("debug", "MXHttpClientAsync [doInBackground]url:" + url);
		}
		if (request.isGzip()) {
			obj = runWithGzipClient(request);
		} else {
			obj = runWithBaseClient(request);
		}

		return obj;
	}

	private Object processResponse(BaseHttpClient client, ApiRequest request) {
		Object obj = null;
		try {
			obj = client.request(mContext, request);
			if (SharedPreferenceKeys.isDebugEnable(mContext)) {
				Log.i("MXHttpClientAsync", "[handleResult]obj:" + obj);
				System.out.println("obj:" + obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (HttpHostConnectException e) {
			Log.i("MXHttpClientAsync", "[HttpHostConnectException]");
			Logger2.log("error", "[MXHttpClientAsync] [HttpHostConnectException]");
			e.printStackTrace();
			MXError error = new MXError();
			error.setErrors(-1);
			error.setMessage(mContext.getString(R.string.mx_error_no_network));
			obj = error;
		} catch (Exception e) {
			Logger2.log("debug", "MXHttpClientAsync [Exception]");
			String urlStr = null;
			int accountId = 0;
			try {
				if (request.getTag() == null) {
					urlStr = request.getFormatFace();
				} else {
					urlStr = request.getTag();
				}

				UserAccount account = CacheManager.getInstance().getUserAccount();
				// These lookups are guarded separately, so a missing account only leaves accountId
				// at 0 and the failure is still logged.
				accountId = account.getAccount_id();

			} catch (Exception ee) {
				ee.printStackTrace();
			}

			Logger2.logFormat("error", "[MXHttpClientAsync] [Exception]error accountID is {} ", accountId);
			Logger2.logFormat("error", "[MXHttpClientAsync] [Exception]error msg is:{} and url is {}", e.getMessage(), urlStr);
			Log.i("MXHttpClientAsync", "[HttpHostConnectException]");
			e.printStackTrace();
			MXError error = new MXError();
			error.setErrors(-1);
			error.setMessage(mContext.getString(R.string.mx_error_connect_fail_pls_try_later));
			obj = error;
		}
		// An MXError returned by the client itself also counts as a failure, not only a caught
		// exception.
		if (obj instanceof MXError) {
			succeeded = false;
		} else {
			succeeded = true;
		}
		return obj;
	}

	private Object runWithGzipClient(ApiRequest request) {
		BaseHttpClient client = new GzipHttpClient();
		return processResponse(client, request);
	}

	private Object runWithBaseClient(ApiRequest request) {
		BaseHttpClient client = new BaseHttpClient();
		return processResponse(client, request);
	}

	@Override
	public void onPostExecute(Object result) {
		Log.i("MXHttpClientAsync", "[onPostExecute]");
		super.onPostExecute(result);
		if (mCallBack == null) {
			return;
		}
		if (mCallBack.isShowProgressDialog()) {
			// Any exception while dismissing, including one from a dialog not created yet, is
			// logged, and the dispatch below still happens. The return after dispatching skips the
			// second call below.
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					dispatchResult(result);
					return;
				}

			} catch (Exception e) {
				Log.e("Exception", e + "");
			}
		}
		dispatchResult(result);
	}

	private void dispatchResult(Object result) {
		if (result == null) {
			final MXError error = new MXError();
			error.setErrors(-1);
			error.setMessage(mContext.getString(R.string.mx_error_connect_fail_pls_try_later));
			mCallBack.failure(error);
		} else {
			if (succeeded) {
				mCallBack.success(result);
			} else {
				mCallBack.failure((MXError) result);
			}

		}
	}

	@Override
	public Object doInBackground(ApiRequest... params) {
		return runRequest(params);
	}
}
