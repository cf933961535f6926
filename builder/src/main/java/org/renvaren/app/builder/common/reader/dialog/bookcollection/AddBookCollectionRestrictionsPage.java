/*
 * Asks whether a book collection may be shown in a single-pane layout and stores the answer as
 * three linked feature flags on the collection. Clicking either radio button saves at once, and
 * Next saves again. update sets the buttons from the stored flag. The flag is forced to restricted
 * when the first book's source is a zip that the IP checker reports as restricted. The page is
 * hidden for the COMMON_BIBLES and AUDIO_ONLY add types.
 */
package org.renvaren.app.builder.common.reader.dialog.bookcollection;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.IPChecker;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AddBookCollectionRestrictionsPage extends BaseWizardPage {

    private final AddBooksInfo mAddBooksInfo;
    private final BookCollection mBookCollection;

    private final JRadioButton radUnrestricted;
    private final JRadioButton radRestricted;

    /**
     * Raised while update sets the buttons; save returns early whenever it is true.
     */
    private boolean mPauseListeners = false;

    /**
     * Create the panel.
     * @param settings the current Settings object
     * @param bc a book collection
     */
    public AddBookCollectionRestrictionsPage(Settings settings, BookCollection bc) {
        // Passes null add info, so isPageShown always shows the page when it is built this way.
        this(settings, null, bc);
    }

    /**
     * Create the panel.
     * @param settings the current Settings object
     * @param addBooksInfo controls what pages are shown of the Add Book Collection wizard
     * @param bc a book collection
     */
    public AddBookCollectionRestrictionsPage(Settings settings, AddBooksInfo addBooksInfo, BookCollection bc) {
        super(settings);
        mAddBooksInfo = addBooksInfo;
        mBookCollection = bc;
        FormLayout layout = new FormLayout(
                "12dlu, 12dlu, 100dlu:grow, 12dlu",
                "20dlu, pref, 12dlu, pref, 4dlu, 15dlu, 1dlu, 15dlu");
        setLayout(layout);

        // One listener serves both buttons, so each click writes the features immediately instead
        // of waiting for Next.
        ActionListener actionListener = e -> save();

        JLabel lbl = buildMultiLineLabel(getString("Book_Collection_Restrictions_Info"));
        add(lbl, "2, 2, 2, 1");

        lbl = buildMultiLineLabel(getString("Book_Collection_Restrictions_Single_Pane_Question"));
        add(lbl, "2, 4, 2, 1");

        // Grouping keeps exactly one of the two choices selected, so save can read the answer from
        // radRestricted alone.
        ButtonGroup diglotGroup = new ButtonGroup();
        radUnrestricted = new JRadioButton(getString("Book_Collection_Restrictions_Single_Pane_Allow"), true);
        add(radUnrestricted, "3, 6, 1, 1");
        radUnrestricted.addActionListener(actionListener);
        diglotGroup.add(radUnrestricted);

        radRestricted = new JRadioButton(getString("Book_Collection_Restrictions_Single_Pane_Disallow"));
        add(radRestricted, "3, 8, 1, 1");
        radRestricted.addActionListener(actionListener);
        diglotGroup.add(radRestricted);
    }

    @Override
    public String getPageTitle() {
        return getString("Book_Collection_Restrictions");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Book_Collection_Wizard_Restrictions_Page_Subtitle");
    }

    @Override
    public boolean isNextButtonDefault() {
        return true;
    }

    @Override
    protected boolean onNextButtonClick() {
        save();
        return true;
    }

    @Override
    public boolean isPageShown() {
        return (mAddBooksInfo == null ||
                (mAddBooksInfo.getType() != AddBooksType.COMMON_BIBLES &&
                        mAddBooksInfo.getType() != AddBooksType.AUDIO_ONLY));
    }

    @Override
    public void save() {
        AppDefinition app = getAppDefinition();
        // Nothing is written without an app definition or while update is loading the buttons.
        if (app == null || mPauseListeners)
            return;
        Features features = mBookCollection.getFeatures();
        boolean restricted = radRestricted.isSelected();
        // All three flags are always written together. When restricted, restricted is true and
        // both single-pane flags are false; when unrestricted, each of these values is reversed.
        features.addOrModify("bc-layout-restricted", restricted);
        features.addOrModify("bc-layout-allow-single-pane", !restricted);
        features.addOrModify("bc-layout-selector-single-pane", !restricted);
    }

    @Override
    public void update() {
        if (hasAppDefinition()) {
            mPauseListeners = true;
            boolean isRestricted = isBookCollectionRestricted();
            // A restriction forced by the IP checker appears in the buttons, but it reaches the
            // features only when save runs, for example on a click or on Next.
            radUnrestricted.setSelected(!isRestricted);
            radRestricted.setSelected(isRestricted);
            mPauseListeners = false;
        }
    }

    private boolean isBookCollectionRestricted() {
        boolean isRestricted;
        Features features = mBookCollection.getFeatures();
        // Starts from the collection's stored restricted feature, as reported by hasFeature.
        isRestricted = features.hasFeature("bc-layout-restricted");
        // Only the first book's source is examined; a collection with no books relies on the
        // stored feature alone.
        if (mBookCollection.hasBooks()) {
            String source = mBookCollection.getBooks().get(0).getSourcePath();
            // The extension test ignores case, so a source ending in ".ZIP" also qualifies.
            if (source.toLowerCase().endsWith(".zip")) {
                IPChecker ipChecker = getSettings().getObjectBuilder().createIPChecker(getAppDefinition(), getSettings());
                // The checker can only turn restriction on. A stored false with a restricted zip
                // gives true, and a stored true stays true whatever the checker says.
                if (ipChecker.isRestrictedBookCollection(source))
                    isRestricted = true;
            }
        }
        return isRestricted;
    }

}
