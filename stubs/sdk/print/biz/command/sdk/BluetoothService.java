// Stand-in for the printer vendor's SDK (not available): an RFCOMM (SPP) printer link.
package print.biz.command.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Messages to the Handler: what=4 with Bundle "device_name", then what=1 arg1=3 once connected;
 * what=7 when the connect fails; what=6 when a write fails (connection lost). Nothing is posted
 * while the connection is idle, and stop() posts nothing.
 */
public class BluetoothService {

    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final String TAG = "BluetoothService";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_DEVICE_NAME = 4;
    private static final int MESSAGE_CONNECTION_LOST = 6;
    private static final int MESSAGE_UNABLE_CONNECT = 7;

    private final Handler handler;
    private int state = STATE_NONE;
    private Thread connectThread;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    /** 0 none, 2 connecting, 3 connected. */
    public synchronized int getState() {
        return state;
    }

    /**
     * Connects to the device on a background thread. Asked again for the device it is already
     * connected to, it keeps the link and reports it connected again; asked while connecting to
     * it, it lets that attempt finish. Any other link is stopped first.
     */
    public synchronized void connect(BluetoothDevice target) {
        if (state != STATE_NONE && target.getAddress().equals(device.getAddress())) {
            if (state == STATE_CONNECTED) {
                postConnected(target);
            }
            return;
        }
        stop();
        device = target;
        state = STATE_CONNECTING;
        connectThread = new Thread(() -> runConnect(target), TAG);
        connectThread.start();
    }

    private void runConnect(BluetoothDevice target) {
        BluetoothSocket s = null;
        OutputStream stream;
        try {
            s = target.createRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                if (connectThread != Thread.currentThread()) {
                    closeQuietly(s);
                    return;
                }
                socket = s;
            }
            s.connect();
            stream = s.getOutputStream();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "connect " + target.getAddress() + ": " + e);
            synchronized (this) {
                if (connectThread != Thread.currentThread()) {
                    return;
                }
                closeQuietly(s);
                reset();
            }
            handler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
            return;
        }
        synchronized (this) {
            if (connectThread != Thread.currentThread()) {
                closeQuietly(s);
                return;
            }
            connectThread = null;
            out = stream;
            state = STATE_CONNECTED;
            postConnected(target);
        }
    }

    private void postConnected(BluetoothDevice target) {
        String name;
        try {
            name = target.getName();
        } catch (SecurityException e) {
            name = null;
        }
        Message message = handler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", name != null ? name : target.getAddress());
        message.setData(bundle);
        handler.sendMessage(message);
        handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
    }

    /** Writes the bytes and flushes them; does nothing unless connected. */
    public void write(byte[] data) {
        OutputStream stream;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            stream = out;
        }
        try {
            stream.write(data);
            stream.flush();
        } catch (IOException e) {
            Log.w(TAG, "write: " + e);
            synchronized (this) {
                if (out != stream) {
                    return;
                }
                closeQuietly(socket);
                reset();
            }
            handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
        }
    }

    /** Closes the link or stops a connect in progress; safe to call any number of times. */
    public synchronized void stop() {
        closeQuietly(socket);
        reset();
    }

    private void reset() {
        connectThread = null;
        device = null;
        socket = null;
        out = null;
        state = STATE_NONE;
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
