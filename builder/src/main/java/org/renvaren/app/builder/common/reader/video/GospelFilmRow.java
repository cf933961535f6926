/*
 * One row per film, collecting the languages in which that film appears and the book ids it
 * covers. The first language comes from the constructor and more are added without duplicates. The
 * name and code getters join distinct values in insertion order, and hasFilm answers null until
 * book ids are set.
 */
package org.renvaren.app.builder.common.reader.video;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.renvaren.app.builder.common.reader.biblebrain.BibleBrainRow;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.GospelFilm;
import org.renvaren.app.lib.common.video.GospelFilmLanguage;

/**
 * One row for a gospel film, with the languages in which it is available.
 */
class GospelFilmRow implements BibleBrainRow
{
    private final GospelFilm mFilm;
    private final List<GospelFilmLanguage> mLanguages = new ArrayList<GospelFilmLanguage>();
    /**
     * Null until setBookIds is called; hasFilm treats null as unknown.
     */
    private Set<String> mBookIds;

    GospelFilmRow(GospelFilmLanguage language, GospelFilm film)
    {
        mFilm = film;
        mLanguages.add(language);
    }

    public GospelFilm getFilm()
    {
        return mFilm;
    }

    @Override
    public String getFilesetId()
    {
        return mFilm.getFilesetId();
    }

    @Override
    public String getBibleId()
    {
        return StringUtils.nullToEmpty(mFilm.getBibleId());
    }

    public String getFilmName()
    {
        // The vernacular name is preferred when it is not blank; otherwise the plain name is used.
        return StringUtils.isNotBlank(mFilm.getVName())
            ? mFilm.getVName() : mFilm.getName();
    }

    @Override
    public List<GospelFilmLanguage> getLanguages()
    {
        return mLanguages;
    }

    /**
     * Duplicates are judged by the language's equals, so the same language added twice is kept
     * once.
     */
    public void addLanguage(GospelFilmLanguage language)
    {
        if (!mLanguages.contains(language))
            mLanguages.add(language);
    }

    /** Distinct language names of this film, in list order. */
    public String getLanguageNames()
    {
        // A LinkedHashSet drops repeated names but keeps first-seen order; a null name becomes an
        // empty entry.
        Set<String> names = new LinkedHashSet<String>();
        for (GospelFilmLanguage language : mLanguages)
            names.add(StringUtils.nullToEmpty(language.getName()));
        return String.join("; ", names);
    }

    /** Distinct ISO codes of this film (one film can span multiple languages). */
    public String getIsoCodes()
    {
        Set<String> codes = new LinkedHashSet<String>();
        for (GospelFilmLanguage language : mLanguages)
        {
            // Blank codes are skipped; for example, the codes eng, spa and eng give "eng, spa".
            if (StringUtils.isNotBlank(language.getIsoCode()))
                codes.add(language.getIsoCode());
        }
        return String.join(", ", codes);
    }

    @Override
    public Set<String> getBookIds()
    {
        return mBookIds;
    }

    /**
     * The given set is stored as is and is not copied.
     */
    public void setBookIds(Set<String> bookIds)
    {
        mBookIds = bookIds;
    }

    /** Whether this film appears in {@code bookId}; null when the book ids are not known. */
    public Boolean hasFilm(String bookId)
    {
        Boolean result = null;
        if (mBookIds != null)
        {
            // The special id "COVENANT" matches when any held book id passes the manager's
            // covenant test; any other id needs an exact match.
            if ("COVENANT".equals(bookId))
                result = mBookIds.stream().anyMatch(GospelFilmsVideoManager::isCovenantFilmBookId);
            else
                result = mBookIds.contains(bookId);
        }
        return result;
    }
}
