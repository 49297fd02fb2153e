package com.beldavio.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.MyApplication;
import com.selsaro.FoodBeverage.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.litepal.R;

/**
 * Udp辅助类
 */
public class UdpHelper extends Thread {

    private Handler handler = null;
    private Looper looper = null;

    private DatagramSocket sendSocket = null;
    private InetAddress broadcastAddress = null;
    private int broadcastPort = 53526;

    /**
     * 发送单例
     */
    private static UdpHelper sendudp;
    /**
     * Written on the listener's thread and polled in sleepThread's busy wait on this thread, which
     * is why it is volatile.
     */
    public static volatile boolean isIncoming = false;

    private UdpHelper() {
    }

    /**
     * 启动发送线程
     */
    public static void startSendThread() {
        // Only the first call starts a thread; later calls do nothing until quitSendThread clears
        // the instance.
        if (sendudp == null) {
            sendudp = new UdpHelper();
            sendudp.start();
        }
    }

    /**
     * 获取发送线程的处理器
     */
    public static Handler getSendThreadHandler() {
        return sendudp != null ? sendudp.getHandler() : null;
    }

    /**
     * 退出发送线程
     */
    public static void quitSendThread() {
        if (sendudp != null) {
            sendudp.quitThread();
            sendudp = null;
        }
    }

    /**
     * 发送来电号码
     *
     * @param phone 要广播的内容
     */
    private void send(String phone) {
        if (null == phone) {
            return;
        }
        boolean isSendFailed = true;//发送失败
        int sendLength = phone.length();
        byte[] sendData = phone.getBytes();
        long beforeTime = System.currentTimeMillis();
        // The delay is raised before every send, giving gaps of 2000 ms and then 3000 ms. On the
        // third pass 4000 exceeds the 3000 limit, so at most three packets go out, at about 0 s, 2
        // s and 5 s.
        long sendDelay = 1000L;//发送延时,每次循环递增1000ms
        // 重复广播号码,直到超过最大延时或有新来电
        do {
            beforeTime = System.currentTimeMillis();
            sendDelay += 1000L;
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendLength, broadcastAddress, broadcastPort);
            try {
                sendSocket.send(sendPacket);
                isSendFailed = false;
            } catch (Exception e) {
                isSendFailed = true;
            }
        } while (sleepThread(beforeTime, sendDelay));
        // This reflects only the last attempt, so an early failure followed by a successful send
        // reports nothing.
        if (isSendFailed) {
            sendErrorMessage("发送号码出错，请重启" + MyApplication.getAppInstance().getString(R.string.app_name));
        }
    }

    @Override
    public void run() {
        // init runs before the handler exists, so getHandler returns null during setup and rings
        // in that window are skipped by the listener.
        init();
        Looper.prepare();
        looper = Looper.myLooper();
        /** 初始化消息处理器 */
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200331) {
                    // Cleared here so that the loop for this number is not stopped by the same
                    // flag that announced it.
                    isIncoming = false;
                    String phone = "tel:" + msg.obj;
                    send(phone);
                }
            }
        };
        // Blocks until quitThread calls looper.quit(); only then does the cleanup below run.
        Looper.loop();
        if (sendSocket != null) {
            sendSocket.close();
        }
        Handler handler = MainActivity.getHandler();
        if (handler != null) {
            handler.sendEmptyMessage(200341);
        }
    }

    /**
     * 初始化发送参数
     */
    private void init() {
        Handler handler = MainActivity.getHandler();
        if (handler != null) {
            handler.sendEmptyMessage(200342);
        }
        try {
            sendSocket = new DatagramSocket();
            // The address is read from key broadcast_address in preferences file PNCapture. A
            // value that cannot be resolved lands in the catch with a failure message, leaving
            // broadcastAddress null.
            broadcastAddress = InetAddress.getByName(MyApplication.getAppInstance()
                    .getSharedPreferences("PNCapture", Context.MODE_PRIVATE)
                    .getString("broadcast_address", "255.255.255.255"));
        } catch (Exception e) {
            sendErrorMessage("启动来电捕获失败，请重启应用");
            try {
                Thread.sleep(0);
            } catch (Exception e1) {
            }
        }
    }

    private Handler getHandler() {
        return handler;
    }

    private void quitThread() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (looper != null) {
            looper.quit();
        }
    }

    private static void sendErrorMessage(String errorMsg) {
        Message msg = Message.obtain();
        msg.what = 200334;
        msg.obj = errorMsg;
        Handler handler = MainActivity.getHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * 等待延时结束,判断是否继续发送
     *
     * @param beforeTime 之前的系统时间
     * @param delay      线程延时时间
     * @return true(继续发送), false(超过最大延时或有新来电,停止发送)
     */
    private boolean sleepThread(long beforeTime, long delay) {
        if (delay > 3000L) {
            return false;
        }
        // Spins without sleeping and checks isIncoming on every pass, so a new call ends the wait
        // at once.
        while ((System.currentTimeMillis() - beforeTime) < delay) {
            if (isIncoming) {
                return false;
            }
        }
        return true;
    }
}
