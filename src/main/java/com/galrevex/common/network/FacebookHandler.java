/*
 * Opens Facebook's share dialog in the browser for the current story. The story's share_link is
 * URL-encoded into the href parameter, after the app id set through setFBAppID. Any failure here,
 * such as no app being able to open the URL, is only logged.
 */
package com.galrevex.common.network;

import android.content.Intent;
import android.net.Uri;

import com.galrevex.common.DebugLog;
import com.galrevex.common.Globals;
import com.galrevex.common.windows.StoryPage;

import java.net.URLEncoder;

// FacebookHandler - Shares the current story through Facebook's share dialog in the browser

public class FacebookHandler
{
	private static final String SHARE_DIALOG_URL = "https://www.facebook.com/dialog/share?display=touch&app_id=";

	private static String mFBAppID;

	public static void setFBAppID(String appID)
	{
		mFBAppID = appID;
	}

	public static void postOnFacebook()
	{
		try
		{
			// Encoding is needed because the link carries its own ? and & characters, which would
			// otherwise break the dialog's query string.
			String link = URLEncoder.encode((String) StoryPage.pageData.get("share_link"), "UTF-8");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SHARE_DIALOG_URL + mFBAppID + "&href=" + link));
			Globals.mActivity.startActivity(intent);
		}
		catch (Exception e)
		{
			DebugLog.e("Error Starting Browser", e);
		}
	}
}
