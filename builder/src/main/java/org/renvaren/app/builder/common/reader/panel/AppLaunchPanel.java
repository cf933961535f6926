/*
 * Lets the user choose where the app opens on its first launch and on later launches, and stores
 * those choices in the app's features and in the library contents' launch action. update() fills
 * the controls from the config while mPauseListeners is set, so the combo and radio listeners do
 * not write back during the fill. After that, every user change goes through save(), which records
 * the start reference, the launch action and the start-at-reference-always flag, and marks the app
 * definition modified only if something differs. Whether the library has a contents screen decides
 * which options and pickers are enabled.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.reader.settings.AppLaunchSettings;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.contents.ContentsLaunchAction;

public class AppLaunchPanel extends BaseCommonReaderPanel {

    private JComboBox<String> cbxFirstBook;
    private JComboBox<String> cbxFirstChapter;
    private JLabel lblFirstBook;
    private JLabel lblFirstChapter;
    private JRadioButton radFirstContents;
    private JRadioButton radFirstReference;
    private JRadioButton radContents;
    private JRadioButton radRecent;
    private JRadioButton radInitial;

    public AppLaunchPanel(CommonReaderSettings settings) {
        super(settings);

        setLayout(new BorderLayout());
        JTabbedPane tabs = new JTabbedPane();
        tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        tabs.addTab(getString("App_Launch"), buildLaunchPanel());
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Cell constraints are column, row, width and height in the FormLayout grid. Rows 2 to 12 hold
     * the first-launch group and rows 14 to 22 hold the later-launch group.
     */
    private JPanel buildLaunchPanel() {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 20dlu, 40dlu, 6dlu, 20dlu, 20dlu, 20dlu, 20dlu, 20dlu, 6dlu, 20dlu:grow, 6dlu",
                "12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 2dlu, 15dlu, 4dlu, 15dlu, 3dlu, 15dlu, "
                + "18dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu");
        panel.setLayout(layout);

        JLabel lbl = buildBoldLabel(getString("App_Launch_First_Launch"));
        panel.add(lbl, "2, 2, 10, 1");

        JTextComponent lblInfo = buildTextAreaLabel(getString("App_Launch_First_Launch_Info"));
        panel.add(lblInfo, "2, 4, 11, 1");

        // The first-launch buttons get no listeners. Their selection is set only by
        // enableOrDisableControls, from whether a contents screen exists, so they show the outcome
        // instead of taking input.
        ButtonGroup firstLaunchButtonGroup = new ButtonGroup();
        radFirstContents = new JRadioButton(getString("App_Launch_Show_Contents_Menu"));
        panel.add(radFirstContents, "3, 6, 10, 1");
        firstLaunchButtonGroup.add(radFirstContents);

        radFirstReference = new JRadioButton(getChapterOrPageString("App_Launch_Start_At_Following_Book_Chapter"));
        panel.add(radFirstReference, "3, 8, 10, 1");
        firstLaunchButtonGroup.add(radFirstReference);

        lblFirstBook = buildLabel("  " + getString("Features_First_Book"));
        panel.add(lblFirstBook, "4, 10, 2, 1");

        cbxFirstBook = new JComboBox<String>();
        panel.add(cbxFirstBook, "7, 10, 3, 1");
        // Each combo change saves at once. Changes made while mPauseListeners is true are ignored
        // by save().
        cbxFirstBook.addActionListener((e) -> save());

        lblFirstChapter = buildLabel("  " + getChapterOrPageString("Features_First_Chapter"));
        panel.add(lblFirstChapter, "4, 12, 2, 1");

        cbxFirstChapter = new JComboBox<String>();
        panel.add(cbxFirstChapter, "7, 12, 3, 1");
        cbxFirstChapter.addActionListener((e) -> save());

        lbl = buildBoldLabel(getString("App_Launch_Later_Launches"));
        panel.add(lbl, "2, 14, 10, 1");

        lblInfo = buildTextAreaLabel(getString("Features_First_Book_Chapter_Next_Info"));
        panel.add(lblInfo, "2, 16, 11, 1");

        ButtonGroup buttonGroup = new ButtonGroup();
        radContents = new JRadioButton(getString("App_Launch_Show_Contents_Menu"));
        radContents.addActionListener((e) -> save());
        panel.add(radContents, "3, 18, 10, 1");
        buttonGroup.add(radContents);

        // radRecent starts selected so the group already has a selection before update() runs.
        radRecent = new JRadioButton(getChapterOrPageString("Features_First_Book_Chapter_Next_Recent"), true);
        radRecent.addActionListener((e) -> save());
        panel.add(radRecent, "3, 20, 10, 1");
        buttonGroup.add(radRecent);

        radInitial = new JRadioButton(getChapterOrPageString("Features_First_Book_Chapter_Next_Initial"));
        radInitial.addActionListener((e) -> save());
        panel.add(radInitial, "3, 22, 10, 1");
        buttonGroup.add(radInitial);

        return panel;
    }

    /**
     * For non-SAB settings the id is switched to its page variant, e.g.
     * App_Launch_Start_At_Following_Book_Chapter becomes App_Launch_Start_At_Following_Book_Page.
     * replace changes every occurrence of Chapter in the id.
     */
    private String getChapterOrPageString(String stringId) {
        String id = isSab() ? stringId : stringId.replace("Chapter", "Page");
        return getString(id);
    }

    private void save() {
        if (hasAppDefinition() && !mPauseListeners) {
            Features features = getAppConfig().getFeatures();
            // A copy of the features and the current launch action are taken before any change, so
            // the check at the end can tell whether anything actually differed rather than marking
            // the app modified on every listener event.
            Features savedFeatures = new Features(features);
            ContentsLaunchAction savedLaunchAction = getLibrary().getContents().getLaunchAction();

            // book and chapter
            saveFirstBookAndChapter(features);

            // what to do with next launches
            ContentsLaunchAction launchAction = radContents.isSelected()
                    ? ContentsLaunchAction.ALWAYS_SHOW_CONTENTS : ContentsLaunchAction.GO_TO_PREVIOUS_REFERENCE;
            // Both radRecent and radInitial map to GO_TO_PREVIOUS_REFERENCE. What sets radInitial
            // apart is carried by the feature flag written below.
            getLibrary().getContents().setLaunchAction(launchAction);
            // With a contents screen the flag is forced to false, matching radInitial being
            // disabled in that case. Otherwise the flag follows radInitial.
            boolean startAtReferenceAlways = getLibrary().hasContentsScreen() ? false : radInitial.isSelected();
            features.setBooleanValue("start-at-reference-always", startAtReferenceAlways);

            if (!features.equals(savedFeatures) || (launchAction != savedLaunchAction)) {
                getAppDefinition().setModified();
            }
            // Re-applied after each save so the enabled and selected states keep following
            // hasContentsScreen.
            enableOrDisableControls();
        }
    }

    /**
     * Builds start-at-reference as book.chapter. For a book id BK, Intro gives BK.0, chapter 3
     * gives BK.3 and no chapter selection gives BK. with nothing after the dot. A blank or missing
     * book writes an empty value.
     */
    private void saveFirstBookAndChapter(Features features) {
        String startBook = (String) cbxFirstBook.getSelectedItem();
        // A book that differs from the configured start book is treated as a new choice, so the
        // chapter list is rebuilt for it before the chapter is read. updateChapterNumbers pauses
        // listeners, so the rebuild does not re-enter save().
        if (startBook != null && !startBook.equals(getLibrary().getConfig().getStartBookId())) {
            updateChapterNumbers(startBook);
        }
        String startChapter;
        if (StringUtils.isNotBlank(startBook)) {
            startChapter = (String) cbxFirstChapter.getSelectedItem();
            if ("Intro".equals(startChapter)) {
                startChapter = "0";
            } else if (startChapter == null) {
                startChapter = "";
            }
            features.setValue("start-at-reference", startBook + "." + startChapter);
        } else {
            features.setValue("start-at-reference", "");
        }
    }

    /**
     * Fills the book combo from the first book collection, then selects the configured start book
     * and chapter. Chapter 0 shows as Intro, a positive number shows as its digits (5 as "5") and
     * a negative number shows as blank.
     */
    private void updateFirstBookAndChapter() {
        Config config = getLibrary().getConfig();

        updateBookIdsInCombo(getLibrary().getFirstBookCollection(), cbxFirstBook, false);
        String startBookId = config.getStartBookId();
        if (StringUtils.isNotBlank(startBookId)) {
            cbxFirstBook.setSelectedItem(startBookId);
            // The chapter list must be rebuilt for this book before one of its chapters can be
            // selected.
            updateChapterNumbers(startBookId);
            int chapterNum = config.getStartChapterNumber();
            if (chapterNum > 0) {
                cbxFirstChapter.setSelectedItem(Integer.toString(chapterNum));
            } else if (chapterNum == 0) {
                cbxFirstChapter.setSelectedItem("Intro");
            } else {
                cbxFirstChapter.setSelectedItem("");
            }
        } else {
            cbxFirstBook.setSelectedItem("");
            cbxFirstChapter.setSelectedItem("");
        }
    }

    /**
     * Saves and restores the pause flag instead of clearing it. A call from update(), which
     * already paused listeners, therefore stays paused afterwards.
     */
    private void updateChapterNumbers(String startBookId) {
        boolean saved = mPauseListeners;
        mPauseListeners = true;
        updateChapterNumbersInCombo(getLibrary(), getLibrary().getFirstBookCollection(), cbxFirstChapter, startBookId, true);
        mPauseListeners = saved;
    }

    /**
     * Only one of the two first-launch options is both selected and enabled. It is the contents
     * option when a contents screen exists; otherwise it is the start-reference option, together
     * with the book and chapter pickers. radRecent stays enabled in both cases.
     */
    private void enableOrDisableControls() {
        boolean hasContentsMenu = getLibrary().hasContentsScreen();

        radFirstContents.setSelected(hasContentsMenu);
        radFirstContents.setEnabled(hasContentsMenu);
        radFirstReference.setSelected(!hasContentsMenu);
        radFirstReference.setEnabled(!hasContentsMenu);

        radContents.setEnabled(hasContentsMenu);
        radInitial.setEnabled(!hasContentsMenu);

        boolean enableStartingReference = !hasContentsMenu;
        lblFirstBook.setEnabled(enableStartingReference);
        lblFirstChapter.setEnabled(enableStartingReference);
        cbxFirstBook.setEnabled(enableStartingReference);
        cbxFirstChapter.setEnabled(enableStartingReference);
    }

    @Override
    public void update() {
        // Paused for the whole refresh so that filling the combos and radios does not trigger
        // save().
        mPauseListeners = true;
        boolean hasContentsMenu = getLibrary().hasContentsScreen();

        // where to start
        updateFirstBookAndChapter();

        Features features = getAppConfig().getFeatures();
        // A true result from normalizeForContentsMenu marks the app definition modified, so the
        // normalized state is treated as an unsaved change.
        if (AppLaunchSettings.normalizeForContentsMenu(getLibrary())) {
            getAppDefinition().setModified();
        }

        // what to do with next launches
        ContentsLaunchAction launchAction = getLibrary().getContents().getLaunchAction();
        // Mirrors the mapping used in save(). radContents stands for ALWAYS_SHOW_CONTENTS with a
        // contents screen, radInitial stands for the always flag without one, and radRecent covers
        // every other combination.
        if (hasContentsMenu && launchAction == ContentsLaunchAction.ALWAYS_SHOW_CONTENTS) {
            radContents.setSelected(true);
        } else if (!hasContentsMenu && features.hasFeature("start-at-reference-always")) {
            radInitial.setSelected(true);
        } else {
            radRecent.setSelected(true);
        }

        enableOrDisableControls();
        mPauseListeners = false;
    }

}
