package com.brasanex.geoloc;

import com.brasanex.util.ARLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base of the feed parsers: the feed's URL and its response stream.
 */
public class XMLParser {

	/**
	 * Null when the string given is not a URL; reading it then fails inside parse.
	 */
	protected URL feedUrl;

	public XMLParser(String feedUrl) {
		try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			ARLog.LOGE("ERROR! bad feed url - " + feedUrl);
		}
	}

	/**
	 * Returns the response stream, or null on an IOException.
	 */
	protected InputStream getInputStream() {
		try {
			return feedUrl.openConnection().getInputStream();
		} catch (IOException ioe) {
			ARLog.LOGE("ERROR! XML parser - " + feedUrl);
			return null;
		}
	}
}
