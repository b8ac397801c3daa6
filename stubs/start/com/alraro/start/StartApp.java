package com.alraro.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alraro.core.R;
import com.alraro.core.configuration.GlobalConfiguration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host for the app. It serves the brand from stubs/brand.xml through
 * MockWebServer on this machine, points webServiceBaseUrl at it, launches the app from its
 * launcher under Robolectric (TransaxApp, SplashScreen, then MainActivity) and prints what the
 * main screen shows: the activity, its tabs and, tab by tab, its visible texts.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        public void start() throws Exception {
            MockWebServer brandService = new MockWebServer();
            brandService.enqueue(new MockResponse().setBody(
                    new String(Files.readAllBytes(Paths.get("stubs/brand.xml")), StandardCharsets.UTF_8)));
            brandService.start();
            GlobalConfiguration.webServiceBaseUrl = "http://" + brandService.getHostName() + ":" + brandService.getPort();

            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
            Activity splash = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
            System.out.println("Launched " + splash.getClass().getSimpleName());

            Intent next = null;
            for (int i = 0; i < 200 && next == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(splash).getNextStartedActivity();
            }
            if (next == null) {
                throw new AssertionError(splash.getClass().getSimpleName() + " opened nothing");
            }
            Activity main = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Main screen: " + main.getClass().getSimpleName()
                    + ", served by " + brandService.takeRequest().getPath());

            TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
            ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
            int background = ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.root).getBackground()).getColor();
            System.out.println(String.format("Background: #%06x, tabs: %d", background & 0xffffff, tabs.getTabCount()));
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.getTabAt(i).select();
                shadowOf(Looper.getMainLooper()).idle();
                Object page = tabs.getTabAt(i).getCustomView().getTag();
                System.out.println("Tab " + (i + 1) + ": " + ((Class) page).getSimpleName());
                printShown(pageView(pager, i), "    ");
            }
            brandService.shutdown();
        }

        private static View pageView(ViewPager pager, int position) {
            android.support.v4.app.FragmentStatePagerAdapter adapter =
                    (android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter();
            return adapter.getItem(position).getView();
        }

        private static void printShown(View view, String indent) {
            if (view == null || view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof WebView && ((WebView) view).getUrl() != null) {
                System.out.println(indent + "[web page] " + ((WebView) view).getUrl());
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printShown(((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }
    }
}
