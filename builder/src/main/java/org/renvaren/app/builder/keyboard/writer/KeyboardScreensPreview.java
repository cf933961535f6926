package org.renvaren.app.builder.keyboard.writer;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.renvaren.app.builder.common.panel.PhonePreviewNavigation;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.phone.PhoneNavigationDrawerHtml;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

/**
 * Preview of the keyboard app's home and setup screens. Implements
 * {@link PhonePreviewNavigation} so the phone viewer can clear the state,
 * render the start screen, and respond to in-page button presses
 * (KAB-back / setup-keyboard) by toggling {@link #mSetupScreen} and
 * re-rendering.
 *
 * <p>The viewer panel only loads HTML files and forwards link presses;
 * all composition lives here.
 */
public class KeyboardScreensPreview implements PhonePreviewNavigation
{
    private final Settings mSettings;
    private final ViewerPanel mViewer;
    private final Supplier<KeyboardAppDefinition> mApp;
    private final Supplier<String> mLanguage;
    private final IntSupplier mContentMaxWidth;
    private final IntSupplier mScreenHeight;

    /** True when rendering the keyboard setup screen, false for the home screen. */
    private boolean mSetupScreen = false;

    // Illustration states of the setup screen.
    private boolean mKeyboardChosen = false;
    private boolean mKeyboardEnabled = false;
    private boolean mKeyboardCurrent = false;

    /**
     * @param settings builder settings (build-env paths)
     * @param viewer panel's phone-frame HTML preview
     * @param app supplier of the live AppDefinition (null when no file open)
     * @param language supplier of the preview language
     * @param contentMaxWidth supplier of the content width used to size the
     *        rendered screen and phone frame
     * @param screenHeight supplier of the screen height of the phone frame
     */
    public KeyboardScreensPreview(Settings settings, ViewerPanel viewer,
        Supplier<KeyboardAppDefinition> app, Supplier<String> language,
        IntSupplier contentMaxWidth, IntSupplier screenHeight)
    {
        mSettings = settings;
        mViewer = viewer;
        mApp = app;
        mLanguage = language;
        mContentMaxWidth = contentMaxWidth;
        mScreenHeight = screenHeight;
    }

    /**
     * Choose between the home and setup screens and clear the illustration
     * states. The choice is used by the next render.
     */
    public void setScreen(boolean setupScreen)
    {
        // Choosing a screen also clears the illustration states, so a new setup view starts with
        // none of them shown.
        mSetupScreen = setupScreen;
        reset();
    }

    /**
     * Write the currently active screen (home or setup) to disk and return the
     * HTML file path. Returns null when no app is loaded. Used by both
     * {@link #writeStartScreen} and {@link #onAppLink} to keep a single
     * composition path.
     */
    public String writeScreen()
    {
        String result = null;
        KeyboardAppDefinition app = mApp.get();

        // With no app open, nothing is written and null is returned; callers must check for null
        // before loading the result.
        if (app != null)
        {
            HtmlFileWriter writer = new HtmlFileWriter(app, mSettings);
            // Don't auto-launch a viewer; the embedded panel shows the file.
            writer.setLaunchViewer(false);

            result = writer.exportScreenPreviewToHtml(mSetupScreen,
                mKeyboardChosen, mKeyboardEnabled, mKeyboardCurrent,
                mLanguage != null ? mLanguage.get() : null,
                mContentMaxWidth.getAsInt(), mScreenHeight.getAsInt());
        }

        return result;
    }

    /**
     * {@inheritDoc} The preview always starts on the home screen.
     */
    @Override
    public String writeStartScreen()
    {
        // Only the screen choice is reset; the illustration states set by earlier links stay as
        // they are.
        mSetupScreen = false;
        return writeScreen();
    }

    /**
     * {@inheritDoc} Handles drawer links and KAB-style links: switches between
     * the home and setup screens, and sets the illustration states before
     * re-rendering.
     */
    @Override
    public boolean onAppLink(String link)
    {
        // Checked for null first, so a null link is not handled and returns false.
        boolean result = (link != null && link.startsWith(HtmlFileWriter.LINK_SCREEN_PREFIX));
        boolean isMenuItem = (link != null && link.startsWith("DRAWER-ITEM-"));

        // Drawer links are tested before the KAB prefix. A menu item may open a website or show a
        // message, so it must not be followed by a re-render.
        if (isMenuItem)
        {
            openDrawerMenuItem(link);
            // Handled by the menu item; the screen is not re-rendered.
            result = true;
        }
        else if ("DRAWER-SETTINGS".equals(link) || "DRAWER-SHARE-APP".equals(link))
        {
            showDrawerScreen(link);
            result = true;
        }
        else if (result)
        {
            // Safe from a null link because result is true only when the link starts with the
            // prefix.
            switch (link.substring(HtmlFileWriter.LINK_SCREEN_PREFIX.length()))
            {
                case "setup-keyboard":
                    mSetupScreen = true;
                    break;

                case "back":
                    mSetupScreen = false;
                    break;

                // The illustration flags only ever move to true here; reset() or setScreen()
                // clears them.
                case "choose-keyboards":
                    mKeyboardChosen = true;
                    break;

                case "enable-keyboard":
                    mKeyboardEnabled = true;
                    break;

                case "change-keyboard":
                    mKeyboardCurrent = true;
                    break;

                // An unknown KAB link is reported as not handled, and no re-render happens.
                default:
                    result = false;
                    break;
            }
        }

        // Every handled link except a menu item re-renders the current screen.
        if (result && !isMenuItem)
        {
            String htmlFilename = writeScreen();
            if (htmlFilename != null)
                mViewer.loadHtmlFilename(htmlFilename);
        }

        return result;
    }

    /**
     * Render and display a drawer-menu screen (Settings or Share App) in the
     * preview language.
     */
    private void showDrawerScreen(String link)
    {
        KeyboardAppDefinition app = mApp.get();
        // With no app open, nothing is shown.
        if (app == null)
            return;

        HtmlFileWriter writer = new HtmlFileWriter(app, mSettings);
        writer.setLaunchViewer(false);
        // The size is read from the suppliers on every call, so a resized panel is picked up on
        // the next press.
        writer.setPreviewSize(mContentMaxWidth.getAsInt(), mScreenHeight.getAsInt());

        TranslationMappings mappings =
            app.getAppConfig().getTranslationMappings();
        String originalLang = mappings.getLanguage();
        String htmlFilename;
        // The language is swapped only for the export and is restored in the finally block, even
        // when the export throws.
        try
        {
            String lang = (mLanguage != null) ? mLanguage.get() : null;
            if (StringUtils.isNotBlank(lang))
                mappings.setLanguage(lang);

            if ("DRAWER-SHARE-APP".equals(link))
            {
                String title = mappings.getTranslatedString("Menu_Share_App");
                // A missing or blank translation falls back to the English title.
                if (!StringUtils.isNotBlank(title))
                    title = "Share App";
                htmlFilename = writer.exportShareAppPreviewAsHtml(title,
                    HtmlFileWriter.LINK_SCREEN_BACK);
            }
            else
            {
                String title = mappings.getTranslatedString("Menu_Settings");
                if (!StringUtils.isNotBlank(title))
                    title = "Settings";
                htmlFilename = writer.exportSettingsPreviewAsHtml(title,
                    HtmlFileWriter.LINK_SCREEN_BACK);
            }
        }
        finally
        {
            mappings.setLanguage(originalLang);
        }

        mViewer.loadHtmlFilename(htmlFilename);
    }

    /**
     * Handle a pressed menu item: open its website if it has one. Menu items
     * without a website show a "no preview" message.
     */
    private void openDrawerMenuItem(String link)
    {
        KeyboardAppDefinition app = mApp.get();
        NavigationMenuItem menuItem =
            (app != null) ? PhoneNavigationDrawerHtml.getMenuItem(app.getAppConfig(), link) : null;
        // The website address is chosen by the app's current language, not by the preview
        // language.
        String language = (app != null) ? app.getAppConfig().getTranslationMappings().getLanguage() : "";
        String website = (menuItem != null) ? PhoneNavigationDrawerHtml.getWebsiteAddress(menuItem, language) : "";

        // An empty address covers three cases: no app, a link that matches no menu item, and an
        // item with no website. All three show the "no preview" message.
        if (!website.isEmpty())
        {
            try
            {
                OsUtils.viewWebsite(website);
            }
            catch (IllegalArgumentException ex)
            {
                // Malformed URL: nothing is opened.
            }
        }
        else
            mViewer.showNoPreviewMessage();
    }

    @Override
    public boolean onClick(String elementId)
    {
        // Clicks are not handled here; button presses come through onAppLink.
        return false;
    }

    @Override
    public void onPageLoaded()
    {
        // No-op — the embedded viewer does not need a post-load signal.
    }

    /** {@inheritDoc} Clear the illustration states. The home/setup screen
     *  choice is kept. */
    @Override
    public void reset()
    {
        mKeyboardChosen = false;
        mKeyboardEnabled = false;
        mKeyboardCurrent = false;
    }
}
