/*
 * Lets the user pick a Bible from the YouVersion platform for a chosen language and shows that
 * Bible's details before its metadata is copied into the book collection. On initialise the Bible
 * list is taken from the cache in the shared AddBooksInfo or fetched for its language. The list
 * fills the combo, which may auto-select a Bible. Each selection triggers a request for that
 * Bible's details, which may in turn trigger an organization request. Every asynchronous reply is
 * handled on the Swing event thread and dropped when the selection has moved on, so late replies
 * never overwrite newer details.
 */
package org.renvaren.app.builder.common.reader.dialog.books.youversion;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.youversion.ResponseListener;
import org.renvaren.app.lib.scripture.youversion.YouVersionPlatform;
import org.renvaren.app.lib.scripture.youversion.YouVersionPlatformManager;
import org.renvaren.app.lib.scripture.youversion.response.BibleItem;
import org.renvaren.app.lib.scripture.youversion.response.LanguageItem;
import org.renvaren.app.lib.scripture.youversion.response.LicenseItem;
import org.renvaren.app.lib.scripture.youversion.response.OrganizationItem;

public class YouVersionPlatformBiblePage extends BaseWizardPage
{
	// Private members
	private final AddBooksInfo mInfo;
	private final YouVersionBibleComboBox cbxBible;
	private final LinkLabel lblBibleLink;
	private final JLabel lblLinkLabel;
	private final JTextArea txtCopyright;
	private final Font mDefaultCopyrightFont;
	private final JLabel lblCopyrightLabel;
	private final JLabel lblLicenseLabel;
	private final JLabel lblLicense;
	private final JLabel lblOrganization;
	private final JLabel lblOrganizationLabel;
	private final JLabel lblScope;
	private final JLabel lblScopeLabel;
	private final JPanel pnlDetails;
	/**
	 * Taken from the shared AddBooksInfo rather than created here, so the Bible list, Bible,
	 * license and organization it holds after a request are read back from it in the response
	 * handlers.
	 */
	private YouVersionPlatformManager mPlatformManager;
	/**
	 * Id of the organization whose name is shown or being requested; organization replies for any
	 * other id are ignored, and an empty value means none.
	 */
	private String mSelectedOrganizationId = "";
	/**
	 * Id of the Bible whose details were last requested, or null when the details are cleared;
	 * detail replies for any other id are discarded.
	 */
	private Integer mSelectedBibleId;
	/**
	 * Set while the combo is changed in code, so the combo's action listener does not treat those
	 * changes as user selections and start extra detail requests.
	 */
	private boolean mUpdatingBibleSelection;

	private static final int MAX_COPYRIGHT_LENGTH = 400;
	private final static CellConstraints CC = new CellConstraints();

	// Public methods
	public YouVersionPlatformBiblePage(Settings settings, AddBooksInfo info)
	{
		super(settings);

		mInfo = info;
		// Must run before any request is made, because it gives the shared platform manager its
		// app key.
		initYouVersionPlatformManager();

		FormLayout layout = new FormLayout("12dlu, 6dlu, 70dlu, 200dlu, 10dlu:grow, 20dlu", "18dlu, pref, 12dlu, 15dlu, 12dlu, pref");
		setLayout(layout);

		ActionListener bibleListener = e ->
		{
			doAfterBibleSelected();
		};

		JLabel lbl = buildMultiLineLabel(getString("YouVersion_Platform_Bible_Page_Select_Bible"));
		// Spans form columns 2 to 5 so the instructions line up with the left edge of the Bible
		// row.
		add(lbl, "2, 2, 4, 1");

		lbl = buildLabel(getString("Bible"));
		add(lbl, "3, 4, 1, 1");

		cbxBible = new YouVersionBibleComboBox();
		cbxBible.setEnabled(false);
		cbxBible.addActionListener(bibleListener);
		add(cbxBible, "4, 4, 2, 1");

		pnlDetails = new JPanel();
		pnlDetails.setOpaque(false);
		FormLayout detailsLayout = new FormLayout("70dlu, 20dlu:grow", "pref, 6dlu, pref, 6dlu, pref, 6dlu, pref, 6dlu, pref");
		// Hidden labels give up their rows, so fields with no value collapse instead of leaving
		// gaps.
		detailsLayout.setHonorsVisibility(true);
		pnlDetails.setLayout(detailsLayout);
		add(pnlDetails, "3, 6, 3, 1");

		lblLinkLabel = buildLabel(getString("Link"));
		lblBibleLink = new LinkLabel("[https://example.com]");
		lblBibleLink.setListener(FileUtils::viewWebsite);
		pnlDetails.add(lblLinkLabel, "1, 1");
		pnlDetails.add(lblBibleLink, "2, 1");

		lblScopeLabel = buildLabel("Scope");
		lblScope = buildMultiLineLabel("");
		pnlDetails.add(lblScopeLabel, CC.xy(1, 3, CellConstraints.DEFAULT, CellConstraints.TOP));
		pnlDetails.add(lblScope, CC.xy(2, 3, CellConstraints.FILL, CellConstraints.TOP));

		lblCopyrightLabel = buildLabel("Copyright");
		txtCopyright = buildTextArea(null);
		txtCopyright.setEditable(false);
		txtCopyright.setOpaque(false);
		txtCopyright.setBorder(null);
		txtCopyright.setFocusable(false);
		mDefaultCopyrightFont = txtCopyright.getFont();
		pnlDetails.add(lblCopyrightLabel, CC.xy(1, 5, CellConstraints.DEFAULT, CellConstraints.TOP));
		pnlDetails.add(txtCopyright, CC.xy(2, 5, CellConstraints.FILL, CellConstraints.TOP));

		lblOrganizationLabel = buildLabel(getString("Organization"));
		lblOrganization = buildMultiLineLabel("");
		pnlDetails.add(lblOrganizationLabel, "1, 7");
		pnlDetails.add(lblOrganization, "2, 7");

		lblLicenseLabel = buildLabel("License");
		lblLicense = buildMultiLineLabel("");
		pnlDetails.add(lblLicenseLabel, "1, 9");
		pnlDetails.add(lblLicense, "2, 9");
	}

	// Overridden methods
	@Override
	public void initialise()
	{
		mSelectedOrganizationId = "";
		mSelectedBibleId = null;
		// The combo is emptied under the guard so the clear does not fire a selection that would
		// request details.
		mUpdatingBibleSelection = true;
		cbxBible.updateBibles(Collections.emptyList());
		mUpdatingBibleSelection = false;
		clearBibleInfo();

		// Cached Bibles from an earlier visit to the page are reused, so returning to it makes no
		// network call.
		if (mInfo.hasYouVersionBibles())
		{
			// Use cached bibles
			populateBibleCombo(mInfo.getYouVersionBibles(), mInfo.getYouVersionLanguage());
		}
		else
		{
			String languageCode = mInfo.getYouVersionLanguage();
			// With no language chosen, nothing is requested and the combo stays empty, so canNext
			// stays false.
			if (StringUtils.isNotBlank(languageCode))
			{
				// The wait cursor is reset to the default in each of the three response handlers
				// of requestBibles.
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				requestBibles(languageCode);
			}
		}
	}

	/**
	 * Fetches the Bible list for a language and stores it in mInfo as the cache for later visits.
	 * On error or failure the cache is set to null, the combo and details are cleared and a
	 * warning dialog shows the message. Every outcome ends with notifyPageContentsChanged so the
	 * wizard re-checks canNext.
	 */
	private void requestBibles(String languageId)
	{
		mUpdatingBibleSelection = true;
		// Wrapped in the guard because showing the fetching state changes the combo's contents.
		cbxBible.setFetchingBibles();
		mUpdatingBibleSelection = false;

		mPlatformManager.requestBibles(languageId, true, new ResponseListener()
		{
			@Override
			public void onResponseSuccess(String response)
			{
				// The listener may be called off the event thread, so all Swing and shared-state
				// work is moved onto it.
				SwingUtilities.invokeLater(() ->
				{
					List<BibleItem> bibles = mPlatformManager.getBibles();
					mInfo.setYouVersionBibles(bibles);
					populateBibleCombo(bibles, languageId);
					setCursor(Cursor.getDefaultCursor());
					notifyPageContentsChanged();
				});
			}

			@Override
			public void onResponseError(String error)
			{
				SwingUtilities.invokeLater(() ->
				{
					mInfo.setYouVersionBibles(null);
					mUpdatingBibleSelection = true;
					cbxBible.updateBibles(Collections.emptyList());
					mUpdatingBibleSelection = false;
					clearBibleInfo();
					setCursor(Cursor.getDefaultCursor());
					showBibleWarning(error);
					notifyPageContentsChanged();
				});
			}

			@Override
			public void onFailure(String message)
			{
				SwingUtilities.invokeLater(() ->
				{
					mInfo.setYouVersionBibles(null);
					mUpdatingBibleSelection = true;
					cbxBible.updateBibles(Collections.emptyList());
					mUpdatingBibleSelection = false;
					clearBibleInfo();
					setCursor(Cursor.getDefaultCursor());
					showBibleWarning(message);
					notifyPageContentsChanged();
				});
			}
		});
	}

	/**
	 * Chooses the initial selection in priority order: a Bible already stored in mInfo, then the
	 * only Bible when the list has exactly one, then the language's default when there are
	 * several. The guard is cleared before updateBibleInfo so the details request runs exactly
	 * once, called directly rather than through the listener.
	 */
	private void populateBibleCombo(List<BibleItem> bibles, String languageCode)
	{
		mUpdatingBibleSelection = true;
		cbxBible.updateBibles(bibles);

		if (mInfo.hasYouVersionBible())
		{
			// Previously cached bible
			cbxBible.setSelectedBible(mInfo.getYouVersionBible().getId());
			mUpdatingBibleSelection = false;
			updateBibleInfo();
		}
		else if (bibles != null && bibles.size() == 1)
		{
			// Select single bible
			cbxBible.setSelectedBible(bibles.get(0).getId());
			mUpdatingBibleSelection = false;
			updateBibleInfo();
		}
		else if (bibles != null && bibles.size() > 1 && StringUtils.isNotBlank(languageCode))
		{
			// Select default bible for chosen language
			mUpdatingBibleSelection = false;
			selectDefaultBibleForLanguage();
		}
		else
		{
			// No bible selected
			mUpdatingBibleSelection = false;
			updateBibleInfo();
		}
	}

	/**
	 * Runs only when neither mInfo nor the combo holds a Bible. The default comes from the
	 * language item in mInfo, or else from the manager, and falls back to the first cached Bible.
	 * An id of 0 means none was found and leaves the combo unchanged. Both branches refresh the
	 * details and notify the wizard.
	 */
	private void selectDefaultBibleForLanguage()
	{
		if (!mInfo.hasYouVersionBible() && cbxBible.getSelectedBible() == null)
		{
			LanguageItem language = mInfo.hasYouVersionLanguageItem() ? mInfo.getYouVersionLanguageItem() : mPlatformManager.getLanguage();
			int bibleId = 0;
			if (language != null && language.hasDefaultBibleId())
			{
				bibleId = language.getDefaultBibleId();
			}
			else if (mInfo.hasYouVersionBibles())
			{
				bibleId = mInfo.getYouVersionBibles().get(0).getId();
			}
			if (bibleId > 0)
			{
				mUpdatingBibleSelection = true;
				cbxBible.setSelectedBible(bibleId);
				mUpdatingBibleSelection = false;
			}
			updateBibleInfo();
			notifyPageContentsChanged();
		}
		else
		{
			updateBibleInfo();
			notifyPageContentsChanged();
		}
	}

	/**
	 * Handles user selections only; changes made in code under the guard are ignored here.
	 */
	private void doAfterBibleSelected()
	{
		if (!mUpdatingBibleSelection)
		{
			updateBibleInfo();
			notifyPageContentsChanged();
		}
	}

	/**
	 * Stores the selection in mInfo at once, so save and canNext see it before the details arrive.
	 * When it is null, the details stay cleared and nothing is requested.
	 */
	private void updateBibleInfo()
	{
		BibleItem bible = cbxBible.getSelectedBible();
		mInfo.setYouVersionBible(bible);
		// Clearing first nulls mSelectedBibleId, so it is set again below before the request
		// starts.
		clearBibleInfo();
		if (bible != null)
		{
			mSelectedBibleId = bible.getId();
			requestBibleDetails(bible.getId());
		}
	}

	private void clearBibleInfo()
	{
		mSelectedBibleId = null;
		// The organization name is cleared below, so it must be requested again
		mSelectedOrganizationId = "";
		updateLink("");
		updateCopyright("");
		updateOrganizationName("");
		updateBookScope("");
		updateLicense(null);
	}

	private void requestBibleDetails(int bibleId)
	{
		mPlatformManager.requestBible(bibleId, new ResponseListener()
		{
			@Override
			public void onResponseSuccess(String response)
			{
				SwingUtilities.invokeLater(() ->
				{
					// A reply for a Bible that is no longer selected is stale and dropped, e.g.
					// when Bible 12 is chosen and then 34 before 12's reply arrives.
					if (mSelectedBibleId == null || mSelectedBibleId.intValue() != bibleId)
					{
						return;
					}
					BibleItem bible = mPlatformManager.getBible();
					if (bible == null)
					{
						clearBibleInfo();
						return;
					}
					mInfo.setYouVersionBible(bible);
					String organizationId = bible.hasOrganizationId() ? bible.getOrganizationId() : "";
					updateLink(bible.getYouVersionDeepLink());
					updateCopyright(bible.getCopyright());
					updateBookScope(getBookScopeSummary(bible));
					updateLicense(mPlatformManager.getLicense(bibleId));
					if (mSelectedOrganizationId == null)
					{
						mSelectedOrganizationId = "";
					}
					if (!mSelectedOrganizationId.equals(organizationId))
					{
						mSelectedOrganizationId = organizationId;
						updateOrganizationName("");
						if (StringUtils.isNotBlank(organizationId))
						{
							requestOrganization(organizationId);
						}
					}
				});
			}

			@Override
			public void onResponseError(String error)
			{
				SwingUtilities.invokeLater(() ->
				{
					if (mSelectedBibleId == null || mSelectedBibleId.intValue() != bibleId)
					{
						return;
					}
					clearBibleInfo();
				});
			}

			@Override
			public void onFailure(String message)
			{
				SwingUtilities.invokeLater(() ->
				{
					if (mSelectedBibleId == null || mSelectedBibleId.intValue() != bibleId)
					{
						return;
					}
					clearBibleInfo();
				});
			}
		});
	}

	private void updateLink(String link)
	{
		if (StringUtils.isNotBlank(link))
		{
			lblBibleLink.setText("[" + link + "]");
			lblLinkLabel.setVisible(true);
			lblBibleLink.setVisible(true);
		}
		else
		{
			lblBibleLink.setText("[https://example.com]");
			lblLinkLabel.setVisible(false);
			lblBibleLink.setVisible(false);
		}
		pnlDetails.revalidate();
		pnlDetails.repaint();
		revalidate();
		repaint();
	}

	private void updateCopyright(String copyright)
	{
		String displayCopyright = getDisplayCopyright(copyright);
		txtCopyright.setText(displayCopyright);
		updateTextAreaFontToDisplayText(txtCopyright);

		boolean visible = StringUtils.isNotBlank(copyright);
		lblCopyrightLabel.setVisible(visible);
		txtCopyright.setVisible(visible);
		revalidateDetailsPanel();
	}

	private void updateLicense(LicenseItem license)
	{
		String licenseName = license != null ? StringUtils.defaultString(license.getName(), "") : "";
		boolean visible = StringUtils.isNotBlank(licenseName);
		lblLicense.setText(licenseName);
		lblLicenseLabel.setVisible(visible);
		lblLicense.setVisible(visible);
		revalidateDetailsPanel();
	}

	/**
	 * Caps the shown text at MAX_COPYRIGHT_LENGTH characters. For example, a 450-character notice
	 * keeps its first 397 characters, trimmed of edge whitespace, plus "..." for at most 400. A
	 * blank notice gives an empty string.
	 */
	private String getDisplayCopyright(String copyright)
	{
		String displayCopyright;
		if (StringUtils.isBlank(copyright))
		{
			displayCopyright = "";
		}
		else if (copyright.length() <= MAX_COPYRIGHT_LENGTH)
		{
			displayCopyright = copyright;
		}
		else
		{
			displayCopyright = copyright.substring(0, MAX_COPYRIGHT_LENGTH - 3).trim() + "...";
		}
		return displayCopyright;
	}

	private void updateTextAreaFontToDisplayText(JTextArea textArea)
	{
		updateTextAreaFontToDisplayText(textArea, mDefaultCopyrightFont);
	}

	private void updateOrganizationName(String name)
	{
		lblOrganization.setText(name);
		boolean visible = StringUtils.isNotBlank(name);
		lblOrganizationLabel.setVisible(visible);
		lblOrganization.setVisible(visible);
		revalidateDetailsPanel();
	}

	private void updateBookScope(String scope)
	{
		lblScope.setText(scope);
		boolean visible = StringUtils.isNotBlank(scope);
		lblScopeLabel.setVisible(visible);
		lblScope.setVisible(visible);
		revalidateDetailsPanel();
	}

	private void revalidateDetailsPanel()
	{
		pnlDetails.revalidate();
		pnlDetails.repaint();
		revalidate();
		repaint();
	}

	/**
	 * Compares the Bible's book codes with the recognised codes, counting Old and New Testament
	 * matches against each testament's total. Duplicate codes are removed first, but codes that
	 * are neither are still counted. For example, every NT code plus two OT codes gives "New
	 * Testament and selected Old Testament books". A missing or empty book list gives an empty
	 * string, which hides the scope row.
	 */
	private String getBookScopeSummary(BibleItem bible)
	{
		String result = "";
		if (bible != null && bible.getBooks() != null && !bible.getBooks().isEmpty())
		{
			Set<String> bibleBooks = new HashSet<>(bible.getBooks());
			int bookCount = bibleBooks.size();
			int otCount = 0;
			int ntCount = 0;
			int totalOtBooks = 0;
			int totalNtBooks = 0;
			for (String code : BookCodes.getRecognisedBookCodes())
			{
				if (BookCodes.isOldTestamentBook(code))
				{
					totalOtBooks++;
					if (bibleBooks.contains(code))
					{
						otCount++;
					}
				}
				else if (BookCodes.isNewTestamentBook(code))
				{
					totalNtBooks++;
					if (bibleBooks.contains(code))
					{
						ntCount++;
					}
				}
			}
			// Testing the whole-Bible case first means a complete Bible is never reported as only
			// the New Testament.
			if (otCount == totalOtBooks && ntCount == totalNtBooks)
			{
				result = "Whole Bible";
			}
			else if (ntCount == totalNtBooks && otCount == 0)
			{
				result = "New Testament";
			}
			else if (ntCount == totalNtBooks && otCount > 0)
			{
				result = "New Testament and selected Old Testament books";
			}
			else
			{
				result = "Selected Bible books";
			}
			result += " (" + bookCount + " books)";
		}
		return result;
	}

	/**
	 * The reply is applied only while this organization is still the selected one; errors and
	 * failures just hide the organization row.
	 */
	private void requestOrganization(String organizationId)
	{
		mPlatformManager.requestOrganization(organizationId, new ResponseListener()
		{
			@Override
			public void onResponseSuccess(String response)
			{
				SwingUtilities.invokeLater(() ->
				{
					if (organizationId.equals(mSelectedOrganizationId))
					{
						OrganizationItem organization = mPlatformManager.getOrganization();
						String orgName = organization != null ? organization.getName() : "";
						updateOrganizationName(orgName);
					}
				});
			}

			@Override
			public void onResponseError(String error)
			{
				SwingUtilities.invokeLater(() ->
				{
					if (organizationId.equals(mSelectedOrganizationId))
					{
						updateOrganizationName("");
					}
				});
			}

			@Override
			public void onFailure(String message)
			{
				SwingUtilities.invokeLater(() ->
				{
					if (organizationId.equals(mSelectedOrganizationId))
					{
						updateOrganizationName("");
					}
				});
			}
		});
	}

	private void showBibleWarning(String message)
	{
		String title = getString("YouVersion_Platform_Bible_Page_Title");
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.WARNING_MESSAGE);
	}

	private void initYouVersionPlatformManager()
	{
		mPlatformManager = mInfo.getYouVersionPlatformManager();
		Encryption encryptor = new Encryption("ENCRYPTION_PASSWORD_PLACEHOLDER");
		String apiKey = encryptor.decrypt(YouVersionPlatform.getEncryptedAdminAppKey());
		mPlatformManager.setAppKey(apiKey);
	}

	@Override
	public void save()
	{
		BibleItem bible = mInfo.getYouVersionBible();
		if (bible != null)
		{
			BookCollection bc = mInfo.getBookCollection();
			if (bible.hasAbbreviation() && !bc.hasBooks())
			{
				bc.setId(bible.getAbbreviation().toUpperCase());
			}
			if (bible.hasCopyright())
			{
				bc.getMetadata().addOrModifyItem("copyright-text", bible.getCopyright());
			}
			TextDirection direction = mInfo.getYouVersionLanguageItem().isRtl() ? TextDirection.RIGHT_TO_LEFT : TextDirection.LEFT_TO_RIGHT;
			bc.getStylesInfo().setTextDirection(direction);
		}
	}

	// Overridden accessors/mutators
	@Override
	public String getPageTitle()
	{
		return getString("YouVersion_Platform_Bible_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("YouVersion_Platform_Bible_Page_Subtitle");
	}

	@Override
	public boolean isPageShown()
	{
		return mInfo.getType() == AddBooksType.YOUVERSION_PLATFORM;
	}

	/**
	 * Saves on every Next click and never blocks the move, since canNext already requires a
	 * selection.
	 */
	@Override
	protected boolean onNextButtonClick()
	{
		save();
		return true;
	}

	/**
	 * Enables Next only while the combo holds a Bible, not while its details are still loading.
	 */
	@Override
	public boolean canNext()
	{
		return cbxBible.getSelectedBible() != null;
	}
}
