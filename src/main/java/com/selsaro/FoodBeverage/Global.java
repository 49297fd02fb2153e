package com.selsaro.FoodBeverage;

public class Global {
    /** 来电号码广播线程结束时的提示 */
    public static final String hintPNClose = "来电弹屏已停止";
}
