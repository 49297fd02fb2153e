/* Stand-in for the JPush UPS registration callback (not served). */
package cn.jpush.android.ups;

public interface UPSRegisterCallBack {
    void onResult(TokenResult tokenResult);
}
