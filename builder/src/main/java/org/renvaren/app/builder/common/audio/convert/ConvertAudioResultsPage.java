/*
 * Shows the outcome of the conversion run as read-only, word-wrapped text, rebuilt from the
 * results in ConvertAudioInfo each time the page is initialised. It offers a Finish caption and
 * disables Back.
 */
package org.renvaren.app.builder.common.audio.convert;

import com.jgoodies.forms.layout.FormLayout;

import java.io.File;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ConvertAudioResultsPage extends BaseWizardPage {
	private final ConvertAudioInfo mInfo;
	private final JTextArea txtResults;

	public ConvertAudioResultsPage(Settings settings, ConvertAudioInfo info) {
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout("12dlu, 10dlu:grow, 12dlu", "12dlu, fill:10dlu:grow, 12dlu");
		setLayout(layout);

		txtResults = new JTextArea();
		txtResults.setEditable(false);
		txtResults.setLineWrap(true);
		txtResults.setWrapStyleWord(true);
		add(new JScrollPane(txtResults), "2, 2, 1, 1");
	}

	@Override
	public void initialise() {
		txtResults.setText(buildResultsText());
		// Scrolls back to the top after the text is replaced.
		txtResults.setCaretPosition(0);
	}

	@Override
	public String getPageTitle() {
		return getString("Convert_Audio_Add_Files_Results_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Convert_Audio_Add_Files_Results_Subtitle");
	}

	@Override
	public String getNextCaption() {
		return getString("Button_Finish");
	}

	@Override
	public boolean canBack() {
		return false;
	}

	private String buildResultsText() {
		StringBuilder sb = new StringBuilder();
		int successCount = 0;
		for (ConvertAudioResult result : mInfo.getResults()) {
			if (result.isSuccess()) {
				successCount++;
				// Successful entries show the replacement message, because their conversion
				// message is empty.
				appendResult(sb, getString("Convert_Audio_Add_Files_Result_Success"), result.getInputFile(),
						result.getOutputFile(), result.getReplacementMessage());
			} else {
				appendResult(sb, getString("Convert_Audio_Add_Files_Result_Failed"), result.getInputFile(),
						result.getOutputFile(), result.getMessage());
			}
		}
		if (mInfo.getResults().isEmpty()) {
			sb.append(getString("Convert_Audio_Add_Files_Result_None"));
		} else {
			// The summary is inserted at the front after the loop because the success count is
			// known only then, e.g. "… 3 / 4" when one of four failed.
			sb.insert(0, getString("Convert_Audio_Add_Files_Result_Converted") + " " + successCount + " / "
					+ mInfo.getResults().size() + "\n\n");
		}
		return sb.toString();
	}

	private void appendResult(StringBuilder sb, String status, File inputFile, File outputFile, String message) {
		sb.append(status).append(": ");
		if (inputFile != null) {
			sb.append(inputFile.getName());
		}
		// The output path is listed only if the file exists now; null files from a worker error
		// are simply skipped.
		if (outputFile != null && outputFile.exists()) {
			sb.append("\n").append(outputFile.getPath());
		}
		if (StringUtils.isNotBlank(message)) {
			sb.append("\n").append(message);
		}
		sb.append("\n\n");
	}
}
