/*
 * Static helpers for external storage: they test a file for content, report free space, build a
 * save path while creating its directory, and append a timestamped entry to a "log" file under the
 * "tfhelper" folder.
 */
package com.selsaro.FoodBeverage;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
	static public boolean isFileExists(String path) {
		File file = new File(path);
		Log.d("is file exists:" + path + ":" + file.exists() + "space"
				+ file.length());
		// A missing file reports length 0, so both missing and empty files return false.
		boolean t = file.length() > 0;
		Log.d("is file exists:" + path + ":" + file.exists() + " space"+file.length());
		return t;
	}

	// SD卡剩余空间大小，以Byte为单位
	static public long getSDFreeSize() {
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// 获取单个数据块的大小(Byte)
		long blockSize = sf.getBlockSize();

		// blockSize is a long, so the product is computed in long and cannot overflow int; for
		// example, 1,000,000 blocks of 4096 bytes give 4,096,000,000.
		return sf.getAvailableBlocks() * blockSize;
	}

	// 返回 extraPath/segmentPath，并确保 extraPath 目录存在
	static public String getSaveFileFullPath(String extraPath, String segmentPath) {
		// For example, ("/sdcard/app", "a.apk") gives "/sdcard/app/a.apk". Only extraPath is
		// created, not any folders inside segmentPath.
		String fullPath = extraPath + "/" + segmentPath;
		File file = new File(extraPath);
		if (!file.exists()) {
			file.mkdirs();// 创建目录
		}
		return fullPath;
	}

	public static void saveLog(String log) {
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        // When no storage is mounted, the log is dropped without any error.
        if (sdCardExist) {
            String sdCardDir = Environment.getExternalStorageDirectory().getPath() + "/tfhelper";
            Log.d("path rnu:" + sdCardDir);
            SaveDataFile saveDataFile = new SaveDataFile(sdCardDir, "log");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
            );
            Date date = new Date();
            String currentTime = simpleDateFormat.format(date);
            // The timestamp is appended on its own line after the text, in yyyy-MM-dd HH:mm:ss
            // form.
            log = log + "\n" + "time:" + currentTime;
            // The file is opened, written and closed within each call, so no handle stays open
            // between calls.
            saveDataFile.openFile(true);
            saveDataFile.saveDataToFile(log);
            saveDataFile.closeFile();
        }

    }

}
