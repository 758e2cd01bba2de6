/*
 * Sends each of the three providers an explicit APPWIDGET_UPDATE that names all of its placed ids,
 * the same broadcast a launcher's update delivers, so each provider's onUpdate redraws them now.
 */
package j2;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cc.alrivel.cando.cando.MonthCalendarWidget;
import cc.alrivel.cando.cando.TasksListMedium;
import cc.alrivel.cando.cando.TimingTodayStatisticsWidget;

/**
 * Asks every placed widget to redraw now, so that it shows today's images and tasks again.
 */
public final class Jobs {
    public static void schedule(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : new Class<?>[] {MonthCalendarWidget.class, TimingTodayStatisticsWidget.class, TasksListMedium.class}) {
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, provider));
            // A kind with no placed widgets gets no broadcast; RestartReceiversTest expects
            // exactly one update per kind, holding the ids it placed.
            if (widgetIds.length > 0) {
                Intent intent = new Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                context.sendBroadcast(intent);
            }
        }
    }
}
