/*
 * Sends one explicit broadcast per image refresh URI to HomeWidgetBackgroundReceiver, so the
 * Flutter side redraws both images whichever widget changed size.
 */
package W2

import android.content.Context
import android.content.Intent
import android.net.Uri

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver

object WidgetImages {
  /**
   * Asks the Flutter side to redraw both widget images at the size just stored in
   * "HomeWidgetPreferences".
   */
  fun requestRedraw(context: Context) {
    // Both URIs go out on every call, in this order, which ImageWidgetsTest expects after a resize
    // of either kind.
    for (uri in listOf("cando://refresh-month-calendar-img", "cando://refresh-timing-today-statistics-img")) {
      context.sendBroadcast(Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
        data = Uri.parse(uri)
      })
    }
  }
}
