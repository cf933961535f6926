package org.renvaren.app.builder.common.reader.components;

import java.awt.Component;
import java.text.NumberFormat;

import org.renvaren.app.builder.common.components.Snackbar;
import org.renvaren.app.builder.common.reader.books.BookClipboard;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Shared Copy message for the scripture-reader UI.
 * After copying books, shows "1 book copied" or "n books copied" in a snackbar.
 */
public final class BookCopiedMessage {

    private BookCopiedMessage()
    {
    }

    /**
     * Shows a Copy snackbar for the component reflecting how many books are currently on the clipboard.
     * Does nothing when no books are copied.
     */
    public static void show(Component component)
    {
        // Reads the clipboard at call time, so call this after the copy has been stored.
        int count = BookClipboard.getBookCount();
        if (count > 0)
        {
            // A count of exactly 1 uses its own singular string; larger counts are formatted with
            // the locale's grouping, e.g. 1200 becomes "1,200" in English.
            String msg = (count == 1) ? StringManager.INSTANCE.getString("Book_Collection_Copied_Book")
                                      : StringManager.INSTANCE.getStringFormat("Book_Collection_Copied_Books",
                                          NumberFormat.getIntegerInstance().format(count));
            Snackbar.show(component, msg);
        }
    }

    /**
     * Overload that shows a specific message rather than the default copied count.
     */
    public static void show(Component component, String message)
    {
        // Shows the given text unchanged, with no check on the clipboard count.
        Snackbar.show(component, message);
    }
}
