package net.minecraft.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Stands in for Minecraft's server: its queue of tasks, run one by one on the server thread. */
public class MinecraftServer {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the next task on the calling (server) thread; false when none came within the timeout. */
    public boolean runTask(long timeoutMillis) throws InterruptedException {
        Runnable task = tasks.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        if (task != null) task.run();
        return task != null;
    }
}
