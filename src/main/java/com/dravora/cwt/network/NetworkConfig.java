/*
 * Holds one saved connection profile: a display name, an address, the UDP endpoint, network-use
 * flags, and credentials. It is Serializable so DirectSenderThread can put it into a broadcast
 * extra. The sender classes read isComplete before starting a worker, the two network flags when
 * checking or restarting, and the address as the source of the auth packet body.
 */
package com.dravora.cwt.network;

import android.text.TextUtils;

import java.io.Serializable;

public class NetworkConfig implements Serializable {
    private String name;
    private String address;
    private Endpoint endpoint;
    private boolean wifiOnly;
    private boolean internetOk;
    /**
     * true after either full constructor and false after the no-argument one, unless setConfigured
     * changes it.
     */
    private boolean configured;
    private String password;
    private String secret;

    /**
     * Leaves every field unset, so isComplete is false until both an endpoint and an address are
     * set.
     */
    public NetworkConfig() {

    }

    public NetworkConfig(String name, Endpoint endpoint, String address, boolean wifiOnly, boolean internetOk, String password, String secret) {
        this.name = name;
        this.endpoint = endpoint;
        this.address = address;
        this.wifiOnly = wifiOnly;
        this.internetOk = internetOk;
        this.password = password;
        this.secret = secret;
        this.configured = true;
    }

    public NetworkConfig(String name, String address, boolean wifiOnly, boolean internetOk, String password, String secret) {
        // The profile built here has no endpoint. It fails isComplete until setEndpoint is called,
        // and ConnectionManager then sends the user to settings.
        this(name, null, address, wifiOnly, internetOk, password, secret);
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public boolean isComplete() {
        // Both parts are needed to start a PacketSenderThread: the endpoint for the socket target,
        // and the address for the auth packet body.
        return endpoint != null && address != null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public boolean isInternetOk() {
        return internetOk;
    }

    public void setInternetOk(boolean internetOk) {
        this.internetOk = internetOk;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public boolean hasPassword() {
        // Both a null and an empty password count as no password.
        return !TextUtils.isEmpty(password);
    }

    @Override
    public String toString() {
        // Returns only the name, so anything that shows this object as a string shows the profile
        // name.
        return name;
    }
}
