/*
 * Shows today's timing-statistics image on the home screen and keeps an hourly alarm that sends
 * HomeWidgetBackgroundReceiver a refresh-timing-today-statistics-img broadcast. The image comes
 * from a dated preference key, or from a default key when the dated file is missing. The alarm is
 * scheduled in onEnabled and cancelled in onDeleted and onDisabled through equal PendingIntents.
 * Both onUpdate and onAppWidgetOptionsChanged call saveWidgetSize, which keeps one max size for
 * the widget type and calls WidgetImages.requestRedraw when that size changes.
 */
package cc.alrivel.cando.cando

import W2.WidgetImages

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TimingTodayStatisticsWidget : AppWidgetProvider() {
  companion object {
    /**
     * Records the max width and height under the today-timing-statistics keys and then calls
     * WidgetImages.requestRedraw. It returns early if the stored pair already equals the new one.
     * The keys belong to the widget type, not to one id, so the latest save from any instance
     * wins.
     */
    fun saveWidgetSize(context: Context, appWidgetId: Int, newOptions: Bundle) {
      val widgetPref = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
      val oldWidgetWidth = widgetPref?.getInt("widgetTodayTimingStatisticsWidth", 0)
      val oldWidgetHeight = widgetPref?.getInt("widgetTodayTimingStatisticsHeight", 0)
      // The min values are read only for the log line. Only the max values are compared and
      // stored.
      val minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
      val minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
      val maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
      val maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

      // Zero means no size was stored yet, so a first call always writes and calls
      // WidgetImages.requestRedraw; later calls skip when the size is unchanged.
      if (
            oldWidgetWidth == maxWidth &&
            oldWidgetHeight == maxHeight &&
            oldWidgetWidth != 0 &&
            oldWidgetHeight != 0
          ) {
            // Example: stored 400 by 180 and a new max of 400 by 180 stop here. A new max of 400
            // by 220 rewrites both keys.
            return
      }

      println("TimingTodayStatisticsWidget Size Widget ID: $appWidgetId, Min Width: $minWidth, Min Height: $minHeight, Max Width: $maxWidth, Max Height: $maxHeight")

      widgetPref.edit().putInt("widgetTodayTimingStatisticsWidth", maxWidth).apply()
      widgetPref.edit().putInt("widgetTodayTimingStatisticsHeight", maxHeight).apply()
      WidgetImages.requestRedraw(context)
    }
  }


  override fun onAppWidgetOptionsChanged(
      context: Context,
      appWidgetManager: AppWidgetManager,
      appWidgetId: Int,
      newOptions: Bundle
  ) {
    // Runs before super, through the same compare that onUpdate uses, so an unchanged size
    // triggers no redraw.
    saveWidgetSize(context, appWidgetId, newOptions)
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
  }

  /**
   * Once no instance remains, cancels by an equal intent: same receiver, the statistics data URI
   * and request code 0, exactly as built in onEnabled.
   */
  override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
    super.onDeleted(context, appWidgetIds)

    // The instance list is read after super. A null context, or any remaining instance, leaves the
    // alarm in place.
    if (context == null || AppWidgetManager.getInstance(context)
        .getAppWidgetIds(ComponentName(context, TimingTodayStatisticsWidget::class.java)).isNotEmpty()) {
        return
    }
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
        data = Uri.parse("cando://refresh-timing-today-statistics-img")
    }
    val pendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        intent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    )
    alarmManager.cancel(pendingIntent)
  }

  /**
   * Runs for the first placed instance. It sets an inexact hourly RTC alarm starting now, and that
   * alarm does not wake a sleeping device.
   */
  @SuppressLint("LaunchActivityFromNotification")
  override fun onEnabled(context: Context) {
    println("TimingTodayStatisticsWidget Widget Provider onEnabled")

    super.onEnabled(context)
    if (AppWidgetManager.getInstance(context)
        .getAppWidgetIds(ComponentName(context, TimingTodayStatisticsWidget::class.java)) == null) {
        return
    }

    val widgetIds =
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, TimingTodayStatisticsWidget::class.java))

    if (widgetIds.size > 0) {
        println("TimingTodayStatisticsWidgetNotification scheduleWidgetUpdate")

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
            // This URI must match the one in onDeleted and onDisabled, or their cancel finds no
            // alarm. It also keeps this alarm apart from the other providers' alarms on the same
            // receiver and request code.
            data = Uri.parse("cando://refresh-timing-today-statistics-img")
        }

        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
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
    }
  }

  /**
   * For each id, this picks today's image or the default one, sets a tap that opens MainActivity,
   * and pushes the view. It then saves the size from the current options.
   */
  override fun onUpdate(
      context: Context,
      appWidgetManager: AppWidgetManager,
      appWidgetIds: IntArray
  ) {
    for (appWidgetId in appWidgetIds) {
      var imageName: String? = ""

      val widgetPref = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

      val calendar = Calendar.getInstance()
      val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
      val dateString = dateFormat.format(calendar.time)

      // The date comes from the device's local time in yyyy-MM-dd form, so a new key is looked up
      // after local midnight.
      val imageNameKey = "today_timing_statistics_image_$dateString"

      println("updateAppTimingTodayStatisticsWidget imageNameKey = $imageNameKey")

      val widgetView = RemoteViews(context.packageName, R.layout.timing_today_statistics_widget_layout)

      try {
        // The default path is read on every pass, even when the dated image exists.
        val imageDefaultName = widgetPref.getString("today_timing_statistics_image_default", null)
        println("imageDefaultName = " + imageDefaultName)

        imageName = widgetPref.getString(imageNameKey, "")
        println("updateAppTimingTodayStatisticsWidget imageName = $imageName")

        if (imageName?.let { path -> File(path).exists() } == true) {
          val imgFile = File(imageName ?: "")

          if (!imgFile.exists()) {
              println("image not found!, looked @: $imageName")
          } else {
              // decodeFile's result goes into a non-null Bitmap. An undecodable file throws here,
              // and the view is pushed without an image.
              val myBitmap: Bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
              widgetView.setImageViewBitmap(R.id.widget_today_timing_statistics_view, myBitmap)
          }
        } else {
          // The default file is tried only when the dated file does not exist. If both are
          // missing, no bitmap is set.
          if( imageDefaultName != null ) {
          println("image not found!, looked @: $imageName")
          val imgFile = File(imageDefaultName)
          if (imgFile.exists()) {
              val myBitmap: Bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
              widgetView.setImageViewBitmap(R.id.widget_today_timing_statistics_view, myBitmap)
          } else {
              println("image default not found!, looked @: $imageDefaultName")
          }
        }
        }
      } catch (exception: Exception) {
          println("updateAppTimingTodayStatisticsWidget error")
          exception.printStackTrace()
      }

      val pendingIntentWithData =
          PendingIntent.getActivity(
              context,
              0,
              Intent(context, MainActivity::class.java),
              PendingIntent.FLAG_IMMUTABLE
          )

      widgetView.setOnClickPendingIntent(R.id.widget_today_timing_statistics_view, pendingIntentWithData)

      // The view is pushed before the size is saved. A failure in saveWidgetSize, caught below,
      // does not block the display or the remaining ids.
      appWidgetManager.updateAppWidget(appWidgetId, widgetView)

      try {
        val optionsBundle = appWidgetManager.getAppWidgetOptions(appWidgetId)
        if(optionsBundle != null) {
          saveWidgetSize(context, appWidgetId, optionsBundle)
        }
      } catch (exception: Exception) {
          println("TimingTodayStatisticsWidget onUpdate error")
          exception.printStackTrace()
      }
    }

    super.onUpdate(context, appWidgetManager, appWidgetIds)
  }

  /**
   * Runs after the last instance is removed. It repeats onDeleted's cancel with an equal
   * PendingIntent, and that is harmless when the alarm is already gone.
   */
  override fun onDisabled(context: Context) {
    super.onDisabled(context)

    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
        data = Uri.parse("cando://refresh-timing-today-statistics-img")
    }
    val pendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        intent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    )
    alarmManager.cancel(pendingIntent)
  }
}
