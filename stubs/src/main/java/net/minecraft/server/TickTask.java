// Stand-in for Minecraft 1.20.1's net.minecraft.server.TickTask: work queued for the server thread, stamped with the tick it was made in.
package net.minecraft.server;

public class TickTask implements Runnable {
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
