package biz.syriro.restaurant.kds;

import android.content.Context;
import android.os.StrictMode;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.NameValuePair;

/**
 * Helpers shared by the screens: the server calls (form-encoded POST, reply as text), the text
 * of an order line, messages, and the device id.
 */
public final class Utils {
    private Utils() {
    }

    /** Posts the params to a script that replies with a JSON array; "" when the server can't be reached. */
    public static String getJSONUrl(String url, List<NameValuePair> params) {
        return getHttpPost(url, params);
    }

    /** Posts the params form-encoded (UTF-8) and returns the reply body trimmed; "" on any failure. */
    public static String getHttpPost(String url, List<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (NameValuePair param : params) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, count);
                }
                return reply.toString("UTF-8").trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The choices joined with "/" up to the first empty one, after a space; "" when there is none. */
    public static String doChoiceMix(String c1, String c2, String c3) {
        String choice;
        if (c1.isEmpty()) {
            return "";
        } else if (c2.isEmpty()) {
            choice = c1;
        } else if (c3.isEmpty()) {
            choice = c1 + "/" + c2;
        } else {
            choice = c1 + "/" + c2 + "/" + c3;
        }
        return " " + choice.trim();
    }

    /** The options that are not empty, on a new line after " + ", joined with ", "; "" when there is none. */
    public static String doOptionMix(String o1, String o2, String o3, String o4, String o5, String o6) {
        StringBuilder option = new StringBuilder();
        for (String name : new String[]{o1, o2, o3, o4, o5, o6}) {
            if (name != null && !name.trim().isEmpty()) {
                option.append(option.length() == 0 ? "\n + " : ", ").append(name.trim());
            }
        }
        return option.toString();
    }

    /** A short notice that the server could not be reached; the screen stays as it is. */
    public static void doNetworkBroken(Context context) {
        Toast.makeText(context, R.string.error_can_not_connect_to_network, Toast.LENGTH_SHORT).show();
    }

    public static void doMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** Every server call runs on the main thread: let the network through there. */
    public static void setStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    /** The interface's hardware address as AA:BB:CC:DD:EE:FF, "" when it has none. */
    public static String getMACAddress(String iface) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(iface);
            byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (address == null) {
                return "";
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : address) {
                if (mac.length() > 0) {
                    mac.append(':');
                }
                mac.append(String.format(Locale.ROOT, "%02X", b));
            }
            return mac.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** A stable id made from the Android id and the MAC address. */
    public static String GetDeviceID(String androidId, String mac) {
        String id = UUID.nameUUIDFromBytes((androidId + "|" + mac).getBytes(StandardCharsets.UTF_8)).toString();
        return id.replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
    }
}
