/*
 * Language wizard page that is reused for different writing systems: the caller supplies the
 * writing system to edit, the message keys for the title and subtitle, a supplier that decides
 * whether the page appears, and a callback to run after the page is accepted. The base
 * LanguagePanel receives the lexicon and the info key, then is pointed at the given writing
 * system. Next stays disabled until that writing system has both a non-blank full language tag and
 * a non-blank first name.
 */
package org.renvaren.app.builder.dictionary.panel;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.renvaren.app.builder.common.panel.LanguagePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class NewAppLanguagePanel extends LanguagePanel {
	
	private final BooleanSupplier mIsPageShown;
	private final Consumer<WritingSystem> mOnSave;
	private final WritingSystem mWritingSystem;
	private final String mTitleId;
	private final String mSubtitleId;
	
	public NewAppLanguagePanel(Settings settings, Lexicon lexicon,
			WritingSystem writingSystem, BooleanSupplier isPageShown, 
			Consumer<WritingSystem> onSave, 
			String titleId, String subtitleId, String infoId) {
		super(settings, lexicon, true, infoId);

		mWritingSystem = writingSystem;
		mIsPageShown = isPageShown;
		mOnSave = onSave;
		mTitleId = titleId;
		mSubtitleId = subtitleId;
		
		setWritingSystem(mWritingSystem);
	}

	@Override
	public String getPageTitle() {
		return getString(mTitleId);
	}
	
	@Override
	public String getPageSubtitle() {
		return getString(mSubtitleId);
	}
	
	@Override
	public boolean isPageShown() {
		// Visibility is decided entirely by the caller's supplier, evaluated each time the wizard
		// asks.
		return mIsPageShown.getAsBoolean();
	}

	@Override
	public boolean canNext() {
		return (StringUtils.isNotBlank(mWritingSystem.getLanguageTag().getFullTag()) && 
				StringUtils.isNotBlank(mWritingSystem.getNames().getFirstText())); 
	}

	@Override
	protected boolean onNextButtonClick() {
		// The callback runs only if the base class accepted the page, and a null callback is
		// allowed.
		boolean result = super.onNextButtonClick();
		if (result && mOnSave != null)
			mOnSave.accept(mWritingSystem);
		return result;
	}
}
