/*
 * Runs every test once per image widget kind. Kind carries the provider, its layout and view ids,
 * the preference keys it reads and writes, and the URI its alarm carries. Widgets are placed
 * through the shadow AppWidgetManager, which hands the new id to the provider and keeps the views
 * it pushes. The tests then inspect the ImageView, the stored sizes, the sent broadcasts and the
 * scheduled alarms. Broadcasts sent here are queued on the main looper, so each one is followed by
 * an idle before its effects are checked.
 */
package cc.alrivel.cando.cando

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.widget.ImageView

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Both image widgets, each placed as a launcher places it, in a sandbox of its own. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class ImageWidgetsTest(private val kind: Kind) {
  /**
   * toString gives the provider's simple name, which the runner's "{0}" pattern uses to label each
   * run.
   */
  class Kind(
      val provider: Class<out AppWidgetProvider>,
      val layout: Int,
      val view: Int,
      val imageKey: String,
      val defaultKey: String,
      val sizeKeys: Pair<String, String>,
      val refreshUri: String) {
    override fun toString(): String = provider.simpleName
  }

  companion object {
    /**
     * Each array holds the single constructor argument; imageKey is a prefix completed by today's
     * date, while defaultKey is used as it stands.
     */
    @JvmStatic
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    fun kinds() = listOf(
        arrayOf(Kind(MonthCalendarWidget::class.java, R.layout.month_calendar_widget_layout,
            R.id.widget_calendar_view, "month_calendar_image_", "month_calendar_image",
            "widgetMonthAppointmentWidth" to "widgetMonthAppointmentHeight",
            "cando://refresh-month-calendar-img")),
        arrayOf(Kind(TimingTodayStatisticsWidget::class.java, R.layout.timing_today_statistics_widget_layout,
            R.id.widget_today_timing_statistics_view, "today_timing_statistics_image_",
            "today_timing_statistics_image_default",
            "widgetTodayTimingStatisticsWidth" to "widgetTodayTimingStatisticsHeight",
            "cando://refresh-timing-today-statistics-img")))
  }

  @get:Rule val folder = TemporaryFolder()

  private val context: Context = RuntimeEnvironment.getApplication()
  private val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
  private val widgets = shadowOf(AppWidgetManager.getInstance(context))
  private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
  /**
   * The date is fixed when the test instance is built, so the provider must look up this same
   * yyyy-MM-dd key for the stored image to be found.
   */
  private val todayKey = kind.imageKey + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

  /**
   * Writes a blank PNG into the rule's temporary folder, which is deleted after each test, and
   * returns its path; the width is what shownWidth reads back to tell images apart.
   */
  private fun png(width: Int, height: Int): String {
    val file = folder.newFile()
    file.outputStream().use {
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    return file.path
  }

  /**
   * The ImageView is taken from the views the shadow keeps for the new id, so it shows what the
   * provider set on placement; !! fails the test if the layout lacks the view.
   */
  private fun place(): ImageView {
    val id = widgets.createWidget(kind.provider, kind.layout)
    return widgets.getViewFor(id).findViewById<ImageView>(kind.view)!!
  }

  /** Android drops the widget before it tells the provider, which Robolectric has no call for. */
  private fun remove(id: Int) {
    // Dropped from the shadow's private widgetInfos first, so the deleted id is no longer among
    // the placed widgets when the provider handles the broadcast.
    ReflectionHelpers.getField<MutableMap<Int, Any>>(widgets, "widgetInfos").remove(id)
    context.sendBroadcast(Intent(context, kind.provider).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    // Idling delivers the queued DELETED broadcast before the caller counts alarms.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Null when the view holds no BitmapDrawable; otherwise 3 or 5 tells which stored PNG was
   * decoded.
   */
  private fun shownWidth(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap?.width

  /**
   * Keeps only broadcasts addressed to HomeWidgetBackgroundReceiver, reduced to their data URIs in
   * sending order.
   */
  private fun refreshBroadcasts() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
      .filter { it.component?.className == HomeWidgetBackgroundReceiver::class.java.name }
      .map { it.dataString }

  @Test
  fun showsTodaysImageAndOpensTheApp() {
    // Both files exist, today's 3 wide and the default 5 wide, so a width of 3 shows that today's
    // key wins.
    prefs.edit().putString(todayKey, png(3, 2)).putString(kind.defaultKey, png(5, 4)).commit()
    val view = place()

    assertEquals(3, shownWidth(view))
    view.performClick()
    // nextStartedActivity is the intent the click launched; building an activity from it shows
    // that it really starts MainActivity.
    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component?.className)
    assertTrue(Robolectric.buildActivity(MainActivity::class.java, started).setup().get() is MainActivity)
  }

  @Test
  fun fallsBackToTheDefaultImageThenToThePlaceholder() {
    // Today's key points at a path never written, so the provider must fall back to the 5-wide
    // default.
    prefs.edit().putString(todayKey, File(folder.root, "gone.png").path)
        .putString(kind.defaultKey, png(5, 4)).commit()
    assertEquals(5, shownWidth(place()))

    // With no key for today and a missing default file, the view shows no bitmap but still holds
    // some other drawable.
    prefs.edit().remove(todayKey).putString(kind.defaultKey, File(folder.root, "gone.png").path).commit()
    val placeholder = place()
    assertEquals(null, shownWidth(placeholder))
    assertTrue(placeholder.drawable != null)
  }

  @Test
  fun storesANewSizeAndAsksForBothImagesOnce() {
    val id = widgets.createWidget(kind.provider, kind.layout)
    // Clears what placing sent, so only broadcasts caused by the resize are compared.
    shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents()
    val options = Bundle().apply {
      // Only the max sizes are given; the provider must store them, 320 by 240, under this kind's
      // keys.
      putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320)
      putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 240)
    }
    val resized = Intent(context, kind.provider).setAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options)
    context.sendBroadcast(resized)
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(320, prefs.getInt(kind.sizeKeys.first, 0))
    assertEquals(240, prefs.getInt(kind.sizeKeys.second, 0))
    // A resize of either kind asks for both images, once each and in this order.
    assertEquals(
        listOf("cando://refresh-month-calendar-img", "cando://refresh-timing-today-statistics-img"),
        refreshBroadcasts())

    // The same size again writes and broadcasts nothing
    shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents()
    context.sendBroadcast(resized)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(emptyList<String>(), refreshBroadcasts())
  }

  @Suppress("DEPRECATION")
  @Test
  fun setsTheHourlyAlarmWhilePlacedAndCancelsIt() {
    val id = widgets.createWidget(kind.provider, kind.layout)
    val other = widgets.createWidget(kind.provider, kind.layout)
    // single() fails if placing the second widget adds a second alarm.
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(AlarmManager.RTC, alarm.type)
    assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval)
    assertEquals(kind.refreshUri, shadowOf(alarm.operation).savedIntent.dataString)

    // The alarm stays while one widget remains
    remove(other)
    assertEquals(1, alarms.scheduledAlarms.size)
    remove(id)
    assertEquals(0, alarms.scheduledAlarms.size)

    // onEnabled sets the alarm again with no widget placed; DISABLED, which Android sends when a
    // kind's last widget goes, must cancel it.
    kind.provider.getDeclaredConstructor().newInstance().onEnabled(context)
    context.sendBroadcast(Intent(context, kind.provider).setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(0, alarms.scheduledAlarms.size)
  }
}
