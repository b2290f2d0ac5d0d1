// Stand-in for the pay app's SDK, which can't be had here: makes the client.
package com.paysdk.open.lib.api;

import android.content.Context;

public class PayFactory {

    public static PayClient createClient(Context context, String appId) {
        return new PayClient(context, appId);
    }
}
