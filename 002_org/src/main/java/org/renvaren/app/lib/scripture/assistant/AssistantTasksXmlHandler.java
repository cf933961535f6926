/*
 * Fills the AssistantTasks given through setTasks from SAX events. Each task element appends a new
 * task. A name or title element points mCurrentTranslations at that task's name or title, so the
 * translation elements inside it are stored there under their lang attribute.
 */
package org.renvaren.app.lib.scripture.assistant;

import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class AssistantTasksXmlHandler extends XmlHandler {
	private AssistantTasks mTasks;
	private AssistantTask mCurrentTask;
	private String mCurrentLang;
	private Translations mCurrentTranslations;

	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		if (tag.equals("task")) {
			String isEnabled = attributes.getValue("enabled");
			mCurrentTask = mTasks.add();
			
			// Boolean.parseBoolean returns true only for "true", in any letter case, so a missing
			// or different enabled value disables the task.
			mCurrentTask.setEnabled(Boolean.parseBoolean(isEnabled));
		} else if (tag.equals("name")) {
			mCurrentTranslations = mCurrentTask.getName();
		} else if (tag.equals("title")) {
			mCurrentTranslations = mCurrentTask.getTitle();
		} else if (tag.equals("translation")) {
			mCurrentLang = attributes.getValue("lang");
		}
	}

	@Override
	protected void onEndElement(String tag, String elementValue) {
		if (tag.equals("task")) {
			mCurrentTask = null;
		} else if (tag.equals("name")) {
			mCurrentTranslations = null;
		} else if (tag.equals("title")) {
			mCurrentTranslations = null;
		} else if (tag.equals("prompt")) {
			mCurrentTask.setPrompt(elementValue);
		} else if (tag.equals("translation")) {
			// Works only when the translation sits inside name or title, which set
			// mCurrentTranslations; the lang it uses was recorded at the translation start tag.
			mCurrentTranslations.addOrModify(mCurrentLang, elementValue);
		}
	}

	public void setTasks(AssistantTasks tasks) {
		mTasks = tasks;
	}

	@Override
	public void endDocument() {
		super.endDocument();
	}	
}
