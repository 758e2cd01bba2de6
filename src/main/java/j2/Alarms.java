/*
 * Calls onEnabled on fresh instances of both image widget providers. Each provider then runs its
 * own check and schedules its own alarm, so no alarm details are repeated here.
 */
package j2;

import android.content.Context;

import cc.alrivel.cando.cando.MonthCalendarWidget;
import cc.alrivel.cando.cando.TimingTodayStatisticsWidget;

/**
 * Sets again the image widgets' hourly refresh alarms, which a reboot or an app update clears.
 */
public final class Alarms {
    public static void schedule(Context context) {
        // Each onEnabled sets its alarm only when widgets of its kind are placed
        new MonthCalendarWidget().onEnabled(context);
        new TimingTodayStatisticsWidget().onEnabled(context);
    }
}
