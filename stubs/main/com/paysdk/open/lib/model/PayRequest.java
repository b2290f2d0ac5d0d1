// Stand-in for the pay app's SDK, which can't be had here: a request handed to the pay app.
package com.paysdk.open.lib.model;

import android.os.Bundle;

public abstract class PayRequest {

    public abstract void toBundle(Bundle bundle);
}
