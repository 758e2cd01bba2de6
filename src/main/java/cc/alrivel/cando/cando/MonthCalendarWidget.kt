/*
 * Shows a month-calendar image on the home screen and keeps an hourly alarm that sends
 * HomeWidgetBackgroundReceiver a refresh-month-calendar-img broadcast. The image path is read from
 * SharedPreferences, and the files it points to are written elsewhere. onEnabled schedules the
 * alarm, and onDeleted and onDisabled cancel it with an equal PendingIntent. onUpdate and
 * onAppWidgetOptionsChanged both pass the size bundle to saveWidgetSize, which keeps one size for
 * the whole widget type. Each pass of onUpdate builds a new RemoteViews for each id, so nothing
 * set on an earlier view carries over.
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

class MonthCalendarWidget : AppWidgetProvider() {
  companion object {
    /**
     * Stores the widget's largest width and height from the options bundle under month-calendar
     * keys, then calls WidgetImages.requestRedraw. It returns early when nothing has changed.
     */
    fun saveWidgetSize(context: Context, appWidgetId: Int, newOptions: Bundle) {
      val widgetPref = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
      // These keys belong to the widget type, not to one id. With two instances of different
      // sizes, each save overwrites the other and counts as a change.
      val oldWidgetWidth = widgetPref?.getInt("widgetMonthAppointmentWidth", 0)
      val oldWidgetHeight = widgetPref?.getInt("widgetMonthAppointmentHeight", 0)
      // The min values only feed the log line below. Only the max values are compared and stored.
      val minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
      val minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
      val maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
      val maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

      // A stored zero is what getInt gives when no size has been saved yet. So the first call
      // always writes and calls WidgetImages.requestRedraw, even if the new size is also zero.
      if (
            oldWidgetWidth == maxWidth &&
            oldWidgetHeight == maxHeight &&
            oldWidgetWidth != 0 &&
            oldWidgetHeight != 0
          ) {
            // Example: a stored 300 by 200 and a new max of 300 by 200 end here. A new max of 320
            // by 200 falls through and rewrites both keys.
            return
      }

      println("MonthCalendarWidget Size Widget ID: $appWidgetId, Min Width: $minWidth, Min Height: $minHeight, Max Width: $maxWidth, Max Height: $maxHeight")

      // Width and height go through two separate editors. With apply, the in-memory values change
      // at once and the disk write happens later.
      widgetPref.edit().putInt("widgetMonthAppointmentWidth", maxWidth).apply()
      widgetPref.edit().putInt("widgetMonthAppointmentHeight", maxHeight).apply()
      WidgetImages.requestRedraw(context)
    }
  }


  override fun onAppWidgetOptionsChanged(
      context: Context,
      appWidgetManager: AppWidgetManager,
      appWidgetId: Int,
      newOptions: Bundle
  ) {
    // The size is saved before the base callback, so WidgetImages.requestRedraw has already run by
    // the time super returns.
    saveWidgetSize(context, appWidgetId, newOptions)
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
  }

  /**
   * Cancels the hourly alarm once no instance remains. The cancel only matches if the intent is
   * equal to the one scheduled in onEnabled: same receiver, same data URI and request code 0. Keep
   * all three in step.
   */
  override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
    super.onDeleted(context, appWidgetIds)

    // super runs first, and then the instance list is read again. Any remaining instance keeps the
    // alarm, and a null context leaves it alone.
    if (context == null || AppWidgetManager.getInstance(context)
        .getAppWidgetIds(ComponentName(context, MonthCalendarWidget::class.java)).isNotEmpty()) {
        return
    }
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
        data = Uri.parse("cando://refresh-month-calendar-img")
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
   * Runs when the first instance is placed. It sets an inexact hourly RTC alarm whose first
   * trigger is now, so a refresh broadcast follows soon after placement. RTC alarms do not wake a
   * sleeping device.
   */
  @SuppressLint("LaunchActivityFromNotification")
  override fun onEnabled(context: Context) {
    println("MonthCalendarWidget Widget Provider onEnabled")

    super.onEnabled(context)
    if (AppWidgetManager.getInstance(context)
        .getAppWidgetIds(ComponentName(context, MonthCalendarWidget::class.java)) == null) {
        return
    }

    val widgetIds =
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, MonthCalendarWidget::class.java))

    if (widgetIds.size > 0) {
        println("MonthCalendarWidgetNotification scheduleWidgetUpdate")

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
            // The data URI is part of intent equality. It keeps this alarm apart from the other
            // providers' alarms, which use the same receiver and request code 0.
            data = Uri.parse("cando://refresh-month-calendar-img")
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
   * For each id, this tries today's dated image and then the default path. It pushes the view and
   * only then records the size from the current options.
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
      // The key uses the device-local date in yyyy-MM-dd form, so the image looked up changes at
      // local midnight. A day with no stored path falls back to the default key.
      val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
      val dateString = dateFormat.format(calendar.time)

      val imageNameKey = "month_calendar_image_$dateString"

      println("updateAppMonthCalendarWidget imageNameKey = $imageNameKey")

      val widgetView = RemoteViews(context.packageName, R.layout.month_calendar_widget_layout)

      try {
        val imageDefaultName = widgetPref.getString("month_calendar_image", null)


        imageName = widgetPref.getString(imageNameKey, "")
        println("updateAppMonthCalendarWidget imageName = $imageName")

        if (imageName?.let { path -> File(path).exists() } == true) {
          val imgFile = File(imageName ?: "")

          if (!imgFile.exists()) {
              println("image not found!, looked @: $imageName")
          } else {
              // The result of decodeFile is assigned to a non-null Bitmap. A file that cannot be
              // decoded throws here, and the catch below leaves the view without an image.
              val myBitmap: Bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
              widgetView.setImageViewBitmap(R.id.widget_calendar_view, myBitmap)
          }
        } else {
          // If neither the dated file nor the default file can be used, no bitmap is set on the
          // view pushed below.
          if( imageDefaultName != null ) {
          println("image not found!, looked @: $imageName")
          val imgFile = File(imageDefaultName)
          if (imgFile.exists()) {
              val myBitmap: Bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
              widgetView.setImageViewBitmap(R.id.widget_calendar_view, myBitmap)
          } else {
              println("image default not found!, looked @: $imageDefaultName")
          }
        }
        }
      } catch (exception: Exception) {
          println("updateAppMonthCalendarWidget error")
          exception.printStackTrace()
      }

      // Open the app when the calendar image is tapped
      val pendingIntentWithData =
          PendingIntent.getActivity(
              context,
              0,
              Intent(context, MainActivity::class.java),
              PendingIntent.FLAG_IMMUTABLE
          )

      // Every instance gets an equal PendingIntent, because the request code and the intent are
      // the same for each id.
      widgetView.setOnClickPendingIntent(R.id.widget_calendar_view, pendingIntentWithData)

      // The view is pushed before the size is saved. A failure in saveWidgetSize is caught below,
      // so it cannot hide the image or stop the loop over the other ids.
      appWidgetManager.updateAppWidget(appWidgetId, widgetView)

      try {
        val optionsBundle = appWidgetManager.getAppWidgetOptions(appWidgetId)
        if(optionsBundle != null) {
          saveWidgetSize(context, appWidgetId, optionsBundle)
        }
      } catch (exception: Exception) {
          println("MonthCalendarWidget onUpdate error")
          exception.printStackTrace()
      }
    }

    super.onUpdate(context, appWidgetManager, appWidgetIds)
  }

  /**
   * Runs after the last instance is removed and cancels with the same intent as onDeleted.
   * Cancelling an alarm that is no longer set does nothing.
   */
  override fun onDisabled(context: Context) {
    super.onDisabled(context)

    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
        data = Uri.parse("cando://refresh-month-calendar-img")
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
