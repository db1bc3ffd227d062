/*
 * Wraps one process-wide single-thread executor reached through getDefault(), so every task passed
 * to execute shares the same background thread.
 */
package com.talvelio.dongxishi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//后台任务 按提交顺序逐个执行
public class TaskExecutor {
    private static final TaskExecutor DEFAULT = new TaskExecutor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskExecutor getDefault() {
        return DEFAULT;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
