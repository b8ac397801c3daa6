package com.alraro.core;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alraro.core.activityBridge.DashboardSettingBridge;
import com.alraro.core.configuration.GlobalConfiguration;
import com.alraro.core.fragments.Home.HomeFragmentBase;
import com.alraro.core.fragments.Home.IdTechReader;
import com.alraro.core.fragments.Home.MagTekReader;
import com.alraro.core.model.DeviceName;
import com.alraro.service.AppSettingService;
import com.alraro.core.utils.MobileSwipe;
import com.magtek.mobile.android.mtlib.MTSCRA;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import IDTech.MSR.uniMag.uniMagReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host around the app: the brand web service (stubs/brand.xml through MockWebServer),
 * the brand's site (MockWebServer over TLS with a certificate the run trusts) and the launcher.
 * The app keeps process-wide state in statics, which a test run shares, so each test ends by
 * resetting it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MockWebServer brandService;
    protected MockWebServer site;
    protected ActivityController<MainActivity> mainController;

    /** The brand data file with the site's URL replaced, when one is given. */
    protected static String brandXml(String siteUrl) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("stubs/brand.xml")), StandardCharsets.UTF_8);
        return siteUrl == null ? xml : xml.replaceFirst("<URL>[^<]*</URL>", "<URL>" + siteUrl + "</URL>");
    }

    /** Serves the brand and points the app's setting at it. */
    protected void serveBrand(String xml) throws Exception {
        brandService = new MockWebServer();
        brandService.enqueue(new MockResponse().setBody(xml));
        brandService.start();
        GlobalConfiguration.webServiceBaseUrl = "http://localhost:" + brandService.getPort();
    }

    /** Starts the brand's site over TLS; the brand's URL then names it. */
    protected String startSite() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").build();
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        site = new MockWebServer();
        site.useHttps(server.sslSocketFactory(), false);
        site.start(InetAddress.getByName("localhost"), 0);
        return "localhost:" + site.getPort();
    }

    /** Launches the app from its launcher with the brand served, as the start does. */
    protected MainActivity launch(String xml) throws Exception {
        serveBrand(xml);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(splash).getNextStartedActivity();
                return next[0] != null;
            }
        });
        mainController = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        return mainController.get();
    }

    /** The fragment the Home tab hosts. */
    protected static HomeFragmentBase homeFragment(MainActivity main) {
        return (HomeFragmentBase) main.getHomeContainerFragment().getChildFragmentManager()
                .findFragmentById(R.id.container_framelayout);
    }

    /**
     * Launches with the card reader chosen and the site served (one answer queued), grants
     * RECORD_AUDIO and loads Dashboard.aspx in the Home web view; returns the Home fragment.
     */
    protected HomeFragmentBase openDashboard(DeviceName device) throws Exception {
        String siteUrl = startSite();
        site.enqueue(new MockResponse().setBody("ok"));
        AppSettingService.getInstance(RuntimeEnvironment.getApplication()).setSelectedDeviceName(device);
        MainActivity main = launch(brandXml(siteUrl));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebView webView = (WebView) main.findViewById(R.id.webview);
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(TransaxApp.getmBrand().getDashboardUrl());
        return homeFragment(main);
    }

    /** Runs the main looper, its clock following, letting background work finish, until the condition holds. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertNotNull("timed out", null);
    }

    @After
    public void resetProcessState() throws Exception {
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        for (MockWebServer server : new MockWebServer[]{brandService, site}) {
            if (server != null) {
                server.shutdown();
            }
        }
        uniMagReader.detachSimulatedReader();
        MTSCRA.detachSimulatedReader();
        IdTechReader.myUniMagReader = null;
        MagTekReader.mMTSCRA = null;
        TransaxApp.setmBrand(null);
        TransaxApp.setCurrentRunningActivityClass(null);
        MobileSwipe.isFirst = false;
        Field loggedIn = HomeFragmentBase.class.getDeclaredField("LoggedIn");
        loggedIn.setAccessible(true);
        loggedIn.set(null, false);
        DashboardSettingBridge.getInstance().getDefaultWebViewUrl();
        DashboardSettingBridge.getInstance().getSelectedTabName();
        DashboardSettingBridge.getInstance().getWebViewState();
    }
}
