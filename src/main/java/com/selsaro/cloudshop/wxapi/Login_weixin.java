/*
 * Wraps one WeChat OpenSDK API handle, created from the given context, to start a WeChat login,
 * check whether WeChat is installed, and share a webpage link. Both request methods register the
 * app ID before sending. Each request carries a transaction tag, "wxLogin" or "wxShare", which
 * WXEntryActivity.onResp later matches to route the reply.
 */
package com.selsaro.cloudshop.wxapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class Login_weixin {

	public Login_weixin(Context ContextT) {
		mContext = ContextT;
		// The third argument turns on the SDK's app signature check for this handle.
		api = WXAPIFactory.createWXAPI(mContext, APP_ID, true);	
	}	
	private IWXAPI api;
	private Context mContext;
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	public void sendReq() {
		api.registerApp(APP_ID);
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wxLogin";
		// onResp in WXEntryActivity compares against this exact tag to pull the auth code out of
		// the reply.
		req.transaction = "wxLogin";
		api.sendReq(req);
	}
	public boolean isHavaWeiXin()	{
		if (!api.isWXAppInstalled())
			return false;
		else
			return true;
	}
	/**
	 * Builds a webpage message with title, description and thumbnail, then sends it to the WeChat
	 * scene chosen by the caller.
	 */
	public void share(String url,String title,String des,Bitmap thumb_bmp,int SendType)	{		
		api.registerApp(APP_ID);
				
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = des;
		msg.setThumbImage(thumb_bmp);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "wxShare";
		req.message = msg;
		// The scene value is passed through unchanged, so the caller picks the target with one of
		// the SDK's scene constants.
		req.scene = SendType;
		api.sendReq(req);
		
	}
}
