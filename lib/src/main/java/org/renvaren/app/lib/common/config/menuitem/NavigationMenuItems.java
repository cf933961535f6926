/*
 * Ordered list of menu items with an enabled flag that defaults to true. It answers whether any
 * item's image uses a filename, whether any item has a given type or a type together with link
 * text, and it moves items between positions. MAX_BOTTOM_NAVIGATION_BUTTONS fixes the bottom-bar
 * button limit at 5.
 */
package org.renvaren.app.lib.common.config.menuitem;

import java.util.ArrayList;

import org.renvaren.app.lib.common.config.Image;

public class NavigationMenuItems extends ArrayList<NavigationMenuItem>
{
    private boolean mEnabled = true;

    public final static int MAX_BOTTOM_NAVIGATION_BUTTONS = 5;

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void setEnabled(boolean value)
    {
        mEnabled = value;
    }

    /**
     * The break leaves only the inner image loop, so scanning goes on through later items. result
     * is never reset once true, so the answer is the same. hasFilename is checked before equals so
     * that images without a filename are skipped.
     */
    public boolean hasImageFilename(String imgFilename)
    {
        boolean result = false;
        for(NavigationMenuItem menuItem : this)
        {
            for(Image image : menuItem.getImages())
            {
                if (image.hasFilename() && image.getFilename().equals(imgFilename))
                {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Same move rule as Keyboards.reorder: with items A,B,C,D, reorder(0,3) gives B,C,A,D.
     */
    public void reorder(int from, int to)
    {
        NavigationMenuItem item = remove(from);
        if (from < to)
        {
            --to;
        }
        add(to, item);
    }

    public boolean hasItemType(NavigationMenuItemType itemType)
    {
        boolean result = false;

        for (NavigationMenuItem menuItem : this)
        {
            if (menuItem.getType() == itemType)
            {
                result = true;
                break;
            }
            
        }

        return result;
    }

    /**
     * An item matches only when its type is the same constant and its link Translations reports
     * the text through hasText; a matching type alone is not enough.
     */
    public boolean hasItem(NavigationMenuItemType itemType, String link)
    {
        boolean result = false;

        for (NavigationMenuItem menuItem : this)
        {
            if (menuItem.getType() == itemType && menuItem.getLink().hasText(link))
            {
                result = true;
                break;
            }
            
        }

        return result;
    }


}
