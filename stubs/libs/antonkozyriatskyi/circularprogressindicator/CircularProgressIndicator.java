// Stand-in for the CircularProgressIndicator library (no registry serves it): a ring drawn to current / max with
// the text its adapter makes of the current value.
package antonkozyriatskyi.circularprogressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressIndicator extends View {

    public interface ProgressTextAdapter {
        String formatText(double currentProgress);
    }

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double progress;
    private double maxProgress = 100;
    private ProgressTextAdapter progressTextAdapter;

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colours, widths and text size are fixed here, while the library reads them from the
        // layout's attributes, which this stub ignores.
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(12f);
        ring.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        text.setColor(Color.BLACK);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(48f);
    }

    public void setProgress(double current, double max) {
        this.maxProgress = max;
        this.progress = Math.min(current, max);
        invalidate();
    }

    public double getProgress() {
        return progress;
    }

    public double getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(double maxProgress) {
        setProgress(progress, maxProgress);
    }

    public void setProgressTextAdapter(ProgressTextAdapter progressTextAdapter) {
        this.progressTextAdapter = progressTextAdapter;
        invalidate();
    }

    public String getProgressText() {
        return progressTextAdapter != null ? progressTextAdapter.formatText(progress) : String.valueOf((int) progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ring.getStrokeWidth();
        RectF box = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(box, -90f, (float) (360 * (maxProgress > 0 ? progress / maxProgress : 0)), false, ring);
        canvas.drawText(getProgressText(), getWidth() / 2f, getHeight() / 2f + text.getTextSize() / 3, text);
    }
}
