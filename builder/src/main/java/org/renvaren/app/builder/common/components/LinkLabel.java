package org.renvaren.app.builder.common.components;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.renvaren.app.builder.common.utils.FileUtils;

/**
 * A read-only label whose text can hold links written in square brackets: "See [the website]".
 * The brackets are not shown; clicking a link passes its text to the listener.
 */
public class LinkLabel extends JTextPane {

	private static class LinkRange {
		final int start;
		final int end;
		final String link;

		LinkRange(int start, int end, String link) {
			this.start = start;
			this.end = end;
			this.link = link;
		}
	}

	private final List<LinkRange> mLinks = new ArrayList<>();
	private LinkClickListener mListener;
	private String mCaption = "";

	public LinkLabel(String text) {
		setEditable(false);
		setOpaque(false);
		setBorder(null);
		setFont(UIManager.getFont("Label.font"));
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				LinkRange link = getLinkAt(e);
				if (link != null && mListener != null) {
					mListener.onLinkClicked(link.link);
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				LinkRange link = getLinkAt(e);
				setCursor(link != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
				String tip = (link != null && mListener != null) ? mListener.onGetLinkToolTip(link.link) : null;
				setToolTipText(tip != null && !tip.isEmpty() ? tip : null);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		setText(text);
	}

	public void setListener(LinkClickListener listener) {
		mListener = listener;
	}

	/**
	 * Every link of the label opens this website.
	 */
	public void setWebsiteLink(String url) {
		setListener(link -> FileUtils.viewWebsite(url));
	}

	@Override
	public void setText(String text) {
		if (mLinks == null) {
			// called by the constructor of JTextPane
			super.setText(text);
			return;
		}
		mLinks.clear();
		mCaption = (text != null) ? text : "";
		super.setText("");
		if (text == null) {
			return;
		}
		StyledDocument doc = getStyledDocument();
		SimpleAttributeSet plain = new SimpleAttributeSet();
		SimpleAttributeSet linkStyle = new SimpleAttributeSet();
		StyleConstants.setUnderline(linkStyle, true);
		Color linkColor = UIManager.getColor("Component.linkColor");
		StyleConstants.setForeground(linkStyle, linkColor != null ? linkColor : new Color(0x1E, 0x64, 0xC8));
		Font font = getFont();
		if (font != null) {
			StyleConstants.setFontFamily(plain, font.getFamily());
			StyleConstants.setFontSize(plain, font.getSize());
			StyleConstants.setFontFamily(linkStyle, font.getFamily());
			StyleConstants.setFontSize(linkStyle, font.getSize());
		}
		try {
			int pos = 0;
			while (pos < text.length()) {
				int open = text.indexOf('[', pos);
				int close = (open >= 0) ? text.indexOf(']', open + 1) : -1;
				if (open < 0 || close < 0) {
					doc.insertString(doc.getLength(), text.substring(pos), plain);
					break;
				}
				doc.insertString(doc.getLength(), text.substring(pos, open), plain);
				String link = text.substring(open + 1, close);
				int start = doc.getLength();
				doc.insertString(start, link, linkStyle);
				mLinks.add(new LinkRange(start, doc.getLength(), link));
				pos = close + 1;
			}
		} catch (BadLocationException e) {
			// the positions are always inside the document
		}
	}

	/**
	 * The text as given, with the brackets of its links.
	 */
	public String getCaption() {
		return mCaption;
	}

	/**
	 * The position of the link among the label's links (0 for the first), or -1.
	 */
	public int getLinkIndex(String link) {
		for (int i = 0; i < mLinks.size(); i++) {
			if (mLinks.get(i).link.equals(link)) {
				return i;
			}
		}
		return -1;
	}

	private LinkRange getLinkAt(MouseEvent e) {
		int offset = viewToModel2D(e.getPoint());
		for (LinkRange link : mLinks) {
			if (offset >= link.start && offset < link.end) {
				return link;
			}
		}
		return null;
	}
}
