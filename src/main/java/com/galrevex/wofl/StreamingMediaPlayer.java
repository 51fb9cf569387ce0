/*
 * A background thread copies the HTTP stream into a cache file and counts the bytes. The first
 * time the count reaches the threshold, it hands the file to startPlayer on the UI thread, and the
 * copying carries on. mInterrupted is set by interrupt() and checked by both the copy loop and the
 * UI runnables, so nothing starts after a stop.
 */
package com.galrevex.wofl;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays an audio stream by downloading it into a cache file and starting a MediaPlayer on that
 * file once enough of it is buffered. Dismisses ScreenManager.dialog when playback starts, when
 * the download fails and on interrupt().
 */
public class StreamingMediaPlayer {

	/** The file the stream is written to, in the activity's cache dir. */
	private static final String FILE_NAME = "streaming_audio.dat";

	private final Activity mActivity;
	private HttpURLConnection mConnection;
	private Thread mDownloadThread;
	private MediaPlayer mPlayer;
	private volatile boolean mInterrupted = false;

	public StreamingMediaPlayer(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Starts the download on a background thread. Playback starts after
	 * bitRateKbps * 1024 / 8 * bufferSeconds bytes, or at the end of a shorter stream.
	 */
	public void startStreaming(String mediaUrl, long bitRateKbps, long bufferSeconds) throws IOException {
		// For example, 128 kbps with 10 seconds gives 128*1024/8*10 = 163840 bytes. A threshold of
		// 0 starts playback after the first chunk arrives.
		final long threshold = bitRateKbps * 1024 / 8 * bufferSeconds;
		// Every call uses the same file name, so a new stream overwrites the previous one.
		final File file = new File(mActivity.getCacheDir(), FILE_NAME);
		final FileOutputStream out;
		try {
			mConnection = (HttpURLConnection) new URL(mediaUrl).openConnection();
			out = new FileOutputStream(file);
		} catch (IOException e) {
			// The wait dialog is closed before the error is passed on, so it does not stay up
			// after a failed open.
			dismissDialog();
			throw e;
		}

		mDownloadThread = new Thread() {
			public void run() {
				boolean started = false;
				long total = 0;
				try {
					InputStream in = mConnection.getInputStream();
					byte[] buf = new byte[16 * 1024];
					int n;
					// mInterrupted is checked between reads, so a stop ends the loop at the next
					// chunk.
					while (!mInterrupted && (n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						out.flush();
						total += n;
						if (!started && total >= threshold) {
							started = true;
							startPlayer(file);
						}
					}
					in.close();
				} catch (IOException e) {
					// Errors caused by interrupt()'s disconnect are expected and are not logged.
					if (!mInterrupted) Log.e("StreamingMediaPlayer", "Stream download failed", e);
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						Log.e("StreamingMediaPlayer", "Closing cache file failed", e);
					}
					// Runs on every exit from the loop, so the connection is released even after
					// an error.
					mConnection.disconnect();
				}
				// The stream ended (or failed) before the threshold: play what arrived.
				if (!started && !mInterrupted) {
					// For example, a 50 KB clip with a 160 KB threshold plays once it has fully
					// downloaded, while zero bytes only closes the dialog.
					if (total > 0) startPlayer(file);
					else dismissDialog();
				}
			}
		};
		mDownloadThread.start();
	}

	/** Stops the download and the player. */
	public void interrupt() {
		mInterrupted = true;
		if (mDownloadThread != null) {
			// The thread flag alone does not end a blocked stream read; mInterrupted and the
			// disconnect below do the stopping.
			mDownloadThread.interrupt();
			// Unblocks a pending read
			mConnection.disconnect();
		}
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		dismissDialog();
	}

	/** Starts playing the cache file on the UI thread, then dismisses the wait dialog. */
	private void startPlayer(final File file) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// A stop that arrived after this runnable was posted still wins, so no player is
				// created after interrupt().
				if (mInterrupted) return;
				MediaPlayer player = new MediaPlayer();
				try {
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(file.getAbsolutePath());
					player.prepare();
					player.start();
					// Stored only after start succeeds, so interrupt() only ever stops a player
					// that actually started.
					mPlayer = player;
				} catch (Exception e) {
					Log.e("StreamingMediaPlayer", "Playback failed", e);
					// A failed player is released at once; the dialog is still dismissed below.
					player.release();
				}
				dismissDialog();
			}
		});
	}

	private void dismissDialog() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Posted to the UI thread because dialogs may only be touched there. The isShowing
				// check lets this run more than once, for example from both startPlayer and
				// interrupt().
				if (ScreenManager.dialog != null && ScreenManager.dialog.isShowing()) {
					ScreenManager.dialog.dismiss();
				}
			}
		});
	}
}
