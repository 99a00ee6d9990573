package com.wellevio.shop;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Per-order print state on this device, kept in a JSON file that is
 * replaced atomically and synced to disk on every write.
 */
public final class Journal {

    /** Entries older than three days are dropped on load. */
    private static final long KEEP_MS = 72L * 3600_000L;

    private final File file;
    /**
     * Keyed by order id. Each value is {"s": state, "t": time of the last mark in ms}.
     */
    private final JSONObject entries;

    public Journal(Context ctx) {
        this.file = new File(ctx.getFilesDir(), "print-journal.json");
        JSONObject loaded = new JSONObject();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                loaded = new JSONObject(new String(Api.readAll(in), StandardCharsets.UTF_8));
            } catch (Exception corrupt) {
                // An unreadable journal starts empty.
                loaded = new JSONObject();
            }
        }
        this.entries = loaded;
        // Stale entries are pruned only here, and their removal reaches disk only with the next
        // mark.
        prune();
    }

    /** The recorded state of an order, or null. */
    public synchronized String state(String orderId) {
        JSONObject e = entries.optJSONObject(orderId);
        // With a null fallback, a missing "s" gives null rather than an empty string.
        return e != null ? e.optString("s", null) : null;
    }

    /** True once the order is in state "done" or "acked". */
    public synchronized boolean printed(String orderId) {
        String s = state(orderId);
        return "done".equals(s) || "acked".equals(s);
    }

    public synchronized void mark(String orderId, String state) {
        try {
            entries.put(orderId, new JSONObject()
                .put("s", state)
                .put("t", System.currentTimeMillis()));
            // Each mark rewrites the whole file.
            save();
        } catch (Exception ignored) {
            // A failed write is ignored.
        }
    }

    /** ids in a given state. */
    public synchronized List<String> all(String state) {
        List<String> out = new ArrayList<>();
        Iterator<String> keys = entries.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (state.equals(state(k))) out.add(k);
        }
        return out;
    }

    private void prune() {
        long cutoff = System.currentTimeMillis() - KEEP_MS;
        List<String> drop = new ArrayList<>();
        Iterator<String> keys = entries.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            JSONObject e = entries.optJSONObject(k);
            // A missing or non-numeric "t" reads as 0, so the entry is dropped.
            if (e == null || e.optLong("t") < cutoff) drop.add(k);
        }
        // Keys are collected first and removed afterwards, so the key iterator is never used on a
        // changing object.
        for (String k : drop) entries.remove(k);
    }

    private void save() throws IOException {
        // Writing to a side file and renaming it means a reader sees either the old file or the
        // new one, never a partial one.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
            // Synced before the rename, so the name never points at data that has not reached the
            // disk.
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) throw new IOException("rename");
    }
}
