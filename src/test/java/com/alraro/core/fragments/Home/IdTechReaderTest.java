/*
 * Tests the IdTech card reader on the home dashboard, driven by the uniMagReader simulator. A
 * reader is attached with a profile, the dashboard is opened for DeviceName.IdTech, and a swipe's
 * bytes must reach the site as a hex payload query and then load in the web view. The profile
 * found by auto-config is written to a config file and to ProfileDatabase, and on a later set-up a
 * stored profile is used instead of the newly attached one. Also covered: the warning when no
 * reader is present, and releasing the reader on exit.
 */
package com.alraro.core.fragments.Home;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alraro.core.AppTestBase;
import com.alraro.core.R;
import com.alraro.core.model.DeviceName;
import com.alraro.core.sqlite.ProfileDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IdTechReaderTest extends AppTestBase {

    /**
     * Swipe bytes in the default charset; every character here is ASCII.
     */
    private static final byte[] CARD = "%B4111?".getBytes();

    private static StructConfigParameters profile(String model) {
        StructConfigParameters p = new StructConfigParameters();
        p.setModelNumber(model);
        return p;
    }

    /**
     * Reads the profile back as the app stores it: initialize, load, close. The loaded profile is
     * still read after closing.
     */
    private static StructConfigParameters stored() {
        ProfileDatabase db = new ProfileDatabase(RuntimeEnvironment.getApplication());
        db.initializeDB();
        db.updateProfileFromDB();
        db.closeDB();
        return db.getProfile();
    }

    @Test
    public void foundProfileIsStoredAndSwipeGoesToSiteAsHexPayload() throws Exception {
        uniMagReader.attachSimulatedReader(profile("UM-A"));
        HomeFragmentBase home = openDashboard(DeviceName.IdTech);

        // idleUntil retries the swipe until simulateSwipe reports true, which covers the time
        // before the reader is ready.
        idleUntil(() -> uniMagReader.simulateSwipe(CARD));
        idleUntil(() -> site.getRequestCount() > 0);
        // The bytes of "%B4111?" in hex are 25 42 34 31 31 31 3f. They are grouped as four bytes,
        // a space and three bytes, then wrapped in angle brackets. URL encoding turns '<' and '>'
        // into %3C and %3E and the space into '+'.
        assertEquals("/mobile/mobileswipe.aspx?payload=%3C25423431+31313f%3E", site.takeRequest().getPath());
        String url = "https://" + site.getHostName() + ":" + site.getPort() + "/mobile/mobileswipe.aspx?payload=%3C25423431+31313f%3E";
        // The web view must then load that same path on the site's host and port over https.
        idleUntil(() -> url.equals(shadowOf(home.webView).getLastLoadedUrl()));

        // A found profile is written both to this file in the app's files directory and to the
        // database.
        assertTrue(new File(home.getActivity().getFilesDir(), "idt_unimagcfg_default.xml").isFile());
        assertEquals("UM-A", stored().getModelNumber());
    }

    @Test
    public void nextSetUpConnectsWithStoredProfileWithoutSearching() throws Exception {
        ProfileDatabase db = new ProfileDatabase(RuntimeEnvironment.getApplication());
        db.initializeDB();
        // A profile is stored first while the attached reader has a different model. Still reading
        // UM-STORED afterwards shows that no search replaced it.
        db.setProfile(profile("UM-STORED"));
        db.insertResultIntoDB();
        db.closeDB();
        uniMagReader.attachSimulatedReader(profile("UM-NEW"));
        openDashboard(DeviceName.IdTech);

        idleUntil(() -> uniMagReader.simulateSwipe(CARD));
        idleUntil(() -> site.getRequestCount() > 0);
        assertEquals("UM-STORED", stored().getModelNumber());
    }

    @Test
    public void noReaderWarnsAndYesOpensSettings() throws Exception {
        HomeFragmentBase home = openDashboard(DeviceName.IdTech);
        // An array so the lambda can assign to it. The warning is recognised as a showing dialog
        // that contains TView_Info.
        Dialog[] warning = new Dialog[1];
        idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(R.id.TView_Info) != null) warning[0] = d;
            }
            return warning[0] != null;
        });
        assertEquals("Can't detect UniMag IdTech reader, please check selected device.",
                ((TextView) warning[0].findViewById(R.id.TView_Info)).getText().toString());
        warning[0].findViewById(R.id.btnYes).performClick();
        // Yes moves the pager to page 3, the page LoginTest's settings prompt also leads to.
        assertEquals(3, ((ViewPager) home.getActivity().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void exitReleasesReader() throws Exception {
        uniMagReader.attachSimulatedReader(profile("UM-A"));
        HomeFragmentBase home = openDashboard(DeviceName.IdTech);
        // Waits for the connected toast before taking the static reader, so the one captured is
        // the connected instance.
        idleUntil(() -> "<<CONNECTED>>".equals(ShadowToast.getTextOfLatestToast()));
        uniMagReader reader = IdTechReader.myUniMagReader;

        // Back asks for confirmation; the positive button exits and releases the reader.
        home.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Are you sure you want to exit?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(IdTechReader.myUniMagReader);
        // The released reader refuses to start auto-config.
        assertFalse(reader.startAutoConfig(null, true));
        assertTrue(home.getActivity().isFinishing());
    }
}
