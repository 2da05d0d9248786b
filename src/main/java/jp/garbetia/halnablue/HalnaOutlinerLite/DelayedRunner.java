/*
 * Polls a condition on the main looper and runs one Runnable as soon as the condition holds.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable once, as soon as its condition holds; the condition is checked again on the
 * main looper until then.
 */
public class DelayedRunner {
    private final Runnable runnable;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Condition {
        boolean check();
    }

    public DelayedRunner(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * The first check runs at once on the caller's thread. Each failed check posts a retry 50 ms
     * later, with no limit, so polling stops only when check() returns true.
     */
    public void runWhen(final Condition condition) {
        if (condition.check()) {
            runnable.run();
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runWhen(condition);
            }
        }, 50);
    }
}
