/* Stand-in for the Aliyun log service client's upload result (not served). */
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {
}
