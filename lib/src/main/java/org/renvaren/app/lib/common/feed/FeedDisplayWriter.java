package org.renvaren.app.lib.common.feed;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;

public class FeedDisplayWriter extends BaseWriter
{

	private final AppDefinition mApp;  // for display definition
	
	// Constructors
	public FeedDisplayWriter(AppDefinition app)
	{
		mApp = app;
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
		CssRuleStyle cssStyle = mExportType == ExportType.HTML ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE;
		for (Style style : config.getStyles())
		{
			if (style.isStylesSectionHeading())
				continue;
			if (style.isUserInterfaceStyle()) // user-interface style
				continue;

			String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
			addLine(cssRule);
		}
	}
	
}
