package com.a.c.a.prefs;

import android.content.Context;

import com.teltarix.pay.wechat.HexMd5;

final class KeyEncoder {

    /**
     * Turns a settings key into the name it is stored under: a hex MD5 of the
     * app's package name and the key, so the plain key does not show.
     */
    static String encode(Context context, String key) {
        // The stored name depends on the package, the ':' and the key, so changing any of them
        // orphans saved values.
        return HexMd5.md5(context.getPackageName() + ":" + key);
    }
}
