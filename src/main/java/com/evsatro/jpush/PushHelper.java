/*
 * Shows a dialog that asks the user to complete phone settings. Either button writes
 * "havesetphone" = true to the "sancanhelper" preferences, and the positive button also opens
 * KeepAliveSettingActivity.
 */
package com.evsatro.jpush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.selsaro.FoodBeverage.KeepAliveSettingActivity;

public class PushHelper {
    /**
     * Used both to build the dialog and to start the activity, so it should be an Activity
     * context, since AlertDialog windows need one.
     */
    private Context mContext;

    public  PushHelper(Context mContext) {
        this.mContext = mContext;
    }

    public void showDialog() {

        // With no context, nothing is shown and no preference is written.
        if(mContext==null)return;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);


        builder.setTitle("!重要提示");
        builder.setMessage("为帮助您正常接单，请完成手机基本设置");

        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(mContext, KeepAliveSettingActivity.class);

                mContext.startActivity(intent);



                // Both buttons write the same value, so the flag records only that the prompt was
                // answered, not which choice was made.
                mContext.getSharedPreferences("sancanhelper", Context.MODE_PRIVATE).edit().putBoolean("havesetphone", true).apply();

            }
        });
        builder.setNegativeButton("已设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mContext.getSharedPreferences("sancanhelper", Context.MODE_PRIVATE).edit().putBoolean("havesetphone", true).apply();
            }
        });
        if(mContext==null)return;
        builder.create().show();
    }

}
