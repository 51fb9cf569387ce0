// Stand-in for a sign-in/posting activity that is not rebuilt: it shows the
// status it was handed and posts nothing.
package com.opp.simpletwitteractivity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SimpleTwitterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String status = getIntent().getStringExtra("twitter_status");
		boolean keys = isSet(getIntent().getStringExtra("twitter_oauth_key"))
				&& isSet(getIntent().getStringExtra("twitter_oauth_secret"));

		TextView text = new TextView(this);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText("Would post: " + (status != null ? status : "")
				+ "\n\nOAuth keys " + (keys ? "are set." : "are not set.")
				+ "\nNothing is posted.");
		setContentView(text);
	}

	private static boolean isSet(String s) {
		return s != null && s.trim().length() > 0;
	}
}
