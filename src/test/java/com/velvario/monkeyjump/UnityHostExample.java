/*
 * Plays one short session against the stub store, running queued main-looper tasks after each call
 * so its replies arrive before the next call. GoogleIapTest reruns it and expects State.0 State.1
 * Buy.-1.1.0.
 */
package com.velvario.monkeyjump;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Android launches GoogleIap, then the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void play() {
        Robolectric.buildActivity(GoogleIap.class).setup();
        GoogleIap iap = GoogleIap.instance();
        iap.InitBilling("");
        idle();
        iap.InitProduceList("coins_100#no_ads");
        idle();
        iap.BuyProduct("coins_100");
        idle();
        // A product that was never listed, to show what the game gets for it.
        iap.BuyProduct("unlisted");
        idle();
        // No idle follows, so this reply runs only when the caller next drains the looper.
        iap.consumeAsync("coins_100", "1");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
