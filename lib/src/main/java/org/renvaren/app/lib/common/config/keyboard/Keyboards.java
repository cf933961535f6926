/*
 * Ordered list of Keyboard entries, filled through add(filename), with lookups by id and enabled
 * state and a move between positions.
 */
package org.renvaren.app.lib.common.config.keyboard;

import java.util.ArrayList;

public class Keyboards extends ArrayList<Keyboard>
{
    /**
     * The new Keyboard is already in the list when returned, so values the caller puts on it
     * afterwards are visible through the list.
     */
    public Keyboard add(String filename)
    {
        Keyboard keyboard = new Keyboard();
        keyboard.setPackageFilename(filename);
        add(keyboard);
        return keyboard;
    }    

    /**
     * Returns the first match or null; getKeyboardId is never null, so a null keyboardId matches
     * nothing.
     */
    public Keyboard getFromKeyboardId(String keyboardId)
    {
        Keyboard result = null;

        for (Keyboard keyboard : this)
        {
            if (keyboard.getKeyboardId().equals(keyboardId))
            {
                result = keyboard;
                break;
            }
        }
        
        return result;
    }

    public boolean hasEnabledKeyboard()
    {
        boolean result = false;

        for (Keyboard keyboard : this)
        {
            if (keyboard.isEnabled())
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Removing at from shifts later items down one, so to is decremented when moving forward; with
     * A,B,C,D, reorder(0,3) removes A, adds at 2 and gives B,C,A,D, so to is the original position
     * the item is placed before. Out-of-range indexes throw from remove or add.
     */
    public void reorder(int from, int to)
    {
        Keyboard keyboard = remove(from);
        if (from < to)
        {
            --to;
        }
        add(to, keyboard);
    }

}
