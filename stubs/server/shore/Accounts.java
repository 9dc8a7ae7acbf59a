/*
 * Part of the shore servers' stand-in (see ShoreServer): the account codes. A code sent "by SMS" is kept with its phone
 * number (smsCode reads what the phone would receive); the forgot-password screens check it and set a new password on
 * the user with that mobile; change password checks the old one; the image code is a new random text per request.
 */
package shore;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

    private final ShoreServer shore;
    private final SecureRandom random = new SecureRandom();
    /** The last code sent to each phone number, and the image code each phone has to type. */
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>(), imageCodes = new ConcurrentHashMap<>();

    Accounts(ShoreServer shore) {
        this.shore = shore;
        shore.handlers.put("80030B", this::sendCode);
        shore.handlers.put("800308", v -> checkCode(v[0], v[1]));
        shore.handlers.put("000057", v -> checkCode(v[0], v[1]));
        shore.handlers.put("800309", this::forgotPassword);
        shore.handlers.put("800307", this::changePassword);
    }

    /** What the phone with this number received last. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /**
     * v = phone (new base), or phone|imageCode (service base): with an image code, one that is not the one
     * issued for this phone answers a new image code (r) instead of sending; phone alone refreshes it.
     */
    private JsonObject sendCode(String[] v) {
        if (userByPhone(v[0]) == null) return ShoreServer.error("16", "No account with this phone number");
        if (v.length > 1 && !v[1].equals(imageCodes.get(v[0]))) {
            String image = digits(4);
            imageCodes.put(v[0], image);
            return ShoreServer.ok(new JsonPrimitive(image));
        }
        imageCodes.remove(v[0]);
        smsCodes.put(v[0], digits(4));
        return ShoreServer.ok(null);
    }

    /** v = phone|code */
    private JsonObject checkCode(String phone, String code) {
        return code.equals(smsCodes.get(phone)) ? ShoreServer.ok(null) : ShoreServer.error("17", "Wrong verification code");
    }

    /** v = phone|code|password|password again */
    private synchronized JsonObject forgotPassword(String[] v) {
        JsonObject user = userByPhone(v[0]);
        if (user == null || !v[1].equals(smsCodes.get(v[0]))) return ShoreServer.error("17", "Wrong verification code");
        if (!v[2].equals(v[3])) return ShoreServer.error("19", "The passwords do not match");
        smsCodes.remove(v[0]);
        user.addProperty("password", v[2]);
        return ShoreServer.ok(null);
    }

    /** v = userId|old|new|confirm */
    private synchronized JsonObject changePassword(String[] v) {
        JsonObject user = shore.user(v[0]);
        if (user == null) return ShoreServer.noUser();
        if (!user.get("password").getAsString().equals(v[1])) return ShoreServer.error("12", "Wrong password");
        if (!v[2].equals(v[3])) return ShoreServer.error("19", "The passwords do not match");
        user.addProperty("password", v[2]);
        return ShoreServer.ok(null);
    }

    private JsonObject userByPhone(String phone) {
        List<JsonObject> r = shore.list("users", u -> u.has("mobile") && u.get("mobile").getAsString().equals(phone));
        return r.isEmpty() ? null : r.get(0);
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }
}
