package com.teltarix.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.StrictMode;

import com.teltarix.pay.stub.UnifiedOrderServer;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PayActivitiesTest {
    private static final String CALLBACK = "com.game.PAY_RESULT";
    private static final String PAY_APP = "com.tencent.mm";
    private static final String PAY_APP_ENTRY = PAY_APP + ".PayEntry";
    private final Application app = RuntimeEnvironment.getApplication();

    private WxPayActivity pay(String order) {
        Intent intent = new Intent(app, WxPayActivity.class)
                .putExtra("order", order).putExtra("price", "100").putExtra("subject", "Gems")
                .putExtra("callback", CALLBACK);
        return Robolectric.buildActivity(WxPayActivity.class, intent).setup().get();
    }

    private Intent lastResult() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(CALLBACK, sent.get(sent.size() - 1).getAction());
        return sent.get(sent.size() - 1);
    }

    private UnifiedOrderServer payServer() throws Exception {
        PackageInfo payApp = new PackageInfo();
        payApp.packageName = PAY_APP;
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE"); // the pay app's certificate, which the SDK checks
        certificate.setAccessible(true);
        payApp.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        payApp.applicationInfo = new ApplicationInfo();
        payApp.applicationInfo.packageName = PAY_APP;
        payApp.applicationInfo.metaData = new Bundle();
        payApp.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_APP_ENTRY);
        shadowOf(app.getPackageManager()).installPackage(payApp);
        UnifiedOrderServer server = new UnifiedOrderServer();
        System.setProperty("pay.unifiedorder.url", server.url());
        return server;
    }

    /** The order goes out off the main thread: waits until it reaches the pay app or the game. */
    private void awaitOrderSent(int broadcastsBefore) throws InterruptedException {
        for (int i = 0; i < 1000 && !resultSince(broadcastsBefore)
                && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
        }
    }

    private boolean resultSince(int broadcastsBefore) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.size() > broadcastsBefore && CALLBACK.equals(sent.get(sent.size() - 1).getAction());
    }

    private WxPayActivity payThroughServer(String order) throws Exception {
        UnifiedOrderServer server = payServer();
        server.start();
        try {
            int before = shadowOf(app).getBroadcastIntents().size();
            WxPayActivity activity = pay(order);
            awaitOrderSent(before);
            return activity;
        } finally {
            server.stop();
            System.clearProperty("pay.unifiedorder.url");
        }
    }

    /** What the pay app sends back: a pay answer in the SDK's form, under its token and checksum. */
    private static Intent answer(int type, int errCode) {
        PayResp response = new PayResp();
        response.errCode = errCode;
        Bundle extras = new Bundle();
        response.toBundle(extras);
        return new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(extras)
                .putExtra("_wxapi_command_type", type).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", PAY_APP).putExtra("_mmessage_checksum", b.a(null, 0, PAY_APP));
    }

    @Test
    public void payAppNotInstalledReportsMinusTwo() {
        Activity activity = pay("o1");

        assertEquals(-2, lastResult().getIntExtra("RESULT_CODE", 0));
        assertEquals("The pay app is not installed", lastResult().getStringExtra("RESULT_DESC"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orderFromTheServerIsSignedAndHandedToThePayApp() throws Exception {
        Intent started = shadowOf(payThroughServer("o42")).getNextStartedActivity();

        assertEquals(new ComponentName(PAY_APP, PAY_APP_ENTRY), started.getComponent());
        assertEquals(UnifiedOrderServer.prepayId("o42"), started.getStringExtra("_wxapi_payreq_prepayid"));
        String signed = "appid=YOUR_WX_APP_ID&noncestr=" + started.getStringExtra("_wxapi_payreq_noncestr")
                + "&package=Sign=WXPay&partnerid=YOUR_MCH_ID&prepayid=" + started.getStringExtra("_wxapi_payreq_prepayid")
                + "&timestamp=" + started.getStringExtra("_wxapi_payreq_timestamp");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032X", new BigInteger(1, md5)), started.getStringExtra("_wxapi_payreq_sign"));
        StrictMode.onSqliteObjectLeaked("the game's own leak", new Throwable()); // must not kill the game
    }

    @Test
    public void serverFailureOrUnwritableOrderReportsMinusOne() throws Exception {
        payThroughServer(null);
        assertEquals(-1, lastResult().getIntExtra("RESULT_CODE", 0));
        payThroughServer("o\u0001");
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        assertEquals(-1, lastResult().getIntExtra("RESULT_CODE", 0));
    }

    @Test
    public void silentServerHoldsNeitherTheScreenNorTheGame() throws Exception {
        UnifiedOrderServer server = payServer(); // never started: takes the connection, never answers
        try {
            Activity activity = pay("o1");
            assertTrue(activity.isFinishing());
            assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
            awaitOrderSent(0);
            assertEquals(-1, lastResult().getIntExtra("RESULT_CODE", 0));
        } finally {
            server.stop();
            System.clearProperty("pay.unifiedorder.url");
        }
    }

    @Test
    public void mainLaunchFinishesSilently() {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, WxPayActivity.class);
        Activity activity = Robolectric.buildActivity(WxPayActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void payAppAnswerGoesBackToTheGame() {
        pay("o1");
        String[] texts = {"Payment succeeded", "Payment failed", "Payment cancelled", "Payment result unknown"};
        int[] codes = {0, -1, -2, 7};
        for (int i = 0; i < codes.length; i++) {
            Robolectric.buildActivity(WXPayEntryActivity.class, answer(5, codes[i])).setup();

            assertEquals(codes[i], lastResult().getIntExtra("RESULT_CODE", 0));
            assertEquals(texts[i], lastResult().getStringExtra("RESULT_DESC"));
        }
    }

    @Test
    public void onlyPaymentAnswersAreReportedAndLaterOnesToo() {
        pay("o1");
        int before = shadowOf(app).getBroadcastIntents().size();
        ActivityController<WXPayEntryActivity> entry =
                Robolectric.buildActivity(WXPayEntryActivity.class, answer(1, 0)).setup();
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());

        entry.newIntent(answer(5, -1));
        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(-1, lastResult().getIntExtra("RESULT_CODE", 0));
    }
}
