/* Stand-in for the ad SDK's HTTP client: a real request on a background thread, its body handed to the handler. */
package com.nowistech.game.NowisAdController;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NowisHttpClient {
	private NowisResponseHandler mResponseHandler;

	public void setResponseHandler(NowisResponseHandler responseHandler) {
		mResponseHandler = responseHandler;
	}

	public void sendHttpRequest(final String urlString, final String postString) {
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
					if (postString != null && postString.length() > 0) {
						conn.setDoOutput(true);
						OutputStream out = conn.getOutputStream();
						out.write(postString.getBytes("UTF-8"));
						out.close();
					}
					InputStream in = conn.getInputStream();
					String body = new String(in.readAllBytes(), "UTF-8");
					in.close();
					if (mResponseHandler != null)
						mResponseHandler.handle(body);
				} catch (Exception e) {
					Log.d("NowisHttpClient", "request failed: " + e);
				}
			}
		}.start();
	}
}
