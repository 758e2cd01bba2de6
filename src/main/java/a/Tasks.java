/*
 * Builds a throwaway TasksListMedium only to call onEnabled, so a restart reuses the provider's
 * own alarm scheduling.
 */
package a;

import android.content.Context;

import cc.alrivel.cando.cando.TasksListMedium;

/**
 * Sets again the task list widget's hourly alarm, which a reboot or an app update clears.
 */
public final class Tasks {
    public static void restore(Context context) {
        // onEnabled sets the alarm only when task list widgets are placed
        new TasksListMedium().onEnabled(context);
    }
}
