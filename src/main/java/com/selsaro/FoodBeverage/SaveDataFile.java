/*
 * Holds one open output stream between calls. Writes made before openFile or after closeFile are
 * dropped without notice, and IO errors are only logged.
 */
package com.selsaro.FoodBeverage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把文字写入 dir/name 文件：openFile、saveDataToFile、closeFile 依次调用
 */
public class SaveDataFile {
    private final String dir;
    private final String name;
    private FileOutputStream out;

    public SaveDataFile(String dir, String name) {
        this.dir = dir;
        this.name = name;
    }

    /**
     * With append true the text goes after the file's current content; with false the file is
     * truncated first.
     */
    public void openFile(boolean append) {
        try {
            new File(dir).mkdirs();
            out = new FileOutputStream(new File(dir, name), append);
        } catch (IOException e) {
            Log.d("open log file failed: " + e);
        }
    }

    public void saveDataToFile(String data) {
        if (out == null) {
            return;
        }
        try {
            // Each call writes one UTF-8 line ending in a newline.
            out.write((data + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            Log.d("write log file failed: " + e);
        }
    }

    public void closeFile() {
        try {
            if (out != null) {
                out.close();
                // Cleared so a second closeFile does nothing and later writes are dropped.
                out = null;
            }
        } catch (IOException e) {
            Log.d("close log file failed: " + e);
        }
    }
}
