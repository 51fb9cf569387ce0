/*
 * Produces tweet text by filling the format string set by setTwitterFormat with the prefix, the
 * story title and a link. All three settings are static and must be set before formatTweet is
 * used.
 */
package com.galrevex.common.network;

// TwitterHandler - Builds the tweet text for a story

public class TwitterHandler
{
	private static String mTwitterURL;
	private static String mTwitterFormat;
	private static String mTwitterPrefix;

	public static void setTwitterURL(String url)
	{
		mTwitterURL = url;
	}

	public static void setTwitterFormat(String format)
	{
		mTwitterFormat = format;
	}

	public static void setTwitterPrefix(String prefix)
	{
		mTwitterPrefix = prefix;
	}

	// Format args: prefix, title, link (TwitterURL when the story has no share link)
	public static String formatTweet(String title, String shareLink)
	{
		String link = (shareLink != null) ? shareLink : mTwitterURL;
		// For example, format "%s %s %s" with prefix "News", title "Storm" and a null share link
		// gives "News Storm " followed by the TwitterURL.
		return String.format(mTwitterFormat, mTwitterPrefix, title, link);
	}
}
