/*
 * Builds ACTION_SEND intents for e-mail and starts them through a chooser titled with the given
 * label, with an optional attachment stream. emailStory takes the title and link from
 * StoryPage.pageData and puts the prefix set by setEmailPrefix in front of the subject.
 */
package com.galrevex.common.network;

import android.content.Intent;
import android.net.Uri;

import com.galrevex.common.Globals;
import com.galrevex.common.windows.StoryPage;

// EmailHandler - Hands e-mails to the device's mail apps through a chooser

public class EmailHandler
{
	private static String mEmailPrefix = "";

	public static void setEmailPrefix(String prefix)
	{
		mEmailPrefix = prefix;
	}

	public static void email_Label_To_Subject_Text(String label, String[] to, String subject, String text)
	{
		Intent intent = buildIntent(to, subject, text);
		// Globals.mActivity must already be set; the chooser lets the user pick a mail app on
		// every call.
		Globals.mActivity.startActivity(Intent.createChooser(intent, label));
	}

	public static void email_Label_To_Subject_Text_AttachmentUri(String label, String[] to, String subject, String text, Uri attachment)
	{
		Intent intent = buildIntent(to, subject, text);
		intent.putExtra(Intent.EXTRA_STREAM, attachment);
		Globals.mActivity.startActivity(Intent.createChooser(intent, label));
	}

	// Mail the current story's title and link
	public static void emailStory()
	{
		String title = (String) StoryPage.pageData.get("title");
		String link  = (String) StoryPage.pageData.get("share_link");

		// Falls back to the item's plain link when it has no share_link.
		if (link == null)
			link = (String) StoryPage.pageData.get("link");

		// An empty recipient array leaves the To field for the user to fill. For example, prefix
		// "News: " and title "Storm" give the subject "News: Storm".
		email_Label_To_Subject_Text("Email", new String[0], mEmailPrefix + title, title + "\n" + link);
	}

	private static Intent buildIntent(String[] to, String subject, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// message/rfc822 limits the chooser to apps that handle e-mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
}
