/* Stand-in for one record of the Aliyun log service (not served). */
package com.aliyun.sls.android.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    final Map<String, String> contents = new LinkedHashMap<>();

    public void PutContent(String key, String value) {
        contents.put(key, value);
    }
}
