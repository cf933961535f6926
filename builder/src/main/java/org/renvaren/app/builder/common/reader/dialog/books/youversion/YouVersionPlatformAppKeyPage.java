/*
 * A wizard page where the user enters a platform app key, which is stored in the library's
 * YouVersion config and checked against the service before the wizard moves on. It has two modes:
 * one tied to a single Bible chosen earlier in the dialog, and one for adding Bibles in the app.
 * The mode decides the licensing text, whether the page is shown and which request validates the
 * key. On Next the key is saved, a flag disables Next while the request runs, and the callbacks
 * either advance the page or show a warning dialog whose bracketed words link to a help website.
 */
package org.renvaren.app.builder.common.reader.dialog.books.youversion;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.youversion.ResponseListener;
import org.renvaren.app.lib.scripture.youversion.YouVersionPlatformManager;
import org.renvaren.app.lib.scripture.youversion.response.BibleItem;

@SuppressWarnings("serial")
public class YouVersionPlatformAppKeyPage extends BaseWizardPage {
    /**
     * Shared wizard state; supplies the library config, the chosen Bible and the manager that
     * knows licence names.
     */
    private final AddBooksInfo mInfo;
    private final JTextField txtAppKey;
    private final JLabel lblLicenceName;
    private final LinkLabel lblLinkLicensing;
    private final boolean mAddBiblesInAppMode;
    /**
     * True only while a validation request is in flight; canNext reads it so Next stays disabled
     * until a callback clears it.
     */
    private boolean mCheckingAppKey;
    
    // ---------------------------------------------------------------------------------------
	public YouVersionPlatformAppKeyPage(Settings settings, AddBooksInfo info) {
		// Defaults to single-Bible mode.
		this(settings, info, false);
	}
    public YouVersionPlatformAppKeyPage(Settings settings, AddBooksInfo info, boolean addBiblesInAppMode) {
    	super(settings);
    	
    	mInfo = info;
    	mAddBiblesInAppMode = addBiblesInAppMode;
    	
    	// Seven columns and sixteen rows; each add below places a component with a "column, row,
    	// column span, row span" string.
    	FormLayout layout = new FormLayout("12dlu, 12dlu, 20dlu, 60dlu, 240dlu, 10dlu:grow, 12dlu", 
    	                                 "18dlu, pref, 8dlu, 12dlu, 3dlu, 12dlu, 10dlu, 12dlu, 10dlu, 12dlu, 3dlu, 15dlu, 16dlu, 12dlu, 3dlu, 12dlu");
        setLayout(layout);
        
        // Every edit to the key field re-runs the page check, so Next enables and disables as the
        // user types.
        SimpleDocumentListener listener = e -> notifyPageContentsChanged();
        
        JLabel lbl = buildMultiLineLabel(getString("YouVersion_Platform_App_Key_Page_Info"));
        add(lbl, "2, 2, 5, 1");
        
        lbl = buildLabel(getString("YouVersion_Platform_App_Key_Page_Instructions_Intro"));
        add(lbl, "2, 4, 5, 1");
        
        LinkLabel lblLink1 = new LinkLabel(getString("YouVersion_Platform_App_Key_Page_Instructions_1"));
        lblLink1.setWebsiteLink("https://platform.youversion.com");
        add(lblLink1, "3, 6, 4, 1");
        
        LinkLabel lblLink2 = new LinkLabel(getString("YouVersion_Platform_App_Key_Page_Instructions_2"));
        lblLink2.setWebsiteLink("https://platform.youversion.com/platform/apps");
        add(lblLink2, "3, 8, 4, 1");
        
        lbl = buildLabel(getString("YouVersion_Platform_App_Key_Page_Instructions_3"));
        add(lbl, "3, 10, 4, 1");
        
        boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6");
        // When the settings hold that key, a password field masks the app key as typed.
        txtAppKey = presentationMode ? new JPasswordField() : new JTextField();
        txtAppKey.getDocument().addDocumentListener(listener);
        add(txtAppKey, "4, 12, 2, 1");
        
        String licensingInstructionId = mAddBiblesInAppMode ? "YouVersion_Platform_App_Key_Page_Instructions_4_All_Licenses" :
        														"YouVersion_Platform_App_Key_Page_Instructions_4";
        lblLinkLicensing = new LinkLabel(getString(licensingInstructionId));
        lblLinkLicensing.setWebsiteLink("https://platform.youversion.com/platform/licenses");
        add(lblLinkLicensing, "3, 14, 4, 1");
        
        lblLicenceName = buildLabel("");
        add(lblLicenceName, "4, 16, 2, 1");
    }
    
    // ---------------------------------------------------------------------------------------
	@Override
	public void initialise() {
		// Clears any flag left from an earlier request whose callback never ran before the page
		// was re-entered.
		mCheckingAppKey = false;
		
		String appKey = mInfo.getLibrary().getYouVersionConfig().getAppKey();
		txtAppKey.setText(appKey != null ? appKey : "");
		
		if (mAddBiblesInAppMode) {
			lblLinkLicensing.setVisible(true);
			lblLicenceName.setVisible(false);
		} else {
			// Single-Bible mode needs a chosen Bible here; the licence link and name appear only
			// when the manager has a non-blank licence name for it.
			int bibleId = mInfo.getYouVersionBible().getId();
			String licenseName = mInfo.getYouVersionPlatformManager().getLicenseName(bibleId);
			if (StringUtils.isNotBlank(licenseName)) {
				lblLinkLicensing.setVisible(true);
				lblLicenceName.setVisible(true);
				lblLicenceName.setText(licenseName);
			} else {
				lblLinkLicensing.setVisible(false);
				lblLicenceName.setVisible(false);
			}
		}
	}

	@Override
	public void save() {
		// Trimmed, so surrounding spaces pasted with the key are never stored or sent.
		mInfo.getLibrary().getYouVersionConfig().setAppKey(txtAppKey.getText().trim());
	}

	// ---------------------------------------------------------------------------------------
	@Override
	public String getPageTitle() {
		return getString("YouVersion_Platform_App_Key_Page_Title");
	}
	
	@Override
	public String getPageSubtitle() {
		return getString("YouVersion_Platform_App_Key_Page_Subtitle");
	}
	
	@Override
	public boolean isPageShown() {
		// In app mode the page appears only when adding Bibles in the app is enabled; otherwise
		// only for the platform book type.
		return mAddBiblesInAppMode ? mInfo.getLibrary().getYouVersionConfig().isAddBiblesInAppEnabled() :
										mInfo.getType() == AddBooksType.YOUVERSION_PLATFORM;
	}
	
	@Override
	public boolean canNext() {
		return StringUtils.isNotBlank(txtAppKey.getText().trim()) && !mCheckingAppKey;
	}

	// ---------------------------------------------------------------------------------------
	@Override
	protected boolean onNextButtonClick() {
		// Save the app key
		save();
		
		String appKey = txtAppKey.getText().trim();
		
		BibleItem bible = mInfo.getYouVersionBible();
		// A blank key, or single-Bible mode with no Bible chosen, skips validation and leaves the
		// page where it is.
		if (!StringUtils.isBlank(appKey) && (mAddBiblesInAppMode || bible != null)) {
			// Keep going and check the app-key...
			mCheckingAppKey = true;
			// Makes the wizard re-run canNext, which now fails because of the flag.
			notifyPageContentsChanged();
			
			// Perform a request to validate the app key
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			// A fresh manager carrying the typed key, so the check uses this key and not the one
			// already in the shared manager.
			YouVersionPlatformManager manager = new YouVersionPlatformManager();
			manager.setAppKey(appKey);
			
			ResponseListener listener = new ResponseListener() {
				@Override
				public void onResponseSuccess(String response) {
					// Each callback moves onto the Swing event thread before touching the flag,
					// cursor or page.
					SwingUtilities.invokeLater(() -> {
						mCheckingAppKey = false;
						setCursor(Cursor.getDefaultCursor());
						notifyPageContentsChanged();
						
						// Success, so go to the next page
						YouVersionPlatformAppKeyPage.this.moveToNextPage();
					});
				}
				
				@Override
				public void onResponseError(final String error) {
					SwingUtilities.invokeLater(() -> {
						mCheckingAppKey = false;
						setCursor(Cursor.getDefaultCursor());
						notifyPageContentsChanged();
						
						showPlatformWarningMessage(error);
					});
				}
				
				@Override
				public void onFailure(final String message) {
					SwingUtilities.invokeLater(() -> {
						mCheckingAppKey = false;
						setCursor(Cursor.getDefaultCursor());
						notifyPageContentsChanged();
						
						showPlatformWarningMessage(message);
					});
				}
			};
			
			if (mAddBiblesInAppMode) {
				// App mode validates with a languages request, as it has no single Bible to test.
				manager.requestLanguages(null, true, listener);
			} else {
				// Make sure the bible chosen in the dialog doesn't have licensing problems
				String bookId = getValidationBookId(bible);
				// Fetching chapter 1 of one book proves both that the key works and that it is
				// licensed for this Bible.
				manager.requestPassage(bible.getId(), bookId, 1, listener);
			}
		}
		
		return false;
	}

	// ---------------------------------------------------------------------------------------
	private String getValidationBookId(BibleItem bible) {
		// Default to Matthew
		String bookId = "MAT";
		
		List<String> books = bible.getBooks();
		if (books != null && !books.isEmpty()) {
			// Check if the bible has MAT, otherwise use its first book
			if (books.contains("MAT")) {
				bookId = "MAT";
			} else {
				// Example: books [GEN, EXO] without MAT gives GEN; a null or empty list keeps MAT.
				bookId = books.get(0);
			}
		}
		
		return bookId;
	}
	
	// ---------------------------------------------------------------------------------------
	private void showPlatformWarningMessage(String error) {
		if (mAddBiblesInAppMode) {
			showAddBiblesInAppWarningMessage(error);
		} else {
			showPlatformWarningMessage(this, getPageTitle(), mInfo, error);
		}
	}
	
	private void showAddBiblesInAppWarningMessage(String error) {
		// Default message
		String message = error;
		String website = "";
		
		// Other errors show the raw error text; a null error shows no dialog.
		if (error != null) {
			// Specific messages
			if (error.contains(Integer.toString(401))) {
				// Invalid app-key error
				message = StringManager.INSTANCE.getString("YouVersion_Platform_App_Key_Page_Invalid_App_Key") + "\n\n" +
							StringManager.INSTANCE.getString("YouVersion_Platform_App_Key_Page_Go_To_Apps_Website");
				website = "https://platform.youversion.com/platform/apps";
			} else if (error.contains(Integer.toString(403))) {
				// Add Bibles in App licensing error
				message = StringManager.INSTANCE.getString("YouVersion_Platform_App_Key_Page_Go_To_Licensing_Website_All_Licenses");
				website = "https://platform.youversion.com/platform/licenses";
			}
			
			showMessageDialogWithWebsiteLink(this, getPageTitle(), message, website);
		}
	}
	
	/**
	 * Error text is matched by substring: any text containing 401 counts as a bad key, and 401 is
	 * tested before 403. The 403 branch needs a chosen Bible in the info, and its licence lines
	 * are wrapped in bold tags that survive because htmlEscape leaves angle brackets alone.
	 */
	public static void showPlatformWarningMessage(Component parent, String title, AddBooksInfo info, String error) {
		// Default message
		String message = "";
		String website = "";
		
		if (error != null) {
			// Specific messages
			if (error.contains(Integer.toString(401))) {
				// Invalid app-key error
				message = StringManager.INSTANCE.getString("YouVersion_Platform_App_Key_Page_Invalid_App_Key") + "\n\n" +
							StringManager.INSTANCE.getString("YouVersion_Platform_App_Key_Page_Go_To_Apps_Website");
				website = "https://platform.youversion.com/platform/apps";
			} else if (error.contains(Integer.toString(403))) {
				// Licensing error
				int bibleId = info.getYouVersionBible().getId();
				String licenseName = info.getYouVersionPlatformManager().getLicenseName(bibleId);
				String licenseBibles = info.getYouVersionPlatformManager().getLicenseBiblesTitle(bibleId);
				message = StringManager.INSTANCE.getString("YouVersion_Platform_App_Key_Page_Permission_Denied") + "\n\n" +
							StringManager.INSTANCE.getString("YouVersion_Platform_App_Key_Page_Go_To_Licensing_Website") + "\n\n" +
							"<b>" + htmlEscape(licenseBibles) + "</b>" + "\n" + 
							"<b>" + htmlEscape(licenseName) + "</b>";
				website = "https://platform.youversion.com/platform/licenses";
			}
			
			showMessageDialogWithWebsiteLink(parent, title, message, website);
		}
	}
	
    protected static void showMessageDialogWithWebsiteLink(Component parent, String title,
            						String message, final String websiteUrl) {
        // Create a JEditorPane with enabled hyper-links
        JEditorPane editor = new JEditorPane();
        editor.setContentType("text/html");
        editor.setEditable(false);
        editor.setOpaque(false);
        editor.setBorder(null);
        // Makes the HTML pane honour setFont instead of its own default font.
        editor.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);

        // Match JOptionPane message font so it looks native
        Font font = UIManager.getFont("OptionPane.messageFont");
        if (font == null) {
            // Fallback to control font if not set
            font = UIManager.getFont("Label.font");
        }
        editor.setFont(font);

        // Build minimal HTML body with a max width for wrapping
        String html = "<html><body style='font-family:" + font.getFamily() +
                      "; font-size:" + font.getSize() + "pt; width:320px'>" +
                      "<p>" + convertBracketLinksToHtml(message, websiteUrl) + "</p></body></html>";
        editor.setText(html);

        // Remove default paragraph margins in HTML for a tighter look
        ((HTMLDocument) editor.getDocument()).getStyleSheet()
                .addRule("body { margin: 0; } p { margin-top: 0; margin-bottom: 8px; }");

        // Open the website when a link is clicked
        editor.addHyperlinkListener(e -> {
            // Every link opens the same websiteUrl, whatever its href, and a blank URL makes links
            // inert.
            if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType()) &&
            		StringUtils.isNotBlank(websiteUrl)) {
                FileUtils.viewWebsite(websiteUrl);
            }
        });

        // Show in standard warning dialog
        JOptionPane.showMessageDialog(parent, editor, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Example: "Open [licences] now" with a URL becomes "Open <a href=…>licences</a> now";
     * newlines become line breaks. The lazy pattern turns "[a] and [b]" into two links, and with a
     * blank URL the brackets stay as plain text.
     */
    private static String convertBracketLinksToHtml(String text, String url) {
        // Basic escaping: avoid breaking attribute quotes in message
        String escapedText = htmlEscape(text).replace("\n", "<br>");
        if (StringUtils.isBlank(url)) {
            return escapedText; // no link provided
        }
        Pattern pattern = Pattern.compile("\\[(.*?)]");
        Matcher matcher = pattern.matcher(escapedText);
        StringBuilder result = new StringBuilder(escapedText.length());
        while (matcher.find()) {
            String linkText = matcher.group(1);
            String replacement = "<a href=\"" + htmlEscape(url) + "\">" + linkText + "</a>";
            // quoteReplacement keeps any $ or \ in the replacement from being read as group
            // references.
            matcher.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String htmlEscape(String s) {
        // Null becomes an empty string, so callers may pass missing licence names.
        s = StringUtils.defaultString(s, "");
        // "&" must be replaced first, or the "&" inside "&quot;" would itself be escaped.
        s = s.replace("&", "&amp;");
        s = s.replace("\"", "&quot;");
        return s;
    }
}
