/*
 * Owns the single packet-sending worker thread and decides when to start, restart or stop it.
 * Callers queue packets through the static sendPacket methods. These build each packet with a
 * running sequence number and push it into the worker's pendingPackets list under that list's
 * monitor, then wake the worker. sendOrConnect and connect create a worker from the default
 * config. NetworkChangeReceiver reports network-type changes to onConnectionTypeChanged, which
 * restarts the worker. The static helpers read the singleton field directly, so getInstance must
 * have run before any of them.
 */
package com.dravora.cwt.network;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;

import com.dravora.cwt.AppUtils;
import com.dravora.cwt.R;
import com.dravora.cwt.SettingsDatabase;
import com.dravora.cwt.UiHelper;
import com.dravora.cwt.activities.SettingsActivity;

/**
 * Central connection and packet sending manager. <br/>
 * Singleton. To access instance {@link #getInstance(android.content.Context)} method should be used.
 */
public class ConnectionManager {
    /**
     * Created lazily under the class lock. The first context passed is the one kept for the life
     * of the process.
     */
    private static ConnectionManager instance;
    private final Context context;
    // Current active(or recently active) PacketSenderThread instance
    private PacketSenderThread worker;
    /**
     * Network type as last read from AppUtils.getNetworkType or given by the receiver.
     * PacketSenderThread reads it to pick its socket timeout.
     */
    private int connectionType;
    /**
     * Math.random() is in [0, 1), so the first sequence number falls in 1..20000. For example, 0.5
     * gives 10001.
     */
    private int sequence = (int) (Math.random() * 20000D + 1D);

    public ConnectionManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null!");
        }
        this.context = context;
    }

    public static synchronized ConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionManager(context);
        }
        return instance;
    }

    /**
     * Alias of {@link #sendPacket(byte, byte[], boolean, int)}.
     *
     * @param packetType      a byte indicating type of packet to be send
     * @param data            body of packet (containing actual data to be send)
     */
    public static boolean sendPacket(byte packetType, byte[] data) {
        return instance.enqueue(packetType, data, true, -1);
    }

    /**
     * Alias of {@link #sendPacket(byte, byte[], boolean, int)}.
     *
     * @param packetType      a byte indicating type of packet to be send
     * @param data            body of packet (containing actual data to be send)
     * @param awaitsResponse  mark send packet as ack
     */
    public static boolean sendPacket(byte packetType, byte[] data, boolean awaitsResponse) {
        return instance.enqueue(packetType, data, awaitsResponse, -1);
    }

    /**
     * Alias of {@link #enqueue(byte, byte[], boolean, int)}.
     *
     * @param packetType      a byte indicating type of packet to be send
     * @param data            body of packet (containing actual data to be send)
     * @param awaitsResponse  mark send packet as ack
     * @param pos             position at which to place packet in the queue, -1 to insert to end
     */
    public static boolean sendPacket(byte packetType, byte[] data, boolean awaitsResponse, int pos) {
        return instance.enqueue(packetType, data, awaitsResponse, pos);
    }

    /**
     * Interrupts and removes current worker (if exists)
     */
    public static void stop() {
        // Interrupting the worker also clears its queue (see PacketSenderThread.interrupt), so
        // packets not yet sent are dropped.
        if (instance != null) {
            if (instance.worker != null) {
                instance.worker.interrupt();
                instance.worker = null;
            }
        }
        Log.d("RMC_Debug", "running = false... ");
    }

    public static void sendOrConnect(Context context, byte packetType, byte[] data) {
        // An existing, non-interrupted worker is reused as is. Otherwise the default config
        // decides the next step: open settings, start a worker, or show the screen built by
        // UiHelper.createIntent.
        if (ConnectionManager.getInstance(context).worker != null && !ConnectionManager.getInstance
                (context).worker.isInterrupted()) {
            ConnectionManager.sendPacket(packetType, data);
        } else {
            NetworkConfig config = SettingsDatabase.getDefaultConfig(context);
            if (config != null) {
                if (!config.isComplete()) {
                    Intent settingsIntent = new Intent(context, SettingsActivity.class);
                    // NEW_TASK is needed because the context may not be an Activity, such as an
                    // application or receiver context.
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(settingsIntent);
                } else {
                    ConnectionManager connectionManager = ConnectionManager.getInstance(context);
                    // The network type is refreshed before the allow-check, because the stored
                    // value may be stale when no worker has been running.
                    connectionManager.connectionType = AppUtils.getNetworkType(context);
                    if (connectionManager.isNetworkAllowed(config)) {
                        // connect starts the thread before sendPacket runs, so isAlive is true and
                        // the packet is queued. The worker's own auth packet is inserted at
                        // position 0, so it is still sent first.
                        connectionManager.connect(context);
                        ConnectionManager.sendPacket(packetType, data);
                    }
                }
            } else {
                context.startActivity(UiHelper.createIntent(context, 3, true, true, null));
            }
        }
    }

    public boolean isWorkerAlive() {
        // All four checks are needed. A worker can still be alive after openSocket failed (running
        // is false), or after its socket was closed.
        return worker != null && worker.running && worker.isAlive() && !worker.socket.isClosed();
    }

    public boolean enqueue(byte packetType, byte[] data, boolean awaitsResponse, int pos) {
        // With no live worker the packet is not kept and false is returned. The sequence number is
        // then not used up either.
        if (worker != null && worker.isAlive()) {
            // Locking the worker's queue keeps this insert from running at the same moment as the
            // worker's peek and remove.
            synchronized (worker.pendingPackets) {
                if (pos >= 0) {
                    // pos lets a packet jump the queue; sendAuth uses 0 to put authentication
                    // first. LinkedList.add throws if pos is larger than the current queue size.
                    worker.pendingPackets.add(pos, AppUtils.buildPacket(packetType, data, sequence, awaitsResponse));
                } else {
                    worker.pendingPackets.add(AppUtils.buildPacket(packetType, data, sequence, awaitsResponse));
                }
                // Wakes the worker if it is blocked in waitForPackets on this same monitor.
                worker.pendingPackets.notify();
                sequence++;
            }
            return true;
        }
        return false;
    }

    public void startWorker(PacketSenderThread worker) {
        // Always close previous worker before starting another one
        stop();
        this.worker = worker;
        // A worker that fails canRun is still stored, but never started. enqueue then returns
        // false because the thread is not alive.
        if (this.worker.canRun()) {
            this.worker.start();
        }
    }

    /**
     * Network types 1 and 2 are accepted only when the matching config flag is set, and type 3 is
     * always refused. Any other value is allowed. Each refusal shows a two-second toast and
     * returns false.
     */
    private boolean isNetworkAllowed(NetworkConfig config) {
        switch (connectionType) {
            case 1:
                if (!config.isWifiOnly()) {
                    AppUtils.showFormattedToast(context, Gravity.END | Gravity.TOP, 2000, R.drawable.ic_no_network
                            , Gravity.START | Gravity.TOP, R.string.nowifi);
                    return false;
                }
                break;
            case 2:
                if (!config.isInternetOk()) {
                    AppUtils.showFormattedToast(context, Gravity.END | Gravity.TOP, 2000, R.drawable.ic_signal_wifi_off,
                            Gravity.START | Gravity.TOP, R.string.noinet);
                    return false;
                }
                break;
            case 3:
                AppUtils.showFormattedToast(context, Gravity.END | Gravity.TOP, 2000, R.drawable.ic_no_network,
                                            Gravity.START | Gravity.TOP, R.string.unreachable);
                return false;
        }
        return true;
    }

    public void connect(Context context) {
        // Does nothing while a live, non-interrupted worker exists, so repeated calls never start
        // a second thread.
        if (worker == null || worker.isInterrupted()) {
            stop();
            connectionType = AppUtils.getNetworkType(context);
            // Create new worker and start sending packets
            NetworkConfig config = SettingsDatabase.getDefaultConfig(context);
            if (worker == null || !worker.running) {
                // The PacketSenderThread constructor throws IllegalArgumentException on a null
                // config, so a default config must exist when this runs.
                worker = new PacketSenderThread(context, config);
                worker.start();
            }
        }
    }

    /**
     * Restarts the worker when the network type is changed
     * @param context application context, passed by BroadcastReceiver
     * @param connectionType new connection type
     */
    public void onConnectionTypeChanged(Context context, int connectionType) {
        this.connectionType = connectionType;
        Log.d("RMC_Debug", String.format("Connection type changed, new type: %d", connectionType));
        // Only a worker that is actually running is restarted. With no worker, the new type is
        // just stored for the next connect.
        if(worker!=null && !worker.isInterrupted()) {
            Log.d("RMC_Debug", "Restarting... ");
            stop();
            // The default config is read without a null check here, so one is expected to exist
            // whenever a worker is running.
            NetworkConfig config = SettingsDatabase.getDefaultConfig(context);
            // After stop, the worker comes back only on type 1 or 2 with the matching flag set.
            // For any other type it stays stopped until sendOrConnect or connect runs again.
            switch (connectionType) {
                case 1:
                    if (config.isWifiOnly()) {
                        connect(context);
                    }
                    break;
                case 2:
                    if (config.isInternetOk()) {
                        connect(context);
                    }
                    break;
            }
        }
    }

    public int getConnectionType() {
        return connectionType;
    }
}
