// Stand-in for Minecraft 1.20.1's net.minecraft.util.thread.BlockableEventLoop: task queue drained on the owning (main) thread.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final Queue<R> pending = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();

    protected BlockableEventLoop(String name) {
        this.name = name;
    }

    protected abstract R wrapRunnable(Runnable runnable);

    /** Whether a queued task may run now (vanilla's server waits for the task's tick). */
    protected boolean shouldRun(R task) {
        return true;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public void m_6937_(R task) {
        pending.add(task);
    }

    @Override
    public void execute(Runnable runnable) {
        if (isSameThread()) runnable.run();
        else m_6937_(wrapRunnable(runnable));
    }

    /** Runs queued tasks in order until the queue is empty or the next one may not run yet; returns how many ran. */
    public int runAllTasks() {
        int ran = 0;
        R task;
        while ((task = pending.peek()) != null && shouldRun(task)) {
            pending.poll();
            task.run();
            ran++;
        }
        return ran;
    }

    @Override
    public String toString() {
        return name;
    }
}
