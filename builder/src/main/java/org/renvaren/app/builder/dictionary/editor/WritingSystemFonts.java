package org.renvaren.app.builder.dictionary.editor;

import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.ScriptUtils;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Resolves the fonts used to display a language's text, so it is rendered in
 * the language's configured font.
 */
public class WritingSystemFonts
{
	/** Enlarges the app font relative to the interface text. */
	private static final float APP_FONT_SCALE = 1.15f;

	/** Installed fonts already found to render text, by script. */
	private static final Map<Character.UnicodeScript, Font> INSTALLED_FONTS_BY_SCRIPT =
			new HashMap<>();

	private final Lexicon mLexicon;
	private final Settings mSettings;
	private final Map<String, Font> mFonts = new HashMap<>();

	public WritingSystemFonts(Lexicon lexicon, Settings settings)
	{
		mLexicon = lexicon;
		mSettings = settings;
	}

	/**
	 * The font to display a language's text in: the language's configured
	 * font scaled from the interface font when it is available; otherwise the
	 * interface font itself. Fonts are cached per language.
	 */
	public Font getFont(String lang)
	{
		// A language with no usable app font caches the interface font itself, so the lookup is
		// not repeated.
		return mFonts.computeIfAbsent(lang, this::createFont);
	}

	/**
	 * The font for a language and a sample of its text, falling back to another
	 * font that renders the text when needed; the chosen font replaces the
	 * cached one for the language.
	 */
	public Font getFont(String lang, String sampleText)
	{
		Font result = getFont(lang);
		Font font = getFontForText(result, sampleText);
		// Identity comparison: getFontForText returns the same object when no fallback was needed.
		if (font != result)
		{
			result = font;
			// Replacing the cached font means later getFont(lang) calls also get the fallback,
			// even for text the original could render.
			mFonts.put(lang, result);
		}
		return result;
	}

	/**
	 * The font for a specific piece of text, falling back (size and style
	 * preserved) when the given font lacks some of the characters. Prefers the
	 * project's custom font for the text, then any installed font that renders
	 * it, and finally the original font.
	 */
	public Font getFontForText(Font font, String text)
	{
		Font result = font;
		if (StringUtils.isNotBlank(text) && !FontUtils.canDisplay(font, text))
		{
			Font fallback = new FontFileManager(mLexicon, mSettings)
					.getCustomFontForText(text, font.getSize());
			// The custom font is tried first; if it cannot render the text, installed fonts are
			// searched.
			if (!FontUtils.canDisplay(fallback, text))
				fallback = findInstalledFont(text);
			// If nothing renders the text, the original font is kept rather than a partial
			// fallback.
			if (FontUtils.canDisplay(fallback, text))
				result = fallback.deriveFont(font.getStyle(), font.getSize2D());
		}
		return result;
	}

	/**
	 * Finds a font installed on the system that renders the given text, caching
	 * one per script. Families ending in " UI" or starting with "Noto Sans" are
	 * tried first, then any other family.
	 */
	private static Font findInstalledFont(String text)
	{
		Character.UnicodeScript script = ScriptUtils.getMainNonRomanScript(text);
		Font result = INSTALLED_FONTS_BY_SCRIPT.get(script);
		// The cached font is revalidated against this text, because two texts of the same script
		// may need different characters.
		boolean isCached = FontUtils.canDisplay(result, text);
		if (!isCached)
		{
			result = null;
			String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getAvailableFontFamilyNames();
			for (int pass = 0; pass < 2 && (result == null); pass++) // preferred first
			{
				for (String family : families)
				{
					boolean isPreferred = family.endsWith(" UI")
							|| family.startsWith("Noto Sans");
					if (pass == 1 || isPreferred)
					{
						// The size 12 is only for the coverage check; callers derive the final
						// size and style.
						Font font = new Font(family, Font.PLAIN, 12);
						if (FontUtils.canDisplay(font, text))
						{
							result = font;
							break;
						}
					}
				}
			}
			// Failed searches are not cached, so a script with no matching font is searched again
			// next time.
			if (result != null)
				INSTALLED_FONTS_BY_SCRIPT.put(script, result);
		}
		return result;
	}

	/** The language's name shown in the interface language (empty if unknown). */
	public String getLanguageName(String lang)
	{
		WritingSystem ws = mLexicon.getWritingSystem(lang);
		String name = (ws != null)
				? ws.getNameToDisplay(StringManager.INSTANCE.getLanguage()) : null;
		return StringUtils.nullToEmpty(name).trim();
	}

	/** Whether the language's text is set right-to-left. */
	public boolean isRtl(String lang)
	{
		WritingSystem ws = mLexicon.getWritingSystem(lang);
		return ((ws != null)
				&& (ws.getTextDirection() == TextDirection.RIGHT_TO_LEFT));
	}

	/** The component orientation matching the language's text direction. */
	public ComponentOrientation getOrientation(String lang)
	{
		return isRtl(lang) ? ComponentOrientation.RIGHT_TO_LEFT
				: ComponentOrientation.LEFT_TO_RIGHT;
	}

	private Font createFont(String lang)
	{
		Font interfaceFont = UIManager.getFont("TextField.font");
		Font result = interfaceFont;
		WritingSystem ws = mLexicon.getWritingSystem(lang);
		if (ws != null)
		{
			org.renvaren.app.lib.common.config.font.Font font = mLexicon.getConfig()
					.getFonts().getFirstFontVariantForFamily(ws.getFontFamily());
			if (font != null)
			{
				Font appFont = FileManager.createFontFromFilename(
						FileManager.getFullFontFilename(font, mLexicon.getDataDir()));
				if (appFont != null)
					result = appFont.deriveFont(interfaceFont.getSize2D() * APP_FONT_SCALE);
			}
		}
		return result;
	}
}
