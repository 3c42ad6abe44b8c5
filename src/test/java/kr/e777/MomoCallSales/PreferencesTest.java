/*
 * Checks that the preferences return the account, agreement flag and token exactly as set. It also
 * checks that the favourite counter moves by one per call, following the sign of the value rather
 * than its size.
 */
package kr.e777.MomoCallSales;

import static org.junit.Assert.*;

import org.junit.Test;

/** The app's preferences, and the favourite counter that never goes below 0. */
public class PreferencesTest extends AppTestBase {

    @Test
    public void storesAccountAndAgreement() {
        pref.setSaveAccount(true);
        pref.setAccountID("kim");
        pref.setAuthority(true);
        pref.setUserToken("abc");
        assertTrue(pref.getSaveAccount());
        assertEquals("kim", pref.getAccountID());
        assertTrue(pref.isAuthority());
        assertEquals("abc", pref.getUserToken());
    }

    @Test
    public void favouriteCounterCountsBySignAndStopsAtZero() {
        pref.setSharedPreferences("FAV", 0);
        pref.setSharedFravoritePreferences("FAV", 5);
        pref.setSharedFravoritePreferences("FAV", 1);
        // Starting from 0, the calls with 5 and 1 each add only one, so the count is 2, not 6.
        assertEquals(2, pref.getSharedPreferences("FAV", -1));
        pref.setSharedFravoritePreferences("FAV", 0);
        pref.setSharedFravoritePreferences("FAV", -3);
        pref.setSharedFravoritePreferences("FAV", -3);
        assertEquals(0, pref.getSharedPreferences("FAV", -1));
    }
}
