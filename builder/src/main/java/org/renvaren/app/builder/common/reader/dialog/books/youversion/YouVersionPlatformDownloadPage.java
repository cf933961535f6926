/*
 * Downloads a chosen Bible from the YouVersion Platform service one chapter at a time as a wizard
 * page, converts each chapter to USFM lines, and saves each finished book as an encrypted file
 * added to the book collection. initialise resets the walk state and calls requestBooks, whose
 * success callback sets the progress maximum and starts requestNextChapter. After each chapter
 * succeeds, requestNextChapter is called again on the Swing thread, moving through the chapter and
 * book indexes until the book list runs out. An error callback stops the walk through
 * handleDownloadError, which keeps Next disabled.
 */
package org.renvaren.app.builder.common.reader.dialog.books.youversion;

import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BiblesManager;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.youversion.ResponseListener;
import org.renvaren.app.lib.scripture.youversion.YouVersionPlatform;
import org.renvaren.app.lib.scripture.youversion.YouVersionPlatformManager;
import org.renvaren.app.lib.scripture.youversion.response.BibleItem;
import org.renvaren.app.lib.scripture.youversion.response.BookItem;
import org.renvaren.app.lib.scripture.youversion.response.ChapterItem;

@SuppressWarnings({"serial", "unused", "FieldCanBeLocal"})
public class YouVersionPlatformDownloadPage extends BaseWizardPage {
  // Shared wizard state: supplies the chosen Bible, library and book collection, and receives the
  // saved app key, Bible id and inserted books.
  private final AddBooksInfo mInfo;
  private final JLabel mBibleLabel;
  private final JLabel mProgressLabel;
  private final JProgressBar mProgressBar;
  private final JLabel mElapsedLabel;
  private final JLabel mRemainingLabel;
  private YouVersionPlatformManager mPlatformManager;
  // Starts empty so getCurrentBookItem returns null until the book list has arrived.
  private List<BookItem> mBooks = Collections.emptyList();
  // Walk position; the chapter index counts slots, so in a book with an introduction slot 0 is the
  // introduction.
  private int mCurrentBookIndex;
  private int mCurrentChapterIndex;
  // Chapters finished across all books; it drives both the progress bar value and the
  // remaining-time estimate.
  private int mCompletedChapters;
  // USFM lines of the book in progress; null until its first chapter arrives and reset to null
  // once the book is written.
  private List<String> mCurrentBookLines;
  private long mStartTimeMs;
  // Complete gates the Next button; failed switches the remaining-time label to "Not available".
  private boolean mDownloadComplete;
  private boolean mDownloadFailed;

  public YouVersionPlatformDownloadPage(Settings settings, AddBooksInfo info) {
    super(settings);
    mInfo = info;

    // Column 2 stretches; rows 2, 4, 6, 8 and 10 hold the widgets and the rest are spacing.
    FormLayout layout = new FormLayout("12dlu, 10dlu:grow, 12dlu", // Columns
        "30dlu, 12dlu, 2dlu, 12dlu, 2dlu, 20dlu, 16dlu, 12dlu, 2dlu, 12dlu"); // Rows
    setLayout(layout);

    mBibleLabel = buildBoldLabel("");
    add(mBibleLabel, "2, 2, 1, 1");

    mProgressLabel = buildLabel("");
    add(mProgressLabel, "2, 4, 1, 1");

    // Maximum of 1 is temporary until the book list arrives and getTotalChapterCount replaces it.
    mProgressBar = new JProgressBar(0, 1);
    mProgressBar.setStringPainted(true);
    mProgressBar.setForeground(settings.getProgramColor());
    // Also sets the look-and-feel default so progress bars created later use the program colour.
    UIManager.put("ProgressBar.foreground", settings.getProgramColor());
    add(mProgressBar, "2, 6, 1, 1");

    mElapsedLabel = buildLabel("Time Elapsed: 00:00");
    add(mElapsedLabel, "2, 8, 1, 1");

    mRemainingLabel = buildLabel("Remaining Time: Calculating...");
    add(mRemainingLabel, "2, 10, 1, 1");
  }

  @Override
  public void initialise() {
    // Retrieve bible data from YouVersion Platform servers.
    initYouVersionPlatformManager();

    // Reset so re-entering the page starts a fresh walk; the new manager created above makes
    // chapter responses from an earlier walk fail the identity check in requestNextChapter.
    mBooks = Collections.emptyList();
    mCurrentBookIndex = 0;
    mCurrentChapterIndex = 0;
    mCompletedChapters = 0;
    mCurrentBookLines = null;
    // Taken before the book list request, so elapsed time includes retrieving the list.
    mStartTimeMs = System.currentTimeMillis();
    mDownloadComplete = false;
    mDownloadFailed = false;
    mProgressBar.setValue(0);

    BibleItem bible = mInfo.getYouVersionBible();
    String bibleTitle = (bible != null) ? bible.getTitle() : "";
    mBibleLabel.setText(bibleTitle);
    updateTimeLabels();

    requestBooks();
  }

  // Builds a new manager per initialise, with the app key from the library config and admin
  // credentials decrypted from values held by YouVersionPlatform.
  private void initYouVersionPlatformManager() {
    mPlatformManager = new YouVersionPlatformManager();
    String appKey = mInfo.getLibrary().getYouVersionConfig().getAppKey();
    mPlatformManager.setAppKey(appKey);

    Encryption encryptor = new Encryption("YOUR_ENCRYPTION_KEY");
    String adminKey = encryptor.decrypt(YouVersionPlatform.getEncryptedAdminAppKey());
    mPlatformManager.setAdminAppKey(adminKey);

    String developerId = encryptor.decrypt(YouVersionPlatform.getEncryptedAdminDeveloperId());
    mPlatformManager.setAdminDeveloperId(developerId);

    String clientSecret = encryptor.decrypt(YouVersionPlatform.getEncryptedAdminClientSecret());
    mPlatformManager.setAdminClientSecret(clientSecret);
  }

  private void requestBooks() {
    BibleItem bible = mInfo.getYouVersionBible();
    // With no Bible the page is marked complete with a full bar, so Next is enabled without any
    // download.
    if (bible == null) {
      mDownloadComplete = true;
      mProgressBar.setValue(mProgressBar.getMaximum());
      mProgressLabel.setText(getString("YouVersion_Platform_Download_Page_Download_Completed"));
      updateTimeLabels();
      notifyPageContentsChanged();
      return;
    }

    mProgressLabel.setText("Retrieving list of books...");
    String packageName = mInfo.getLibrary().getPackageName();
    mPlatformManager.requestBooks(bible.getId(), null, packageName, new ResponseListener() {
      @Override
      public void onResponseSuccess(String response) {
        // The book list and all walk state are handled on the Swing thread, matching the chapter
        // callbacks.
        SwingUtilities.invokeLater(() -> {
          List<BookItem> books = mPlatformManager.getBooks();
          mBooks = (books != null) ? books : Collections.emptyList();
          // Maximum becomes the total number of chapter slots, at least 1.
          mProgressBar.setMaximum(getTotalChapterCount());
          updateTimeLabels();
          requestNextChapter();
        });
      }

      @Override
      public void onResponseError(String error) {
        SwingUtilities.invokeLater(() -> handleDownloadError(error));
      }

      @Override
      public void onFailure(String message) {
        SwingUtilities.invokeLater(() -> handleDownloadError(message));
      }
    });
  }

  // One step of the walk: with no book left it writes any buffered book and marks completion; with
  // the current book exhausted it writes that book, advances to the next one and recurses, which
  // also skips books with no chapter slots; otherwise it requests one chapter.
  private void requestNextChapter() {
    BookItem book = getCurrentBookItem();
    if (book == null) {
      if (mCurrentBookLines != null) {
        addBookAndWriteToFile();
      }
      mDownloadComplete = true;
      mProgressBar.setValue(mProgressBar.getMaximum());
      mProgressLabel.setText("Download completed");
      updateTimeLabels();
      notifyPageContentsChanged();
      return;
    }

    int totalBookChapters = getChapterCount(book);
    // A book with an introduction and 3 chapters has 4 slots; indexes 0 to 3 request chapters 0,
    // 1, 2 and 3, and index 4 lands here.
    if (mCurrentChapterIndex >= totalBookChapters) {
      // Null when none of the book's chapters arrived, so an empty book produces no file; writing
      // happens before the index moves, because addBookAndWriteToFile reads the current book.
      if (mCurrentBookLines != null) {
        addBookAndWriteToFile();
      }
      mCurrentBookIndex++;
      mCurrentChapterIndex = 0;
      mCurrentBookLines = null;
      requestNextChapter();
      return;
    }

    // The label uses the interface-language book name, falling back to the English name when that
    // is blank.
    String bookName = BookCodes.getBookNameFromBookCode(book.getId(), getSettings().getInterfaceLanguage());
    if (StringUtils.isBlank(bookName)) {
      bookName = BookCodes.getEnglishBookNameFromBookCode(book.getId());
    }
    int chapterNumber = getChapterNumber(book, mCurrentChapterIndex);
    String chapterDescription = (chapterNumber == 0) ? "introduction" : "chapter " + chapterNumber;
    mProgressLabel.setText("Downloading " + bookName + " " + chapterDescription + "...");

    mProgressBar.setValue(mCompletedChapters);
    updateTimeLabels();

    BibleItem bible = mInfo.getYouVersionBible();
    // Captured so the callback can tell whether initialise has replaced the manager while this
    // request was pending.
    YouVersionPlatformManager platformManager = mPlatformManager;
    mPlatformManager.requestPassage(bible.getId(), book.getId(), chapterNumber, new ResponseListener() {
      @Override
      public void onResponseSuccess(String response) {
        // Parsing runs on the listener's thread, not the Swing thread; the first chapter of each
        // book creates the line buffer and writes the \id and \toc header lines before any chapter
        // text.
        List<String> usfmLines = platformManager.parseHtmlToUsfm(chapterNumber, response);

        // The line buffer, counters, progress and the next request run on the Swing thread, so
        // each chapter request is sent only after the previous one has finished, and the book and
        // chapter indexes never change while a request is pending.
        SwingUtilities.invokeLater(() -> {
          // A response from before the page was set up again belongs to an abandoned walk.
          if (platformManager != mPlatformManager) {
            return;
          }
          if (mCurrentBookLines == null) {
            mCurrentBookLines = new ArrayList<>();
            addBookHeaderToLines(book);
          }
          mCurrentBookLines.addAll(usfmLines);
          mCompletedChapters++;
          mProgressBar.setValue(mCompletedChapters);
          updateTimeLabels();
          mCurrentChapterIndex++;
          requestNextChapter();
        });
      }

      @Override
      public void onResponseError(String error) {
        SwingUtilities.invokeLater(() -> handleDownloadError(error));
      }

      @Override
      public void onFailure(String message) {
        SwingUtilities.invokeLater(() -> handleDownloadError(message));
      }
    });
  }

  // The \id line is written for every book; each \toc line is written only when the book item has
  // that title or abbreviation.
  private void addBookHeaderToLines(BookItem book) {
    mCurrentBookLines.add("\\id " + book.getId());
    if (book.hasFullTitle()) {
      mCurrentBookLines.add("\\toc1 " + book.getFullTitle());
    }
    if (book.hasTitle()) {
      mCurrentBookLines.add("\\toc2 " + book.getTitle());
    }
    if (book.hasAbbreviation()) {
      mCurrentBookLines.add("\\toc3 " + book.getAbbreviation());
    }
  }

  private BookItem getCurrentBookItem() {
    return (mCurrentBookIndex < mBooks.size()) ? mBooks.get(mCurrentBookIndex) : null;
  }

  // Sums the slots of every book, e.g. books with 50 and 40 chapters, one with an introduction,
  // give 91; the floor of 1 keeps the bar maximum positive for an empty list.
  private int getTotalChapterCount() {
    int total = 0;
    for (BookItem book : mBooks) {
      total += getChapterCount(book);
    }
    return Math.max(total, 1);
  }

  // An introduction counts as one extra slot ahead of the numbered chapters.
  private int getChapterCount(BookItem book) {
    int total = 0;
    if (book != null) {
      if (book.hasIntroduction()) {
        total++;
      }
      List<ChapterItem> chapters = book.getChapters();
      if (chapters != null) {
        total += chapters.size();
      }
    }
    return total;
  }

  // With an introduction, index 0 maps to chapter 0 and index 1 to chapter 1; without one, index 0
  // maps to chapter 1.
  private int getChapterNumber(BookItem book, int chapterIndex) {
    int chapterNumber;
    if (book != null && book.hasIntroduction()) {
      chapterNumber = chapterIndex;
    } else {
      chapterNumber = chapterIndex + 1;
    }
    return chapterNumber;
  }

  // Remaining time is the average per completed chapter times the chapters left, e.g. 120000 ms
  // over 10 chapters with a maximum of 91 gives 12000 × 81 = 972000 ms, shown as 16:12.
  private void updateTimeLabels() {
    long elapsedMs = Math.max(System.currentTimeMillis() - mStartTimeMs, 0);
    mElapsedLabel.setText("Time Elapsed: " + formatDuration(elapsedMs));

    if (mDownloadFailed) {
      mRemainingLabel.setText("Remaining Time: Not available");
      return;
    }

    int remainingChapters = Math.max(mProgressBar.getMaximum() - mCompletedChapters, 0);
    if (mCompletedChapters <= 0) {
      mRemainingLabel.setText("Remaining Time: Calculating...");
      return;
    }

    long averageMsPerChapter = elapsedMs / mCompletedChapters;
    long remainingMs = averageMsPerChapter * remainingChapters;
    mRemainingLabel.setText("Remaining Time: " + formatDuration(remainingMs));
  }

  // Whole seconds only; 3725000 ms gives 01:02:05, while 125000 ms has no hours and gives 02:05.
  private String formatDuration(long durationMs) {
    long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(durationMs, 0));
    long hours = totalSeconds / 3600;
    long minutes = (totalSeconds % 3600) / 60;
    long seconds = totalSeconds % 60;
    if (hours > 0) {
      return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format("%02d:%02d", minutes, seconds);
  }

  private void showPlatformWarningMessage(String error) {
    YouVersionPlatformAppKeyPage.showPlatformWarningMessage(this, getPageTitle(), mInfo, error);
  }

  // No further request is sent after this, so the walk stops where it failed, and clearing
  // complete keeps Next disabled.
  private void handleDownloadError(String message) {
    mDownloadFailed = true;
    mDownloadComplete = false;
    mProgressLabel.setText("Download failed. Go back and check the App Key or Bible access.");
    updateTimeLabels();
    notifyPageContentsChanged();

    // Messages mentioning 401 or 403, unless they start with "Connect App Error", go to the
    // app-key warning; all others get a plain warning dialog.
    if (!message.startsWith("Connect App Error")
        && (message.contains(Integer.toString(401)) || message.contains(Integer.toString(403)))) {
      YouVersionPlatformAppKeyPage.showPlatformWarningMessage(this, getPageTitle(), mInfo, message);
    } else {
      JOptionPane.showMessageDialog(this, message, getPageTitle(), JOptionPane.WARNING_MESSAGE);
    }
  }

  // Encrypts the buffered lines with a password derived from the app key, writes them to the
  // collection's book directory, then stores the app key and Bible id and inserts the book with
  // its title and abbreviation when present.
  private void addBookAndWriteToFile() {
    BookItem bookItem = getCurrentBookItem();
    if (bookItem != null && mCurrentBookLines != null) {
      String bookId = bookItem.getId();
      String bookNumber = BookCodes.getParatextNumberFromBookCode(bookId);
      String bibleAbbrev = (mInfo.getYouVersionBible().hasAbbreviation()) ?
          mInfo.getYouVersionBible().getAbbreviation() : "";

      String bookDir = CommonReaderFileManager.getAppBookDir(mInfo.getBookCollection(),
          FileManager.getDataDir(mInfo.getLibrary()), null);
      FileUtils.makeDirectories(bookDir);

      // With book number "01", code "GEN" and Bible abbreviation "ABC" this gives
      // "01GENABC.usfm.enc"; without an abbreviation the name is "01GEN.usfm.enc".
      String filename = bookNumber + bookId + bibleAbbrev + ".usfm.enc";
      String fullFilename = FileUtils.fileSep(bookDir, filename);

      String password = BiblesManager.derivePasswordFromAppKey(mPlatformManager.getAppKey());
      BiblesManager biblesManager = new BiblesManager(getSettings());
      biblesManager.encryptLinesToFile(mCurrentBookLines, fullFilename, password);

      mInfo.getLibrary().getYouVersionConfig().setAppKey(mPlatformManager.getAppKey());
      mInfo.getBookCollection().setYouVersionBibleId(mInfo.getYouVersionBible().getId());
      Book book = mInfo.getBookCollection().insertBook(bookId, filename);
      if (bookItem.hasTitle()) {
        book.setName(bookItem.getTitle());
      }
      if (bookItem.hasAbbreviation()) {
        book.setAbbrevName(bookItem.getAbbreviation());
      }
    }
  }

  @Override
  public String getPageTitle() {
    return getString("YouVersion_Platform_Download_Page_Title");
  }

  @Override
  public String getPageSubtitle() {
    return getString("YouVersion_Platform_Download_Page_Subtitle");
  }

  // Shown only for the YouVersion Platform type and only once a Bible has been chosen.
  @Override
  public boolean isPageShown() {
    return (mInfo.getType() == AddBooksType.YOUVERSION_PLATFORM &&
        mInfo.getYouVersionBible() != null);
  }

  // Next stays blocked until the walk reaches the end of the book list; a failure keeps it
  // blocked.
  @Override
  protected boolean onNextButtonClick() {
    return mDownloadComplete;
  }

  @Override
  public boolean canNext() {
    return mDownloadComplete;
  }
}
