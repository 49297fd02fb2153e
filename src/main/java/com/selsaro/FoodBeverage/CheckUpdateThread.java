/*
 * Runs an update check off the UI thread and reports the result to a Handler with exactly one
 * Message. It fetches JSON from checkUrl and compares its versionName with curVersion. Only when
 * the fetched version is strictly newer does the message carry CHECKHASNEWSVERSION, with downUrl
 * in obj and the description under "des". Builds whose is_oem resource is not 1 first unwrap a
 * "data" object. An empty response or any parsing error leaves the default "no new version"
 * message.
 */
package com.selsaro.FoodBeverage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.MyApplication;
import com.selsaro.cloudshop.R;

import org.json.JSONObject;

public class CheckUpdateThread  extends Thread{

	private Handler uiHandler;
	private String curVersion;
	private String checkUrl;
	
	public CheckUpdateThread(Handler ui,String curVersion, String checkUrl){
		this.uiHandler=ui;
		this.curVersion=curVersion;
		this.checkUrl=checkUrl;
	}
	
	@Override
	public void run(){
		checkUpdate();
	}

	private void checkUpdate() {

		// An empty string is treated as a failed request, and no parsing is attempted.
		String result=HttpGetUtils.getRequest(checkUrl);
		Message msg=Message.obtain();
		// Set as the default so the handler gets an answer on every path, including errors.
		msg.what= Global.CHECKNOTHASNEWSVERSION;

		if(!result.equals("")){
			JSONObject jsonD;
			try {

				jsonD = new JSONObject(result);
				// 非OEM版本的数据包在data字段里
				if (MyApplication.getAppInstance().getResources().getInteger(R.integer.is_oem) != 1)
					jsonD = jsonD.getJSONObject("data");
				if(jsonD!=null){

					// A missing versionName throws, and a non-string value fails the cast; both
					// end in the catch.
					String newVersion=(String) jsonD.get("versionName");
					if(newVersion!=null){
						// The dot-separated parts are compared as integers from the left, a missing
						// part counting as 0, so "2.3" is newer than "2.2.10". A non-numeric part
						// reached before they differ throws and ends in the catch.
						String[] curParts=curVersion.split("\\."), newParts=newVersion.split("\\.");
						int diff=0;
						for(int i=0;diff==0&&i<Math.max(curParts.length,newParts.length);i++){
							diff=Integer.compare(i<newParts.length?Integer.parseInt(newParts[i]):0, i<curParts.length?Integer.parseInt(curParts[i]):0);
						}
						// Only a positive difference counts as an update, so "1.0" against "1.0.0"
						// gives 0 and no update.
						if(diff>0){
							msg.what=Global.CHECKHASNEWSVERSION;
							msg.obj=jsonD.getString("downUrl");//new URL是下载链接 
							Bundle bundle =new Bundle();
							bundle.putString("des", jsonD.getString("description"));
							msg.setData(bundle);
							System.out.println("version ok");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Sent from this worker thread; the Handler processes it on its own looper, usually the UI
		// thread.
		uiHandler.sendMessage(msg);
	}
}
