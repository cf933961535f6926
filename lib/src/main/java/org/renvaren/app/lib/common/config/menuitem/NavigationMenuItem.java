/*
 * Describes one navigation menu entry: a type, plus a per-language title, link and link id held in
 * Translations, plus images. Both constructors go through initialise, so every field is non-null
 * before copyFrom runs. copyFrom copies into this item's own Translations and Images objects
 * rather than reassigning the fields, and a null source leaves the defaults. The single-string
 * setters write only the DEFAULT slot, and the getters that take a language fall back from that
 * language to DEFAULT and then to the first text present.
 */
package org.renvaren.app.lib.common.config.menuitem;

import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

public class NavigationMenuItem
{
    private NavigationMenuItemType mType;
    private Images mImages;
    private Translations mTitle;
    private Translations mLink;
    private Translations mLinkId;

    public NavigationMenuItem()
    {
        initialise();
    }

    /**
     * initialise must run first because copyFrom calls copyFrom on mTitle, mLink, mLinkId and
     * mImages, which would still be null otherwise.
     */
    public NavigationMenuItem(NavigationMenuItem item)
    {
        initialise();
        copyFrom(item);
    }

    private void initialise()
    {
        mType = NavigationMenuItemType.DEFAULT;
        mTitle = new Translations();
        mLink = new Translations();
        mLinkId = new Translations();
        mImages = new Images("menu-item");
    }

    public void copyFrom(NavigationMenuItem item)
    {
        if (item != null)
        {
            mType = item.getType();
            mTitle.copyFrom(item.getTitle());
            mLink.copyFrom(item.getLink());
            mLinkId.copyFrom(item.getLinkId());
            mImages.copyFrom(item.getImages());
        }
    }

    public Images getImages()
    {
        return mImages;
    }

    public boolean hasImage()
    {
        return !mImages.isEmpty();
    }

    public Translations getTitle()
    {
        return mTitle;
    }

    public Translations getLink()
    {
        return mLink;
    }

    public Translations getLinkId()
    {
        return mLinkId;
    }

    public String getTitle(String lang)
    {
        return getTranslation(mTitle, lang);
    }

    /**
     * Only the DEFAULT entry changes; a title already stored for a specific language still wins in
     * getTitle(lang).
     */
    public void setTitle(String title)
    {
        getTitle().addOrModify(Translations.DEFAULT, title);
    }
    
    public String getLink(String lang)
    {
        return getTranslation(mLink, lang);
    }

    public void setLink(String link)
    {
        getLink().addOrModify(Translations.DEFAULT, link);
    }
    
    public String getLinkId(String lang)
    {
        return getTranslation(mLinkId, lang);
    }

    public void setLinkId(String link)
    {
        getLinkId().addOrModify(Translations.DEFAULT, link);
    }

    /**
     * Example: for "fr", a blank French text falls back to DEFAULT, and a blank DEFAULT falls back
     * to getFirstText. Only blank results trigger each fallback, so any non-blank text for the
     * requested language is returned as is.
     */
    private String getTranslation(Translations translations, String lang)
    {
        String text = translations.getString(lang);
        if (StringUtils.isBlank(text))
        {
            text = translations.getString(Translations.DEFAULT);
        }
        if (StringUtils.isBlank(text))
        {
            // Last one to try to get something!
            text = translations.getFirstText();
        }
        return text;
    }

    public NavigationMenuItemType getType()
    {
        return mType;
    }

    public void setType(NavigationMenuItemType type)
    {
        mType = type;
    }
}
