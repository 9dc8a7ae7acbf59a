/*
 * Stand-in for the shore servers' voyage and dynamic-report codes, written from the app's side of them: the voyage
 * plans of the seed data ("voyages", with "voyage_plans" added to them) and their status, and the departure, noon,
 * voyage, anchor and berth reports, stored per voyage in memory. The older codes (GET ?v=) answer success with no
 * error_code, as those screens expect; the 8001xx codes answer "0".
 */
package shore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import static shore.ShoreServer.error;
import static shore.ShoreServer.noUser;
import static shore.ShoreServer.ok;

class Voyages {

    /** Voyage plan status: 1 may start, 2 under way, 3 ended. */
    private static final String READY = "1", UNDER_WAY = "2", ENDED = "3";

    /**
     * The fields of each report type's "v", in the order the write screens join them (index = report type 0..4),
     * named by the keys the read screens take them back under.
     */
    private static final String[][] FIELDS = {
            {"report_type", "time_depart", "lon", "lat", "course", "speed", "status", "cargo_time_str",
                    "un_berth_time_str", "eap", "eta_str", "remark", "voyage_id", "report_id"},
            {"report_type", "time_noon", "lon", "lat", "course", "speed", "voyage_time", "voyage_distance", "status",
                    "eap", "eta_str", "rpm", "max_displacement", "min_displacement", "weather", "pressure", "wind_speed",
                    "wind_course", "swell_height", "swell_course", "day_fo", "day_do", "day_fw", "remark", "voyage_id",
                    "report_id"},
            {"report_type", "time_voyage", "lon", "lat", "course", "speed", "status", "eap", "eta_str", "weather",
                    "pressure", "wind_speed", "wind_course", "swell_height", "swell_course", "remark", "voyage_id",
                    "report_id"},
            {"report_type", "time_anchor", "lon", "lat", "anchor_time_str", "anchor_name", "etb_str", "enb", "weather",
                    "pressure", "wind_speed", "wind_course", "swell_height", "swell_course", "day_fo", "day_do", "day_fw",
                    "remark", "voyage_id", "report_id"},
            {"report_type", "time_berth", "berth_time_str", "berth_name", "status", "time_depart",
                    "load_unload_weight", "ect_str", "etdb_str", "weather", "pressure", "wind_speed", "wind_course",
                    "swell_height", "swell_course", "day_fo", "day_do", "day_fw", "remark", "voyage_id", "report_id"}};

    private final ShoreServer shore;
    private final JsonArray reports = new JsonArray();
    private long nextId = 7001;

    Voyages(ShoreServer shore) {
        this.shore = shore;
        if (shore.seed.has("voyage_plans")) shore.seed.getAsJsonArray("voyages").addAll(shore.seed.getAsJsonArray("voyage_plans"));
        shore.handlers.put("800101", this::list);
        shore.handlers.put("800107", this::detail);
        shore.handlers.put("800103", v -> shore.user(v[0]) == null ? noUser() : ok(current(v[1])));
        shore.handlers.put("800104", v -> change(v, READY, UNDER_WAY, "start_time"));
        shore.handlers.put("800105", v -> change(v, UNDER_WAY, ENDED, "end_time"));
        shore.handlers.put("000021", this::history);
        shore.handlers.put("000022", this::reportList);
        shore.handlers.put("000025", v -> save(v, false));
        shore.handlers.put("000026", v -> save(v, true));
        shore.handlers.put("000027", this::delete);
        shore.handlers.put("000028", v -> report(v[0]) == null ? error("20", "No such report") : reply("report", report(v[0])));
    }

    /** v = userId|page|size|mmsi| */
    private JsonObject list(String[] v) {
        if (shore.user(v[0]) == null) return noUser();
        int page = Integer.parseInt(v[1]), size = Integer.parseInt(v[2]);
        List<JsonObject> mine = shore.list("voyages", p -> p.get("mmsi").getAsString().equals(v[3]));
        JsonArray r = new JsonArray();
        mine.stream().skip((long) page * size).limit(size).forEach(p -> r.add(summary(p)));
        return ok(r);
    }

    private static JsonObject summary(JsonObject p) {
        return copy(p, new JsonObject(), "id", "name", "start_time", "end_time", "departure_port", "arrival_port", "status");
    }

    /** Copies the named keys that "from" holds, each "key" or "key=keyInFrom", into "to". */
    private static JsonObject copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            String[] k = key.split("=");
            if (from.has(k[k.length - 1])) to.add(k[0], from.get(k[k.length - 1]));
        }
        return to;
    }

    /** v = userId|voyageId */
    private JsonObject detail(String[] v) {
        if (shore.user(v[0]) == null) return noUser();
        JsonObject p = voyage(v[1]);
        if (p == null) return error("20", "No such voyage");
        return ok(copy(p, new JsonObject(), "name", "departure=departure_port", "arrival=arrival_port", "start=start_time",
                "stop=end_time", "status", "cargo", "cargo_type", "mount", "reviewer", "review_result", "review_opinion"));
    }

    /** The ship's voyage under way: plan_id, empty when there is none. */
    private JsonObject current(String mmsi) {
        JsonObject r = new JsonObject();
        List<JsonObject> running = running(mmsi);
        r.addProperty("plan_id", running.isEmpty() ? "" : running.get(0).get("id").getAsString());
        return r;
    }

    private List<JsonObject> running(String mmsi) {
        return shore.list("voyages", p -> p.get("mmsi").getAsString().equals(mmsi) && UNDER_WAY.equals(p.get("status").getAsString()));
    }

    /**
     * v = userId|voyageId|epochSeconds: moves a voyage from one status to the next and records the time. Starting a
     * voyage ends the one the ship has under way, which the app has the user confirm first.
     */
    private JsonObject change(String[] v, String from, String to, String timeKey) {
        JsonObject u = shore.user(v[0]);
        if (u == null) return noUser();
        JsonObject p = voyage(v[1]);
        if (p == null || !p.get("mmsi").getAsString().equals(u.get("ship_mmsi").getAsString())) return error("20", "No such voyage");
        if (!from.equals(p.get("status").getAsString())) return error("21", "The voyage can't be changed in its status");
        if (UNDER_WAY.equals(to)) {
            for (JsonObject other : running(p.get("mmsi").getAsString())) {
                other.addProperty("status", ENDED);
                other.addProperty("end_time", v[2]);
            }
        }
        p.addProperty("status", to);
        p.addProperty(timeKey, v[2]);
        return ok(null);
    }

    /** v = userId|0: the ended voyages of the user's ship, each with its route, distance (nm), hours, cargo and owner. */
    private JsonObject history(String[] v) {
        JsonObject u = shore.user(v[0]);
        if (u == null) return noUser();
        JsonArray dt = new JsonArray();
        for (JsonObject p : shore.list("voyages", p -> p.get("mmsi").getAsString().equals(u.get("ship_mmsi").getAsString())
                && ENDED.equals(p.get("status").getAsString()))) {
            JsonObject plan = copy(p, new JsonObject(), "voyage_id=id", "voyage_name=name", "cargo_type", "total_distance", "owner");
            plan.addProperty("route", p.get("departure_port").getAsString() + " - " + p.get("arrival_port").getAsString());
            long seconds = Long.parseLong(p.get("end_time").getAsString()) - Long.parseLong(p.get("start_time").getAsString());
            plan.addProperty("total_time", String.format(Locale.ROOT, "%.1f", seconds / 3600.0));
            dt.add(plan);
        }
        JsonObject r = new JsonObject();
        r.add("dt", dt);
        return reply("r", r);
    }

    /** v = voyageId: the voyage's reports in brief, newest first. */
    private JsonObject reportList(String[] v) {
        JsonArray simple = new JsonArray();
        for (int i = reports.size() - 1; i >= 0; i--) {
            JsonObject p = reports.get(i).getAsJsonObject();
            if (!p.get("voyage_id").getAsString().equals(v[0])) continue;
            simple.add(copy(p, new JsonObject(), "id=report_id", "report_type", "update_time", "course", "speed", "anchor_name",
                    "anchor_time=anchor_time_str", "berth_name", "berth_time=berth_time_str", "eta=eta_str", "day_fo", "day_do",
                    "day_fw"));
        }
        JsonObject r = new JsonObject();
        r.add("simple", simple);
        return reply("r", r);
    }

    /**
     * v = the report's fields in its type's order, ending with voyageId|reportId. A new report keeps the id the app
     * gave it when that id is free, so both sides know it by one id; an edit replaces the fields of that report.
     */
    private JsonObject save(String[] v, boolean edit) {
        String[] names = FIELDS[Integer.parseInt(v[0])];
        if (v.length != names.length) return error("400", "Expected " + names.length + " fields, got " + v.length);
        JsonObject p = new JsonObject();
        for (int i = 0; i < names.length; i++) if (!v[i].isEmpty()) p.addProperty(names[i], v[i]);
        if (!p.has("voyage_id") || voyage(p.get("voyage_id").getAsString()) == null) return error("20", "No such voyage");
        JsonObject old = p.has("report_id") ? report(p.get("report_id").getAsString()) : null;
        if (edit) {
            if (old == null) return error("20", "No such report");
            reports.remove(old);
        } else if (old != null || !p.has("report_id") || !p.get("report_id").getAsString().matches("\\d+")) {
            p.addProperty("report_id", String.valueOf(nextId++));
        }
        p.addProperty("update_time", String.valueOf(System.currentTimeMillis() / 1000));
        reports.add(p);
        JsonObject r = new JsonObject();
        r.add("id", p.get("report_id"));
        return r;
    }

    /** v = type|reportId|voyageId */
    private JsonObject delete(String[] v) {
        JsonObject p = report(v[1]);
        if (p == null || !p.get("voyage_id").getAsString().equals(v[2]) || !p.get("report_type").getAsString().equals(v[0])) {
            return error("20", "No such report");
        }
        reports.remove(p);
        return new JsonObject();
    }

    private JsonObject report(String id) {
        for (JsonElement e : reports) if (e.getAsJsonObject().get("report_id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject voyage(String id) {
        List<JsonObject> r = shore.list("voyages", p -> p.get("id").getAsString().equals(id));
        return r.isEmpty() ? null : r.get(0);
    }

    /** A success of the older codes: no error_code. */
    private static JsonObject reply(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }
}
