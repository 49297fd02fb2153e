/*
 * Screen with a back button and two buttons that open system settings for this package. Any click
 * other than back or the battery button opens the app details page.
 */
package com.selsaro.FoodBeverage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.selsaro.cloudshop.R;

/**
 * 手机基本设置：打开忽略电池优化的请求和本应用的详情页（通知开关在其中），让应用能在后台接单
 */
public class KeepAliveSettingActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keep_alive_setting);
        ((TextView) findViewById(R.id.head_titleView)).setText("手机基本设置");
        findViewById(R.id.head_back_button).setOnClickListener(this);
        findViewById(R.id.btn_battery_whitelist).setOnClickListener(this);
        findViewById(R.id.btn_app_details).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.head_back_button) {
            finish();
            return;
        }
        // Both actions use the package URI set next; the battery action shows a system dialog
        // about this app.
        Intent intent = new Intent(id == R.id.btn_battery_whitelist
                ? Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                : Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        // A device without that settings screen fails to start it; the exception is caught and
        // reported with a toast.
        try {
            startActivity(intent);
        } catch (Exception e) {
            CommonUtils.toast("无法打开系统设置，请手动设置");
        }
    }
}
