/*
 * Final page that lists what was added. initialise builds an HTML table with one group per chosen
 * collection code: a bold title row, a language row and an item-count row, followed by a blank
 * spacer row. Each item count comes from the ResourceCollection that the progress page added to
 * the library, looked up by code and language. Cancel is turned off on this page.
 */
package org.renvaren.app.builder.common.reader.aquifer.wizard;

import com.jgoodies.forms.layout.FormLayout;

import java.text.NumberFormat;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.resources.AquiferCollections;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollections;

public class AddAquiferResourceStatusPage extends BaseWizardPage {

  private final AddAquiferResourceInfo mInfo;
  private final JLabel mDownloadedResources;
  /**
   * These newlines only split the HTML source across lines. The HTML renderer treats them as
   * whitespace.
   */
  private final static String NEWLINE = "\r\n";

  public AddAquiferResourceStatusPage(Settings settings, AddAquiferResourceInfo info) {
    super(settings);
    mInfo = info;

    FormLayout layout = new FormLayout(
            "12dlu, 12dlu, 80dlu, 90dlu, 0dlu:grow, 12dlu",
            "18dlu, pref, 8dlu, pref, 12dlu");
    setLayout(layout);

    JLabel lbl = buildMultiLineLabel(getString("Add_Aquifer_Resource_Wizard_Status_Info"));
    add(lbl, "2, 2, 4, 1");

    mDownloadedResources = buildMultiLineLabel("");
    add(mDownloadedResources, "3, 4, 2, 1");
  }

  @Override
  public String getPageTitle() {
    return getString("Add_Aquifer_Resource_Wizard_Status_Page_Title");
  }

  @Override
  public String getPageSubtitle() {
    return getString("Add_Aquifer_Resource_Wizard_Status_Page_Subtitle");
  }

  @Override
  public boolean canCancel() {
    return false;
  }

  @Override
  public void initialise() {
    ResourceCollections resourceCollections = mInfo.getLibrary().getResourceCollections();

    StringBuilder sb = new StringBuilder();
    sb.append("<table style='padding:0; border-spacing:0;'>");

    for (String collectionCode : mInfo.getCollectionCodes()) {

      // The lookup expects the progress page to have added an entry for this code and language.
      // The item count is then read from that entry.
      ResourceCollection resourceCollection = resourceCollections.getFromCollectionCodeAndLanguage(collectionCode, mInfo.getLanguage());
      String title = AquiferCollections.getCollectionDisplayName(collectionCode);
      sb.append("<tr><td valign='top'>&nbsp;&nbsp;&bull;&nbsp;</td>");
      sb.append("<td style=\"text-align:left;\"><b>").append(title).append("</b></td></tr>").append(NEWLINE);

      String langName = getSettings().getLangCodes().getLangNameFromCode(mInfo.getLanguage());
      sb.append("<tr><td></td>");
      sb.append("<td style=\"text-align: left;\">").append("Language: ").append(langName).append(NEWLINE);

      // Grouped by the default locale, so 1234 shows as "1,234" in an English locale.
      String itemCount = NumberFormat.getInstance().format(resourceCollection.getItemCount());
      sb.append("<tr><td></td>");
      sb.append("<td style=\"text-align: left;\">").append("Number of Items: ").append(itemCount).append(NEWLINE);

      sb.append("<tr><td></td><td>&nbsp;</td></tr>").append(NEWLINE);

    }
    sb.append("</td></tr></table>");
    // The "<html>" prefix makes the JLabel render the markup instead of showing it as plain text.
    mDownloadedResources.setText("<html>" + sb + "</html>");
  }
}
