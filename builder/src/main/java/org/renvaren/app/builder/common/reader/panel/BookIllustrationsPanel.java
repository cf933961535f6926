/*
 * Swing panel that edits one book's illustration-resizing settings and lists the book's
 * illustration images. A pair of radio buttons picks between the app-wide defaults and custom
 * values for this book. In custom mode, save() writes the "resize-illustrations" flag and the
 * "resize-illustrations-width" value into the book's Features; in default mode it removes both.
 * update() reads those features back into the controls, showing the app config's values when the
 * book has none, and then points the image table at the book's images and folder. setBook and
 * setBookCollection must be called before update(); while the book is null, update() and save() do
 * nothing.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.table.ImageTablePane;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class BookIllustrationsPanel extends BaseCommonReaderPanel {

  public BookIllustrationsPanel(CommonReaderSettings settings) {
    super(settings);
    setLayout(new BorderLayout());

    buildIllustrationsPanel();
  }

  /**
   * Layout constraints read "column, row, column span, row span", so "2, 2, 8, 1" places the info
   * label at column 2, row 2, spanning eight columns.
   */
  private void buildIllustrationsPanel() {
    JPanel topPanel = new JPanel(new BorderLayout());
    JPanel infoPanel = new JPanel();
    FormLayout layout = new FormLayout(
            "6dlu, 6dlu, 32dlu, 36dlu, 70dlu, 40dlu, 6dlu, 30dlu, 100dlu:grow, 12dlu",
            "12dlu, pref, 7dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 2dlu, 15dlu");
    infoPanel.setLayout(layout);
    // Every control writes through to the book as soon as it changes; a radio change also
    // refreshes which controls are enabled.
    ActionListener actionListener = e -> { save(); };
    ChangeListener changeListener = e -> { save(); };
    ActionListener radActionListener = e -> { onChangedDefaultCustomSetting(); };
    JLabel lblInfo = buildMultiLineLabel(getString("Book_Illustrations_Info"));
    infoPanel.add(lblInfo, "2, 2, 8, 1");
    radDefault = new JRadioButton(getString("Book_Illustrations_Resize_Default"), true);
    radDefault.addActionListener(radActionListener);
    infoPanel.add(radDefault, "3, 4, 7, 1");
    radCustom = new JRadioButton(getString("Book_Illustrations_Resize_Custom"), false);
    radCustom.addActionListener(radActionListener);
    infoPanel.add(radCustom, "3, 6, 7, 1");
    ButtonGroup radGroup = new ButtonGroup();
    radGroup.add(radDefault);
    radGroup.add(radCustom);

    chkResize = new JCheckBox(getString("Images_Illustrations_Resize"), true);
    chkResize.addActionListener(actionListener);
    infoPanel.add(chkResize, "4, 8, 6, 1");
    lblMaxWidth = buildLabel(getString("Images_Illustrations_Max_Width"));
    infoPanel.add(lblMaxWidth, "5, 10, 1, 1");
    // Starting width is 480 pixels, with a range of 50 to 1600 in steps of 10; update() replaces
    // it with the stored or default width.
    int value = 480;
    int min = 50;
    int max = 1600;
    int step = 10;
    // Built from int arguments, so the model holds Integer values, which save() relies on when it
    // casts.
    SpinnerModel modelCode = new SpinnerNumberModel(value, min, max, step);
    spnMaxWidth = new JSpinner(modelCode);
    infoPanel.add(spnMaxWidth, "6, 10, 1, 1");
    spnMaxWidth.addChangeListener(changeListener);
    lblPixels = buildLabel(getString("Images_Illustrations_Max_Width_Pixels"));
    infoPanel.add(lblPixels, "8, 10, 1, 1");

    topPanel.add(infoPanel, BorderLayout.CENTER);

    JPanel buttonsPanel = buildButtonPanel();
    JButton btnAdd = new JButton();
    btnAdd.setText(getString("Images_Add_Image"));
    // After images are added, update() reloads both the resize controls and the table from the
    // book.
    btnAdd.addActionListener((ActionEvent e) -> {
      mIllustrationsTable.addImages();
      update();
    });
    buttonsPanel.add(btnAdd);
    topPanel.add(buttonsPanel, BorderLayout.SOUTH);

    add(topPanel, BorderLayout.PAGE_START);

    // The add button's lambda reads this field only when clicked, so creating the table after the
    // button is fine.
    mIllustrationsTable = new ImageTablePane(this.getSettings(), "illustration");
    add(mIllustrationsTable, BorderLayout.CENTER);
  }

  private void onChangedDefaultCustomSetting() {
    save();
    enableDisableControls();
  }

  /**
   * In default mode the resize controls stay visible but disabled, showing the app-wide values
   * read in update().
   */
  private void enableDisableControls() {
    boolean isCustom = radCustom.isSelected();
    chkResize.setEnabled(isCustom);
    spnMaxWidth.setEnabled(isCustom);
    lblMaxWidth.setEnabled(isCustom);
    lblPixels.setEnabled(isCustom);
  }

  private void save() {
    if (mBook != null) {
      Features features = mBook.getFeatures();
      // Custom mode stores both values even when resizing is unchecked, so the chosen width is
      // kept.
      if (radCustom.isSelected()) {
        features.setBooleanValue("resize-illustrations", chkResize.isSelected());
        int maxWidth = (Integer)spnMaxWidth.getValue();
        features.setIntegerValue("resize-illustrations-width", maxWidth);
      } else {
        // Removing both keys makes featureExists fail in update(), which is how default mode is
        // detected on reload.
        features.removeFeature("resize-illustrations");
        features.removeFeature("resize-illustrations-width");
      }
    }
  }

  @Override
  public void update() {
    if (mBook != null) {
      Features features = mBook.getFeatures();
      if (features.featureExists("resize-illustrations")) {
        // The radio and checkbox are set before the spinner because changing the spinner's value
        // fires its listener and calls save(), which must already see custom mode and the loaded
        // checkbox state so it writes back the same values.
        radCustom.setSelected(true);
        chkResize.setSelected(features.hasFeature("resize-illustrations"));
        spnMaxWidth.setValue(features.getIntegerValue("resize-illustrations-width"));
      } else { // using defaults
        Features appFeatures = getLibrary().getConfig().getFeatures();
        // Default is selected before the spinner changes, so the save() triggered by the spinner
        // removes the keys instead of copying the app defaults into the book.
        radDefault.setSelected(true);
        chkResize.setSelected(appFeatures.hasFeature("resize-illustrations"));
        spnMaxWidth.setValue(appFeatures.getIntegerValue("resize-illustrations-width"));
      }
      enableDisableControls();

      Images images = mBook.getImages();
      mIllustrationsTable.setImages(images);
      // The images folder is derived from the collection, the book and the library data directory.
      String folder = CommonReaderFileManager.getFullPathForBookImagesFolder(mBookCollection, mBook, getLibrary().getDataDir());
      mIllustrationsTable.setImagesFolder(folder);
      mIllustrationsTable.setThumbnailPrefix(getThumbnailPrefix());
      mIllustrationsTable.setAppDefinition(getAppDefinition());
      mIllustrationsTable.updateTable();
    }
  }

  /**
   * Builds the prefix from the collection and book ids, e.g. collection "C01" and book "MAT" give
   * "C01-MAT-"; it is empty if either is unset.
   */
  private String getThumbnailPrefix() {
    String result = "";
    if (mBookCollection != null && mBook != null) {
      result = mBookCollection.getId() + '-' + mBook.getBookId() + '-';
    }
    return result;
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

  private Book mBook;
  private BookCollection mBookCollection;

  private ImageTablePane mIllustrationsTable;

  private JCheckBox chkResize;
  private JSpinner spnMaxWidth;
  private JRadioButton radDefault;
  private JRadioButton radCustom;
  private JLabel lblMaxWidth;
  private JLabel lblPixels;
}
