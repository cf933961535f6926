/*
 * A Swing dialog that shows one reading plan's ID, title, description, per-language image and list
 * of days, and in edit mode writes changes back into the plan. The constructor sizes the window,
 * builds three tabs, then fills them from the plan through updateDialog. Switching tabs refreshes
 * the image and the OK button state. In gallery mode the dialog gets a close button, read-only
 * text fields and no browse button, and it loads images from the reader settings' plans folder
 * rather than the library's data folder. On confirm, the edited ID, title and description are
 * stored in the plan, and the whole plan is written as text lines to its file under the library's
 * "plans" data folder.
 */
package org.renvaren.app.builder.common.reader.plans;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.InterfaceLanguages;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanDay;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.plans.PlanWriter;

public class PlanDialog extends BaseDialog {

	/**
	 * Used by updateImagePanelSize to reserve a margin and keep a 16:9 image box; for example, a
	 * 340 px wide panel gives a 320 px wide box and 320 * 9 / 16 = 180 px height.
	 */
	private static final int IMAGE_PANEL_MARGIN = 20;
	private static final int PLAN_IMAGE_ASPECT_WIDTH = 16;
	private static final int PLAN_IMAGE_ASPECT_HEIGHT = 9;

	private final AppLibrary mLibrary;
	private final Plan mPlan;
	private final JTabbedPane mTabs;
	/**
	 * Set once in the constructor; true switches the dialog to read-only viewing, which changes
	 * the buttons, the editability of the fields and the folder images are loaded from.
	 */
	private final boolean mGallery;

	private JTextField txtId;
	private JTextField txtTitle;
	private JTextArea txtDescription;
	private ImagePanel pnlPicturePanel;
	private JComboBox<String> cbxImageLanguage;
	/**
	 * Kept parallel to the items of cbxImageLanguage, so a combo index is also an index into this
	 * list. Entry 0 is "" for the default image, followed by the codes of enabled interface
	 * languages in the order their labels were added.
	 */
	private final List<String> mImageLanguages = new ArrayList<String>();
	private JLabel lblThumbnailDimensionsTitle;
	private JLabel lblThumbnailDimensions;
	private JLabel lblThumbnailFileSizeTitle;
	private JLabel lblThumbnailFileSize;

	private AppBuilderTable mTable;
	private DefaultTableModel mModel;

	private DefaultTableCellRenderer mCenterRenderer;

	/**
	 * The given plan is edited in place: translation dialogs and confirm write straight into it,
	 * and confirm also saves it to disk.
	 */
	public PlanDialog(Window parent, AppLibrary library, Settings settings, Plan plan, boolean isGallery) {
		super(parent, getTitle(plan));
		setSettings(settings);
		mLibrary = library;
		mPlan = plan;
		mGallery = isGallery;

		// Dialog units are converted to pixels so the size follows the font, and the larger of
		// that and the per-OS minimum is used; if 420 dialog units came to 630 px on Windows, the
		// width would be max(600, 630) = 630.
		Dimension min = (OsUtils.isWindows() ? new Dimension(600, 450) : new Dimension(700, 400));
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int height = Math.max(min.height, unitConverter.dialogUnitYAsPixel(300, this));
		int width = Math.max(min.width, unitConverter.dialogUnitXAsPixel(420, this));
		setSize(width, height);
		setLocationRelativeTo(parent);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
		setContentPane(mainPanel);

		mTabs = new JTabbedPane();
		// The tabs create every text field, label and the days table, so they must be built before
		// the listener below or updateDialog touches them.
		buildTabs();
		mainPanel.add(mTabs, BorderLayout.CENTER);
		// Registered after all tabs are added, so the selection change that JTabbedPane fires when
		// its first tab is added does not reach this listener.
		mTabs.addChangeListener(e -> {
			updateImage();
			enableDisableControls();
		});

		// In gallery mode there is no OK button; enableDisableControls copes with getOkButton
		// returning null.
		JPanel buttonPanel = isGallery() ? buildCloseButtonPanel() : buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		updateDialog();
	}

	/**
	 * Title and description are shown in the current interface language, falling back to the
	 * default or first translation. Since this is also called after a translations dialog
	 * succeeds, any unconfirmed typing in the ID, title and description fields is replaced by the
	 * plan's current values.
	 */
	private void updateDialog() {
		if (mPlan != null) {
			txtId.setText(mPlan.getId());

			String lang = getSettings().getInterfaceLanguage();
			txtTitle.setText(mPlan.getTitle().getStringForLanguageOrDefaultOrFirst(lang));
			setTextInTextArea(txtDescription, mPlan.getDescription().getStringForLanguageOrDefaultOrFirst(lang));

			updateImage();
			updateDaysTable();

		}
	}

	private void buildTabs() {
		JPanel tabTitle = buildTitleTab();
		mTabs.addTab(getString("Plan_Tab_Title"), tabTitle);

		JPanel tabImage = buildImageTab();
		mTabs.addTab(getString("Plan_Tab_Image"), tabImage);

		JPanel tabDays = buildDaysTab();
		mTabs.addTab(getString("Plan_Tab_Days"), tabDays);

	}

	/**
	 * Runs on every edit of the ID or title field and on every tab change. OK is enabled only when
	 * both trimmed values are non-blank, so an ID of "   " disables it. Editability is reapplied
	 * on each call.
	 */
	private void enableDisableControls() {
		String id = txtId.getText().trim();
		String title = txtTitle.getText().trim();

		boolean allowOK = StringUtils.isNotBlank(id) && StringUtils.isNotBlank(title);

		JButton buttonOK = getOkButton();
		if (buttonOK != null) {
			buttonOK.setEnabled(allowOK);
		}
		txtId.setEditable(!isGallery());
		txtTitle.setEditable(!isGallery());
		txtDescription.setEditable(!isGallery());
	}

	private JPanel buildTitleTab() {
		JPanel panel = new JPanel();
		// JGoodies constraints below read "column, row, column span, row span", so "2, 2, 7, 1"
		// spans columns 2 through 8 in a single row.
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 6dlu, 50dlu, 80dlu, 6dlu:grow, 6dlu, 80dlu, 12dlu",
				"12dlu, 12dlu, 0dlu, pref, 4dlu, 15dlu, 6dlu, 12dlu, 0dlu, pref, 4dlu, 15dlu, 6dlu, 12dlu, 0dlu, pref, 4dlu, 15dlu, 15dlu, 6dlu:grow");
		panel.setLayout(layout);
		// One listener is shared by the ID and title documents; the description has none, so its
		// contents never affect whether OK is enabled.
		SimpleDocumentListener listener = e -> enableDisableControls();

		JLabel lbl = buildBoldLabel(getString("Plan_ID"));
		panel.add(lbl, "2, 2, 7, 1");

		lbl = buildMultiLineLabel(getString("Plan_ID_Info"));
		panel.add(lbl, "2, 4, 7, 1");

		txtId = new JTextField();
		panel.add(txtId, "4, 6, 2, 1");
		txtId.getDocument().addDocumentListener(listener);

		lbl = buildBoldLabel(getString("Plan_Title"));
		panel.add(lbl, "2, 8, 7, 1");

		lbl = buildMultiLineLabel(getString("Plan_Title_Info"));
		panel.add(lbl, "2, 10, 7, 1");

		txtTitle = new JTextField();
		panel.add(txtTitle, "4, 12, 2, 1");
		txtTitle.getDocument().addDocumentListener(listener);

		JButton btnTitleTranslations = new JButton(getString("Button_Translations"));
		panel.add(btnTitleTranslations, "8, 12, 1, 1");
		btnTitleTranslations.addActionListener(e -> {
			showTitleTranslations();
		});

		lbl = buildBoldLabel(getString("Plan_Description"));
		panel.add(lbl, "2, 14, 7, 1");

		lbl = buildMultiLineLabel(getString("Plan_Description_Info"));
		panel.add(lbl, "2, 16, 7, 1");

		txtDescription = buildTextArea(null);
		JScrollPane scrollPane = new JScrollPane(txtDescription);
		panel.add(scrollPane, "4, 18, 3, 3");

		JButton btnDescriptionTranslations = new JButton(getString("Button_Translations"));
		panel.add(btnDescriptionTranslations, "8, 18, 1, 1");
		btnDescriptionTranslations.addActionListener(e -> {
			showDescriptionTranslations();
		});

		return panel;
	}

	private void showTitleTranslations() {
		// The plan's own title object is handed to the translations dialog, so changes made there
		// are already in the plan; on success the fields are reloaded from it.
		TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), mPlan.getTitle(), "Plan_Title", getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateDialog();
		}
	}

	private void showDescriptionTranslations() {
		TranslationsDialog dlg =
				new TranslationsDialog(getRootWindow(), mPlan.getDescription(), "Plan_Description", getSettings(), true);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateDialog();
		}
	}

	private JPanel buildImageTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(
				new EmptyBorder(0, dialogUnitXToPixels(6), dialogUnitYToPixels(3), dialogUnitXToPixels(6)));

		JPanel infoPanel = new JPanel();
		// The language combo exists only when more than one interface language is enabled.
		// Otherwise cbxImageLanguage stays null, getSelectedImageLanguage returns "" and only the
		// default image is shown and edited.
		boolean multipleLanguages = hasMultipleInterfaceLanguages();
		String rows = multipleLanguages ? "12dlu, pref, 6dlu, pref, 12dlu" : "12dlu, pref, 12dlu";
		FormLayout layout = new FormLayout("10dlu:grow, 12dlu", rows);
		infoPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Plan_Image_Info"));
		infoPanel.add(lbl, "1, 2, 1, 1");

		if (multipleLanguages) {
			cbxImageLanguage = new JComboBox<String>();
			populateImageLanguageCombo();
			cbxImageLanguage.addActionListener(e -> {
				updateImage();
			});
			infoPanel.add(cbxImageLanguage, "1, 4, 1, 1");
		}

		panel.add(infoPanel, BorderLayout.NORTH);

		pnlPicturePanel = new ImagePanel(getSettings());
		pnlPicturePanel.setUsingCache(false);
		pnlPicturePanel.setAllowEnlargeImage(false);
		pnlPicturePanel.setFixedBorders(true);
		pnlPicturePanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		pnlPicturePanel.setBorder(
				new EmptyBorder(0, dialogUnitXToPixels(6), dialogUnitYToPixels(3), dialogUnitXToPixels(6)));
		// A double click with the left button opens the selected image in a separate viewer.
		pnlPicturePanel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					viewImage();
				}
			}
		});

		JPanel rightPanel = new JPanel();
		rightPanel.setBorder(new EmptyBorder(0, 3, 6, 6));
		layout = new FormLayout("6dlu, 120dlu, 6dlu", "8dlu, 15dlu, 20dlu, 12dlu, 0dlu, 12dlu, 10dlu, 12dlu, 0dlu, 12dlu");
		rightPanel.setLayout(layout);

		// Without the browse button a gallery user has no way to replace the image.
		if (!isGallery()) {
			JButton btnSelectFile = new JButton();
			btnSelectFile.setText(getString("Button_Browse"));
			btnSelectFile.addActionListener(e -> {
				selectImageFile();
			});
			rightPanel.add(btnSelectFile, "2, 2, 1, 1");
		}

		lblThumbnailDimensionsTitle = buildBoldLabel(getString("Dimensions"));
		rightPanel.add(lblThumbnailDimensionsTitle, "2, 4, 1, 1");

		lblThumbnailDimensions = buildLabel("");
		rightPanel.add(lblThumbnailDimensions, "2, 6, 1, 1");

		lblThumbnailFileSizeTitle = buildBoldLabel(getString("File_Size"));
		rightPanel.add(lblThumbnailFileSizeTitle, "2, 8, 1, 1");

		lblThumbnailFileSize = buildLabel("");
		rightPanel.add(lblThumbnailFileSize, "2, 10, 1, 1");

		panel.add(pnlPicturePanel, BorderLayout.CENTER);
		panel.add(rightPanel, BorderLayout.EAST);
		return panel;
	}

	/**
	 * Counts enabled interface languages and returns true as soon as a second one is found; zero
	 * or one enabled gives false.
	 */
	private boolean hasMultipleInterfaceLanguages() {
		int count = 0;
		for (WritingSystem ws : getLibrary().getConfig().getInterfaceLanguages()) {
			if (ws.isEnabled()) {
				if (++count > 1) {
					return true;
				}
			}
		}
		return false;
	}

	private void populateImageLanguageCombo() {
		// Both the list and the combo are cleared together so their indexes stay aligned.
		mImageLanguages.clear();
		cbxImageLanguage.removeAllItems();
		// The default-image entry always comes first, with an empty code, which getSelectedImage
		// treats as the plan's default image.
		addImageLanguageComboItem("", getString("Plan_Image_Default"));

		InterfaceLanguages languages = getLibrary().getConfig().getInterfaceLanguages();
		for (WritingSystem ws : languages) {
			if (ws.isEnabled()) {
				String languageName = ws.getNameToDisplay(getSettings().getInterfaceLanguage());
				// A language with no display name in the current interface language is labelled by
				// its code.
				if (StringUtils.isBlank(languageName)) {
					languageName = ws.getCode();
				}
				addImageLanguageComboItem(ws.getCode(), StringUtils.format(getString("Plan_Image_For_Interface_Language"), languageName));
			}
		}
	}

	private void addImageLanguageComboItem(String language, String label) {
		mImageLanguages.add(language);
		cbxImageLanguage.addItem(label);
	}

	/**
	 * Starts in the folder last remembered under the "images" key, or in the chooser's default
	 * folder when that one no longer exists. Only jpg, jpeg and png files can be picked because
	 * the all-files filter is removed. On approval the chosen folder is remembered, the file is
	 * copied into the plans data folder and the preview is refreshed.
	 */
	private void selectImageFile() {
		String startDir = getSettings().getDefaultFolder("images");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		String title = getString("Plan_Select_Image");
		fileChooser.setDialogTitle(title);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Images (*.jpg, *.png)", "jpg", "jpeg", "png");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);

		// add image preview
		DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());

		// open file chooser dialog
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));
			File file = fileChooser.getSelectedFile();
			if (file != null) {
				String srcFilename = file.getPath();
				changeImageFilename(srcFilename);
				updateImage();
			}
		}
	}

	/**
	 * Works on the image entry of the currently selected language, created through getOrAddImage
	 * if needed. Cached thumbnails for both the old and the new name are removed, the stored
	 * dimensions are reset to 0 x 0, and the file is copied under its bare name; for example,
	 * "/home/u/pic.png" becomes "pic.png" in the plan and is copied to the data folder's
	 * plans/pic.png.
	 */
	private void changeImageFilename(String srcFilename) {
		// Delete the thumbnails for both the previous and the new image filename
		String imgFilename = FileUtils.filenameWithoutPath(srcFilename);
		String destFilename = FileUtils.fileSep(getPlansDataFolder(), imgFilename);
		Image image = getSelectedImageForEditing();
		FileManager.deleteThumbnailImagesForFilename(image.getFilename(), getLibrary().getPackageName(), "");
		FileManager.deleteThumbnailImagesForFilename(imgFilename, getLibrary().getPackageName(), "");
		image.setFilename(imgFilename);
		image.setDimensions(0, 0);
		// Copy new file to destination
		FileUtils.copy(srcFilename, destFilename);
	}

	/**
	 * A null image falls back to an empty filename. When the resolved file is missing, the preview
	 * is blanked and the dimension and size rows are hidden. The panel is resized before each load
	 * or blank so the default box matches the panel's current width.
	 */
	private void updateImage() {
		Image image = getSelectedImage();
		String imgFilename = (image != null) ? image.getFilename() : "";
		String fullFilename = getFullImageFilename(imgFilename);
		if (FileUtils.fileExists(fullFilename)) {
			String dims = ImageUtils.getImageDimensionsAsString(fullFilename);
			lblThumbnailDimensions.setText(dims);
			lblThumbnailDimensionsTitle.setVisible(StringUtils.isNotBlank(dims));
			// A size of zero yields an empty string, which also hides the "File size" title.
			int fileSize = (int) FileUtils.getFileSize(fullFilename);
			String sizeStr = (fileSize > 0) ? StringUtils.getFileSizeAsString(fileSize) : "";
			lblThumbnailFileSize.setText(sizeStr);
			lblThumbnailFileSizeTitle.setVisible(StringUtils.isNotBlank(sizeStr));
			updateImagePanelSize();
			pnlPicturePanel.updateImage(fullFilename, getLibrary());
		} else {
			updateImagePanelSize();
			pnlPicturePanel.blankImage();
			lblThumbnailDimensionsTitle.setVisible(false);
			lblThumbnailDimensions.setText("");
			lblThumbnailFileSizeTitle.setVisible(false);
			lblThumbnailFileSize.setText("");
		}
	}

	/**
	 * A blank language means the plan's default image; for any other code the result may be null,
	 * which updateImage and viewImage both check.
	 */
	private Image getSelectedImage() {
		String language = getSelectedImageLanguage();

		return StringUtils.isBlank(language) ? mPlan.getImage() : mPlan.getImage(language);
	}

	private Image getSelectedImageForEditing() {
		// Unlike getSelectedImage this goes through getOrAddImage, and changeImageFilename uses
		// its result without a null check.
		return mPlan.getOrAddImage(getSelectedImageLanguage());
	}

	private String getSelectedImageLanguage() {
		String language = "";
		// Yields -1 when there is no combo or nothing is selected; the range check below then
		// leaves the language as "", meaning the default image.
		int index = (cbxImageLanguage != null) ? cbxImageLanguage.getSelectedIndex() : -1;
		if (index >= 0 && index < mImageLanguages.size()) {
			language = mImageLanguages.get(index);
		}

		return language;
	}

	private void updateImagePanelSize() {
		int width = pnlPicturePanel.getWidth();
		// Before the panel has been laid out its width is 0, so nothing is set until a later call
		// sees a width above the margin.
		if (width > IMAGE_PANEL_MARGIN) {
			int imageWidth = width - IMAGE_PANEL_MARGIN;
			int imageHeight = imageWidth * PLAN_IMAGE_ASPECT_HEIGHT / PLAN_IMAGE_ASPECT_WIDTH;
			pnlPicturePanel.setMaxHeight(imageHeight);
			pnlPicturePanel.setDefaultImageWidth(imageWidth);
			pnlPicturePanel.setDefaultImageHeight(imageHeight);
		}
	}

	private String getFullImageFilename(String imageFilename) {
		// Gallery mode casts the settings to CommonReaderSettings to reach its plans folder, so
		// gallery use needs settings of that type; edit mode uses the library's data folder.
		String imagesDir = isGallery() ? ((CommonReaderSettings) getSettings()).getPlansDir() : getPlansDataFolder();
		return FileUtils.fileSep(imagesDir, imageFilename);
	}

	private String getPlansDataFolder() {
		return FileUtils.fileSep(getLibrary().getDataDir(), "plans");
	}

	private void viewImage() {
		Image image = getSelectedImage();
		if (image != null && image.hasFilename()) {
			String fullFilename = getFullImageFilename(image.getFilename());
			if (FileUtils.fileExists(fullFilename)) {
				// size the viewer to the parent window
				Dimension dim = new Dimension(getParent().getWidth(), getParent().getHeight());

				ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getLibrary(), fullFilename, getSettings(), dim);
				dlg.setVisible(true);
			}
		}
	}

	private AppLibrary getLibrary() {
		return mLibrary;
	}

	private JPanel buildDaysTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel(new BorderLayout());
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu", "12dlu, pref");
		infoPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Plan_Days_Info"));
		infoPanel.add(lbl, "2, 2, 3, 1");
		topPanel.add(infoPanel, BorderLayout.CENTER);

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBorder(new EmptyBorder(6, 6, 0, 6));
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));

		topPanel.add(buttonsPanel, BorderLayout.PAGE_END);

		panel.add(topPanel, BorderLayout.PAGE_START);

		// Every cell is read-only; the table only displays the plan's days.
		mModel = new DefaultTableModel(getColumnNames(), 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		JScrollPane daysScrollPane = buildDaysTable(mModel);
		panel.add(daysScrollPane, BorderLayout.CENTER);

		return panel;
	}

	private JScrollPane buildDaysTable(DefaultTableModel model) {
		// The center renderer must exist before updateDaysTableColumns runs, since that method
		// installs it on column 0.
		mTable = new AppBuilderTable(model, getSettings());

		final JScrollPane scrollPane = new JScrollPane(mTable);
		scrollPane.setBorder(SwingUtils.createLineBorderWithPadding(0, 6, 3, 6, Color.LIGHT_GRAY));

		mCenterRenderer = new DefaultTableCellRenderer();
		mCenterRenderer.setHorizontalAlignment(JLabel.CENTER);

		updateDaysTableColumns();

		mTable.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				JTable table = (JTable) me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				if (row >= 0) {
					if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
					}
				}
			}

		});

		InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});

		// Binding Enter to "edit" in this input map replaces JTable's default Enter handling of
		// moving the selection to the next row.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});

		return scrollPane;
	}

	private void updateDaysTableColumns() {
		// Resetting the identifiers rebuilds the table columns, so the renderer and preferred
		// widths are set again after it; the code expects exactly the two columns from
		// getColumnNames.
		String[] columnNames = getColumnNames();
		mModel.setColumnIdentifiers(columnNames);
		mTable.getColumnModel().getColumn(0).setCellRenderer(mCenterRenderer);
		mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(20));
		mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(200));
	}

	private String[] getColumnNames() {
		String[] columnNames = new String[2];
		columnNames[0] = getString("Plan_Day");
		columnNames[1] = getString("Plan_References");
		return columnNames;
	}

	/**
	 * Clears the model and adds one row per day: the day value, then the USFM reference strings of
	 * the day's items joined with "; ". Every dot in the joined text becomes a space, so "A.1"
	 * turns into "A 1". Row heights are recalculated afterwards because reference lists can vary
	 * in height.
	 */
	public void updateDaysTable() {
		mModel.setNumRows(0);
		for (PlanDay day : mPlan.getDays()) {
			Object[] obj = new Object[2];
			obj[0] = day.getDay();

			StringBuilder sb = new StringBuilder();
			for (PlanItem planItem : day.getItems()) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				if (planItem.hasReference()) {
					sb.append(planItem.getReference().getUsfmReferenceString());
				}
			}
			obj[1] = sb.toString().replace(".", " ");

			mModel.addRow(obj);
		}

		TableUtils.updateRowHeights(mTable);
	}

	private static String getTitle(Plan plan) {
		// The window title is the same localized string for every plan.
		return StringManager.INSTANCE.getString("Plan_Dialog_Title");
	}

	@Override
	protected void confirm() {
		// Marked successful before saving, so callers checking success see true once this runs.
		mSuccess = true;
		String lang = getSettings().getInterfaceLanguage();

		String id = txtId.getText().trim();
		mPlan.setId(id);

		String title = txtTitle.getText().trim();
		// When the plan already has a title translation for the current interface language, only
		// that translation is changed; otherwise setTitle is used instead. The description follows
		// the same rule below.
		if (mPlan.getTitle().hasTranslation(lang)) {
			mPlan.getTitle().addOrModify(lang, title);
		} else {
			mPlan.setTitle(title);
		}

		String description = SwingUtils.getTextFromTextArea(txtDescription, true);
		if (mPlan.getDescription().hasTranslation(lang)) {
			mPlan.getDescription().addOrModify(lang, description);
		} else {
			mPlan.setDescription(description);
		}

		// The whole plan is turned into text lines and written to its own filename in the
		// library's plans data folder before the dialog hides.
		PlanWriter planWriter = new PlanWriter();
		List<String> lines = planWriter.getPlanAsStringList(mPlan);
		String fullPlanFilename = FileUtils.fileSep(getPlansDataFolder(), mPlan.getPlanFilename());
		FileUtils.writeToFile(lines, fullPlanFilename);
		setVisible(false);
	}

	/**
	 * Public so code outside this class can tell whether the dialog was opened read-only.
	 */
	public boolean isGallery() {
		return mGallery;
	}

}
