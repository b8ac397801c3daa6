/*
 * Exercises the MagTek dashboard against the simulated MTSCRA reader. A swipe must reach the site
 * as a hex payload and then load in the home web view. A missing reader must warn, then connect
 * once one is attached later. Leaving the app through the back-button dialog must release the
 * reader. Whether the simulated reader is attached before or after openDashboard decides which
 * path runs.
 */
package com.alraro.core.fragments.Home;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import com.alraro.core.AppTestBase;
import com.alraro.core.model.DeviceName;
import com.magtek.mobile.android.mtlib.MTSCRA;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MagTekReaderTest extends AppTestBase {

    /**
     * The eight swiped bytes become two four-byte hex groups, 0aff0001 and 02030405, joined by a
     * space sent as + and wrapped in angle brackets sent as %3C and %3E.
     */
    private static final String PAYLOAD = "/mobile/mobileswipe.aspx?payload=%3C0aff0001+02030405%3E";

    @Test
    public void swipeGoesToSiteAsHexPayloadInGroupsOfFourBytes() throws Exception {
        MTSCRA.attachSimulatedReader();
        HomeFragmentBase home = openDashboard(DeviceName.Magtek);
        assertTrue(home instanceof MagTekReader);

        idleUntil(() -> MTSCRA.simulateSwipe(new byte[]{0x0a, (byte) 0xff, 0, 1, 2, 3, 4, 5}));
        idleUntil(() -> site.getRequestCount() > 0);
        assertEquals(PAYLOAD, site.takeRequest().getPath());
        String url = "https://" + site.getHostName() + ":" + site.getPort() + PAYLOAD;
        idleUntil(() -> url.equals(shadowOf(home.webView).getLastLoadedUrl()));
    }

    @Test
    public void noReaderWarnsThenReaderPluggedInLaterConnects() throws Exception {
        openDashboard(DeviceName.Magtek);
        idleUntil(() -> "Can't detect MagTek reader, please check selected device.".equals(ShadowToast.getTextOfLatestToast()));
        MTSCRA.attachSimulatedReader();
        idleUntil(() -> "<<CONNECTED>>".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void exitReleasesReader() throws Exception {
        MTSCRA.attachSimulatedReader();
        HomeFragmentBase home = openDashboard(DeviceName.Magtek);
        idleUntil(() -> MagTekReader.mMTSCRA != null && MagTekReader.mMTSCRA.isDeviceConnected());
        // Kept in a local variable so the same reader can still be checked after the activity is
        // destroyed.
        MTSCRA reader = MagTekReader.mMTSCRA;

        home.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getActivity().isFinishing());
        mainController.pause().stop().destroy();
        mainController = null;

        assertFalse(reader.isDeviceConnected());
        // The swipe must report false, so it reached no reader.
        assertFalse(MTSCRA.simulateSwipe(new byte[]{1}));
    }
}
