/*
 * Runs the Alarms, Jobs and Tasks setup calls, in that order, with the receiving context once the
 * device finishes booting.
 */
package cc.alrivel.cando.cando;

import kotlin.text.StringsKt;

import a.Tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import j2.Jobs;
import j2.Alarms;

public final class BootHandler extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // The action is matched ignoring case, and an intent with no action does nothing.
            if (intent.getAction() != null && StringsKt.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED", true)) {
                Alarms.schedule(context);
                Jobs.schedule(context);
                Tasks.restore(context);
            }
        } catch (Exception e) {
            // An exception skips the remaining calls and is only printed, so the receiver still
            // returns normally.
            e.printStackTrace();
        }
    }
}
