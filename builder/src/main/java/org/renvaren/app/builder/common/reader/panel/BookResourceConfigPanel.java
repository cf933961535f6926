/*
 * Shows a short explanation of resources above a table of a resource configuration for the current
 * library. A link in the explanation asks the registered GoToPageListener to switch to the
 * resources page for that library. setResourceConfig() and setGoToPageListener() just store
 * values; the table only reflects the config on the next update().
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.reader.components.GoToPageListener;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.ResourceConfigTablePane;
import org.renvaren.app.lib.scripture.resources.ResourceConfig;

public class BookResourceConfigPanel extends BaseCommonReaderPanel {

    // GUI controls
    private final ResourceConfigTablePane mResourceConfigTablePane;

    // settings
    private ResourceConfig mResourceConfig;
    /**
     * This is optional; while it is null, clicking the link does nothing.
     */
    private GoToPageListener mGoToPageListener;

    /**
     * constructor
     * @param settings
     */
    public BookResourceConfigPanel(CommonReaderSettings settings) {
        super(settings);
        // The info panel goes NORTH at its preferred height, and the table takes all remaining
        // space in CENTER.
        setLayout(new BorderLayout());

        // build the top info panel
        JPanel infoPanel = new JPanel();

        // layout
        FormLayout formLayout = new FormLayout(
            "6dlu, 12dlu, 100dlu, 100dlu, 100dlu, 10dlu:grow, 20dlu",
            "12dlu,  12dlu, pref, 6dlu, pref, 6dlu");
        infoPanel.setLayout(formLayout);


        // resources info
        JLabel lbl = buildBoldLabel(getString("Resources"));
        // Each label spans columns 2 to 6, the three 100dlu columns plus the growing gap.
        infoPanel.add(lbl, "2, 2, 5, 1");

        lbl = buildMultiLineLabel(getString("Book_Collection_Resources_Info_1"));
        infoPanel.add(lbl, "2, 3, 5, 1");

        LinkLabel linkLabel = new LinkLabel(getString("Book_Collection_Resources_Info_2"));
        infoPanel.add(linkLabel, "2, 5, 5, 1");

        linkLabel.setListener(link -> {
            // The library is looked up at click time rather than when the listener is built.
            if (mGoToPageListener != null) {
                mGoToPageListener.onGoToResourcesPage(getLibrary());
            }
        });

        add(infoPanel, BorderLayout.NORTH);

        // resource config table
        mResourceConfigTablePane = new ResourceConfigTablePane(getSabSettings());
        add(mResourceConfigTablePane, BorderLayout.CENTER);
    }

    @Override
    public void update() {
        // The table is refreshed from the current library and whichever config was set last, which
        // may be null if none was set yet.
        mResourceConfigTablePane.update(getLibrary(), mResourceConfig);
    }

    public void setResourceConfig(ResourceConfig resourceConfig) {
        mResourceConfig = resourceConfig;
    }

    public void setGoToPageListener(GoToPageListener lis) {
        mGoToPageListener = lis;
    }
}
