/*
 * Repeats the boot-time calls to Alarms.schedule, Jobs.schedule and Tasks.restore when either a
 * MY_PACKAGE_REPLACED broadcast or a PACKAGE_REPLACED broadcast naming this package arrives.
 */
package cc.alrivel.cando.cando;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import a.Tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import j2.Jobs;
import j2.Alarms;

public final class UpdateHandler extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // MY_PACKAGE_REPLACED is matched ignoring case, while PACKAGE_REPLACED must match
            // exactly.
            if (intent.getAction() != null) {
                // PACKAGE_REPLACED is sent for any package, so only react when it names this one
                if (StringsKt.equals(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED", true) || (Intrinsics.areEqual("android.intent.action.PACKAGE_REPLACED", intent.getAction()) && Intrinsics.areEqual(intent.getData().getSchemeSpecificPart(), context.getPackageName()))) {
                    Alarms.schedule(context);
                    Jobs.schedule(context);
                    Tasks.restore(context);
                }
            }
        } catch (Exception e) {
            // A PACKAGE_REPLACED intent with no data fails at getData and ends up here, as does
            // any exception from the three calls; either is only printed.
            e.printStackTrace();
        }
    }
}
