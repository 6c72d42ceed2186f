// Stand-in for the belka AndroidToggleSwitch library (1.x API), which is not served; only the members this app calls.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A row of labels, one per toggle position. Labels come from setLabels or from the layout's
 * android:entries string array (subclass constructors draw them after their own fields exist).
 * Tapping a label calls {@link #onToggleTapped(int)}.
 */
public abstract class BaseToggleSwitch extends LinearLayout {

    private static final int CHECKED_BACKGROUND = Color.rgb(0x3F, 0x51, 0xB5);
    private static final int UNCHECKED_TEXT = Color.DKGRAY;

    private final ArrayList<String> labels = new ArrayList<>();

    public BaseToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();
        if (entries != null) {
            ArrayList<String> fromXml = new ArrayList<>();
            for (CharSequence entry : entries) fromXml.add(entry.toString());
            buildToggles(fromXml);
        }
    }

    /** Replaces the labels, one toggle per label. */
    public void setLabels(ArrayList<String> newLabels) {
        buildToggles(newLabels);
        onLabelsChanged();
        refreshToggles();
    }

    // Runs from the constructor too, so it calls no subclass hook.
    private void buildToggles(ArrayList<String> newLabels) {
        labels.clear();
        labels.addAll(newLabels);
        removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            final int position = i;
            TextView toggle = new TextView(getContext());
            toggle.setText(labels.get(i));
            toggle.setGravity(Gravity.CENTER);
            toggle.setClickable(true);
            toggle.setOnClickListener(v -> {
                onToggleTapped(position);
                refreshToggles();
            });
            addView(toggle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public List<String> getLabels() {
        return Collections.unmodifiableList(labels);
    }

    /** The label view at the given position. */
    public TextView getToggle(int position) {
        return (TextView) getChildAt(position);
    }

    protected abstract boolean isPositionChecked(int position);

    protected abstract void onToggleTapped(int position);

    /** Lets subclasses drop checked positions that no longer exist. */
    protected void onLabelsChanged() {
    }

    /** Redraws every label as checked or unchecked. */
    protected void refreshToggles() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView toggle = (TextView) getChildAt(i);
            boolean checked = isPositionChecked(i);
            toggle.setActivated(checked);
            toggle.setBackgroundColor(checked ? CHECKED_BACKGROUND : Color.TRANSPARENT);
            toggle.setTextColor(checked ? Color.WHITE : UNCHECKED_TEXT);
            toggle.setTypeface(null, checked ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
