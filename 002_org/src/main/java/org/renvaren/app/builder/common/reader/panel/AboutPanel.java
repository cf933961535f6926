package org.renvaren.app.builder.common.reader.panel;

import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.panel.BaseAboutPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AboutPanel extends BaseAboutPanel {

    private BookCopyrightPanel mTabCopyright;

    public AboutPanel(Settings settings) {
        super(settings);
    }

    @Override
    protected void addAdditionalTabs(JTabbedPane tabs) {
        if (getSettings().isRab()) {
            mTabCopyright = new BookCopyrightPanel((CommonReaderSettings) getSettings());
            tabs.addTab(getString("Book_Collection_Copyright_Licensing"), mTabCopyright);
        }
    }

    @Override
    public void update() {
        super.update();

        // mTabCopyright stays null when addAdditionalTabs skipped the tab, so this guard leaves
        // non-RAB settings with only the base refresh.
        if (mTabCopyright != null) {
            AppLibrary library = (AppLibrary) getAppDefinition();
            mTabCopyright.setAppDefinition(getAppDefinition());
            mTabCopyright.setBookCollection(library.getFirstBookCollection());
            mTabCopyright.update();
        }
    }

    @Override
    protected String writeHtmlFilesForViewer() {
        AppLibrary library = (AppLibrary) getAppDefinition();
        String html = library.getAboutText();
        HtmlFileWriter writer = new HtmlFileWriter(library, (CommonReaderSettings) getSettings());
        writer.setLaunchViewer(false);
        return writer.exportAboutToHtml(html);
    }
}
