package org.renvaren.app.builder.common.reader.radio;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.RadioStation;

/**
 * This class represents the page in the Radio Station Wizard dialog to enter a Radio Station's name, id, and stream URL.
 * 
 */
public class RadioStationNamePage extends BaseWizardPage {
  private final RadioStationInfo mRadioInfo;
  private final JTextField txtId;
  private final JTextField txtName;
  private final JTextField txtUrl;

  /**
   * Construct an instance of the dialog page of the Radio Station wizard.
   * 
   * @param settings the application settings
   * @param info the radio station information to be used
   */
  public RadioStationNamePage(Settings settings, RadioStationInfo info) {
    super(settings);
    mRadioInfo = info;

    // Each field uses three rows: a bold heading (rows 2, 8, 14), an info text (4, 10, 16) and the
    // text field (6, 12, 18). Field widths come from the column span: the id spans 1 column, the
    // name 2 and the URL 5.
    FormLayout layout = new FormLayout("12dlu, 12dlu, 6dlu, 50dlu, 80dlu, 6dlu:grow, 6dlu, 80dlu, 12dlu",
        "12dlu, 12dlu, 0dlu, pref, 4dlu, 15dlu, 6dlu, 12dlu, 0dlu, pref, 4dlu, 15dlu, 6dlu, 12dlu, 0dlu, pref, 4dlu, 15dlu, 15dlu, 6dlu:grow");
    setLayout(layout);

    // Any edit in the three fields notifies the wizard, so canNext is checked again on every
    // keystroke.
    SimpleDocumentListener listener = e -> notifyPageContentsChanged();

    // ------- Radio Station Id --------
    JLabel lbl = buildBoldLabel(getString("Radio_Station_ID"));
    add(lbl, "2, 2, 7, 1");

    JTextComponent lblArea = buildTextAreaLabel(getString("Radio_Station_ID_Info"));
    add(lblArea, "2, 4, 7, 1");

    txtId = new JTextField();
    add(txtId, "4, 6, 1, 1");
    txtId.getDocument().addDocumentListener(listener);

    // ------- Radio Station Name --------
    lbl = buildBoldLabel(getString("Radio_Station_Name"));
    add(lbl, "2, 8, 7, 1");

    lblArea = buildTextAreaLabel(getString("Radio_Station_Name_Info"));
    add(lblArea, "2, 10, 7, 1");

    txtName = new JTextField();
    add(txtName, "4, 12, 2, 1");
    txtName.getDocument().addDocumentListener(listener);

    // ------- Stream URL --------
    lbl = buildBoldLabel(getString("Radio_Station_Stream_URL"));
    add(lbl, "2, 14, 7, 1");

    LinkLabel lblLink = new LinkLabel(getString("Radio_Station_Stream_URL_Info"));
    add(lblLink, "2, 16, 7, 1");
    lblLink.setListener(link -> {
      FileUtils.viewWebsite("https://streamurl.link");
    });

    txtUrl = new JTextField();
    add(txtUrl, "4, 18, 5, 1");
    txtUrl.getDocument().addDocumentListener(listener);
  }

  @Override
  public void initialise() {
    // Assumes the info already holds a station; a new station shows its current, possibly empty,
    // values.
    RadioStation radioStation = mRadioInfo.getRadioStation();
    txtId.setText(radioStation.getId());
    txtName.setText(radioStation.getName());
    txtUrl.setText(radioStation.getStreamUrl());
  }

  @Override
  public void save() {
    RadioStation radioStation = mRadioInfo.getRadioStation();
    // Values are stored trimmed, matching the trimmed test in canNext.
    String id = txtId.getText().trim();
    radioStation.setId(id);
    String name = txtName.getText().trim();
    radioStation.setName(name);
    String url = txtUrl.getText().trim();
    radioStation.setStreamUrl(url);
  }

  @Override
  public String getPageTitle() {
    return getString("Radio_Station_Wizard_Name_Page_Title");
  }

  @Override
  public String getPageSubtitle() {
    return getString("Radio_Station_Wizard_Name_Page_Subtitle");
  }

  /**
   * Move to the next wizard page and update the UI of the current page.
   * 
   * @return true if successful
   */
  @Override
  protected boolean onNextButtonClick() {
    // Saving here is what commits the fields, so later pages see the new id, name and URL.
    save();
    return true;
  }

  /**
   * Is this page ready to go to the next one?
   * 
   * @return true if all of the data is ready for the next page
   */
  @Override
  public boolean canNext() {
    // All three fields are required; text made only of spaces counts as empty.
    String id = txtId.getText().trim();
    String name = txtName.getText().trim();
    String url = txtUrl.getText().trim();
    return (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name)) && StringUtils.isNotBlank(url);
  }
}
