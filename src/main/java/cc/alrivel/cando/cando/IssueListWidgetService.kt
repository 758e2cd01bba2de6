/*
 * Serves the task list widget's rows. onGetViewFactory reads the data key from the binding intent,
 * and TaskRowsFactory reloads the JSON array from shared preferences when it is created and on
 * each data change. It then builds one row per element, and each row's tap fills in a
 * complete-task URI. The array is the factory's only state and is replaced whole on each load, so
 * positions always index the latest read.
 */
package cc.alrivel.cando.cando

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import org.json.JSONArray
import org.json.JSONException

/**
 * Gives TasksListMedium's list its rows: one per task in the JSON array (objects with "id" and
 * "title") that the Flutter side stores in "HomeWidgetPreferences" under the widget's data key.
 */
class IssueListWidgetService : RemoteViewsService() {
  override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
    // The same extras TasksListMedium.onUpdate puts: the id as a string, and the data key under
    // "dataKey" + id.
    val widgetIdString = intent.getStringExtra("appWidgetId") ?: ""
    val dataKey = intent.getStringExtra("dataKey" + widgetIdString) ?: ""
    return TaskRowsFactory(applicationContext, dataKey)
  }

  private class TaskRowsFactory(val context: Context, val dataKey: String) : RemoteViewsFactory {
    private var tasks = JSONArray()

    override fun onCreate() = onDataSetChanged()

    // Loads the tasks again after each notifyAppWidgetViewDataChanged
    override fun onDataSetChanged() {
      val widgetPref = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
      val valuesString = widgetPref.getString(dataKey, "") ?: ""
      // A blank or absent string gives an empty array without logging. Malformed JSON, such as a
      // truncated array or an object, is logged and also yields no rows, so nothing is thrown out
      // of the factory.
      tasks = try {
        if (valuesString.isBlank()) JSONArray() else JSONArray(valuesString)
      } catch (e: JSONException) {
        Log.e("CandoWidget", "IssueListWidgetService failed to read $dataKey", e)
        JSONArray()
      }
    }

    override fun onDestroy() {}

    override fun getCount(): Int = tasks.length()

    override fun getViewAt(position: Int): RemoteViews {
      // getJSONObject throws if an element is not an object; a missing title or id becomes an
      // empty string through optString.
      val task = tasks.getJSONObject(position)
      val row = RemoteViews(context.packageName, R.layout.tasks_list_item)
      row.setTextViewText(R.id.cando_widget_task_title, task.optString("title"))
      // Merged into the widget's template, which broadcasts to HomeWidgetBackgroundReceiver
      row.setOnClickFillInIntent(R.id.cando_widget_task_title, Intent().apply {
        data = Uri.parse("cando://complete-task?id=" + task.optString("id"))
      })
      return row
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Ids are just positions and are declared unstable, so the host does not keep row identity
     * across reloads.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = false
  }
}
