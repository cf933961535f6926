/*
 * Shows a read-only summary of what a Toolbox import would bring in, then performs the conversion
 * when the user moves on. The page appears only while the injected supplier reports that a Toolbox
 * source is selected. initialise reads the current source filename and builds a preview from the
 * file and the shared import options. onNextButtonClick uses that same filename and options object
 * to convert and load the data into the lexicon, so any changes other pages make to the options
 * beforehand affect both steps. A failed load shows a warning and returns false.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportPreview;

public class NewAppToolboxPreviewPanel extends BaseWizardPage {
	/**
	 * Queried on every visibility check, so the page appears or disappears as the source choice
	 * changes.
	 */
	private final BooleanSupplier mIsToolboxSourceSelected;
	/**
	 * Read afresh on each initialise and Next rather than captured once, so a filename changed on
	 * an earlier page is picked up.
	 */
	private final Supplier<String> mSourceFilename;
	private final ToolboxImportOptions mOptions;
	private final JTextArea mTxtPreview = new JTextArea();

	public NewAppToolboxPreviewPanel(Settings settings, Lexicon lexicon, BooleanSupplier isToolboxSourceSelected,
			Supplier<String> sourceFilename, ToolboxImportOptions options) {
		super(settings);
		setAppDefinition(lexicon);
		mIsToolboxSourceSelected = isToolboxSourceSelected;
		mSourceFilename = sourceFilename;
		mOptions = options;

		// Three columns: 12dlu margins around a growing content column. Rows: top gap, info text,
		// gap, a growing preview area, then the bottom margin.
		setLayout(new FormLayout("12dlu, fill:0dlu:grow, 12dlu", "16dlu, pref, 8dlu, fill:0dlu:grow, 12dlu"));

		add(buildInfoTextArea(getString("New_App_Toolbox_Preview_Info")), "2, 2");

		mTxtPreview.setEditable(false);
		mTxtPreview.setLineWrap(true);
		mTxtPreview.setWrapStyleWord(true);
		// Uses the panel's background so the read-only preview blends into the page.
		mTxtPreview.setBackground(getBackground());
		add(new JScrollPane(mTxtPreview), "2, 4");
	}

	@Override
	public String getPageTitle() {
		return getString("New_App_Toolbox_Preview_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("New_App_Toolbox_Preview_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		return mIsToolboxSourceSelected.getAsBoolean();
	}

	@Override
	public void initialise() {
		try {
			ToolboxImportPreview preview = ToolboxImportPreview.create(new File(mSourceFilename.get()), mOptions);
			mTxtPreview.setText(buildPreviewText(preview));
			// Replacing the text can leave the caret at the end; resetting it keeps the view
			// scrolled to the top.
			mTxtPreview.setCaretPosition(0);
		} catch (IOException e) {
			// On a read failure the error text replaces the preview. Next still runs its own
			// conversion independently.
			mTxtPreview.setText(getString("New_App_Toolbox_Preview_Error") + "\n" + e.getMessage());
		}
	}

	@Override
	protected boolean onNextButtonClick() {
		DabFileManager fileManager = new DabFileManager();
		// The result is returned unchanged, so a failed conversion reports false to the caller
		// after the warning is shown.
		boolean success = fileManager.convertAndLoadToolboxLexicon(getLexicon(), mSourceFilename.get(), mOptions);
		if (!success) {
			String message = getString("Message_Failed_Load_Lexicon") + "\n" + fileManager.getErrorMessage();
			JOptionPane.showMessageDialog(this, message, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
		}
		return success;
	}

	private String buildPreviewText(ToolboxImportPreview preview) {
		// Produces four count lines (records, markers, included, ignored), then two headed lists
		// (custom markers and missing media).
		StringBuilder result = new StringBuilder();
		appendCount(result, "New_App_Toolbox_Preview_Records", preview.getRecordCount());
		// This counts the entries returned by getMarkerCounts, not the sum of their counts.
		appendCount(result, "New_App_Toolbox_Preview_Markers", preview.getMarkerCounts().size());
		appendCount(result, "New_App_Toolbox_Preview_Included", preview.getIncludedMarkerCount());
		appendCount(result, "New_App_Toolbox_Preview_Ignored", preview.getIgnoredMarkerCount());
		appendList(result, "New_App_Toolbox_Preview_Custom", preview.getCustomMarkers());
		appendList(result, "New_App_Toolbox_Preview_Missing_Media", preview.getMissingMedia());
		return result.toString();
	}

	private JTextArea buildInfoTextArea(String text) {
		JTextArea textArea = new JTextArea(text, 2, 70);
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setOpaque(false);
		textArea.setBorder(null);
		textArea.setMargin(new Insets(0, 0, 0, 0));
		textArea.setFont(getFont());
		return textArea;
	}

	private void appendCount(StringBuilder result, String key, int count) {
		// Each line is the localized label, a space, the formatted count and a newline.
		result.append(getString(key)).append(' ').append(LexiconEditManager.formatCount(count)).append('\n');
	}

	private void appendList(StringBuilder result, String key, List<String> values) {
		// A blank line goes before each heading to separate the lists from the counts and from
		// each other. An empty list prints the localized "none" text instead of bullets.
		result.append('\n').append(getString(key)).append('\n');
		if (values.isEmpty()) {
			result.append(getString("New_App_Toolbox_Preview_None")).append('\n');
		} else {
			for (String value : values) {
				result.append("• ").append(value).append('\n');
			}
		}
	}

	private Lexicon getLexicon() {
		// The cast relies on the constructor having stored a Lexicon as the app definition.
		return (Lexicon)getAppDefinition();
	}
}
