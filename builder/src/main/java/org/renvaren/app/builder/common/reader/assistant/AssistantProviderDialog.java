/*
 * A dialog that edits an AIProvider through a set of tabs, chosen by the provider's service. The
 * service tab reports service changes through onProviderServiceChanged. This runs updateTabs,
 * which discards all tabs and builds fresh pages when the service differs from the one the tabs
 * were built for. On confirm, every current page saves into the same provider object, and then the
 * dialog is hidden.
 */
package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.utils.StringManager;

public class AssistantProviderDialog extends BaseDialog implements AssistantProviderChangeListener {
	private final JTabbedPane mTabs;
	private final AIProvider mProvider;
	private AssistantProviderServicePage pageService;
	private BaseWizardPage pageModel;
	private BaseWizardPage pageGlooTradition;
	private AssistantProviderOpenAIAssistantsApiPage pageAssistant;
	private BaseWizardPage pageApiKey;
	/**
	 * The service the current tabs were built for. updateTabs compares against it to skip needless
	 * rebuilds.
	 */
	private AIProviderService mServiceUsedForTabs;
	
	public AssistantProviderDialog(Window window, Settings settings, AIProvider provider) {
		super(window,  getTitle(provider));
		setSettings(settings);
		mProvider = provider;
		
		// The size is the larger of the OS minimum and 380×300 dialog units. For example, if 300
		// dlu is 420 px on Windows, the height becomes 450.
		Dimension min = OsUtils.isWindows() ? new Dimension(600, 450) : new Dimension(700, 400);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int height = Math.max(min.height, unitConverter.dialogUnitYAsPixel(300, this));
		int width = Math.max(min.width, unitConverter.dialogUnitXAsPixel(380, this));
		setSize(width, height);
		setLocationRelativeTo(window);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
	    setContentPane(mainPanel);
	    
	    mTabs = new JTabbedPane();
	    buildTabs();
	    mainPanel.add(mTabs, BorderLayout.CENTER);
	    
	    JPanel buttonPanel = buildOkCancelButtonPanel();
	    mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
	}
	private void buildTabs() {
		updateTabs();
	}
	private void updateTabs() {
		AIProviderService service = mProvider.getProviderService();
		// Rebuilds on the first call, when there are no tabs, or on a real change such as OPENAI
		// to GLOO. Reporting the same service again does nothing.
		boolean rebuildTabs = (mTabs.getTabCount() == 0 || service != mServiceUsedForTabs);
		if (rebuildTabs) {
			mServiceUsedForTabs = service;
			// The new page instances read their starting values from mProvider in their
			// constructors.
			mTabs.removeAll();
			
			// The service page is recreated too, with this dialog as its change listener.
			pageService = new AssistantProviderServicePage(getSettings(), mProvider, this);
			mTabs.addTab(pageService.getPageTitle(), pageService);
			
			// The key page chosen here matches the isPageShown condition of each of the three key
			// page types.
			if (service == AIProviderService.CUSTOM) {
				pageApiKey = new AssistantProviderCustomApiKeyPage(getSettings(), mProvider);
				mTabs.addTab(pageApiKey.getPageTitle(), pageApiKey);
			} else if (service == AIProviderService.GLOO) {
				pageApiKey = new AssistantProviderApiCredentialsPage(getSettings(), mProvider);
				mTabs.addTab(pageApiKey.getPageTitle(), pageApiKey);				
			} else {
				pageApiKey = new AssistantProviderApiKeyPage(getSettings(), mProvider);
				mTabs.addTab(pageApiKey.getPageTitle(), pageApiKey);
			}
			
			// GLOO gets a routing page in place of the model page.
			pageModel = (service == AIProviderService.GLOO) ? 
					new AssistantProviderGlooRoutingPage(getSettings(), mProvider) :
						new AssistantProviderModelPage(getSettings(), mProvider);
			mTabs.addTab(pageModel.getPageTitle(), pageModel);
			
			if (service == AIProviderService.GLOO) {
				pageGlooTradition = new AssistantProviderGlooTraditionPage(getSettings(), mProvider);
				mTabs.addTab(pageGlooTradition.getPageTitle(), pageGlooTradition);
			} else {
				// Pages that do not apply are set to null so confirm skips them.
				pageGlooTradition = null;
			}

			if (service == AIProviderService.OPENAI) {
				pageAssistant = new AssistantProviderOpenAIAssistantsApiPage(getSettings(), mProvider);
				mTabs.addTab(pageAssistant.getPageTitle(), pageAssistant);
			} else {
				pageAssistant = null;
			}
		}
	}
	private static String getTitle(AIProvider provider) {
		return StringManager.INSTANCE.getString("Assistant_Provider_Dialog_Title");
	}
	@Override
	protected void confirm() {
		// The flag is set before any page saves.
		mSuccess = true;
		pageService.save();
		pageApiKey.save();
		pageModel.save();
		if (pageGlooTradition != null) {
			pageGlooTradition.save();
		}
		if (pageAssistant != null) {
			pageAssistant.save();
		}
		setVisible(false);
	}
	@Override
	public void onProviderServiceChanged(AIProvider provider) {
		// Called by the service page, this rebuilds the tabs only if the service actually differs.
		updateTabs();
	}
}
