/*
 * Receives the WeChat SDK's callback after a payment attempt. onCreate and onNewIntent hand the
 * incoming intent to the SDK's handleIntent, which calls back onResp on this activity. onResp
 * turns a pay response's error code into a localized message and passes both to
 * WxPayUtils.sendResult.
 */
package com.teltarix.pay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.teltarix.pay.wechat.WxPayUtils;

@SuppressLint("NewApi")
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Created in onCreate, and onNewIntent reuses it for later intents.
	 */
	private IWXAPI wxApi;

	private void reportResult(int result, String msg) {
		WxPayUtils.sendResult(this, result, msg);
	}
	
	/**
	 * Requests that WeChat starts are ignored.
	 */
	@Override
	public void onReq(BaseReq request) {

	}

	@Override
	public void onResp(BaseResp response) {
		Log.d("njsdk", "onResp, errCode = " + response.errCode + " , msg : " + response.errStr);

		// only pay responses carry a payment result
		if (response.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			String result;
			// ERR_OK gives pay_success, ERR_COMM gives pay_failure and ERR_USER_CANCEL gives
			// pay_cancel; any other code falls through to pay_unknown.
			if (response.errCode == BaseResp.ErrCode.ERR_OK) {
				result = WxPayUtils.getResourceString(this, "pay_success");
			} else if (response.errCode == BaseResp.ErrCode.ERR_COMM) {
				result = WxPayUtils.getResourceString(this, "pay_failure");
			} else if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				result = WxPayUtils.getResourceString(this, "pay_cancel");
			} else {
				result = WxPayUtils.getResourceString(this, "pay_unknown");
			}

			// The raw errCode, not the mapped text, is the numeric result passed on.
			reportResult(response.errCode, result);
		}

		// Runs for every response, pay or not, so the activity closes once the SDK has called
		// back.
		finish();
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls return this intent, the same one the SDK is
		// handed.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}
}
