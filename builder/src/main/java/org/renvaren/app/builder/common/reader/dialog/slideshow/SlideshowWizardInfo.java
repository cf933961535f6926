/*
 * Holds the state that the slideshow wizard pages share: the slideshows, the chosen language, a
 * map of placeholder variables and an output folder name. Pages read and write the same map
 * instance returned by getVariables. The language list is computed once from the slideshows and
 * then kept. The folder name is derived from the language-code and language-name variables
 * whenever it is blank.
 */
package org.renvaren.app.builder.common.reader.dialog.slideshow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.parser.slideshow.Slide;
import org.renvaren.app.lib.scripture.parser.slideshow.Slideshow;
import org.renvaren.app.lib.scripture.parser.slideshow.Slideshows;

public class SlideshowWizardInfo {
	
	private final Slideshows mSlideshows = new Slideshows();
	private final Map<String, String> mVariables;
	private List<String> mLanguages;
	private String mLanguage = "en";
	private String mOutputFolderName = "";
	
	/**
	 * Percent-delimited tokens that serve as the keys of the variables map.
	 */
	public static final String VAR_LANGUAGE_CODE = "%lang-code%";
	public static final String VAR_LANGUAGE_NAME = "%language%";
	public static final String VAR_COUNTRY = "%country%";
	public static final String VAR_COPYRIGHT_TEXT = "%copyright-text%";
	public static final String VAR_COPYRIGHT_AUDIO = "%copyright-audio%";
	public static final String VAR_INFO = "%info%";

	public SlideshowWizardInfo() {
		// Each key is seeded with an empty string, so lookups return "" instead of null and the
		// Map.replace calls made by pages find the key present.
		mVariables = new HashMap<String, String>();
		mVariables.put(VAR_LANGUAGE_NAME, "");
		mVariables.put(VAR_COUNTRY, "");
		mVariables.put(VAR_LANGUAGE_CODE, "");
		mVariables.put(VAR_COPYRIGHT_TEXT, "");
		mVariables.put(VAR_COPYRIGHT_AUDIO, "");
		mVariables.put(VAR_INFO, "");
	}

	public Slideshows getSlideshows() {
		return mSlideshows;
	}
	
	public Map<String, String> getVariables() {
		return mVariables;
	}
	
	public String getVariableValue(String key) {
		return mVariables.get(key);
	}
	
	public String getLanguage() {
		return mLanguage;
	}
	
	public void setLanguage(String lang) {
		mLanguage = lang;
	}
	
	public List<String> getLanguages() {
		// Computed only on the first call; slideshows added afterwards are not reflected. The
		// order is first appearance across slideshows, slides and image translations, with
		// duplicates skipped.
		if (mLanguages == null) {
			mLanguages = new ArrayList<String>();
			for (Slideshow slideshow : mSlideshows) {
				for (Slide slide : slideshow.getSlides()) {
					if (slide.hasImage()) {
						for (Translation tr : slide.getImage()) {
							if (!mLanguages.contains(tr.getLanguage())) {
								mLanguages.add(tr.getLanguage());
							}
						}
					}
				}
			}
		}
		return mLanguages;
	}
	
	public String getOutputFolderName() {
		// Any blank name, including one set through setOutputFolderName, is replaced by the
		// derived name.
		if (StringUtils.isBlank(mOutputFolderName)) {
			initOutputFolderName();
		}
		return mOutputFolderName;
	}
	
	public void setOutputFolderName(String folderName) {
		mOutputFolderName = folderName;
	}
	
	public void initOutputFolderName() {
		String langCode = getVariables().get(SlideshowWizardInfo.VAR_LANGUAGE_CODE);
		String langName = getVariables().get(SlideshowWizardInfo.VAR_LANGUAGE_NAME);
		// Code "fra" and name "French" give "[fra] French". A name alone gives "French", a code
		// alone gives "[fra]", and neither leaves the name empty.
		mOutputFolderName = "";
		if (StringUtils.isNotBlank(langCode)) {
			mOutputFolderName = "[" + langCode + "]";
		}
		if (StringUtils.isNotBlank(langName)) {
			if (StringUtils.isNotBlank(mOutputFolderName)) {
				mOutputFolderName += " ";
			}
			mOutputFolderName += langName;
		}
	}

}
