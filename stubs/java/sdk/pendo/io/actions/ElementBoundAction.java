// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.actions;

import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;

import sdk.pendo.io.analytics.InsertCommand2;

/**
 * A guide action bound to one element. The element path is a JSON array whose property entries
 * are objects {"name": ..., "value": ...}.
 */
public abstract class ElementBoundAction {

    private final JsonArray elementPath;

    protected ElementBoundAction(JsonArray elementPath) {
        this.elementPath = elementPath;
    }

    public JsonArray getElementPath() {
        return elementPath;
    }

    /** Shows the guide on the view; false when it was not shown. */
    public abstract boolean runInsert(InsertCommand2 insertCommand, View view);

    /**
     * Copies the named values of the path whose name is in keys into properties. Primitive values
     * are copied as text, other values as their JSON text.
     */
    protected static void extractProperties(JsonArray path, HashMap<String, Object> properties, HashSet<String> keys) {
        if (path == null) return;
        for (JsonElement element : path) {
            if (!element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            JsonElement name = entry.get("name");
            if (name == null || !name.isJsonPrimitive() || !keys.contains(name.getAsString())) continue;
            JsonElement value = entry.get("value");
            if (value == null || value.isJsonNull()) {
                properties.put(name.getAsString(), null);
            } else {
                properties.put(name.getAsString(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
    }
}
