/*
 * App-level onboarding activity that keeps OnboardingActivity's behaviour with no additions.
 */
package org.renvaren.app.android.scripture;

import org.renvaren.app.android.common.OnboardingActivity;

public class AppOnboardingActivity extends OnboardingActivity {

}
