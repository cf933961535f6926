/*
 * Wizard page where the user picks either a font group from a combo box or one or more TrueType
 * files, typed in or chosen in a file dialog. It shows a rendered sample of the chosen font and
 * fills the shared FontDetails with Font entries. Every radio, combo or text change runs save.
 * Here save only redraws the preview and sets which controls are enabled. The Font entries
 * themselves are rebuilt by updateFontInfo when the user moves back or next. The preview font is
 * loaded from a copy placed in a temporary fonts folder.
 */
package org.renvaren.app.builder.common.dialog.fonts;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.components.FontComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AddFontFilePage extends BaseWizardPage {

	/**
	 * Shared with the wizard and the family name page; this page reads its family name and refills
	 * its Fonts list.
	 */
	private final FontDetails mFontDetails;
	private final JRadioButton radCommon;
	private final JRadioButton radCustom;
	private final JTextField txtFont;
	private final FontComboBox cbxFont;
	private final JCheckBox chkFontSubsets;
	private final JButton btnSelectFont;
	private final JLabel mImage;
	private final JPanel mRightPanel;

	public AddFontFilePage(AppDefinition app, Settings settings, FontDetails fonts) {
		super(settings);
		mFontDetails = fonts;
		// Both listeners refresh the wizard's navigation state and then, through save, redraw the
		// preview and re-enable controls.
		ActionListener actionListener = e -> {
			notifyPageContentsChanged();
			save();
		};
		SimpleDocumentListener listener = e -> {
			notifyPageContentsChanged();
			save();
		};

		setLayout(new BorderLayout());
		JPanel topPanel = new JPanel();
		FormLayout topLayout = new FormLayout("12dlu, 50dlu:grow, 6dlu", "20dlu, pref");
		topPanel.setLayout(topLayout);
		add(topPanel, BorderLayout.NORTH);

		JLabel lblFontsInfo = buildMultiLineLabel(getString("Fonts_Specify_Info"));
		topPanel.add(lblFontsInfo, "2, 2, 1, 1");

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		add(bottomPanel, BorderLayout.CENTER);

		JPanel leftPanel = new JPanel();
		FormLayout leftLayout = new FormLayout(
				"12dlu, 6dlu, 20dlu, 90dlu, 70dlu, 15dlu,",
				"8dlu, 15dlu, 15dlu, 2dlu, 15dlu, 16dlu, 15dlu, 15dlu, 4dlu, 15dlu");
		leftPanel.setLayout(leftLayout);
		bottomPanel.add(leftPanel, BorderLayout.WEST);

		radCommon = new JRadioButton(getString("Fonts_Select_Common_Font"), true); //$NON-NLS-1$
		radCommon.addActionListener(actionListener);
		leftPanel.add(radCommon, "3, 2, 4, 1");

		cbxFont = new FontComboBox(getSettings());
		leftPanel.add(cbxFont, "4, 3, 2, 1");
		String defaultFont = settings.getDefaultFontFamily();
		cbxFont.setSelectedFontName(defaultFont);
		cbxFont.addActionListener(actionListener);

		chkFontSubsets = new JCheckBox(getString("Fonts_Show_Subsets")); //$NON-NLS-1$
		// Only switches what the combo lists; it does not redraw the preview or notify the wizard.
		chkFontSubsets.addActionListener(e -> {
			cbxFont.setSubsets(chkFontSubsets.isSelected());
		});
		leftPanel.add(chkFontSubsets, "4, 5, 3, 1");

		radCustom = new JRadioButton(getString("Fonts_Specify_Font_File"), false); //$NON-NLS-1$
		radCustom.addActionListener(actionListener);
		leftPanel.add(radCustom, "3, 7, 4, 1");

		txtFont = new JTextField();
		leftPanel.add(txtFont, "4, 8, 2, 1");
		txtFont.getDocument().addDocumentListener(listener);

		btnSelectFont = new JButton(getString("Fonts_Select_Font_Button")); //$NON-NLS-1$
		leftPanel.add(btnSelectFont, "5, 10, 1, 1");
		btnSelectFont.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectFontFile();
			}
		});

		// Grouping makes the two radio buttons mutually exclusive, so one branch of updateFontInfo
		// and getSelectedFont applies.
		ButtonGroup fontGroup = new ButtonGroup();
		fontGroup.add(radCommon);
		fontGroup.add(radCustom);

		mRightPanel = new JPanel();
		mRightPanel.setLayout(new BorderLayout());
		// The 6 + 12 pixel insets on each axis are the 18 subtracted from the panel size in
		// updateSampleTextImage.
		mRightPanel.setBorder(new EmptyBorder(12, 6, 6, 12));
		bottomPanel.add(mRightPanel, BorderLayout.CENTER);

		mImage = new JLabel("");
		mRightPanel.add(mImage, BorderLayout.CENTER);
		mImage.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		// The right panel has not been laid out yet, so its size is zero and no image is drawn;
		// the preview first appears on a later update or save.
		updateSampleTextImage();
		enableOrDisableControls();
	}

	@Override
	public void initialise()
	{
	}

	@Override
	public String getPageTitle() {
		return getString("Fonts_Add_Font_File_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Fonts_Add_Font_File_Page_Subtitle");
	}

	@Override
	public boolean canNext() {
		// A common font can always proceed, even if no group matches; the custom choice needs some
		// non-blank text, not necessarily an existing file.
		return radCommon.isSelected() || StringUtils.isNotBlank(txtFont.getText());
	}

	@Override
	public void save() {
		updateSampleTextImage();
		enableOrDisableControls();
	}

	@Override
	public void update() {
		super.update();
		updateSampleTextImage();
	}

	private void updateSampleTextImage() {
		// Guards against a call made before the constructor has created these components.
		if (mRightPanel == null || mImage == null) {
			return;
		}
		// Subtracts the panel's border insets (12 + 6 on each axis), so a 300 by 200 panel gives a
		// 282 by 182 image; before layout both are zero or negative and the preview is left
		// unchanged.
		int imgWidth = mRightPanel.getWidth() - 18;
		int imgHeight = mRightPanel.getHeight() - 18;
		if (imgWidth > 0 && imgHeight > 0) {
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(imgWidth, imgHeight, java.awt.image.BufferedImage.TYPE_INT_RGB);
			drawTextOnImage(img, getSampleText(), getSelectedFont());
			javax.swing.ImageIcon icon = new ImageIcon(img);
			mImage.setIcon(icon);
		}
	}

	private void enableOrDisableControls() {
		// Only the controls of the selected option stay editable.
		cbxFont.setEnabled(radCommon.isSelected());

		btnSelectFont.setEnabled(radCustom.isSelected());
		txtFont.setEnabled(radCustom.isSelected());
	}

	public void selectFontFile() {

		String startDir;
		// Starts in the last folder used for fonts, falling back to an empty path when that folder
		// no longer exists.
		startDir = getSettings().getDefaultFolder("fonts");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new java.io.File(startDir));
		fileChooser.setDialogTitle(getString("Fonts_Select_Font_File")); //$NON-NLS-1$
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Fonts_Truetype_Fonts") + " (*.ttf)", "ttf"); //$NON-NLS-1$ //$NON-NLS-2$
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		// The .ttf filter is preselected, but the all-files filter stays available.
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.setMultiSelectionEnabled(true);

		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Remembers the folder for the next dialog.
			getSettings().setDefaultFolder("fonts",
					fileChooser.getCurrentDirectory().getPath());
			String selectedFilenames = "";
			File[] selectedFiles = fileChooser.getSelectedFiles();
			// One file is stored as a bare path; several are each quoted and space-separated, e.g.
			// "a.ttf" "b.ttf", which is the form updateFontInfo and getSelectedFont detect by the
			// presence of a quote character.
			if (selectedFiles.length == 1) {
				selectedFilenames = selectedFiles[0].getPath();
			} else {
				for (File file : fileChooser.getSelectedFiles()) {
					if (StringUtils.isNotBlank(selectedFilenames)) {
						selectedFilenames += " ";
					}
					selectedFilenames += "\"" + file.getPath() + "\"";
				}
			}
			// Setting the text fires the document listener, so the wizard is notified; the preview
			// is redrawn again below once the custom option is selected.
			txtFont.setText(selectedFilenames);
			radCustom.setSelected(true);

			updateSampleTextImage();
		}

	}

	private FontGroup getSelectedFontGroup() {
		// The combo item is a display name and is mapped back to a group; callers treat a null
		// group as no selection.
		String fontGroup = (String) cbxFont.getSelectedItem();
		return getSettings().getFontGroups().getFromDisplayName(fontGroup);
	}

	@Override
	protected boolean onBackButtonClick() {
		// Back and next both rebuild the list, so it matches the page whichever way the user
		// leaves it.
		updateFontInfo();
		return true;
	}

	@Override
	protected boolean onNextButtonClick() {
		updateFontInfo();
		return true;
	}

	public void updateFontInfo() {
		Fonts fonts = mFontDetails.getFonts();
		// Clearing first lets the page be left repeatedly without piling up duplicate entries.
		fonts.clear();

		FontFileManager ffMgr = new FontFileManager(getAppDefinition(), getSettings());

		if (radCommon.isSelected())
		{
			// Use Common Font
			FontGroup group = getSelectedFontGroup();
			if (group != null) {
				ffMgr.addKnownFontGroup(fonts, group, mFontDetails.getFamilyName());
			}
		}
		else if (txtFont.getText().contains("\"")) {
			// Each non-greedy match takes the text between one pair of quotes, so every selected
			// path is added in order.
			Pattern pattern = Pattern.compile("\"(.+?)\"");
			java.util.regex.Matcher m = pattern.matcher(txtFont.getText());
			while (m.find()) {
				String filename = m.group(1).trim();
				Font font = ffMgr.addFontFile(fonts, filename);
				// A file the manager cannot add is skipped; each added font is renamed to the
				// family chosen on the earlier page.
				if (font != null) {
					font.setFamily(mFontDetails.getFamilyName());
				}
			}
		}
		else {
			// Without quotes the whole text is one path, which may contain spaces.
			String filename = txtFont.getText().trim();
			Font font = ffMgr.addFontFile(fonts, filename);
			if (font != null) {
				font.setFamily(mFontDetails.getFamilyName());
			}
		}
	}


	protected void drawTextOnImage(java.awt.image.BufferedImage image, String text, java.awt.Font font) {
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(font);
		g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		// Text wraps 40 pixels short of the right edge and stops 10 pixels above the bottom,
		// starting at x 15 with the first baseline at y 30.
		drawStringMultiLine(g, text, image.getWidth()-40, image.getHeight()-10, 15, 30);
	}

	protected void drawStringMultiLine(java.awt.Graphics2D g, String text, int lineWidth, int maxHeight, int x, int y) {
		java.awt.FontMetrics m = g.getFontMetrics();
		int lineHeight = m.getHeight();

		// Text that fits is drawn on one line; otherwise words are packed greedily.
		if (m.stringWidth(text) < lineWidth) {
			g.drawString(text, x, y);
		} else {
			String[] words = text.split(" ");
			String currentLine = words[0];
			// The loop also stops once the baseline reaches maxHeight, dropping any remaining
			// words.
			for (int i = 1; i < words.length && y < maxHeight; i++) {
				if (m.stringWidth(currentLine + words[i]) < lineWidth) {
					currentLine += " " + words[i];
				} else {
					// When a word does not fit, the line built so far is drawn and the word starts
					// the next line, one font height lower.
					g.drawString(currentLine, x, y);
					y += lineHeight;
					currentLine = words[i];
				}
			}

			// Draws the last partial line only if there is room for it.
			if (y < maxHeight && !currentLine.trim().isEmpty()) {
				g.drawString(currentLine, x, y);
			}
		}
	}

	protected int getFontSize(int pt) {
		int pixelPerInch = Toolkit.getDefaultToolkit().getScreenResolution();
		// Scales points by screen DPI relative to 96, e.g. 17 pt at 144 DPI gives 25 pixels and at
		// 96 DPI stays 17.
		return (int)(pt * (pixelPerInch / 96.0));
	}

	public java.awt.Font getSelectedFont() {
		java.awt.Font font = null;
		String fontFilename = null;
		if (radCommon.isSelected()) {
			// This looks up the group by display name, as updateFontInfo does for the same combo
			// item.
			FontGroup group = getSelectedFontGroup();
			if (group != null) {
				// Previews a common group with its first font's file, resolved against the font
				// source folder.
				fontFilename = group.getFonts().getFirst().getFilename();
				fontFilename = FileUtils.fileSep(getSettings().getFontSourceDir(), fontFilename);
			}
		}
		else if (txtFont.getText().contains("\"")) {
			Pattern pattern = Pattern.compile("\"(.+?)\"");
			java.util.regex.Matcher m = pattern.matcher(txtFont.getText());
			// For several quoted files only the first is previewed.
			if (m.find()) {
				fontFilename = m.group(1).trim();
			}
		}
		else {
			fontFilename = txtFont.getText().trim();
		}

		// A missing file leaves the font null.
		if (FileUtils.fileExists(fontFilename)) {
			// Any exception from copying or parsing is swallowed, so the method returns null
			// instead of failing.
			try {
				String tempFontsDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "fonts");
				FileUtils.makeDirectories(tempFontsDir);
				// The font is loaded from a copy in the temporary fonts folder; an existing copy
				// with the same name is reused rather than overwritten.
				String destFilename = FileUtils.fileSep(tempFontsDir, FileUtils.filenameWithoutPath(fontFilename));
				if (!FileUtils.fileExists(destFilename)) {
					FileUtils.copy(fontFilename, destFilename);
				}
				int fontSize = getFontSize(17);
				font = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new java.io.File(destFilename)).deriveFont((float)fontSize);
			}
			catch (Exception e) {
			}
		}
		return font;
	}

	private String getSampleText() {
		return "Sample Text"; //$NON-NLS-1$
	}
}
