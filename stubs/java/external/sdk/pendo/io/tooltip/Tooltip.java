// Stand-in for the Pendo SDK tooltip package, which is not served; only the members this app calls.
package external.sdk.pendo.io.tooltip;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import sdk.pendo.io.logging.InsertLogger;
import sdk.pendo.io.utilities.ViewUtils;

/** A PopupWindow next to its anchor view showing the tooltip text. Made by TooltipBuilder. */
public final class Tooltip {

    private final TooltipManager.TooltipBuilder spec;
    private TooltipManager manager;
    private PopupWindow popup;
    private long shownAt;
    private boolean closed;
    private boolean closedByUser;
    private boolean closedByTimeout;
    private final Runnable display = this::display;
    private final Runnable timeout = () -> {
        closedByTimeout = true;
        close(false);
    };

    Tooltip(TooltipManager.TooltipBuilder spec) {
        this.spec = spec;
    }

    public String getId() { return spec.id; }
    public String getGuideId() { return spec.guideId; }
    public String getMessage() { return spec.message; }
    public String getText() { return spec.text; }
    public View getAnchor() { return spec.anchor; }
    public TooltipManager.TooltipPosition getPosition() { return spec.position; }
    public TooltipManager.CloseTrigger getCloseTrigger() { return spec.closeTrigger; }
    public long getCloseTimeoutMs() { return spec.closeTimeoutMs; }
    public long getShowDelayMs() { return spec.showDelayMs; }
    public boolean isEnabled() { return spec.enabled; }
    public int getMaxWidth() { return spec.maxWidth; }

    /** The popup once displayed, else null. */
    public PopupWindow getPopupWindow() { return popup; }

    public boolean isShowing() { return popup != null && popup.isShowing(); }

    void open(TooltipManager owner) {
        manager = owner;
        if (spec.showDelayMs > 0) {
            spec.anchor.postDelayed(display, spec.showDelayMs);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            display();
        } else {
            spec.anchor.post(display);
        }
    }

    /** Closes the tooltip (also one still waiting for its delay) and tells the close listener. */
    public void close(boolean byUser) {
        if (closed) return;
        closed = true;
        closedByUser = byUser;
        spec.anchor.removeCallbacks(display);
        spec.anchor.removeCallbacks(timeout);
        if (isShowing()) {
            popup.dismiss(); // the dismiss listener finishes
        } else {
            finish();
        }
    }

    private void display() {
        if (closed) return;
        TextView content = buildContent();
        int widthSpec = spec.maxWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(spec.maxWidth, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        content.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int[] at = new int[2];
        spec.anchor.getLocationOnScreen(at);
        int aw = spec.anchor.getWidth();
        int ah = spec.anchor.getHeight();
        int x = at[0] + (aw - w) / 2;
        int y = at[1] + (ah - h) / 2;
        switch (spec.position) {
            case TOP: y = at[1] - h; break;
            case BOTTOM: y = at[1] + ah; break;
            case LEFT: x = at[0] - w; break;
            case RIGHT: x = at[0] + aw; break;
        }
        popup = new PopupWindow(content, w, h, false);
        popup.setOutsideTouchable(spec.closeTrigger == TooltipManager.CloseTrigger.TouchOutside);
        popup.setOnDismissListener(() -> {
            if (!closed) { // dismissed by a touch outside
                closed = true;
                closedByUser = true;
                spec.anchor.removeCallbacks(timeout);
            }
            finish();
        });
        try {
            popup.showAtLocation(spec.anchor, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
        } catch (RuntimeException e) { // the window went away meanwhile
            InsertLogger.e(e, "tooltip " + spec.id + " could not be shown");
            closed = true;
            finish();
            return;
        }
        shownAt = SystemClock.uptimeMillis();
        if (spec.closeTimeoutMs > 0) {
            spec.anchor.postDelayed(timeout, spec.closeTimeoutMs);
        }
    }

    private void finish() {
        if (manager != null) manager.onClosed(this);
        boolean wasShown = shownAt > 0;
        long viewed = wasShown ? SystemClock.uptimeMillis() - shownAt : 0;
        boolean timerStopped = !closedByTimeout && spec.closeTimeoutMs > 0;
        if (spec.closeListener != null) {
            spec.closeListener.onClosing(spec.id, closedByUser, timerStopped, viewed, wasShown);
        }
    }

    private TextView buildContent() {
        TextView view = new TextView(spec.anchor.getContext());
        view.setText(spec.message != null ? spec.message : spec.text);
        if (spec.text != null) view.setContentDescription(spec.text);
        int pad = ViewUtils.dpToPx(8);
        view.setPadding(pad, pad, pad, pad);
        Integer textColor = parseColor(spec.textColor);
        if (textColor != null) view.setTextColor(textColor);
        if (spec.textSize > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.textSize);
        view.setTypeface(Typeface.create(spec.fontFamily, typefaceStyle(spec.textStyle)));
        view.setGravity(gravity(spec.textGravity));
        view.setTextDirection(spec.textDirection);
        if (spec.maxWidth > 0) view.setMaxWidth(spec.maxWidth);

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(ViewUtils.dpToPx(4));
        Integer fill = parseColor(spec.backgroundColor);
        background.setColor(fill != null ? fill : Color.DKGRAY);
        float[] stroke = new float[1];
        Integer strokeColor = parseColor(spec.strokeColor);
        if (ViewUtils.parseFloatValue(spec.strokeWidth, stroke) && stroke[0] > 0 && strokeColor != null) {
            float density = view.getResources().getDisplayMetrics().density;
            background.setStroke(Math.max(1, Math.round(stroke[0] * density)), strokeColor);
        }
        view.setBackground(background);
        return view;
    }

    private static Integer parseColor(String color) {
        if (color == null) return null;
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int typefaceStyle(String style) {
        if (style == null) return Typeface.NORMAL;
        String s = style.toLowerCase(java.util.Locale.US);
        boolean bold = s.contains("bold");
        boolean italic = s.contains("italic");
        if (bold && italic) return Typeface.BOLD_ITALIC;
        return bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
    }

    private static int gravity(String gravity) {
        if (gravity == null) return Gravity.CENTER;
        switch (gravity.toLowerCase(java.util.Locale.US)) {
            case "left": return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case "right": return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            case "start": return Gravity.START | Gravity.CENTER_VERTICAL;
            case "end": return Gravity.END | Gravity.CENTER_VERTICAL;
            default: return Gravity.CENTER;
        }
    }
}
