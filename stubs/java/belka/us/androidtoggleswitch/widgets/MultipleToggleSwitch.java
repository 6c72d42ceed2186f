// Stand-in for the belka AndroidToggleSwitch library (1.x API), which is not served; only the members this app calls.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** Multiple choice: any set of positions may be checked; a tap flips one position. */
public class MultipleToggleSwitch extends BaseToggleSwitch {

    private final TreeSet<Integer> checkedPositions = new TreeSet<>();

    public MultipleToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshToggles();
    }

    /** The checked positions in ascending order. */
    public Set<Integer> getCheckedTogglePositions() {
        return Collections.unmodifiableSet(new TreeSet<>(checkedPositions));
    }

    /** Checks the position (it stays checked if it already was). */
    public void setCheckedTogglePosition(int position) {
        if (position < 0) {
            throw new IllegalArgumentException("position must not be negative: " + position);
        }
        checkedPositions.add(position);
        refreshToggles();
    }

    @Override
    protected boolean isPositionChecked(int position) {
        return checkedPositions.contains(position);
    }

    @Override
    protected void onToggleTapped(int position) {
        if (!checkedPositions.remove(position)) {
            checkedPositions.add(position);
        }
    }

    @Override
    protected void onLabelsChanged() {
        checkedPositions.clear();
    }
}
