/*
 * A dialog that lets the user pick flashcard languages from an HTML list shown in a web viewer.
 * newInstance stores the offered codes, the preselected codes and a single-choice flag as
 * arguments. displayContent maps the offered codes to writing systems of the lexicon, builds the
 * chooser page and loads it with JavaScript enabled. Links tapped in the page come back through
 * handleUrlLink: an ok link carries the chosen codes in a codes= query, which are decoded and
 * passed to the parent fragment, while cancel just closes. The dialog size is worked out from the
 * screen size and the number of offered codes.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.os.Bundle;
import android.view.Gravity;

import androidx.fragment.app.Fragment;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.renvaren.app.android.common.fragment.CommonViewerDialogFragment;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.dictionary.LexiconDataManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.writer.FlashcardLanguagesWriter;

public class FlashcardLanguagesDialogFragment extends CommonViewerDialogFragment {

  private static final String ARG_LANGUAGES = "languages";
  private static final String ARG_SELECTED = "selected";
  private static final String ARG_SINGLE_CHOICE = "single-choice";
  /**
   * Sizes in dp, turned into pixels with dpToPixels by getDialogWidth and getDialogHeight.
   */
  private static final int MAX_WIDTH_DP = 480;
  private static final int HEADER_HEIGHT_DP = 150;
  private static final int LANGUAGE_HEIGHT_DP = 60;
  private static final int BUTTONS_HEIGHT_DP = 90;

  /**
   * Implemented by the parent fragment, not the activity; it is called only with a non-empty list
   * of codes.
   */
  public interface OnGlossLanguagesChosenListener {
    void onGlossLanguagesChosen(List<String> languageCodes);
  }

  /**
   * Defaults to multiple choice.
   */
  public static FlashcardLanguagesDialogFragment newInstance(
    List<String> languageCodes, List<String> selectedCodes) {
    return newInstance(languageCodes, selectedCodes, false);
  }

  public static FlashcardLanguagesDialogFragment newInstance(
    List<String> languageCodes, List<String> selectedCodes, boolean singleChoice) {
    FlashcardLanguagesDialogFragment fragment = new FlashcardLanguagesDialogFragment();
    Bundle args = new Bundle();
    // The lists are stored as String arrays in the bundle and read back as lists by getCodes.
    args.putStringArray(ARG_LANGUAGES, languageCodes.toArray(new String[0]));
    args.putStringArray(ARG_SELECTED, selectedCodes.toArray(new String[0]));
    args.putBoolean(ARG_SINGLE_CHOICE, singleChoice);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected void displayContent() {
    LexiconDataManager dataManager = (LexiconDataManager) getDataManager();
    if (dataManager != null) {
      FlashcardLanguagesWriter writer = dataManager.getFlashcardLanguagesWriter();
      Bundle args = getArguments();
      // Missing arguments fall back to multiple choice.
      boolean singleChoice = (args != null) && args.getBoolean(ARG_SINGLE_CHOICE, false);
      String html = writer.getHtmlForLanguageChooser(getLanguages(), getCodes(ARG_SELECTED), singleChoice);
      // Enabled before loadHtml so it is already in effect when the chooser page loads.
      getViewer().enableJavaScript();
      getViewer().loadHtml(html);
    }
  }

  /**
   * Codes that have no writing system in the lexicon are dropped, so the page can list fewer
   * languages than were passed in.
   */
  private List<WritingSystem> getLanguages() {
    List<WritingSystem> result = new ArrayList<>();
    Lexicon lexicon = (Lexicon) getAppDefinition();
    for (String code : getCodes(ARG_LANGUAGES)) {
      WritingSystem ws = lexicon.getWritingSystem(code);
      if (ws != null) {
        result.add(ws);
      }
    }
    return result;
  }

  /**
   * Returns an empty list rather than null when the arguments or the key are missing; the
   * Arrays.asList result is fixed-size.
   */
  private List<String> getCodes(String key) {
    Bundle args = getArguments();
    String[] codes = (args != null) ? args.getStringArray(key) : null;
    return (codes != null) ? Arrays.asList(codes) : new ArrayList<>();
  }

  @Override
  protected boolean hasCloseButton() {
    return false;
  }

  @Override
  protected String getBodyStyleName() {
    return "body.settings-list";
  }

  @Override
  protected int getDialogGravity() {
    return Gravity.CENTER;
  }

  @Override
  protected int getDialogWidth() {
    // Width is 90% of the screen content width, capped at 480 dp; for example, with 480 dp equal
    // to 960 px, a 1000 px screen gives min(900, 960) = 900 px.
    int screenWidth = GraphicsUtils.getScreenContentWidth(getActivity());
    return Math.min((int) (screenWidth * 0.9), dpToPixels(MAX_WIDTH_DP));
  }

  @Override
  protected int getDialogHeight() {
    // Height fits a header, 60 dp for each offered code and the buttons, capped at 85% of the
    // screen height; for example, 3 codes give 150 + 180 + 90 = 420 dp before the cap.
    int count = getCodes(ARG_LANGUAGES).size();
    int contentHeight = dpToPixels(HEADER_HEIGHT_DP +
        (count * LANGUAGE_HEIGHT_DP) + BUTTONS_HEIGHT_DP);
    int screenHeight = GraphicsUtils.getScreenContentHeight(getActivity());
    return Math.min(contentHeight, (int) (screenHeight * 0.85));
  }

  @Override
  protected void handleUrlLink(String url) {
    // After removePathFromUrl, the text before '?' is the action; for example,
    // 'flashcard-languages-ok?codes=en,fr' gives the action 'flashcard-languages-ok'.
    String link = StringUtils.removePathFromUrl(url);
    int query = link.indexOf('?');
    String action = query >= 0 ? link.substring(0, query) : link;
    if (action.equals("flashcard-languages-ok")) {
      List<String> codes = readCodes(link);
      // An ok with no codes leaves the dialog open, so at least one language must be chosen before
      // it closes.
      if (!codes.isEmpty()) {
        Fragment parent = getParentFragment();
        if (parent instanceof OnGlossLanguagesChosenListener) {
          ((OnGlossLanguagesChosenListener) parent).onGlossLanguagesChosen(codes);
        }
        dismiss();
      }
    } else if (action.equals("flashcard-languages-cancel")) {
      dismiss();
    }
  }

  /**
   * Takes everything after the first 'codes=' and URL-decodes it as UTF-8, keeping the raw text if
   * decoding throws. It then splits on commas and keeps the trimmed, non-blank codes; for example,
   * 'codes=en%2C+fr' decodes to 'en, fr' and gives [en, fr].
   */
  private List<String> readCodes(String link) {
    List<String> result = new ArrayList<>();
    final String prefix = "codes=";
    int pos = link.indexOf(prefix);
    if (pos >= 0) {
      String value = link.substring(pos + prefix.length());
      try {
        value = URLDecoder.decode(value, "UTF-8");
      } catch (Exception ignored) {}
      for (String code : value.split(",")) {
        if (StringUtils.isNotBlank(code)) {
          result.add(code.trim());
        }
      }
    }
    return result;
  }

}
