/*
 * Shows today's task list as a RemoteViews collection, filled through an adapter intent aimed at
 * IssueListWidgetService. When the preferences hold no data under the task key, it shows an
 * empty-state text instead. onEnabled schedules an hourly refresh-today-widget-data broadcast to
 * HomeWidgetBackgroundReceiver, while onDeleted and onDisabled call TasksListAlarm.cancel.
 * onUpdate rebuilds each instance's view, sends list-item taps through a broadcast template and
 * other taps to MainActivity, and asks the list to reload.
 */
package cc.alrivel.cando.cando

import a.TasksListAlarm

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver

import java.util.Calendar

class TasksListMedium : AppWidgetProvider() {
  override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
    super.onDeleted(context, appWidgetIds)

    // The alarm serves every task list widget, so it stays while one remains
    if (context != null && AppWidgetManager.getInstance(context)
        .getAppWidgetIds(ComponentName(context, TasksListMedium::class.java)).isEmpty()) {
        TasksListAlarm.cancel(context)
    }
  }
  /**
   * Runs once the last instance is gone. It calls TasksListAlarm.cancel even if onDeleted has
   * already done so.
   */
  override fun onDisabled(context: Context) {
    super.onDisabled(context)

    TasksListAlarm.cancel(context)
  }

  /**
   * Schedules the alarm only when at least one instance exists. Any failure while scheduling is
   * logged and not thrown out of the callback.
   */
  @SuppressLint("LaunchActivityFromNotification")
  override fun onEnabled(context: Context) {
    android.util.Log.d("CandoWidget", "TasksListMedium Widget Provider onEnabled")
    super.onEnabled(context)
    if (AppWidgetManager.getInstance(context)
        .getAppWidgetIds(ComponentName(context, TasksListMedium::class.java)) == null) {
        return
    }

    val widgetIds =
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, TasksListMedium::class.java))

    if (widgetIds.size > 0) {
        try {
            android.util.Log.d("CandoWidget", "TasksListMediumWidgetNotification scheduleWidgetUpdate")

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
                data = Uri.parse("cando://refresh-today-widget-data")
            }

            val pendingIntent =
                PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this
                        // intent's extras. On Android 12 and up a mutability flag is required as
                        // well.
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    } else {
                        PendingIntent.FLAG_UPDATE_CURRENT
                    },
                )

            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()

            alarmManager.setInexactRepeating(
                AlarmManager.RTC,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_HOUR,
                pendingIntent
            )
            
            android.util.Log.d("CandoWidget", "Widget update scheduled successfully")
        } catch (e: Exception) {
            android.util.Log.e("CandoWidget", "Error scheduling widget update: ${e.message}", e)
        }
    }
  }

  /**
   * Each instance gets its own adapter intent and view. All of them check the same preference key
   * for the empty state.
   */
  override fun onUpdate(
      context: Context,
      appWidgetManager: AppWidgetManager,
      appWidgetIds: IntArray
  ) {
    for (appWidgetId in appWidgetIds) {
      android.util.Log.d("CandoWidget", "updateAppWidget appWidgetId = " + appWidgetId)
      val widgetView =
          RemoteViews(context.packageName, R.layout.tasks_list_medium_layout)

      val intent = Intent(context, IssueListWidgetService::class.java)

      intent.putExtra("appWidgetId", appWidgetId.toString())

      // Example: for id 17 the extra named dataKey17 holds _todayTasksListDataKey, next to
      // appWidgetId holding "17".
      intent.putExtra("dataKey" + appWidgetId, "_todayTasksListDataKey")

      widgetView.setRemoteAdapter(
          R.id.cando_widget_list_view,
          intent
      )

      widgetView.setTextViewText(R.id.cando_widget_mode_title, "")

      val widgetIdString = intent.getStringExtra("appWidgetId") ?: ""
      // Both values are read back from the intent just built, so dataKey is always
      // _todayTasksListDataKey here.
      val dataKey = intent.getStringExtra("dataKey" + widgetIdString) ?: ""

      // Hide the illustration when the setting is turned on
      try {
        val widgetPref = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // Only a stored 1 hides the image. A 0, any other number or a missing key shows it.
        val hideIllustration = widgetPref.getInt("widgetHideIllustration", 0) == 1
        
        if (hideIllustration) {
          widgetView.setViewVisibility(R.id.cando_widget_image_view, android.view.View.GONE)
        } else {
          widgetView.setViewVisibility(R.id.cando_widget_image_view, android.view.View.VISIBLE)
        }
      } catch (e: Exception) {
        // If failed to get setting, show illustration by default
        Log.w("TasksListMedium", "Failed to get widget hide illustration setting, showing illustration by default", e)
        widgetView.setViewVisibility(R.id.cando_widget_image_view, android.view.View.VISIBLE)
      }

      android.util.Log.d("CandoWidget", "dataKey = " + dataKey)
      var widgetPref = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
      // A missing key, an empty string and a whitespace-only string all count as blank in the
      // check below.
      val valuesString = widgetPref.getString(dataKey , "") ?: ""

      // No task data left for today means everything is done
      if (valuesString.isBlank()) {
        widgetView.setTextViewText(R.id.cando_widget_empty_text, "今天任务已完成")
      } else {
        widgetView.setTextViewText(R.id.cando_widget_empty_text, "")
      }


      // A collection's template is completed by each row's fill-in intent, so it is left mutable.
      // Flag 0 is already mutable below Android 12.
      val clickPendingIntent: PendingIntent =
        PendingIntent.getBroadcast(
          context,
          0,
          Intent(context, HomeWidgetBackgroundReceiver::class.java),
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
          )

        widgetView.setPendingIntentTemplate(
          R.id.cando_widget_list_view,
          clickPendingIntent
        )

      // Taps on the container open MainActivity. Taps on list rows go through the template above.
      widgetView.setOnClickPendingIntent(R.id.cando_widget_container, PendingIntent.getActivity(
        context, 0,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE))

      // Asks the list to reload from its adapter on every update, not only when the adapter is
      // first set.
      appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.cando_widget_list_view)
      Log.d("CandoWidget", "updateAppWidget notifyAppWidgetViewDataChanged")
      appWidgetManager.updateAppWidget(appWidgetId, widgetView)
      Log.d("CandoWidget", "updateAppWidget updateAppWidget")
    }

    super.onUpdate(context, appWidgetManager, appWidgetIds)
  }
}
