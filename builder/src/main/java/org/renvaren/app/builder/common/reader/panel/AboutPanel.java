package org.renvaren.app.builder.common.reader.panel;

import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.panel.BaseAboutPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AboutPanel extends BaseAboutPanel {

    private BookCopyrightPanel mTabCopyright;

    public AboutPanel(Settings settings) {
        super(settings);
    }

    @Override
    protected void addAdditionalTabs(JTabbedPane tabs) {
        if (getSettings().isRab()) {
            mTabCopyright = new BookCopyrightPanel((CommonReaderSettings)getSettings());
            tabs.addTab(getString("Book_Collection_Copyright_Licensing"), mTabCopyright);
        }
    }

    @Override
    public void update() {
        super.update();
        if (mTabCopyright != null) {
            AppLibrary library = (AppLibrary)getAppDefinition();
            mTabCopyright.setAppDefinition(getAppDefinition());
            mTabCopyright.setBookCollection(library.getFirstBookCollection());
            mTabCopyright.update();
        }
    }
    
    @Override
    protected String writeHtmlFilesForViewer() {
        AppLibrary library = (AppLibrary)getAppDefinition();
        String aboutText = library.getAboutText();
        HtmlFileWriter writer = new HtmlFileWriter(library, (CommonReaderSettings)getSettings());
        // Viewer launch is turned off so only the HTML is written; the result of exportAboutToHtml
        // goes back to the base class unchanged.
        writer.setLaunchViewer(false);
        return writer.exportAboutToHtml(aboutText);
                
    }

    @Override
    protected String getPreviewTitle() {
        String title = ((AppLibrary)getAppDefinition()).getConfig().getTranslationMappings().getTranslatedString("Menu_About");
        // Falls back to the base title when the library has no nonblank translation for
        // "Menu_About".
        return StringUtils.isNotBlank(title) ? title : super.getPreviewTitle();
    }
}
