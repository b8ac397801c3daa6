/*
 * Checks the reader spinner on the settings tab: its rows and colours, and what OK does. OK must
 * store the chosen DeviceName, return the pager to tab 0 and make home host the matching reader
 * fragment. Reopening the tab must show the stored reader, not an unconfirmed pick. A second test
 * rebuilds the fragment's view and checks that the readers are not listed twice.
 */
package com.alraro.core.fragments.Settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;
import android.widget.TextView;

import com.alraro.core.AppTestBase;
import com.alraro.core.MainActivity;
import com.alraro.core.MainTabsPagerAdapter;
import com.alraro.core.R;
import com.alraro.core.fragments.Home.IdTechReader;
import com.alraro.core.fragments.Home.LoginFragment;
import com.alraro.core.fragments.Home.MagTekReader;
import com.alraro.core.model.DeviceName;
import com.alraro.service.AppSettingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private MainActivity main;
    private Spinner spinner;

    @Test
    public void okStoresChosenReaderWhichHomeThenHostsAndTabShowsAgain() throws Exception {
        main = launch(brandXml(null));
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        spinner = (Spinner) ((MainTabsPagerAdapter) pager.getAdapter()).getItem(3).getView().findViewById(R.id.desc);
        selectTab(3);
        // With no reader stored, the spinner shows the Select Reader prompt, while the drop-down
        // rows are only the two readers.
        assertEquals("Select Reader", shown());
        TextView row = (TextView) spinner.getAdapter().getDropDownView(0, null, spinner);
        assertEquals("Magtek Reader", row.getText().toString());
        assertEquals(0xff1e3a5f, row.getCurrentTextColor());
        assertEquals("IdTech Reader", ((TextView) spinner.getAdapter().getDropDownView(1, null, spinner)).getText().toString());
        assertEquals(0xffffffff, ((ColorDrawable) spinner.getBackground()).getColor());

        assertEquals(IdTechReader.class, choose(1, DeviceName.IdTech));
        assertEquals(MagTekReader.class, choose(0, DeviceName.Magtek));

        // Selecting IdTech without pressing OK is discarded: reopening the tab shows the stored
        // Magtek again.
        spinner.setSelection(1);
        selectTab(3);
        assertEquals("Magtek Reader", shown());

        // The stored reader is cleared outside the UI, then the tab is left and reopened. It shows
        // the prompt again, so the tab rereads the setting each time it is selected.
        AppSettingService.getInstance(RuntimeEnvironment.getApplication()).setSelectedDeviceName(DeviceName.None);
        selectTab(0);
        selectTab(3);
        assertEquals("Select Reader", shown());
        // With None stored, choosing position 0 and pressing OK keeps None, and home falls back to
        // the LoginFragment.
        assertEquals(LoginFragment.class, choose(0, DeviceName.None));
    }

    @Test
    public void rebuiltViewListsEachReaderOnce() throws Exception {
        main = launch(brandXml(null));
        Fragment settings = ((MainTabsPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getItem(3);
        // Detaching and attaching rebuilds the fragment's view, so the spinner adapter is filled a
        // second time.
        main.getSupportFragmentManager().beginTransaction().detach(settings).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(settings).commitNow();
        spinner = (Spinner) settings.getView().findViewById(R.id.desc);

        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Magtek Reader", ((TextView) spinner.getAdapter().getDropDownView(0, null, spinner)).getText().toString());
    }

    /**
     * Selects the row and presses OK. It checks what AppSettingService stored and that the pager
     * went back to tab 0, then returns the class of the fragment home now hosts.
     */
    private Class<?> choose(int position, DeviceName stored) {
        spinner.setSelection(position);
        main.findViewById(R.id.ok_button).performClick();
        assertEquals(stored, AppSettingService.getInstance(main).getSelectedDeviceName());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        return homeFragment(main).getClass();
    }

    private void selectTab(int position) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).select();
        // Idling the main looper lets the work posted by the tab change run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown() {
        return ((TextView) spinner.getSelectedView()).getText().toString();
    }
}
