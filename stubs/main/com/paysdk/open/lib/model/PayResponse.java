// Stand-in for the pay app's SDK, which can't be had here: the pay app's answer.
package com.paysdk.open.lib.model;

public class PayResponse {
    public int errCode;
    public String errMsg;
    private final int type;

    public PayResponse(int type, int errCode, String errMsg) {
        this.type = type;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getType() {
        return type;
    }
}
