/*
 * Stand-in for a group of Aliyun log service records (not served): it writes itself as the
 * service's JSON body ({"__topic__", "__source__", "__logs__": [...]}).
 */
package com.aliyun.sls.android.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogGroup {
    private final String topic;
    private final String source;
    private final List<Log> logs = new ArrayList<>();

    public LogGroup(String topic, String source) {
        this.topic = topic;
        this.source = source;
    }

    public void PutLog(Log log) {
        logs.add(log);
    }

    public String LogGroupToJsonString() {
        try {
            JSONArray array = new JSONArray();
            for (Log log : logs) {
                JSONObject item = new JSONObject();
                for (Map.Entry<String, String> entry : log.contents.entrySet()) {
                    item.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
                array.put(item);
            }
            return new JSONObject().put("__topic__", topic).put("__source__", source)
                    .put("__logs__", array).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
