/*
 * Shows an image with a movable, resizable selection rectangle and keeps that rectangle in sync
 * with an ImageRect supplied by the caller. updateImage stores the ImageRect, and after the base
 * panel reads the image, doAfterReadingImage turns it into a pixel Rectangle in image coordinates.
 * Each paint dims everything outside the rectangle, outlines it and rebuilds eight handle squares,
 * which the mouse handlers then hit-test to pick a cursor. A press on a handle or inside the
 * rectangle starts a drag. Each drag step or arrow-key press changes the pixel rectangle, writes
 * it back into the ImageRect as fractions of the image size and calls onRectChanged for
 * subclasses.
 */
package org.renvaren.app.builder.common.reader.components;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.ImageRect;

public class SelectableImageRectPanel extends ImagePanel implements MouseListener, MouseMotionListener {

	/**
	 * Extra pixels added on every side of a handle when hit-testing, so a 4-pixel handle can be
	 * grabbed anywhere in a 16 by 16 area.
	 */
	private static final int HANDLE_HIT_TOLERANCE = 6;

	/**
	 * Selection in pixels of the displayed image, measured without the border offset; null until
	 * an image with an ImageRect has been read.
	 */
	private Rectangle mRect;

	/**
	 * Caller's rectangle; its fields are overwritten with fractions whenever the selection
	 * changes, so edits land directly in the object that was passed in.
	 */
	private ImageRect mImageRect;

	/**
	 * Set by a press on a handle or inside the selection; cleared by a press elsewhere and when
	 * the mouse leaves the panel.
	 */
	private boolean mAllowDrag = false;

	/**
	 * Mouse position at the previous press or drag step; each drag moves by the difference from
	 * it.
	 */
	private Point mLastMousePressPos;

	/**
	 * Handle squares in image coordinates, rebuilt on every paint; hit-testing uses whatever the
	 * last paint produced.
	 */
	private Rectangle mHandleTop;

	private Rectangle mHandleBottom;

	private Rectangle mHandleLeft;

	private Rectangle mHandleRight;

	private Rectangle mHandleTopLeft;

	private Rectangle mHandleBottomLeft;

	private Rectangle mHandleTopRight;

	private Rectangle mHandleBottomRight;

	/**
	 * Cursor type chosen at the last press or move; during a drag it decides which edges change.
	 */
	private int mCurrentCursor = Cursor.DEFAULT_CURSOR;

	/**
	 * Make a SelectableImageRectPanel.
	 */
	public SelectableImageRectPanel(Settings settings) {
		super(settings);
		addMouseListener(this);
		addMouseMotionListener(this);
		setFocusable(true);
		// Arrow keys are bound with WHEN_FOCUSED, so they act only once the panel has focus, which
		// mousePressed requests.
		initArrowKeyActions();
	}

	private void initArrowKeyActions() {
		addArrowKeyAction("moveUp", KeyEvent.VK_UP, 0, -1);
		addArrowKeyAction("moveDown", KeyEvent.VK_DOWN, 0, 1);
		addArrowKeyAction("moveLeft", KeyEvent.VK_LEFT, -1, 0);
		addArrowKeyAction("moveRight", KeyEvent.VK_RIGHT, 1, 0);
	}

	/**
	 * Each key moves the selection one pixel in image coordinates through moveRectBy.
	 */
	private void addArrowKeyAction(String name, int keyCode, int xOffset, int yOffset) {
		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(keyCode, 0), name);
		getActionMap().put(name, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				moveRectBy(xOffset, yOffset);
			}
		});
	}

	public void updateImage(String imgFilename, ImageRect rect, AppDefinition app) {
		// The ImageRect is stored before loading so that doAfterReadingImage can convert it.
		mImageRect = rect;
		updateImage(imgFilename, app);
	}

	@Override
	public void blankImage() {
		// Clears the rectangles and handles so no overlay is painted and no drag runs against a
		// missing image.
		mRect = null;
		mImageRect = null;
		mHandleTop = mHandleBottom = mHandleLeft = mHandleRight = null;
		mHandleTopLeft = mHandleBottomLeft = mHandleTopRight = mHandleBottomRight = null;
		super.blankImage();
	}

	@Override
	protected void doAfterReadingImage(int origWidth, int width) {
		// Ratio of displayed width to original width; e.g. an 800-pixel image shown 400 wide gives
		// 0.5. It scales ImageRect values that are given in original pixels.
		double resizeFactor = (double) width / origWidth;
		mRect = getRectangleFromImageRect(mImageRect, resizeFactor);
	}

	@Override
	protected void paintAdditionalElements(Graphics2D g2d) {
		drawRectOverImage(g2d);
	}

	/** Paint the selected rectangle over the image. */
	private void drawRectOverImage(Graphics2D g2d) {
		BufferedImage image = getImage();
		if ((mRect != null) && (image != null)) {
			int x = 0;
			// Shifts drawing past the border so the overlay uses the same image coordinates as
			// mRect; getImagePoint does the reverse for mouse positions.
			g2d.translate(getBorderWidth(), getBorderWidth());

			// Show an overlay around the section corresponding to the selected rectangle.
			int alpha = 100;
			Color dark = new Color(0, 0, 0, alpha);
			g2d.setColor(dark);
			Rectangle rect = new Rectangle(0, 0, image.getWidth(), mRect.y);
			g2d.fill(rect); // top rect
			rect = new Rectangle(0, mRect.y + mRect.height, image.getWidth(), image.getHeight() - mRect.y - mRect.height);
			g2d.fill(rect); // bottom rect
			rect = new Rectangle(x, mRect.y, mRect.x, mRect.height);
			g2d.fill(rect); // left rect
			// Starts one pixel right of x + width so the band stays off the outline's right
			// column.
			rect = new Rectangle(mRect.x + mRect.width + 1, mRect.y, image.getWidth() - mRect.x - mRect.width - 1, mRect.height);
			g2d.fill(rect); // right rect
			// Outline the selected section.
			Color rectColor = getSettings().getSelectionBackgroundColor();
			g2d.setColor(rectColor);
			g2d.draw(mRect);

			// Draw handles used for moving and resizing the selected rectangle.
			int handleSize = 4;
			// Each handle is a 4 by 4 square centred on a corner or an edge midpoint; e.g. for a
			// rectangle at (100, 50) that is 60 wide, the top handle starts at (100 + 30 - 2, 50 -
			// 2) = (128, 48).
			int handleOffset = (int) (handleSize / 2.0);
			mHandleTop = new Rectangle(mRect.x + (mRect.width / 2) - handleOffset, mRect.y - handleOffset, handleSize, handleSize);
			mHandleBottom = new Rectangle(mRect.x + (mRect.width / 2) - handleOffset, mRect.y + mRect.height - handleOffset,
					handleSize, handleSize);
			mHandleLeft = new Rectangle(mRect.x - 2, mRect.y + (mRect.height / 2) - handleOffset, handleSize, handleSize);
			mHandleRight = new Rectangle(mRect.x + mRect.width - handleOffset, mRect.y + (mRect.height / 2) - handleOffset,
					handleSize, handleSize);
			mHandleTopLeft = new Rectangle(mRect.x - handleOffset, mRect.y - handleOffset, handleSize, handleSize);
			mHandleBottomLeft = new Rectangle(mRect.x - handleOffset, mRect.y + mRect.height - handleOffset, handleSize,
					handleSize);
			mHandleTopRight = new Rectangle(mRect.x + mRect.width - handleOffset, mRect.y - handleOffset, handleSize,
					handleSize);
			mHandleBottomRight = new Rectangle(mRect.x + mRect.width - handleOffset, mRect.y + mRect.height - handleOffset,
					handleSize, handleSize);

			// Fill the handles.
			Color handleColor = getSettings().getSelectionBackgroundColor();
			g2d.setColor(handleColor);
			g2d.fill(mHandleTop);
			g2d.fill(mHandleBottom);
			g2d.fill(mHandleLeft);
			g2d.fill(mHandleRight);
			g2d.fill(mHandleTopLeft);
			g2d.fill(mHandleBottomLeft);
			g2d.fill(mHandleTopRight);
			g2d.fill(mHandleBottomRight);

			// Draw outlines on the handles.
			Color handleBorderColor = Color.WHITE;
			g2d.setColor(handleBorderColor);
			g2d.draw(mHandleTop);
			g2d.draw(mHandleBottom);
			g2d.draw(mHandleLeft);
			g2d.draw(mHandleRight);
			g2d.draw(mHandleTopLeft);
			g2d.draw(mHandleBottomLeft);
			g2d.draw(mHandleTopRight);
			g2d.draw(mHandleBottomRight);
		}
	}

	// Values between 0 and 2 are fractions of the image size; others are pixels to be scaled.
	private Rectangle getRectangleFromImageRect(ImageRect rect, double resizeFactor) {
		Rectangle result = null;
		if (rect != null) {
			BufferedImage image = getImage();
			int rectLeft;
			// Example: left 0.25 on a 400-wide image gives 100; left 300 with resizeFactor 0.5
			// gives 150. A value of exactly 1 counts as a fraction and spans the whole dimension,
			// and 0 takes the pixel branch and stays 0.
			if ((rect.left > 0) && (rect.left < 2)) {
				rectLeft = (int) (rect.left * image.getWidth());
			} else {
				rectLeft = (int) (rect.left * resizeFactor);
			}
			int rectWidth;
			if ((rect.width > 0) && (rect.width < 2)) {
				rectWidth = (int) (rect.width * image.getWidth());
			} else {
				rectWidth = (int) (rect.width * resizeFactor);
			}
			int rectTop;
			if ((rect.top > 0) && (rect.top < 2)) {
				rectTop = (int) (rect.top * image.getHeight());
			} else {
				rectTop = (int) (rect.top * resizeFactor);
			}
			int rectHeight;
			if ((rect.height > 0) && (rect.height < 2)) {
				rectHeight = (int) (rect.height * image.getHeight());
			} else {
				rectHeight = (int) (rect.height * resizeFactor);
			}
			result = new Rectangle(rectLeft, rectTop, rectWidth, rectHeight);
		}
		return result;
	}

	private boolean isInsideRect(Rectangle rect, int x, int y) {
		boolean result = false;
		if (rect != null) {
			// Mouse coordinates are shifted by the border before testing, because mRect is held in
			// image coordinates.
			result = rect.contains(getImagePoint(x, y));
		}
		return result;
	}

	private boolean isInsideHandle(Rectangle handle, int x, int y) {
		boolean result = false;
		if (handle != null) {
			Rectangle hitArea = new Rectangle(handle);
			// Grows the hit area by 6 on each side, so a 4-pixel handle is caught across 16
			// pixels.
			hitArea.grow(HANDLE_HIT_TOLERANCE, HANDLE_HIT_TOLERANCE);
			result = hitArea.contains(getImagePoint(x, y));
		}
		return result;
	}

	private Point getImagePoint(int x, int y) {
		return new Point(x - getBorderWidth(), y - getBorderWidth());
	}

	@Override
	public void mousePressed(MouseEvent me) {
		// Requests focus so the arrow-key bindings work after a click.
		requestFocusInWindow();
		updateMouseCursor(me);
		// The cursor chosen by updateMouseCursor decides whether this press can drag and, through
		// the switch in mouseDragged, what the drag changes.
		if (mCurrentCursor != Cursor.DEFAULT_CURSOR) {
			mLastMousePressPos = new Point(me.getX(), me.getY());
			mAllowDrag = true;
		} else {
			mAllowDrag = false;
		}
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		updateMouseCursor(me);
	}

	private void updateMouseCursor(MouseEvent me) {
		// Corners are tested first, then edge handles, then the body. The grown hit areas overlap
		// on small selections, so this order lets corners win over edges and both win over moving.
		if (isInsideHandle(mHandleTopLeft, me.getX(), me.getY())) {
			mCurrentCursor = Cursor.NW_RESIZE_CURSOR;
		} else if (isInsideHandle(mHandleTopRight, me.getX(), me.getY())) {
			mCurrentCursor = Cursor.NE_RESIZE_CURSOR;
		} else if (isInsideHandle(mHandleBottomLeft, me.getX(), me.getY())) {
			mCurrentCursor = Cursor.SW_RESIZE_CURSOR;
		} else if (isInsideHandle(mHandleBottomRight, me.getX(), me.getY())) {
			mCurrentCursor = Cursor.SE_RESIZE_CURSOR;
		} else if (isInsideHandle(mHandleTop, me.getX(), me.getY())) {
			mCurrentCursor = Cursor.N_RESIZE_CURSOR;
		} else if (isInsideHandle(mHandleBottom, me.getX(), me.getY())) {
			mCurrentCursor = Cursor.S_RESIZE_CURSOR;
		} else if (isInsideHandle(mHandleLeft, me.getX(), me.getY())) {
			mCurrentCursor = Cursor.W_RESIZE_CURSOR;
		} else if (isInsideHandle(mHandleRight, me.getX(), me.getY())) {
			mCurrentCursor = Cursor.E_RESIZE_CURSOR;
		} else if (isInsideRect(mRect, me.getX(), me.getY())) {
			mCurrentCursor = Cursor.MOVE_CURSOR;
		} else {
			mCurrentCursor = Cursor.DEFAULT_CURSOR;
		}
		setCursor(Cursor.getPredefinedCursor(mCurrentCursor));
	}

	@Override
	public void mouseClicked(MouseEvent me) {
	}

	@Override
	public void mouseEntered(MouseEvent me) {
	}

	@Override
	public void mouseExited(MouseEvent me) {
		// A drag stops once the pointer leaves the panel, and a new press is needed to resume.
		mAllowDrag = false;
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void mouseDragged(MouseEvent me) {
		// mLastMousePressPos is replaced after each step, so offsets are incremental: moving from
		// x 200 to 205 and then to 207 applies 5 and then 2.
		if (mAllowDrag && (mLastMousePressPos != null)) {
			BufferedImage image = getImage();
			int xOffset = me.getX() - mLastMousePressPos.x;
			int yOffset = me.getY() - mLastMousePressPos.y;
			int prevX = mRect.x;
			int prevY = mRect.y;
			// Minimum selection size in pixels, enforced when a resize pulls an edge inward.
			int minWidth = 20;
			int minHeight = 16;
			switch (mCurrentCursor) {
			// Moving keeps the size and clamps the position so the whole rectangle stays inside
			// the image.
			case Cursor.MOVE_CURSOR: {
				mRect.x = mRect.x + xOffset;
				mRect.x = Math.max(0, mRect.x);
				mRect.x = Math.min(mRect.x, image.getWidth() - mRect.width);
				mRect.y = mRect.y + yOffset;
				mRect.y = Math.max(0, mRect.y);
				mRect.y = Math.min(mRect.y, image.getHeight() - mRect.height);
				break;
			}
			// The right edge stays fixed at prevX + width. E.g. with x 100 and width 50, an offset
			// of +40 clamps x to 130 and gives width 20; an offset of -10 gives x 90 and width 60.
			case Cursor.W_RESIZE_CURSOR: {
				mRect.x = mRect.x + xOffset;
				mRect.x = Math.max(mRect.x, 0);
				mRect.x = Math.min(mRect.x, prevX + mRect.width - minWidth);
				mRect.width = mRect.width + prevX - mRect.x;
				mRect.width = Math.max(mRect.width, minWidth);
				break;
			}
			case Cursor.E_RESIZE_CURSOR: {
				mRect.width = mRect.width + xOffset;
				mRect.width = Math.max(mRect.width, minWidth);
				mRect.width = Math.min(mRect.width, image.getWidth() - mRect.x);
				break;
			}
			// The bottom edge stays fixed while the top follows the mouse, going no higher than 0
			// and no lower than minHeight above the bottom.
			case Cursor.N_RESIZE_CURSOR: {
				mRect.y = mRect.y + yOffset;
				mRect.y = Math.max(0, mRect.y);
				mRect.y = Math.min(mRect.y, prevY + mRect.height - minHeight);
				mRect.height = mRect.height + prevY - mRect.y;
				break;
			}
			case Cursor.S_RESIZE_CURSOR: {
				mRect.height = mRect.height + yOffset;
				mRect.height = Math.max(mRect.height, minHeight);
				mRect.height = Math.min(mRect.height, image.getHeight() - mRect.y);
				break;
			}
			// Combines the W and N rules: the left and top edges move while the right and bottom
			// stay fixed.
			case Cursor.NW_RESIZE_CURSOR: {
				mRect.x = mRect.x + xOffset;
				mRect.x = Math.max(mRect.x, 0);
				mRect.x = Math.min(mRect.x, prevX + mRect.width - minWidth);
				mRect.y = mRect.y + yOffset;
				mRect.y = Math.max(0, mRect.y);
				mRect.y = Math.min(mRect.y, prevY + mRect.height - minHeight);
				mRect.width = mRect.width + prevX - mRect.x;
				mRect.width = Math.max(mRect.width, minWidth);
				mRect.height = mRect.height + prevY - mRect.y;
				mRect.height = Math.max(mRect.height, minHeight);
				break;
			}
			// The top edge moves as in the N case and the right edge as in the E case.
			case Cursor.NE_RESIZE_CURSOR: {
				mRect.y = mRect.y + yOffset;
				mRect.y = Math.max(0, mRect.y);
				mRect.y = Math.min(mRect.y, prevY + mRect.height - minHeight);
				mRect.width = mRect.width + xOffset;
				mRect.width = Math.max(mRect.width, minWidth);
				mRect.width = Math.min(mRect.width, image.getWidth() - mRect.x);
				mRect.height = mRect.height + prevY - mRect.y;
				break;
			}
			// The left edge moves as in the W case and the bottom edge as in the S case.
			case Cursor.SW_RESIZE_CURSOR: {
				mRect.x = mRect.x + xOffset;
				mRect.x = Math.max(mRect.x, 0);
				mRect.x = Math.min(mRect.x, prevX + mRect.width - minWidth);
				mRect.width = mRect.width + prevX - mRect.x;
				mRect.width = Math.max(mRect.width, minWidth);
				mRect.height = mRect.height + yOffset;
				mRect.height = Math.max(mRect.height, minHeight);
				mRect.height = Math.min(mRect.height, image.getHeight() - mRect.y);
				break;
			}
			case Cursor.SE_RESIZE_CURSOR: {
				mRect.width = mRect.width + xOffset;
				mRect.width = Math.max(mRect.width, minWidth);
				mRect.width = Math.min(mRect.width, image.getWidth() - mRect.x);
				mRect.height = mRect.height + yOffset;
				mRect.height = Math.max(mRect.height, minHeight);
				mRect.height = Math.min(mRect.height, image.getHeight() - mRect.y);
				break;
			}
			}
			mLastMousePressPos = new Point(me.getX(), me.getY());
			// Writes back to the ImageRect before notifying, so onRectChanged sees the new
			// fractions.
			updateImageRect();
			onRectChanged();
		}
		// Repainting also rebuilds the handle squares that the next hit-test uses.
		repaint();
	}

	/**
	 * Moves the selection by an arrow key with the same clamping as a mouse move. At an image edge
	 * the clamp cancels the step, and then nothing is written back, notified or repainted.
	 */
	private void moveRectBy(int xOffset, int yOffset) {
		BufferedImage image = getImage();
		if ((mRect != null) && (image != null)) {
			int prevX = mRect.x;
			int prevY = mRect.y;

			mRect.x = mRect.x + xOffset;
			mRect.x = Math.max(0, mRect.x);
			mRect.x = Math.min(mRect.x, image.getWidth() - mRect.width);
			mRect.y = mRect.y + yOffset;
			mRect.y = Math.max(0, mRect.y);
			mRect.y = Math.min(mRect.y, image.getHeight() - mRect.height);

			if ((mRect.x != prevX) || (mRect.y != prevY)) {
				updateImageRect();
				onRectChanged();
				repaint();
			}
		}
	}

	// Store the rectangle as fractions of the image size.
	private void updateImageRect() {
		if (mImageRect != null) {
			BufferedImage image = getImage();
			mImageRect.left = (float) mRect.x / image.getWidth();
			mImageRect.top = (float) mRect.y / image.getHeight();
			mImageRect.width = (float) mRect.width / image.getWidth();
			mImageRect.height = (float) mRect.height / image.getHeight();
		}
	}

	/**
	 * Hook called after the ImageRect is updated, on every drag step and on each arrow move that
	 * changed the selection; subclasses override it.
	 */
	protected void onRectChanged() {
		// do nothing by default
	}

	@Override
	public void mouseReleased(MouseEvent me) {
	}
}
