/*
 * Holds the state of a preview of the phone layout selection screen: the enabled layout tabs, the
 * current tab, three selection slots per layout and the open dialog. The constructor loads the
 * stored choices from PhoneLayoutChoice and keeps a separate copy of them as the baseline for
 * hasChanges. The viewer passes each LAYOUT-* link to handleLink, which changes this state and
 * reports whether to redraw the page or close it. write renders the current state through
 * PhoneLayoutHtml. Only DONE and YES call apply, which stores the selections back.
 */
package org.renvaren.app.builder.common.reader.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneLayoutChoice;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneLayoutHtml;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutsConfig;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * State & handling for the phone layout selector preview. Mirrors the interaction of the phone LAYOUT screen (tabs,
 * bible selection rows, picker popup, apply dialog); applied selections are stored via PhoneLayoutChoice.
 */
public class PhoneLayoutPreview
{
    /**
     * Slot count for every layout; arrays in mSelections and mInitialSelections, and the id arrays
     * given to PhoneLayoutChoice, all have this length.
     */
    private static final int SELECTOR_COUNT = 3;

    /**
     * SHOW_PAGE means the caller should rewrite the page with write, CLOSE means leave the
     * preview, and NOT_HANDLED means the link was not a layout action.
     */
    public enum Result { NOT_HANDLED, SHOW_PAGE, CLOSE }

    private final AppLibrary mLibrary;
    /**
     * Enabled modes in the fixed order SINGLE_PANE, TWO_PANE, VERSE_BY_VERSE; mTabIndex and
     * LAYOUT-TAB-n links index into this list.
     */
    private final List<LayoutMode> mTabModes = new ArrayList<>();
    private final Map<LayoutMode, BookCollection[]> mSelections = new EnumMap<>(LayoutMode.class);
    /**
     * Copied separately in open because the arrays in mSelections are changed in place by the
     * press handlers.
     */
    private final Map<LayoutMode, BookCollection[]> mInitialSelections = new EnumMap<>(LayoutMode.class);
    private int mTabIndex = 0;
    private int mInitialTabIndex = 0;
    private PhoneLayoutHtml.Dialog mDialog = PhoneLayoutHtml.Dialog.NONE;
    private int mSelectorIndex = 0;
    /**
     * Candidates in the open picker popup; a LAYOUT-PICK-n link picks entry n and writes it into
     * slot mSelectorIndex.
     */
    private List<BookCollection> mSelectorCollections = new ArrayList<>();

    public PhoneLayoutPreview(AppLibrary library)
    {
        mLibrary = library;
        open();
    }

    /** True when the configuration has an enabled layout. */
    public static boolean isAvailable(AppLibrary library)
    {
        return (library != null) && library.getConfig().getLayoutsConfig().hasEnabledLayout();
    }

    /** True if the link is a LAYOUT-* action. */
    public static boolean isLayoutLink(String link)
    {
        return (link != null) && link.startsWith("LAYOUT-");
    }

    private void open()
    {
        LayoutsConfig layouts = mLibrary.getConfig().getLayoutsConfig();
        for (LayoutMode mode : new LayoutMode[] { LayoutMode.SINGLE_PANE, LayoutMode.TWO_PANE, LayoutMode.VERSE_BY_VERSE })
        {
            if (layouts.isLayoutEnabled(mode))
            {
                mTabModes.add(mode);
                BookCollection[] selected = getStartSelections(mode);
                mSelections.put(mode, selected);
                mInitialSelections.put(mode, Arrays.copyOf(selected, SELECTOR_COUNT));
            }
        }
        // When the stored mode is not an enabled tab, or there are no tabs, indexOf gives -1 and
        // the index falls back to the first tab, 0.
        mTabIndex = Math.max(0, mTabModes.indexOf(PhoneLayoutChoice.getLayoutMode(mLibrary)));
        mInitialTabIndex = mTabIndex;
    }

    private BookCollection[] getStartSelections(LayoutMode mode)
    {
        BookCollection[] result = new BookCollection[SELECTOR_COUNT];
        // Blank ids leave their slot null; the loop reads the first three ids.
        String[] ids = PhoneLayoutChoice.getBookCollectionIds(mLibrary, mode);
        for (int i = 0; i < SELECTOR_COUNT; i++)
            result[i] = StringUtils.isNotBlank(ids[i]) ? mLibrary.getBookCollection(ids[i]) : null;
        return result;
    }

    private LayoutMode getLayoutMode()
    {
        // With no enabled layouts this falls back to SINGLE_PANE, so getSelections still has a key
        // to store under.
        return mTabModes.isEmpty() ? LayoutMode.SINGLE_PANE : mTabModes.get(mTabIndex);
    }

    private BookCollection[] getSelections()
    {
        // Creates and stores an empty slot array for a mode that has none yet, so that edits to it
        // are kept.
        return mSelections.computeIfAbsent(getLayoutMode(), m -> new BookCollection[SELECTOR_COUNT]);
    }

    /** True if anything now differs from what was on the page when the preview opened. */
    public boolean hasChanges()
    {
        // Arrays.equals compares slot by slot with equals, so choosing another collection and then
        // the original again counts as no change.
        boolean result = (mTabIndex != mInitialTabIndex);
        for (LayoutMode mode : mTabModes)
            result = result || !Arrays.equals(mSelections.get(mode), mInitialSelections.get(mode));
        return result;
    }

    /** Applies a LAYOUT-* action. Returns how the viewer should proceed. */
    public Result handleLink(String link)
    {
        Result result = Result.SHOW_PAGE;
        // YES comes from the apply-changes dialog opened by BACK; NO closes without storing
        // anything.
        if ("LAYOUT-DONE".equals(link) || "LAYOUT-YES".equals(link))
        {
            apply();
            result = Result.CLOSE;
        }
        else if ("LAYOUT-NO".equals(link))
            result = Result.CLOSE;
        else if ("LAYOUT-BACK".equals(link))
        {
            // BACK with unsaved changes keeps the page open and asks whether to apply; without
            // changes it closes at once.
            if (hasChanges())
                mDialog = PhoneLayoutHtml.Dialog.APPLY_CHANGES;
            else
                result = Result.CLOSE;
        }
        else if ("LAYOUT-CANCEL".equals(link))
            mDialog = PhoneLayoutHtml.Dialog.NONE;
        else if (link.startsWith("LAYOUT-TAB-"))
        {
            // A non-numeric suffix parses to -1 and fails the range check, so the tab stays as it
            // was; with three tabs, LAYOUT-TAB-2 selects the third.
            int index = StringUtils.parseToInt(link.substring("LAYOUT-TAB-".length()), -1);
            if ((index >= 0) && (index < mTabModes.size()))
                mTabIndex = index;
        }
        else if (link.startsWith("LAYOUT-ITEM-"))
            onItemPressed(StringUtils.parseToInt(link.substring("LAYOUT-ITEM-".length()), -1));
        else if (link.startsWith("LAYOUT-PICK-"))
            onSelectorItemPressed(StringUtils.parseToInt(link.substring("LAYOUT-PICK-".length()), -1));
        else
            result = Result.NOT_HANDLED;
        return result;
    }

    /** Single Pane: select a Bible directly. Two Pane/Verse by Verse: open the picker popup for that panel. */
    private void onItemPressed(int index)
    {
        LayoutMode mode = getLayoutMode();
        // In Single Pane the index refers to the list of offered collections and the choice goes
        // straight into slot 0; in the other modes it refers to a slot and opens the picker.
        if (mode == LayoutMode.SINGLE_PANE)
        {
            List<BookCollection> bcs = mLibrary.getBookCollectionsForLayoutSelector(LayoutMode.SINGLE_PANE);
            if ((index >= 0) && (index < bcs.size()))
                getSelections()[0] = bcs.get(index);
        }
        else if ((index >= 0) && (index < SELECTOR_COUNT))
        {
            mSelectorIndex = index;
            // Candidates depend on both the mode and the slot.
            mSelectorCollections = mLibrary.getBookCollectionsForLayoutSelector(mode, index);
            mDialog = PhoneLayoutHtml.Dialog.SELECTOR;
        }
    }

    private void onSelectorItemPressed(int index)
    {
        // The popup closes on any pick, even one whose index is out of range.
        mDialog = PhoneLayoutHtml.Dialog.NONE;
        if ((index >= 0) && (index < mSelectorCollections.size()))
        {
            BookCollection[] selected = getSelections();
            selected[mSelectorIndex] = mSelectorCollections.get(index);
            // The library works on a copy and may change the other slots to suit the new choice.
            // Only non-null entries of the other slots are copied back, and the picked slot keeps
            // the user's choice.
            BookCollection[] bcs = Arrays.copyOf(selected, SELECTOR_COUNT);
            if (mLibrary.updateOtherBookCollectionsForLayout(bcs, mSelectorIndex))
            {
                // copy back any other selectors that were updated
                for (int i = 0; i < SELECTOR_COUNT; i++)
                    if ((i != mSelectorIndex) && (bcs[i] != null))
                        selected[i] = bcs[i];
            }
        }
    }

    /** Stores the selections and the current layout mode. */
    private void apply()
    {
        // Every enabled mode is stored, not just the current tab; empty slots become null ids.
        Map<LayoutMode, String[]> chosen = new EnumMap<>(LayoutMode.class);
        for (LayoutMode mode : mTabModes)
        {
            BookCollection[] selected = mSelections.get(mode);
            String[] ids = new String[SELECTOR_COUNT];
            for (int i = 0; i < SELECTOR_COUNT; i++)
                ids[i] = (selected != null) && (selected[i] != null) ? selected[i].getId() : null;
            chosen.put(mode, ids);
        }
        // The current tab decides which layout mode is stored as chosen.
        PhoneLayoutChoice.set(mLibrary, getLayoutMode(), chosen);
    }

    /** Writes the layout preview page for the current view state. */
    public String write(HtmlFileWriter writer)
    {
        PhoneLayoutHtml layoutHtml = new PhoneLayoutHtml(mLibrary, mTabModes);
        layoutHtml.setTabIndex(mTabIndex);
        // Only the current tab's slots are rendered.
        layoutHtml.setSelectedBookCollections(getSelections());
        layoutHtml.setHasChanges(hasChanges());
        layoutHtml.setDialog(mDialog);
        if (mDialog == PhoneLayoutHtml.Dialog.SELECTOR)
            layoutHtml.setSelector(mSelectorCollections, getSelections()[mSelectorIndex]);
        return writer.exportLayoutPreviewAsHtml(layoutHtml);
    }
}
