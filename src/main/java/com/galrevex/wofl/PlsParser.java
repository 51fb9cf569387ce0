package com.galrevex.wofl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a .pls playlist and keeps its FileN= entries.
 */
public class PlsParser {

	private static final Pattern FILE_LINE = Pattern.compile("^File(\\d+)=(.*)$", Pattern.CASE_INSENSITIVE);

	private final List<String> urls = new ArrayList<String>();

	public PlsParser(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Entries sorted by their number N
		Map<Integer, String> files = new TreeMap<Integer, String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = FILE_LINE.matcher(line.trim());
				if (m.matches()) {
					files.put(Integer.valueOf(m.group(1)), m.group(2).trim());
				}
			}
			reader.close();
		} finally {
			con.disconnect();
		}
		urls.addAll(files.values());
	}

	/** The stream URLs in playlist order; the list may be changed by the caller. */
	public List<String> getUrls() {
		return urls;
	}
}
