/*
 * Sends Wake-on-LAN magic packets. A hex MAC string is turned into 6 bytes, and the packet is six
 * 0xFF bytes followed by that MAC repeated 16 times, 102 bytes in all. wake() sends it once over
 * UDP to broadcastAddress on a background thread and returns at once; failures are only logged.
 */
package com.dravora.cwt.network;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WakeOnLan {
    /**
     * 6 bytes of '0xFF' as header
     */
    static final byte[] syncHeader = {
            (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff};

    /**
     * Address the magic packet is sent to; the limited broadcast unless set otherwise
     */
    public static String broadcastAddress = "255.255.255.255";

    /**
     * Expects 12 hex digits with no separators, such as "001122AABBCC", read two at a time. If a
     * pair is not valid hex, parsing stops there and the remaining bytes stay zero.
     */
    private static byte[] parseMac(String macStr) {
        byte[] bytes = new byte[6];
        try {
            int i = 0, h = 0;
            while (h < macStr.length()) {
                bytes[i] = (byte) Integer.parseInt(macStr.substring(h, h + 2), 16);
                h += 2;
                i++;
            }
        } catch (java.lang.NumberFormatException e) {
            Log.d("RMC_Debug", "Invalid hex digit in MAC address.");
        }
        return bytes;
    }

    public static ByteBuffer buildMagicPacket(String macStr) {
        byte[] macBytes = parseMac(macStr);
        // 102 bytes magic packet
        ByteBuffer packet = ByteBuffer.allocate(syncHeader.length + 16 * macBytes.length);
        packet.order(ByteOrder.BIG_ENDIAN);
        packet.put(syncHeader);
        for (int i = 0; i < 16; i++) {
            packet.put(macBytes);
        }
        // The buffer's position is left at the end. wake() uses array(), which ignores the
        // position, so no flip is needed.
        return packet;
    }

    public static void wake(final String mac) {
        // Runs on its own thread because Android forbids network I/O on the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    InetAddress address = InetAddress.getByName(broadcastAddress);
                    ByteBuffer packet = WakeOnLan.buildMagicPacket(mac);
                    DatagramPacket datagram = new DatagramPacket(packet.array(),
                            packet.array().length, address, 9);
                    DatagramSocket socket = new DatagramSocket();
                    try {
                        socket.send(datagram);
                    } finally {
                        socket.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
