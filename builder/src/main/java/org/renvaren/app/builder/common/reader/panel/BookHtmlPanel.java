/*
 * Lists the extra HTML files attached to one book and lets the user add more through a file
 * chooser. setBookCollection and setBook supply the targets. update fills the file table from the
 * book's associated HTML files and does nothing while no book is set. Adding files hands each
 * chosen path to a BookManager for the current book, then calls update so the table shows the
 * result.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.FileTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class BookHtmlPanel extends BaseCommonReaderPanel {

    private Book mBook;
    private BookCollection mBookCollection;
    private FileTablePane mFileTable;

    public BookHtmlPanel(CommonReaderSettings settings) {
        super(settings);
        setLayout(new BorderLayout());
        buildPanel();
    }

    private void buildPanel() {
        JPanel topPanel = new JPanel(new BorderLayout());

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 12dlu",
                "12dlu, pref, 3dlu");
        infoPanel.setLayout(layout);
        JLabel lblInfo = buildMultiLineLabel(getString("Book_HTML_Files_Info"));
        infoPanel.add(lblInfo, "2, 2, 1, 1");
        topPanel.add(infoPanel, BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(2),
            dialogUnitXToPixels(3), 0, dialogUnitXToPixels(3)));
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Button_Add_Files"));
        btnAdd.addActionListener( (java.awt.event.ActionEvent evt) -> {
           addFiles();
        });
        buttonsPanel.add(btnAdd);
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);

        // The info text and Add button sit at the top, leaving the centre for the file table to
        // fill.
        add(topPanel, BorderLayout.PAGE_START);

        mFileTable = new FileTablePane(getSettings());
        add(mFileTable, BorderLayout.CENTER);
    }

    private void addFiles() {
        String startDir = this.getSettings().getDefaultFolder("books");
        // A remembered folder that no longer exists gives way to an empty path.
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle(getString("Select_Files"));
        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The chooser's current folder, not each file's own parent, is remembered for next
            // time.
            this.getSettings().setDefaultFolder("books",
                    fileChooser.getCurrentDirectory().getPath());
            File[] files = fileChooser.getSelectedFiles();

            // One manager, built for the current library, collection and settings, handles every
            // selected file.
            BookManager bookManager = new BookManager(getLibrary(), getBookCollection(), null, this.getSettings());
            for (File file : files) {
                String filename = file.getPath();
                bookManager.addAdditionalHtmlFilesToBook(getBook(), filename);
            }

            // Refreshes the table so the newly added files show up.
            update();
        }
    }

    @Override
    public void update() {
        // Without a book there is nothing to list, so the table keeps its previous contents.
        if (mBook != null) {
            mFileTable.setFiles(getLibrary(), mBookCollection, mBook, mBook.getAssociatedHtmlFiles());
            mFileTable.updateTable();
        }
    }

    public Book getBook() {
        return mBook;
    }

    public void setBook(Book book) {
        mBook = book;
    }

    public BookCollection getBookCollection() {
        return mBookCollection;
    }

    public void setBookCollection(BookCollection bc) {
        mBookCollection = bc;
    }

}
