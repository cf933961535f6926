/*
 * Callback interface for project edits in which every method has a default, so implementers
 * override only the events they handle. The two defaults that return values give null.
 */
package org.renvaren.app.builder.common.components;

import java.util.List;

import org.renvaren.app.lib.common.AppDefinition;

public interface AppChangeListener {
    default void onAppProjectNameEdited(AppDefinition appDefinition) {

    }

    default void onAppProjectGroupChanged(AppDefinition appDefinition) {

    }

    default List<String> getListOfProjectGroups() {
        return null;
    }

    default void onChangesEdited(AppDefinition appDefinition) {
    }

    default void onGotoFileSourcePage(AppDefinition appDefinition) {
    }

    /**
     * Unless overridden, callers receive null rather than an updated definition.
     */
    default AppDefinition onAppProjectUpdated(AppDefinition appDefinition) {
        return null;
    }
}
