/*
 * Gives XmlParser an AssistantTasksXmlHandler that fills the AssistantTasks set here, so setTasks
 * must be called before the handler is created. getTasks returns that same, now filled, object.
 */
package org.renvaren.app.lib.scripture.assistant;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class AssistantTasksParser extends XmlParser {
	private AssistantTasks mTasks;

	@Override
	protected XmlHandler createHandler() {
		AssistantTasksXmlHandler handler = new AssistantTasksXmlHandler();
		handler.setTasks(mTasks);
		return handler;

	}

	public AssistantTasks getTasks() {
		return mTasks;
	}

	public void setTasks(AssistantTasks tasks) {
		mTasks = tasks;
	}
}
