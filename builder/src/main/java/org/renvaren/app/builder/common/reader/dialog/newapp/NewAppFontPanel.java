/*
 * Provides a wizard page where the user picks the app's font, either from a combo box of known
 * font groups or by browsing for one or more TrueType files. It previews the choice by drawing
 * sample text from the first chapter of the first book into an image. Both radio buttons and the
 * combo box call save(), which redraws the preview and enables only the selected option's
 * controls. getSelectedFont turns the current choice into a file path, copies that file to a temp
 * fonts folder and loads it. When the page is left by Back or Next, updateFontInfo clears the
 * library config's font list and refills it from the current choice.
 */
package org.renvaren.app.builder.common.reader.dialog.newapp;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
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
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ScriptUtils;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.FontGroups;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.media.LabeledPhrases;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;

public class NewAppFontPanel extends BaseWizardPage {
	private final JRadioButton radCommon;
	private final JRadioButton radCustom;
	private final JTextField txtFont;
	private final FontComboBox cbxFont;
	private final JButton btnSelectFont;
	private final JLabel mImage;
	private final JPanel mRightPanel;
	private final JCheckBox chkSubsets;

	public NewAppFontPanel(Settings settings) {
		super(settings);
		// One listener is shared by both radio buttons and the combo box, so any change of choice
		// goes through save() and both redraws the preview and refreshes which controls are
		// enabled.
		ActionListener actionListener = e -> save();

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
		FormLayout leftLayout = new FormLayout("12dlu, 6dlu, 20dlu, 90dlu, 70dlu, 15dlu,", "8dlu, 15dlu, 15dlu, 2dlu, 15dlu, 16dlu, 15dlu, 15dlu, 4dlu, 15dlu");
		leftPanel.setLayout(leftLayout);
		bottomPanel.add(leftPanel, BorderLayout.WEST);

		radCommon = new JRadioButton(getString("Fonts_Select_Common_Font"), true);
		radCommon.addActionListener(actionListener);
		leftPanel.add(radCommon, "3, 2, 4, 1");
		cbxFont = new FontComboBox(getSettings());
		leftPanel.add(cbxFont, "4, 3, 2, 1");
		String defaultFont = settings.getDefaultFontFamily();
		// Pre-selects the general default family; initialise() may later replace it with a default
		// that suits the first book's script.
		cbxFont.setSelectedFontName(defaultFont);
		cbxFont.addActionListener(actionListener);
		
		chkSubsets = new JCheckBox(getString("Fonts_Show_Subsets"));
		// This only switches whether font subsets are listed; it does not go through save(), so
		// the preview is not redrawn here.
		chkSubsets.addActionListener(e -> { cbxFont.setSubsets(chkSubsets.isSelected()); });
		leftPanel.add(chkSubsets, "4, 5, 3, 1");
		
		radCustom = new JRadioButton(getString("Fonts_Specify_Font_File"), false);
		radCustom.addActionListener(actionListener);
		leftPanel.add(radCustom, "3, 7, 4, 1");
		txtFont = new JTextField();
		leftPanel.add(txtFont, "4, 8, 2, 1");
		btnSelectFont = new JButton(getString("Fonts_Select_Font_Button"));
		leftPanel.add(btnSelectFont, "5, 10, 1, 1");
		btnSelectFont.addActionListener(e -> { selectFontFile(); });

		// The group makes the two options mutually exclusive, so enableOrDisableControls,
		// updateFontInfo and getSelectedFont each act on exactly one of them.
		ButtonGroup fontGroup = new ButtonGroup();
		fontGroup.add(radCommon);
		fontGroup.add(radCustom);
		
		mRightPanel = new JPanel();
		mRightPanel.setLayout(new BorderLayout());
		mRightPanel.setBorder(new EmptyBorder(12, 6, 6, 12));
		bottomPanel.add(mRightPanel, BorderLayout.CENTER);

		mImage = new JLabel("");
	    mRightPanel.add(mImage, BorderLayout.CENTER);
	    mImage.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
	    // Before layout the right panel's width and height are zero, so no image is drawn here;
	    // the preview appears once update() or save() runs with a sized panel.
	    updateSampleTextImage();
	    enableOrDisableControls();
	}

	@Override
	public void initialise() {
		super.initialise();
		
		initialiseFont();
	}

	/**
	 * Loads the first book of the first collection if needed and finds the main script of its
	 * characters. Arabic and Latin use their own default families from settings; any other script
	 * uses the display name of the first font group registered for it. With no book or a blank
	 * result, the current selection is left unchanged.
	 */
	private void initialiseFont() {
		// Based on the main script of the first book, select the default Latin, Arabic
		// or other font for that script, if there is one:
		BookManager bm = new BookManager(getLibrary(), getSettings());
		BookCollection bc = getLibrary().getFirstBookCollection();
		Book book = bc != null ? bc.getFirstBook() : null;
		if (book != null) {
			bm.loadBookIfNotAlready(bc, book);
			CharacterInventory chars = book.getCharacterInventory();
			Character.UnicodeScript script = ScriptUtils.getMainScript(chars);
			String defaultFont = null;
			switch (script) {
			case ARABIC:
				defaultFont = getSettings().getDefaultArabicFontFamily();
				break;
			case LATIN:
				defaultFont = getSettings().getDefaultFontFamily();
				break;
			default: {
				// The enum constant's name, e.g. "DEVANAGARI", is the key used to look up font
				// groups for the script.
				FontGroups fontGroups = getSettings().getFontGroupsForScript(script.name());
				if (!fontGroups.isEmpty())
					defaultFont = fontGroups.get(0).getDisplayName();
				break; }
			}
			if (StringUtils.isNotBlank(defaultFont))
				cbxFont.setSelectedFontName(defaultFont);
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Font");
	}
	
	@Override
	public String getPageSubtitle() {
		return getString("App_New_App_Font_Page_Subtitle");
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

	/**
	 * The image is the right panel's size less an 18-pixel margin each way, e.g. a 400x300 panel
	 * gives a 382x282 image. When either size is not positive, nothing is drawn and the previous
	 * icon stays.
	 */
	private void updateSampleTextImage() {
		final int rightMargin = 18;
		int imgWidth = mRightPanel.getWidth() - rightMargin;
		final int bottomMargin = 18;
		int imgHeight = mRightPanel.getHeight() - bottomMargin;
		if (imgWidth > 0 && imgHeight > 0) {
			BufferedImage img = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
			drawTextOnImage(img, getSampleText(), getSelectedFont());
			ImageIcon icon = new ImageIcon(img);
			mImage.setIcon(icon);
		}
	}
	
	private void enableOrDisableControls() {
		cbxFont.setEnabled(radCommon.isSelected());
		btnSelectFont.setEnabled(radCustom.isSelected());
		txtFont.setEnabled(radCustom.isSelected());
	}
	
	/**
	 * A single chosen file is stored as a bare path; several are each quoted and joined with
	 * spaces, e.g. "C:\f\a.ttf" "C:\f\b.ttf". updateFontInfo and getSelectedFont rely on this
	 * format: text containing a quote is a list, otherwise the whole text is one path.
	 */
	public void selectFontFile() {
		// Show a file dialog to browse for the font file(s) to use,
		// placing the full path(s) into the font textfield:
		String startDir = getSettings().getDefaultFolder("fonts");
		// Falls back to an empty start path when the remembered fonts folder no longer exists.
		if (!FileUtils.directoryExists(startDir))
			startDir = "";
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setDialogTitle(getString("Fonts_Select_Font_File"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Fonts_Truetype_Fonts") + " (*.ttf)", "ttf");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		// .ttf is the initial filter, but the all-files filter stays available so other files can
		// still be picked.
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.setMultiSelectionEnabled(true);
		int returnVal = fileChooser.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			// Remember this location for next time:
			getSettings().setDefaultFolder("fonts", fileChooser.getCurrentDirectory().getPath());
			String selectedFilenames = "";
			File[] selectedFiles = fileChooser.getSelectedFiles();
			if (selectedFiles.length == 1) {
				selectedFilenames = selectedFiles[0].getPath();
			} else {
				for (File file : fileChooser.getSelectedFiles()) {
					if (StringUtils.isNotBlank(selectedFilenames))
						selectedFilenames += " ";
					selectedFilenames += "\"" + file.getPath() + "\"";
				}
			}
	  		txtFont.setText(selectedFilenames);
	  		// Browsing implies the custom-file option, so that radio button is selected to match
	  		// the new text.
	  		radCustom.setSelected(true);

	  		updateSampleTextImage();
	    }
	}

	/** Gets the selected FontGroup object, or null if none. */
	private FontGroup getSelectedFontGroup() {
		// Combo items are font group display names, so the group is looked up by that name.
		String fontGroup = (String)cbxFont.getSelectedItem();
		return getSettings().getFontGroups().getFromDisplayName(fontGroup);
	}

	/**
	 * Both navigation directions store the current choice into the config before leaving;
	 * returning true lets the move go ahead.
	 */
	@Override
	protected boolean onBackButtonClick() {
		updateFontInfo();
		return true; }

	@Override
	protected boolean onNextButtonClick() {
		updateFontInfo();
		return true; }

	/**
	 * The font list is cleared first so that only the current choice remains. The common option
	 * adds the selected group under the id "font1", if one is found. The custom option adds each
	 * quoted path, or the whole trimmed text as one path.
	 */
	public void updateFontInfo() {
		Fonts fonts = getLibrary().getConfig().getFonts();
		fonts.clear();
		FontFileManager ffMgr = new FontFileManager(getLibrary(), getSettings());
		if (radCommon.isSelected()) {
			FontGroup group = getSelectedFontGroup();
			if (group != null)
				ffMgr.addKnownFontGroup(fonts, group, "font1");
		}
		else {
			if (txtFont.getText().contains("\"")) {
				// Add each quoted filename in the text as a font file:
				Pattern pattern = Pattern.compile("\"(.+?)\"");
				Matcher m = pattern.matcher(txtFont.getText());
				while (m.find()) {
					String filename = m.group(1).trim();
					ffMgr.addFontFile(fonts, filename);
				}
			}
			else {
				// Add this single text value as a font file:
				String filename = txtFont.getText().trim();
				ffMgr.addFontFile(fonts, filename);
			}
		}
	}

	private AppLibrary getLibrary() {
		// Assumes the wizard's app definition is an AppLibrary; any other type fails the cast.
		return (AppLibrary)getAppDefinition();
	}

    /**
     * Paints the whole image white, then draws black wrapped text with its first baseline at (15,
     * 30). Lines wrap at the image width less 40, and drawing stops at the image height less 10.
     */
    protected void drawTextOnImage(BufferedImage image, String text, Font font) {
	    // Get the Graphics2D object
	    Graphics2D g = image.createGraphics();
	    g.setColor(Color.WHITE);
	    g.fillRect(0, 0, image.getWidth(), image.getHeight());
	    g.setColor(Color.BLACK);
	    g.setFont(font);

	    // Activate anti-aliasing just for the text
	    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
	    
	    // Draw the text in black directly on to the image
	    drawStringMultiLine(g, text, image.getWidth() - 40, image.getHeight() - 10, 15, 30);
	}

	/**
	 * Greedy word wrap: words are added while the measured line stays under lineWidth; otherwise
	 * the line is drawn at y, y moves down by the font's line height and a new line starts. Once y
	 * reaches maxHeight the loop ends and the remaining words are dropped. Text narrower than
	 * lineWidth is drawn as a single line without any height check.
	 */
	protected void drawStringMultiLine(Graphics2D g, String text, int lineWidth, int maxHeight, int x, int y) {
	    FontMetrics m = g.getFontMetrics();
	    int lineHeight = m.getHeight();
	    if (m.stringWidth(text) < lineWidth)
	    	g.drawString(text, x, y);
	    else {
	        // Splits on single spaces, so consecutive spaces produce empty words.
	        String[] words = text.split(" ");
	        String currentLine = words[0];
	        for (int i = 1; i < words.length && y < maxHeight; i++) {
	            if (m.stringWidth(currentLine + words[i]) < lineWidth)
		        	currentLine += " " + words[i];
	            else {
	            	g.drawString(currentLine, x, y);
	                // E.g. with a 22-pixel line height, lines are drawn at y = 30, 52, 74 and so
	                // on.
	                y += lineHeight;
	                currentLine = words[i];
	            }
	        }
	        // Draw the final line only if it still fits within the maximum height:
	        if (y < maxHeight && currentLine.trim().length() > 0)
	            g.drawString(currentLine, x, y);
	    }
	}

	/** Returns the font size to use based on the font point size and screen resolution. */
	protected int getFontSize(int pt) {
		// Calculate how many screen pixels we need to use for the interface font point size:
		int pixelPerInch = Toolkit.getDefaultToolkit().getScreenResolution();
		// 96 pixels per inch at 100% scaling:
		return (int)(pt * (pixelPerInch / 96.0));
	}

	/**
	 * The common option uses the selected group's first font file under the settings' font source
	 * directory; the custom option uses the first quoted path or the whole trimmed text. An
	 * existing file is loaded as TrueType at a size scaled for the screen. Any exception is
	 * swallowed, and null is returned when there is no file or loading fails.
	 */
	public Font getSelectedFont() {
		Font font = null;
		String fontFilename = null;
		// First find the absolute font filename path:
		if (radCommon.isSelected()) {
			FontGroup group = getSelectedFontGroup();
			if (group != null) {
				fontFilename = group.getFonts().getFirst().getFilename();
				fontFilename = FileUtils.fileSep(getSettings().getFontSourceDir(), fontFilename);
			}
		}
		else {
			if (txtFont.getText().contains("\"")) {
				// Get the first filename that is surrounded by quotes:
				Pattern pattern = Pattern.compile("\"(.+?)\"");
				Matcher m = pattern.matcher(txtFont.getText());
				if (m.find()) {
					fontFilename = m.group(1).trim();
				}
			}
			else
				fontFilename = txtFont.getText().trim();
		}
		if (FileUtils.fileExists(fontFilename)) {
			try {
				// Copy the Truetype font to a temp folder and create a Font object from it:
				String tempFontsDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "fonts");
				FileUtils.makeDirectories(tempFontsDir);
				String destFilename = FileUtils.fileSep(tempFontsDir, FileUtils.filenameWithoutPath(fontFilename));
				// A copy already in the temp folder under the same file name is reused rather than
				// overwritten.
				if (!FileUtils.fileExists(destFilename))
					FileUtils.copy(fontFilename, destFilename);
				// Scales 17 points by the screen resolution over 96 dpi and truncates, e.g. 17 at
				// 144 dpi gives 25.5, so 25.
				int fontSize = getFontSize(17);
				font = Font.createFont(Font.TRUETYPE_FONT, new File(destFilename)).deriveFont((float)fontSize);
			} catch (Exception e) {
			}
		}
		return font;
	}

	/**
	 * Loads the first book if needed and builds labeled phrases for its first chapter. Up to five
	 * phrases are joined with spaces and every asterisk is removed. "Sample Text" is returned when
	 * there is no library, book, chapter or phrase.
	 */
	private String getSampleText() {
		String result = "Sample Text";
		if (getLibrary() != null) {
			BookCollection bc = getLibrary().getFirstBookCollection();
			Book book = bc != null ? bc.getFirstBook() : null;
			if (book != null) {
				BookManager bm = new BookManager(getLibrary());
				bm.loadBookIfNotAlready(getLibrary().getFirstBookCollection(), book);
				Chapter chapter = book.getFirstChapter();
				if (chapter != null) {
					Config config = getLibrary().getConfig();
					PhrasesInfo info = new PhrasesInfo();
					info.setLibrary(getLibrary());
					info.setBook(book);
					PhraseListWriter writer = new PhraseListWriter(info, config.getMarkers());
					LabeledPhrases phrases = writer.getLabeledPhrases(book, chapter);
					if (phrases != null && !phrases.isEmpty()) {
						// Use up to the first five phrases of the first chapter:
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < phrases.size() && i < 5; i++) {
							if (i > 0)
								sb.append(" ");
							sb.append(phrases.get(i).getPhrase());
						}
						String sampleMsg = sb.toString();
						sampleMsg = sampleMsg.replace("*", "");
						result = sampleMsg;
					}
				}
			}
		}
		return result;
	}

}
