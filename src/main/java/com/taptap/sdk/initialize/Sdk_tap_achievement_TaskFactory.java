/*
 * Builds the startup-task list for the achievement module. It holds one entry for
 * AchievementInitializeTask, paired with the fully qualified names of the gid, DB and login
 * initialize tasks.
 */
package com.taptap.sdk.initialize;

import kotlin.collections.CollectionsKt;

import com.taptap.sdk.achievement.internal.AchievementInitializeTask;
import com.taptap.sdk.startup.task.Task;

import java.util.ArrayList;
import java.util.List;

public final class Sdk_tap_achievement_TaskFactory {
    public final List<Task> create() {
        List<Task> list = new ArrayList<>();
        list.add(new Task("AchievementInitializeTask", AchievementInitializeTask.class, false, 0, CollectionsKt.listOf("com.taptap.sdk.gid.GidInitializeTask", "com.taptap.sdk.db.DBInitializeTask", "com.taptap.sdk.login.LoginInitializeTask")));
        return list;
    }
}
