package com.wellevio.shop;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends raw print bytes to a printer: a network printer over TCP, or a Bluetooth printer over
 * RFCOMM.
 */
public final class Transports {

    /** The serial port profile. */
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The limit for the TCP connect only; the Bluetooth connect is given no limit here.
     */
    private static final int CONNECT_MS = 5000;
    /**
     * The limit for writing all copies and flushing, counted from the start of write.
     */
    private static final int WRITE_MS = 15000;

    /** The outcome of one print: code is null when it printed. */
    public static final class Result {
        /**
         * One of "unreachable", "no_adapter", "no_permission", "write_failed" or "unsupported"
         * when the print failed.
         */
        public final String code;
        /** True when the print failed after bytes began to leave. */
        public final boolean maybeSent;
        Result(String code, boolean maybeSent) { this.code = code; this.maybeSent = maybeSent; }
        public boolean ok() { return code == null; }
    }

    private Transports() {}

    /** Writes the bytes `copies` times to the printer that `connection` names. */
    public static Result print(Context ctx, JSONObject connection, byte[] bytes, int copies) {
        String type = connection.optString("type");
        // A connection without a port falls back to 9100.
        if ("network".equals(type)) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(connection.optString("host"),
                        connection.optInt("port", 9100)), CONNECT_MS);
                return write(socket, socket.getOutputStream(), bytes, copies);
            } catch (IOException e) {
                // Failing to connect or to get the stream happens before any byte is written, so
                // maybeSent stays false.
                return new Result("unreachable", false);
            } finally {
                // Runs after write has returned too, so the socket is closed on success as well as
                // on failure.
                close(socket);
            }
        }
        if ("bluetooth".equals(type)) {
            BluetoothAdapter adapter = adapter(ctx);
            // The adapter is checked before the permission, so a device without Bluetooth reports
            // no_adapter even when the permission is missing.
            if (adapter == null) return new Result("no_adapter", false);
            if (!allowed(ctx)) return new Result("no_permission", false);
            BluetoothSocket socket = null;
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // the catch below turns into "unreachable".
                socket = adapter.getRemoteDevice(connection.optString("address"))
                        .createRfcommSocketToServiceRecord(SERIAL);
                socket.connect();
                return write(socket, socket.getOutputStream(), bytes, copies);
            } catch (IOException | IllegalArgumentException e) {
                return new Result("unreachable", false);
            } finally {
                close(socket);
            }
        }
        // Any other type, including a missing one that optString returns as empty, ends here.
        return new Result("unsupported", false);
    }

    /** The bonded Bluetooth devices as {name, address}; empty without an adapter or permission. */
    public static JSONArray bonded(Context ctx) {
        JSONArray out = new JSONArray();
        BluetoothAdapter adapter = adapter(ctx);
        if (adapter == null || !allowed(ctx)) return out;
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // JSONObject.put declares a checked JSONException, which the catch below swallows
                // together with any failure reading the devices; devices added before a failure
                // stay in the result.
                out.put(new JSONObject().put("name", device.getName()).put("address", device.getAddress()));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Writes on a connected socket; a write that outlasts WRITE_MS is ended by closing it. */
    private static Result write(Closeable socket, OutputStream out, byte[] bytes, int copies) {
        // A daemon timer, so its thread never keeps the process alive.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            // Closing the socket from the timer thread makes a blocked write throw, which is
            // reported as write_failed with maybeSent true.
            @Override public void run() { close(socket); }
        }, WRITE_MS);
        try {
            // With copies at 0 or below nothing is written, yet the flush runs and success is
            // reported.
            for (int i = 0; i < copies; i++) out.write(bytes);
            out.flush();
            return new Result(null, false);
        } catch (IOException e) {
            return new Result("write_failed", true);
        } finally {
            // Cancelled on every exit so the timer never closes a socket after the write has
            // finished.
            timer.cancel();
        }
    }

    private static BluetoothAdapter adapter(Context ctx) {
        BluetoothManager manager = ctx.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    private static boolean allowed(Context ctx) {
        // Below API 31 BLUETOOTH_CONNECT is not a runtime permission, so access is assumed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private static void close(Closeable closeable) {
        try {
            // A failing close is ignored, so it never changes the Result already chosen.
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }
}
