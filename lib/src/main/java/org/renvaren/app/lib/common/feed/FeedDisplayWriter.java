/*
 * Renders feed data as HTML through BaseWriter's buffer. getHtmlForFeed lists every item's title
 * and description, getHtmlForFeedItem shows one item in detail, and addFeedItem appends a linked
 * summary of an item to a caller's builder. Both page builders write the head and CSS from the app
 * config, then the body, and return getHtml(). Image filenames are looked up in a list that can be
 * shared with the caller, and a lookup appends any new name, so the list grows as items are
 * rendered. writeFeedCssElements is static and supplies the item styles to other pages.
 */
package org.renvaren.app.lib.common.feed;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;

public class FeedDisplayWriter extends BaseWriter
{

	/**
	 * Supplies the app config that is read for fonts, colors and styles.
	 */
	private final AppDefinition mApp;  // for display definition
	/**
	 * Until setImageFilenames replaces it, this private empty list is used, so names added here
	 * are seen only by this writer.
	 */
	private List<String> mImageFilenames = new ArrayList<>();
	
	// Constructors
	public FeedDisplayWriter(AppDefinition app)
	{
		mApp = app;
	}

	public FeedDisplayWriter(AppDefinition app, ExportType exportType)
	{
		super(app, exportType);
		mApp = app;
	}

	/**
	 * The image files the items may show. The list is shared: the filename an item's image
	 * needs is added to it when it is not there yet.
	 */
	public void setImageFilenames(List<String> imageFilenames)
	{
		mImageFilenames = imageFilenames;
	}

	public String getHtmlForFeed(Feed rssFeed)
	{
		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCssElements();
		endStyle();

		endHead();
		
		startBody("feed");
		// Titles are escaped, but descriptions are inserted as given, so any markup they hold
		// renders as HTML.
		for (FeedItem feedItem : rssFeed.getItems())
		{
			// entry
			addLine(startDiv("feed-item"));
			// title 
			addLine(div("feed-title", escapeHtml(feedItem.getTitle())));
			// description
			addLine(div("feed-description", feedItem.getDescription()));
			
			addLine(endDiv()); // feed-item
		}
		
		addLine("<script>");
		addLine("</script>");

		endBody();
		endHtml();
		
		return getHtml();
	}

	/**
	 * Replaces the five HTML-special characters one at a time; for example, a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;. A null input stays null rather than becoming an empty string.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void writeCssElements()
	{
		AppConfig config = mApp.getAppConfig();

		// Add fonts
		writeFontsToCss(config.getFonts(), getFontDir(), getHtmlStringBuilder());
		
		// Add styles
		ColorDefs colorDefs = config.getColorDefs();
		String colorTheme = config.getCurrentColorTheme();
		// HTML export gets multi-line rules; every other export type gets single-line rules.
		CssRuleStyle cssStyle = mExportType == ExportType.HTML ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE;
		for (Style style : config.getStyles())
		{
			// Skips section headings and user-interface styles, so only the remaining styles are
			// written into the page.
			if (style.isStylesSectionHeading())
				continue;
			if (style.isUserInterfaceStyle()) // user-interface style
				continue;

			String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
			addLine(cssRule);
		}
	}

	/** The filename of the item's image, or "" if it has none. */
	private String getImageFilename(FeedItem feedItem)
	{
		String result = "";
		if (feedItem.hasImageUrl())
		{
			// Reuses a filename already in the list that matches this URL, so the same image keeps
			// the same name across items. A new name is derived and added only when no entry
			// matches.
			for (String filename : mImageFilenames)
			{
				if (FeedImageFilenameHelper.matchesImageFilename(filename, feedItem.getImageUrl()))
				{
					result = filename;
					break;
				}
			}
			if (result.isEmpty())
			{
				result = FeedImageFilenameHelper.getImageFilename(feedItem.getImageUrl());
				mImageFilenames.add(result);
			}
		}
		return result;
	}

	/** Appends the item as a link (image, title and description) with the given link id. */
	public void addFeedItem(StringBuilder sb, FeedItem feedItem, String linkId)
	{
		// Wraps the whole item in one anchor, so a tap anywhere on it navigates to linkId.
		sb.append(NEWLINE).append("<a href=\"").append(linkId).append("\">");
		startDiv(sb, "feed-item");
		String imageFilename = getImageFilename(feedItem);
		if (!imageFilename.isEmpty())
		{
			sb.append("<img class=\"feed-image\" src=\"").append(StringUtils.encodeForXml(imageFilename)).append("\" alt=\"\"/>");
		}
		sb.append(div("feed-title", escapeHtml(feedItem.getTitle())));
		if (feedItem.hasDescription())
		{
			sb.append(div("feed-description", feedItem.getDescription()));
		}
		endDiv(sb);
		sb.append("</a>");
	}

	/** A page showing one item: its title, date, image and content, and a link to its website. */
	public String getHtmlForFeedItem(Feed feed, FeedItem feedItem)
	{
		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		writeCssElements();
		endStyle();
		endHead();

		startBody("feed");
		addLine(startDiv("feed-item"));
		addLine(div("feed-title", escapeHtml(feedItem.getTitle())));
		if (feedItem.hasPubDate())
		{
			addLine(div("feed-date", escapeHtml(feedItem.getPubDate())));
		}
		String imageFilename = getImageFilename(feedItem);
		if (!imageFilename.isEmpty())
		{
			addLine("<img class=\"feed-image\" src=\"" + StringUtils.encodeForXml(imageFilename) + "\" alt=\"\"/>");
		}
		// Falls back to the description when there is no encoded content. nullToEmpty turns a
		// missing value into an empty div.
		String content = feedItem.hasContentEncoded() ? feedItem.getContentEncoded() : feedItem.getDescription();
		addLine(div("feed-content", StringUtils.nullToEmpty(content)));
		if (feedItem.hasLink())
		{
			// The href is a fixed token, not the item's link. The real URL appears only as escaped
			// text.
			addLine(div("feed-website", "<a href=\"FEED-website\">" + escapeHtml(feedItem.getLink()) + "</a>"));
		}
		addLine(endDiv()); // feed-item
		endBody();
		endHtml();

		return getHtml();
	}

	/** Adds the styles of the feed items shown on other pages (e.g. the contents page). */
	public static void writeFeedCssElements(Styles styles)
	{
		// These rules are added to a Styles object the caller owns, not written to this writer's
		// buffer.
		styles.addStyle("div.feed-item", "margin: 8px 0; overflow: hidden");
		styles.addStyle("img.feed-image", "float: left; width: 30%; margin: 0 8px 4px 0");
		styles.addStyle("div.feed-title", "font-weight: bold");
		styles.addStyle("div.feed-description", "font-size: 90%");
	}
}
