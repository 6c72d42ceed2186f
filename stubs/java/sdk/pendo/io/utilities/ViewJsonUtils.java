// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.utilities;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.pendo.io.fragment.LifecycleReporter;

/** Describes views as JSON for click reports and guide matching. */
public final class ViewJsonUtils {

    private ViewJsonUtils() {
    }

    /**
     * Keys: "id" (int), "idName" (resource entry name, when it resolves), "class", "screen"
     * (the tracking context), "contentDescription" (when set), "text" (TextViews, when the option
     * includeText is on) and "bounds" {left, top, right, bottom} on screen (when includeBounds is on).
     */
    public static JSONObject createViewJson(View view, String trackingContext, JSONObject options) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", view.getId());
        if (view.getId() != View.NO_ID) {
            try {
                json.put("idName", view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                // an id made in code has no resource name
            }
        }
        json.put("class", view.getClass().getName());
        json.put("screen", trackingContext);
        if (view.getContentDescription() != null) {
            json.put("contentDescription", view.getContentDescription().toString());
        }
        boolean includeText = options == null || options.optBoolean(LifecycleReporter.OPTION_INCLUDE_TEXT, true);
        if (includeText && view instanceof TextView) {
            json.put("text", String.valueOf(((TextView) view).getText()));
        }
        boolean includeBounds = options == null || options.optBoolean(LifecycleReporter.OPTION_INCLUDE_BOUNDS, true);
        if (includeBounds) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            json.put("bounds", new JSONObject()
                    .put("left", rect.left).put("top", rect.top)
                    .put("right", rect.right).put("bottom", rect.bottom));
        }
        return json;
    }
}
