package org.renvaren.app.builder.common.panel;

import java.util.function.IntSupplier;

import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;

/**
 * Viewer-specific navigation behaviour on top of the shared {@link ViewerPanel}: handles links
 * and clicks from the viewer and can show a replacement screen in the viewer.
 */
public interface PhonePreviewNavigation {

	/**
	 * Creates a navigation from the shared viewer, the content width, the screen height, the
	 * navigation menu item type and a listener for screen changes.
	 */
	interface Factory {
		/**
		 * The suppliers are read on each call, so the navigation sees the current width and height
		 * rather than the values at creation.
		 */
		PhonePreviewNavigation create(ViewerPanel viewer, IntSupplier contentWidthPhone,
				IntSupplier screenHeight, NavigationMenuItemType navigationMenuItem,
				Runnable onScreenChanged);
	}

	/** Clears any state carried over from a previous preview. */
	void reset();

	/** Called when the viewer has just loaded a page. */
	void onPageLoaded();

	/**
	 * Handles an `app:` link from the viewer.
	 * @return true when the link was handled
	 */
	boolean onAppLink(String href);

	/** Handles a click reported by the viewer. */
	boolean onClick(String data);

	/** True while the viewer is showing a replacement screen rather than the document. */
	default boolean isShowingOtherScreen() {
		// Navigations without replacement screens keep the document showing.
		return false;
	}

	/** The start screen to write to the viewer, or null when there is none. */
	default String writeStartScreen() {
		// Null means nothing is written in place of the document.
		return null;
	}
}
