/*
 * Turns any object into JSON text using one shared Gson.
 */
package man.appworld;

import com.google.gson.Gson;

public class JSONData {
    private static final Gson GSON = new Gson();

    public static String toJSONString(Object value) {
        return GSON.toJson(value);
    }
}
