package com.dravora.cwt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.dravora.cwt.base.BaseWidgetProvider;
import com.dravora.cwt.network.Packet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class AppUtils {
  private static Vibrator vibrator = null;
  private static Toast toast = null;

  public static final String[] vibrateActions = {BaseWidgetProvider.actionRefresh,
      BaseWidgetProvider.actionSettings, BaseWidgetProvider.actionNext,
      BaseWidgetProvider.actionPrev, BaseWidgetProvider.actionMute,
      BaseWidgetProvider.actionPlayPause, BaseWidgetProvider.actionTurnOffScreen,
      BaseWidgetProvider.actionTurnOffPc, BaseWidgetProvider.actionControls,
      BaseWidgetProvider.actionConfigs};

  public static Pattern hostPortPattern =
      Pattern.compile("^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|" +
          "localhost|(([0-9]{1,3}\\.){3})[0-9]{1,3}):[0-9]{1,5}$");

  // Returns an MD5 hexadecimal hash of the
  // string data passed into the function.
  public static String md5Hex(String text) {
    String hexHashed = "";
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] digest = md.digest(text.getBytes());
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
      }
      hexHashed = sb.toString();
    } catch (NoSuchAlgorithmException e) {
      Log.d("RMC_Debug", "No md5 algoritm supported");
    }
    return hexHashed;
  }

  // Computes the broadcast address of the current Wi-Fi network.
  public static InetAddress getBroadcastAddress(android.support.v7.app.AppCompatActivity context) {
    InetAddress ip = null;
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    DhcpInfo dhcp = wifiManager.getDhcpInfo();
    if (dhcp != null) {
      int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
      byte[] quads = new byte[4];
      for (int k = 0; k < 4; k++)
        quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
      try {
        ip = InetAddress.getByAddress(quads);
      } catch (UnknownHostException e) {
        e.printStackTrace();
      }
    }
    return ip;
  }

  // Shows a toast with the message of a string resource id.
  public static void showToastResource(final int rid, final Context context) {
    final Handler handler = new Handler(Looper.getMainLooper());
    try {
      new Thread(new Runnable() {
        public void run() {
          handler.post(new Runnable() {
            public void run() {
              Toast.makeText(context, context.getString(rid), Toast.LENGTH_LONG).show();
            }
          });
        }
      })
          .start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Shows a toast with a string message
  public static void showToast(final Context context, final String message) {
    final Handler handler = new Handler(Looper.getMainLooper());
    try {
      new Thread(new Runnable() {
        public void run() {
          handler.post(new Runnable() {
            public void run() {
              Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
          });
        }
      })
          .start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Shows a formatted toast with a string resource id.
  public static void showFormattedToast(final Context context, final int gravity,
                                        final int duration, final int iconId, final int iconGravity,
                                        final int rid, final String... formatted) {
    if (context != null) {
      final Handler handler = new Handler(Looper.getMainLooper());

      try {
        new Thread(new Runnable() {
          public void run() {
            handler.post(new Runnable() {
              public void run() {
                int defaultDuration = Toast.LENGTH_SHORT;
                String message = context.getString(rid);
                if (formatted.length > 0) {
                  message = String.format(message, (Object[]) formatted);
                }

                if (toast == null) {
                  toast = Toast.makeText(context, message, defaultDuration);
                }
                if (toast != null) {
                  toast.cancel();
                }

                toast = Toast.makeText(context, message, defaultDuration);
                if (gravity > 0) {
                  toast.setGravity(gravity, 0, 0);
                }

                if (duration > 0) {
                  toast.setDuration(duration);
                }

                toast.show();
              }
            });
          }
        })
            .start();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void vibrate(Context context) {
    int vibrationStrength = SettingsDatabase.getVibration(context);
    if (vibrationStrength > 0) {
      if (vibrator == null) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      }
      if (vibrator != null) {
        vibrator.vibrate(vibrationStrength);
      }
    }
  }

  public static void vibrateForAction(Context context, String action) {
    if (Arrays.asList(vibrateActions).contains(action)) {
      vibrate(context);
    }
  }

  // Checks what type of connection is established
  // returns 1: Mobile network, 2: wifi, 3: No network
  public static int getNetworkType(Context context) {

    // Get ConnectivityManager able to access network type information
    ConnectivityManager conMan = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Get type of network
    NetworkInfo netInfo = conMan.getActiveNetworkInfo();

    // Assume no connection initially
    int networkType = 3;

    if (netInfo != null) {
      //Check if connected
      if (netInfo.isAvailable() && netInfo.isConnectedOrConnecting()) {
        //Get type of network we are connected to
        int type = netInfo.getType();

        if ((type == ConnectivityManager.TYPE_ETHERNET) ||
            (type == ConnectivityManager.TYPE_WIFI)) {
          // Connected via WiFi or Ethernet
          networkType = 2;
        } else {
          // Otherwise assume a mobile connection
          networkType = 1;
        }
      }
    }

    return networkType;
  }


  // Gets the connected Wifi SSID if it is connected to a WLAN
  // Otherwise just returns a blank string for SSID
  public static String getWifiSsid(Context context) {
    String currentSsid = "";
    ConnectivityManager connManager = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    if (networkInfo != null && networkInfo.isConnected()) {
      WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();

      if (wifiInfo != null) {
        try {
          currentSsid = wifiInfo.getSSID();
        } catch (NullPointerException e) {
          Log.d("RMC_Debug", "SSID = null; ignoring");
        }
      }
    }

    return currentSsid;
  }

  // Gets the list of SSIDs for all saved WLANs on the device,
  // with the currently connected one first.
  // Turns on Wi-Fi if it is disabled.
  public static ArrayList<String> getConfiguredWifiSsids(Context context) {
    ArrayList<String> wifiSsids = new ArrayList<String>();
    wifiSsids.add(context.getString(R.string.nope));

    String currentSsid = getWifiSsid(context);
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
      // turn on to get available options if needed.
      wifiManager.setWifiEnabled(true);
    }
    List<WifiConfiguration> validConfiguredWifi = wifiManager.getConfiguredNetworks();

    if (validConfiguredWifi != null) {
      for (WifiConfiguration network : validConfiguredWifi) {
        if (network.SSID != null) {
          String ssidAlone = network.SSID;
          if (currentSsid.equals(ssidAlone)) {
            wifiSsids.add(0, ssidAlone.replaceAll("\"", ""));
          } else {
            wifiSsids.add(ssidAlone.replaceAll("\"", ""));
          }
        }
        Log.d("RMC_Debug", network.SSID + " " + network.networkId);
      }
    }

    return wifiSsids;
  }

  // Reads the first four bytes of the array as a little endian int.
  public static int readIntLittleEndian(byte[] data) {
    ByteBuffer buff = ByteBuffer.allocate(data.length);
    buff.order(ByteOrder.LITTLE_ENDIAN);
    buff.put(data);
    return buff.getInt(0);
  }

  // This method is used as setup for a single-linear dropdown spinner.  It requires the
  // context, app compat spinner, a list of spinner items and any optional listener to monitor
  //  changes with the spinner selection.
  public static AppCompatSpinner setupSpinner(Context context, AppCompatSpinner spinner,
                                              List<String> listOfItems,
                                              AdapterView.OnItemSelectedListener listener) {
    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item,
        listOfItems);
    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
    spinner.setAdapter(spinnerArrayAdapter);
    if (listener != null) {
      spinner.setOnItemSelectedListener(listener);
    }

    return spinner;
  }

  // Builds a packet with a magic header and builds in the packet type with data to store.
  // Header: start string, version byte, sequence number, command type, data length.
  public static Packet buildPacket(byte commandType, byte[] data,
                                   int sequenceNumber, boolean requiresResponse) {
    int size = "\u0006RMCAPP".length() +
        4 +
        3 +
        (data != null ? data.length : 0);
    ByteBuffer buffer = ByteBuffer.allocate(size);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.put("\u0006RMCAPP".getBytes());
    buffer.put((byte) 16);
    buffer.putInt(sequenceNumber);
    buffer.put(commandType);
    if (data != null) {
      byte dataLength = (byte) data.length;
      buffer.put(dataLength);
      buffer.put(data);
    } else {
      byte dataLength = (byte) 0;
      buffer.put(dataLength);
    }

    return new Packet(buffer, sequenceNumber, requiresResponse, commandType);
  }

  public static AdRequest buildAdRequest() {
    return new AdRequest.Builder()
        .addKeyword("banking")
        .addKeyword("food")
        .addKeyword("pizza")
        .addKeyword("delivery")
        .addKeyword("games")
        .addKeyword("tabletop games")
        .addKeyword("board games")
        .addKeyword("monopoly")
        .addKeyword("gambling")
        .addKeyword("dice")
        .build();
  }

  public static boolean verifyPurchase(String base64EncodedPublicKey,
                                       String signedData, String signature) {
    if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64EncodedPublicKey) ||
        TextUtils.isEmpty(signature)) {
      Log.e("RMC_Debug", "Purchase verification failed: missing data.");
      return false;
    }

    return SignatureVerifier.verifySignature(SignatureVerifier.decodePublicKey(
        base64EncodedPublicKey), signedData, signature);
  }

  // Get the modified base64 alphabet to use for decoding the public key provided.
  private static String getBase64Alphabet() {
    String base64Alphabet = "RFCDEBGHITKLZNOPQASJUVWXYMafcdebghitklznopqrsjuvwxym6193450782-{";
    base64Alphabet = base64Alphabet.replace('-', '+');
    base64Alphabet = base64Alphabet.replace('{', '/');
    base64Alphabet = base64Alphabet.replace('`', '=');
    return base64Alphabet;
  }

  // Custom base64 decoder that decodes the encoded key from a base64 alphabet to its binary
  // data form.  The equals sign is used as the trailing padding of the modified encoding.
  public static String decodeBase64(String encode) {
    String _base64Alphabet = getBase64Alphabet();
    char[] noiseCharacters = "%^$#()*!:;<>,.}+".toCharArray();
    String assembleBinary = "";
    for (char noise : noiseCharacters) {
      encode = encode.replace(new String(new char[] {noise}), "");
    }

    String substituted = encode.replaceAll("[^" + _base64Alphabet + "=]", "");
    substituted = substituted.replace("`", "=");
    String trailingPadding = "";
    if (substituted.charAt(substituted.length() - 1) == '=') {
      if (substituted.charAt(substituted.length() - 2) == '=') {
        trailingPadding = "AA";
      } else {
        trailingPadding = "A";
      }
    }

    substituted = substituted.substring(0, substituted.length() - trailingPadding.length()) +
        trailingPadding;

    for (int index = 0; index < substituted.length(); index += 4) {
      int buff = (_base64Alphabet.indexOf(substituted.charAt(index)) << 18) +
          (_base64Alphabet.indexOf(substituted.charAt(index + 1)) << 12) +
          (_base64Alphabet.indexOf(substituted.charAt(index + 2)) << 6) +
          _base64Alphabet.indexOf(substituted.charAt(index + 3));

      char r1 = (char) ((buff >>> 16) & 0xFF);
      char r2 = (char) ((buff >>> 8) & 0xFF);
      char r3 = (char) (buff & 0xFF);

      assembleBinary += r1;
      assembleBinary += r2;
      assembleBinary += r3;
    }
    return assembleBinary.substring(0, assembleBinary.length() - trailingPadding.length());
  }
}
