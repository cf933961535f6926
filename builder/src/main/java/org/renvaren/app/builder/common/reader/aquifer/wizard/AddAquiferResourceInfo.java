/*
 * Holds the state the wizard pages share: the target library, the chosen collection codes, the
 * chosen language code, and the language list fetched for the collection. The collection page
 * fills the codes, the language page fills the list and the language, and the progress page reads
 * them to download collections and add them to the library.
 */
package org.renvaren.app.builder.common.reader.aquifer.wizard;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.reader.aquifer.response.AquiferAvailableLanguage;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AddAquiferResourceInfo {

  private AppLibrary mLibrary;
  private final List<String> mCollectionCodes = new ArrayList<>();
  private String mLanguage;
  private List<AquiferAvailableLanguage> mAvailableLanguagesForCollection;

  public AppLibrary getLibrary() {
    return mLibrary;
  }

  public void setLibrary(AppLibrary library) {
    mLibrary = library;
  }

  /**
   * This returns the live list, not a copy, so the collection page's clear() empties this object's
   * codes directly.
   */
  public List<String> getCollectionCodes() {
    return mCollectionCodes;
  }

  public boolean hasCollectionCode() {
    return mCollectionCodes != null && !mCollectionCodes.isEmpty();
  }

  public void addCollectionCode(String collection) {
    mCollectionCodes.add(collection);
  }

  public String getLanguage() {
    return mLanguage;
  }

  public void setLanguage(String language) {
    mLanguage = language;
  }

  public List<AquiferAvailableLanguage> getAvailableLanguagesForCollection() {
    return mAvailableLanguagesForCollection;
  }

  public boolean hasLanguagesForCollection() {
    return mAvailableLanguagesForCollection != null && !mAvailableLanguagesForCollection.isEmpty();
  }

  public void setAvailableLanguagesForCollection(List<AquiferAvailableLanguage> languages) {
    mAvailableLanguagesForCollection = languages;
  }

  /**
   * Returns the display name of the entry whose language code equals mLanguage. It returns "" when
   * the list is null or no entry matches, including when no language is set.
   */
  public String getCollectionTitle() {
    String result = "";

    if (mAvailableLanguagesForCollection != null) {
      for (AquiferAvailableLanguage langInfo : mAvailableLanguagesForCollection) {
        if (langInfo.getLanguageCode().equals(mLanguage)) {
          result = langInfo.getDisplayName();
          break;
        }
      }
    }

    return result;
  }

}
