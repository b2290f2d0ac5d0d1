/*
 * Starts a WeChat App payment from the extras on the intent that opened this activity. onCreate
 * closes at once on a launcher intent and otherwise reads the extras. If WeChat is not installed,
 * it reports code -2. If it is, it builds the order parameters and sends them on a background
 * thread. The activity finishes right away in both cases.
 */
package com.teltarix.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.teltarix.pay.wechat.WxPayUtils;

import java.util.HashMap;
import java.util.Map;

public class WxPayActivity extends Activity {
	private String order;
	private String price;
	private String subject;
	private String body;
	private String game;
	private String attach;
	private String packageName;
	private String callback;

	/**
	 * Builds a separate IWXAPI only to ask whether the WeChat app is installed.
	 */
	private boolean isWxNotInstalled() {
		IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		if (!wxApi.isWXAppInstalled()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * A missing extra leaves its field null. The callback goes to WxPayUtils before any result is
	 * sent, including the not-installed one.
	 */
	private void readExtras() {
		Intent intent = getIntent();
		order  = intent.getStringExtra("order");
		price = intent.getStringExtra("price");
		subject = intent.getStringExtra("subject");
		body = intent.getStringExtra("body");
		game   = intent.getStringExtra("game");
		attach = intent.getStringExtra("attach");
		packageName = intent.getStringExtra("package");
		callback = intent.getStringExtra("callback");
		WxPayUtils.setBroadcastAction(callback);
	}
	
	private void submitOrder() {
		// The subject extra, not the body extra, fills the body field.
		final Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("appid", "YOUR_WX_APP_ID");
		postParams.put("mch_id", "YOUR_MCH_ID");
		postParams.put("nonce_str", WxPayUtils.createNonceStr());
		postParams.put("body", subject);
		postParams.put("attach", attach);
		postParams.put("out_trade_no", order);
		// Under WeChat Pay's unified-order rules, total_fee is an integer in fen. A price of "100"
		// therefore means one yuan.
		postParams.put("total_fee", String.valueOf(price));
		postParams.put("spbill_create_ip", WxPayUtils.getLocalIp());
		postParams.put("notify_url", "https://paysdk.example/api/wxnf");
		postParams.put("trade_type", "APP");
		
		// Runs on a new thread so onCreate returns without waiting. finish() follows at once, so
		// the request outlives the visible activity.
		new Thread(new Runnable() {
			@Override
			public void run() {
				WxPayUtils.sendPayRequest(WxPayActivity.this, postParams);
			}
		}).start();
	}
	
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		
		// A launcher start carries no order extras, so the activity closes without paying.
		if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
			finish();
			return;
		}
		
		readExtras();
		
		if (isWxNotInstalled()) {
			// Reports through the same sendResult path as the entry activity, with the localized
			// wx_not_installed text.
			WxPayUtils.sendResult(this, -2, WxPayUtils.getResourceString(this, "wx_not_installed"));
			finish();
		} else {
			submitOrder();
			finish();
		}
	}
}
