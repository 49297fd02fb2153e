/* Stand-in for the Aliyun log service client's settings (not served): the ones the app sets. */
package com.aliyun.sls.android.sdk;

public class ClientConfiguration {
    public enum NetworkPolicy { WWAN_OR_WIFI, WIFI_ONLY }

    int connectionTimeout = 15 * 1000;
    int socketTimeout = 15 * 1000;
    int maxErrorRetry = 2;

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * This stub ignores this value, as it does setCachable's and setConnectType's, which the
     * Aliyun client applies.
     */
    public void setMaxConcurrentRequest(int maxConcurrentRequest) {
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    public void setCachable(Boolean cachable) {
    }

    public void setConnectType(NetworkPolicy connectType) {
    }
}
