/*
 * Runs a short-lived worker that checks whether a configured device answers. If the device does
 * not answer, the worker retries at a fallback address. It is started through
 * ConnectionManager.startWorker, so any previous worker is stopped first. The base run loop sends
 * the auth packet, and the overridden hooks turn its outcome into broadcasts. An acknowledgement
 * reports "connected" with the config, a wrong-password reply reports that, and repeated timeouts
 * first switch the endpoint to the fallback address and then report "unavailable". Each outcome
 * ends the worker through ConnectionManager.stop.
 */
package com.dravora.cwt.network;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dravora.cwt.AppUtils;
import com.dravora.cwt.UiHelper;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Sends packets to the configured endpoint. <br/>
 * If the endpoint does not answer - switches to the given fallback address.
 */
public class DirectSenderThread extends PacketSenderThread {
    private static int connectionType;
    /**
     * Fallback target used once the configured endpoint has stopped answering.
     */
    private final InetAddress address;
    /**
     * Records whether the switch to the fallback address has already happened. It picks the
     * lost-packet broadcast action and decides whether a final failure ends the attempt.
     */
    private boolean broadcastFallback;

    public DirectSenderThread(Context context, NetworkConfig config, InetAddress address) {
        super(context, config);
        this.address = address;
    }

    public static void launch(NetworkConfig config, InetAddress address, android.support.v7.app.AppCompatActivity activity) {
        connectionType = AppUtils.getNetworkType(activity);
        // The application context is passed so the thread does not hold on to the activity that
        // launched it.
        ConnectionManager.getInstance(activity.getApplicationContext()).startWorker(
                new DirectSenderThread(activity.getApplicationContext(), config, address));
    }

    @Override
    protected void openSocket() {
        super.openSocket();
        try {
            // Always uses the 1024 ms timeout, even on the network type where the base class would
            // use 100 ms. The super constructor already calls this override while opening its
            // first socket.
            socket.setSoTimeout(1024);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean canRun() {
        // allows to run even when there is no endpoint set
        return true;
    }

    @Override
    protected void handleResponse(int lastId, int responseCode, DatagramPacket packet) {
        // The base class first removes the acknowledged packet from the queue, or re-queues auth
        // on code 2. The extra handling below then ends the check.
        super.handleResponse(lastId, responseCode, packet);
        switch (responseCode) {
            case 1:
                // Yay, device is available and able to receive packets now
                // Pass configuration back and show
                UiHelper.broadcastAction(context, "com.dravora.cwt.BROADCAST_ACTION_CONNECTED", UiHelper
                        .addSerializable(null, "BROADCAST_ACTION_EXTRA_CONFIG", config));
                // Then close and free self
                ConnectionManager.stop();
                break;
            case 3:
                // Password is different
                UiHelper.broadcastAction(context, "com.dravora.cwt.BROADCAST_ACTION_WRONG_PASSWORD", null);
                ConnectionManager.stop();
                break;
        }
    }

    @Override
    protected void handleLostPacket(final Packet packet) {
        // attempts starts at 1, so the 14 losses that raise it to 15 each broadcast a retry. On
        // the fifteenth loss the fallback branch runs instead.
        if (packet.attempts < 15) {
            packet.attempts++;
            // The broadcast carries the attempt number and the current endpoint as "host:port".
            // Receivers can show progress from these.
            Bundle args = new Bundle();
            UiHelper.addInt(args, "BROADCAST_ACTION_EXTRA_ATTEMPT", packet.attempts).putString(
                    "BROADCAST_ACTION_EXTRA_ADDR", endpoint.toString());
            // Packet was lost in transmission or never reached target. If we are able to retry - do it
            UiHelper.broadcastAction(context,
                                     (broadcastFallback ? "com.dravora.cwt.BROADCAST_ACTION_LOST_PACKET_TRY_BROADCAST" : "com.dravora.cwt.BROADCAST_ACTION_LOST_PACKET"),
                                     args);
            Log.d("RMC_Debug", String.format("Packet %d, send attemps: %d was lost", packet.id, packet.attempts));
            // run() only peeked the packet, so it is still first in the queue and is retried first
        } else {
            if (!broadcastFallback) {
                // Set to 0 so the fallback address gets its own full series: 15 more losses raise
                // it from 0 to 15, and the sixteenth reports the device as unavailable.
                packet.attempts = 0;
                // Reset attempts
                // Failed, try to broadcast... (the packet is still first in the queue)
                switchToFallbackAddress();
            } else {
                // Broadcast fallback was also unsuccessful - show a message
                UiHelper.broadcastAction(context, "com.dravora.cwt.BROADCAST_ACTION_UNAVALIABLE", null);
                ConnectionManager.stop();
            }
        }
    }

    // Points the endpoint at the fallback address and reopens the socket
    protected void switchToFallbackAddress() {
        // endpoint is the same object the config holds, so changing its host also changes the
        // config. setEndpoint then stores that same object again.
        endpoint.setHost(address.getHostAddress());
        config.setEndpoint(endpoint);
        broadcastFallback = true;
        // reconnect closes the old socket and resolves the new host, so the next send from run()
        // goes to the fallback address.
        reconnect();
    }
}
