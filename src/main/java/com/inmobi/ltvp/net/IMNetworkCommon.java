/*
 * Gives the shared steps for a form POST: open and configure a connection, write a UTF-8 body,
 * close quietly, and URL-encode values.
 */
package com.inmobi.ltvp.net;

import com.inmobi.ltvp.util.IMAppUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The HTTP steps that the event upload and the action request share.
 */
public class IMNetworkCommon {

	/** Status 0 with the result, or another status with an IMLTVPAction.IMErrorCode. */
	public interface HttpRequestCallback {
		void notifyResult(int status, Object data);
	}

	/** A connection ready to POST a form body. */
	public HttpURLConnection setupConnection(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Both timeouts are 20000 ms, that is 20 seconds, for connecting and for each read.
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The user-agent header is sent only when a WebView user agent has been recorded.
		if (IMAppUtils.WEBVIEW_USERAGENT != null) {
			connection.setRequestProperty("user-agent", IMAppUtils.WEBVIEW_USERAGENT);
		}
		return connection;
	}

	public void postData(HttpURLConnection connection, String body) throws IOException {
		// The stream is closed even when the write fails. The caller still reads the response from
		// the same connection afterwards.
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** Closes the resource, when there is one, and ignores a failure to. */
	public void closeResource(Closeable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}

	public static String getURLEncoded(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset Java requires every runtime to support, so this null branch is
			// not reached in practice.
			return null;
		}
	}
}
