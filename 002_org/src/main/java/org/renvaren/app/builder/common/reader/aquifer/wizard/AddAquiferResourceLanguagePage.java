/*
 * Wizard page that asks the server which languages the chosen collection is offered in, fills a
 * combo box with one entry per language, and stores the picked language code in the shared info
 * object when Next is pressed. initialise sends the request for the first stored collection code
 * only. On success the listener stores the language list in the info object and then rebuilds the
 * combo from it. On error or failure the combo is left as it was. Each entry is written as "Name
 * [code] - N items", and save reads the code back from the text between square brackets, so the
 * two formats must stay in step.
 */
package org.renvaren.app.builder.common.reader.aquifer.wizard;

import com.jgoodies.forms.layout.FormLayout;

import java.text.NumberFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.aquifer.AquiferManager;
import org.renvaren.app.builder.common.reader.aquifer.AquiferResponseListener;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferAvailableLanguage;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResponse;
import org.renvaren.app.builder.common.settings.Settings;

public class AddAquiferResourceLanguagePage extends BaseWizardPage {

  private final AddAquiferResourceInfo mInfo;
  private final JComboBox<String> mLanguageCombo;

  public AddAquiferResourceLanguagePage(Settings settings, AddAquiferResourceInfo info) {
    super(settings);
    mInfo = info;

    FormLayout layout = new FormLayout("12dlu, 12dlu, 180dlu, 10dlu:grow, 12dlu",
            "18dlu, pref, 8dlu, 15dlu");
    setLayout(layout);

    JLabel lbl = buildMultiLineLabel(getString("Add_Aquifer_Resource_Wizard_Language_Info"));
    add(lbl, "2, 2, 3, 1");

    mLanguageCombo = new JComboBox<>();
    add(mLanguageCombo, "3, 4, 1, 1");
  }

  @Override
  public String getPageTitle() {
    return getString("Add_Aquifer_Resource_Wizard_Language_Page_Title");
  }

  @Override
  public String getPageSubtitle() {
    return getString("Add_Aquifer_Resource_Wizard_Language_Page_Subtitle");
  }

  @Override
  protected boolean onNextButtonClick() {
    // Saving before returning true puts the language into mInfo before the progress page reads it.
    save();
    return true;
  }

  @Override
  public void save() {
    // This can be null if the list never loaded. The language is then stored as null.
    String selectedItem = (String) mLanguageCombo.getSelectedItem();
    // Only the code is stored, not the display text, so "French [fr] - 1,234 items" is saved as
    // "fr".
    String selectedLanguage = selectedItem == null ? null : extractContentInBrackets(selectedItem);
    mInfo.setLanguage(selectedLanguage);
  }

  @Override
  public void initialise() {
    AquiferManager aquiferManager = new AquiferManager(getSettings());
    AquiferResponseListener listener = new AquiferResponseListener() {
      @Override
      public void onResponseSuccess(AquiferResponse response) {
        List<AquiferAvailableLanguage> langs = response.getLanguagesForResourceCollection().getAvailableLanguages();
        mInfo.setAvailableLanguagesForCollection(langs);
        populateLanguageComboBox();
      }

      @Override
      public void onResponseError(String error) {
      }

      @Override
      public void onFailure(String message) {
      }
    };
    // This needs the collection page to have saved at least one code first. When a choice adds two
    // codes, languages are fetched for the first one only.
    String collectionCode = mInfo.getCollectionCodes().get(0);
    aquiferManager.getLanguagesForResourceCollection(collectionCode, listener);
  }

  private void populateLanguageComboBox() {
    // The combo is cleared first so that loading again replaces the entries instead of adding
    // duplicates.
    mLanguageCombo.removeAllItems();
    if (mInfo.hasLanguagesForCollection()) {
      List<AquiferAvailableLanguage> languages = mInfo.getAvailableLanguagesForCollection();
      for (AquiferAvailableLanguage lang : languages) {
        String langName = getSettings().getLangCodes().getLangNameFromCode(lang.getLanguageCode());
        String itemName = langName + " [" + lang.getLanguageCode() + "]";
        // A count of zero or less leaves off the suffix, giving just "French [fr]".
        if (lang.getResourceItemCount() > 0) {
          itemName += " - " + formatItems(lang.getResourceItemCount());
        }
        mLanguageCombo.addItem(itemName);
      }
    }
  }

  /**
   * The number is grouped by the default locale, so 12345 becomes "12,345 items" in an English
   * locale.
   */
  private static String formatItems(int number) {
    // Format the number with the locale's grouping separators
    NumberFormat numberFormat = NumberFormat.getInstance();
    String formattedNumber = numberFormat.format(number);

    // Append "items" after the formatted number
    return String.format("%s items", formattedNumber);
  }

  private static String extractContentInBrackets(String input) {
    // The lazy .*? stops at the first closing bracket, and find takes the first bracketed text.
    // "Name [fr] - 5 items" gives "fr", and text with no brackets gives null.
    Pattern pattern = Pattern.compile("\\[(.*?)\\]");
    Matcher matcher = pattern.matcher(input);

    if (matcher.find()) {
      return matcher.group(1);
    }

    return null;
  }
}
