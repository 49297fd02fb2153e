/*
 * Activity that WeChat opens to deliver replies: each incoming intent goes to handleIntent, which
 * calls back onReq or onResp on this instance. A login reply hands its auth code to
 * MainActivity.getCode and closes the activity; a share reply only closes it. Replies are told
 * apart by the transaction tags set in Login_weixin.
 */
package com.selsaro.cloudshop.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selsaro.FoodBeverage.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;
	private String Appid = "YOUR_WECHAT_APP_ID";
	private static String TAG = "WXEntryActivity";
	public static BaseResp mResp;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike the handle in Login_weixin, this one is created with the signature check turned
		// off.
		api = WXAPIFactory.createWXAPI(this, Appid, false);
		api.handleIntent(getIntent(), this);
		api.registerApp(Appid);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		api.handleIntent(intent, this);
	}
	@Override
	public void onReq(BaseReq req) {
		
	}
	@Override
	public void onResp(BaseResp resp) {
		
		if(resp.transaction.equals("wxLogin")){
			// The cast holds because only SendAuth requests are sent with the "wxLogin" tag.
			String code = ((SendAuth.Resp) resp).code;
			MainActivity.getCode(code);
			this.finish();
		}
		if(resp.transaction.equals("wxShare")){
			this.finish();
		}
	}
}
