/*
 * Replacement for BluetoothService of the printer maker's SDK, which no registry serves. It holds
 * only the members that Home calls and does their work on Android's own Bluetooth API: an RFCOMM
 * serial-port socket to the printer, opened off the main thread, and raw bytes written to it.
 * It reports to the handler with the numbers Home reads: what 1 = state change (arg1 2 connecting,
 * 3 connected), 5 = connection lost (a write failed), 6 = connection failed.
 */
package com.hoin.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

public class BluetoothService {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_CONNECTION_LOST = 5;
    private static final int MESSAGE_UNABLE_CONNECT = 6;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isBTopen() {
        return adapter != null && adapter.isEnabled();
    }

    public BluetoothDevice getDevByMac(String mac) {
        return adapter.getRemoteDevice(mac);
    }

    public synchronized void connect(final BluetoothDevice device) {
        stop();
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                adapter.cancelDiscovery();
                BluetoothSocket opened = null;
                try {
                    opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    opened.connect();
                    synchronized (BluetoothService.this) {
                        socket = opened;
                        out = opened.getOutputStream();
                    }
                    setState(STATE_CONNECTED);
                } catch (IOException e) {
                    close(opened);
                    handler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
                }
            }
        }).start();
    }

    public void write(byte[] data) {
        OutputStream stream;
        synchronized (this) {
            stream = out;
        }
        if (stream == null) return;
        try {
            stream.write(data);
            stream.flush();
        } catch (IOException e) {
            stop();
            handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
        }
    }

    /** Prints one line: the text in the given charset, then a line feed. */
    public void sendMessage(String message, String charset) {
        write((message + "\n").getBytes(Charset.forName(charset)));
    }

    public synchronized void stop() {
        close(socket);
        socket = null;
        out = null;
    }

    private void setState(int state) {
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    private static void close(BluetoothSocket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
