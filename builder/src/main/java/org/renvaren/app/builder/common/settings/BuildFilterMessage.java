/*
 * Pairs a message text with a number of lines to skip, and the one-argument constructor sets that
 * count to zero.
 */
package org.renvaren.app.builder.common.settings;

public class BuildFilterMessage {

    public final String message;
    public final int linesToSkip;

    public BuildFilterMessage(String message, int linesToSkip) {
        this.message = message;
        this.linesToSkip = linesToSkip;
    }

    public BuildFilterMessage(String message) {
        this(message, 0);
    }
}
