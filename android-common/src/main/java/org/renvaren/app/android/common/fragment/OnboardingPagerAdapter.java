/*
 * Provides one onboarding page for each screen in the app definition. Each page fragment receives
 * only its position, so the fragment looks up its own screen content. The item count is read fresh
 * on every call.
 */
package org.renvaren.app.android.common.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import org.renvaren.app.lib.common.AppDefinition;

public class OnboardingPagerAdapter extends FragmentStateAdapter {

    private final AppDefinition mApp;

    // reference to current viewer fragment
    private OnboardingScreenFragment mCurrentFragment = null;

    public OnboardingPagerAdapter(@NonNull FragmentActivity fragmentActivity, AppDefinition app) {
        super(fragmentActivity);
        mApp = app;
    }

    @Override
    public int getItemCount() {
        return getAppDefinition().getOnboardingScreens().size();
    }

    private AppDefinition getAppDefinition() {
        return mApp;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Only the index is passed, so the fragment can rebuild its content after being recreated
        // from its arguments.
        return OnboardingScreenFragment.newInstance(position);
    }
}
