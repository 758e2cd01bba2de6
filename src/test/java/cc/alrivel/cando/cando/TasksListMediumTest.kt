/*
 * Places the task list widget with a given JSON string, then checks its rows, empty text,
 * illustration visibility, row taps and hourly alarm. place re-applies the pushed views inside a
 * host view, so the list gets its remote adapter. bindRows then starts IssueListWidgetService
 * itself and drives the list through the factory's binder interface. A row tap only works after
 * bindRows, since only then are the rows laid out with their fill-in intents.
 */
package cc.alrivel.cando.cando

import android.app.AlarmManager
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView

import com.android.internal.widget.IRemoteViewsFactory

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TasksListMediumTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
  private val widgets = shadowOf(AppWidgetManager.getInstance(context))
  private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

  private fun place(tasks: String): View {
    // Written before placing so that the provider's first update and the service's first load both
    // read this string.
    prefs.edit().putString("_todayTasksListDataKey", tasks).commit()
    val id = widgets.createWidget(TasksListMedium::class.java, R.layout.tasks_list_medium_layout)
    // A launcher shows the widget inside an AppWidgetHostView, the only parent in which the list
    // binds to its service: apply the views that onUpdate pushed there again
    val widget = widgets.getViewFor(id)
    AppWidgetHostView(context).addView(widget)
    // lastRemoteViews, in the shadow's private record for the id, holds what onUpdate pushed;
    // reapplying it under the host view sets the list's remote adapter.
    val info = ReflectionHelpers.getField<Map<Int, Any>>(widgets, "widgetInfos")[id]
    ReflectionHelpers.getField<RemoteViews>(info, "lastRemoteViews").reapply(context, widget)
    return widget
  }

  private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

  private fun list(widget: View) = widget.findViewById<ListView>(R.id.cando_widget_list_view)!!

  /** Lays the rows out as Android binds the list's service, with their fill-in intents. */
  private fun bindRows(list: ListView): IRemoteViewsFactory {
    // The remote adapter's intent is the one the provider set for the list, with the appWidgetId
    // and dataKey extras the service reads.
    val intent = ReflectionHelpers.getField<Intent>(
        ReflectionHelpers.getField<Any>(list, "mRemoteAdapter"), "mIntent")
    // Robolectric keeps the factories that earlier tests bound in this static cache
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(RemoteViewsService::class.java, "sRemoteViewFactories").clear()
    // buildService runs onCreate; asInterface on the same-process binder gives direct calls into
    // TaskRowsFactory.
    val service = Robolectric.buildService(IssueListWidgetService::class.java, intent).create().get()
    val rows = IRemoteViewsFactory.Stub.asInterface(service.onBind(intent))
    // A plain adapter replaces the remote one, so getView applies each row's RemoteViews directly
    // and keeps its fill-in intent on the view.
    list.adapter = object : BaseAdapter() {
      override fun getCount() = rows.count
      override fun getItem(position: Int) = null
      override fun getItemId(position: Int) = rows.getItemId(position)
      override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
          rows.getViewAt(position).apply(context, parent)
    }
    // Measuring and laying out at 400 by 400 creates the child views that getChildAt returns for
    // the click.
    val size = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
    list.measure(size, size)
    list.layout(0, 0, 400, 400)
    return rows
  }

  @Test
  fun showsARowPerTaskAndSendsTheTappedOne() {
    val widget = place("""[{"id":"a1","title":"Write report"},{"id":"b2","title":"Call Ana"}]""")
    val list = list(widget)

    // Two tasks give two rows, and row 1 holds the second title; with tasks present, the empty
    // text is blank and the illustration is shown.
    assertEquals(2, list.adapter.count)
    assertEquals("Call Ana", text(list.adapter.getView(1, null, list), R.id.cando_widget_task_title))
    assertEquals("", text(widget, R.id.cando_widget_empty_text))
    assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.cando_widget_image_view)!!.visibility)

    val rows = bindRows(list)
    list.performItemClick(list.getChildAt(1), 1, list.adapter.getItemId(1))
    shadowOf(Looper.getMainLooper()).idle()
    // The last broadcast to the receiver must carry the tapped row's id, b2.
    val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .last { it.component?.className == HomeWidgetBackgroundReceiver::class.java.name }
    assertEquals("cando://complete-task?id=b2", sent.dataString)

    // notifyAppWidgetViewDataChanged has the rows read again
    prefs.edit().putString("_todayTasksListDataKey", "[]").commit()
    // Calling onDataSetChanged directly, an empty array now gives zero rows.
    rows.onDataSetChanged()
    assertEquals(0, rows.count)

    // The rest of the widget opens the app, which is also the launcher's entry
    widget.performClick()
    assertEquals(MainActivity::class.java.name,
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    assertEquals(MainActivity::class.java.name,
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.component?.className)
  }

  @Test
  fun blankTasksShowDoneAndUnreadableTasksShowNoRows() {
    // A blank string gets the provider's done text and no rows; a truncated array also gives no
    // rows, but its empty text stays blank.
    val blank = place(" ")
    assertEquals("今天任务已完成", text(blank, R.id.cando_widget_empty_text))
    assertEquals(0, list(blank).adapter.count)

    val unreadable = place("""[{"id":"a1",""")
    assertEquals("", text(unreadable, R.id.cando_widget_empty_text))
    assertEquals(0, list(unreadable).adapter.count)
  }

  @Test
  fun hidesTheIllustrationWhenTheSettingIsOne() {
    // Only the int value 1 is tested, stored in the same preferences file the widget reads.
    prefs.edit().putInt("widgetHideIllustration", 1).commit()
    val widget = place("[]")

    assertEquals(View.GONE, widget.findViewById<View>(R.id.cando_widget_image_view)!!.visibility)
  }

  @Suppress("DEPRECATION")
  @Test
  fun setsTheHourlyAlarmWhilePlacedAndCancelsIt() {
    // Two widgets placed at once must share one alarm, as single() requires.
    val ids = widgets.createWidgets(TasksListMedium::class.java, R.layout.tasks_list_medium_layout, 2)
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval)
    assertEquals("cando://refresh-today-widget-data", shadowOf(alarm.operation).savedIntent.dataString)

    // Android drops a widget before it tells the provider; the alarm stays while one remains
    for ((left, id) in listOf(1, 0).zip(ids.toList())) {
      ReflectionHelpers.getField<MutableMap<Int, Any>>(widgets, "widgetInfos").remove(id)
      context.sendBroadcast(Intent(context, TasksListMedium::class.java)
          .setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(left, alarms.scheduledAlarms.size)
    }

    // With no widgets, onEnabled still sets the alarm; DISABLED must cancel it.
    TasksListMedium().onEnabled(context)
    context.sendBroadcast(Intent(context, TasksListMedium::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(0, alarms.scheduledAlarms.size)
  }
}
