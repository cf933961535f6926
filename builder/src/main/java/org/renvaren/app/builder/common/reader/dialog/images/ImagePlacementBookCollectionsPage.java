/*
 * Shows every book collection in the library as an unchecked check box in a scrolling list, so the
 * user can choose which collections the image placements apply to. The constructor fills two lists
 * side by side: one of check boxes and one of collections. save() walks both by position and
 * writes the ticked collections into the shared ImagePlacementInfo. Clicking Next calls save()
 * first, so the info is up to date when the wizard moves on.
 */
package org.renvaren.app.builder.common.reader.dialog.images;

import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import org.renvaren.app.builder.common.components.CheckBoxList;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class ImagePlacementBookCollectionsPage extends BaseWizardPage {
	private final ImagePlacementInfo mInfo;
	/**
	 * Kept in step with mBookCollections: the check box at index i stands for the collection at
	 * index i.
	 */
	private final ArrayList<JCheckBox> mCheckBoxes;
	private final List<BookCollection> mBookCollections; 
	
	public ImagePlacementBookCollectionsPage(Settings settings, AppLibrary library, ImagePlacementInfo info) {
		super(settings);
		mInfo = info;
		
		// formatting details use on the page
		FormLayout layout = new FormLayout("12dlu, 12dlu, 100dlu:grow, 24dlu",
								"18dlu, pref, 6dlu, 100dlu");
		setLayout(layout);
		
		JLabel lbl = buildMultiLineLabel(getString("Image_Placement_Wizard_Book_Collection_Info"));
		add(lbl, "2, 2, 2, 1");

		DefaultListModel<JCheckBox> model = new DefaultListModel<JCheckBox>();
		CheckBoxList bcCheckboxList = new CheckBoxList(model);
		JScrollPane scrollView = new JScrollPane();
		scrollView.setViewportView(bcCheckboxList);
		add(scrollView, "3, 4, 1, 1");
		mCheckBoxes = new ArrayList<JCheckBox>();
		mBookCollections = new ArrayList<BookCollection>();
		
		// Adds one check box per collection, in the library's order. Two collections with the same
		// first name text get two check boxes with the same label and component name, but they
		// stay apart because they are matched by position.
		for (BookCollection bc : library.getBookCollections()) {
			String displayName = bc.getName().getFirstText();
			JCheckBox chkBox = new JCheckBox(displayName);
			chkBox.setName(displayName);
			chkBox.setSelected(false);
			mCheckBoxes.add(chkBox);
			mBookCollections.add(bc);
			model.addElement(chkBox);
		}
	}
	
	@Override
	public void initialise() {
			
	}

	@Override
	public void save() {
		// The counter goes up for every check box, ticked or not, so it always points at the
		// matching collection. For example, if boxes 0 and 2 are ticked, collections 0 and 2 are
		// added in that order.
		int index = 0;
		mInfo.getBookCollections().clear();
		for (JCheckBox checkBox : mCheckBoxes) {
			if (checkBox.isSelected()) {
				// The info's list is cleared above, so it holds only the currently checked
				// collections after each call.
				mInfo.getBookCollections().add(mBookCollections.get(index));
			}
			index++;
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Image_Placement_Wizard_Book_Collections_Page_Title");
	}
	
	@Override
	public String getPageSubtitle() {
		return getString("Image_Placement_Wizard_Book_Collections_Page_Subtitle");
	}
	
	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}
}
