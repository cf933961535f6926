package org.renvaren.app.builder.common.dialog.onboarding;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Adds an onboarding screen to the app: its image, then its texts. The screen joins the app's
 * onboarding screens when the wizard finishes.
 */
public class AddOnboardingScreenWizard extends BaseWizardDialog {

	private static final String PAGE_IMAGE = "Image";
	private static final String PAGE_TEXT = "Text";

	private final AppDefinition mApp;
	private final OnboardingScreen mScreen;

	public AddOnboardingScreenWizard(Window window, AppDefinition app, Settings settings) {
		super(window, StringManager.INSTANCE.getString("Onboarding_Screen_Dialog_Add"), settings);
		mApp = app;
		mScreen = new OnboardingScreen();
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(280, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(340, this));
		setSize(width, height);
		setLocationRelativeTo(window);

		addPage(new OnboardingScreenImageWizardPage(app, settings, mScreen), PAGE_IMAGE);
		addPage(new OnboardingScreenTextWizardPage(app, settings, mScreen), PAGE_TEXT);
		showFirstPage();
	}

	@Override
	protected void goNext() {
		// On the last page Next finishes: the screen is added and the wizard closes.
		if (isFinalPage()) {
			mApp.getOnboardingScreens().add(mScreen);
			mApp.setModified();
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}

	public OnboardingScreen getScreen() {
		return mScreen;
	}
}
