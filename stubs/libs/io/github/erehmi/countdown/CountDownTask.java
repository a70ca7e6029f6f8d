// Stand-in for io.github.erehmi:countdowntask (no registry serves it): counts down to a deadline on the
// elapsed-realtime clock, ticking its listener every interval on the main thread.
package io.github.erehmi.countdown;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

public class CountDownTask {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static CountDownTask create() {
        return new CountDownTask();
    }

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public CountDownTask until(final View view, final long deadline, final long interval, final CountDownTimers.OnCountDownListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                long left = deadline - elapsedRealtime();
                if (left <= 0) {
                    listener.onFinish(view);
                    return;
                }
                listener.onTick(view, left);
                handler.postDelayed(this, Math.min(interval, left));
            }
        });
        return this;
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }
}
