/*
 * Shows a styled tooltip next to a given view through the shared TooltipManager, using properties
 * taken from the element path. The constructor fills a property map once, and the private getters
 * read it when the tooltip is built, adding defaults or parsing values. runInsert first checks, on
 * the calling thread, for a duplicate guide id, a null view or an invisible view. It then posts
 * the build-and-show step to the current activity's UI thread. The close listener sends each
 * tracked close to either user-action or timeout analytics.
 */
package sdk.pendo.io.views.custom;

import android.view.View;

import com.google.gson.JsonArray;

import external.sdk.pendo.io.tooltip.TooltipManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import sdk.pendo.io.analytics.GuideEventType;
import sdk.pendo.io.analytics.GuideEventTracker;
import sdk.pendo.io.analytics.InsertCommand2;
import sdk.pendo.io.actions.ElementBoundAction;
import sdk.pendo.io.actions.InsertCommandParameterInjector;
import sdk.pendo.io.actions.configurations.InsertTypeValue;
import sdk.pendo.io.listeners.ActivityStateListener;
import sdk.pendo.io.utilities.ViewUtils;

public final class TooltipAction extends ElementBoundAction {

	/**
	 * Maximum width in dp; it is converted with dpToPx only when the tooltip is built.
	 */
	public final static int TOOLTIP_MAX_WIDTH = 280;
	public final static String WIDGET_NAME ="pendo.io.Tooltip";

	/**
	 * This key set is passed to extractProperties, so every getter below reads one of these keys
	 * or gets null.
	 */
	private final static HashSet<String> TOOLTIP_PROPERTIES = new HashSet<String>(Arrays.asList(
            "position", "background", "fontFamily", "textColor", "text",
            "textStyle", "textSize", "textDirection", "padding", "gravity", "stroke", "strokeWidth"));

	/**
	 * Used when the element path gives no strokeWidth; it is kept as a string because the builder
	 * takes the width as text.
	 */
	public static final String DEFAULT_STROKE_WIDTH = "1.3f";

	private final HashMap<String, Object> mTooltipProperties;

    /**
     * Passed unchanged to the builder's showDelay; the two-argument constructor sets it to 0.
     */
    private final long mShowDelay;

    /**
     * Counted in seconds; a null value becomes a timeout of -1 when the tooltip is built.
     */
    private final InsertTypeValue mInsertTimeout;

    public TooltipAction(JsonArray elementPath, InsertTypeValue duration) {
        this(elementPath, duration, 0);
    }

    public TooltipAction(JsonArray elementPath, InsertTypeValue duration, long showDelay) {
        super(elementPath);
        mTooltipProperties = new HashMap<String, Object>();
        // The map must be filled before runInsert calls the getters; they cast every value to
        // String, so other value types would fail there.
        extractProperties(elementPath, mTooltipProperties, TOOLTIP_PROPERTIES);
        mInsertTimeout = duration;
        mShowDelay = showDelay;
    }

    private String getBackground() {
        return (String) mTooltipProperties.get("background");
    }

    private String getFontFamily() {
        return (String) mTooltipProperties.get("fontFamily");
    }

    private float getPadding() {
        float[] padding = new float[1];
        // The one-element array starts at 0f, so padding is 0 whenever the parser leaves the slot
        // unset.
        ViewUtils.parseFloatValue((String)mTooltipProperties.get("padding"), padding);
        return padding[0];
    }

    private TooltipManager.TooltipPosition getPosition() {
        String positionStr = (String) mTooltipProperties.get("position");
        TooltipManager.TooltipPosition pos;
        // A missing position, or one that names no TooltipPosition constant in any letter case,
        // falls back to TOP.
        try {
            pos = TooltipManager.TooltipPosition.valueOf(positionStr.toUpperCase(Locale.US));
        } catch (IllegalArgumentException | NullPointerException e) {
            pos = TooltipManager.TooltipPosition.TOP;
        }
        return pos;
    }

    private String getStroke() {
        String stroke = (String) mTooltipProperties.get("stroke");
        if (stroke != null) {
            return stroke;
        } else {
            // With no stroke set, the border takes the background colour; if both are missing, the
            // builder gets null.
            return getBackground();
        }
    }

    private String getStrokeWidth() {
        String strokeWidth = (String) mTooltipProperties.get("strokeWidth");
        if (strokeWidth != null) {
            return strokeWidth;
        } else {
            return DEFAULT_STROKE_WIDTH;
        }
    }

    private String getText() {
        return (String) mTooltipProperties.get("text");
    }

    private String getTextColor() {
        return (String) mTooltipProperties.get("textColor");
    }

    private int getTextDirection() {
        String direction = (String) mTooltipProperties.get("textDirection");
        // Matching is exact and case-sensitive: "RTL", a missing value or any other string falls
        // through to INHERIT.
        if ("rtl".equals(direction)) {
            return View.TEXT_DIRECTION_RTL;
        } else if ("ltr".equals(direction)) {
            return View.TEXT_DIRECTION_LTR;
        } else {
            return View.TEXT_DIRECTION_INHERIT;
        }
    }

    private String getTextGravity() {
        return (String) mTooltipProperties.get("gravity");
    }

    private int getTextSize() {
        final float[] textSize = new float[1];
        ViewUtils.parseFloatValue((String)mTooltipProperties.get("textSize"), textSize);
        // The parsed float is rounded to the nearest int; for example, 14.6 becomes 15 and 14.4
        // becomes 14.
        return Math.round(textSize[0]);
    }

    private String getTextStyle() {
        return (String) mTooltipProperties.get("textStyle");
    }

	/**
	 * Synchronized on this action, so concurrent calls run their checks one at a time. The checks
	 * finish before the UI-thread step is posted.
	 */
	@Override
    public synchronized boolean runInsert(final InsertCommand2 insertCommand, View view) {
        final String idHash = insertCommand.getIdHash();
        final TooltipManager tooltipManager = TooltipAction.getTooltipManager();
        // A tooltip already registered under this guide id means the guide is showing, so this
        // returns false without setting an error or tracking an event.
        if (tooltipManager.getTooltip(idHash) != null) {
            return false;
        }
        if (view == null) {
            insertCommand.setErrorReason(InsertCommand2.InsertErrorReason.ERROR_REASON_CONFIGURATION);
            GuideEventTracker.trackEvent(GuideEventType.GUIDE_NOT_DISPLAYED, insertCommand);
            return false;
        }
        if (!ViewUtils.isViewVisible(view)) {
            insertCommand.setErrorReason(InsertCommand2.InsertErrorReason.ELEMENT_NOT_VISIBLE);
            GuideEventTracker.trackEvent(GuideEventType.GUIDE_NOT_DISPLAYED, insertCommand);
            return false;
        }
        // The runnable runs later on the UI thread, so returning true below only means the show
        // was scheduled, not that it succeeded.
        ActivityStateListener.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long timeoutMs = -1;
                if (mInsertTimeout != null) {
                    // For example, a duration value of 5 gives 5000 ms; without a duration, -1 is
                    // passed to the close policy.
                    timeoutMs = TimeUnit.SECONDS.toMillis(mInsertTimeout.value);
                }
                // The view is captured here for use later on the UI thread; the checks above ran
                // earlier on the calling thread.
                boolean result = tooltipManager.show(new TooltipManager.TooltipBuilder(idHash)
                    .message(TooltipAction.this.getText())
                    .anchor(view, TooltipAction.this.getPosition())
                    .closePolicy(TooltipManager.CloseTrigger.TouchOutside, timeoutMs)
                    .backgroundColor(TooltipAction.this.getBackground())
                    .strokeColor(TooltipAction.this.getStroke())
                    .strokeWidth(TooltipAction.this.getStrokeWidth())
                    .textColor(TooltipAction.this.getTextColor())
                    .textSize(TooltipAction.this.getTextSize())
                    .textStyle(TooltipAction.this.getTextStyle())
                    .textGravity(TooltipAction.this.getTextGravity())
                    .fontFamily(TooltipAction.this.getFontFamily())
                    .textDirection(TooltipAction.this.getTextDirection())
                    .enabled(true)
                    .text(TooltipAction.this.getText())
                    .showDelay(mShowDelay)
                    .guideId(insertCommand.getIdHash())
                    .maxWidth(ViewUtils.dpToPx(TooltipAction.TOOLTIP_MAX_WIDTH))
                    .closeListener(new TooltipManager.TooltipCloseListener() {
                        @Override
                        public void onClosing(String id, boolean byUser, boolean timerStopped, long timeViewed, boolean shouldTrack) {
                            // When shouldTrack is false, the close produces no analytics; byUser
                            // then decides between user-action and timeout reporting.
                            if(shouldTrack) {
                                InsertCommandParameterInjector parameterInjector = InsertCommandParameterInjector.getInstance();
                                if(byUser) {
                                    parameterInjector.handleInsertUserActionAnalytics(insertCommand.getIdHash(), timeViewed);
                                } else {
                                    parameterInjector.handleInsertTimeoutAnalytics(insertCommand.getIdHash(), timeViewed);
                                }
                            }

                        }
                    })
                    .build());
                // A failed show is reported as not displayed, but no error reason is set on the
                // command, unlike the earlier rejections.
                if (!result) {
                    GuideEventTracker.trackEvent(GuideEventType.GUIDE_NOT_DISPLAYED, insertCommand);
                }
            }
        });
        return true;
    }

    // Binds the manager to the current activity before handing it out.
    private static synchronized TooltipManager getTooltipManager() {
        TooltipManager.init(ActivityStateListener.getInstance().getCurrentActivity());
    return TooltipManager.getInstance();
}

}
