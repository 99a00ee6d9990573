package com.wellevio.shop;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The print agent: drains the server's print queue onto local printers.
 *
 * One round:
 *
 *   1. Flush local effects first: ack printed jobs and report jobs that
 *      failed last round.
 *   2. Send a heartbeat with printer states when one is due.
 *   3. Claim a batch of up to 3 jobs, handing back the claims released
 *      since the last round.
 *   4. Print each job in order. Once a printer refuses a job, the rest of
 *      its jobs in the batch are released rather than tried.
 *
 * A journal keeps the state of every job, so after a restart printed jobs
 * get their ack replayed and claimed jobs are handed back.
 */
public final class PrintAgent {

    private final Context ctx;
    private final Prefs prefs;
    private final Journal journal;
    /**
     * A fresh id for each agent, so each service start claims under a new instance.
     */
    private final String instance = Prefs.newInstance();

    /** Printed ids not yet acknowledged. */
    private final Set<String> acks = new HashSet<>();
    /** Claims to hand back: jobId to whether a print STARTED for it. */
    private final Map<String, Boolean> releases = new LinkedHashMap<>();
    /** Failures not yet reported: jobId to [claimToken, code, sent]. */
    private final Map<String, String[]> fails = new LinkedHashMap<>();
    /**
     * printer id to "ok", "error" or "offline". Not journaled, so every printer reports "unknown"
     * again after a restart.
     */
    private final Map<String, String> printerState = new HashMap<>();

    private JSONArray printers = new JSONArray();
    private long nextHeartbeat = 0;
    /**
     * The server's pollMs replaces this after the first successful claim.
     */
    private long pollMs = 3000;
    public volatile int printedCount = 0;

    public PrintAgent(Context context, Prefs prefs) {
        this.ctx = context.getApplicationContext();
        this.prefs = prefs;
        this.journal = new Journal(ctx);
        // Restore state from the journal: done jobs just need their ack
        // replayed; claimed jobs and failed ones not yet reported are handed back, and "started"
        // ones (print fired, outcome unknown) are handed back marked as started.
        for (String jobId : journal.all("done")) acks.add(jobId);
        for (String jobId : journal.all("claimed")) releases.put(jobId, false);
        for (String jobId : journal.all("failed")) releases.put(jobId, false);
        for (String jobId : journal.all("started")) releases.put(jobId, true);
    }

    public long pollMs() {
        return pollMs;
    }

    /**
     * One full round. Returns false only when the server rejects the token.
     */
    public boolean round() {
        String token = prefs.token();
        // Returning true keeps the caller from clearing a pairing that is already gone.
        if (token == null) return true;

        // Flush local effects before claiming anything new.
        if (!flush(token)) return true; // offline is not unpaired

        // At most one heartbeat every 30s.
        if (System.currentTimeMillis() >= nextHeartbeat) heartbeat(token);

        try {
            JSONArray released = new JSONArray();
            for (Map.Entry<String, Boolean> entry : releases.entrySet()) {
                released.put(new JSONObject().put("id", entry.getKey()).put("started", entry.getValue()));
            }
            JSONObject body = new JSONObject()
                    .put("instance", instance)
                    .put("holding", new JSONArray())
                    .put("released", released)
                    .put("max", 3);
            Api.Reply result = Api.post(ctx, "/api/print-agent/claim", body, token);
            // The only path that returns false.
            if (result.status == 401) return false;
            // On other errors the releases stay queued and are sent with the next claim.
            if (!result.ok()) return true;
            JSONObject reply = result.body;
            // The server has taken the releases; keep the journal in step.
            for (String id : new ArrayList<>(releases.keySet())) journal.mark(id, "released");
            releases.clear();
            // For example, 500 becomes 2000, 60000 becomes 15000, and a missing value gives 3000.
            pollMs = Math.max(2000, Math.min(15000, reply.optLong("pollMs", 3000)));
            // Without "printers" in the reply, the previous list is kept.
            if (reply.has("printers")) printers = reply.getJSONArray("printers");

            JSONArray jobs = reply.optJSONArray("jobs");
            if (jobs == null) return true;

            Set<String> refused = new HashSet<>(); // printers that refused this batch
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject job = jobs.getJSONObject(i);
                String id = job.getString("id");
                String printerId = job.optString("printerId");

                // A job this device already printed only needs its ack.
                if (journal.printed(id)) {
                    acks.add(id);
                    continue;
                }
                // Marked before printing, so a restart hands the job back if the process dies
                // here.
                journal.mark(id, "claimed");

                // Later jobs for a refused printer go back as not started without a print attempt.
                if (refused.contains(printerId)) {
                    releases.put(id, false);
                    continue;
                }
                if (!printOne(job)) refused.add(printerId);
            }
            // Reports this batch's outcomes now. Anything left stays queued and is flushed at the
            // start of the next round.
            flush(token);
        } catch (Exception error) {
            // offline or a malformed reply: try again next round
        }
        return true;
    }

    /**
     * Try to print one job. Returns false when the printer failed the job, which the
     * caller treats as "this printer is out for the batch".
     */
    private boolean printOne(JSONObject job) throws JSONException {
        String id = job.getString("id");

        JSONObject printer = printerById(job.optString("printerId"));
        if (printer == null) {
            // No "started" mark is written, so the journal keeps "claimed" until the failure is
            // reported.
            fails.put(id, new String[]{job.optString("claimToken"), "not_found", "none"});
            return false;
        }

        byte[] bytes;
        try {
            bytes = Base64.decode(job.getString("bytes"), Base64.DEFAULT);
        } catch (JSONException | IllegalArgumentException bad) {
            // Missing or undecodable data is the job's fault, not the printer's: report it and go on.
            fails.put(id, new String[]{job.optString("claimToken"), "bad_data", "none"});
            return true;
        }

        // Written before the print, so a crash mid-print is known after a restart.
        journal.mark(id, "started");
        Transports.Result result = Transports.print(ctx, printer.getJSONObject("connection"),
                bytes, job.optInt("copies", 1));

        printerState.put(printer.getString("id"),
                result.ok() ? "ok" : "unsupported".equals(result.code) ? "error" : "offline");

        if (result.ok()) {
            journal.mark(id, "done");
            acks.add(id);
            printedCount++;
            return true;
        }
        // When bytes may have reached the printer, the journal stays "started", so a restart hands
        // the job back marked as started.
        if (!result.maybeSent) journal.mark(id, "failed");
        fails.put(id, new String[]{job.optString("claimToken"), result.code,
                result.maybeSent ? "maybe" : "none"});
        return false;
    }

    private JSONObject printerById(String id) {
        for (int i = 0; i < printers.length(); i++) {
            JSONObject printer = printers.optJSONObject(i);
            if (printer != null && id.equals(printer.optString("id"))) return printer;
        }
        return null;
    }

    /**
     * Report acks and failures. Returns false on a network or server error;
     * whatever was not reported stays queued.
     */
    private boolean flush(String token) {
        try {
            for (String id : new ArrayList<>(acks)) {
                Api.Reply result = Api.post(ctx, "/api/print-agent/ack",
                        new JSONObject().put("jobId", id), token);
                // Only a network error (status 0) or a 5xx keeps the item queued. Any other
                // status, including 4xx, counts as delivered and drops it.
                if (result.status == 0 || result.status >= 500) return false;
                journal.mark(id, "acked");
                acks.remove(id);
            }
            // Iterate a snapshot, delete from the live map keyed by id.
            for (Map.Entry<String, String[]> entry : new ArrayList<>(fails.entrySet())) {
                String[] value = entry.getValue();
                JSONObject body = new JSONObject()
                        .put("jobId", entry.getKey())
                        .put("claimToken", value[0])
                        .put("code", value[1])
                        .put("sent", value[2]);
                Api.Reply result = Api.post(ctx, "/api/print-agent/fail", body, token);
                if (result.status == 0 || result.status >= 500) return false;
                journal.mark(entry.getKey(), "released");
                fails.remove(entry.getKey());
            }
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    private void heartbeat(String token) {
        // Set before sending, so a failed heartbeat also waits 30s before the next try.
        nextHeartbeat = System.currentTimeMillis() + 30000;
        try {
            String platform = ("Android " + Build.VERSION.RELEASE + " " + Build.MODEL).trim();
            JSONArray states = new JSONArray();
            for (int i = 0; i < printers.length(); i++) {
                JSONObject printer = printers.getJSONObject(i);
                String state = printerState.get(printer.getString("id"));
                states.put(new JSONObject().put("id", printer.getString("id"))
                        .put("state", state != null ? state : "unknown"));
            }
            JSONObject body = new JSONObject()
                    .put("version", "1.0.0")
                    .put("platform", platform.substring(0, Math.min(40, platform.length())))
                    .put("queue", acks.size() + fails.size())
                    .put("printers", states)
                    .put("discovered", Transports.bonded(ctx));
            Api.post(ctx, "/api/print-agent/heartbeat", body, token);
        } catch (Exception ignored) {
        }
    }

    // -- Pairing ----------------------------------------------------------

    /** Pair with a code. Returns the restaurant name, or null on failure. */
    public static String pair(Context context, Prefs prefs, String code) {
        try {
            String name = (Build.MANUFACTURER + " " + Build.MODEL).trim();
            // Capped at 40 characters; an empty name is sent as "Android".
            if (name.length() > 40) name = name.substring(0, 40);
            JSONObject body = new JSONObject()
                    .put("code", code.trim())
                    .put("name", name.isEmpty() ? "Android" : name)
                    .put("version", "1.0.0")
                    .put("platform", "Android " + Build.VERSION.RELEASE);
            // Pairing is sent without a token.
            Api.Reply result = Api.post(context, "/api/print-agent/pair", body, null);
            if (result.ok() && result.body.has("token")) {
                // A reply without "restaurant" stores and returns "", which is not null, so the
                // caller treats it as success.
                String restaurant = result.body.optString("restaurant", "");
                prefs.setPairing(result.body.getString("token"), restaurant);
                return restaurant;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public interface Listener {
        void onState(String state);
    }
}
