/*
 * Edits an existing tab type in a tabbed dialog that reuses the wizard's name, style and image
 * pages. All three pages are bound to the TabType passed in. On OK, confirm writes the name and
 * style pages' controls back into that object, clears the library tab type list's default flag and
 * hides the dialog. The AppDefinition given must be an AppLibrary, because confirm reaches the
 * library through a cast.
 */
package org.renvaren.app.builder.common.reader.dialog.booktab.addtype;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class TabTypeEditDialog extends BaseDialog {
    private final AppDefinition mApp;
    private final TabType mTabType;
    private final JTabbedPane mTabs;

    private TabTypeNamePage mPageName;
    private TabTypeStylePage mPageStyle;

    public TabTypeEditDialog(final Window owner, final AppDefinition app, final Settings settings, final TabType tabType) {
        super(owner, getString("Tab_Type_Edit_Dialog_Title"));
        setSettings(settings);

        mApp = app;
        mTabType = tabType;

        // The minimum size depends on the platform: 600x400 on Windows, 700x350 elsewhere. The
        // dialog-unit sizes below win only when they convert to more pixels.
        Dimension min = OsUtils.isWindows() ? new Dimension(600, 400) : new Dimension(700, 350);

        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        int height = Math.max(min.height, unitConverter.dialogUnitYAsPixel(290, this));
        int width = Math.max(min.width, unitConverter.dialogUnitXAsPixel(380, this));
        setSize(width, height);
        setLocationRelativeTo(owner);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
        setContentPane(mainPanel);

        mTabs = new JTabbedPane();
        // buildTabs needs mTabs already created. It keeps the name and style pages in fields
        // because confirm calls their save methods.
        buildTabs();
        mainPanel.add(mTabs, BorderLayout.CENTER);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
    }

    private void buildTabs() {
        //page Name tab
        mPageName = new TabTypeNamePage(getSettings(), mTabType);
        mTabs.addTab(mPageName.getPageTitle(), mPageName);

        //page Style tab
        mPageStyle = new TabTypeStylePage(getSettings(), mTabType);
        mTabs.addTab(mPageStyle.getPageTitle(), mPageStyle);

        //page Image tab
        TabTypeImagePage pageImage = new TabTypeImagePage(getSettings(), mApp, mTabType);
        mTabs.addTab(pageImage.getPageTitle(), pageImage);
    }

    @Override
    protected void confirm() {
        // mSuccess is set first, so a caller checking it after the dialog hides sees the
        // confirmation.
        mSuccess = true;
        getLibrary().getConfig().getTabTypes().setDefault(false);
        // The saves copy the current text and radio choices into mTabType. When both is chosen,
        // the style save also stores the inline or stacked layout.
        mPageName.save();
        mPageStyle.save();

        setVisible(false);
    }

	private AppLibrary getLibrary() {
        // Precondition: this cast throws ClassCastException unless the AppDefinition given to the
        // constructor is an AppLibrary.
        return (AppLibrary)mApp;
    }
}
