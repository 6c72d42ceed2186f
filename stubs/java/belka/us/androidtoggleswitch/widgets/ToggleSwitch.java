// Stand-in for the belka AndroidToggleSwitch library (1.x API), which is not served; only the members this app calls.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;

/** Single choice: exactly one position is checked, position 0 at first. */
public class ToggleSwitch extends BaseToggleSwitch {

    private int checkedPosition;

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshToggles();
    }

    public int getCheckedTogglePosition() {
        return checkedPosition;
    }

    public void setCheckedTogglePosition(int position) {
        if (position < 0) {
            throw new IllegalArgumentException("position must not be negative: " + position);
        }
        checkedPosition = position;
        refreshToggles();
    }

    @Override
    protected boolean isPositionChecked(int position) {
        return position == checkedPosition;
    }

    @Override
    protected void onToggleTapped(int position) {
        checkedPosition = position;
    }

    @Override
    protected void onLabelsChanged() {
        if (checkedPosition >= getLabels().size()) {
            checkedPosition = 0;
        }
    }
}
