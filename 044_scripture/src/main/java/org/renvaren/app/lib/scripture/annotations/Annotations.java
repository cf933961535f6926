package org.renvaren.app.lib.scripture.annotations;

import java.util.ArrayList;
import java.util.Date;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;

/**
 * A list of annotations with lookups by type and section id. The query methods return null rather
 * than an empty list when nothing matches.
 */
public class Annotations extends ArrayList<Annotation> {
	//region -- BOOKMARKS --

	/**
	 * Add a bookmark item.
	 *
     * @return the added bookmark
     */
	public Annotation addBookmark(SelectedTextItem item, String bookmarkTitle, Date dateModified) {
		final Annotation an = new Annotation(AnnotationType.BOOKMARK);
		an.setSectionId(item.getId());
		an.setDateModified(dateModified);
		an.setTitle(bookmarkTitle);
		an.setText(item.getText());
		this.add(an);
		return an;
	}

    public Annotations getBookmarks(String sectionId) {
        return getAnnotations(sectionId, AnnotationType.BOOKMARK);
    }

    public Annotations getBookmarks() {
        return getAnnotations(AnnotationType.BOOKMARK);
    }

    /**
     * Check if any verse in the given section is bookmarked.
     */
    public boolean hasBookmark(String sectionid) {
        Annotations bookmarks = getBookmarks(sectionid);
        // This relies on getBookmarks returning null when nothing matches; an empty list is never
        // returned.
        return bookmarks != null;
    }
    //endregion

    //region -- NOTES --

    public Annotation addNote(Reference ref, final SelectedTextItem item, final String noteText, Date date) {
        final Annotation an = new Annotation(AnnotationType.NOTE);
        an.setReference(ref);
        an.setSectionId(item.getId());
        an.setDateModified(date);
        an.setText(noteText);
        this.add(an);
        return an;
    }

    public Annotations getNotes(final String sectionId) {
        return this.getAnnotations(sectionId, AnnotationType.NOTE);
    }

    public Annotations getNotes() {
        return getAnnotations(AnnotationType.NOTE);
    }

    /**
     * Check if any verse in the given section is noted.
     */
    public boolean hasNote(String sectionid) {
        Annotations notes = getNotes(sectionid);
        return notes != null;
    }

    //endregion


    //region -- HIGHLIGHTS --

    /**
	 * Add a new highlighting item for each selected item.
	 * Also associate a date with it for the last time the annotations were modified.
     * @return the added highlighting items
     */
	public Annotations addHighlighting(final SelectedTextItems items, final int colorValue, final Date dateModified) {
		Annotations annotationsAdded = new Annotations();
		for (SelectedTextItem item : items) {
			// The color is stored as its decimal string, and every selected item gets the same
			// date so they can be found or removed together.
			final Annotation an = new Annotation(AnnotationType.HIGHLIGHT, Integer.toString(colorValue));
			an.setSectionId(item.getId());
			an.setDateModified(dateModified);
			if (item.hasText()) {
				an.setText(item.getText());
			}
			this.add(an);
			annotationsAdded.add(an);
		}
		return annotationsAdded;
	}

	public Annotation getHighlighting(final String sectionId) {
		return getAnnotation(AnnotationType.HIGHLIGHT, sectionId);
	}

	public Annotation getHighlighting() {
		return getAnnotation(AnnotationType.HIGHLIGHT);
	}

	public Annotations removeHighlighting(final SelectedTextItems items) {
		Annotations annotations = new Annotations();
		for (SelectedTextItem item : items) {
			// This removes every highlight for the item's section, not just one.
			final Annotations removedAnnotations = this.remove(AnnotationType.HIGHLIGHT, item.getId());
			annotations.addAll(removedAnnotations);
		}
		return annotations;
	}
	//endregion

	private Annotation getAnnotation(AnnotationType type, final String sectionId) {
		Annotation result = null;
		for (Annotation an : this) {
			if (an.getType() == type) {
				final String id = an.getSectionId();
				if (id != null && id.equals(sectionId)) {
					result = an;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Get the annotation of the given type for the given section ID.
	 * Also, it must contain a matching datemodified.
	 * @return - null if no such annotation exists
	 */
	public Annotation getAnnotation(AnnotationType type, final String sectionId, final Date dateModified) {
		Annotation result = null;
		for (Annotation an : this) {
			if (an.getType() == type) {
				// The date must be non-null, otherwise a NullPointerException is thrown.
				if (dateModified.equals(an.getDateModified())) {
					final String id = an.getSectionId();
					if (id != null && id.equals(sectionId)) {
						result = an;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Get the first annotation of the given type.
     */
	private Annotation getAnnotation(AnnotationType type) {
		Annotation result = null;
		for (Annotation an : this) {
			if (an.getType() == type) {
				result = an;
				break;
			}
		}

		return result;
	}

	public Annotation getAnnotationFromId(final String id) {
		Annotation result = null;
		for (Annotation an : this) {
			if (an.getId() != null && an.getId().equals(id)) {
				result = an;
				break;
			}
		}

		return result;
	}

	/**
	 * Get all annotations from the given section id.
     */
	public Annotations getAnnotations(String sectionId) {
		Annotations result = null;
		for (Annotation an: this) {
			final String id = an.getSectionId();
			if (id != null && id.equals(sectionId)) {
				if (result == null) {
					result = new Annotations();
				}
				result.add(an);
			}
		}
		return result;
	}

    /**
     * Get all annotations from the given section id and of the given type.
     */
    public Annotations getAnnotations(String sectionId, AnnotationType type) {
        Annotations result = null;
        for (Annotation an: this) {
            if (an.getType() == type) {
                final String id = an.getSectionId();
                if (id != null && id.equals(sectionId)) {
                    if (result == null) {
                        result = new Annotations();
                    }
                    result.add(an);
                }
            }
        }
        return result;
    }

	/**
	 * Get all annotations of the given type.
	 */
	private Annotations getAnnotations(AnnotationType type) {
		Annotations result = null;
		for (Annotation an: this) {
			if (an.getType() == type) {
				if (result == null) {
					result = new Annotations();
				}
				result.add(an);
			}
		}
		return result;
	}

	public Annotations remove(final AnnotationType type, final String sectionId) {
		Annotations toRemove = new Annotations();
    	// A blank section id removes nothing and returns an empty list.
    	if (StringUtils.isNotBlank(sectionId)) {
			for (Annotation an : this) {
				if (an.getType() == type) {
					final String id = an.getSectionId();
					if (id != null && id.equals(sectionId)) {
						toRemove.add(an);
					}
				}
			}
			// Removal happens after the loop, because removing while iterating would throw
			// ConcurrentModificationException.
			this.removeAll(toRemove);
		}
		return toRemove;
	}

	public Annotations remove(final AnnotationType type, final Date dateModified) {
		Annotations toRemove = new Annotations();
		if (dateModified != null) {
			for (Annotation an : this) {
				// Only exact Date equality matches, so the caller must pass the same instant that
				// was stored, to the millisecond.
				if (an.getType() == type && an.hasDateModified() && an.getDateModified().equals(dateModified)) {
					toRemove.add(an);
				}
			}
			this.removeAll(toRemove);
		}
		return toRemove;
	}
}
