/*
 * Abstract named thread that carries stop and pause flags which other threads may set.
 */
package tts2;

/**
 * 可停止的线程
 */
public abstract class StoppableThread extends Thread {

    /**
     * 可能会在外部修改值，注意线程之间的可见性
     */
    private volatile boolean stopped;
    /**
     * Also volatile, so a write from another thread becomes visible to this one.
     */
    private volatile boolean paused;

    public StoppableThread(String name) {
        super(name);
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
