/*
 * Builds a list of paired Bluetooth devices in code, with no layout file, and connects on a worker
 * thread when the user taps one. Only a successful connection saves the address under
 * EvsaTroPrint's preference keys, which EvsaTroPrint.printInit reads to reconnect later. A failure
 * keeps the old address and leaves the screen open.
 */
package com.selsaro.btprint;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsaro.FoodBeverage.CommonUtils;
import com.selsaro.FoodBeverage.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机页面：列出已配对的蓝牙设备，选中后连接并记住它的地址
 */
public class BTPrinterActivity extends Activity {
    /**
     * Filled in the same order as the displayed names, so a list position indexes both.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择打印机");
        List<String> names = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth off, the list is empty but the screen still opens.
        if (adapter == null || !adapter.isEnabled()) {
            CommonUtils.toast("请先打开蓝牙");
        } else {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                mDevices.add(device);
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(mDevices.get(position).getAddress());
            }
        });
        setContentView(listView);
    }

    private void connect(final String address) {
        // A new BTPrinterCommunication used here only to test the address; it is never handed to
        // EvsaTroPrint.
        final BTPrinterCommunication communication = new BTPrinterCommunication();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean connected = communication.connect(address);
                // Preferences, toasts and finish all run on the main thread.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            getSharedPreferences(EvsaTroPrint.PREFS, Context.MODE_PRIVATE).edit()
                                    .putString(EvsaTroPrint.KEY_ADDRESS, address).apply();
                            CommonUtils.toast("打印机已连接");
                            finish();
                        } else {
                            CommonUtils.toast("连接打印机失败");
                        }
                    }
                });
            }
        }).start();
    }
}
