// Stand-in for the printer vendor's SDK (not available): a TCP connection to a network printer.
package com.zj.wfsdk;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Messages to the Handler: what=0 connected, what=2 could not connect, what=1 closed (only
 * when a connection was open). Nothing else is posted.
 */
public class WifiCommunication {

    private static final String TAG = "WifiCommunication";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final Handler handler;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private boolean closed;

    public WifiCommunication(Handler handler) {
        this.handler = handler;
    }

    /** Connects to ip:port on a background thread, then posts what=0 or what=2 (once). */
    public void initSocket(String ip, int port) {
        final Socket pending = new Socket();
        synchronized (this) {
            socket = pending;
        }
        new Thread(() -> {
            try {
                pending.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                synchronized (this) {
                    if (closed) {
                        closeQuietly(pending);
                        return;
                    }
                    in = pending.getInputStream();
                    out = pending.getOutputStream();
                }
                handler.obtainMessage(0).sendToTarget();
            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "connect " + ip + ":" + port + ": " + e);
                closeQuietly(pending);
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                    socket = null;
                }
                handler.obtainMessage(2).sendToTarget();
            }
        }, TAG).start();
    }

    /** Writes the bytes and flushes them at once; does nothing when not connected. */
    public void sndByte(byte[] data) {
        OutputStream stream;
        synchronized (this) {
            stream = out;
        }
        if (stream == null) {
            return;
        }
        try {
            stream.write(data);
            stream.flush();
        } catch (IOException e) {
            Log.w(TAG, "send: " + e);
        }
    }

    /** A byte the printer has sent (0..255), or -1 when none is waiting; never blocks. */
    public int revByte() {
        InputStream stream;
        synchronized (this) {
            stream = in;
        }
        if (stream == null) {
            return -1;
        }
        try {
            return stream.available() > 0 ? stream.read() : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Closes the connection (or stops a pending connect); posts what=1 when one was open. */
    public void close() {
        boolean wasOpen;
        Socket toClose;
        synchronized (this) {
            wasOpen = out != null;
            toClose = socket;
            closed = true;
            socket = null;
            in = null;
            out = null;
        }
        if (toClose != null) {
            closeQuietly(toClose);
        }
        if (wasOpen) {
            handler.obtainMessage(1).sendToTarget();
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
