/*
 * Part of the shore stand-in (see ShoreServer): the position log that the app uploads after a satellite link
 * (svc 000068, v = JSON list of {imei, lat, lon, signal, time}). It keeps every position received; the reply
 * carries no error_code, which the app reads as success.
 */
package shore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PositionLog {

    public final JsonArray positions = new JsonArray();

    PositionLog(ShoreServer shore) {
        shore.handlers.put("000068", v -> {
            JsonArray batch = JsonParser.parseString(String.join("|", v)).getAsJsonArray();
            synchronized (positions) {
                positions.addAll(batch);
            }
            return new JsonObject();
        });
    }
}
