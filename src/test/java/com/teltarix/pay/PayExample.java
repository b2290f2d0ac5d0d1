/*
 * Runs a payment the way the game would: it registers a receiver for its own callback action,
 * starts WxPayActivity with an order intent, and then runs the main looper so that any result
 * broadcast can be printed.
 */
package com.teltarix.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.teltarix.pay.activity.WxPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game's part: starts the pay module with an order and prints the result it hears back. */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void pay() {
        Application game = RuntimeEnvironment.getApplication();
        // The receiver's action must equal the "callback" extra below, or the result never reaches
        // it.
        game.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // A result with no RESULT_CODE prints as 0.
                System.out.println("RESULT_CODE=" + result.getIntExtra("RESULT_CODE", 0)
                        + " RESULT_DESC=" + result.getStringExtra("RESULT_DESC"));
            }
        }, new IntentFilter("com.game.PAY_RESULT"), Context.RECEIVER_EXPORTED);

        // The "package" extra carries the game's own package name and "callback" carries the
        // action it listens on.
        Intent order = new Intent(game, WxPayActivity.class)
                .putExtra("order", "order-1001").putExtra("price", "600")
                .putExtra("subject", "60 gems").putExtra("body", "60 gems for the hero")
                .putExtra("game", "demo-game").putExtra("attach", "server-1")
                .putExtra("package", game.getPackageName()).putExtra("callback", "com.game.PAY_RESULT");
        Robolectric.buildActivity(WxPayActivity.class, order).setup();
        // This runs the tasks queued on the main looper, where Robolectric delivers broadcasts to
        // registered receivers, so onReceive can print before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
