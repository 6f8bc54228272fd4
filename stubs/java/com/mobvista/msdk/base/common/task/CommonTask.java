package com.mobvista.msdk.base.common.task;

/** Stand-in for the MobVista SDK's background task: work run by CommonTaskLoader. */
public abstract class CommonTask {

    public enum State {
        FINISH
    }

    public interface onStateChangeListener {
        void onstateChanged(State state);
    }

    public abstract void runTask();

    public abstract void cancelTask();

    public abstract void pauseTask(boolean isNetwork);
}
