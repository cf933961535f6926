/*
 * Static font helpers that read TrueType files, check glyph coverage, scale point sizes to the
 * screen resolution, and look up installed font families. Failures to read a font file are printed
 * and reported as false or null.
 */
package org.renvaren.app.builder.common.utils;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class FontUtils
{
	private static Set<String> mInstalledFonts = null;

	/**
	 * The font counts as bold when its font name contains "bold" or "Bold"; isFontItalic checks
	 * for "italic" in the same way.
	 */
	public static boolean isFontBold(String fontFilename)
	{
		boolean result = false;
		try
		{
			Font font = Font.createFont(Font.TRUETYPE_FONT, new FileInputStream(fontFilename));
			if (font != null)
				result = font.getFontName().contains("bold") || font.getFontName().contains("Bold");
		}
		catch (FontFormatException | IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public static boolean isFontItalic(String fontFilename)
	{
		boolean result = false;
		try
		{
			Font font = Font.createFont(Font.TRUETYPE_FONT, new FileInputStream(fontFilename));
			if (font != null)
				result = font.getFontName().contains("italic") || font.getFontName().contains("Italic");
		}
		catch (FontFormatException | IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public static String getFontNameFromTtfFile(String filename)
	{
		String result = null;
		if (FileUtils.fileExists(filename))
		{
			try
			{
				Font f = Font.createFont(Font.TRUETYPE_FONT, new FileInputStream(filename));
				result = f.getName();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	public static boolean canDisplay(Font font, String text)
	{
		// canDisplayUpTo returns -1 when every character can be shown, so any negative result
		// means the whole text is displayable.
		return (font != null && text != null && font.canDisplayUpTo(text) < 0);
	}

	public static int getFontSize(int pt)
	{
		int pixelPerInch = Toolkit.getDefaultToolkit().getScreenResolution();
		// Scales relative to 96 pixels per inch: 12 pt on a 144 dpi screen gives 12 * 1.5 = 18,
		// while on a 96 dpi screen it stays 12.
		return (int)(pt * (pixelPerInch / 96.0));
	}

	public static boolean isFontInstalled(String fontName)
	{
		boolean result = false;

		// The installed family names are loaded once, on the first call, and reused afterwards.
		if (mInstalledFonts == null)
			loadInstalledFonts();

		return mInstalledFonts.contains(fontName.toLowerCase());
	}

	private static void loadInstalledFonts()
	{
		mInstalledFonts = new HashSet<String>();
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fontNames = ge.getAvailableFontFamilyNames();
		for (String name: fontNames)
			mInstalledFonts.add(name.toLowerCase());
	}
}
