/*
 * Lets the user turn a feature on or off, forwards the choice to MainActivity's handler as a
 * message code and then closes the screen. The radio buttons start from the "open" flag in the
 * "PNCapture" preferences. Turning it on from Android M onward first needs READ_PHONE_STATE: a
 * missing permission is requested, and onRequestPermissionsResult either sends the open message or
 * explains the denial in a dialog. The requestingPermission flag ties that request to onPause,
 * which otherwise finishes the screen whenever it leaves the foreground.
 */
package com.selsaro.FoodBeverage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;

import com.selsaro.cloudshop.R;

public class SettingActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Links the requestPermissions call to the matching branch of onRequestPermissionsResult.
	 */
	private static final int mReadPhoneRequestCode = 2;

	private RadioButton openRadio = null;
	private RadioButton closeRadio = null;
	// 权限请求进行中：系统对话框会暂停本页面，此时不关闭
	private boolean requestingPermission = false;

	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int inRequestCode, String[] inPermissions, int[] inGrantResults) {
		if (inRequestCode == mReadPhoneRequestCode) {
			// Cleared first, whatever the answer, so a later pause finishes the screen again.
			requestingPermission = false;
			// Index 0 is read because the request asks for exactly one permission.
			if (inPermissions[0].equals(Manifest.permission.READ_PHONE_STATE) && inGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendOpenMsg();
				Log.d("request granted");
			}
			else {
				// True after a plain denial, when the system would still show the prompt again;
				// false after the user chose not to be asked again, which is why the second dialog
				// points to the system settings.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) == true) {
					new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle("提示")
							.setMessage("使用来电弹屏功能需要 读取手机状态和身份 权限，您已拒绝此权限请求，如果要使用来电弹屏功能，请点击关闭然后点击打开，接着同意读取手机状态和身份的权限请求")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss(); 
								}
							})
							.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							})
							.show(); 
				}
				else {
					new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle("提示")
							.setMessage("您已拒绝 读取手机状态和身份 的权限请求，如果要使用来电弹屏功能，请您在系统的设置中找到该应用，然后给该应用授予 读取手机状态和身份 权限。原因：来电弹屏需要这个权限")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							})
							.show();
				}
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since a window feature can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		openRadio = (RadioButton) findViewById(R.id.radio1);
		closeRadio = (RadioButton) findViewById(R.id.radio2);

		// Only a stored true shows the popup as open. A missing key defaults to false.
		SharedPreferences shareDatas = this.getSharedPreferences("PNCapture", Context.MODE_PRIVATE);
		if (shareDatas.getBoolean("open", false)) {
			openRadio.setChecked(true);
		}
		else {
			closeRadio.setChecked(true);
		}
		
		// Listeners are attached only after the initial check, so restoring the stored state sends
		// no message to MainActivity.
		openRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d1("openRadio:" + String.valueOf(isChecked));
				// Only the newly checked button acts; the unchecked call to the other button is
				// dropped by its own isChecked test.
				if (isChecked) {
					// Below Android M the permission is granted at install time, so no runtime
					// request is made.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						sendOpenMsg();
					}
					else {
						if (ContextCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
							// Set before the request so the pause caused by the system dialog does
							// not finish the screen.
							requestingPermission = true;
							ActivityCompat.requestPermissions(SettingActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, mReadPhoneRequestCode);
							Log.d("read phone denied");
						}
						else {
							sendOpenMsg();
						}
					}
				}
			}
		});

		closeRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d1("closeRadio:" + String.valueOf(isChecked));
				if (isChecked) {
					// The handler may be null; the screen then closes without sending anything.
					Handler handler = MainActivity.getHandler();
					if (handler != null) {
						// close message
						handler.sendEmptyMessage(200332);
					}
					finish();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A pause closes the screen, so it never stays in the back stack, except while the
		// permission dialog is up: its result still has to reach this screen.
		if (!requestingPermission) {
			finish();
		}
	}
	
	/**
	 * Chooses the message code by Wi-Fi state and always finishes, so each successful open path
	 * ends the screen.
	 */
	private void sendOpenMsg() {
		Log.d("send open msg");
		Handler handler = MainActivity.getHandler();
		// Any state other than connected Wi-Fi, including no network at all, sends the mobile-data
		// code.
		if (isConnectWifi() == true) {
			if (handler != null) {
				// open message over wifi
				handler.sendEmptyMessage(200333);
			}
		}
		else {
			if (handler != null) {
				// open message over mobile data
				handler.sendEmptyMessage(200335);
			}
		}
		finish();
	}
	
	/**
	 * Reports whether Wi-Fi is connected. Returns false when the device exposes no Wi-Fi network
	 * info.
	 */
	private boolean isConnectWifi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null) {
			return info.isConnected();
		}
		else {
			return false;
		}
	}
	
}
