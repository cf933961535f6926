/*
 * Provides the EPUB settings screen as three tabs: reader links with a button that opens the
 * creation wizard, table-of-contents and chapter index checkboxes, and a book cover panel. The
 * checkboxes are stored as EPUB feature flags in the library configuration. update() loads them
 * and passes the first book collection's EPUB settings to the cover panel. Each checkbox click
 * saves all flags and then refreshes which controls are enabled. A private pause flag keeps save()
 * from running while update() fills the controls.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.reader.dialog.epub.CreateEpubWizard;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class EpubPanel extends BaseCommonReaderPanel {
	protected static final String URL_ADOBE_DIGITAL_EDITIONS = "https://www.adobe.com/solutions/ebook/digital-editions"; //$NON-NLS-1$
	protected static final String URL_THORIUM_READER = "https://www.edrlab.org/software/thorium-reader"; //$NON-NLS-1$
	
	/**
	 * Raised by update() for the duration of loading so that listener-driven saves are skipped.
	 */
	private boolean mPauseListeners = false;
	private final BookCoverPanel mBookCoverPanel;

	private JCheckBox chkTocBookNames;
	private JCheckBox chkTocSectionHeadings;
	private JCheckBox chkTocSectionHeadingReferences;
	private JCheckBox chkTocChapterNumbers;
	private JCheckBox chkChapterIndexBooks;

	public EpubPanel(CommonReaderSettings settings) {
		super(settings);
		setLayout(new BorderLayout());
		// The tab builders create the checkbox fields, so they must exist before update() runs;
		// the cover panel is created here and filled later by update().
		JPanel panel1 = buildMainPanel();
		JPanel panel2 = buildContentsPanel();
		mBookCoverPanel = new BookCoverPanel(settings);
		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		tabs.addTab(getString("Epub_Tab_Epub"), panel1); //$NON-NLS-1$
		tabs.addTab(getString("Epub_Tab_Contents"), panel2); //$NON-NLS-1$
		tabs.addTab(getString("Epub_Tab_Cover"), mBookCoverPanel); //$NON-NLS-1$
		add(tabs, BorderLayout.CENTER);
		
	}

	public JPanel buildMainPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 30dlu, 100dlu, 6dlu, 30dlu:grow, 12dlu", //$NON-NLS-1$
				"16dlu, pref, 8dlu, pref, 14dlu, 15dlu, 12dlu"); //$NON-NLS-1$
		panel.setLayout(layout);
		
		JLabel lbl1 = buildMultiLineLabel(getString("Epub_Info_1")); //$NON-NLS-1$
		panel.add(lbl1, "2, 2, 5, 1"); //$NON-NLS-1$
		
		LinkLabel lblLink = new LinkLabel(getString("Epub_Info_2")); //$NON-NLS-1$
		// Clicks and tooltips choose a website by a case-sensitive substring of the clicked link
		// text. Link text matching neither keyword opens nothing and gets an empty tooltip.
		lblLink.setListener(new LinkClickListener() {

			@Override
			public void onLinkClicked(String link) {
				if (link.contains("Adobe")) { //$NON-NLS-1$
					FileUtils.viewWebsite(URL_ADOBE_DIGITAL_EDITIONS);
				} else if (link.contains("Thorium")) { //$NON-NLS-1$
					FileUtils.viewWebsite(URL_THORIUM_READER);
				}
			}

			@Override
			public String onGetLinkToolTip(String link) {
				String url = ""; //$NON-NLS-1$
				if (link.contains("Adobe")) { //$NON-NLS-1$
					url = URL_ADOBE_DIGITAL_EDITIONS;
				} else if (link.contains("Thorium")) { //$NON-NLS-1$
					url = URL_THORIUM_READER;
				}
				return url;
			}
		});
		panel.add(lblLink, "2, 4, 5, 1"); //$NON-NLS-1$
		
		JButton btnCreateEpub = new JButton(getString("Epub_Create_Button")); //$NON-NLS-1$
		// Placed at column 3 spanning two columns, so the button covers the 30dlu and 100dlu
		// columns.
		panel.add(btnCreateEpub, "3, 6, 2, 1"); //$NON-NLS-1$
		btnCreateEpub.addActionListener(e -> createEpubDocuments());
		return panel;
	}
	
	public JPanel buildContentsPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 12dlu, 15dlu, 15dlu, 100dlu, 6dlu, 30dlu:grow, 12dlu", //$NON-NLS-1$
				"16dlu, pref, 4dlu, pref, 8dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 16dlu, pref, 4dlu, pref, 4dlu, pref, 8dlu, 15dlu, 2dlu"); //$NON-NLS-1$
		panel.setLayout(layout);
		
		// Saves first so the stored flags match the checkboxes, then recomputes enablement. A
		// click on the section headings box therefore immediately enables or disables its
		// dependent references box.
		final ActionListener actionListener = e -> {
			save();
			enableOrDisableControls();
		};

		JLabel lblHeading1 = buildBoldLabel(getString("Epub_Contents_Toc")); //$NON-NLS-1$
		panel.add(lblHeading1, "2, 2, 6, 1"); //$NON-NLS-1$
		
		JLabel lbl1 = buildMultiLineLabel(getString("Epub_Contents_Toc_Info")); //$NON-NLS-1$
		panel.add(lbl1, "2, 4, 6, 1"); //$NON-NLS-1$
		
		chkTocBookNames = new JCheckBox(getString("Epub_Contents_Toc_Book_Names"), true); //$NON-NLS-1$
		chkTocBookNames.addActionListener(actionListener);
		panel.add(chkTocBookNames, "3, 6, 5, 1"); //$NON-NLS-1$
		
		chkTocChapterNumbers = new JCheckBox(getString("Epub_Contents_Toc_Chapter_Numbers"), true); //$NON-NLS-1$
		chkTocChapterNumbers.addActionListener(actionListener);
		panel.add(chkTocChapterNumbers, "3, 8, 5, 1"); //$NON-NLS-1$
		
		chkTocSectionHeadings = new JCheckBox(getString("Epub_Contents_Toc_Section_Headings"), true); //$NON-NLS-1$
		chkTocSectionHeadings.addActionListener(actionListener);
		panel.add(chkTocSectionHeadings, "3, 10, 5, 1"); //$NON-NLS-1$
		
		chkTocSectionHeadingReferences = new JCheckBox(getString("Epub_Contents_Toc_Section_Heading_References"), false); //$NON-NLS-1$
		chkTocSectionHeadingReferences.addActionListener(actionListener);
		// Starts in column 4 instead of 3, indenting it under the section headings option it
		// depends on.
		panel.add(chkTocSectionHeadingReferences, "4, 12, 4, 1"); //$NON-NLS-1$

		JLabel lblHeading2 = buildBoldLabel(getString("Epub_Contents_Chapter_Index_Books")); //$NON-NLS-1$
		panel.add(lblHeading2, "2, 14, 6, 1"); //$NON-NLS-1$
		
		JLabel lbl2 = buildMultiLineLabel(getString("Epub_Contents_Chapter_Index_Books_Info")); //$NON-NLS-1$
		panel.add(lbl2, "2, 16, 6, 1"); //$NON-NLS-1$
		
		JLabel lbl3 = buildMultiLineLabel(getString("Epub_Contents_Chapter_Index_Books_Bibles_Info")); //$NON-NLS-1$
		panel.add(lbl3, "2, 18, 6, 1"); //$NON-NLS-1$
		
		chkChapterIndexBooks = new JCheckBox(getString("Epub_Contents_Chapter_Index_Books_Checkbox"), false); //$NON-NLS-1$
		chkChapterIndexBooks.addActionListener(actionListener);
		panel.add(chkChapterIndexBooks, "3, 20, 5, 1"); //$NON-NLS-1$
		
		return panel;
	}
	
	/**
	 * Writes every checkbox as a boolean EPUB feature. Nothing is written when there is no
	 * library, or while update() is loading the controls.
	 */
	private void save() {
		if (getLibrary() != null) {
			if (!mPauseListeners) {
				Features epubFeatures = getLibrary().getConfig().getEpubFeatures();
				epubFeatures.setBooleanValue("epub-toc-book-names", chkTocBookNames.isSelected()); //$NON-NLS-1$
				epubFeatures.setBooleanValue("epub-toc-chapter-numbers", chkTocChapterNumbers.isSelected()); //$NON-NLS-1$
				epubFeatures.setBooleanValue("epub-toc-section-headings", chkTocSectionHeadings.isSelected()); //$NON-NLS-1$
				epubFeatures.setBooleanValue("epub-toc-section-heading-references", chkTocSectionHeadingReferences.isSelected()); //$NON-NLS-1$

				epubFeatures.setBooleanValue("epub-chapter-index", chkChapterIndexBooks.isSelected()); //$NON-NLS-1$
			}
		}
	}
	
	private void enableOrDisableControls() {
		// The references option only applies when section headings are included, so it is disabled
		// while headings are off; its checked state is kept.
		chkTocSectionHeadingReferences.setEnabled(chkTocSectionHeadings.isSelected());
	}

	@Override
	public void update() {
		// Unlike save(), this does not check for a missing library, so it must only run once a
		// library is loaded.
		mPauseListeners = true;
		
		Features epubFeatures = getLibrary().getConfig().getEpubFeatures();
		chkTocBookNames.setSelected(epubFeatures.hasFeature("epub-toc-book-names")); //$NON-NLS-1$
		chkTocChapterNumbers.setSelected(epubFeatures.hasFeature("epub-toc-chapter-numbers")); //$NON-NLS-1$
		chkTocSectionHeadings.setSelected(epubFeatures.hasFeature("epub-toc-section-headings")); //$NON-NLS-1$
		chkTocSectionHeadingReferences.setSelected(epubFeatures.hasFeature("epub-toc-section-heading-references")); //$NON-NLS-1$
		chkChapterIndexBooks.setSelected(epubFeatures.hasFeature("epub-chapter-index")); //$NON-NLS-1$
		
		// Only the first book collection's EPUB settings are shown on the cover tab.
		mBookCoverPanel.setEpubSettings(getBookCollection().getEpubSettings());
		mBookCoverPanel.update(getAppDefinition());
		
		// Runs after the checkboxes are loaded, so enablement reflects the stored section headings
		// flag rather than the previous state.
		enableOrDisableControls();

		mPauseListeners = false;
	}

	private void createEpubDocuments() {
		// Opens the creation wizard over the root window for the current library; this panel does
		// nothing further after setVisible returns.
		CreateEpubWizard wizard = new CreateEpubWizard(getRootWindow(), getLibrary(), getSabSettings());
		wizard.setVisible(true);
	}

	private BookCollection getBookCollection() {
		return getLibrary().getFirstBookCollection();
	}

}
