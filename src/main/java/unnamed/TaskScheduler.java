/*
 * Runs periodic or one-shot onTimer callbacks on BaseForm2 objects, each on its own Timer. The
 * scheduler is a lazily created singleton that hands out ids "1", "2" and so on. A shared table
 * maps each id to its entry, so cancel can stop the Timer and drop the entry.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public final class TaskScheduler {
    private static TaskScheduler instance = null;
    private static Hashtable tasks = null;
    private int counter = 0;


    private TaskScheduler() {
        tasks = new Hashtable();
        this.counter = 0;
    }

    public static TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    /**
     * Delay and period are in milliseconds. For a one-shot task the period is ignored.
     */
    public final String schedule(BaseForm2 task, boolean runOnce, int period, int delay) {
        ScheduledTask timerTask = new ScheduledTask();
        timerTask.task = task;
        timerTask.id = String.valueOf(++this.counter);
        timerTask.timer = new Timer();
        timerTask.cancelOnRun = runOnce;
        if (!runOnce) {
            timerTask.timer.scheduleAtFixedRate(timerTask, delay, period);
        } else {
            timerTask.timer.schedule(timerTask, delay);
        }
        tasks.put(timerTask.id, timerTask);
        return timerTask.id;
    }

    public static void cancel(String taskId) {
        ScheduledTask timerTask = null;
        if ((timerTask = (ScheduledTask) tasks.get(taskId)) != null) {
            // Each Timer runs only this one task, so cancelling the Timer stops just this task.
            timerTask.timer.cancel();
            tasks.remove(taskId);
        }
    }

    private final class ScheduledTask extends TimerTask {
        public String id;
        public Timer timer;
        public BaseForm2 task;
        public boolean cancelOnRun;

        public final void run() {
            this.task.onTimer();
            // After onTimer returns, a one-shot task cancels its own Timer and removes its table
            // entry.
            if (this.cancelOnRun) {
                TaskScheduler.cancel(this.id);
            }
        }
    }
}
