/*
 * An activity that builds a small form in code, with a phone number field and the message to send.
 * On Send, the number and message are URL-encoded into a request to HomePage.sms_share_url, which
 * NetworkHandler makes on a worker thread; a toast then confirms and the activity closes. The
 * message is fixed at creation from the prefix set by setSMSPrefix and the current story's title
 * and share link.
 */
package com.galrevex.common.network;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrevex.common.DebugLog;
import com.galrevex.common.windows.HomePage;
import com.galrevex.common.windows.StoryPage;

import java.net.URLEncoder;

// SMSPostActivity - Sends the current story as a text message through the station's SMS share URL

public class SMSPostActivity extends Activity
{
	private static String mSMSPrefix = "";

	private EditText mNumber;
	private String   mMessage;

	public static void setSMSPrefix(String prefix)
	{
		mSMSPrefix = prefix;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Built once here, so a later change of story or prefix does not reach an open form. For
		// example, prefix "News" gives "News <title> <share link>".
		mMessage = mSMSPrefix + " " + StoryPage.pageData.get("title") + " " + StoryPage.pageData.get("share_link");

		// The form is built in code: number, message, Send
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		mNumber = new EditText(this);
		mNumber.setHint("Phone number");
		mNumber.setInputType(InputType.TYPE_CLASS_PHONE);

		TextView message = new TextView(this);
		message.setText(mMessage);

		Button send = new Button(this);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				sendMessage(mNumber.getText().toString());
			}
		});

		layout.addView(mNumber);
		layout.addView(message);
		layout.addView(send);
		setContentView(layout);
	}

	private void sendMessage(String number)
	{
		final String url;

		try
		{
			// Both values are encoded so that spaces, + and & in the number or text cannot split
			// the query. For example, the number "555 1234" becomes 555+1234.
			url = HomePage.sms_share_url + "?to=" + URLEncoder.encode(number, "UTF-8")
					+ "&msg=" + URLEncoder.encode(mMessage, "UTF-8");
		}
		catch (Exception e)
		{
			// On failure nothing is sent and the form stays open.
			DebugLog.e("SMS URL Error", e);
			return;
		}

		// Network work stays off the UI thread
		new Thread()
		{
			public void run()
			{
				NetworkHandler.getInstance().hitUrl(url);

				// The toast and finish() must run on the UI thread. The toast appears after hitUrl
				// returns, whatever its reply.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(SMSPostActivity.this, "Message sent", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		}.start();
	}
}
