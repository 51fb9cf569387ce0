/*
 * Requests the playlist through NetworkHandler inside the constructor and keeps each FileN= value,
 * ordered by N.
 */
package com.galrevex.wofl;

import com.galrevex.common.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a .pls playlist and keeps its FileN= entries (none when it can't be read).
 */
public class PlsParser {

	/**
	 * Case-insensitive, so file1= also matches. Lines are trimmed first, so surrounding spaces or
	 * a trailing \r do not stop a match.
	 */
	private static final Pattern FILE_LINE = Pattern.compile("^File(\\d+)=(.*)$", Pattern.CASE_INSENSITIVE);

	private final List<String> urls = new ArrayList<String>();

	public PlsParser(String url) {
		// Entries sorted by their number N
		Map<Integer, String> files = new TreeMap<Integer, String>();
		for (String line : NetworkHandler.getInstance().hitUrl(url).split("\n")) {
			Matcher m = FILE_LINE.matcher(line.trim());
			if (m.matches()) {
				// A repeated number keeps the last value: File2=a then File2=b leaves b. File10
				// sorts after File2 because the keys are integers, not text.
				files.put(Integer.valueOf(m.group(1)), m.group(2).trim());
			}
		}
		urls.addAll(files.values());
	}

	/** The stream URLs in playlist order; the list may be changed by the caller. */
	public List<String> getUrls() {
		return urls;
	}
}
