/*
 * Keeps one BTPrinterCommunication for its whole lifetime. printInit connects it in the background
 * to the address saved by BTPrinterActivity, printUninit disconnects it, and the send methods
 * write through it. sendMessageUp builds the whole receipt, ESC/POS commands and GBK text, in one
 * byte buffer and sends it once. rasterImage turns a bitmap into the raster-image command placed
 * in that buffer.
 */
package com.selsaro.btprint;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 蓝牙小票打印：连接记住的打印机，打印带格式标签的文字和带二维码的配送单
 */
public class EvsaTroPrint {
    /**
     * Package-private so BTPrinterActivity writes the same preference file and key that printInit
     * reads.
     */
    static final String PREFS = "btprint";
    static final String KEY_ADDRESS = "address";

    private final Context mContext;
    private final BTPrinterCommunication mCommunication = new BTPrinterCommunication();

    public EvsaTroPrint(Context context) {
        mContext = context;
    }

    /**
     * 后台重连上次选择的打印机
     */
    public void printInit() {
        final String address = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ADDRESS, "");
        // No printer has been chosen yet, so no connection is attempted.
        if (address.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The boolean result is ignored, and printInit returns before the connection is
                // made.
                mCommunication.connect(address);
            }
        }).start();
    }

    public void printUninit() {
        mCommunication.disconnect();
    }

    public void sendPrintData(String text) {
        mCommunication.parseText(text);
    }

    /**
     * 打印标题、二维码图片和订单文字
     */
    public void sendMessageUp(Bitmap bitmap, String title, String orderText) throws UnsupportedEncodingException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // 初始化打印机，居中
        data.write(new byte[]{0x1b, 0x40, 0x1c, 0x26, 0x1b, 0x61, 0x01}, 0, 7);
        // Text is encoded as GBK, so any character that GBK cannot represent becomes a replacement
        // byte.
        byte[] text = (title + "\r\n").getBytes("GBK");
        data.write(text, 0, text.length);
        if (bitmap != null) {
            byte[] image = rasterImage(bitmap);
            data.write(image, 0, image.length);
        }
        // 左对齐打印订单文字，末尾走纸
        data.write(new byte[]{0x1b, 0x61, 0x00}, 0, 3);
        text = (orderText + "\r\n\r\n\r\n").getBytes("GBK");
        data.write(text, 0, text.length);
        mCommunication.sendPrintData(data.toByteArray());
    }

    public void startBTPrinterActivity() {
        Intent intent = new Intent(mContext, BTPrinterActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * ESC/POS 光栅位图（GS v 0）：每行 (宽+7)/8 字节，高位在左，深色点为 1
     */
    static byte[] rasterImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes: width 240 gives 30 bytes, and width 241 gives 31 with 7 unused
        // bits.
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[8 + bytesPerRow * height];
        data[0] = 0x1d;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        // Width in bytes and height in dots, each written low byte first: height 240 gives 240
        // then 0, and height 300 gives 44 then 1.
        data[4] = (byte) (bytesPerRow % 256);
        data[5] = (byte) (bytesPerRow / 256);
        data[6] = (byte) (height % 256);
        data[7] = (byte) (height / 256);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Grey level weighted 30, 59 and 11 percent for red, green and blue; pure red
                // gives 255 * 30 / 100 = 76, so it prints.
                int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                // Pixels with alpha 127 or less stay blank whatever their colour.
                if (Color.alpha(pixel) > 127 && gray < 128) {
                    // The leftmost dot is the high bit: x = 9 sets 0x40 in byte 1 of its row.
                    data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
