/* Stand-in for the JPush client's command result (not served); the app only logs it. */
package cn.jpush.android.api;

public class CmdMessage {
}
