/*
 * A UDP sender thread that drains a queue of packets to the configured endpoint. ConnectionManager
 * adds packets to pendingPackets and notifies on it. run() authenticates first, then loops: it
 * peeks the head packet, sends it, and, if a reply is needed, waits for a 5-byte response or a
 * timeout. Replies go to handleResponse and timeouts to handleLostPacket; subclasses override both
 * to change retry and completion behaviour. The queue's monitor is the only lock shared with other
 * threads, and the head packet is removed only after it is acknowledged, sent without needing a
 * reply, or dropped.
 */
package com.dravora.cwt.network;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;

import com.dravora.cwt.AppUtils;
import com.dravora.cwt.R;
import com.dravora.cwt.SettingsDatabase;
import com.dravora.cwt.UiHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

public class PacketSenderThread extends Thread {
    /**
     * Doubles as the monitor for producer and consumer: ConnectionManager.enqueue adds and
     * notifies, and run() waits and removes.
     */
    final LinkedList<Packet> pendingPackets = new LinkedList<>();
    protected Context context;
    protected NetworkConfig config;
    /**
     * Keeps the run loop going. Only a successful openSocket sets it true; a failed socket open, a
     * wrong password, or an interrupted wait clears it.
     */
    boolean running;
    protected Endpoint endpoint;
    protected DatagramSocket socket;
    private InetAddress targetAddress;
    private int retryCount;

    public PacketSenderThread(Context context, NetworkConfig config) {
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null!");
        }
        this.context = context;
        if (config == null) {
            throw new IllegalArgumentException("Config can not be null!");
        }
        this.config = config;
        // Opens a socket while the object is still being built when the config already has an
        // endpoint. run() reopens it anyway.
        resetEndpoint();
    }

    protected void openSocket() {
        try {
            Log.d("RMC_Debug", "Initializing socket... ");
            socket = new DatagramSocket();
            targetAddress = InetAddress.getByName(endpoint.getHost());
            // Connection type 2 gets a 100 ms receive timeout and every other type gets 1024 ms.
            // This decides how quickly a missing reply counts as a lost packet.
            if (ConnectionManager.getInstance(context).getConnectionType() == 2) {
                socket.setSoTimeout(100);
            } else {
                socket.setSoTimeout(1024);
            }
            running = true;
            // A fresh socket starts with retryCount at 0, the same reset a received reply gives.
            retryCount = 0;
        } catch (Exception e) {
            Log.d("RMC_Debug", "Initializing socket failed!");
            e.printStackTrace();
            // Any failure, such as an unresolvable host, leaves running false, so run() skips its
            // loop and closes the socket.
            running = false;
        }
    }

    protected void reconnect() {
        // The old socket is closed first, so each reconnect holds at most one open socket.
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
        openSocket();
    }

    protected void resetEndpoint() {
        if (config != null && config.getEndpoint() != null) {
            endpoint = config.getEndpoint();
            reconnect();
        }
    }

    protected void handleResponse(int lastId, int responseCode, DatagramPacket packet) {
        switch (responseCode) {
            case 1:
                // Acknowledged: drop the queued packet if its id matches
                try {
                    // Only an ack whose id matches the head packet removes it. An ack for some
                    // other id leaves the head in place to be sent again. An empty queue makes
                    // peek return null, and that exception is caught and logged.
                    if (lastId == pendingPackets.peek().id) {
                        pendingPackets.remove();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // If we weren't authorized, let's reauth and retry
                sendAuth();
                break;
            case 3:
                UiHelper.broadcastAction(context, "com.dravora.cwt.BROADCAST_ACTION_WRONG_PASSWORD", null);
                running = false;
                interrupt();
                break;
        }
    }

    @Override
    public void interrupt() {
        try {
            // Clearing first means ConnectionManager.stop discards every packet that was not yet
            // sent.
            pendingPackets.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.interrupt();
    }

    private void waitForPackets() {
        try {
            // Called only while run() holds the pendingPackets monitor, which wait() requires.
            pendingPackets.wait();
        } catch (InterruptedException e) {
            Log.d("RMC_Debug", "interrupted!");
            e.printStackTrace();
            running = false;
            // Restores the interrupt flag that wait() cleared, so isInterrupted() stays true for
            // ConnectionManager's checks.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends authentication packet to queue
     */
    public void sendAuth() {
        // Type 16 carries the hex MD5 of the config address as its body. It is queued at position
        // 0 with a reply required, so authentication always goes ahead of queued data.
        ConnectionManager.sendPacket((byte) 16, AppUtils.md5Hex(config.getAddress()).getBytes(), true, 0);
    }

    public void sendAuthenticate(boolean needsReply) {
        // Goes through the static ConnectionManager path, so it queues only when this thread is
        // the manager's current live worker.
        ConnectionManager.sendPacket((byte) 16, AppUtils.md5Hex(config.getAddress()).getBytes(), needsReply, 0);
    }

    protected boolean canRun() {
        return config != null && config.isComplete();
    }

    @Override
    public void run() {
        // Reopens the socket on this thread before any sending, even though the constructor may
        // already have opened one.
        reconnect();

        if (config == null) {
            config = SettingsDatabase.getDefaultConfig(context);
        }

        if (!canRun()) {
            interrupt();
            return;
        }

        // Always authenticate first
        sendAuthenticate(true);

        while (running) {
            Packet currentPacket;
            synchronized (pendingPackets) {
                if (pendingPackets.isEmpty()) {
                    // After waking, the loop starts over to re-check running and emptiness, so a
                    // clear by interrupt() or a spurious wakeup is handled.
                    waitForPackets();
                    continue;
                } else {
                    // Yes, we have a packet to send
                    currentPacket = pendingPackets.peekFirst();
                } // End if (pendingPackets.isEmpty() == true)
            } // End synchronized (pendingPackets)

            // Sending and receiving happen outside the lock, so producers are not blocked during
            // network I/O.
            try {
                byte[] dataBuf = currentPacket.data.array();
                DatagramPacket packet = new DatagramPacket(dataBuf, dataBuf.length, targetAddress, endpoint.getPort());
                socket.send(packet);
                if (!currentPacket.needsReply) {
                    // Packet is not marked as requiring reply - just remove from queue
                    synchronized (pendingPackets) {
                        // Removed by identity rather than by taking the head, because an auth
                        // packet may have been inserted in front of it meanwhile.
                        pendingPackets.remove(currentPacket);
                    }
                    continue;
                }
                // Reply: packet id in the first four bytes, response code in the fifth
                byte[] responseBuf = new byte[5];
                DatagramPacket response = new DatagramPacket(responseBuf, responseBuf.length);
                socket.receive(response);
                retryCount = 0;
                // For example, a reply whose first four bytes encode id 42 and whose fifth byte is
                // 1 acknowledges packet 42. The code is passed on as a signed byte.
                int lastId = AppUtils.readIntLittleEndian(responseBuf);
                handleResponse(lastId, responseBuf[4], response);
            } catch (Exception e) {
                if (e instanceof SocketTimeoutException) {
                    // A timeout means no reply arrived within the socket timeout. The retry policy
                    // of handleLostPacket applies and the loop sends the head again.
                    handleLostPacket(currentPacket);
                } else if (e instanceof SocketException) {
                    Log.d("RMC_Debug", "SocketException occured!");
                    AppUtils.showFormattedToast(context, Gravity.END | Gravity.TOP, 4000,
                                                R.drawable.ic_error_outline_white, Gravity.START | Gravity.TOP,
                                                R.string.exception_toast, e.getLocalizedMessage());
                    e.printStackTrace();
                    // After reporting the error, the socket is reopened. If that fails, running
                    // becomes false and the loop ends. Other exception types are ignored, and the
                    // same head packet is tried again.
                    openSocket();
                }
            }
        }
        socket.close();
    }

    protected void handleLostPacket(final Packet packet) {
        // With attempts starting at 1, six timeouts raise it to 7. The seventh timeout then drops
        // the packet.
        if (packet.attempts > 6) {
            synchronized (pendingPackets) {
                if (pendingPackets.contains(packet)) {
                    pendingPackets.remove(packet);
                }
            }
            // Losing the auth packet ends the worker, because further packets would be sent
            // unauthenticated.
            if (packet.type == 16) {
                // Authentication packet could not get through - stop the worker
                interrupt();
            }
            Log.d("RMC_Debug", String.format("Packet %d, send attemps: %d was lost", packet.id, packet.attempts));
            Log.d("RMC_Debug", String.format("Packet %d, send attemps: %d is over max try limit", packet.id, packet.attempts));
            // The same toast is shown for any dropped packet, not only the auth packet.
            AppUtils.showFormattedToast(context, Gravity.END | Gravity.TOP, 4000,
                                        R.drawable.ic_signal_cellular_bad, Gravity.START | Gravity.TOP,
                                        R.string.lost_auth_packet);
        } else {
            // Packet was lost in transmission or never reached target. If we are able to retry - do it
            packet.attempts++;
            Log.d("RMC_Debug", String.format("Packet %d, send attemps: %d was lost", packet.id, packet.attempts));
            // run() only peeked the packet, so it is still first in the queue and is retried first
        }
    }
}
