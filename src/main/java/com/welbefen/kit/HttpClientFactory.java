/*
 * newInstance builds the connection parameters and the http/https scheme registry, then wraps the
 * resulting client. The two execute methods pass straight through to it, and close shuts its
 * connection manager down, so close must be the last call on an instance. The two static helpers
 * work alone: add the gzip header to a request before executing it, then read the answer's entity
 * through getUngzippedContent.
 */
package com.welbefen.kit;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP client for downloads and gzip requests: a DefaultHttpClient with a thread-safe
 * connection manager, 60 s timeouts, no automatic redirects and the given user agent. Like the
 * platform's former AndroidHttpClient, it must be closed when done.
 */
public class HttpClientFactory {

    /**
     * Used both as the connect timeout and as the socket read timeout.
     */
    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final DefaultHttpClient delegate;

    /**
     * Instances come only from newInstance, so each wraps a client configured there.
     */
    private HttpClientFactory(DefaultHttpClient delegate) {
        this.delegate = delegate;
    }

    public static HttpClientFactory newInstance(String userAgent, Context context) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        // With stale checking off, no check runs before each request. A pooled connection the
        // server has already closed then shows up as an IOException from execute.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // A 3xx answer is handed back to the caller as it came, Location header included, rather
        // than followed.
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setUserAgent(params, userAgent);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // These ports apply to URLs that give none.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe manager lets several threads execute through one instance at the same
        // time.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new HttpClientFactory(new DefaultHttpClient(manager, params));
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return delegate.execute(request, context);
    }

    /**
     * Releases the connections.
     */
    public void close() {
        // Shutting down the manager closes every pooled connection, so the client cannot be used
        // afterwards.
        delegate.getConnectionManager().shutdown();
    }

    /**
     * Asks the server for a gzip-compressed answer.
     */
    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        // addHeader appends, so calling this twice on one request sends the header twice. The
        // server may still answer uncompressed, which getUngzippedContent handles.
        request.addHeader("Accept-Encoding", "gzip");
    }

    /**
     * The entity's content, unzipped when the server sent it gzip-encoded; null for no entity.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }
        InputStream responseStream = entity.getContent();
        // An entity without a content stream is treated like no entity at all.
        if (responseStream == null) {
            return null;
        }
        org.apache.http.Header header = entity.getContentEncoding();
        // Matching is done on the lower-cased value with contains, so "GZIP" and "x-gzip" also
        // count. Any other encoding is returned raw.
        if (header != null && header.getValue() != null && header.getValue().toLowerCase().contains("gzip")) {
            // The GZIPInputStream constructor reads the gzip header at once, so a body that is not
            // really gzip fails here with an IOException.
            responseStream = new GZIPInputStream(responseStream);
        }
        return responseStream;
    }
}
