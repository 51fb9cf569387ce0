/*
 * Shows a network error alert as soon as it is constructed; Retry asks the shared NetworkHandler
 * to repeat its last request, and Cancel just closes the alert.
 */
package com.galrevex.common.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

// NetworkDialog - Shows a network error with Retry (repeats the last request) and Cancel

public class NetworkDialog
{
	public NetworkDialog(Activity activity, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				NetworkHandler.getInstance().retryLast();
			}
		});
		builder.setNegativeButton("Cancel", null);
		// show() runs inside the constructor, so creating the object is enough to display it and
		// no reference needs to be kept.
		builder.show();
	}
}
