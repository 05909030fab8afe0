package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the app's back-end, which can't be had (see MobapiServer).
 * Stores what devices send with submit-tracking-data-2, per user and publication (progress,
 * self-evaluation, quiz performance, stored texts, notes, favourite), in memory, and answers each
 * device with what it lacks: the rows changed since the sync number it sent, less the rows it has
 * just sent itself. One change counter per user and publication gives every sync number.
 */
final class Tracking {

    /** One stored row, with the change number it was last written at and the request that wrote it. */
    static final class Row {
        Map<String, Object> fields;
        long seq;
        long request;
    }

    /** Everything one user has for one publication. */
    static final class Data {
        final Map<String, Map<String, Row>> kinds = new HashMap<>();
        long seq;
        int resetCount;
        Boolean favourite;
        long lastActive;
        long completedTimestamp;

        Map<String, Row> rows(String kind) {
            return kinds.computeIfAbsent(kind, k -> new LinkedHashMap<>());
        }

        int completedTasks(Set<String> taskIds) {
            int n = 0;
            for (Row r : rows("progress").values())
                if (Boolean.TRUE.equals(r.fields.get("is_completed")) && taskIds.contains(String.valueOf(r.fields.get("task_id"))))
                    n++;
            return n;
        }
    }

    private final Map<String, Data> data = new HashMap<>();
    private long requests;
    private long nextNoteId = 1;

    synchronized Data get(String user, String code) {
        return data.computeIfAbsent(user + "\n" + code, k -> new Data());
    }

    /** The server's side of a reset: the data goes and the devices are told to wipe theirs. */
    synchronized void reset(String user, String code) {
        int count = get(user, code).resetCount + 1;
        data.remove(user + "\n" + code);
        get(user, code).resetCount = count;
    }

    /** Stores one submit-tracking-data-2 request and builds its JSON reply. */
    synchronized Map<String, Object> submit(String user, String code, Map<String, String> p, Set<String> taskIds) {
        Data d = get(user, code);
        long request = ++requests;
        Map<String, Object> reply = new LinkedHashMap<>();
        int deviceResets = (int) number(p.get("reset_count"), 0);
        boolean doReset = deviceResets < d.resetCount;
        reply.put("do_reset", doReset);
        List<Object> noteIds = new ArrayList<>();
        if (!doReset) {
            d.resetCount = deviceResets;
            for (Map<String, Object> o : items(p.get("progress")))
                put(d, "progress", String.valueOf(o.get("task_id")), o, request);
            for (Map<String, Object> o : items(p.get("self_evaluation"))) {
                String key = o.get("chapter_id") + "/" + o.get("statement_number");
                putIfNewer(d, "self_evaluation", key, o, request);
            }
            for (Map<String, Object> o : items(p.get("synced_texts")))
                putIfNewer(d, "synced_texts", String.valueOf(o.get("key")), o, request);
            for (Map<String, Object> o : items(p.get("performance")))
                addPerformance(d, o, request);
            for (Map<String, Object> o : items(p.get("notes"))) {
                Object serverId = o.get("server_id");
                if (serverId == null) {
                    serverId = nextNoteId++;
                    noteIds.add(Json.object("client_id", o.get("client_id"), "server_id", serverId));
                }
                put(d, "notes", String.valueOf(serverId), Json.object("server_id", serverId,
                        "page_id", o.get("page_id"), "content", o.get("content"), "timestamp", o.get("timestamp")), request);
            }
            String favouriteSync = p.get("favourite_sync");
            if ("activity".equals(favouriteSync) || "explicit".equals(favouriteSync))
                d.favourite = "true".equals(p.get("is_favourite"));
        }
        d.lastActive = Math.max(d.lastActive, number(p.get("current_time"), 0));

        reply(d, p, doReset, request, reply, "progress", "progress_sync_num", "task_id", "is_completed");
        reply(d, p, doReset, request, reply, "self_evaluation", "self_evaluation_sync_num", "chapter_id", "statement_number", "rating");
        reply(d, p, doReset, request, reply, "performance", "performance_sync_num", "quiz_id", "score", "max_score");
        reply(d, p, doReset, request, reply, "synced_texts", "text_sync_num", "key", "value");
        reply(d, p, doReset, request, reply, "notes", "note_sync_num", "server_id", "page_id", "content");
        if (!noteIds.isEmpty()) reply.put("note_ids", noteIds);

        int done = d.completedTasks(taskIds);
        if (!taskIds.isEmpty() && done == taskIds.size()) {
            reply.put("completeness", d.completedTimestamp == 0 ? "newly-complete" : "already-complete");
            if (d.completedTimestamp == 0) d.completedTimestamp = Math.max(1, d.lastActive);
        } else {
            d.completedTimestamp = 0;
            reply.put("completeness", d.rows("progress").isEmpty() ? "no-data" : "incomplete");
        }
        if (d.completedTimestamp != 0) reply.put("completed_timestamp", d.completedTimestamp);
        if (d.lastActive != 0) reply.put("last_active", d.lastActive);
        if (d.favourite != null) reply.put("is_favourite", d.favourite);
        reply.put("reset_count", d.resetCount);
        return reply;
    }

    private static void put(Data d, String kind, String key, Map<String, Object> fields, long request) {
        Row r = d.rows(kind).computeIfAbsent(key, k -> new Row());
        r.fields = fields;
        r.seq = ++d.seq;
        r.request = request;
    }

    /** Keeps the newer of the stored row and the sent one; an older one sent makes the stored one go back. */
    private static void putIfNewer(Data d, String kind, String key, Map<String, Object> fields, long request) {
        Row old = d.rows(kind).get(key);
        Object sent = fields.get("timestamp");
        if (old == null || sent == null || number(sent, 0) >= number(old.fields.get("timestamp"), 0))
            put(d, kind, key, fields, request);
        else
            old.seq = ++d.seq;
    }

    /** Adds the attempts and keeps the best score (by share of the maximum). */
    private static void addPerformance(Data d, Map<String, Object> sent, long request) {
        String key = String.valueOf(sent.get("quiz_id"));
        Row old = d.rows("performance").get(key);
        Map<String, Object> f = old == null ? Json.object("quiz_id", sent.get("quiz_id"), "attempts", 0L) : old.fields;
        f.put("attempts", number(f.get("attempts"), 0) + number(sent.get("attempts"), 0));
        if (sent.get("score") != null) {
            double score = number(sent.get("score"), 0) * (double) Math.max(1, number(f.get("max_score"), 1));
            double best = number(f.get("score"), -1) * (double) Math.max(1, number(sent.get("max_score"), 1));
            if (f.get("score") == null || score >= best) {
                f.put("score", sent.get("score"));
                f.put("max_score", sent.get("max_score"));
                f.put("timestamp", sent.get("timestamp"));
            } else if (old != null) {
                old.seq = ++d.seq;
                return;
            }
        }
        put(d, "performance", key, f, request);
    }

    /** Puts the sync number and the rows changed since the device's number that it did not send now (if any). */
    private static void reply(Data d, Map<String, String> p, boolean all, long request, Map<String, Object> reply,
                              String kind, String syncParam, String... fields) {
        if (!p.containsKey(syncParam)) return;
        long since = all ? -1 : number(p.get(syncParam), -1);
        List<Object> rows = new ArrayList<>();
        for (Row r : d.rows(kind).values()) {
            if (r.seq <= since || r.request == request) continue;
            if (kind.equals("performance") && r.fields.get("score") == null) continue;
            Map<String, Object> o = new LinkedHashMap<>();
            for (String f : fields) o.put(f, r.fields.get(f));
            rows.add(o);
        }
        reply.put(syncParam, d.seq);
        if (!rows.isEmpty()) reply.put(kind, rows);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(String json) {
        if (json == null) return new ArrayList<>();
        return (List<Map<String, Object>>) Json.parse(json);
    }

    static long number(Object v, long fallback) {
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? fallback : Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
