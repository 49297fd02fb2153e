/*
 * Converts the level and scale extras of a battery broadcast into a whole percentage stored in
 * MyApplication.batteryLevel.
 */
package com.selsaro.FoodBeverage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.MyApplication;

/**
 * 记录电量百分比，每条 LogEvent 都带上它
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level >= 0 && scale > 0) {
            // Integer division truncates: level 57 of scale 60 gives 5700 / 60 = 95. A missing
            // level or a zero scale leaves the old value.
            MyApplication.batteryLevel = String.valueOf(level * 100 / scale);
        }
    }
}
