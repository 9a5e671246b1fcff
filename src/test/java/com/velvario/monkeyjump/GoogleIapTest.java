/*
 * Drives a GoogleIap activity through the stub billing client under Robolectric and checks the
 * messages it logs for the game. Each call queues replies on the main looper, and sent() runs
 * them, gathers the new log lines and clears the log, so each assertion sees only what the
 * preceding calls produced. The static BillingClient.paid flag decides whether a purchase
 * succeeds.
 */
package com.velvario.monkeyjump;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleIapTest {
    /**
     * JUnit creates a new test object for every test, so each test gets a freshly set-up activity.
     */
    private final GoogleIap iap = Robolectric.buildActivity(GoogleIap.class).setup().get();

    /**
     * Keeps only GoogleIap log messages that start with Unity, drops their first 29 characters and
     * joins the rest, each followed by a space; an empty string means nothing was sent.
     */
    private String sent() {
        shadowOf(Looper.getMainLooper()).idle();
        String sent = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleIap"))
            if (item.msg.startsWith("Unity")) sent += item.msg.substring(29) + " ";
        ShadowLog.clear();
        return sent;
    }

    @Test
    public void theGameGetsWhatTheExampleShows() {
        new UnityHostExample().play();
        assertEquals("State.0 State.1 Buy.-1.1.0 ", sent());
    }

    @Test
    public void instancesPaidPurchaseIsAcknowledgedRestoredAndConsumedThenBillingCloses() {
        assertSame(iap, GoogleIap.instance());
        iap.InitProduceList("gem");
        iap.InitBilling("");
        assertEquals("State.0 State.1 ", sent());
        // paid is static and read when the flow is launched, so turning it off right after
        // BuyProduct leaves the rest of the test unpaid.
        BillingClient.paid = true;
        iap.BuyProduct("gem");
        BillingClient.paid = false;
        String bought = sent();
        assertTrue(bought.matches("State.0 Buy.gem.0.\\d+ State.1 "));
        iap.consumeAsync("gem", "0");
        assertEquals("Consume.-1.0.-1 ", sent());
        // After onResume, the earlier purchase message is sent again ahead of the consume reply.
        iap.onResume();
        iap.consumeAsync("gem", "0");
        assertEquals(bought + "Consume.-1.0.-1 ", sent());
        iap.onResume();
        // Only with 1 as the second argument does the consume reply name the product, gem with
        // code 0 and a number.
        iap.consumeAsync("gem", "1");
        assertTrue(sent().matches(bought + "Consume.gem.0.\\d+ "));
        iap.onResume();
        // Once consumed, the purchase is no longer reported on resume.
        assertEquals("State.0 State.1 ", sent());
        iap.onDestroy();
        // After onDestroy, a purchase attempt reports -1 where the paid one reported the product.
        iap.BuyProduct("gem");
        assertEquals("Buy.-1.-1.0 ", sent());
    }

    @Test
    @Config(qualifiers = "fr")
    public void debuggableOnlyWithTheFlagAndLanguageOfTheLocale() {
        // The flags are edited on the activity's ApplicationInfo directly, so isApkDebugable has
        // to read them at call time to pass.
        iap.getApplicationInfo().flags = 0;
        assertFalse(iap.isApkDebugable());
        iap.getApplicationInfo().flags = ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(iap.isApkDebugable());
        // The fr qualifier in @Config sets the locale, and getLanguage is expected to return its
        // language code.
        assertEquals("fr", GoogleIap.getLanguage(iap));
    }
}
