/*
 * Drives the main screen built from the served brand: tab order and icons, hiding the
 * check-deposit tab, applying a reloaded brand, the exit dialog on Back, the return to the splash
 * screen when no brand is set, and the About Us and Contact Us pages. The helpers read tabs, pager
 * and pages through Robolectric shadows. The expected colours are the brand file's hex values with
 * full alpha. For example, the tab strip's "#0f2540" is asserted as 0xff0f2540, and the
 * brand-update test swaps that colour to prove the value comes from the brand.
 */
package com.alraro.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alraro.core.fragments.AboutUsFragment;
import com.alraro.core.fragments.CheckScannerMainFragment;
import com.alraro.core.fragments.ContactUSFragment;
import com.alraro.core.fragments.Home.HomeContainerFragment;
import com.alraro.core.fragments.Home.MagTekReader;
import com.alraro.core.fragments.Settings.SettingsFragment;
import com.alraro.core.listener.CompleteEventListener;
import com.alraro.core.model.BrandImpl;
import com.alraro.core.model.DeviceName;
import com.alraro.core.model.TabName;
import com.alraro.service.AppSettingService;
import com.alraro.service.BrandService;
import com.magtek.mobile.android.mtlib.MTSCRA;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    private static TabLayout tabs(MainActivity main) {
        return (TabLayout) main.findViewById(R.id.tab_layout);
    }

    /**
     * The pager's adapter is expected to be MainTabsPagerAdapter, so its fragment lookups can be
     * used.
     */
    private static MainTabsPagerAdapter adapter(MainActivity main) {
        return (MainTabsPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
    }

    /**
     * Clicks the tab view that holds the custom icon view, since clicking that tab view is what
     * selects the tab.
     */
    private static void clickTab(MainActivity main, int i) {
        ((View) tabs(main).getTabAt(i).getCustomView().getParent()).performClick();
    }

    /**
     * Assumes each tab's custom view is an ImageView showing a BitmapDrawable. Any other view or
     * drawable throws a ClassCastException.
     */
    private static Bitmap icon(MainActivity main, int i) {
        return ((BitmapDrawable) ((ImageView) tabs(main).getTabAt(i).getCustomView()).getDrawable()).getBitmap();
    }

    /**
     * The first four tabs map to TabName.values() by index and are compared by identity with the
     * brand's bitmaps. The selected index gets the active icon. For example, with selected 4, all
     * four brand icons must be inactive ones. The deposit tab's icon comes from app resources, and
     * decodeResource makes a new bitmap, so it is compared by pixels with sameAs.
     */
    private static void assertTabIcons(MainActivity main, BrandImpl brand, int selected) {
        for (int i = 0; i < 4; i++) {
            assertSame(brand.getTabIcon(TabName.values()[i], i == selected), icon(main, i));
        }
        Bitmap deposit = BitmapFactory.decodeResource(main.getResources(),
                selected == 4 ? R.drawable.tab_deposit_active : R.drawable.tab_deposit);
        assertTrue(deposit.sameAs(icon(main, 4)));
    }

    /**
     * Only ACTION_DOWN is sent; it must be enough to open the exit dialog. Idling the main looper
     * afterwards runs any work the button click posted, such as finishing the activity.
     */
    private static void pressBack(MainActivity main, int button) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(exit).getMessage().toString());
        exit.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsInTabNameOrderWithBrandIconsSwappingOnTabChange() throws Exception {
        MainActivity main = launch(brandXml(null));
        Class<?>[] order = {HomeContainerFragment.class, AboutUsFragment.class, ContactUSFragment.class,
                SettingsFragment.class, CheckScannerMainFragment.class};
        for (int i = 0; i < order.length; i++) {
            // Positions 0 to 4 must hold these fragment classes in this order; assertSame on the
            // classes fails on any subclass.
            assertSame(order[i], adapter(main).getItem(i).getClass());
        }
        assertEquals(0xff0f2540, ((ColorDrawable) tabs(main).getBackground()).getColor());
        assertTabIcons(main, TransaxApp.getmBrand(), 0);

        // Selecting the last tab must move the pager and swap every icon: Home turns inactive and
        // deposit turns active.
        clickTab(main, 4);

        assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTabIcons(main, TransaxApp.getmBrand(), 4);
    }

    @Test
    public void noCheckDepositTabWhenBrandHidesIt() throws Exception {
        // Turning the brand's IsShow flag false must drop the check-deposit tab. The adapter then
        // has no position for that fragment and reports -1.
        MainActivity main = launch(brandXml(null).replace(">true</IsShow", ">false</IsShow"));

        assertEquals(4, tabs(main).getTabCount());
        assertEquals(-1, adapter(main).getPositionFromFragmentClass(CheckScannerMainFragment.class));
    }

    @Test
    public void brandUpdateBroadcastAppliesNewColoursAndTabIcons() throws Exception {
        MainActivity main = launch(brandXml(null));
        final BrandImpl old = TransaxApp.getmBrand();
        // A second response is queued on the same brand service, with the background and tab
        // colours changed, for the reload below to fetch.
        brandService.enqueue(new MockResponse().setBody(brandXml(null)
                .replace("#1e3a5f", "#204060").replace("#0f2540", "#102030")));

        BrandService.loadBrand(main, new CompleteEventListener<BrandImpl>());
        // Waits until TransaxApp holds a new brand object. The check is by identity, so even
        // identical content would end the wait once the reload finishes.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TransaxApp.getmBrand() != old;
            }
        });

        // The running activity must show both new colours and the new brand's icons without being
        // restarted.
        assertEquals(0xff204060, ((ColorDrawable) main.findViewById(R.id.root).getBackground()).getColor());
        assertEquals(0xff102030, ((ColorDrawable) tabs(main).getBackground()).getColor());
        assertTabIcons(main, TransaxApp.getmBrand(), 0);
    }

    @Test
    public void backAsksBeforeExitCancelStaysOkReleasesReaderAndCloses() throws Exception {
        // The Magtek choice, the RECORD_AUDIO permission and the simulated reader all have to be
        // in place before launch, since loading the dashboard is what opens the reader.
        AppSettingService.getInstance(RuntimeEnvironment.getApplication()).setSelectedDeviceName(DeviceName.Magtek);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MTSCRA.attachSimulatedReader();
        MainActivity main = launch(brandXml(null));
        WebView web = (WebView) main.findViewById(R.id.webview);
        // Page-load callbacks are turned on before loadUrl, so the web view client sees the
        // dashboard load finish.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(TransaxApp.getmBrand().getDashboardUrl());
        shadowOf(Looper.getMainLooper()).idle();
        MTSCRA reader = MagTekReader.mMTSCRA;
        assertTrue(reader.isDeviceConnected());

        // Cancel must leave the activity open and the reader still connected.
        pressBack(main, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        assertTrue(reader.isDeviceConnected());

        // OK must finish the activity and disconnect the reader.
        pressBack(main, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertFalse(reader.isDeviceConnected());
    }

    @Test
    public void noBrandGoesBackToSplashScreenAlsoWhenRecreated() throws Exception {
        MainActivity main = launch(brandXml(null));
        Bundle state = new Bundle();
        // The state is saved while a brand still exists; the brand is cleared afterwards, so
        // resume and the recreations below all run with no brand.
        mainController.pause().saveInstanceState(state);
        TransaxApp.setmBrand(null);

        mainController.resume();

        assertEquals(SplashScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // MainActivity and Dashboard are each rebuilt from the saved state. Both must send the
        // user to SplashScreen and finish instead of building their screens.
        for (Class<? extends Activity> activity : Arrays.asList(MainActivity.class, Dashboard.class)) {
            Activity recreated = Robolectric.buildActivity(activity).create(state).get();
            assertEquals(SplashScreen.class.getName(), shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());
            assertTrue(recreated.isFinishing());
        }
    }

    /**
     * Clicks the tab first so its fragment's view exists, then checks the heading and body text.
     * It also checks that both texts use the brand's text colour and that the logo is the brand's
     * own bitmap, compared by identity. Returns the page for further checks.
     */
    private static View page(MainActivity main, int tab, String title, int textId, String text) {
        clickTab(main, tab);
        View page = adapter(main).getItem(tab).getView();
        TextView heading = (TextView) page.findViewById(R.id.heading);
        TextView body = (TextView) page.findViewById(textId);
        assertEquals(title, heading.getText().toString());
        assertEquals(text, body.getText().toString());
        assertEquals(0xffe0e0e0, heading.getCurrentTextColor());
        assertEquals(0xffe0e0e0, body.getCurrentTextColor());
        assertSame(TransaxApp.getmBrand().getAppLogo(),
                ((BitmapDrawable) ((ImageView) page.findViewById(R.id.logo)).getDrawable()).getBitmap());
        return page;
    }

    /**
     * The link colour is read from the default state of the view's link colour list.
     */
    private static void assertShown(View page, int id, String text) {
        TextView view = (TextView) page.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(text, view.getText().toString());
        assertEquals(0xffffd54f, view.getLinkTextColors().getDefaultColor());
    }

    @Test
    public void aboutUsAndContactUsTabsShowTheBrand() throws Exception {
        // Every "#ffffff" in the brand file becomes "#e0e0e0", so the 0xffe0e0e0 text colour
        // checked in page() can only come from the brand.
        MainActivity main = launch(brandXml(null).replace("#ffffff", "#e0e0e0"));
        String contact = "Bank Example\n1 Main Street, Springfield\nOpen Monday to Friday, 9 to 5.";

        View about = page(main, 1, "About Us", R.id.aboutUsText, "Bank Example serves its members with "
                + "checking, savings and loans.\nSwipe a card or deposit a check from this app.");
        // The About Us page also shows the contact text, not just the Contact Us page.
        assertEquals(contact, ((TextView) about.findViewById(R.id.contactUsText)).getText().toString());
        View contactUs = page(main, 2, "Contact Us", R.id.desc, contact);
        assertEquals(0xffffd54f, ((TextView) contactUs.findViewById(R.id.desc)).getLinkTextColors().getDefaultColor());
        for (View page : new View[]{about, contactUs}) {
            assertShown(page, R.id.phone, "+1 555 0100");
            assertShown(page, R.id.email, "support@bank.example");
        }
    }

    @Test
    public void phoneAndEmailHiddenWhenBrandGivesNone() throws Exception {
        // The regex removes the MobilePhone and MobileEmail elements, so the brand gives neither
        // value.
        MainActivity main = launch(brandXml(null).replaceAll("<Mobile(Phone|Email)>[^<]*</Mobile(Phone|Email)>", ""));

        // Tabs 1 and 2 are About Us and Contact Us; on both pages the phone and email views must
        // be GONE rather than shown empty.
        for (int tab = 1; tab <= 2; tab++) {
            View page = adapter(main).getItem(tab).getView();
            assertEquals(View.GONE, page.findViewById(R.id.phone).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.email).getVisibility());
        }
    }
}
