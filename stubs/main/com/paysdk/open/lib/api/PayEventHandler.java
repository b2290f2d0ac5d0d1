// Stand-in for the pay app's SDK, which can't be had here: receives the pay app's requests and answers.
package com.paysdk.open.lib.api;

import com.paysdk.open.lib.model.PayRequest;
import com.paysdk.open.lib.model.PayResponse;

public interface PayEventHandler {

    void onReq(PayRequest request);

    void onResp(PayResponse response);
}
