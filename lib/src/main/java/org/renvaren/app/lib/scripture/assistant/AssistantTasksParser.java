/*
 * Parses task XML into an AssistantTasks list by handing that list to the handler it creates.
 */
package org.renvaren.app.lib.scripture.assistant;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class AssistantTasksParser extends XmlParser {
    private AssistantTasks mTasks;

    @Override
    protected XmlHandler createHandler() {
        AssistantTasksXmlHandler handler = new AssistantTasksXmlHandler();
        // The handler gets whatever list setTasks stored when createHandler runs, so setTasks must
        // come first.
        handler.setTasks(mTasks);
        return handler;
    }

    public AssistantTasks getTasks() { return mTasks; }
    public void setTasks(AssistantTasks tasks) { mTasks = tasks; }
}
