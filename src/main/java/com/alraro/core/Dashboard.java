/*
 * Runs the app's main tabbed screen: five image-button tabs swap a fragment into the id_fragment
 * container and take their icons and colours from the brand held by TransaxApp. onCreate wires the
 * views and listeners, then clicks Home in code, so the first fragment is shown through the same
 * onClick path as a user tap. onResume may then jump to a tab named in DashboardSettingBridge. A
 * local broadcast with status 1 swaps in a new brand and recolours the screen. The back key asks
 * for confirmation before releasing any card reader and finishing.
 */
package com.alraro.core;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.alraro.core.activityBridge.DashboardSettingBridge;
import com.alraro.core.fragments.AboutUsFragment;
import com.alraro.core.fragments.CheckScannerMainFragment;
import com.alraro.core.fragments.ContactUSFragment;
import com.alraro.core.fragments.Home.IdTechReader;
import com.alraro.core.fragments.Home.LoginFragment;
import com.alraro.core.fragments.Home.MagTekReader;
import com.alraro.core.fragments.Settings.SettingsFragment;
import com.alraro.core.model.BrandImpl;
import com.alraro.core.model.DeviceName;
import com.alraro.core.model.TabName;
import com.alraro.service.AppSettingService;
import com.alraro.service.BrandService;

public class Dashboard extends FragmentActivity implements View.OnClickListener
{
    public static int PERMISSION_REQUEST_RECORD_AUDIO = 1;
    public static int PERMISSION_REQUEST_WRITE_EXTERNAL = 2;
    public ImageButton tabAbout;
    public ImageButton tabContact;
    public ImageButton tabHome;
    public ImageButton tabSetting;
    public ImageButton tabScanCheck;
    private View rootView;
    private View tabLayout;
    /**
     * Id of the tab button currently shown as selected, starting as Home; it is kept so that a
     * brand update can redraw the icons for the same tab.
     */
    private int activeTab = R.id.homepage;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra reads as 0, which matches no case and is ignored; only status 1 is
            // acted on.
            int status = intent.getIntExtra("status", 0);


            switch (status)
            {
                // a brand update is available
                case 1:
                    BrandImpl brand = BrandService.getmBrand();
                    // The new brand is applied only when BrandService returns one; otherwise the
                    // current brand and colours stay as they were.
                    if (brand != null)
                    {
                        TransaxApp.setmBrand(brand);
                        prepareTab();
                        activeTab(activeTab);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TransaxApp.setCurrentRunningActivityClass(Dashboard.class);
        if (TransaxApp.getmBrand() == null)
        {
            // Recreated without a brand: onResume is not reached once finished, so restart here
            startActivity(new Intent(this, SplashScreen.class));
            finish();
            return;
        }
        // Android requires the no-title feature to be requested before setContentView, and throws
        // if content has already been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.home);

        tabAbout = (ImageButton) findViewById(R.id.aboutus);
        tabContact = (ImageButton) findViewById(R.id.contactus);
        tabHome = (ImageButton) findViewById(R.id.homepage);
        tabSetting = (ImageButton) findViewById(R.id.settings);
        tabScanCheck = (ImageButton) findViewById(R.id.scanCheck);

        rootView = findViewById(R.id.root);
        tabLayout = findViewById(R.id.tab);


        // Colours the root and the tab bar, which needs rootView and tabLayout found above and a
        // non-null brand, as the check at the start ensures.
        prepareTab();

        tabAbout.setOnClickListener(this);
        tabHome.setOnClickListener(this);
        tabContact.setOnClickListener(this);
        tabSetting.setOnClickListener(this);
        tabScanCheck.setOnClickListener(this);

        // The listeners must be attached first, because this click runs onClick, which marks Home
        // active and loads the reader or login fragment chosen in setUpHome.
        tabHome.performClick();

        // The receiver is registered only after the views exist, because onReceive calls
        // prepareTab and activeTab, which use rootView, tabLayout and the tab buttons.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new
                IntentFilter("com.brand.update.is"));

    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }


    private void changeFragmentToScanCheckWithRequestPermission()
    {
        changeFragment(new CheckScannerMainFragment());
    }

    /**
     * Replaces whatever occupies id_fragment with the given fragment, tagged by its simple class
     * name, using a fade. Every call commits a new transaction, so clicking the active tab again
     * rebuilds it from a fresh instance.
     */
    private void changeFragment(Fragment fragment)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.id_fragment);
        if (currentFragment != null)
        {
            fragmentManager.saveFragmentInstanceState(currentFragment);

        }

        fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                       .replace(R.id.id_fragment, fragment, fragment.getClass().getSimpleName())
                       .setTransitionStyle
                               (FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    /**
     * Requires TransaxApp to hold a brand, since a null brand throws here. It is called from
     * onCreate and on each brand update.
     */
    private void prepareTab()
    {
        BrandImpl brand = TransaxApp.getmBrand();

        rootView.setBackgroundColor(brand.getAppBackgroundColor());
        tabLayout.setBackgroundColor(brand.getDashBoardBgColor());

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Without a brand the screen cannot be drawn, so control returns to the splash screen;
        // otherwise a tab requested through DashboardSettingBridge is selected.
        if (TransaxApp.getmBrand() == null)
        {
            Intent i = new Intent(this, SplashScreen.class);
            startActivity(i);
            finish();
        }
        else
        {
            selectTabFromDashboardSetting();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        super.onKeyDown(keyCode, event);
        // Only the back key opens the exit confirmation; every key, back included, reports false
        // after the superclass has handled it.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            alertShow();
        }
        return false;
    }

    private void alertShow()
    {
        // OK releases any card reader and finishes through disconnect; Cancel has an empty
        // listener, so the dialog simply closes.
        new AlertDialog.Builder(this)
                .setTitle("Warning!")
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        disconnect();
                    }

                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).show();
    }

    protected void disconnect()
    {
        // Only one reader is released. The MagTek reader is checked first, and the IdTech reader
        // is released and nulled only when no MagTek reader object exists.
        if (MagTekReader.mMTSCRA != null)
        {
            if (MagTekReader.mMTSCRA.isDeviceConnected())
            {
                MagTekReader.mMTSCRA.closeDevice();
                MagTekReader.tTimer1.cancel();
            }
        }
        else if (IdTechReader.myUniMagReader != null)
        {
            IdTechReader.myUniMagReader.stopSwipeCard();
            IdTechReader.myUniMagReader.unregisterListen();
            IdTechReader.myUniMagReader.release();
            IdTechReader.myUniMagReader = null;
            IdTechReader.tTimer1.cancel();

        }

        // Both static timers are cancelled whenever they exist, whichever branch ran, before the
        // activity finishes.
        if (IdTechReader.tTimer1 != null)
            IdTechReader.tTimer1.cancel();

        if (MagTekReader.tTimer1 != null)
            MagTekReader.tTimer1.cancel();

        finish();

    }

    /**
     * Chooses the Home fragment from the saved device setting: IdTech and Magtek open their reader
     * screens, and any other value opens the login screen.
     */
    public void setUpHome()
    {
        DeviceName deviceName = AppSettingService.getInstance(getApplicationContext()).getSelectedDeviceName();


        switch (deviceName)
        {
            case IdTech:
                changeFragment(new IdTechReader());
                break;
            case Magtek:
                changeFragment(new MagTekReader());
                break;
            default:
                changeFragment(new LoginFragment());
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        Fragment f;
        int tabId = v.getId();
        if (tabId == R.id.aboutus)
        {
            activeTab(tabId);
            f = new AboutUsFragment();
            changeFragment(f);
        }
        else if (tabId == R.id.contactus)
        {
            activeTab(tabId);
            f = new ContactUSFragment();
            changeFragment(f);
        }
        else if (tabId == R.id.settings)
        {
            activeTab(tabId);
            f = new SettingsFragment();
            changeFragment(f);
        }
        else if (tabId == R.id.homepage)
        {
            activeTab(tabId);
            setUpHome();
        }
        else if (tabId == R.id.scanCheck)
        {
            activeTab(tabId);
            changeFragmentToScanCheckWithRequestPermission();
        }
    }

    private void activeTab(int id)
    {
        try
        {
            // Each tab icon is requested with a flag that is true when that tab is not the
            // selected one, so only the selected tab is asked for its selected-state image.
            this.activeTab = id;
            BrandImpl brand = TransaxApp.getmBrand();
            tabAbout.setImageBitmap(brand.getTabIcon(TabName.AboutUs, this.activeTab != R.id.aboutus));
            tabContact.setImageBitmap(brand.getTabIcon(TabName.ContactUs, this.activeTab != R.id.contactus));
            tabHome.setImageBitmap(brand.getTabIcon(TabName.Home, this.activeTab != R.id.homepage));
            tabSetting.setImageBitmap(brand.getTabIcon(TabName.Setting, this.activeTab != R.id.settings));
            tabScanCheck.setImageBitmap(brand.getTabIcon(TabName.CheckScan, this.activeTab != R.id.scanCheck));
        }
        catch (Exception e)
        {
            // Any failure, such as a missing brand, is printed and swallowed, leaving whatever
            // icons were already set in place.
            e.printStackTrace();
        }
    }

    /**
     * Turns a zero-based position in a grid filled column by column into a label: the quotient
     * picks the column letter counting from 'A', and the remainder plus one gives the row. For
     * position 5 with columnLength 4, 5 / 4 = 1 gives 'B' and 5 % 4 + 1 = 2, so the result is
     * "B2". columnLength must be positive, because zero throws ArithmeticException.
     */
    public static String getHRPosition(int position, int columnLength)
    {
        StringBuilder sb = new StringBuilder();
        char column = (char) (position / columnLength + 'A');
        int row = position % columnLength + 1;
        sb.append(column).append(String.valueOf(row));
        return sb.toString();
    }


    private void selectTabFromDashboardSetting()
    {
        // A null selection leaves the current tab alone; a tab name performs a click on its
        // button, which goes through onClick as if tapped.
        TabName name = DashboardSettingBridge.getInstance().getSelectedTabName();

        if (name != null)
        {
            switch (name)
            {
                case Home:
                    tabHome.performClick();
                    break;
                case AboutUs:
                    tabAbout.performClick();
                    break;
                case ContactUs:
                    tabContact.performClick();
                    break;
                case Setting:
                    tabSetting.performClick();
                    break;
                case CheckScan:
                    tabScanCheck.performClick();
                    break;
            }

        }
    }


}
