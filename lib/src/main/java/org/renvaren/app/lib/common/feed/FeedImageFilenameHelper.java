/*
 * Builds repeatable filenames for image URLs by joining a hex hash of the whole URL with a
 * cleaned-up copy of the URL's last path segment, and can add an extension guessed from a MIME
 * type. The matcher rebuilds the name without an extension and accepts the exact name or that name
 * plus a dot. Files saved with or without a guessed extension are therefore both found. All
 * methods are static, and the only shared state is a constant charset.
 */
package org.renvaren.app.lib.common.feed;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Generates stable image filenames for feed item images so the same image can be matched
 * between the filename it is saved under and the HTML that displays it.
 */
public class FeedImageFilenameHelper
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private FeedImageFilenameHelper()
	{
	}

	/** Generate a stable, filesystem-safe filename for an image URL. */
	public static String getImageFilename(String imageUrl)
	{
		String filename = "";
		if (StringUtils.isNotBlank(imageUrl))
		{
			String sourceName = getSourceFilename(imageUrl);
			String sanitized = sanitizeFilename(sourceName);
			String hashHex = getUrlHash(imageUrl);
			// The hash covers the query string, so URLs that differ only in their query get
			// different names. For example, photo.png?w=1 gives the SHA-256 hex, an underscore,
			// then photo.png.
			filename = hashHex + "_" + sanitized;
		}
		return filename;
	}

	/** Generate a stable filename that can be used to save an image with an appropriate extension. */
	public static String getImageFilename(String imageUrl, String mimeType)
	{
		String filename = getImageFilename(imageUrl);
		// The source name is checked for an extension, not the built filename, so a URL ending in
		// photo.png keeps its own extension.
		if (StringUtils.isNotBlank(filename) && !hasFileExtension(getSourceFilename(imageUrl)))
		{
			String ext = guessExtension(mimeType);
			filename = filename + "." + ext;
		}
		return filename;
	}

	/** Checks whether a filename corresponds to a given image URL (with optional extension). */
	public static boolean matchesImageFilename(String filename, String imageUrl)
	{
		boolean matches = false;
		String filenameWithoutPath = StringUtils.filenameWithoutPath(filename);
		String expectedFilename = getImageFilename(imageUrl);
		if (StringUtils.isNotBlank(filenameWithoutPath) && StringUtils.isNotBlank(expectedFilename))
		{
			// The dot-prefix check accepts names that getImageFilename(url, mimeType) extended,
			// such as the expected name followed by .jpg.
			if (Objects.equals(filenameWithoutPath, expectedFilename) || filenameWithoutPath.startsWith(expectedFilename + "."))
				matches = true;
		}
		return matches;
	}

	private static String getSourceFilename(String imageUrl)
	{
		String rawName = stripQueryAndFragment(imageUrl);
		rawName = StringUtils.filenameWithoutPath(rawName);
		if (StringUtils.isBlank(rawName))
			rawName = "image";
		return rawName;
	}

	private static String stripQueryAndFragment(String imageUrl)
	{
		String value = imageUrl;
		int q = value.indexOf('?');
		if (q >= 0)
			value = value.substring(0, q);
		int h = value.indexOf('#');
		if (h >= 0)
			value = value.substring(0, h);
		return value;
	}

	private static String sanitizeFilename(String filename)
	{
		// Every character other than letters, digits, dot, underscore and hyphen becomes an
		// underscore, so my photo.png becomes my_photo.png.
		String sanitized = filename.replaceAll("[^a-zA-Z0-9._-]", "_");
		if (StringUtils.isBlank(sanitized))
			sanitized = "image";
		return sanitized;
	}

	private static boolean hasFileExtension(String filename)
	{
		return StringUtils.isNotBlank(StringUtils.getFilenameExt(filename));
	}

	private static String getUrlHash(String imageUrl)
	{
		// This lower-cased hashCode is kept only if SHA-256 is unavailable. The digest below
		// hashes the URL with its original case.
		String hash = Integer.toHexString(imageUrl.toLowerCase(Locale.ROOT).hashCode());
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(imageUrl.getBytes(UTF8));
			hash = StringUtils.bytesToHex(digest).toLowerCase(Locale.ROOT);
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		return hash;
	}

	private static String guessExtension(String mimeType)
	{
		String ext = "img";
		if (StringUtils.isNotBlank(mimeType))
		{
			String mt = mimeType.toLowerCase(Locale.ROOT);
			if (mt.startsWith("image/"))
			{
				if (mt.startsWith("image/jpeg") || mt.startsWith("image/jpg"))
					ext = "jpg";
				else if (mt.startsWith("image/png"))
					ext = "png";
				else if (mt.startsWith("image/gif"))
					ext = "gif";
				else if (mt.startsWith("image/webp"))
					ext = "webp";
				else if (mt.startsWith("image/svg+xml"))
					ext = "svg";
				else
				{
					// Unlisted image types keep their subtype with other characters dropped, so
					// image/avif gives avif. Blank or non-image MIME types keep img.
					String guess = mt.substring("image/".length());
					guess = guess.replaceAll("[^a-z0-9.+-]", "");
					if (StringUtils.isNotBlank(guess))
						ext = guess;
				}
			}
		}
		return ext;
	}
}
