package org.renvaren.app.lib.scripture.parser.slideshow;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Features;

/**
 * Reads and writes the lines of a PhotoStage project, each a query string of name=value pairs
 * whose values are URL-encoded (so a value may itself hold a query string).
 */
public class PhotoStageUtils
{
	private static final String ENCODING = "UTF-8";

	/**
	 * Adds a feature for each name=value pair of the query string, in order.
	 */
	public static void addFeaturesFromQueryString(Features features, String queryString)
	{
		if (queryString != null)
		{
			// Splitting on '&' before decoding keeps an encoded "%26" inside its value, which is
			// how a nested query string survives.
			for (String pair : queryString.split("&"))
			{
				int pos = pair.indexOf('=');
				// pos > 0 skips pieces with no '=' or with an empty name. An empty value is still
				// added.
				if (pos > 0)
				{
					features.add(pair.substring(0, pos), decode(pair.substring(pos + 1)));
				}
			}
		}
	}

	/**
	 * Writes the features as a query string, in order.
	 */
	public static String getAsQueryString(Features features)
	{
		StringBuilder sb = new StringBuilder();
		for (Feature feature : features)
		{
			if (sb.length() > 0)
			{
				sb.append('&');
			}
			sb.append(feature.getName()).append('=').append(encode(feature.getValue()));
		}
		return sb.toString();
	}

	private static String decode(String value)
	{
		try
		{
			// A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException.
			// The raw text is then kept.
			return URLDecoder.decode(value, ENCODING);
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return value;
		}
	}

	private static String encode(String value)
	{
		try
		{
			// URLEncoder writes a space as '+', which is turned into "%20". A literal '+' is
			// already "%2B", so it is left alone. Null is written as an empty value.
			return URLEncoder.encode(value != null ? value : "", ENCODING).replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8.
			return value;
		}
	}
}
