/*
 * Ordered list of onboarding screens, with its own Features store kept alongside the list.
 */
package org.renvaren.app.lib.common.onboarding;

import java.util.ArrayList;

import org.renvaren.app.lib.common.config.Features;

public class OnboardingScreens extends ArrayList<OnboardingScreen> {
	private final Features mFeatures;

	public OnboardingScreens() {
		mFeatures = new Features();
	}

	/**
	 * Removes the screen first, then shifts a forward target down by one because the list has
	 * shrunk. For example, moving from 0 to 3 in [A,B,C,D] inserts A at index 2, giving [B,C,A,D].
	 */
	public void reorder(int from, int to) {
		OnboardingScreen screen = this.remove(from);
		if (from < to) {
			to--;
		}
		this.add(to, screen);
	}

	public OnboardingScreen addScreen() {
		OnboardingScreen screen = new OnboardingScreen();
		add(screen);
		return screen;
	}

	public Features getFeatures() {
		return mFeatures;
	}
}
