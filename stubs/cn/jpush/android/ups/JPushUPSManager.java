/*
 * Stand-in for the JPush UPS registration (not served; the push service can't be had):
 * registerToken gives the device a registration id and counts it as connected.
 */
package cn.jpush.android.ups;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

public class JPushUPSManager {
    public static void registerToken(Context context, String appKey, String appSecret, String token,
                                     UPSRegisterCallBack callBack) {
        if (TextUtils.isEmpty(appKey)) {
            callBack.onResult(new TokenResult(null, -1));
            return;
        }
        callBack.onResult(new TokenResult(JPushInterface.register(context), 0));
    }
}
