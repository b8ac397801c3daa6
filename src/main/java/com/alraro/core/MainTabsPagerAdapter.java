package com.alraro.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.alraro.core.fragments.AboutUsFragment;
import com.alraro.core.fragments.CheckScannerMainFragment;
import com.alraro.core.fragments.ContactUSFragment;
import com.alraro.core.fragments.Home.HomeContainerFragment;
import com.alraro.core.fragments.Settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One fragment per tab, made once here in TabName order, so getItem hands out the same instance
 * on every call. The check deposit tab is there only when the brand shows it.
 */
public class MainTabsPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final HomeContainerFragment homeContainerFragment = new HomeContainerFragment();

    public MainTabsPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments.add(homeContainerFragment);
        fragments.add(new AboutUsFragment());
        fragments.add(new ContactUSFragment());
        fragments.add(new SettingsFragment());
        if (TransaxApp.getmBrand().getIsShowCheckScanTabMenu()) {
            fragments.add(new CheckScannerMainFragment());
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Position of the tab whose fragment is exactly of that class, or -1 when there is none.
     */
    public int getPositionFromFragmentClass(Class<?> fragmentClass) {
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).getClass() == fragmentClass) {
                return i;
            }
        }
        return -1;
    }

    public void resetHomeTab() {
        homeContainerFragment.resetCurrentFragment();
    }
}
