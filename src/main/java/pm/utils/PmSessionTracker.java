package pm.utils;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.stats.StatsTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Times how long a title's store page is shown: register when it starts, unregister when it
 * stops; the seconds in between are queued for the stats server as a "TitleStore" event.
 */
public class PmSessionTracker {
    private static final Map<Integer, Long> started = new HashMap<Integer, Long>();

    public static void register(Object session, Context activity, Magazine magazine) {
        started.put(magazine.getTitleId(), System.currentTimeMillis());
    }

    public static void unregister(Object session, Context activity, Magazine magazine) {
        Long start = started.remove(magazine.getTitleId());
        if (start != null) {
            long seconds = (System.currentTimeMillis() - start) / 1000;
            StatsTracker.logEvent("TitleStore", magazine.getName(), String.valueOf(seconds));
        }
    }
}
