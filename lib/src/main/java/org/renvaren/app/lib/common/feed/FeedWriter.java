/*
 * Renders a Feed as an RSS 2.0 document that declares the content and media namespaces its items
 * use. getFeedXml builds lines through the inherited XmlWriter and returns its accumulated text,
 * so one instance should render one feed at a time.
 */
package org.renvaren.app.lib.common.feed;

import org.renvaren.app.lib.common.writer.XmlWriter;

public class FeedWriter extends XmlWriter {

    public FeedWriter() {
    }


    public String getFeedXml(Feed feed) {
        clear();

        addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        addLine("<rss version=\"2.0\" " +
                "xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" " +
                "xmlns:media=\"http://search.yahoo.com/mrss/\">");

        addLine("<channel>");
        // The channel link is optional, and no channel title or description is written.
        if (feed.hasWebsiteUrl()) {
            addLine("<link>" + encodeForXml(feed.getWebsiteUrl()) + "</link>");
        }

        // Items keep the order getItems returns, and each child element is written only when its
        // has-check passes.
        for (FeedItem item : feed.getItems()) {
            addLine("");

            addLine("<item>");

            if (item.hasTitle()) {
                addLine("<title>" + encodeForXml(item.getTitle()) + "</title>");
            }
            if (item.hasLink()) {
                addLine("<link>" + encodeForXml(item.getLink()) + "</link>");
            }
            if (item.hasPubDate()) {
                addLine("<pubDate>" + encodeForXml(item.getPubDate()) + "</pubDate>");
            }
            if (item.hasId()) {
                // Setting isPermaLink to false tells readers the id is an identifier, not a URL.
                addLine("<guid isPermaLink=\"false\">" + encodeForXml(item.getId()) + "</guid>");
            }
            if (item.hasImageUrl()) {
                String imageUrl = encodeForXml(item.getImageUrl());
                addLine("<media:thumbnail url=\"" + imageUrl + "\"/>");
            }
            // This text goes in CDATA rather than entity encoding, so embedded HTML stays intact.
            if (item.hasDescription()) {
                addLine("<description>" + cdata(item.getDescription()) + "</description>");
            }
            if (item.hasContentEncoded())
            {
                addLine("<content:encoded>" + cdata(item.getContentEncoded()) + "</content:encoded>");
            }

            addLine("</item>");
        }

        addLine("</channel>");

        addLine("</rss>");

        return getXmlAsString();
    }

}
