// Stand-in for the PC server program that the app controls (not here): a small UDP server on
// 127.0.0.1. A client logs in with the md5 hex of the password (type 16 with that payload); after
// that every packet is acknowledged and printed as one line, its type and payload as text.
// Run it as: java com.dravora.cwt.pcserver.PcServer <port> <password>
package com.dravora.cwt.pcserver;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PcServer implements Runnable {
    private static final String HEADER = "\u0006RMCAPP";

    private final DatagramSocket socket;
    private final String passwordHash;
    private final Set<SocketAddress> loggedIn = new HashSet<>();
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private Thread thread;

    public PcServer(int port, String password) throws IOException, NoSuchAlgorithmException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        passwordHash = String.format("%032x", new BigInteger(1, digest));
    }

    public static void main(String[] args) throws Exception {
        new PcServer(Integer.parseInt(args[0]), args[1]).run();
    }

    // Serves on a daemon thread.
    public PcServer start() {
        thread = new Thread(this, "pc-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    // Returns once the port is free again.
    public void close() throws InterruptedException {
        socket.close();
        if (thread != null) {
            thread.join();
        }
    }

    // The lines printed for the commands received, in order.
    public BlockingQueue<String> getCommands() {
        return commands;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[14 + 255];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                handle(packet);
            } catch (IOException e) {
                // closed
            }
        }
    }

    // Header: "\u0006RMCAPP", version, id (4 bytes little endian), type, payload length, payload.
    private void handle(DatagramPacket packet) throws IOException {
        int length = packet.getLength();
        if (length < 14 || !new String(packet.getData(), 0, 7, StandardCharsets.ISO_8859_1).equals(HEADER)) {
            return;
        }
        ByteBuffer data = ByteBuffer.wrap(packet.getData(), 0, length).order(ByteOrder.LITTLE_ENDIAN);
        int id = data.getInt(8);
        int type = data.get(12);
        String payload = new String(packet.getData(), 14, Math.min(data.get(13) & 0xFF, length - 14),
                StandardCharsets.UTF_8);
        SocketAddress client = packet.getSocketAddress();
        byte code;
        if (type == 16 && !payload.isEmpty()) {
            code = (byte) (payload.equals(passwordHash) ? 1 : 3);
            if (code == 1) {
                loggedIn.add(client);
            }
        } else if (loggedIn.contains(client)) {
            String line = payload.isEmpty() ? String.valueOf(type) : type + " " + payload;
            System.out.println(line);
            commands.add(line);
            code = 1;
        } else {
            code = (byte) (type == 16 ? 1 : 2);
        }
        // Mouse moves are sent without awaiting a reply.
        if (type != 18) {
            byte[] reply = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putInt(id).put(code).array();
            socket.send(new DatagramPacket(reply, reply.length, client));
        }
    }
}
