/*
 * Holds a mutable host and a fixed port for a UDP target. It is Serializable so it can travel
 * inside NetworkConfig as an intent extra.
 */
package com.dravora.cwt.network;

import com.dravora.cwt.AppUtils;

import java.io.Serializable;

public class Endpoint implements Serializable {
    private String host;
    private int port;

    public Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    /**
     * Only the host can change. DirectSenderThread uses this to point an existing endpoint at its
     * fallback address.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        // Gives "host:port", the same form that parse accepts.
        return host + ":" + port;
    }

    public static Endpoint parse(String endpoint) {
        // Input must match AppUtils.hostPortPattern as a whole; otherwise parse returns null
        // rather than throwing.
        if (!AppUtils.hostPortPattern.matcher(endpoint).matches()) {
            return null;
        }
        String[] ep = endpoint.split(":", 2);
        return new Endpoint(ep[0], Integer.valueOf(ep[1]));
    }
}
