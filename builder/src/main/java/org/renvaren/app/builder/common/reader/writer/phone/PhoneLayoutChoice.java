package org.renvaren.app.builder.common.reader.writer.phone;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.LayoutItem;
import org.renvaren.app.lib.scripture.config.LayoutsConfig;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * Static, session-scoped memory of the chosen layout mode, the collections chosen for each mode,
 * and the dragged two-pane size. The choices are cleared if the library (package name) changes.
 */
public final class PhoneLayoutChoice {

  private PhoneLayoutChoice() { }

  // Number of collection ids stored per layout mode.
  public static final int SELECTOR_COUNT = 3;

  private static String sPackageName = null;
  private static LayoutMode sLayoutMode = null;
  private static final Map<LayoutMode, String[]> sBookCollectionIds = new EnumMap<LayoutMode, String[]>(LayoutMode.class);
  // The draggable two-pane boundary, remembered per library as a percentage per screen orientation
  // (0 means no drag this session, so fall back to the configured size). Cleared if the library
  // changes.
  private static String sPaneSizePackageName = null;
  private static int sPaneSizePortrait = 0;
  private static int sPaneSizeLandscape = 0;
  private static final int DEFAULT_PANE_SIZE = 50;

  /**
   * Remember the mode and collection ids chosen for this library.
   */
  public static synchronized void set(AppLibrary phone, LayoutMode layoutMode,
          Map<LayoutMode, String[]> bookCollectionIds) {
    sPackageName = phone.getPackageName();
    sLayoutMode = layoutMode;
    sBookCollectionIds.clear();
    sBookCollectionIds.putAll(bookCollectionIds);
  }

  /**
   * Record the target layout's mode and the collections of its items as the choice for that mode.
   * Previous choices are discarded if they belong to a different library.
   */
  public static synchronized void setFromTargetLayout(AppLibrary phone, LayoutConfig targetLayout) {
    if (targetLayout == null || targetLayout.getLayoutMode() == null) {
      return;
    }
    // Choices from another library are dropped before the mode is recorded, so ids never mix
    // across libraries.
    if (!isChosenForApp(phone)) {
      sPackageName = phone.getPackageName();
      sBookCollectionIds.clear();
    }
    sLayoutMode = targetLayout.getLayoutMode();
    // Starts from the existing choice (or the configured default) for this mode, so selectors
    // beyond the target's item count keep their earlier ids.
    String[] ids = getBookCollectionIds(phone, targetLayout.getLayoutMode());
    int i = 0;
    // Items past the third are counted but ignored, since only SELECTOR_COUNT ids are kept per
    // mode.
    for (LayoutItem item : targetLayout.getItems()) {
      if (i < SELECTOR_COUNT) {
        ids[i] = item.getBookCollectionId();
      }
      i++;
    }
    sBookCollectionIds.put(targetLayout.getLayoutMode(), ids);
  }

  private static boolean isChosenForApp(AppLibrary phone) {
    return (sPackageName != null) && sPackageName.equals(phone.getPackageName());
  }

  /**
   * The mode to use now: the chosen mode if set for this library, otherwise the configured default.
   * A default mode that is not enabled (or a missing mode) falls back to the first enabled layout.
   * A library with fewer than two collections is single-pane regardless.
   */
  public static synchronized LayoutMode getLayoutMode(AppLibrary phone) {
    LayoutsConfig layouts = phone.getConfig().getLayoutsConfig();
    LayoutMode mode;
    // With zero or one collection there is nothing to pair, so the stored choice and the config
    // are not consulted.
    if (phone.getBookCollections().size() < 2) {
      mode = LayoutMode.SINGLE_PANE;
    } else {
      // A remembered mode is used even when the config does not enable it; only the configured
      // default is checked against the enabled layouts.
      boolean chosen = isChosenForApp(phone) && (sLayoutMode != null);
      mode = (chosen ? sLayoutMode : layouts.getDefaultLayoutMode());
      if ((mode == null) || (!chosen && !layouts.isLayoutEnabled(mode))) {
        mode = layouts.getFirstEnabledLayoutMode();
      }
    }
    // Falls back to single-pane when the config has no enabled layout either.
    return (mode != null ? mode : LayoutMode.SINGLE_PANE);
  }

  /**
   * The collection ids for the given mode: the chosen selection if set for this library, otherwise
   * the configured default for that mode. The result always has one slot per selector.
   */
  public static synchronized String[] getBookCollectionIds(AppLibrary phone, LayoutMode layoutMode) {
    // A fresh array is returned on every call, so callers may write into it without altering the
    // stored choice; slots with no chosen or configured id stay null.
    String[] ids = new String[SELECTOR_COUNT];
    String[] chosen = (isChosenForApp(phone) ? sBookCollectionIds.get(layoutMode) : null);
    if (chosen != null) {
      // A stored array shorter than SELECTOR_COUNT leaves its tail null; a longer one is cut to
      // the first three ids.
      System.arraycopy(chosen, 0, ids, 0, Math.min(chosen.length, SELECTOR_COUNT));
    } else {
      LayoutConfig lc = phone.getConfig().getLayoutsConfig().getLayoutConfig(layoutMode);
      if (lc != null) {
        int i = 0;
        for (LayoutItem item : lc.getItems()) {
          if (i < SELECTOR_COUNT) {
            ids[i] = item.getBookCollectionId();
          }
          i++;
        }
      }
    }
    return ids;
  }

  /**
   * The collection of the first selector in the given mode if one has been chosen this session for
   * this library, or null otherwise.
   */
  public static synchronized BookCollection getChosenFirstBookCollection(AppLibrary phone,
          LayoutMode mode) {
    String[] chosen = (isChosenForApp(phone) ? sBookCollectionIds.get(mode) : null);
    // A blank id counts as no choice, so the caller falls back rather than looking up an empty id.
    String id = ((chosen != null) && (chosen.length > 0) ? chosen[0] : null);
    return (StringUtils.isNotBlank(id) ? phone.getBookCollection(id) : null);
  }

  /**
   * Remember the first pane's size (as a percentage) chosen by dragging the two-pane divider, for
   * the given orientation. Clamped to 0..100.
   */
  public static synchronized void setPaneSize(AppLibrary library, boolean landscape, int size) {
    // The sizes belong to a single library; switching libraries resets both orientations so an old
    // drag is not applied to a new library.
    if (!Objects.equals(sPaneSizePackageName, library.getPackageName())) {
      sPaneSizePackageName = library.getPackageName();
      sPaneSizePortrait = 0;
      sPaneSizeLandscape = 0;
    }
    // For example, a drag reported as 130 is stored as 100 and -5 as 0; a stored 0 reads back as
    // "not dragged".
    int s = Math.max(0, Math.min(100, size));
    if (landscape) {
      sPaneSizeLandscape = s;
    } else {
      sPaneSizePortrait = s;
    }
  }

  /**
   * The first pane's size (as a percentage) for the two-pane layout: the last drag this session
   * for the given orientation if set, otherwise the configured per-orientation size, otherwise
   * 50/50.
   */
  public static synchronized int getPaneSize(AppLibrary library, boolean landscape) {
    int size = 0;
    // Only a positive stored size counts as a drag, so 0 (reset or clamped) falls through to the
    // configured size.
    boolean dragged = Objects.equals(sPaneSizePackageName, library.getPackageName())
            && ((landscape ? sPaneSizeLandscape : sPaneSizePortrait) > 0);
    if (dragged) {
      size = (landscape ? sPaneSizeLandscape : sPaneSizePortrait);
    } else {
      LayoutConfig lc = library.getConfig().getLayoutsConfig()
              .getLayoutConfig(LayoutMode.TWO_PANE);
      if (lc != null) {
        size = lc.getFeatures().getIntegerValue(landscape ? "size-landscape" : "size-portrait");
      }
      // Configured sizes of 0 or 100 would leave one pane empty, so only 1..99 is accepted;
      // anything else becomes 50. A dragged size of 100 is returned as is.
      if ((size <= 0) || (size >= 100)) {
        size = DEFAULT_PANE_SIZE;
      }
    }
    return size;
  }

  /**
   * Whether the two-pane layout config has the "link" feature (linked scrolling).
   */
  public static boolean isPaneScrollLinked(AppLibrary library) {
    LayoutConfig lc = library.getConfig().getLayoutsConfig()
            .getLayoutConfig(LayoutMode.TWO_PANE);
    return (lc != null) && lc.getFeatures().hasFeature("link");
  }
  
  /**
   * Resolve the layout mode for a book. Story, quiz, song, HTML5 module, plan notes and audio-only
   * books (or no book) are single-pane, as is any collection that does not allow the current mode.
   */
  public static LayoutMode getLayoutModeForBook(AppLibrary phone, BookCollection bc, Book book) {
    LayoutMode layoutMode = getLayoutMode(phone);
    // These book kinds are shown alone whatever mode was chosen.
    boolean set = ((book == null)
            || Book.isStoryBook(book) || book.isQuizBook()
            || book.isSongBook() || book.isHtml5Module()
            || book.isPlanNotesBook() || Book.isAudioOnly(book));
    if (set || (bc == null) || !bc.isLayoutModeAllowed(layoutMode)) {
      layoutMode = LayoutMode.SINGLE_PANE;
    }
    return layoutMode;
  }

  /**
   * The ordered collections for the page layout: the viewed collection first, then the other
   * selected collections. If no other selection resolves, another collection of the library is
   * added. The two-pane layout is capped to two collections.
   */
  public static List<BookCollection> getBookCollectionsForPage(AppLibrary phone,
          LayoutMode layoutMode, BookCollection bc) {
    List<BookCollection> bcs = new ArrayList<BookCollection>();
    // The viewed collection always comes first, and contains() below stops it or a repeated
    // selection from being listed twice.
    bcs.add(bc);
    if (layoutMode == LayoutMode.SINGLE_PANE) {
      return bcs;
    }
    for (String bcId : getBookCollectionIds(phone, layoutMode)) {
      BookCollection column = (StringUtils.isNotBlank(bcId) ? phone.getBookCollection(bcId) : null);
      if ((column != null) && !bcs.contains(column)) {
        bcs.add(column);
      }
    }
    // If no selection resolves to a second collection, the first other collection of the library
    // fills the slot, in library order.
    if (bcs.size() < 2) {
      for (BookCollection col : phone.getBookCollections()) {
        // Compares by reference: bc is skipped only when it is the same object held by the
        // library.
        if ((col != bc) && (bcs.size() < 2)) {
          bcs.add(col);
        }
      }
    }
    // Other multi-pane modes keep every distinct selected collection, up to one per selector plus
    // the viewed one.
    if (layoutMode == LayoutMode.TWO_PANE) {
      while (bcs.size() > 2) {
        bcs.remove(bcs.size() - 1);
      }
    }
    return bcs;
  }

}
