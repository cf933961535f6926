/*
 * Builds AssistantTask objects from task XML as start and end events arrive. The handler tracks
 * the open task and whether name or title is being filled, so that nested translation elements
 * land in the right Translations.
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
        // The task is appended to the shared list as soon as its start tag is seen, before any of
        // its children are read.
        if (tag.equals("task")) {
            String isEnabled = attributes.getValue("enabled");
            mCurrentTask = mTasks.add();
            // parseBoolean returns false for a missing or non-"true" attribute, so a task without
            // enabled="true" loads disabled, unlike the constructor default.
            mCurrentTask.setEnabled(Boolean.parseBoolean(isEnabled));
        }
        else if (tag.equals("name"))
            mCurrentTranslations = mCurrentTask.getName();
        else if (tag.equals("title"))
            mCurrentTranslations = mCurrentTask.getTitle();
        else if (tag.equals("translation"))
            mCurrentLang = attributes.getValue("lang");
    }

    @Override
    protected void onEndElement(String tag, String elementValue) {
        // Clearing these on end tags limits later prompt or translation values to their own task,
        // name or title.
        if (tag.equals("task"))
            mCurrentTask = null;
        else if (tag.equals("name"))
            mCurrentTranslations = null;
        else if (tag.equals("title"))
            mCurrentTranslations = null;
        else if (tag.equals("prompt"))
            mCurrentTask.setPrompt(elementValue);
        else if (tag.equals("translation")) {
            // Relies on a name or title element being open, and on mCurrentLang holding the lang
            // attribute of this translation element.
            mCurrentTranslations.addOrModify(mCurrentLang, elementValue);
        }
    }

    public void setTasks(AssistantTasks tasks) { mTasks = tasks; }

    @Override
    public void endDocument() {
        super.endDocument();
    }
}
