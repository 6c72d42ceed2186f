// Stand-in for the AChartEngine library, which is not served; only the members this app calls.
package org.achartengine.model;

import java.util.Date;

/** A series whose x values are dates, stored as epoch milliseconds. */
public class TimeSeries extends XYSeries {

    public TimeSeries(String title) {
        super(title);
    }

    public synchronized void add(Date x, double y) {
        add((double) x.getTime(), y);
    }
}
