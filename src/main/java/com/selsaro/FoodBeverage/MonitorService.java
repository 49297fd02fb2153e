/*
 * A service with no work of its own: START_STICKY asks the system to recreate it after it is
 * killed, and binding is refused.
 */
package com.selsaro.FoodBeverage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 常驻服务：保持进程在主界面关闭后继续运行，推送接收和来电弹屏依赖它
 */
public class MonitorService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
