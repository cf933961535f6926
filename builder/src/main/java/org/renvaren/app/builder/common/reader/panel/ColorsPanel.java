/*
 * Adds a book-colors tab to the base colors panel, but only when the settings are SAB. When SAB is
 * set, a change of color scheme first adds default colors to the config and then recolors every
 * book color def for every color theme. Refreshing the tables fills the book table from the
 * config's book color defs. The app definition is cast to AppLibrary, so this panel needs a
 * library-type app definition.
 */
package org.renvaren.app.builder.common.reader.panel;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.panel.BaseColorsPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ColorTablePane;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.DefaultColors;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ColorsPanel extends BaseColorsPanel
{
    // CONSTRUCTOR /////////////////////////////////////////////////////////////////////////////////

    public ColorsPanel(Settings settings)
    {
        super(settings);
    }

    // PROTECTED METHODS ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void addColorTabs(JTabbedPane tabbedPane)
    {
        super.addColorTabs(tabbedPane);

        // When the settings are not SAB the tab is not built and mBookColorsPane stays null;
        // updateColorTables checks for that.
        if (getSettings().isSab())
        {
            mBookColorsPane = new ColorTablePane(getSettings());
            JPanel panelBookColors = buildColorTab(mBookColorsPane);
            tabbedPane.addTab(getString("Color_Book_Colors"), panelBookColors);
        }
    }

    @Override
    protected void updateAfterColorSchemeChanged()
    {
        Config config = getLibrary().getConfig();
        // Default colors are added to the config before the book defs are recolored from the
        // scheme.
        DefaultColors.addDefaultColors(config);

        if (getSettings().isSab())
        {
            // index counts the book color defs in order. The nth def takes the nth default book
            // color for each theme; for example, the third def (index 2) gets
            // getDefaultBookColor(scheme, themeName, 2) for every theme name.
            int index = 0;
            // update all of the colours for the book color defs with new ones from the scheme
            for (ColorDef def : config.getBookColorDefs())
            {
                for (ColorTheme colorTheme : config.getColorThemes())
                {
                    // The mapping is used directly, so each book def must already hold a mapping
                    // for every theme name in the config.
                    ColorMapping mapping = def.getMapping(colorTheme.getName());
                    String colorStr = DefaultColors.getDefaultBookColor(config.getColorScheme(), colorTheme.getName(), index);
                    mapping.setColorString(colorStr);
                }
                index++;
            }
        }
    }

    @Override
    protected void updateOtherColorDefs()
    {
        if (getSettings().isSab())
        {
            getLibrary().updateBookColorDefs();
        }
    }

    @Override
    protected void updateColorTables()
    {
        super.updateColorTables();

        // Null means the book-colors tab was never built because the settings are not SAB.
        if (mBookColorsPane != null)
        {
            mBookColorsPane.setAppDefinition(getAppDefinition());
            mBookColorsPane.updateTable(getLibrary().getConfig().getBookColorDefs());
        }
    }

    // PRIVATE METHODS /////////////////////////////////////////////////////////////////////////////

    private AppLibrary getLibrary()
    {
        // If the app definition is not an AppLibrary, this cast throws ClassCastException.
        return (AppLibrary)getAppDefinition();
    }

    // DATA MEMBERS ////////////////////////////////////////////////////////////////////////////////

    private ColorTablePane mBookColorsPane;
}
