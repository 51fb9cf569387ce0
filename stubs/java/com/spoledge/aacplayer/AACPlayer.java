// Stand-in for the AAC player library (its native decoder is not available):
// it opens and reads the stream but plays nothing.
package com.spoledge.aacplayer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import android.util.Log;

public class AACPlayer {
	private static final String TAG = "AACPlayer";

	private volatile boolean stopped;
	private volatile InputStream stream;

	// Reads url on a new thread until stop() or the end of the stream.
	// expectedKBitSecRate (-1 if unknown) sizes the read buffer to about one second.
	public void playAsync(final String url, final int expectedKBitSecRate) {
		stopped = false;
		new Thread(new Runnable() {
			public void run() {
				play(url, expectedKBitSecRate > 0 ? expectedKBitSecRate * 128 : 4096);
			}
		}, TAG).start();
	}

	private void play(String url, int bufferSize) {
		long total = 0;
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			stream = conn.getInputStream();
			byte[] buf = new byte[bufferSize];
			int n;
			while (!stopped && (n = stream.read(buf)) != -1) total += n;
		} catch (Exception e) {
			if (!stopped) Log.d(TAG, "stream failed: " + e);
		} finally {
			close();
		}
		Log.d(TAG, "read " + total + " bytes of " + url + " (no decoder: nothing played)");
	}

	// Stops reading; safe to call at any time.
	public void stop() {
		stopped = true;
		close();
	}

	private void close() {
		InputStream in = stream;
		stream = null;
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
				// already closed
			}
		}
	}
}
