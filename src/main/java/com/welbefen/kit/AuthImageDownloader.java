package com.welbefen.kit;

import android.content.Context;

import com.mx.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Image downloader that sends the account's request headers (Authorization, network id) with
 * every image request to the kit's server, so that protected images load. UiHelper.setRequestHeaders
 * replaces the map whenever the token or network changes.
 */
public class AuthImageDownloader extends BaseImageDownloader {

    public static Map<String, String> requestHeaders = new HashMap<String, String>();

    public AuthImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        String serverHost = MXKit.getInstance().getKitConfiguration().getServerHost();
        Map<String, String> headers = requestHeaders;
        if (headers != null && serverHost != null && url.startsWith(serverHost)) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return connection;
    }
}
