/*
 * Paints a fixed 52-by-52 transparent tile for a card of TreeParentCardsPanel: the card's bitmap
 * icon when it has one, otherwise a line-drawn glyph chosen by the image-type string of the card's
 * node. The constructor captures the owner, the topic string and the icon once, and paintComponent
 * works on a copy of the Graphics and branches to paintIconImage or paintTopicGlyph. The glyph
 * branch fills a themed square, sets a themed foreground color and a round stroke, then scales a
 * 58-unit design space onto the tile so drawTopic and its helpers can use literal coordinates. The
 * helpers only add shapes to that prepared Graphics; the ones that change the stroke or font put
 * the previous one back.
 */
package org.renvaren.app.builder.common.panel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

class TopicImagePanel extends JPanel
{
	/**
	 * Side of the square design space that glyph coordinates are written in; paintTopicGlyph
	 * scales it to the tile, so a glyph point at 58 lands on the tile's far edge.
	 */
	private static final int TOPIC_IMAGE_COORDINATE_SIZE = 58;
	/**
	 * Fixed side of the tile in pixels, used as preferred, minimum and maximum size alike.
	 */
	private static final int TOPIC_IMAGE_SIZE = 52;
	/**
	 * Passed as both the arc width and the arc height of the icon's rounded square, for the clip
	 * and the border alike.
	 */
	private static final int ICON_CORNER_RADIUS = 10;
	/**
	 * Each color comes with a _DARK partner; the pair is passed together with the owner to
	 * TreeParentCardsPanel.getThemeColor, which returns the one to paint with.
	 */
	private static final Color TOPIC_IMAGE_BACKGROUND = new Color(238, 239, 241);
	private static final Color TOPIC_IMAGE_BACKGROUND_DARK = new Color(68, 71, 78);
	private static final Color TOPIC_IMAGE_BORDER = new Color(211, 214, 218);
	private static final Color TOPIC_IMAGE_BORDER_DARK = new Color(91, 95, 104);
	private static final Color TOPIC_IMAGE_FOREGROUND = new Color(94, 98, 105);
	private static final Color TOPIC_IMAGE_FOREGROUND_DARK = new Color(192, 195, 200);

	/**
	 * Used here only for theme color lookups while painting.
	 */
	private final TreeParentCardsPanel mOwner;
	/**
	 * Image-type string of the card's node, or "generic" when the card has no node; drawTopic
	 * switches on it.
	 */
	private final String mTopic;
	/**
	 * When non-null the bitmap replaces the themed square and glyph entirely.
	 */
	private final BufferedImage mIcon;

	TopicImagePanel(TreeParentCardsPanel owner, TreeParentCardsPanel.TreeParentCard card)
	{
		// The card must not be null, since both its icon and its node are read from it here.
		mOwner = owner;
		mTopic = getTopic(card);
		mIcon = card.getIcon();
		// Not opaque, so Swing does not fill the background first and the parent shows through
		// around the rounded icon corners and any margin.
		setOpaque(false);
		// The same size for preferred, minimum and maximum keeps the tile at 52 by 52 in layouts
		// that honor these limits.
		Dimension size = new Dimension(TOPIC_IMAGE_SIZE, TOPIC_IMAGE_SIZE);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// Works on a copy so the hints, clip, color, stroke and transform set below never reach
		// the caller's Graphics; the finally block disposes the copy even if a drawing step
		// throws.
		Graphics2D g2d = (Graphics2D)g.create();
		try
		{
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			// An icon takes precedence over the topic, so the topic string only matters when the
			// card has no icon.
			if (mIcon != null)
				paintIconImage(g2d);
			else
				paintTopicGlyph(g2d);
		}
		finally
		{
			g2d.dispose();
		}
	}

	private void paintIconImage(Graphics2D g2d)
	{
		// One pixel less than the shorter side because an outline of width size covers size+1
		// pixels; on a 52-by-52 tile size is 51, x and y are 0, and the border spans pixels 0 to
		// 51. On a 60-by-52 panel size is still 51, x is 4 and y is 0, centering it.
		int size = Math.min(getWidth(), getHeight()) - 1;
		int x = (getWidth() - size) / 2;
		int y = (getHeight() - size) / 2;
		Shape roundedArea = new RoundRectangle2D.Float(x, y, size, size,
			ICON_CORNER_RADIUS, ICON_CORNER_RADIUS);
		// The old clip is kept so it can be restored and so the rounded clip only narrows
		// painting, never widens it past what Swing allowed; with no clip the rounded shape alone
		// is used and restoring null removes clipping again.
		Shape previousClip = g2d.getClip();
		Area imageClip = new Area(roundedArea);
		if (previousClip != null)
			imageClip.intersect(new Area(previousClip));
		// Bilinear interpolation smooths icons whose pixel size differs from the tile.
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setClip(imageClip);
		g2d.drawImage(mIcon, x, y, size, size, null);
		// The clip is restored before drawing the border; otherwise the outer half of the border
		// stroke would be cut away by the rounded clip.
		g2d.setClip(previousClip);
		g2d.setColor(TreeParentCardsPanel.getThemeColor(mOwner,
			TOPIC_IMAGE_BORDER, TOPIC_IMAGE_BORDER_DARK));
		// The border reuses the clip's shape, so it lies exactly on the image's rounded edge.
		g2d.draw(roundedArea);
	}

	private void paintTopicGlyph(Graphics2D g2d)
	{
		// Same sizing as paintIconImage, so both branches occupy the identical square.
		int size = Math.min(getWidth(), getHeight()) - 1;
		int x = (getWidth() - size) / 2;
		int y = (getHeight() - size) / 2;
		g2d.setColor(TreeParentCardsPanel.getThemeColor(mOwner,
			TOPIC_IMAGE_BACKGROUND, TOPIC_IMAGE_BACKGROUND_DARK));
		g2d.fillRect(x, y, size, size);
		g2d.setColor(TreeParentCardsPanel.getThemeColor(mOwner,
			TOPIC_IMAGE_BORDER, TOPIC_IMAGE_BORDER_DARK));
		g2d.drawRect(x, y, size, size);
		g2d.setColor(TreeParentCardsPanel.getThemeColor(mOwner,
			TOPIC_IMAGE_FOREGROUND, TOPIC_IMAGE_FOREGROUND_DARK));
		// Width 2 is in glyph units because it is scaled by the transform below; on a 52-pixel
		// tile it comes out at about 1.76 pixels.
		g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND));
		// Glyphs are drawn in a fixed coordinate space scaled to the panel
		double scale = size / (double)TOPIC_IMAGE_COORDINATE_SIZE;
		// Translating before scaling keeps x and y in pixels while glyph coordinates are
		// multiplied; with size 51 the scale is about 0.879, so glyph point (29, 29) lands near
		// (25.5, 25.5) from the tile corner. The transform is never undone because this Graphics
		// is the disposable copy.
		g2d.translate(x, y);
		g2d.scale(scale, scale);
		// The design size, not the pixel size, is passed because the helpers work in glyph units.
		drawTopic(g2d, TOPIC_IMAGE_COORDINATE_SIZE);
	}

	private static String getTopic(TreeParentCardsPanel.TreeParentCard card)
	{
		// No case matches "generic", so a card without a node ends at the default branch and shows
		// the icon grid.
		String result = "generic";
		if (card.getNode() != null)
			result = card.getNode().getImageType();
		return result;
	}

	private void drawTopic(Graphics2D g2d, int size)
	{
		// Unknown strings fall to the default and draw the same icon grid as "icons"; some topics
		// share one helper, such as android, ios and app, or graphics and image.
		switch (mTopic)
		{
			case "about":
				drawInfo(g2d, size);
				break;
			case "analytics":
				drawChart(g2d, size);
				break;
			case "annotations":
				drawAnnotations(g2d, size);
				break;
			case "android":
			case "ios":
			case "app":
				// drawPhone receives the topic itself so it can choose the screen content.
				drawPhone(g2d, size, mTopic);
				break;
			case "app_launch":
				drawAppLaunch(g2d, size);
				break;
			case "assistant":
				drawAssistant(g2d, size);
				break;
			case "audio":
				drawAudio(g2d, size);
				break;
			case "book_navigation":
				drawBookNavigation(g2d, size);
				break;
			case "bottom_navigation":
				drawBottomNavigation(g2d, size);
				break;
			case "changes":
				drawChanges(g2d, size);
				break;
			case "collections":
				drawStack(g2d, size);
				break;
			case "colors":
				drawSwatches(g2d, size);
				break;
			case "epub":
				drawBook(g2d, size);
				break;
			case "contents":
				drawContentsMenu(g2d, size);
				break;
			case "database":
				drawDatabase(g2d, size);
				break;
			case "documents":
				drawDocument(g2d, size);
				break;
			case "drawer":
				drawDrawer(g2d, size);
				break;
			case "entries":
				drawEntries(g2d, size);
				break;
			case "feeds":
				drawFeeds(g2d, size);
				break;
			case "fields":
				drawFields(g2d, size);
				break;
			case "firebase":
				drawFlame(g2d, size);
				break;
			case "flashcards":
				drawFlashcards(g2d, size);
				break;
			case "fonts":
				drawLetters(g2d, size);
				break;
			case "formatting":
				drawAnnotation(g2d, size);
				break;
			case "graphics":
			case "image":
				drawImage(g2d, size);
				break;
			case "icons":
				drawIconGrid(g2d, size);
				break;
			case "indexes":
				drawIndexes(g2d, size);
				break;
			case "interface":
				drawInterface(g2d, size);
				break;
			case "keyboard":
				drawKeyboard(g2d, size);
				break;
			case "lexicon":
				drawLexicon(g2d, size);
				break;
			case "link":
				drawLink(g2d, size);
				break;
			case "notifications":
				drawBell(g2d, size);
				break;
			case "onboarding":
				drawOnboarding(g2d, size);
				break;
			case "plans":
				drawCalendar(g2d, size);
				break;
			case "publishing":
				drawUpload(g2d, size);
				break;
			case "pwa":
				drawBrowser(g2d, size);
				break;
			case "radio":
				drawRadio(g2d, size);
				break;
			case "security":
				drawShield(g2d, size);
				break;
			case "semantic_domains":
				drawTopicTree(g2d, size);
				break;
			case "share":
				drawShare(g2d, size);
				break;
			case "store":
				drawStore(g2d, size);
				break;
			case "styles":
				drawSliders(g2d, size);
				break;
			case "text_image":
				drawTextOnImage(g2d, size);
				break;
			case "user":
				drawUser(g2d, size);
				break;
			case "video":
				drawVideo(g2d, size);
				break;
			case "writing_system":
				drawGlobe(g2d, size);
				break;
			default:
				drawIconGrid(g2d, size);
				break;
		}
	}

	private static void drawInfo(Graphics2D g2d, int size)
	{
		// Circle centered at (28, 28), with a dot and a stem inside it forming the info mark.
		g2d.draw(new Ellipse2D.Float(12, 12, 32, 32));
		g2d.fill(new Ellipse2D.Float(26.5f, 19.5f, 3, 3));
		g2d.draw(new Line2D.Float(28, 26, 28, 36));
	}

	private static void drawChart(Graphics2D g2d, int size)
	{
		// Axes first, then three bars rising to the right, and a two-segment trend line above
		// them.
		g2d.draw(new Line2D.Float(14, 41, 44, 41));
		g2d.draw(new Line2D.Float(16, 41, 16, 16));
		g2d.fillRect(21, 32, 5, 9);
		g2d.fillRect(29, 25, 5, 16);
		g2d.fillRect(37, 19, 5, 22);
		g2d.draw(new Line2D.Float(20, 28, 30, 22));
		g2d.draw(new Line2D.Float(30, 22, 42, 15));
	}

	private static void drawPhone(Graphics2D g2d, int size, String topic)
	{
		// The outline is shared with drawAppLaunch; the screen content follows the topic: a bold A
		// for "android", a smaller "iOS" for "ios", and otherwise a 2-by-2 grid of filled squares,
		// which only "app" reaches from drawTopic.
		g2d.draw(new RoundRectangle2D.Float(18, 9, 22, 40, 6, 6));
		g2d.draw(new Line2D.Float(27, 13, 31, 13));
		g2d.draw(new Line2D.Float(26, 46, 32, 46));
		if (topic.equals("android"))
			drawCenteredText(g2d, "A", 29, 34, Font.BOLD, 16);
		else if (topic.equals("ios"))
			drawCenteredText(g2d, "iOS", 29, 34, Font.BOLD, 10);
		else
		{
			g2d.fill(new RoundRectangle2D.Float(21, 17, 7, 7, 2, 2));
			g2d.fill(new RoundRectangle2D.Float(30, 17, 7, 7, 2, 2));
			g2d.fill(new RoundRectangle2D.Float(21, 27, 7, 7, 2, 2));
			g2d.fill(new RoundRectangle2D.Float(30, 27, 7, 7, 2, 2));
		}
	}

	private static void drawAppLaunch(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(18, 9, 22, 40, 6, 6));
		g2d.draw(new Line2D.Float(27, 13, 31, 13));
		g2d.draw(new Line2D.Float(26, 46, 32, 46));
		// Power symbol: the arc is centered at (29, 30); arc angles run counterclockwise from
		// three o'clock, so starting at 135 degrees and sweeping 270 ends at 45, leaving the top
		// quarter open for this stem.
		g2d.draw(new Line2D.Float(29, 21, 29, 28));
		g2d.draw(new Arc2D.Float(22.5f, 23.5f, 13, 13, 135, 270, Arc2D.OPEN));
	}

	private static void drawAssistant(Graphics2D g2d, int size)
	{
		// The bubble is traced around its edge with quadratic corners; the tail leaves the bottom
		// edge at x 31 and rejoins it at x 24 through the point (20, 43).
		Path2D bubble = new Path2D.Float();
		bubble.moveTo(20, 15);
		bubble.lineTo(36, 15);
		bubble.quadTo(43, 15, 43, 22);
		bubble.lineTo(43, 30);
		bubble.quadTo(43, 37, 36, 37);
		bubble.lineTo(31, 37);
		bubble.lineTo(20, 43);
		bubble.lineTo(24, 37);
		bubble.lineTo(20, 37);
		bubble.quadTo(13, 37, 13, 30);
		bubble.lineTo(13, 22);
		bubble.quadTo(13, 15, 20, 15);
		g2d.draw(bubble);
		g2d.draw(new Line2D.Float(20, 23, 36, 23));
		g2d.draw(new Line2D.Float(20, 29, 31, 29));
	}

	private static void drawAudio(Graphics2D g2d, int size)
	{
		Path2D speaker = new Path2D.Float();
		speaker.moveTo(17, 29);
		speaker.lineTo(26, 20);
		speaker.lineTo(26, 38);
		speaker.lineTo(17, 29);
		g2d.draw(speaker);
		// Both arcs run from -45 to 45 degrees, so they open to the right of the speaker; their
		// centers, (30, 29) and (33, 29), are level with the speaker's point at y 29.
		g2d.draw(new Arc2D.Float(26, 25, 8, 8, -45, 90, Arc2D.OPEN));
		g2d.draw(new Arc2D.Float(25, 21, 16, 16, -45, 90, Arc2D.OPEN));
	}

	private static void drawBottomNavigation(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(17, 10, 24, 38, 4, 4));
		g2d.draw(new Line2D.Float(17, 38, 41, 38));
		g2d.fill(new Ellipse2D.Float(21, 42, 3, 3));
		g2d.fill(new Ellipse2D.Float(28, 42, 3, 3));
		g2d.fill(new Ellipse2D.Float(35, 42, 3, 3));
	}

	private static void drawBookNavigation(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(12, 13, 34, 21, 3, 3));
		g2d.draw(new Line2D.Float(29, 13, 29, 34));
		g2d.draw(new Line2D.Float(17, 20, 25, 20));
		g2d.draw(new Line2D.Float(33, 20, 41, 20));
		g2d.draw(new Line2D.Float(17, 26, 25, 26));
		g2d.draw(new Line2D.Float(33, 26, 41, 26));
		g2d.draw(new Line2D.Float(19, 42, 39, 42));
		// The chevrons sit at the two ends of the line at y 42, pointing outward.
		Path2D leftArrow = new Path2D.Float();
		leftArrow.moveTo(20, 46);
		leftArrow.lineTo(15, 42);
		leftArrow.lineTo(20, 38);
		g2d.draw(leftArrow);
		Path2D rightArrow = new Path2D.Float();
		rightArrow.moveTo(38, 38);
		rightArrow.lineTo(43, 42);
		rightArrow.lineTo(38, 46);
		g2d.draw(rightArrow);
	}

	private static void drawChanges(Graphics2D g2d, int size)
	{
		g2d.drawRect(14, 13, 30, 32);
		g2d.draw(new Line2D.Float(19, 21, 36, 21));
		g2d.draw(new Line2D.Float(19, 27, 31, 27));
		g2d.draw(new Line2D.Float(28, 37, 39, 37));
		g2d.draw(new Ellipse2D.Float(17, 30, 10, 10));
		g2d.draw(new Line2D.Float(25, 38, 30, 43));
		g2d.draw(new Line2D.Float(31, 31, 39, 31));
		// Two moveTo calls from the same tip make the arrowhead two separate strokes, so no edge
		// joins their free ends.
		Path2D arrow = new Path2D.Float();
		arrow.moveTo(39, 31);
		arrow.lineTo(35, 28);
		arrow.moveTo(39, 31);
		arrow.lineTo(35, 34);
		g2d.draw(arrow);
	}

	private static void drawStack(Graphics2D g2d, int size)
	{
		// The cards behind are open outlines: the second moveTo returns to the start for the left
		// corner, and each end stops where the card in front begins (the back card at y 20 and x
		// 39, the middle card at y 26 and x 35), so the front card seems to cover them.
		Path2D backItem = new Path2D.Float();
		backItem.moveTo(22, 14);
		backItem.lineTo(40, 14);
		backItem.quadTo(43, 14, 43, 17);
		backItem.lineTo(43, 29);
		backItem.quadTo(43, 32, 40, 32);
		backItem.lineTo(39, 32);
		backItem.moveTo(22, 14);
		backItem.quadTo(19, 14, 19, 17);
		backItem.lineTo(19, 20);
		g2d.draw(backItem);
		Path2D middleItem = new Path2D.Float();
		middleItem.moveTo(18, 20);
		middleItem.lineTo(36, 20);
		middleItem.quadTo(39, 20, 39, 23);
		middleItem.lineTo(39, 35);
		middleItem.quadTo(39, 38, 36, 38);
		middleItem.lineTo(35, 38);
		middleItem.moveTo(18, 20);
		middleItem.quadTo(15, 20, 15, 23);
		middleItem.lineTo(15, 26);
		g2d.draw(middleItem);
		g2d.draw(new RoundRectangle2D.Float(11, 26, 24, 18, 3, 3));
	}

	private static void drawSwatches(Graphics2D g2d, int size)
	{
		// Filled and outlined squares alternate along the diagonals.
		g2d.fillRect(14, 17, 12, 12);
		g2d.drawRect(29, 17, 12, 12);
		g2d.fillRect(29, 32, 12, 12);
		g2d.drawRect(14, 32, 12, 12);
	}

	private static void drawBook(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(12, 17, 34, 25, 3, 3));
		g2d.draw(new Line2D.Float(29, 17, 29, 42));
		g2d.draw(new Line2D.Float(17, 24, 25, 24));
		g2d.draw(new Line2D.Float(33, 24, 41, 24));
		g2d.draw(new Line2D.Float(17, 30, 25, 30));
		g2d.draw(new Line2D.Float(33, 30, 41, 30));
	}

	private static void drawContentsMenu(Graphics2D g2d, int size)
	{
		g2d.drawRect(14, 12, 30, 34);
		g2d.fillRect(18, 18, 7, 7);
		g2d.draw(new Line2D.Float(29, 19, 39, 19));
		g2d.draw(new Line2D.Float(29, 24, 37, 24));
		g2d.fillRect(18, 32, 7, 7);
		g2d.draw(new Line2D.Float(29, 33, 39, 33));
		g2d.draw(new Line2D.Float(29, 38, 37, 38));
	}

	private static void drawDocument(Graphics2D g2d, int size)
	{
		// The outline cuts off the top-right corner from (34, 11) to (43, 20), and the two lines
		// after it draw the fold.
		Path2D page = new Path2D.Float();
		page.moveTo(18, 11);
		page.lineTo(34, 11);
		page.lineTo(43, 20);
		page.lineTo(43, 47);
		page.lineTo(18, 47);
		page.closePath();
		g2d.draw(page);
		g2d.draw(new Line2D.Float(34, 11, 34, 20));
		g2d.draw(new Line2D.Float(34, 20, 43, 20));
		g2d.draw(new Line2D.Float(23, 28, 38, 28));
		g2d.draw(new Line2D.Float(23, 34, 38, 34));
	}

	private static void drawDrawer(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(13, 12, 32, 34, 3, 3));
		g2d.draw(new Line2D.Float(23, 12, 23, 46));
		g2d.draw(new Line2D.Float(28, 22, 39, 22));
		g2d.draw(new Line2D.Float(28, 29, 39, 29));
		g2d.draw(new Line2D.Float(28, 36, 36, 36));
	}

	private static void drawFeeds(Graphics2D g2d, int size)
	{
		g2d.fill(new Ellipse2D.Float(15, 38, 4, 4));
		// Each wave is the upper-right quarter of its circle, since 0 to 90 degrees runs
		// counterclockwise from three o'clock.
		g2d.draw(new Arc2D.Float(12, 27, 18, 18, 0, 90, Arc2D.OPEN));
		g2d.draw(new Arc2D.Float(10, 17, 30, 30, 0, 90, Arc2D.OPEN));
	}

	private static void drawFields(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(13, 14, 32, 30, 3, 3));
		g2d.draw(new Line2D.Float(19, 23, 39, 23));
		g2d.draw(new Line2D.Float(19, 31, 39, 31));
		g2d.draw(new Line2D.Float(19, 39, 31, 39));
	}

	private static void drawFlame(Graphics2D g2d, int size)
	{
		// Four cubic curves; the last one ends at the starting point (30, 10), so the outline
		// closes without closePath.
		Path2D flame = new Path2D.Float();
		flame.moveTo(30, 10);
		flame.curveTo(36, 20, 45, 26, 38, 39);
		flame.curveTo(33, 48, 21, 48, 17, 39);
		flame.curveTo(13, 29, 23, 24, 22, 15);
		flame.curveTo(26, 18, 29, 15, 30, 10);
		g2d.draw(flame);
		g2d.draw(new Line2D.Float(29, 31, 29, 43));
	}

	private static void drawLetters(Graphics2D g2d, int size)
	{
		// Drawn through drawCenteredText, so the size 22 is in glyph units and scales with the
		// tile.
		drawCenteredText(g2d, "Aa", 29, 38, Font.BOLD, 22);
	}

	private static void drawAnnotation(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(13, 15, 29, 20, 5, 5));
		// The tail leaves the bubble's bottom edge at x 25 and rejoins it at x 32 through (21,
		// 42).
		Path2D tail = new Path2D.Float();
		tail.moveTo(25, 35);
		tail.lineTo(21, 42);
		tail.lineTo(32, 35);
		g2d.draw(tail);
		g2d.draw(new Line2D.Float(20, 23, 35, 23));
		g2d.draw(new Line2D.Float(20, 29, 31, 29));
	}

	private static void drawAnnotations(Graphics2D g2d, int size)
	{
		g2d.drawRect(15, 12, 28, 34);
		g2d.draw(new Line2D.Float(21, 21, 37, 21));
		g2d.draw(new Line2D.Float(21, 27, 34, 27));
		g2d.draw(new Line2D.Float(21, 33, 31, 33));
		g2d.fillRect(20, 37, 17, 4);
	}

	private static void drawImage(Graphics2D g2d, int size)
	{
		g2d.drawRect(13, 15, 32, 28);
		g2d.draw(new Ellipse2D.Float(34, 20, 5, 5));
		Path2D mountain = new Path2D.Float();
		mountain.moveTo(16, 39);
		mountain.lineTo(25, 29);
		mountain.lineTo(31, 35);
		mountain.lineTo(36, 30);
		mountain.lineTo(43, 39);
		g2d.draw(mountain);
	}

	private static void drawIconGrid(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(15, 15, 11, 11, 3, 3));
		g2d.draw(new RoundRectangle2D.Float(32, 15, 11, 11, 3, 3));
		g2d.draw(new RoundRectangle2D.Float(15, 32, 11, 11, 3, 3));
		g2d.draw(new RoundRectangle2D.Float(32, 32, 11, 11, 3, 3));
	}

	private static void drawInterface(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(13, 14, 32, 30, 3, 3));
		g2d.draw(new Line2D.Float(13, 23, 45, 23));
		g2d.draw(new Line2D.Float(21, 23, 21, 44));
		g2d.fill(new Ellipse2D.Float(18, 18, 3, 3));
		g2d.fill(new Ellipse2D.Float(24, 18, 3, 3));
	}

	private static void drawKeyboard(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(10, 16, 38, 26, 5, 5));
		float keySize = 4.5f;
		// Keys are 4.5 wide and 5.875 apart, so the fifth key starts at 15 + 4 × 5.875 = 38.5 and
		// ends at 43, the same right edge as the space bar of width 28 starting at 15; both rows
		// reuse these positions.
		float[] keyX = new float[] { 15, 20.875f, 26.75f, 32.625f, 38.5f };
		for (float x : keyX)
			g2d.fill(new RoundRectangle2D.Float(x, 21, keySize, keySize,
				1.5f, 1.5f));
		for (float x : keyX)
			g2d.fill(new RoundRectangle2D.Float(x, 28, keySize, keySize,
				1.5f, 1.5f));
		g2d.fill(new RoundRectangle2D.Float(15, 35, 28, 4, 1.5f, 1.5f));
	}

	private static void drawLexicon(Graphics2D g2d, int size)
	{
		// Draws the open book first, then a magnifier over its right page.
		drawBook(g2d, size);
		g2d.draw(new Ellipse2D.Float(31, 29, 10, 10));
		g2d.draw(new Line2D.Float(39, 37, 45, 43));
	}

	private static void drawLink(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(13, 24, 18, 10, 7, 7));
		g2d.draw(new RoundRectangle2D.Float(27, 21, 18, 10, 7, 7));
	}

	private static void drawBell(Graphics2D g2d, int size)
	{
		Path2D bell = new Path2D.Float();
		bell.moveTo(18, 36);
		bell.curveTo(21, 31, 19, 25, 22, 20);
		bell.curveTo(25, 15, 33, 15, 36, 20);
		bell.curveTo(39, 25, 37, 31, 40, 36);
		bell.closePath();
		g2d.draw(bell);
		g2d.draw(new Line2D.Float(16, 36, 42, 36));
		// The clapper is the lower half of a circle, 180 to 360 degrees, hanging below the rim at
		// y 36.
		g2d.draw(new Arc2D.Float(25, 36, 8, 8, 180, 180, Arc2D.OPEN));
	}

	private static void drawOnboarding(Graphics2D g2d, int size)
	{
		Path2D backScreen = new Path2D.Float();
		// The back screen is left open on its right, ending at x 26 where the front screen begins.
		backScreen.moveTo(26, 15);
		backScreen.lineTo(17, 15);
		backScreen.quadTo(14, 15, 14, 18);
		backScreen.lineTo(14, 39);
		backScreen.quadTo(14, 42, 17, 42);
		backScreen.lineTo(26, 42);
		g2d.draw(backScreen);
		g2d.draw(new RoundRectangle2D.Float(26, 12, 18, 31, 3, 3));
		g2d.draw(new Line2D.Float(31, 28, 38, 28));
		g2d.draw(new Line2D.Float(35, 24, 39, 28));
		g2d.draw(new Line2D.Float(35, 32, 39, 28));
	}

	private static void drawCalendar(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(13, 16, 32, 29, 3, 3));
		g2d.draw(new Line2D.Float(13, 25, 45, 25));
		g2d.draw(new Line2D.Float(21, 12, 21, 20));
		g2d.draw(new Line2D.Float(37, 12, 37, 20));
		g2d.draw(new Line2D.Float(21, 35, 27, 41));
		g2d.draw(new Line2D.Float(27, 41, 38, 30));
	}

	private static void drawUpload(Graphics2D g2d, int size)
	{
		g2d.draw(new Line2D.Float(29, 41, 29, 18));
		g2d.draw(new Line2D.Float(20, 27, 29, 18));
		g2d.draw(new Line2D.Float(38, 27, 29, 18));
		g2d.draw(new Line2D.Float(17, 43, 41, 43));
	}

	private static void drawBrowser(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(12, 15, 34, 28, 3, 3));
		g2d.draw(new Line2D.Float(12, 23, 46, 23));
		g2d.draw(new Line2D.Float(20, 31, 28, 35));
		g2d.draw(new Line2D.Float(28, 35, 38, 28));
	}

	private static void drawRadio(Graphics2D g2d, int size)
	{
		g2d.draw(new Line2D.Float(29, 24, 29, 44));
		g2d.draw(new Line2D.Float(21, 44, 37, 44));
		// Both signal arcs run from 35 to 145 degrees around the center (29, 25), so they fan
		// upward over the filled dot at the top of the mast.
		g2d.draw(new Arc2D.Float(19, 15, 20, 20, 35, 110, Arc2D.OPEN));
		g2d.draw(new Arc2D.Float(13, 9, 32, 32, 35, 110, Arc2D.OPEN));
		g2d.fill(new Ellipse2D.Float(27, 22, 4, 4));
	}

	private static void drawShield(Graphics2D g2d, int size)
	{
		// Shield outline with a checkmark drawn inside it.
		Path2D shield = new Path2D.Float();
		shield.moveTo(29, 11);
		shield.lineTo(43, 17);
		shield.curveTo(42, 32, 38, 40, 29, 46);
		shield.curveTo(20, 40, 16, 32, 15, 17);
		shield.closePath();
		g2d.draw(shield);
		g2d.draw(new Line2D.Float(22, 29, 27, 34));
		g2d.draw(new Line2D.Float(27, 34, 37, 23));
	}

	private static void drawStore(Graphics2D g2d, int size)
	{
		// Store body below an awning whose three slanted and vertical lines divide it into
		// stripes.
		g2d.drawRect(16, 25, 26, 20);
		g2d.draw(new Line2D.Float(13, 25, 18, 15));
		g2d.draw(new Line2D.Float(18, 15, 40, 15));
		g2d.draw(new Line2D.Float(40, 15, 45, 25));
		g2d.draw(new Line2D.Float(13, 25, 45, 25));
		g2d.draw(new Line2D.Float(22, 15, 20, 25));
		g2d.draw(new Line2D.Float(29, 15, 29, 25));
		g2d.draw(new Line2D.Float(36, 15, 38, 25));
	}

	private static void drawSliders(Graphics2D g2d, int size)
	{
		g2d.draw(new Line2D.Float(16, 20, 42, 20));
		g2d.draw(new Line2D.Float(16, 29, 42, 29));
		g2d.draw(new Line2D.Float(16, 38, 42, 38));
		g2d.fill(new Ellipse2D.Float(22, 17, 6, 6));
		g2d.fill(new Ellipse2D.Float(32, 26, 6, 6));
		g2d.fill(new Ellipse2D.Float(25, 35, 6, 6));
	}

	private static void drawTextOnImage(Graphics2D g2d, int size)
	{
		g2d.drawRect(13, 15, 32, 28);
		g2d.draw(new Line2D.Float(17, 22, 28, 22));
		g2d.draw(new Line2D.Float(17, 27, 25, 27));
		g2d.draw(new Ellipse2D.Float(37, 20, 5, 5));
		Path2D mountain = new Path2D.Float();
		mountain.moveTo(16, 39);
		mountain.lineTo(25, 29);
		mountain.lineTo(31, 35);
		mountain.lineTo(36, 30);
		mountain.lineTo(43, 39);
		g2d.draw(mountain);
	}

	private static void drawUser(Graphics2D g2d, int size)
	{
		g2d.draw(new Ellipse2D.Float(23, 14, 12, 12));
		// The shoulders are the arc from 25 to 155 degrees, the top of an ellipse just below the
		// head.
		g2d.draw(new Arc2D.Float(16, 27, 26, 22, 25, 130, Arc2D.OPEN));
	}

	private static void drawVideo(Graphics2D g2d, int size)
	{
		g2d.draw(new RoundRectangle2D.Float(13, 17, 32, 24, 3, 3));
		Path2D play = new Path2D.Float();
		play.moveTo(26, 23);
		play.lineTo(26, 35);
		play.lineTo(36, 29);
		play.closePath();
		g2d.draw(play);
	}

	private static void drawGlobe(Graphics2D g2d, int size)
	{
		g2d.draw(new Ellipse2D.Float(14, 14, 30, 30));
		// A narrower ellipse over the same vertical span gives the meridian, and the flat one adds
		// a latitude band.
		g2d.draw(new Ellipse2D.Float(20, 14, 18, 30));
		g2d.draw(new Line2D.Float(15, 29, 43, 29));
		g2d.draw(new Ellipse2D.Float(16, 20, 26, 18));
	}

	private static void drawDatabase(Graphics2D g2d, int size)
	{
		// Only the top ellipse is complete; each band below is its lower half, 180 to 360 degrees,
		// and the sides run from y 15 to 43, the vertical middles of the top ellipse and the last
		// band.
		g2d.draw(new Ellipse2D.Float(16, 11, 26, 8));
		g2d.draw(new Line2D.Float(16, 15, 16, 43));
		g2d.draw(new Line2D.Float(42, 15, 42, 43));
		g2d.draw(new Arc2D.Float(16, 23, 26, 8, 180, 180, Arc2D.OPEN));
		g2d.draw(new Arc2D.Float(16, 31, 26, 8, 180, 180, Arc2D.OPEN));
		g2d.draw(new Arc2D.Float(16, 39, 26, 8, 180, 180, Arc2D.OPEN));
	}

	private static void drawEntries(Graphics2D g2d, int size)
	{
		// The stroke paintTopicGlyph set is saved so the two bold lines of width 4 do not leave
		// later lines thick; setStroke below restores it.
		Stroke stroke = g2d.getStroke();
		g2d.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND));
		g2d.draw(new Line2D.Float(15, 15, 26, 15));
		g2d.draw(new Line2D.Float(15, 33, 28, 33));
		g2d.setStroke(stroke);
		g2d.draw(new Line2D.Float(31, 15, 43, 15));
		g2d.draw(new Line2D.Float(15, 22, 39, 22));
		g2d.draw(new Line2D.Float(33, 33, 43, 33));
		g2d.draw(new Line2D.Float(15, 40, 36, 40));
	}

	private static void drawFlashcards(Graphics2D g2d, int size)
	{
		// The back card ends at y 21 and x 41, the top and right edges of the front card, so the
		// front card seems to cover it.
		Path2D backCard = new Path2D.Float();
		backCard.moveTo(20, 21);
		backCard.lineTo(20, 16);
		backCard.quadTo(20, 12, 24, 12);
		backCard.lineTo(42, 12);
		backCard.quadTo(46, 12, 46, 16);
		backCard.lineTo(46, 28);
		backCard.quadTo(46, 32, 42, 32);
		backCard.lineTo(41, 32);
		g2d.draw(backCard);
		g2d.draw(new RoundRectangle2D.Float(12, 21, 29, 24, 8, 8));
		drawCenteredText(g2d, "A", 26, 39, Font.BOLD, 15);
	}

	private static void drawIndexes(Graphics2D g2d, int size)
	{
		// Letters are centered on x 18, and each line to their right sits four units above that
		// letter's baseline.
		drawCenteredText(g2d, "A", 18, 21, Font.BOLD, 11);
		drawCenteredText(g2d, "B", 18, 33, Font.BOLD, 11);
		drawCenteredText(g2d, "C", 18, 45, Font.BOLD, 11);
		g2d.draw(new Line2D.Float(26, 17, 43, 17));
		g2d.draw(new Line2D.Float(26, 29, 40, 29));
		g2d.draw(new Line2D.Float(26, 41, 42, 41));
	}

	private static void drawTopicTree(Graphics2D g2d, int size)
	{
		// The root box is centered on x 29; its stem meets a crossbar whose ends drop to the outer
		// child boxes centered at x 15 and 43.
		g2d.draw(new RoundRectangle2D.Float(23, 11, 12, 9, 3, 3));
		g2d.draw(new Line2D.Float(29, 20, 29, 32));
		g2d.draw(new Line2D.Float(15, 26, 43, 26));
		g2d.draw(new Line2D.Float(15, 26, 15, 32));
		g2d.draw(new Line2D.Float(43, 26, 43, 32));
		g2d.draw(new RoundRectangle2D.Float(10, 32, 10, 9, 3, 3));
		g2d.draw(new RoundRectangle2D.Float(24, 32, 10, 9, 3, 3));
		g2d.draw(new RoundRectangle2D.Float(38, 32, 10, 9, 3, 3));
	}

	private static void drawShare(Graphics2D g2d, int size)
	{
		// Nodes are filled circles centered at (40, 16), (18, 29) and (40, 42); both lines join
		// those centers.
		g2d.fill(new Ellipse2D.Float(35, 11, 10, 10));
		g2d.fill(new Ellipse2D.Float(13, 24, 10, 10));
		g2d.fill(new Ellipse2D.Float(35, 37, 10, 10));
		g2d.draw(new Line2D.Float(18, 29, 40, 16));
		g2d.draw(new Line2D.Float(18, 29, 40, 42));
	}

	private static void drawCenteredText(Graphics2D g2d, String text,
		int centerX, int baselineY, int style, int size)
	{
		// The font is saved so the derived style and size are put back after drawing, leaving the
		// Graphics as the caller had it.
		Font originalFont = g2d.getFont();
		// The int size widens to the float-size overload of deriveFont; under the scale set by
		// paintTopicGlyph it is in glyph units.
		g2d.setFont(originalFont.deriveFont(style, size));
		FontMetrics metrics = g2d.getFontMetrics();
		// The width is measured after setFont, so it matches the font drawn; with integer halving
		// a width of 11 centered on 29 starts at 24.
		int x = centerX - metrics.stringWidth(text) / 2;
		g2d.drawString(text, x, baselineY);
		g2d.setFont(originalFont);
	}
}
