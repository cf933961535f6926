/*
 * Dialog for choosing the audio-only image shared by a group of books. The constructor records the
 * first book's current image filename, builds one image tab bound to that first book, and only
 * then calls initialiseDialog, which needs the tab created by addTabs. The panel edits the first
 * book directly. On confirm, that book's resulting filename is copied to every book in the group.
 * On cancel, the recorded filename goes back on the first book and FileManager is asked to restore
 * that image file in the illustrations folder.
 */
package org.renvaren.app.builder.common.reader.dialog.books;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.panel.BookAudioOnlyImagePanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.Books;

public class AudioBooksImageDialog extends BaseDialog {
    private final AppDefinition mApp;
    private final Books mBooks;
    private BookAudioOnlyImagePanel mTabImage;
    /**
     * Image filename of the first book when the dialog opened. It stays null for an empty group
     * and is what cancel writes back.
     */
    private String mSavedFilename;

    public AudioBooksImageDialog(Window owner, AppDefinition app, Settings settings, Books books) {
        super(owner, getDialogTitle());
        setSettings(settings);

        mApp = app;
        mBooks = books;
        Book book1st = getFirstBook();
        if (book1st != null)
            mSavedFilename = book1st.getAudioOnlyImageFilename();

        DefaultUnitConverter uc = DefaultUnitConverter.getInstance();
        // The size is given in dialog units so it scales with the font: 340 by 300 units are
        // converted to pixels for this window.
        int height = uc.dialogUnitYAsPixel(300, this);
        int width = uc.dialogUnitXAsPixel(340, this);
        setSize(width, height);
        setLocationRelativeTo(owner);

        //make the entire content pane a JPanel
        JPanel content = new JPanel();
        content.setLayout(new BorderLayout());
        content.setBorder(new EmptyBorder(6, 3, 6, 3));
        setContentPane(content);

        JTabbedPane tabPane = new JTabbedPane();
        addTabs(tabPane);
        content.add(tabPane, BorderLayout.CENTER);

        //OK-Cancel panel
        JPanel btnPanel = buildOkCancelButtonPanel();
        content.add(btnPanel, BorderLayout.PAGE_END);

        // Must run after addTabs, since it uses mTabImage, which addTabs creates.
        initialiseDialog();
    }

    protected AppDefinition getAppDefinition() {
        return mApp;
    }

    protected void addTabs(JTabbedPane tabPane) {
        mTabImage = new BookAudioOnlyImagePanel((CommonReaderSettings)getSettings());
        tabPane.addTab(getString("Image"), mTabImage);
    }

    private static String getDialogTitle() {
        return StringManager.INSTANCE.getString("Book_Audio_Only_Change_Image_Dialog_Title");
    }

    protected void initialiseDialog() {
        mTabImage.setAppDefinition(mApp);
        mTabImage.setBook(getFirstBook());
        mTabImage.update();
    }

    @Override
    protected void confirm() {
        // Success is set before copying, so an empty group copies nothing but still counts as
        // confirmed.
        mSuccess = true;
        Book book1st = getFirstBook();
        if (book1st != null) {
            String imgFilename = book1st.getAudioOnlyImageFilename();
            // The first book already holds the chosen name, so this spreads it to the rest; with
            // three books, all three end up with the first one's filename.
            for (Book book : mBooks) {
                book.setAudioOnlyImageFilename(imgFilename);
            }
        }
        setVisible(false);
    }

    private Book getFirstBook() {
        return (!mBooks.isEmpty()) ? mBooks.get(0) : null;
    }

    @Override
    protected void cancel() {
        super.cancel();
        Book book1st = getFirstBook();
        if (book1st != null) {
            // Only the first book was edited through the panel, so only it needs its filename put
            // back.
            book1st.setAudioOnlyImageFilename(mSavedFilename);

            // The saved name is joined to the illustrations folder under the app's data directory
            // to form the full path handed to FileManager.
            String fullAlbumFilename = getFullAudioOnlyAlbumImageFilename(mSavedFilename);
            FileManager.restoreFileMarkedForDeletion(fullAlbumFilename);
        }
    }

    private String getFullAudioOnlyAlbumImageFilename(String filename) {
        return FileUtils.fileSep(FileManager.getIllustrationsFolder(getAppDefinition().getDataDir()), filename);
    }
}
