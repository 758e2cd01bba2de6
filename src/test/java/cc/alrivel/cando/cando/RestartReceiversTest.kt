/*
 * Places one widget of each kind, then cancels the alarms and clears the broadcasts that placing
 * caused, so each test sees only what a restart broadcast restores. Boot, this app's update and a
 * PACKAGE_REPLACED that names this package must set all three alarms again. They must also send
 * one APPWIDGET_UPDATE per kind, carrying its placed id. Any other broadcast must do neither.
 */
package cc.alrivel.cando.cando

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A reboot or an app update clears every alarm: the receivers set them again. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class RestartReceiversTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val alarmManager = context.getSystemService(AlarmManager::class.java)!!
  private val widgets = shadowOf(AppWidgetManager.getInstance(context))
  /**
   * Provider class name to placed ids, the same shape redrawn builds, so the two compare directly.
   */
  private lateinit var placed: Map<String, List<Int>>

  @Before
  fun placeOneWidgetOfEachKindAndLoseTheAlarms() {
    placed = mapOf(
        MonthCalendarWidget::class.java to R.layout.month_calendar_widget_layout,
        TimingTodayStatisticsWidget::class.java to R.layout.timing_today_statistics_widget_layout,
        TasksListMedium::class.java to R.layout.tasks_list_medium_layout)
        .map { (provider, layout) -> provider.name to listOf(widgets.createWidget(provider, layout)) }
        .toMap()
    // Delivers what placing queued before the alarms are cancelled, so nothing placed is still
    // pending when a test starts.
    shadowOf(Looper.getMainLooper()).idle()
    // Cancelling every scheduled alarm imitates a reboot clearing them.
    shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
    shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents()
  }

  private fun alarmUris() =
      shadowOf(alarmManager).scheduledAlarms.map { shadowOf(it.operation).savedIntent.dataString }.toSet()

  private fun redrawn() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
      .filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
      .associate { it.component!!.className to it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList() }

  private fun assertRestoredAfter(intent: Intent) {
    context.sendBroadcast(intent)
    // Delivers this broadcast alone: Robolectric would hand each explicit APPWIDGET_UPDATE to all
    // three providers at once
    shadowOf(Looper.getMainLooper()).runOneTask()

    // All three URIs must be set again by one broadcast, whichever handler received it.
    assertEquals(setOf("cando://refresh-month-calendar-img", "cando://refresh-timing-today-statistics-img",
        "cando://refresh-today-widget-data"), alarmUris())
    assertEquals(placed, redrawn())
  }

  @Test
  fun bootSetsTheAlarmsAgainAndRedrawsEveryWidget() {
    assertRestoredAfter(Intent(Intent.ACTION_BOOT_COMPLETED))
  }

  @Test
  fun anUpdateOfThisAppDoesTheSame() {
    assertRestoredAfter(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
  }

  @Test
  fun aReplacedPackageThatIsThisAppDoesTheSame() {
    // Robolectric registers the manifest's filters without their data, so the receiver is named
    assertRestoredAfter(Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:cc.alrivel.cando.cando"))
        .setClass(context, UpdateHandler::class.java))
  }

  @Test
  fun otherBroadcastsRestoreNothing() {
    // Direct onReceive calls skip the manifest filters: another package, a replacement without
    // data, another action and a locked boot must each restore nothing.
    UpdateHandler().onReceive(context, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.example.other")))
    UpdateHandler().onReceive(context, Intent(Intent.ACTION_PACKAGE_REPLACED))
    UpdateHandler().onReceive(context, Intent(Intent.ACTION_PACKAGE_ADDED))
    BootHandler().onReceive(context, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))

    assertEquals(emptySet<String>(), alarmUris())
    assertEquals(emptyMap<String, List<Int>>(), redrawn())
  }
}
