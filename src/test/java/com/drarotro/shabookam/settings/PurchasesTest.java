/*
 * Walks from the home screen to the purchase screen through settings row 1, then presses each of
 * the three upgrade buttons in turn. Afterwards the license label, the buttons' visibility and
 * every Session license check must be unchanged, with only the free check true.
 */
package com.drarotro.shabookam.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.InAppPurchasesActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SettingsActivity;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.storage.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Purchases go through the billing client, which answers unpaid: every licence stays closed. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    @Test
    public void aPurchaseAttemptLeavesTheLicencesClosed() throws Exception {
        MainActivity home = AppHost.home();
        Session session = (Session) home.getApplication();
        // The home screen's purchase-history restore found nothing to restore.
        assertEquals(Collections.singleton("license free"), SharedPreferencesManager.getInstance(home).getLicense());

        // Reuses SettingsTest's drawer and row helpers, where position 1 is the purchases row.
        SettingsActivity settings = SettingsTest.open(home);
        SettingsTest.row(settings, 1).performClick();
        InAppPurchasesActivity purchases = AppHost.followTo(settings, InAppPurchasesActivity.class);
        TextView current = purchases.findViewById(R.id.current_license);
        assertEquals(purchases.getString(R.string.no_purchased_products), current.getText().toString());
        for (int button : new int[]{R.id.upgradeMic, R.id.upgradeAdv, R.id.upgradeTheme}) {
            // With a condition that never holds, waitFor serves as a plain 300 ms pause. Pausing
            // before and after each click gives the billing callbacks time to run.
            AppHost.waitFor(() -> false, 300);
            purchases.findViewById(button).performClick();
            AppHost.waitFor(() -> false, 300);
            // A button that stayed visible means no purchase was recorded that would hide it.
            assertEquals(View.VISIBLE, purchases.findViewById(button).getVisibility());
        }

        // The license label is read again after all three attempts, so a late callback that
        // changed it would show here.
        assertEquals(purchases.getString(R.string.no_purchased_products), current.getText().toString());
        assertFalse(session.hasLicenseMIC());
        assertFalse(session.hasLicenseADV());
        assertFalse(session.hasLicenseTHEME());
        assertFalse(session.hasLicensePREMIUM());
        assertTrue(session.hasLicenseFREE());
    }
}
