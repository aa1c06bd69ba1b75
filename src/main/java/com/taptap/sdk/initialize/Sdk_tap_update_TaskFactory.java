/*
 * Builds the startup-task list for the update module. It holds one entry for UpdateInitializeTask,
 * paired with the fully qualified names of the gid and DB initialize tasks.
 */
package com.taptap.sdk.initialize;

import kotlin.collections.CollectionsKt;

import com.taptap.sdk.startup.task.Task;
import com.taptap.sdk.update.internal.UpdateInitializeTask;

import java.util.ArrayList;
import java.util.List;

public final class Sdk_tap_update_TaskFactory {
    public final List<Task> create() {
        List<Task> list = new ArrayList<>();
        list.add(new Task("UpdateInitializeTask", UpdateInitializeTask.class, false, 0, CollectionsKt.listOf("com.taptap.sdk.gid.GidInitializeTask", "com.taptap.sdk.db.DBInitializeTask")));
        return list;
    }
}
