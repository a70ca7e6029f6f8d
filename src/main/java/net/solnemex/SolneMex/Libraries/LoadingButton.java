/*
 * Swaps the button's text for a loading mark and then an outcome mark, keeping the caller's text
 * in label so reset can put it back. The marks go through super.setText, which bypasses the
 * override that records label. After the outcome, postDelayed tells the listener OUTCOME_DURATION
 * milliseconds later. Only reset or cancelLoading enable the button again.
 */
package net.solnemex.SolneMex.Libraries;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that shows a running request: startLoading disables it and shows the loading state;
 * loadingSuccessful and loadingFailed show the outcome, then tell the AnimationEndListener.
 */
public class LoadingButton extends AppCompatButton {

    public enum AnimationType { SUCCESSFUL, FAILED }

    public interface AnimationEndListener {
        void onAnimationEnd(AnimationType animationType);
    }

    private static final long OUTCOME_DURATION = 600;

    private CharSequence label;
    private AnimationEndListener animationEndListener;

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = getText();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Text set while the button is disabled, as during loading, is shown but not kept, so
        // reset restores the last text set while enabled.
        if (isEnabled()) {
            label = text;
        }
    }

    public void setAnimationEndListener(AnimationEndListener animationEndListener) {
        this.animationEndListener = animationEndListener;
    }

    public void startLoading() {
        setEnabled(false);
        super.setText("\u2026", BufferType.NORMAL);
    }

    public void loadingSuccessful() {
        showOutcome("\u2713", AnimationType.SUCCESSFUL);
    }

    public void loadingFailed() {
        showOutcome("\u2717", AnimationType.FAILED);
    }

    private void showOutcome(CharSequence mark, final AnimationType type) {
        setEnabled(false);
        super.setText(mark, BufferType.NORMAL);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the delay ends, so one set or cleared in the meantime
                // is the one used.
                if (animationEndListener != null) {
                    animationEndListener.onAnimationEnd(type);
                }
            }
        }, OUTCOME_DURATION);
    }

    public void cancelLoading() {
        reset();
    }

    public void reset() {
        setEnabled(true);
        super.setText(label, BufferType.NORMAL);
    }
}
