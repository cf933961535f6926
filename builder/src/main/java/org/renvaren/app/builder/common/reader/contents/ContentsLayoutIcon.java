/*
 * Implements a Swing Icon that draws a schematic preview of a contents item layout at a size fixed
 * at construction. paintIcon draws a light rounded panel with a grey border, shrinks the area by a
 * 6-pixel inset, and hands it to a helper for the layout type. The helpers draw a dark grey block
 * for the image and lighter bars for text lines. All drawing happens on a copy of the Graphics,
 * disposed in finally, so the translation and antialiasing hint never reach the caller's context.
 */
package org.renvaren.app.builder.common.reader.contents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import org.renvaren.app.lib.scripture.contents.ContentsItemLayoutType;

public class ContentsLayoutIcon implements Icon {
	private final int mWidth;
	private final int mHeight;
	private final ContentsItemLayoutType mLayoutType;

	public ContentsLayoutIcon(ContentsItemLayoutType layoutType, int width, int height) {
		mLayoutType = layoutType;
		mWidth = width;
		mHeight = height;
	}

	@Override
	public int getIconWidth() {
		return mWidth;
	}

	@Override
	public int getIconHeight() {
		return mHeight;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate(x, y);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Draw outer container
			g2.setColor(new Color(250, 250, 250));
			// Width and height minus one keep the one-pixel outline from drawRoundRect inside the
			// icon bounds.
			g2.fillRoundRect(0, 0, mWidth - 1, mHeight - 1, 8, 8);
			g2.setColor(new Color(200, 200, 200));
			g2.drawRoundRect(0, 0, mWidth - 1, mHeight - 1, 8, 8);

			// For a 60×40 icon this leaves an inner area of 48×28 starting at (6, 6).
			int inset = 6;
			int innerW = mWidth - 2 * inset;
			int innerH = mHeight - 2 * inset;

			// A layout type not listed here draws only the empty panel, and a null type makes the
			// switch throw NullPointerException.
			switch (mLayoutType) {
			case IMAGE_LEFT_TEXT_RIGHT:
				drawImageLeftTextRight(g2, inset, inset, innerW, innerH);
				break;
			case IMAGE_RIGHT_TEXT_LEFT:
				drawImageRightTextLeft(g2, inset, inset, innerW, innerH);
				break;
			case IMAGE_TOP_TEXT_BOTTOM:
				drawImageTopTextBottom(g2, inset, inset, innerW, innerH);
				break;
			case TEXT_ONLY:
				drawTextOnly(g2, inset, inset, innerW, innerH);
				break;
			case IMAGE_ONLY:
				drawImageOnly(g2, inset, inset, innerW, innerH);
				break;
			}
		} finally {
			g2.dispose();
		}
	}

	private void drawImageLeftTextRight(Graphics2D g2, int x, int y, int w, int h) {
		// Image block on the left
		int imgW = (int) (w * 0.35);
		int imgH = h;
		g2.setColor(new Color(150, 150, 150));
		g2.fillRoundRect(x, y, imgW, imgH, 4, 4);

		// Text lines on the right
		int textX = x + imgW + 4;
		int textW = w - imgW - 4;
		drawTextLines(g2, textX, y, textW, h);
	}

	private void drawImageRightTextLeft(Graphics2D g2, int x, int y, int w, int h) {
		// Image block on the right
		int imgW = (int) (w * 0.35);
		int imgH = h;
		// Text is sized first so the image starts after it plus the gap and ends exactly at x + w
		// (for w = 48: text 28, image at 32 to 48).
		int textW = w - imgW - 4;
		drawTextLines(g2, x, y, textW, h);

		int imgX = x + textW + 4;
		g2.setColor(new Color(150, 150, 150));
		g2.fillRoundRect(imgX, y, imgW, imgH, 4, 4);
	}

	private void drawImageTopTextBottom(Graphics2D g2, int x, int y, int w, int h) {
		// Image block on top
		int imgH = (int) (h * 0.55);
		g2.setColor(new Color(150, 150, 150));
		g2.fillRoundRect(x, y, w, imgH, 4, 4);

		// Text lines on the bottom
		int textY = y + imgH + 4;
		int textH = h - imgH - 4;
		drawTextLines(g2, x, textY, w, textH);
	}

	private void drawTextOnly(Graphics2D g2, int x, int y, int w, int h) {
		drawTextLines(g2, x, y, w, h);
	}

	private void drawImageOnly(Graphics2D g2, int x, int y, int w, int h) {
		g2.setColor(new Color(150, 150, 150));
		g2.fillRoundRect(x, y, w, h, 4, 4);
	}

	/**
	 * Draws up to three 4-pixel bars 8 pixels apart, starting 4 pixels below the top, and stops at
	 * the first bar that would cross the bottom: a 9-pixel area fits one bar (4 to 8), and a
	 * 28-pixel area fits all three (ending at 24).
	 */
	private void drawTextLines(Graphics2D g2, int x, int y, int w, int h) {
		g2.setColor(new Color(190, 190, 190));
		int lineHeight = 4;
		int gap = 4;
		int startY = y + 4;
		int maxLines = 3;
		for (int i = 0; i < maxLines; i++) {
			int lineY = startY + i * (lineHeight + gap);
			if (lineY + lineHeight > y + h) {
				break;
			}
			int lineW = w;
			// This applies only when the third bar fits; an area with one or two bars draws them
			// all at full width.
			if (i == maxLines - 1) {
				// Last line is shorter to mimic a paragraph
				lineW = (int) (w * 0.65);
			}
			g2.fillRoundRect(x, lineY, lineW, lineHeight, 2, 2);
		}
	}
}
