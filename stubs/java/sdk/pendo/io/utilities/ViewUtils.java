// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.utilities;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** View helpers. */
public final class ViewUtils {

    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+))");

    private ViewUtils() {
    }

    /**
     * Parses the number at the start of value ("14.6", "1.3f", "8dp") into out[0]. Returns false,
     * leaving out untouched, when value is null or does not start with a number.
     */
    public static boolean parseFloatValue(String value, float[] out) {
        if (value == null) return false;
        Matcher m = LEADING_NUMBER.matcher(value);
        if (!m.find()) return false;
        out[0] = Float.parseFloat(m.group(1));
        return true;
    }

    /** True when the view is shown and some of it is on screen. */
    public static boolean isViewVisible(View view) {
        return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** Converts dp to whole pixels with the display density. */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
