package com.alraro.core.sqlite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import IDTech.MSR.XMLManager.StructConfigParameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileDatabaseTest {

    @Test
    public void holdsOnlyTheNewestProfileAndReadsItBackWhole() {
        ProfileDatabase db = open();
        assertFalse(db.getIsUseAutoConfigProfile());
        assertFalse(db.updateProfileFromDB());
        for (String model : new String[]{"OLD", "NEW"}) {
            StructConfigParameters p = new StructConfigParameters();
            p.setModelNumber(model);
            p.setFrequenceOutput(44100);
            p.setLowThreshold((short) -200);
            p.setPowerupWhenSwipe((byte) 2);
            db.setProfile(p);
            db.insertResultIntoDB();
        }
        db.closeDB();

        db = open();
        assertTrue(db.getIsUseAutoConfigProfile());
        assertTrue(db.updateProfileFromDB());
        StructConfigParameters p = db.getProfile();
        assertEquals("NEW", p.getModelNumber());
        assertEquals(44100, p.getFrequenceOutput());
        assertEquals(-200, p.getLowThreshold());
        assertEquals(2, p.getPowerupWhenSwipe());
    }

    private static ProfileDatabase open() {
        ProfileDatabase db = new ProfileDatabase(RuntimeEnvironment.getApplication());
        db.initializeDB();
        return db;
    }
}
