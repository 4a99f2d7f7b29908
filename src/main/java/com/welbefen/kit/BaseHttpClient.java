/*
 * Sends kit API calls through Apache HttpClient and turns each reply into a parsed object or an
 * MXError. request checks connectivity and then calls executeRequest. That method builds the URL,
 * method, body and the NETWORK-ID and Bearer headers, runs the call and stores the reply's status
 * in statusCode. request reads that field right after the call returns, so the two steps must stay
 * in this order. A 401 with a stored token hands a refresh grant to RequestExecutor, and a 401
 * without one logs the user out through kickOutUser.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.PushDataHandleService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class BaseHttpClient {

    /**
     * Holds the last reply's HTTP status. It is 0 until the first reply, is overwritten by each
     * executeRequest, and is read by request once that call returns.
     */
    protected int statusCode = 0;
    /**
     * Set by request before executeRequest runs. executeRequest and createHttpClient read it for
     * preferences, the debug flag and the client key store.
     */
    protected Context mContext;

    /**
     * Returns one of three things: an MXError (no network, or status >= 400), an instance of the
     * interface's class parsed by fastjson, or the raw string "200". Transport and parse
     * exceptions propagate to the caller.
     */
    public Object request(Context context, ApiRequest apiRequest) throws Exception {
        mContext = context;
        // A null context skips the connectivity check entirely; the no-network error carries code
        // -1.
        if (mContext != null && !UiHelper.isNetworkAvailable(mContext.getApplicationContext())) {
            MXError error = new MXError();
            error.setErrors(-1);
            error.setMessage(mContext.getString(R.string.mx_error_no_network));
            return error;
        }
        // This must run before statusCode is read below, because it writes that field from the
        // reply.
        String json = executeRequest(apiRequest);
        Class c = apiRequest.getInterface().getClazz();
        MXError error = new MXError();
        // Any status of 400 or above ends here with an MXError. For example, a 404 whose body is
        // {"errors":{"message":"m"}} returns errors=404 and message "m".
        if (statusCode >= 400) {
            Logger2.info("mxpush", "[MXHttpClient] errorCode:" + statusCode);
            if (apiRequest.getTag() == null) {
                Logger2.info("mxpush", "[MXHttpClient] hostUrl:" + MXKit.getInstance().getKitConfiguration()
                        .getServerHost());
                Logger2.info("mxpush", "[MXHttpClient] url:" + apiRequest.getFormatFace());
            } else {
                Logger2.info("mxpush", "[MXHttpClient] url:" + apiRequest.getTag());
            }

            UserToken token = PreferenceEngine.getInstance(mContext).getUserToken();
            boolean isDBReday = PreferenceEngine.getInstance(mContext).isDatabaseReady();
            Logger2.info("mxpush", "[MXHttpClient] isDBReday:" + isDBReday);
            // A 401 with no stored token only forces a logout once the database is ready. A 401
            // while the database is not ready falls through to the generic error branch.
            if (statusCode == 401 && token == null && isDBReday) {
                Logger2.info("mxpush", "[WBUserService] [401][token is null!!!]");
                Logger2.info("error", "[WBUserService] [401][token is null!!!]");
                error.setErrors(statusCode);
                kickOutUser(mContext, error);
            } else if (statusCode == 401 && token != null && isDBReday) {// refresh token
                Logger2.info("error", "[MXHttpClient] [request][401]refresh token");
                String url = null;
                int accountId = 0;
                // Lookup failures here leave url null and accountId 0; url is used only for the log
                // line, accountId also as the refresh request's account_id.
                try {
                    if (apiRequest.getTag() == null) {
                        url = apiRequest.getFormatFace();
                    } else {
                        url = apiRequest.getTag();
                    }
                    UserAccount account = CacheManager.getInstance().getUserAccount();
                    accountId = account.getAccount_id();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                Logger2.logWithArgs("error", "[MXHttpClient] [Exception]401 accountID is {} and  url is {}", accountId,
                        url);
                // These form-encoded fields make up an OAuth 2.0 refresh_token grant. The branch
                // condition guarantees the token is non-null, so getRefresh_token is reached with
                // a token.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("grant_type", "refresh_token"));
                params.add(new BasicNameValuePair("refresh_token", token.getRefresh_token()));
                params.add(new BasicNameValuePair("client_id", MXKit.getInstance().getKitConfiguration().getAppClientId()));
                params.add(new BasicNameValuePair("account_id", "" + accountId));

                ApiRequest api = new ApiRequest();
                api.setMethod(MXMethod.POST);
                api.setInterface(MXInterface.OAUTH2);
                // With no headers and no upload files, executeRequest sends the params as a
                // URL-encoded form. It adds no Authorization header to URLs that end in the OAUTH2
                // path.
                api.setHeaders(null);
                api.setUploadFiles(null);
                api.setParams(params);

                ViewCallback callback = new ViewCallback() {
                    @Override
                    public void success(Object t) {
                        // Expects the refresh result to be a fastjson JSONObject. Four fields come
                        // from the reply; the MQTT password is carried over from the token stored
                        // before the refresh.
                        JSONObject obj = (JSONObject) t;
                        UserToken token = PreferenceEngine.getInstance(mContext).getUserToken();
                        UserToken newToken = new UserToken();
                        newToken.setAccess_token(obj.getString("access_token"));
                        newToken.setToken_type(obj.getString("token_type"));
                        newToken.setExpires_in(obj.getLongValue("expires_in"));
                        newToken.setRefresh_token(obj.getString("refresh_token"));
                        newToken.setMqtt_password(token.getMqtt_password());
                        Logger2.info("mxpush", "[MXHttpClient]401 refresh MQTT PWD copied from stored token");

                        PreferenceEngine.getInstance(mContext).setUserToken(newToken);
                        // Runs after the new token is saved, so the headers it sets up are derived
                        // from the refreshed token.
                        UiHelper.setRequestHeaders(mContext);
                    }

                    @Override
                    public void failure(MXError error) {
                        // A failed refresh logs the user out, the same as a 401 with no token.
                        kickOutUser(mContext, error);
                    }
                };
                // setViewCallBack copies the toast callback's context and its dialog settings into
                // this callback.
                callback.setViewCallBack(new ToastCallBack(mContext));
                Logger2.info("mxpush", "[MXHttpClient] [401][refresh token!]");
                new RequestExecutor(callback).execute(api);
            } else {
                error.setErrors(statusCode);
                // A null or whitespace-only body gets the generic "try later" message.
                if (json == null || json.trim().length() == 0) {
                    error.setMessage(mContext.getString(R.string.mx_error_request_fail_pls_try_later));
                    Logger2.logWithArgs("error", "[MXHttpClient] [request]errorCode is{} and json is null", statusCode);
                } else {
                    try {
                        // When the "errors" object is absent, optJSONObject returns null and
                        // optString then throws; the catch below turns that into the generic
                        // message. When "errors" is present but has no message, the message
                        // becomes an empty string.
                        String jsonError = new org.json.JSONObject(json).optJSONObject("errors").optString("message");
                        error.setMessage(jsonError);
                    } catch (Exception e) {
                        error.setMessage(mContext.getString(R.string.mx_error_request_fail_pls_try_later));
                        Logger2.logWithArgs("error", "[MXHttpClient] [request]errorCode is{} and json is {}", 
                                statusCode, json);
                        e.printStackTrace();
                    }
                }
            }
            return error;
        }
        try {
            // Replies below 400 are parsed with fastjson into the class registered on the
            // request's interface.
            return JSON.parseObject(json, c);
        } catch (Exception e) {
            if ("200".equals(json)) {// a plain "200" body is passed through as is
                return json;
            }
            Logger2.logWithArgs("error", "[MXHttpClient] [request]parseObject error message is{} and json is {}", 
                    e.getMessage(), json);
            // Any body other than "200" that fails to parse is logged and rethrown to the caller.
            throw e;
        }

    }

    /**
     * Logs the user out in a fixed sequence: it starts PushDataHandleService with clearCache=true,
     * clears the kit, broadcasts the "<package>.finish" action and reports a user conflict with
     * the given error. It is static, so callbacks can call it without a client instance.
     */
    public static void kickOutUser(Context mContext, MXError error) {
        Logger2.info("mxpush", "[MXHttpClient] [kickOutUser]");
        Intent intent = new Intent(mContext, PushDataHandleService.class);
        intent.putExtra("clearCache", true);// clearCache
        mContext.startService(intent);
        MXKit.getInstance().clear(mContext);
        mContext.sendBroadcast(new Intent(mContext.getPackageName() + ".finish"));
        MXKit.getInstance().callbackUserConflict(error);
    }

    @SuppressWarnings("unchecked")
    protected String executeRequest(ApiRequest api) throws Exception {
        MXMethod method = api.getMethod();
        TreeMap<String, String> headers = api.getHeaders();
        List<NameValuePair> params = api.getParams();
        List<UploadFile> uploadfiles = api.getUploadFiles();
        String json = null;
        InputStream in = null;
        String url = null;
        // A non-null tag replaces the interface path as the target URL.
        if (api.getTag() == null) {
            url = api.getFormatFace();
        } else {
            url = api.getTag();
        }
        HttpClient dclient = null;
        HttpRequest httpRequest = null;
        // Relative paths get the configured server host in front; for example "/v1/x" becomes host
        // + "/v1/x". URLs that already start with "http" or with the host are left as they are.
        if (!url.startsWith("http") && !url.startsWith(MXKit.getInstance().getKitConfiguration().getServerHost())) {
            url = MXKit.getInstance().getKitConfiguration().getServerHost() + url;
        }
        // A new client is built for every call from the final URL.
        dclient = createHttpClient(url);
        // Query parameters are appended with "&" when the URL already has a "?", and with "?"
        // otherwise. Only values are URL-encoded. For example, "h/a?x=1" with b="c d" becomes
        // "h/a?x=1&b=c+d".
        if (method == MXMethod.GET) {
            if (params != null) {
                StringBuilder sBuider = null;
                if (url.indexOf("?") != -1)
                    sBuider = new StringBuilder(url + "&");
                else
                    sBuider = new StringBuilder(url + "?");
                for (NameValuePair pair : params) {
                    String key = pair.getName();
                    String value = pair.getValue();
                    value = URLEncoder.encode(value, "UTF-8");
                    sBuider.append(key + "=" + value + "&");
                }
                // Drops the trailing "&". When params is an empty list, this removes the "?" or
                // "&" that was just appended instead.
                sBuider.deleteCharAt(sBuider.length() - 1);
                url = sBuider.toString();
            }
            httpRequest = new HttpGet(url);
        }
        if (method == MXMethod.POST) {
            httpRequest = new HttpPost(url);
        }
        if (method == MXMethod.DELETE) {
            httpRequest = new HttpDelete(url);
        }
        if (method == MXMethod.PUT) {
            httpRequest = new HttpPut(url);
        }
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                ((HttpUriRequest) httpRequest).addHeader(entry.getKey(), entry.getValue());
            }
        }
        // POST and PUT bodies are multipart when there are upload files, URL-encoded form when
        // there are only params, and empty when there are neither.
        if (method == MXMethod.POST || method == MXMethod.PUT) {
            HttpEntity httpEntity = null;
            if (uploadfiles != null && uploadfiles.size() > 0) {
                httpEntity = new MultipartEntity();
                FileBody fileBody = null;
                for (UploadFile uFile : uploadfiles) {
                    fileBody = new FileBody(uFile.getFile());
                    ((MultipartEntity) httpEntity).addPart("[uploading][]data", fileBody);
                    if (uFile.getFileName() != null && !"".equals(uFile.getFileName())) {
                        ((MultipartEntity) httpEntity).addPart("[uploading][]data_file_name", new StringBody(uFile
                                .getFileName(), Charset.forName("UTF-8")));
                    }
                }
                if (params != null) {

                    for (NameValuePair pair : params) {
                        String key = pair.getName();
                        String value = pair.getValue();

                        Log.e(key, value);

                        ((MultipartEntity) httpEntity).addPart(key, new StringBody(value, Charset.forName("UTF-8")));
                    }
                }
            } else {
                if (params != null) {
                    httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
                }
            }
            if (method == MXMethod.POST) {
                ((HttpPost) httpRequest).setEntity(httpEntity);
            }
            if (method == MXMethod.PUT) {
                ((HttpPut) httpRequest).setEntity(httpEntity);
            }
        }

        // NETWORK-ID is omitted for URLs ending in the USER_IDENTIFY path or containing the
        // message-sync path. A network id of -999 means the id comes from the cached account's
        // current identity, and with no cached account no header is added.
        if (!(url.endsWith(MXInterface.USER_IDENTIFY.getFormatFace())) && url.indexOf(MXInterface.CONVERSATION_MESSAGE_SYNC.getFormatFace()) == -1) {
            if (api.getNetworkId() != -999) {
                ((HttpUriRequest) httpRequest).addHeader("NETWORK-ID", String.valueOf(api.getNetworkId()));
            } else {
                UserAccount account = CacheManager.getInstance().getUserAccount();
                if (account != null) {
                    ((HttpUriRequest) httpRequest).addHeader("NETWORK-ID", String.valueOf(account.getCurrentIdentity().getNetwork_id()));
                }
            }
        }

        boolean isDebug = SharedPreferenceKeys.isDebugEnable(mContext);
        UserToken token = null;

        // If reading the token fails, the token stays null and no Authorization header is sent.
        try {
            token = PreferenceEngine.getInstance(mContext).getUserToken();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Bearer header is added only for URLs on the configured server host, never to the
        // OAUTH2 endpoint, and only with a non-empty access token.
        if (url.startsWith(MXKit.getInstance().getKitConfiguration().getServerHost()) && !(url.endsWith(MXInterface.OAUTH2.getFormatFace())) && token != null && !TextUtils.isEmpty(token.getAccess_token())) {
            if (isDebug) {
                Log.e("MXHttpClient", "add header key Authorization");
            }
            ((HttpUriRequest) httpRequest).addHeader("Authorization", "Bearer " + token.getAccess_token());
        }
        if (isDebug) {
            Log.e("MXHttpClient", "url=" + url);
        }
        HttpResponse response = dclient.execute((HttpUriRequest) httpRequest);
        // statusCode is recorded before the body is read, so request sees it even when the body is
        // empty.
        statusCode = response.getStatusLine().getStatusCode();
        if (isDebug) {
            Log.v("MXHttpClient", "code==============" + statusCode);
        }
        in = response.getEntity().getContent();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count = -1;
        // The whole body is buffered in memory in 8 KB chunks. If a read fails, the request is
        // aborted and the exception is rethrown.
        try {
            while ((count = in.read(buffer)) != -1) {
                baos.write(buffer, 0, count);
            }
        } catch (Exception e) {
            ((HttpUriRequest) httpRequest).abort();
            throw e;
        }

        // The bytes are decoded with the platform's default charset.
        json = new String(baos.toByteArray());
        try {
            // A failure to close the streams is only printed; the body read above is still
            // returned.
            in.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        in = null;
        baos = null;
        if (isDebug) {
            Log.v(api.getInterface().getTemplate(), "json=" + json);
        }
        return json;
    }

    /**
     * Builds a client whose HTTPS uses TlsSocketFactory with the key store from
     * ClientCertificateLoader and strict hostname verification. Timeouts, buffer size and
     * redirects come from the kit configuration. If any step throws, the catch block builds a
     * plain DefaultHttpClient with the same settings instead.
     */
    private HttpClient createHttpClient(String uriString) {
        HttpClient httpClient = null;
        try {
            SSLSocketFactory socketFactory = new TlsSocketFactory(ClientCertificateLoader.loadKeyStore(mContext));

            socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(httpParams, MXKit.getInstance().getKitConfiguration().getConntimeout());
            HttpConnectionParams.setSoTimeout(httpParams, MXKit.getInstance().getKitConfiguration().getSotimeout());
            HttpConnectionParams.setSocketBufferSize(httpParams, MXKit.getInstance().getKitConfiguration().getBuffsize());
            HttpClientParams.setRedirecting(httpParams, MXKit.getInstance().getKitConfiguration().isSupportredirect());
            try {
                // Sets the connection timeout a second time under its raw parameter name; a
                // failure here is only printed.
                httpParams.setParameter("http.connection.timeout", MXKit.getInstance().getKitConfiguration().getConntimeout());
            } catch (Exception te) {
                te.printStackTrace();
            }
            Uri uri = Uri.parse(uriString);
            int port = uri.getPort();
            if (port == -1) {
                if (uriString.startsWith("https")) {
                    port = 443;
                } else {
                    port = 80;
                }
            }

            setUserAgent(httpParams);
            SchemeRegistry schemeRegistry = new SchemeRegistry();

            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));

            schemeRegistry.register(new Scheme("https", socketFactory, port));
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

            httpClient = new DefaultHttpClient(manager, httpParams);
        } catch (Exception e) {
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(httpParams, MXKit.getInstance().getKitConfiguration().getConntimeout());
            HttpConnectionParams.setSoTimeout(httpParams, MXKit.getInstance().getKitConfiguration().getSotimeout());
            HttpConnectionParams.setSocketBufferSize(httpParams, MXKit.getInstance().getKitConfiguration().getBuffsize());
            HttpClientParams.setRedirecting(httpParams, MXKit.getInstance().getKitConfiguration().isSupportredirect());
            try {
                httpParams.setParameter("http.connection.timeout", MXKit.getInstance().getKitConfiguration().getConntimeout());
            } catch (Exception te) {
                te.printStackTrace();
            }
            setUserAgent(httpParams);
            httpClient = new DefaultHttpClient(httpParams);
        }
        return httpClient;
    }

    /**
     * Subclasses can override this hook; by default it sets the kit's user agent string.
     */
    protected void setUserAgent(HttpParams params) {
        params.setParameter(HTTP.USER_AGENT, MXKit.getInstance().getUseragent());
    }
}
