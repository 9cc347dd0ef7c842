/*
 * Base class for the app's Robolectric tests. Before each test it makes Wi-Fi the active,
 * connected network and sets loopback DHCP info; connectTo then starts a PcServer and saves a
 * complete default config pointing at it. Tests observe results through nextCommand, waitFor and
 * broadcastSent, and after each test resetStatics stops the connection, closes the server and
 * resets static fields so no state leaks into the next test.
 */
package com.dravora.cwt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dravora.cwt.network.ConnectionManager;
import com.dravora.cwt.network.Endpoint;
import com.dravora.cwt.network.NetworkConfig;
import com.dravora.cwt.pcserver.PcServer;
import com.dravora.cwt.services.BroadcastsService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Base of the tests: the app on a Wi-Fi network whose address (and so the fallback address) is
 * 127.0.0.1, a PC server stand-in on 127.0.0.1, and the app's static state cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected PcServer server;

    @Before
    public void setUpNetwork() {
        app = RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds the address in little-endian order, so this is 127.0.0.1.
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
    }

    @After
    public void resetStatics() throws Exception {
        ConnectionManager.stop();
        if (server != null) {
            server.close();
        }
        // Clears singletons and flags through reflection so the next test sees the app as freshly
        // started.
        ReflectionHelpers.setStaticField(ConnectionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RMCApp.class, "billingProcessor", null);
        ReflectionHelpers.setStaticField(RMCApp.class, "adStatusLoaded", false);
        ReflectionHelpers.setStaticField(RMCApp.class, "adsEnabled", true);
        BroadcastsService.running = false;
    }

    // Active network: -1 none, else a ConnectivityManager type.
    protected void setNetwork(int type) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Example: setNetwork(TYPE_MOBILE) leaves Wi-Fi disconnected with mobile active;
        // setNetwork(-1) leaves Wi-Fi disconnected and no active network.
        boolean wifi = type == ConnectivityManager.TYPE_WIFI;
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    // Starts the PC server stand-in and makes a complete config for it the default.
    protected NetworkConfig connectTo(String serverPassword, String password) throws Exception {
        // Port 0 is passed and the port actually used is read back with getPort.
        server = new PcServer(0, serverPassword).start();
        NetworkConfig config = new NetworkConfig("Home PC", new Endpoint("127.0.0.1", server.getPort()),
                password, true, true, null, "\"Home\"");
        SettingsDatabase.saveConfig(config, app);
        SettingsDatabase.setDefaultConfig(config.getName(), app);
        return config;
    }

    // The next command line the PC server printed; fails after 10 s.
    protected String nextCommand() throws Exception {
        // A one-element array lets the lambda hand back the polled line.
        String[] line = new String[1];
        waitFor(() -> (line[0] = server.getCommands().poll()) != null);
        return line[0];
    }

    // Runs the main looper until the condition holds; fails after the timeout.
    protected static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.call()) {
            // Fails the test once the deadline passes while the condition is still false.
            assertTrue("timed out", System.nanoTime() < end);
            // Idling the main looper lets posted callbacks and broadcast receivers run between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs work posted while the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10);
    }

    protected boolean broadcastSent(String action) {
        // Iterates over an array copy of the recorded broadcasts rather than the list itself.
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
