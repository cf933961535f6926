/*
 * Shows one Paratext book in a modal dialog. The chapter and verse grid from
 * ParatextBookContentPane sits on the left of a split pane, and the raw text of the selected
 * chapter appears on the right while the checkbox is ticked. When a chapter row is selected and
 * the selection has settled, the text is reloaded through ParatextBookContentParser. Each load
 * then picks a font that can draw the whole text, trying the monospaced default first, then a
 * remembered fallback, then the text area's original font, and finally the first installed font
 * that fits. Escape closes the dialog.
 */
package org.renvaren.app.builder.common.reader.dialog.books.paratext;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.reader.importing.ParatextBookContentParser;
import org.renvaren.app.builder.common.reader.importing.ParatextBookInfo;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.lib.common.utils.StringManager;

public class ParatextBookContentDialog extends JDialog {

	private final ParatextBookInfo mBookInfo;
	private final ParatextBookContentPane mContentPane;
	private final JCheckBox mChkShowContent;
	private final JTextArea mTxtChapterContent;
	private final JScrollPane mChapterContentScrollPane;
	/**
	 * Starts with no right component; the text viewer is attached only while the checkbox is
	 * ticked.
	 */
	private final JSplitPane mSplitPane;
	// Fonts used for the book content. We use a default font for content
	// text in auxiliary windows, but it may not have glyphs for all
	// scripts. So in order to display all text properly, we have a slightly
	// complicated process for rendering content text.
	private final Font mDefaultContentFont;
	/**
	 * The text area's own look-and-feel font, captured before the monospaced default replaces it.
	 */
	private final Font mFallbackContentFont;
	/**
	 * Last fallback that displayed a chapter. It stays null until a fallback has been needed, and
	 * once set it is tried before the other fallbacks.
	 */
	private Font mLastContentFontFallback;

	public ParatextBookContentDialog(Window owner, ParatextBookInfo bookInfo, Color contentColor) {
		// The title comes from a static helper because instance members can't be used before
		// super() returns.
		super(owner, getTitle(bookInfo), Dialog.ModalityType.APPLICATION_MODAL);
		mBookInfo = bookInfo;
		mContentPane = new ParatextBookContentPane(contentColor);
		mContentPane.updateBook(bookInfo);
		mContentPane.addChapterSelectionListener(e -> {
			// Skips intermediate events while the selection is still changing, so the chapter file
			// is read once per settled selection.
			if (!e.getValueIsAdjusting()) {
				updateChapterContent();
			}
		});
		mChkShowContent = new JCheckBox(StringManager.INSTANCE.getString("App_Paratext_Book_Content_Show_Content"));
		mChkShowContent.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
		mChkShowContent.addActionListener((ActionEvent evt) -> updateContentViewerVisibility());
		mTxtChapterContent = new JTextArea();
		mTxtChapterContent.setEditable(false);
		mFallbackContentFont = mTxtChapterContent.getFont();
		// Same point size as the fallback, so switching between the two fonts doesn't change the
		// text size.
		mDefaultContentFont = new Font(Font.MONOSPACED, Font.PLAIN, mFallbackContentFont.getSize());
		mTxtChapterContent.setFont(mDefaultContentFont);
		mTxtChapterContent.setLineWrap(true);
		mTxtChapterContent.setWrapStyleWord(true);
		mTxtChapterContent.setTabSize(4);
		mChapterContentScrollPane = new JScrollPane(mTxtChapterContent);
		mChapterContentScrollPane.setBorder(mContentPane.getBorder());
		mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mContentPane, null);
		mSplitPane.setResizeWeight(0.55);

		getRootPane().registerKeyboardAction(
				(ActionEvent e) -> dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		add(buildHeaderPanel(contentColor), BorderLayout.NORTH);
		add(mSplitPane, BorderLayout.CENTER);

		// The listener was added after updateBook selected the first row, so that selection fired
		// no event; this loads its text directly.
		updateChapterContent();

		DefaultUnitConverter uc = DefaultUnitConverter.getInstance();
		setSize(uc.dialogUnitXAsPixel(480, this), uc.dialogUnitYAsPixel(300, this));
		setLocationRelativeTo(owner);
	}

	private JPanel buildHeaderPanel(Color contentColor) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(mContentPane.buildLegendPanel(contentColor), BorderLayout.WEST);
		panel.add(mChkShowContent, BorderLayout.EAST);
		return panel;
	}

	private void updateContentViewerVisibility() {
		if (mChkShowContent.isSelected()) {
			// Refreshes the text before showing it, so the viewer matches the currently selected
			// chapter.
			updateChapterContent();
			mSplitPane.setRightComponent(mChapterContentScrollPane);
			mSplitPane.setDividerLocation(0.55);
		} else {
			mSplitPane.setRightComponent(null);
		}
	}

	private void updateChapterContent() {
		int chapterNumber = mContentPane.getSelectedChapterNumber();
		String chapterContent = ParatextBookContentParser.getChapterContent(mBookInfo.getBookFile(), chapterNumber);
		mTxtChapterContent.setText(chapterContent);
		updateTextAreaFontToDisplayText(mTxtChapterContent);
		mTxtChapterContent.setCaretPosition(0);
	}

	private void updateTextAreaFontToDisplayText(JTextArea textArea) {
		if (textArea != null) {
			String text = textArea.getText();
			// Each update starts from the default again, so a fallback chosen for one chapter does
			// not stick once the text fits the monospaced font.
			Font fontToUse = mDefaultContentFont; // default font
			if (!FontUtils.canDisplay(fontToUse, text)) {
				// Default font does not have glyphs for this text. See if
				// fallback fonts do.
				fontToUse = findFallbackFontForText(text);
			}
			// If no font can display the text, the area keeps whatever font it had last.
			if (fontToUse != null) {
				textArea.setFont(fontToUse);
			}
		}
	}

	private Font findFallbackFontForText(String text) {
		Font result = null;
		// Prefer fonts we've used recently.
		if (FontUtils.canDisplay(mLastContentFontFallback, text)) {
			result = mLastContentFontFallback;
		} else if (FontUtils.canDisplay(mFallbackContentFont, text)) {
			result = mFallbackContentFont;
		} else {
			result = findInstalledFontForText(text);
		}
		if (result != null) {
			// Remember this font for next time.
			mLastContentFontFallback = result;
		}
		return result;
	}

	private Font findInstalledFontForText(String text) {
		Font result = null;
		Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		for (Font font : fonts) {
			// NOTE: In theory, the fonts returned by getAllFonts() will have default
			// size, but just in case, we create a new font using this one as a base.
			Font derivedFont = font.deriveFont(Font.PLAIN, mDefaultContentFont.getSize());
			if (FontUtils.canDisplay(derivedFont, text)) {
				result = derivedFont;
				break;
			}
		}
		return result;
	}

	private static @NotNull String getTitle(ParatextBookInfo bookInfo) {
		return bookInfo.getProjectInfo().getProjectName() + " - " + bookInfo.getBookName() + " (" + bookInfo.getBookId() + ")";
	}
}
