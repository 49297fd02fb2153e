/*
 * Stand-in for the Aliyun push client (not served; the push service can't be had): the device
 * registers locally and its aliases are kept in memory, each call answering through its
 * CommonCallback.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class CloudPushService {
    private final Set<String> aliases = new LinkedHashSet<>();
    private boolean registered;

    public void register(Context context, CommonCallback callback) {
        registered = true;
        callback.onSuccess("deviceId:" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public void addAlias(String alias, CommonCallback callback) {
        if (!registered) {
            callback.onFailed("NOT_REGISTERED", "register first");
        } else if (TextUtils.isEmpty(alias)) {
            callback.onFailed("INVALID_ALIAS", "alias is empty");
        } else {
            aliases.add(alias);
            callback.onSuccess(alias);
        }
    }

    /** A null alias removes every alias. */
    public void removeAlias(String alias, CommonCallback callback) {
        if (alias == null) {
            aliases.clear();
        } else {
            aliases.remove(alias);
        }
        callback.onSuccess(alias);
    }

    public void listAliases(CommonCallback callback) {
        callback.onSuccess(TextUtils.join(",", aliases));
    }
}
