/*
 * Rebuilds the broadcast PendingIntent that schedules the task list refresh and passes it to
 * AlarmManager.cancel, which removes any alarm whose PendingIntent matches it.
 */
package a

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver

object TasksListAlarm {
  /**
   * Cancels the task list's hourly alarm. The intent must equal the one TasksListMedium.onEnabled
   * schedules: same receiver, same data URI and request code 0.
   */
  fun cancel(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
        data = Uri.parse("cando://refresh-today-widget-data")
    }
    // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is given
    // there and no flag before; matching compares component, data and request code, not extras.
    val pendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        intent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    )
    alarmManager.cancel(pendingIntent)
  }
}
