// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.actions;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Guides activated by a click. A guide is registered with a match object; it handles a click when
 * every key of the match object has the same value (compared as text) in the clicked view's JSON
 * (see ViewJsonUtils.createViewJson).
 */
public final class ActivationManager {

    private static final Map<String, JSONObject> guides = new LinkedHashMap<>();

    private ActivationManager() {
    }

    public static synchronized void registerGuide(String guideId, JSONObject elementMatch) {
        guides.put(guideId, elementMatch);
    }

    public static synchronized void unregisterGuide(String guideId) {
        guides.remove(guideId);
    }

    public static synchronized void clearGuides() {
        guides.clear();
    }

    /** The id of the first registered guide that handles this click, or "" when none does. */
    public static synchronized String handleClick(JSONObject viewJson) {
        for (Map.Entry<String, JSONObject> guide : guides.entrySet()) {
            if (matches(guide.getValue(), viewJson)) {
                return guide.getKey();
            }
        }
        return "";
    }

    private static boolean matches(JSONObject match, JSONObject viewJson) {
        Iterator<String> keys = match.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!viewJson.has(key) || !String.valueOf(match.opt(key)).equals(String.valueOf(viewJson.opt(key)))) {
                return false;
            }
        }
        return true;
    }
}
