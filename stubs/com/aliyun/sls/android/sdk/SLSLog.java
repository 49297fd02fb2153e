/* Stand-in for the Aliyun log service client's own logging switch (not served). */
package com.aliyun.sls.android.sdk;

public class SLSLog {
    static boolean enabled;

    public static void enableLog() {
        enabled = true;
    }
}
