package org.renvaren.app.builder.dictionary.editor;

import java.awt.Color;
import java.awt.Font;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.renvaren.app.builder.common.components.CardPanel;
import org.renvaren.app.builder.common.utils.FontUtils;

/**
 * A read-only, syntax-coloured view of an XML document. Uses a {@link JTextPane}
 * so portions of the text can be coloured differently (tags, attributes, values,
 * comments).
 */
public class XmlViewer extends JTextPane
{
	private static final Pattern TOKEN_PATTERN = Pattern.compile(
			"<!--.*?-->|<[^>]*>", Pattern.DOTALL);
	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(
			"([\\w:.-]+)(\\s*=\\s*)(\"[^\"]*\"|'[^']*')");
	private static final String COMMENT_START = "<!--";

	/** Colours for the light theme. */
	private static final Color TAG = new Color(0x00, 0x00, 0xAA); // <entry> - dark blue
	private static final Color ATTRIBUTE_NAME = new Color(0xA0, 0x3C, 0x00); // attribute="
	private static final Color ATTRIBUTE_VALUE = new Color(0x00, 0x78, 0x00); // "value"
	private static final Color COMMENT = new Color(0x80, 0x80, 0x80); // <!-- note -->
	/** Colours for the dark theme. */
	private static final Color TAG_DARK = new Color(0x6E, 0xAA, 0xFF);
	private static final Color ATTRIBUTE_NAME_DARK = new Color(0xEB, 0xA0, 0x64);
	private static final Color ATTRIBUTE_VALUE_DARK = new Color(0x8C, 0xD2, 0x8C);
	private static final Color COMMENT_DARK = new Color(0x8C, 0x8C, 0x8C);
	private static final String[] MONOSPACED_FONTS = {"Consolas", "Menlo",
			"DejaVu Sans Mono", "Courier New"};

	public XmlViewer()
	{
		setEditable(false);
		setFont(new Font(getMonospacedFontName(), Font.PLAIN,
				UIManager.getFont("TextField.font").getSize()));
	}

	/** Picks the first preferred monospaced font installed on this machine. */
	private static String getMonospacedFontName()
	{
		String result = "Monospaced";
		// Walks the list backwards and overwrites the result, so the earliest installed name in
		// the list wins.
		for (int i = MONOSPACED_FONTS.length - 1; i >= 0; i--)
		{
			if (FontUtils.isFontInstalled(MONOSPACED_FONTS[i]))
				result = MONOSPACED_FONTS[i];
		}
		return result;
	}

	/** Displays the given XML text, colouring tags, attributes and comments. */
	public void setXml(String xml)
	{
		String text = (xml != null) ? xml : "";
		StyledDocument doc = new DefaultStyledDocument();
		try
		{
			// Base text is inserted before colouring, so every offset below refers to the finished
			// text.
			doc.insertString(0, text, getBaseStyle());
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
		Matcher token = TOKEN_PATTERN.matcher(text);
		while (token.find())
		{
			String tag = token.group();
			if (tag.startsWith(COMMENT_START))
			{
				colour(doc, token.start(), token.end(), COMMENT, COMMENT_DARK);
				continue;
			}
			// The whole tag in dark blue, then the attributes in brown and green -
			// later attributes win, so they override the tag colour within the tag.
			colour(doc, token.start(), token.end(), TAG, TAG_DARK);
			Matcher attribute = ATTRIBUTE_PATTERN.matcher(tag);
			while (attribute.find())
			{
				// Attribute offsets are relative to the tag string and are shifted into document
				// positions.
				int offset = token.start();
				colour(doc, offset + attribute.start(1), offset + attribute.end(1),
						ATTRIBUTE_NAME, ATTRIBUTE_NAME_DARK);
				colour(doc, offset + attribute.start(3), offset + attribute.end(3),
						ATTRIBUTE_VALUE, ATTRIBUTE_VALUE_DARK); // quotes included
			}
		}
		setDocument(doc);
		// Resets the caret and scroll to the start of the new text.
		setCaretPosition(0); // the document is replaced, so reset scroll to the top
	}

	/** The plain style (viewer font) that the base text is inserted with. */
	private SimpleAttributeSet getBaseStyle()
	{
		SimpleAttributeSet style = new SimpleAttributeSet();
		StyleConstants.setFontFamily(style, getFont().getFamily());
		StyleConstants.setFontSize(style, getFont().getSize());
		return style;
	}

	/** Sets the foreground colour - the light one, or the dark-theme one - for a range. */
	private static void colour(StyledDocument doc, int start, int end, Color lightColor,
			Color darkColor)
	{
		SimpleAttributeSet style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, CardPanel.getThemeColor(lightColor, darkColor));
		// replace=false merges the colour into the range, keeping the base font attributes.
		doc.setCharacterAttributes(start, end - start, style, false);
	}

	/**
	 * Tracks the viewport width only while the text fits within it, so long
	 * lines scroll horizontally instead of wrapping.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		// Without a parent there is no viewport to measure against, so the pane tracks its width.
		return (getParent() == null)
				|| (getUI().getPreferredSize(this).width <= getParent().getSize().width);
	}
}
