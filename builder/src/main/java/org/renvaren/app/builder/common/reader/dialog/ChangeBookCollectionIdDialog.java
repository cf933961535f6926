package org.renvaren.app.builder.common.reader.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.About;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Placement;
import org.renvaren.app.lib.common.video.Placements;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Footer;
import org.renvaren.app.lib.scripture.library.Reference;

public class ChangeBookCollectionIdDialog extends BaseDialog {
	private final JTextField mTxtId;
	private final BookCollection mBookCollection;
	private final AppLibrary mLibrary;

	/**
	 * Constructor.
	 * @param parent Parent window.
	 * @param library AppLibrary
	 * @param bc Book collection
	 * @param settings Settings
	 */
	public ChangeBookCollectionIdDialog(Window parent, AppLibrary library, BookCollection bc, Settings settings) {
		super(parent, getDialogTitle());
		mBookCollection = bc;
		mLibrary = library;
		setSettings(settings);
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		// Buttons
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// Form Panel
		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout("12dlu, 80dlu, 100dlu, 70dlu, 12dlu", // columns
				"20dlu, pref, 12dlu, 15dlu, 12dlu, 15dlu, 3dlu, 15dlu, 8dlu,"); // rows
		formPanel.setLayout(layout);

		// Calculate and set the size of the dialog
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// The size is a fixed 80 by 270 dialog units, plus 50 vertical units, instead of a sum of
		// the layout's rows and columns.
		int usedHeight = unitConverter.dialogUnitYAsPixel(80, this) + unitConverter.dialogUnitYAsPixel(50, this);
		int usedWidth = unitConverter.dialogUnitXAsPixel(270, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(parent);

		JLabel lbl1 = buildMultiLineLabel(getString("Book_Collection_Change_Id_Dialog_Info"));
		formPanel.add(lbl1, "2, 2, 3, 1");

		JLabel lbl2 = buildLabel(getString("Book_Collection_Id"));
		formPanel.add(lbl2, "2, 4, 1, 1");

		mTxtId = new JTextField();
		formPanel.add(mTxtId, "3, 4, 1, 1");

		mainPanel.add(formPanel, BorderLayout.CENTER);
		
		mTxtId.setText(bc.getId());
		
		// Pressing Enter in the id field triggers OK through the root pane's default button.
		getRootPane().setDefaultButton(getOkButton());
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Book_Collection_Change_Id_Dialog_Title");
	}

	/**
	 * Called when user clicks OK button.
	 */
	@Override
	protected void confirm() {
		mSuccess = true;

		// Validate
		String id = mTxtId.getText().trim(); 
		// An id equal to the current one after trimming skips all checks and updates, and the
		// dialog just closes.
		if (!id.equals(mBookCollection.getId())) {
			if (StringUtils.isBlank(id)) {
				String msg = getString("Book_Collection_Change_Id_Blank");
				JOptionPane.showMessageDialog(this, msg, getDialogTitle(), JOptionPane.WARNING_MESSAGE);
				mSuccess = false;
			} else if (mLibrary.isBookCollectionIdUsed(id)) {
				String msg = getString("Book_Collection_Change_Id_Not_Unique");
				JOptionPane.showMessageDialog(this, msg, getDialogTitle(), JOptionPane.WARNING_MESSAGE);
				mSuccess = false;
			} else {
				// The old id is captured before setId, since every following step needs both the
				// old and new ids.
				String oldId = mBookCollection.getId();
				mBookCollection.setId(id);
				CommonReaderFileManager.changeBookCollectionFolder(mLibrary, oldId, id);
				updateVariableIdsInAboutBox(oldId, id);
				updateVariableIdsInFooters(oldId, id);
				updateBookCollectionIdsInImagePlacements(oldId, id);
				updateBookCollectionIdsInVideoPlacements(oldId, id);
				mLibrary.setModified(true);
			}
		}
		if (mSuccess) {
			setVisible(false);
		}
	}

	private void updateBookCollectionIdsInImagePlacements(String oldId, String newId) {
		Images illustrations = mLibrary.getConfig().getIllustrations();
		for (Image image : illustrations) {
			if (image.hasPlacements()) {
				updateBookCollectionIdsInPlacements(image.getPlacements(), oldId, newId);
			}
		}
	}

	private void updateBookCollectionIdsInVideoPlacements(String oldId, String newId) {
		Videos videos = mLibrary.getVideos();
		for (Video video : videos) {
			if (video.hasPlacements()) {
				updateBookCollectionIdsInPlacements(video.getPlacements(), oldId, newId);
			}
		}
	}

	private void updateBookCollectionIdsInPlacements(Placements placements, String oldId, String newId) {
		if (placements != null) {
			for (Placement placement : placements) {
				if (placement.hasReference()) {
					// The placement's reference string is parsed into a Reference so its
					// collection id can be compared exactly, case-sensitive. A matching id is
					// written back through getUsfmReferenceString. References without a collection
					// id are left alone.
					Reference ref = new Reference(placement.getReference());
					if (ref.hasBookCollectionId()) {
						if (ref.getBookCollectionId().equals(oldId)) {
							ref.setBookCollectionId(newId);
							placement.setReference(ref.getUsfmReferenceString());
							mLibrary.setModified(true);
						}
					}
				}
			}
		}
	}

	private void updateVariableIdsInAboutBox(String oldId, String newId) {
		About about = mLibrary.getAbout();
		String aboutText = updateVariableIds(about.getText(), oldId, newId);
		about.setText(aboutText);
	}

	private void updateVariableIdsInFooters(String oldId, String newId) {
		// Update the footers of every book collection and of every book in it
		for (BookCollection bc : mLibrary.getBookCollections()) {
			if (bc.hasFooter()) {
				updateVariableIdsInFooter(bc.getFooter(), oldId, newId);
			}
			for (Book book : bc.getBooks()) {
				if (book.hasFooter()) {
					updateVariableIdsInFooter(book.getFooter(), oldId, newId);
				}
			}
		}
	}

	private void updateVariableIdsInFooter(Footer footer, String oldId, String newId) {
		for (Translation footerTranslation : footer) {
			String footerText = updateVariableIds(footerTranslation.getText(), oldId, newId);
			footerTranslation.setText(footerText);
		}
	}

	private String updateVariableIds(String input, String oldId, String newId) {
		String result = input;
		// Blank input is returned unchanged without running the pattern.
		if (StringUtils.isNotBlank(input)) {
			// Replace the book collection id in variables of the form %copyright-xxx:ID%
			Pattern pattern = Pattern.compile("%copyright-([a-z]*):([^%]*)%");
			StringBuffer sb = new StringBuffer(input.length());
			Matcher m = pattern.matcher(input);
			while (m.find()) {
				String bcId = m.group(2);
				if (bcId.equals(oldId)) {
					String replace = "%copyright-" + m.group(1) + ":" + newId + "%";
					m.appendReplacement(sb, Matcher.quoteReplacement(replace));
				}
			}
			m.appendTail(sb);
			result = sb.toString();
		}
		return result;
	}
}
