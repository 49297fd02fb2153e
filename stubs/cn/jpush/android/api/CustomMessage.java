/* Stand-in for the JPush client's custom message (not served); the app only logs it. */
package cn.jpush.android.api;

public class CustomMessage {
}
