/*
 * Hosts the app's main tab screen: a TabLayout bound to a non-swipeable MainTabsViewPager whose
 * pages come from MainTabsPagerAdapter. The brand held in TransaxApp colours the background and
 * tab bar and supplies each tab's active and inactive icon; when it is missing, onCreate and
 * onResume hand off to SplashScreen. A local broadcast can swap in a new brand, after which
 * colours and icons are redrawn. On every resume the tab named by DashboardSettingBridge is
 * selected, and public handle methods let other screens switch tabs. The back key asks before
 * disconnecting any card reader and finishing.
 */
package com.alraro.core;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.alraro.core.activityBridge.DashboardSettingBridge;
import com.alraro.core.fragments.AboutUsFragment;
import com.alraro.core.fragments.CheckScannerMainFragment;
import com.alraro.core.fragments.ContactUSFragment;
import com.alraro.core.fragments.Home.HomeContainerFragment;
import com.alraro.core.fragments.Home.IdTechReader;
import com.alraro.core.fragments.Home.MagTekReader;
import com.alraro.core.fragments.Settings.SettingsFragment;
import com.alraro.core.model.BrandImpl;
import com.alraro.core.model.TabName;
import com.alraro.service.BrandService;

public class MainActivity extends AppCompatActivity {

    private View rootView;
    private TabLayout tabLayout;
    /**
     * Touch swipes are ignored by MainTabsViewPager, so tabs change only through the tab bar or
     * setCurrentItem calls made in this class.
     */
    private MainTabsViewPager viewPager;
    private MainTabsPagerAdapter mainTabsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before the brand check, so the app-wide class points at this activity even when
        // it immediately hands off to the splash screen.
        TransaxApp.setCurrentRunningActivityClass(MainActivity.class);
        if(TransaxApp.getmBrand() == null){
            // Recreated without a brand: onResume is not reached once finished, so restart here.
            startActivity(new Intent(this, SplashScreen.class));
            finish();
            return;
        }
        setContentView(R.layout.main);

        this.rootView = findViewById(R.id.root);
        this.tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        this.viewPager = (MainTabsViewPager) findViewById(R.id.pager);

        mainTabsPagerAdapter = new MainTabsPagerAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(mainTabsPagerAdapter);
        // Setting the off-screen limit to the page count keeps every tab's fragment alive, so
        // switching tabs never destroys a page or its state.
        viewPager.setOffscreenPageLimit(mainTabsPagerAdapter.getCount());

        // setupWithViewPager creates one tab per adapter page; initializeTabIcons relies on this
        // to find a tab at every index it loops over.
        tabLayout.setupWithViewPager(viewPager);

        initializeViewContent();
        initializeTabIcons();

        // Goes through MainTabsViewPager.setCurrentItem, which jumps without animation and calls
        // onTabSelected on the first page's fragment if it implements MainTabViewEventListener.
        viewPager.setCurrentItem(0); // Select the first tab

        // Registered only after the views exist because the receiver redraws tabLayout; it is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.brand.update.is"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainTab", "onResume");
        //If mBrand is null, restart from the SplashScreen
        if(TransaxApp.getmBrand() == null){
            Log.d("MainTab", "Restart SplashScreen");
            Intent intent = new Intent(this, SplashScreen.class);
            startActivity(intent);
            finish();
        }else{
            // Runs on every resume, so a tab chosen elsewhere while this activity was paused is
            // shown on return.
            selectTabFromDashboardSetting();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Only status 1 does anything; a missing "status" extra reads as 0 and is ignored. A null
     * brand from the service keeps the current one. The colours and the tab icons are reapplied.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int status = intent.getIntExtra("status",0);
            //On status 1, update the brand
            if(status == 1){
                BrandImpl newBrand = BrandService.getmBrand();
                if(newBrand != null){
                    TransaxApp.setmBrand(newBrand);
                    initializeViewContent();
                    // Every tab icon is redrawn from the new brand, drawn active only at the
                    // currently selected position.
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        setTabState(tabLayout.getTabAt(i).getCustomView(), i == tabLayout.getSelectedTabPosition());
                    }
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        super.onKeyDown(keyCode, event);
        // The back key only opens a confirmation dialog; its OK button runs disconnectDevice,
        // which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitAlert();
        }
        return false;
    }

    private void initializeViewContent(){
        // Failures while reading the brand colours are only printed, so the views keep whatever
        // colours they had.
        try {
            BrandImpl brand = TransaxApp.getmBrand();
            rootView.setBackgroundColor(brand.getAppBackgroundColor());
            tabLayout.setBackgroundColor(brand.getDashBoardBgColor());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initializeTabIcons(){
        if(tabLayout != null && mainTabsPagerAdapter != null){
            tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);

            for(int i = 0; i < mainTabsPagerAdapter.getCount(); i++){
                Fragment fragment = mainTabsPagerAdapter.getItem(i);

                // A fresh maintab layout is inflated per tab, but only its icon ImageView becomes
                // the tab's custom view.
                View mainTab = getLayoutInflater().inflate(R.layout.maintab, null);
                ImageView imageView =(ImageView) mainTab.findViewById(R.id.icon);
                // The fragment class stored as the tag is how setTabState later finds which brand
                // icon to draw, so the tag must stay a Class.
                imageView.setTag(fragment.getClass());
                // Index 0 starts active because onCreate selects the first tab.
                if(i == 0)
                    setTabState(mainTab, true);
                else
                    setTabState(mainTab, false);

                tabLayout.getTabAt(i).setCustomView(imageView);
            }

            // ViewPagerOnTabSelectedListener still moves the pager when a tab is tapped; the
            // overrides only add the swap between active and inactive icons.
            tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    super.onTabSelected(tab);
                    setTabState(tab.getCustomView(), true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    super.onTabUnselected(tab);
                    setTabState(tab.getCustomView(), false);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    super.onTabReselected(tab);
                }
            });
        }
    }

    private void setTabState(View tabView, boolean isActive){
        // A tab without a custom view is skipped.
        if(tabView != null){
            ImageView imageView =(ImageView) tabView.findViewById(R.id.icon);
            Bitmap bitmap = getTabIconFromFragmentClass((Class)imageView.getTag(), isActive);
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Maps a tab's fragment class to its brand icon; a class not listed here returns null, which
     * leaves the ImageView with no image.
     */
    private Bitmap getTabIconFromFragmentClass(Class fragmentClass, boolean isActive){
        BrandImpl brand = TransaxApp.getmBrand();
        Bitmap bitmap = null;

        if(fragmentClass == HomeContainerFragment.class){
            bitmap = brand.getTabIcon(TabName.Home, isActive);
        }else if(fragmentClass == AboutUsFragment.class){
            bitmap = brand.getTabIcon(TabName.AboutUs, isActive);
        }else if(fragmentClass == ContactUSFragment.class){
            bitmap = brand.getTabIcon(TabName.ContactUs, isActive);
        }else if(fragmentClass == SettingsFragment.class){
            bitmap = brand.getTabIcon(TabName.Setting, isActive);
        }else if(fragmentClass == CheckScannerMainFragment.class){
            bitmap = brand.getTabIcon(TabName.CheckScan, isActive);
            // No brand tag carries this tab's icons, so the placeholders stand in for them.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), isActive ? R.drawable.tab_deposit_active : R.drawable.tab_deposit);
            }
        }

        return bitmap;
    }

    /**
     * Cancel has an empty listener, so the dialog just closes and the activity stays open.
     */
    private void showExitAlert(){
        new AlertDialog.Builder(this)
                .setTitle("Warning!")
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        disconnectDevice();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
    }

    /**
     * At most one reader branch runs: MagTek is checked first, and the IdTech reader is stopped,
     * released and its static reference cleared only when no MagTek instance exists.
     */
    protected void disconnectDevice(){
        if(MagTekReader.mMTSCRA != null){

            if(MagTekReader.mMTSCRA.isDeviceConnected()){
                MagTekReader.mMTSCRA.closeDevice();
                MagTekReader.tTimer1.cancel();
            }

        }else if(IdTechReader.myUniMagReader != null){

            IdTechReader.myUniMagReader.stopSwipeCard();
            IdTechReader.myUniMagReader.unregisterListen();
            IdTechReader.myUniMagReader.release();
            IdTechReader.myUniMagReader = null;
            IdTechReader.tTimer1.cancel();
        }

        // Both reader timers are cancelled whenever they exist, whichever branch above ran.
        if (IdTechReader.tTimer1 != null){
            IdTechReader.tTimer1.cancel();
        }
        if (MagTekReader.tTimer1 != null){
            MagTekReader.tTimer1.cancel();
        }
        // Finishing happens whether or not any reader was connected.
        this.finish();
    }

    private void selectTabFromDashboardSetting(){
        TabName selectedTabName = DashboardSettingBridge.getInstance().getSelectedTabName();
        Log.d("Home", "selectTabFromDashboardSetting" + selectedTabName);
        // A null tab name leaves the current tab as it is.
        if(selectedTabName != null){
            switch (selectedTabName) {
                case Home:
                    selectTabFromFragmentClass(HomeContainerFragment.class);
                    // A link handed over by HandleAppLinkActivity waits in DashboardSettingBridge.
                    getHomeContainerFragment().loadWebViewFromSettingUrl();
                    break;
                case AboutUs:
                    selectTabFromFragmentClass(AboutUsFragment.class);
                    break;
                case ContactUs:
                    selectTabFromFragmentClass(ContactUSFragment.class);
                    break;
                case Setting:
                    selectTabFromFragmentClass(SettingsFragment.class);
                    break;
                case CheckScan:
                    selectTabFromFragmentClass(CheckScannerMainFragment.class);
                    break;
            }
        }
    }

    private void selectTabFromFragmentClass(Class fragmentClass){
        if(mainTabsPagerAdapter != null && viewPager != null){
            // Only a non-negative index from the adapter changes the page; any other result leaves
            // the current tab selected.
            int index = mainTabsPagerAdapter.getPositionFromFragmentClass(fragmentClass);
            if(index > -1){
                viewPager.setCurrentItem(index);
            }
        }
    }

    public void handleDeviceSetting(){
        // The adapter's home tab is reset before switching to it.
        mainTabsPagerAdapter.resetHomeTab();
        selectTabFromFragmentClass(HomeContainerFragment.class);
    }

    public void handleNoDeviceSelected(){
        selectTabFromFragmentClass(SettingsFragment.class);
    }

    public void handleSubmittedDepositCheck(){
        selectTabFromFragmentClass(HomeContainerFragment.class);
        // The home fragment is looked up by position after switching, so it reloads its web view
        // from the setting URL.
        int position = mainTabsPagerAdapter.getPositionFromFragmentClass(HomeContainerFragment.class);
        Fragment mfragment = mainTabsPagerAdapter.getItem(position);
        if(mfragment != null){
            HomeContainerFragment homeFragment = (HomeContainerFragment) mfragment;
            homeFragment.loadWebViewFromSettingUrl();
        }
    }

    public void handleUnauthorizedOnDepositCheck(){
        selectTabFromFragmentClass(HomeContainerFragment.class);
    }

    public HomeContainerFragment getHomeContainerFragment(){
        int position = mainTabsPagerAdapter.getPositionFromFragmentClass(HomeContainerFragment.class);
        // The adapter's page at this position is cast to HomeContainerFragment without an
        // instanceof check.
        return (HomeContainerFragment) mainTabsPagerAdapter.getItem(position);
    }
}
