/*
 * Holds the ordered list of assistant tasks, with helpers to create, move and detach tasks from a
 * removed book collection.
 */
package org.renvaren.app.lib.scripture.assistant;

import java.util.ArrayList;

import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * this is a list of AssistantTask items along with logic to manage them
 */
public class AssistantTasks extends ArrayList<AssistantTask> {
    public AssistantTask add() {
        AssistantTask task = new AssistantTask();
        add(task);
        return task;
    }

    /**
     * Removing first shifts later indices down, so to is lowered by one when moving forward. For
     * example, [A,B,C,D,E] with reorder(1,4) gives [A,C,D,B,E], placing B just before E.
     */
    public void reorder(int from, int to) {
        if (from != to) {
            AssistantTask task = remove(from);
            if (from < to)
                to -= 1;
            add(to, task);
        }
    }

    public void removeBookCollection(BookCollection bc) {
        for (AssistantTask task : this) {
            if (task.hasIncludedBookCollections())
                task.getIncludedBookCollections().remove(bc);
        }
    }
}
