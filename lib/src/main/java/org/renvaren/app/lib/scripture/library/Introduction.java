/*
 * Builds a Chapter through Chapter's (0, 0) constructor and flags it as an introduction.
 */
package org.renvaren.app.lib.scripture.library;

public class Introduction extends Chapter {

    public Introduction() {
        super(0, 0);
        setIntroduction(true);
    }
}
