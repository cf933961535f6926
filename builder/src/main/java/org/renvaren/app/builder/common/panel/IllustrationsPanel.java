/*
 * Builds a settings panel with one tab that edits the illustration options in the app
 * configuration's feature set and lists the illustration images. When the user changes a checkbox
 * or the width spinner, save runs: it writes four feature values and marks the app definition
 * modified only if the features actually changed. update runs the other way, loading the image
 * table and the controls from the configuration while a pause flag keeps save from writing. The
 * add-image button and the optional placement wizard both end in update, so the table and the
 * controls show the new configuration.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.images.BaseImagePlacementWizard;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ImageChangeListener;
import org.renvaren.app.builder.common.table.ImageTablePane;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.ImageCollections;

/**
 * Illustrations tab.
 */
public class IllustrationsPanel extends BasePanel implements ImageChangeListener 
{
	// ------------------------------------------------
	//  Tab for setting illustrations
	// ------------------------------------------------

	// Illustrations-Images
	private ImageTablePane mIllustrationsTable;
	/**
	 * These controls are created in buildIllustrationsPanel, and all four are assigned in the same
	 * block there, so save and update test only chkIllustrations for null.
	 */
	private JCheckBox chkIllustrations;
	private JCheckBox chkIllustrationsZoom;
	private JCheckBox chkIllustrationsResize;
	private JSpinner spnIllustrationsMaxWidth;
	
	/**
	 * Set by update while it pushes configuration values into the controls; save does nothing
	 * while it is true, so loading values is not written back as a user edit.
	 */
	private boolean mPauseListeners = false;


	/**
	 * Create the panel.
	 */
	public IllustrationsPanel(Settings settings) 
	{
		super(settings);

		// Main panel
		setLayout(new BorderLayout());
		
		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		add(tabs, BorderLayout.CENTER);

		// Tab: Illustrations
		JPanel panelTabIllustrations = buildIllustrationsPanel();
		tabs.addTab(getString("Images_Illustrations"), panelTabIllustrations);

	}
	

	// ------------------------------------------------
	//  Tab for setting illustrations
	// ------------------------------------------------

	private JPanel buildIllustrationsPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		// =====================================================
		//  Top panel
		// =====================================================
		// _____________________________
		// |    INFORMATION PANEL      |  
		// |                           |
		// ----------------------------- 
		// |       BUTTONS PANEL       |
		// -----------------------------
		
		JPanel topPanel = new JPanel(new BorderLayout());

		// ==================================
		// Information panel 
		// ==================================
		JPanel infoPanel = new JPanel();
		{
			FormLayout layout = new FormLayout(
					"6dlu, 12dlu, 36dlu, 70dlu, 40dlu, 6dlu, 30dlu, 100dlu:grow, 12dlu", 
					"12dlu, pref, 3dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu");

			infoPanel.setLayout(layout);

			// Define listeners
			ActionListener actionListener = e -> save();
			ChangeListener changeListener = e -> save();

			// Label, line 1
			JTextComponent lblInfo = buildTextAreaLabel(getString("Images_Illustrations_Info_1"));
			// Constraint strings are column, row, column span, row span: this label starts at
			// column 2 of row 2 and spans seven columns.
			infoPanel.add(lblInfo, "2, 2, 7, 1");

			// Label, line 2
			JTextComponent lblInfo2 = buildTextAreaLabel(getString("Images_Illustrations_Info_2"));
			infoPanel.add(lblInfo2, "2, 4, 7, 1");
			
			// Checkbox: illustrations.show
			chkIllustrations = new JCheckBox(getString("Images_Illustrations_Show"));
			chkIllustrations.addActionListener(actionListener);
			infoPanel.add(chkIllustrations, "3, 6, 6, 1");

			// Checkbox: illustrations.zoom
			chkIllustrationsZoom = new JCheckBox(getString("Images_Illustrations_Zoom"));
			chkIllustrationsZoom.addActionListener(actionListener);
			infoPanel.add(chkIllustrationsZoom, "3, 8, 6, 1");

			// Checkbox: illustrations.resize
			chkIllustrationsResize = new JCheckBox(getString("Images_Illustrations_Resize"), true);
			chkIllustrationsResize.addActionListener(actionListener);
			infoPanel.add(chkIllustrationsResize, "3, 10, 6, 1");

			// Label + spinner: illustrations.resize-width
			JLabel lblMaxWidth = buildLabel(getString("Images_Illustrations_Max_Width"));
			infoPanel.add(lblMaxWidth, "4, 12, 1, 1");

			// Width starts at 480 pixels and is limited to 50 through 1600 in steps of 10; update
			// later replaces the start value with the configured one.
			SpinnerModel modelCode = new SpinnerNumberModel(480, 50, 1600, 10);
			spnIllustrationsMaxWidth = new JSpinner(modelCode);
			infoPanel.add(spnIllustrationsMaxWidth, "5, 12, 1, 1");
			spnIllustrationsMaxWidth.addChangeListener(changeListener);

			JLabel lblPixels = buildLabel(getString("Images_Illustrations_Max_Width_Pixels"));
			infoPanel.add(lblPixels, "7, 12, 1, 1");

			// Add info panel
			topPanel.add(infoPanel, BorderLayout.CENTER);
		}
		
		// ==================================
		// Buttons panel 
		// ==================================
		JPanel buttonsPanel = buildButtonPanel();
		JButton btnAdd = new JButton(getString("Images_Add_Image"));
		// After the table adds images, update reloads the table from the image collections and
		// refreshes the controls.
		btnAdd.addActionListener(e -> { 
			mIllustrationsTable.addImages();
			update();
		});
		buttonsPanel.add(btnAdd);
		
		// The placement import button is added only when the settings report isSab, so the wizard
		// can be launched from this panel only in that case.
		if (getSettings().isSab())
		{		
			JButton btnAddPlacements = new JButton(getString("Image_Placement_Button_Import"));
			btnAddPlacements.addActionListener(e -> launchImagePlacementWizard());
			buttonsPanel.add(btnAddPlacements);
		}
		
		// Add button panel.
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		panel.add(topPanel, BorderLayout.PAGE_START);
		
		// The table is created after the add button, but the button's lambda reads this field only
		// when clicked, and by then it is set.
		mIllustrationsTable = new ImageTablePane(getSettings(), "illustration");
		panel.add(mIllustrationsTable, BorderLayout.CENTER);

		return panel;
	}

	private void launchImagePlacementWizard()
	{
		BaseImagePlacementWizard wizard = getSettings().getObjectBuilder().buildImagePlacementWizard(getRootWindow(), getAppDefinition(), getSettings());
		// The object builder may return no wizard, in which case nothing happens; the result is
		// read right after setVisible returns, and the panel reloads only on success.
		if (wizard != null)
		{
 			wizard.setVisible(true);
 			if (wizard.isSuccessful())
 			{
 				update();
 			}
		}
	}
	
	
	protected void save()
	{
		// Only save the data if we have the AppDefinition object. 
		if ((getAppDefinition() != null) && (!mPauseListeners))
		{
			AppConfig config = getAppDefinition().getAppConfig();
			
			Features features = config.getFeatures();
			// A copy taken before the writes lets the comparison below detect whether any of the
			// four values differ, so an event that changes nothing does not mark the definition
			// modified.
			Features savedFeatures = new Features(features);
			
			if (chkIllustrations != null)
			{
				features.setBooleanValue("show-illustrations", chkIllustrations.isSelected());
				features.setBooleanValue("resize-illustrations", chkIllustrationsResize.isSelected());
				features.setBooleanValue("zoom-illustrations", chkIllustrationsZoom.isSelected());			
				// The spinner's number model was built from int values, so its value is an Integer
				// and the cast holds.
				int maxWidth = (Integer)spnIllustrationsMaxWidth.getValue();
				features.setIntegerValue("resize-illustrations-width", maxWidth);				
			}

			// Mark config as modified (if data changed)
			if (!features.equals(savedFeatures))
			{
				getAppDefinition().setModified();
			}
			
			enableOrDisableControls();
		}
	}


	private void enableOrDisableControls()
	{
		// No controls to enable or disable
	}

	
	@Override
	public void update()
	{
		// Pause first: setting the spinner value notifies its change listener, which calls save.
		mPauseListeners = true;	
		AppConfig config = getAppDefinition().getAppConfig();
		Features features = config.getFeatures();

		// Update the Illustrations table
		updateTable(mIllustrationsTable, "illustration");
		
		// Update the GUI from the AppDefinition data
		if (chkIllustrations != null)
		{
			chkIllustrations.setSelected(features.hasFeature("show-illustrations"));
			chkIllustrationsZoom.setSelected(features.hasFeature("zoom-illustrations"));
			chkIllustrationsResize.setSelected(features.hasFeature("resize-illustrations"));
			spnIllustrationsMaxWidth.setValue(features.getIntegerValue("resize-illustrations-width"));
		}

		mPauseListeners = false;
	}

	
	// ------------------------------------------------
	//  Updating the Images tables
	// ------------------------------------------------

	protected void updateTable(ImageTablePane table, String type)
	{
		if (table != null)
		{
			ImageCollections imgCollections = getImageCollections();
			// The table receives its image list, the app definition and this panel as its change
			// listener before updateTable redraws it from them.
			table.setImages(imgCollections.getImages(type));
			table.setAppDefinition(getAppDefinition());
			table.setImageChangeListener(this);
			table.updateTable();
		}
	}

	
	private ImageCollections getImageCollections()
	{
		return getAppDefinition().getAppConfig().getImageCollections();
	}

	
	@Override
	public void onImagesChanged(String imageType) 
	{

	}
}
