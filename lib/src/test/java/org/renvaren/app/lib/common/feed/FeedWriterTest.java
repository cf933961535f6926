/*
 * Writes a one-item feed as XML with FeedWriter and parses that text back with FeedParser into a
 * fresh Feed. It then checks that the website URL and every item field survive unchanged. The
 * values are chosen to need escaping: an ampersand in the query string, markup characters in the
 * title, and a description containing the sequence that would end a CDATA section.
 */
package org.renvaren.app.lib.common.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A feed written as RSS by FeedWriter (on XmlWriter) and read back by FeedParser.
 */
public class FeedWriterTest {

    @Test
    public void writtenFeedIsReadBackUnchanged() {
        Feed feed = new Feed();
        feed.setWebsiteUrl("https://example.org/?a=1&b=2");
        FeedItem item = new FeedItem("Tom & Jerry <live>", "https://example.org/1", "<p>Text with ]]> inside</p>");
        item.setId("item-1");
        item.setPubDate("Sun, 13 Dec 2026 10:00:00 GMT");
        item.setImageUrl("https://example.org/p.jpg");
        feed.getItems().add(item);

        String xml = new FeedWriter().getFeedXml(feed);
        // The title must appear entity-escaped directly inside the title element of the raw XML.
        assertTrue(xml.contains("<title>Tom &amp; Jerry &lt;live&gt;</title>"));

        Feed readFeed = new Feed();
        FeedParser parser = new FeedParser();
        parser.setFeed(readFeed);
        assertTrue(parser.parseString(xml));

        assertEquals("https://example.org/?a=1&b=2", readFeed.getWebsiteUrl());
        assertEquals(1, readFeed.getItems().size());
        FeedItem readItem = readFeed.getItems().get(0);
        assertEquals(item.getTitle(), readItem.getTitle());
        assertEquals(item.getLink(), readItem.getLink());
        assertEquals(item.getDescription(), readItem.getDescription());
        assertEquals("item-1", readItem.getId());
        assertEquals(item.getPubDate(), readItem.getPubDate());
        assertEquals(item.getImageUrl(), readItem.getImageUrl());
    }
}
