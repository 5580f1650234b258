// Stand-in for the Bukkit API: the main thread, for console lines and tasks.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();

    public void runTaskLater(JavaPlugin plugin, Runnable task, long ticks) {
        mainThread.schedule(task, ticks * 50, TimeUnit.MILLISECONDS);
    }

    // Runs the work and waits; what it throws is printed and the server goes on
    public void call(Runnable work) {
        try {
            mainThread.submit(work).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shutdown() throws InterruptedException {
        mainThread.shutdown();
        mainThread.awaitTermination(1, TimeUnit.MINUTES);
    }
}
