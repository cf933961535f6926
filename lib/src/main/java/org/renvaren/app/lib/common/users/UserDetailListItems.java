/*
 * Keeps the ordered choices of a drop-down field, with helpers to append a choice, deep-copy
 * another list and move a choice to a new position.
 */
package org.renvaren.app.lib.common.users;

import java.util.ArrayList;

public class UserDetailListItems extends ArrayList<UserDetailListItem> {

    public UserDetailListItems() {

    }

    public UserDetailListItems(UserDetailListItems items) {

        copyFrom(items);
    }

    public UserDetailListItem add(String value, String displayName) {
        UserDetailListItem item = new UserDetailListItem(value, displayName);
        add(item);
        return item;
    }

    public void copyFrom(UserDetailListItems items) {

        clear();

        if (items != null) {
            for (UserDetailListItem item : items) {
                // Each copy is a new item with the same value, and its display names are copied
                // into its own Translations object, so the two lists share no item objects.
                UserDetailListItem newItem = new UserDetailListItem(item.getValue(), "");
                newItem.getDisplayName().copyFrom(item.getDisplayName());
                add(newItem);
            }
        }
    }

    public void reorder(int from, int to) {

        UserDetailListItem detail = remove(from);
        // This uses the same shift as the field list; when moving backwards there is no shift, so
        // reorder(3,0) on [A,B,C,D] gives [D,A,B,C].
        if (from < to)
            to--;
        add(to, detail);
    }
}
