// Stand-in for the Pendo SDK tooltip package, which is not served; only the members this app calls.
package external.sdk.pendo.io.tooltip;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Shows tooltips over the current activity and keeps the open ones by id. */
public final class TooltipManager {

    public enum TooltipPosition { TOP, BOTTOM, LEFT, RIGHT }

    public enum CloseTrigger { TouchOutside }

    public interface TooltipCloseListener {
        void onClosing(String id, boolean byUser, boolean timerStopped, long timeViewed, boolean shouldTrack);
    }

    private static TooltipManager instance;

    private WeakReference<Activity> activity = new WeakReference<>(null);
    private final Map<String, Tooltip> tooltips = new LinkedHashMap<>();

    private TooltipManager() {
    }

    /** Binds the manager to the activity that tooltips are shown over. */
    public static synchronized void init(Activity activity) {
        getInstance().activity = new WeakReference<>(activity);
    }

    public static synchronized TooltipManager getInstance() {
        if (instance == null) {
            instance = new TooltipManager();
        }
        return instance;
    }

    /** The open (or pending) tooltip with this id, or null. */
    public synchronized Tooltip getTooltip(String id) {
        return tooltips.get(id);
    }

    public synchronized Collection<Tooltip> getTooltips() {
        return new ArrayList<>(tooltips.values());
    }

    /**
     * Shows the tooltip after its delay (on the main thread). False when it is disabled, one with
     * its id is open, there is no live activity, or the anchor is not attached to a window.
     */
    public boolean show(Tooltip tooltip) {
        Activity current = activity.get();
        View anchor = tooltip.getAnchor();
        if (!tooltip.isEnabled() || current == null || current.isFinishing() || current.isDestroyed()
                || anchor == null || anchor.getWindowToken() == null) {
            return false;
        }
        synchronized (this) {
            if (tooltips.containsKey(tooltip.getId())) return false;
            tooltips.put(tooltip.getId(), tooltip);
        }
        tooltip.open(this);
        return true;
    }

    /** Closes the tooltip with this id as if not by the user; false when none is open. */
    public boolean hide(String id) {
        Tooltip tooltip = getTooltip(id);
        if (tooltip == null) return false;
        tooltip.close(false);
        return true;
    }

    synchronized void onClosed(Tooltip tooltip) {
        tooltips.remove(tooltip.getId());
    }

    /** Collects the settings of one tooltip; every setter returns the builder. */
    public static final class TooltipBuilder {
        final String id;
        String message;
        String text;
        View anchor;
        TooltipPosition position = TooltipPosition.TOP;
        CloseTrigger closeTrigger;
        long closeTimeoutMs = -1;
        String backgroundColor;
        String strokeColor;
        String strokeWidth;
        String textColor;
        int textSize;
        String textStyle;
        String textGravity;
        String fontFamily;
        int textDirection = View.TEXT_DIRECTION_INHERIT;
        boolean enabled = true;
        long showDelayMs;
        String guideId;
        int maxWidth;
        TooltipCloseListener closeListener;

        public TooltipBuilder(String id) {
            this.id = id;
        }

        public TooltipBuilder message(String message) { this.message = message; return this; }

        public TooltipBuilder text(String text) { this.text = text; return this; }

        public TooltipBuilder anchor(View view, TooltipPosition position) {
            this.anchor = view;
            if (position != null) this.position = position;
            return this;
        }

        /** A timeout of 0 or less keeps the tooltip open until touched outside or hidden. */
        public TooltipBuilder closePolicy(CloseTrigger trigger, long timeoutMs) {
            this.closeTrigger = trigger;
            this.closeTimeoutMs = timeoutMs;
            return this;
        }

        public TooltipBuilder backgroundColor(String color) { this.backgroundColor = color; return this; }

        public TooltipBuilder strokeColor(String color) { this.strokeColor = color; return this; }

        public TooltipBuilder strokeWidth(String width) { this.strokeWidth = width; return this; }

        public TooltipBuilder textColor(String color) { this.textColor = color; return this; }

        /** In sp; 0 or less keeps the default size. */
        public TooltipBuilder textSize(int size) { this.textSize = size; return this; }

        /** "bold", "italic" or both ("bold|italic"). */
        public TooltipBuilder textStyle(String style) { this.textStyle = style; return this; }

        /** "left", "right", "center", "start" or "end". */
        public TooltipBuilder textGravity(String gravity) { this.textGravity = gravity; return this; }

        public TooltipBuilder fontFamily(String family) { this.fontFamily = family; return this; }

        public TooltipBuilder textDirection(int direction) { this.textDirection = direction; return this; }

        public TooltipBuilder enabled(boolean enabled) { this.enabled = enabled; return this; }

        public TooltipBuilder showDelay(long delayMs) { this.showDelayMs = delayMs; return this; }

        public TooltipBuilder guideId(String guideId) { this.guideId = guideId; return this; }

        /** In pixels; 0 or less means no limit. */
        public TooltipBuilder maxWidth(int maxWidth) { this.maxWidth = maxWidth; return this; }

        public TooltipBuilder closeListener(TooltipCloseListener listener) { this.closeListener = listener; return this; }

        public Tooltip build() {
            return new Tooltip(this);
        }
    }
}
