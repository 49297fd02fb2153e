/*
 * Plain stand-in for the zbar camera QR scanner screen (a device, not served). It only says that
 * it scans; a scanner returns RESULT_OK with the text under "scan_result", and leaving this
 * screen returns RESULT_CANCELED.
 */
package com.zbar.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView hint = new TextView(this);
        hint.setText("将二维码放入框内，即可自动扫描");
        setContentView(hint);
        setResult(RESULT_CANCELED);
    }
}
