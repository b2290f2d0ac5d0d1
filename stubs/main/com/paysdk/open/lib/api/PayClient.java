// Stand-in for the pay app's SDK, which can't be had here: talks to the pay app through intents.
// It never makes up an answer: only the pay app's intent says paid.
package com.paysdk.open.lib.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.paysdk.open.lib.model.PayRequest;
import com.paysdk.open.lib.model.PayResponse;

public class PayClient {
    public static final String PAY_APP_PACKAGE = "com.paysdk.payapp";

    private final Context context;
    private String appId;

    PayClient(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public boolean isAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(PAY_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean register(String appId) {
        this.appId = appId;
        return true;
    }

    public boolean sendRequest(PayRequest request) {
        Bundle extras = new Bundle();
        request.toBundle(extras);
        Intent intent = new Intent().setPackage(PAY_APP_PACKAGE).putExtras(extras);
        context.startActivity(intent);
        return true;
    }

    public boolean handleIntent(Intent intent, PayEventHandler handler) {
        if (!intent.hasExtra("errCode")) {
            return false;
        }
        handler.onResp(new PayResponse(intent.getIntExtra("type", 0),
                intent.getIntExtra("errCode", 0), intent.getStringExtra("errMsg")));
        return true;
    }
}
