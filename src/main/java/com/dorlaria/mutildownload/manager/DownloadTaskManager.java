package com.dorlaria.mutildownload.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs {@link DownloadTask}s one after another on a single background thread. A task is known by its tag: adding a
 * tag whose task has not finished gives that task back, so all its listeners see the one download.
 */
public class DownloadTaskManager {
    private static volatile DownloadTaskManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, DownloadTask> tasks = new HashMap<>();

    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            synchronized (DownloadTaskManager.class) {
                if (instance == null) {
                    instance = new DownloadTaskManager();
                }
            }
        }
        return instance;
    }

    /** The task that downloads {@code url} into {@code folder/fileName}; {@code tag} also serves as its id. */
    public synchronized DownloadTask addTask(String url, String folder, String fileName, String tag) {
        DownloadTask task = tasks.get(tag);
        if (task != null) {
            return task;
        }
        task = new DownloadTask(tag, url, folder, fileName);
        tasks.put(tag, task);
        return task;
    }

    /** Queues the task; a task already queued or running is left alone. */
    public synchronized void start(final DownloadTask task) {
        if (task == null || task.isRunning()) {
            return;
        }
        task.setRunning(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (DownloadTaskManager.this) {
                        if (tasks.get(task.getId()) == task) {
                            tasks.remove(task.getId());
                        }
                    }
                }
            }
        });
    }
}
