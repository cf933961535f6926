/*
 * Builds the dialogs, panes and helper objects the builder UI needs, so a subclass can override
 * any method to supply its own types. Most methods construct the matching base class from their
 * arguments. The two wizard builders return null, and the contents-menu hooks do nothing or return
 * an empty map. Each overload that takes a menu label drops the label and delegates to its
 * two-argument form. Deleting a document removes the navigation menu items that link to that
 * document's file.
 */
package org.renvaren.app.builder.common.settings;

import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Map;

import org.renvaren.app.builder.common.IPChecker;
import org.renvaren.app.builder.common.dialog.AudioSourceDialog;
import org.renvaren.app.builder.common.dialog.ImageDialog;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.dialog.SettingsDialog;
import org.renvaren.app.builder.common.dialog.menuitem.MenuItemEditDialog;
import org.renvaren.app.builder.common.dialog.menuitem.MenuItemWizardDialog;
import org.renvaren.app.builder.common.dialog.video.BaseAddVideoWizard;
import org.renvaren.app.builder.common.dialog.video.VideoDialog;
import org.renvaren.app.builder.common.images.BaseImagePlacementWizard;
import org.renvaren.app.builder.common.publish.DataSafetyManager;
import org.renvaren.app.builder.common.table.MenuItemsTablePane;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.video.Video;

/**
 * Used to abstract the building of various objects. This enables a
 * subclass to create a different type of object than the base class.
 */
public class ObjectBuilder {

	/**
	 * Returns null in this class, so callers get a wizard only from a subclass that overrides
	 * this.
	 */
	public BaseAddVideoWizard buildAddVideoWizard(Window dialog, AppDefinition appDef, Settings settings) {
		return null;
	}

	public AudioSourceDialog buildFileSourceDialog(Window dialog,
			AppDefinition appDef, AudioSource audioSource, Settings settings) {
		return new AudioSourceDialog(dialog, appDef, audioSource, settings);
	}

	/**
	 * Always builds an ImageViewerDialog from imagePath; curImage is not used here.
	 */
	public ImageDialog buildImageDialog(Window dialog, AppDefinition appDef,
			Settings settings, Image curImage, String imagePath, String imageType) {
		ImageViewerDialog dlg  = new ImageViewerDialog(dialog, appDef, imagePath, settings);
		// Background colour is enabled only for the exact type "border"; null or any other value,
		// such as "icon", leaves it off.
		boolean useBackgroundColor = ((imageType != null) && imageType.equals("border"));
		dlg.setUseBackgroundColor(useBackgroundColor);
		return dlg;
	}

	/**
	 * Returns null in this class; only an override yields a placement wizard.
	 */
	public BaseImagePlacementWizard buildImagePlacementWizard(Window dialog,
			AppDefinition appDef, Settings settings) {
		return null;
	}

	/**
	 * MenuItemWizardDialog takes settings before appDef, unlike the edit dialog below.
	 */
	public MenuItemWizardDialog buildMenuItemWizardDialog(Window dialog,
			AppDefinition appDef, Settings settings, boolean isDrawer) {
		return new MenuItemWizardDialog(dialog, settings, appDef, isDrawer);
	}

	public MenuItemEditDialog buildMenuItemEditDialog(Window dialog,
			AppDefinition appDef, Settings settings, NavigationMenuItem item,
			boolean isDrawer) {
		return new MenuItemEditDialog(dialog, appDef, settings, item, isDrawer);
	}

	public MenuItemsTablePane buildMenuItemsTablePane(Settings settings,
			boolean isDrawer) {
		return new MenuItemsTablePane(settings, isDrawer);
	}

	public SettingsDialog buildSettingsDialog(Window dialog, Settings settings) {
		return new SettingsDialog(dialog, settings);
	}

	public VideoDialog buildVideoDialog(Window dialog, AppDefinition appDef, Settings settings, Video video) {
		return new VideoDialog(dialog, appDef, settings, video);
	}

	public IPChecker createIPChecker(AppDefinition appDef, Settings mainSettings) {
		return new IPChecker(appDef, mainSettings);
	}

	public DataSafetyManager createDataSafetyManager(Settings mainSettings) {
		return new DataSafetyManager(mainSettings);
	}
	
	/**
	 * No-op here; subclasses decide how a document enters the contents menu.
	 */
	public void addToContentsMenu(AppDefinition appDef, Document document) {
		
	}
	
	/**
	 * The label is ignored in this class, so a subclass that overrides only the two-argument form
	 * also handles labelled calls.
	 */
	public void addToContentsMenu(AppDefinition appDef, Document document, String menuLabel) {
		addToContentsMenu(appDef, document);
	}
	
	public void addToContentsMenu(AppDefinition appDef, Feed feed) {
		
	}
	
	/**
	 * Same delegation as the document overload: the label is dropped.
	 */
	public void addToContentsMenu(AppDefinition appDef, Feed feed, String menuLabel) {
		addToContentsMenu(appDef, feed);
	}
	
	public void addFeedItemsToContentsMenu(AppDefinition appDef, Feed feed) {
		
	}
	
	/**
	 * Drops the label and forwards to the unlabelled feed-items hook.
	 */
	public void addFeedItemsToContentsMenu(AppDefinition appDef, Feed feed, String menuLabel) {
		addFeedItemsToContentsMenu(appDef, feed);
	}
	
	/**
	 * Returns a new empty LinkedHashMap on each call; the linked map keeps insertion order for
	 * overrides that fill it.
	 */
	public Map<String, String> getContentsMenuScreens(AppDefinition appDef) {
		return new LinkedHashMap<String, String>();
	}

	/**
	 * Deletes user interface references to the specified document.
	 * @param appDef The app definition object.
	 * @param document A document to be deleted.
	 */
	public void deleteDocumentReferences(AppDefinition appDef, Document document) {
		// A null appDef or document makes this a no-op, but getAppConfig() is dereferenced without
		// a check.
		if (appDef != null && document != null) {
			NavigationMenuItems navigationMenuItems = appDef.getAppConfig().getMenuItems();
			deleteNavigationDrawerItemsForDocument(navigationMenuItems, document);
		}
	}

	/**
	 * Deletes navigation drawer user interface items referencing the specified
	 * document.
	 * @param menuItems A list of navigation drawer items.
	 * @param document The document to be deleted.
	 */
	private void deleteNavigationDrawerItemsForDocument(
			NavigationMenuItems menuItems, Document document) {
		// A document with no filename removes nothing, because the null check below covers the
		// filename as well as the list.
		String filename = document.getFilename();
		if (menuItems != null && filename != null) {
			// Short-circuit evaluation means getLink() is called only on DOCUMENT items; links of
			// other types are never touched.
			menuItems.removeIf(
					m -> m.getType() == NavigationMenuItemType.DOCUMENT && m.getLink().hasText(filename));
		}
	}
}
