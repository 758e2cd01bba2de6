// Stand-in for the home_widget Flutter plugin's receiver, which hands a broadcast's cando:// data
// URI to the app's Dart code. Neither the plugin nor Flutter can be had here: it only logs the URI.
package es.antonborri.home_widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HomeWidgetBackgroundReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing reaches Dart here, so tests can check only which URIs were broadcast, never a
        // redraw or a completed task.
        Log.d("HomeWidgetBackgroundReceiver", "received " + intent.getData());
    }
}
