/*
 * Specialises PhraseListsAeneasHeadPage for the end of the chapter audio: it supplies the tail
 * info string id, the tail title and subtitle, and the tail SyncTaskDetect settings for chapters 1
 * and 2 taken from the shared PhrasesInfo, while layout and behaviour come from the parent page.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.phrases.SyncTaskDetect;

public class PhraseListsAeneasTailPage extends PhraseListsAeneasHeadPage
{
	public PhraseListsAeneasTailPage(final Settings settings, final PhrasesInfo info)
	{
		super(settings, info);
	}

	@Override
	protected String getInfoStringId()
	{
		return "Audio_Phrase_Lists_Wizard_Aeneas_Tail_Info";
	}

	@Override
	protected SyncTaskDetect getDetectForChapter1()
	{
		return mInfo.getDetectTailChapter1();
	}

	@Override
	protected SyncTaskDetect getDetectForChapter2()
	{
		return mInfo.getDetectTailChapter2();
	}

	@Override
	public String getPageTitle()
	{
		return getString("Audio_Phrase_Lists_Wizard_Aeneas_Tail_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Audio_Phrase_Lists_Wizard_Aeneas_Tail_Subtitle");
	}
}
