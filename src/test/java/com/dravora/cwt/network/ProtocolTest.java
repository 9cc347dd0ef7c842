/*
 * Runs the UDP protocol between ConnectionManager, DirectSenderThread and a local PcServer. It
 * covers login, command order, resends, wrong passwords, lost packets and the network checks done
 * before sending. The server records each command it receives, and nextCommand and
 * server.getCommands() read these back. To lose packets on purpose, a test logs in, closes the
 * server and binds a silent socket to its port, which counts what the client sends without
 * answering. A new PcServer can later take the same port to let a resend through, and Wake-on-LAN
 * is checked by catching its packet on a local socket.
 */
package com.dravora.cwt.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.dravora.cwt.AppTest;
import com.dravora.cwt.SettingsDatabase;
import com.dravora.cwt.activities.SettingsActivity;
import com.dravora.cwt.pcserver.PcServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProtocolTest extends AppTest {

    // A socket on the PC's port that never answers; it keeps the type of each packet it gets.
    private DatagramSocket silentPc(int port) throws Exception {
        // The socket is bound to loopback on the given port, so it can only take the port after
        // the PC server there has been closed; the 3 s timeout is what ends receivedTypes.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        socket.setSoTimeout(3000);
        return socket;
    }

    /**
     * Stops after count packets or at the first timeout, so asking for one more packet than
     * expected shows that nothing else arrived.
     */
    private static List<Integer> receivedTypes(DatagramSocket socket, int count) throws Exception {
        List<Integer> types = new ArrayList<>();
        // Packets are read into one reused buffer, and the byte at offset 12 holds the packet
        // type, such as 50 for a command of that type or 16 for the login the client sends.
        byte[] buffer = new byte[300];
        try {
            while (types.size() < count) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                types.add((int) buffer[12]);
            }
        } catch (SocketTimeoutException e) {
            // no more packets
        }
        return types;
    }

    @Test
    public void commandsArriveOnceInOrderAfterLogin() throws Exception {
        connectTo("pw", "pw");
        ConnectionManager.sendOrConnect(app, (byte) 56, "ab".getBytes());
        // The first command triggers the login and still arrives, with its data after the type.
        assertEquals("56 ab", nextCommand());
        ConnectionManager.sendOrConnect(app, (byte) 51, null);
        ConnectionManager.sendOrConnect(app, (byte) 50, null);
        assertEquals("51", nextCommand());
        assertEquals("50", nextCommand());
        // Each command arrives exactly once and in the order sent, and no duplicate shows up in
        // the next 500 ms.
        assertNull(server.getCommands().poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void wrongPasswordIsBroadcastAndStopsTheWorker() throws Exception {
        // With differing passwords the server refuses the login, a wrong-password broadcast
        // follows and no command is delivered.
        connectTo("pw", "other");
        ConnectionManager.sendOrConnect(app, (byte) 51, null);
        waitFor(() -> broadcastSent("com.dravora.cwt.BROADCAST_ACTION_WRONG_PASSWORD"));
        assertNull(server.getCommands().poll(500, TimeUnit.MILLISECONDS));
    }

    // Logs in and gets a command through, then takes the PC server down; returns its port.
    private int loggedInThenServerDown() throws Exception {
        connectTo("pw", "pw");
        ConnectionManager.sendOrConnect(app, (byte) 51, null);
        assertEquals("51", nextCommand());
        // The port is kept so that a silent socket or a new server can be bound to the same one.
        int port = server.getPort();
        server.close();
        return port;
    }

    // The default config's PC without its server; returns the port.
    private int configuredPcWithServerDown() throws Exception {
        connectTo("pw", "pw");
        int port = server.getPort();
        server.close();
        return port;
    }

    @Test
    public void aPcThatForgotTheLoginGetsItAgain() throws Exception {
        // The new server on the old port has no record of the earlier login, yet the command still
        // arrives, so the client logs in again by itself.
        server = new PcServer(loggedInThenServerDown(), "pw").start();
        ConnectionManager.sendOrConnect(app, (byte) 50, null);
        assertEquals("50", nextCommand());
    }

    @Test
    public void aLostCommandIsRetriedThenDroppedWithAToast() throws Exception {
        int port = loggedInThenServerDown();
        try (DatagramSocket pc = silentPc(port)) {
            ConnectionManager.sendOrConnect(app, (byte) 50, null);
            // Eight packets are asked for but only seven arrive: the command is sent seven times
            // in all and then dropped with a toast.
            assertEquals(Arrays.asList(50, 50, 50, 50, 50, 50, 50), receivedTypes(pc, 8));
        }
        waitFor(() -> "The PC did not answer.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCommandLostOnceArrivesOnce() throws Exception {
        int port = loggedInThenServerDown();
        try (DatagramSocket pc = silentPc(port)) {
            ConnectionManager.sendOrConnect(app, (byte) 50, null);
            // The silent socket swallows the first send; once it closes and a real server binds
            // the port, a resend is delivered and nothing more follows within 500 ms.
            assertEquals(Arrays.asList(50), receivedTypes(pc, 1));
        }
        server = new PcServer(port, "pw").start();
        assertEquals("50", nextCommand());
        assertNull(server.getCommands().poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aLostLoginStopsTheWorker() throws Exception {
        int port = configuredPcWithServerDown();
        try (DatagramSocket pc = silentPc(port)) {
            ConnectionManager.sendOrConnect(app, (byte) 51, null);
            // With no session yet, the client keeps sending login packets, seven in all, and then
            // the worker thread stops.
            assertEquals(Arrays.asList(16, 16, 16, 16, 16, 16, 16), receivedTypes(pc, 8));
        }
        waitFor(() -> !ConnectionManager.getInstance(app).isWorkerAlive());
    }

    @Test
    public void anIncompleteConfigOpensTheSettings() {
        // Without connectTo there is no complete config, so sending opens the settings screen
        // instead.
        ConnectionManager.sendOrConnect(app, (byte) 51, null);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutANetworkNothingIsSent() throws Exception {
        connectTo("pw", "pw");
        // setNetwork(-1) leaves no active network, so the send is refused with a toast and nothing
        // reaches the server.
        setNetwork(-1);
        ConnectionManager.sendOrConnect(app, (byte) 51, null);
        waitFor(() -> "No network: the PC cannot be reached.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.getCommands().poll(500, TimeUnit.MILLISECONDS));
    }

    private SettingsActivity settingsScreen() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void theConnectionTestReportsAWrongPassword() throws Exception {
        NetworkConfig config = connectTo("pw", "other");
        // The connection test started from the settings screen gets the wrong-password broadcast
        // and never the connected one.
        DirectSenderThread.launch(config, InetAddress.getLoopbackAddress(), settingsScreen());
        waitFor(() -> broadcastSent("com.dravora.cwt.BROADCAST_ACTION_WRONG_PASSWORD"));
        assertTrue(!broadcastSent("com.dravora.cwt.BROADCAST_ACTION_CONNECTED"));
    }

    @Test
    public void theConnectionTestFallsBackToTheNetworkAddress() throws Exception {
        int port = configuredPcWithServerDown();
        // The config names localhost; when that address stays silent, the test switches to the
        // broadcast address and announces this in a broadcast.
        NetworkConfig config = new NetworkConfig("Home PC", new Endpoint("localhost", port), "pw", true, true, null, null);
        SettingsActivity activity = settingsScreen();
        try (DatagramSocket pc = silentPc(port)) {
            DirectSenderThread.launch(config, com.dravora.cwt.AppUtils.getBroadcastAddress(activity), activity);
            waitFor(() -> broadcastSent("com.dravora.cwt.BROADCAST_ACTION_LOST_PACKET_TRY_BROADCAST"), 30);
        }
        server = new PcServer(port, "pw").start();
        waitFor(() -> broadcastSent("com.dravora.cwt.BROADCAST_ACTION_CONNECTED"));
        assertEquals("127.0.0.1:" + port, SettingsDatabase.getDefaultConfig(app).getEndpoint().toString());
    }

    @Test
    public void theConnectionTestGivesUpWhenNothingAnswers() throws Exception {
        int port = configuredPcWithServerDown();
        try (DatagramSocket pc = silentPc(port)) {
            SettingsActivity activity = settingsScreen();
            DirectSenderThread.launch(SettingsDatabase.getDefaultConfig(app), com.dravora.cwt.AppUtils.getBroadcastAddress(activity), activity);
            // When neither the direct nor the broadcast address answers, the unavailable broadcast
            // is sent and the worker stops.
            waitFor(() -> broadcastSent("com.dravora.cwt.BROADCAST_ACTION_UNAVALIABLE"), 40);
        }
        waitFor(() -> !ConnectionManager.getInstance(app).isWorkerAlive());
    }

    @Test
    public void wakeOnLanSendsTheMagicPacket() throws Exception {
        // Pointing the static broadcast address at loopback lets a local socket on port 9 catch
        // the packet.
        WakeOnLan.broadcastAddress = "127.0.0.1";
        try (DatagramSocket receiver = new DatagramSocket(new InetSocketAddress("127.0.0.1", 9))) {
            receiver.setSoTimeout(5000);
            WakeOnLan.wake("0a1b2c3d4e5f");
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            receiver.receive(packet);
            // The magic packet is 102 bytes: six 0xFF bytes, which read as -1 in Java's signed
            // bytes, then the MAC from the hex string repeated sixteen times; the checks cover the
            // first copy and that the last six bytes equal it.
            assertEquals(102, packet.getLength());
            assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1, 10, 27, 44, 61, 78, 95},
                    Arrays.copyOf(packet.getData(), 12));
            assertArrayEquals(Arrays.copyOfRange(packet.getData(), 6, 12), Arrays.copyOfRange(packet.getData(), 96, 102));
        }
    }
}
