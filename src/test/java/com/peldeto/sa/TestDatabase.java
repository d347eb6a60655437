package com.peldeto.sa;

import java.lang.reflect.Field;

/**
 * DatabaseManager is a process-wide singleton: under Robolectric it would carry one test's database
 * (and its CGU consent) into the next test. Tests that use it forget it before and after.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static void forget() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
