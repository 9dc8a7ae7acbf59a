/*
 * Part of the shore stand-in (see ShoreServer): the template reports. It hands out the templates' items from seed.json
 * and keeps each report the app submits, with its values, under the user and the report id the app gave it (key
 * app_id, beside the server's own id), in the seed's "reports" list, which the day's count (800300) reads.
 */
package shore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

public class Reports {

    private final ShoreServer shore;

    Reports(ShoreServer shore) {
        this.shore = shore;
        shore.handlers.put("800003", this::items);
        shore.handlers.put("800001", this::list);
        shore.handlers.put("800004", this::values);
        shore.handlers.put("800005", this::save);
        shore.handlers.put("800006", this::delete);
    }

    /** v = userId|tempId: the template's items. */
    private JsonObject items(String[] v) {
        if (shore.user(v[0]) == null) return ShoreServer.noUser();
        List<JsonObject> t = shore.list("templates", o -> o.get("id").getAsString().equals(v[1]));
        return t.isEmpty() ? ShoreServer.error("20", "No such template") : ShoreServer.ok(t.get(0).get("items"));
    }

    /** v = userId|page|size|mmsi|: the user's reports, newest first, one page. */
    private synchronized JsonObject list(String[] v) {
        if (shore.user(v[0]) == null) return ShoreServer.noUser();
        int page = Integer.parseInt(v[1]), size = Integer.parseInt(v[2]);
        List<JsonObject> mine = shore.list("reports", p -> p.get("user_id").getAsString().equals(v[0]));
        mine.sort((a, b) -> Long.compare(b.get("create_time").getAsLong(), a.get("create_time").getAsLong()));
        JsonArray r = new JsonArray();
        for (JsonObject p : mine.subList(Math.min(page * size, mine.size()), Math.min((page + 1) * size, mine.size()))) {
            JsonObject row = p.deepCopy();
            row.remove("values");
            row.remove("user_id");
            r.add(row);
        }
        return ShoreServer.ok(r);
    }

    /** v = userId|reportId|1: the report's values by item id. */
    private synchronized JsonObject values(String[] v) {
        JsonObject p = find(v[0], v[1]);
        return p == null ? ShoreServer.error("21", "No such report") : ShoreServer.ok(p.get("values"));
    }

    /** v = userId|mmsi|tempId|reportId|voyageId|voyageName|itemId,value,…: a new report, or new values for one. */
    private synchronized JsonObject save(String[] v) {
        if (shore.user(v[0]) == null) return ShoreServer.noUser();
        List<JsonObject> t = shore.list("templates", o -> o.get("id").getAsString().equals(v[2]));
        if (t.isEmpty()) return ShoreServer.error("20", "No such template");
        JsonObject p = find(v[0], v[3]);
        if (p == null) {
            p = new JsonObject();
            long id = 1;
            for (JsonObject o : shore.list("reports", o -> true)) id = Math.max(id, o.get("id").getAsLong() + 1);
            String now = String.valueOf(System.currentTimeMillis() / 1000);
            p.addProperty("id", String.valueOf(id));
            p.addProperty("app_id", v[3]);
            p.addProperty("user_id", v[0]);
            p.addProperty("temp_id", v[2]);
            p.add("parent_temp_id", t.get(0).get("parent_id"));
            p.add("name", t.get(0).get("name"));
            p.addProperty("create_time", now);
            p.addProperty("report_time", now);
            shore.add("reports", p);
        }
        p.addProperty("voyage_id", v[4]);
        p.addProperty("voyage_name", v[5]);
        String[] pairs = String.join("|", Arrays.copyOfRange(v, 6, v.length)).split(",", -1);
        JsonObject values = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) values.addProperty(pairs[i], pairs[i + 1]);
        p.add("values", values);
        return ShoreServer.ok(null);
    }

    /** v = userId|reportId */
    private synchronized JsonObject delete(String[] v) {
        JsonObject p = find(v[0], v[1]);
        if (p == null) return ShoreServer.error("21", "No such report");
        shore.remove("reports", p);
        return ShoreServer.ok(null);
    }

    /** The user's report with the app's report id. */
    public JsonObject find(String userId, String appId) {
        List<JsonObject> r = shore.list("reports", p -> p.get("user_id").getAsString().equals(userId)
                && p.has("app_id") && p.get("app_id").getAsString().equals(appId));
        return r.isEmpty() ? null : r.get(0);
    }
}
