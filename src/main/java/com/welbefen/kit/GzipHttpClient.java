/*
 * Overrides executeRequest so that BaseHttpClient.request's status handling and parsing apply to
 * GET replies fetched with gzip support. Only GET requests are sent; any other method returns null
 * without a network call and leaves statusCode unchanged. The HttpClientFactory client is closed
 * in a finally block, so it is released even when execution throws.
 */
package com.welbefen.kit;

import android.util.Log;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;

public class GzipHttpClient extends BaseHttpClient {
	@Override
	protected String executeRequest(ApiRequest api) throws Exception {
		MXMethod method = api.getMethod();
		TreeMap<String, String> headers = api.getHeaders();
		List<NameValuePair> params = api.getParams();
		MXInterface face = api.getInterface();
		// The request tag is ignored here; the URL is always the server host plus the interface
		// path.
		String url = MXKit.getInstance().getKitConfiguration().getServerHost()
				+ api.getFormatFace();
		HttpGet httpRequest = null;
		String json = null;
		HttpEntity entity = null;

		HttpClientFactory httpClient = HttpClientFactory.newInstance(MXKit.getInstance().getUseragent(),mContext);

		try {
		if (method == MXMethod.GET) {
			if (params != null) {
				// Unlike the base class, this always starts the query with "?", even when the path
				// already contains one.
				StringBuilder sBuider = new StringBuilder(url + "?");
				for (NameValuePair pair : params) {
					String key = pair.getName();
					String value = pair.getValue();
					sBuider.append(key + "=" + URLEncoder.encode(value, "UTF-8") + "&");
				}
				sBuider.deleteCharAt(sBuider.length() - 1);
				url = sBuider.toString();
			}
			httpRequest = new HttpGet(url);
			if (headers != null && headers.size() > 0) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					httpRequest.addHeader(entry.getKey(), entry.getValue());
				}
			}
			CacheManager cacheManager = CacheManager.getInstance();
			if (!(url.endsWith(MXInterface.USER_IDENTIFY.getFormatFace())) && url.indexOf(MXInterface.CONVERSATION_MESSAGE_SYNC.getFormatFace()) == -1) {
				if (api.getNetworkId() != -999) {
					httpRequest.addHeader("NETWORK-ID", String.valueOf(api.getNetworkId()));
				} else {
					UserAccount account = cacheManager.getUserAccount();
					if (account != null) {
						httpRequest.addHeader("NETWORK-ID", String.valueOf(account.getCurrentIdentity().getNetwork_id()));
					}
				}
			}

			UserToken token = PreferenceEngine.getInstance(mContext)
					.getUserToken();
			// Unlike the base class, the Bearer header is added for any URL except the OAUTH2
			// endpoint, with no server-host check.
			if (!(url.endsWith(MXInterface.OAUTH2.getFormatFace())) && token != null && token.getAccess_token() != null && !("".equals(token.getAccess_token()))) {
				Log.e("MXGzipHttpClient", "add header key Authorization");
				httpRequest.addHeader("Authorization", "Bearer " + token.getAccess_token());
			} 
			boolean isDebug = SharedPreferenceKeys
					.isDebugEnable(mContext);
			if(isDebug){
				Log.e("MXGzipHttpClient", "url=" + url);
			}
			// support gzip
            BasicHttpContext localContext = new BasicHttpContext();
            // A fresh cookie store for each call means no cookies carry over from one request to
            // the next.
            localContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());

            // The request is prepared through HttpClientFactory before sending, and toString reads
            // the body back through HttpClientFactory.getUngzippedContent.
            HttpClientFactory.modifyRequestToAcceptGzipResponse(httpRequest);
            HttpResponse response = httpClient.execute(httpRequest, localContext);
            // statusCode is the field that BaseHttpClient.request reads once this method returns.
            statusCode = response.getStatusLine().getStatusCode();
            if(isDebug){
            	Log.v("MXGzipHttpClient", "code=" + statusCode);
            }
            entity = response.getEntity();
           	json = toString(entity);
			if(isDebug){
				Log.v(face.getTemplate(), "json=" + json);
			}
            // Releases the entity's content once the body has been read into json.
            entity.consumeContent();
            entity = null;
		}
		} finally {
			httpClient.close();
		}

		return json;
	}

	/**
	 * Reads the body line by line and joins the lines without separators, so "a\nb" becomes "ab".
	 * Characters are decoded with the platform's default charset.
	 */
	private String toString(HttpEntity res) throws IOException {
        StringBuilder buffer = new StringBuilder();
        InputStream inputStream = HttpClientFactory.getUngzippedContent(res);

        InputStreamReader isr = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(isr);

        String line = reader.readLine();

        while (line != null) {
            buffer.append(line);
            line = reader.readLine();

        }
        reader.close();
        return buffer.toString();
    }

}
