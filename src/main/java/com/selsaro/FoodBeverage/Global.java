/*
 * Holds the app's shared message texts and number codes as static members; only the debug flag is
 * not final and can change at run time.
 */
package com.selsaro.FoodBeverage;

import com.MyApplication;

import org.litepal.R;

public class Global {
    /** 来电号码广播线程结束时的提示 */
    public static final String hintPNClose = "来电弹屏已停止";
    static public boolean debug;
    final static public String resorceSaveSegmentPath = "kitchen";//资源文件夹的名字
    /**
     * Read once, when Global first loads, through MyApplication's stored instance, so touching
     * Global before MyApplication.onCreate has set that instance makes class initialization fail;
     * netDisconnectHint below builds on this name.
     */
    final public static String appName = MyApplication.getAppInstance().getString(R.string.app_name);
    final public static String netDisconnectHint = "请连接网络，\"" + appName + "\"正常工作需要网络";
    final public static int NOT_CONNECTE_NETWORK = 1009;//未连接网络
    static public final String SDNotAccess = "手机上的存储卡不能访问";
    static public final int DOWNLOADUPDATESUCCESS = 2008;//下载升级文件成功
    static public final int DOWNLOADUPDATEFAIL = 2009;//下载升级文件失败
    static public final int NOTENOUGHSTORAGESPACE = 2010;//没有足够的存储空间存储下载文件
    static public final int CHECKHASNEWSVERSION = 2011;//检测到有新版本
    static public final int CHECKNOTHASNEWSVERSION = 2012;//未检测到新版本
    public static final int PROGRESSUPDATE = 2014;//设置进度条进度
    static public final String imageFormatNotSupport = "不支持这种图片格式，请选择jpg格式的图片";
}
