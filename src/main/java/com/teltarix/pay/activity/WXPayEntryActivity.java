package com.teltarix.pay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.paysdk.open.lib.model.PayRequest;
import com.paysdk.open.lib.model.PayResponse;
import com.paysdk.open.lib.api.PayClient;
import com.paysdk.open.lib.api.PayEventHandler;
import com.paysdk.open.lib.api.PayFactory;
import com.teltarix.pay.wechat.WxPayUtils;

@SuppressLint("NewApi")
public class WXPayEntryActivity extends Activity implements PayEventHandler {
	private PayClient wxApi;

	private void reportResult(int result, String msg) {
		WxPayUtils.sendResult(this, result, msg);
	}
	
	@Override
	public void onReq(PayRequest request) {

	}

	@Override
	public void onResp(PayResponse response) {
		Log.d("njsdk", "onResp, errCode = " + response.errCode + " , msg : " + response.errMsg);

		// only responses of type 5 carry a payment result
		if (response.getType() == 5) {
			String result;
			if (response.errCode == 0) {
				result = WxPayUtils.getResourceString(this, "pay_success");
			} else if (response.errCode == -1) {
				result = WxPayUtils.getResourceString(this, "pay_failure");
			} else if (response.errCode == -2) {
				result = WxPayUtils.getResourceString(this, "pay_cancel");
			} else {
				result = WxPayUtils.getResourceString(this, "pay_unknown");
			}

			reportResult(response.errCode, result);
		}

		finish();
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		wxApi = PayFactory.createClient(this, "YOUR_WX_APP_ID");
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}
}
