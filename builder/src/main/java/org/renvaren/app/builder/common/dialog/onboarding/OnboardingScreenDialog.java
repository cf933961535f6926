package org.renvaren.app.builder.common.dialog.onboarding;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Edits an onboarding screen in place, with an image tab and a text tab.
 */
public class OnboardingScreenDialog extends BaseDialog {

	private final OnboardingScreenImageWizardPage mImagePage;
	private final OnboardingScreenTextWizardPage mTextPage;

	public OnboardingScreenDialog(Window window, AppDefinition app, Settings settings, OnboardingScreen screen) {
		super(window, StringManager.INSTANCE.getString("Onboarding_Screen_Dialog_Edit"));
		setSettings(settings);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(300, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(360, this));
		setSize(width, height);
		setLocationRelativeTo(window);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
		setContentPane(mainPanel);

		JTabbedPane tabs = new JTabbedPane();
		mImagePage = new OnboardingScreenImageWizardPage(app, settings, screen);
		tabs.addTab(getString("Onboarding_Screen_Tab_Image"), mImagePage);
		mImagePage.initialise();
		mTextPage = new OnboardingScreenTextWizardPage(app, settings, screen);
		tabs.addTab(getString("Onboarding_Screen_Tab_Text"), mTextPage);
		mTextPage.initialise();
		mainPanel.add(tabs, BorderLayout.CENTER);
		mainPanel.add(buildOkCancelButtonPanel(), BorderLayout.PAGE_END);
	}

	@Override
	protected void confirm() {
		mImagePage.save();
		mTextPage.save();
		mSuccess = true;
		setVisible(false);
	}
}
