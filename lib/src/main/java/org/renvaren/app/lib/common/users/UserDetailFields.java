/*
 * Keeps the ordered list of user detail fields, with helpers to append a field by title and code,
 * deep-copy another list, move a field to a new position and find a field by its code.
 */
package org.renvaren.app.lib.common.users;

import java.util.ArrayList;

public class UserDetailFields extends ArrayList<UserDetailField> {

    public UserDetailField add(String displayName, String fieldCode) {

        UserDetailField detail = new UserDetailField();
        detail.setTitle(displayName);
        detail.setFieldCode(fieldCode);
        add(detail);
        return detail;
    }

    public void copyFrom(UserDetailFields fields) {

        clear();

        if (fields != null) {
            for (UserDetailField field : fields) {
                UserDetailField newField = new UserDetailField(field);
                add(newField);
            }
        }
    }

    public void reorder(int from, int to) {

        // The field at from is removed first, so a target after it shifts down by one. For
        // example, reorder(0,3) on [A,B,C,D] removes A, sets to to 2 and gives [B,C,A,D], placing
        // A just before the field that was at index 3.
        UserDetailField detail = remove(from);
        if (from < to)
            to--;
        add(to, detail);
    }

    /** The field with the given code, or null if there is none. */
    public UserDetailField getField(String fieldCode) {
        for (UserDetailField field : this) {
            if (field.getFieldCode() != null && field.getFieldCode().equals(fieldCode)) {
                return field;
            }
        }
        return null;
    }
}
