/*
 * Draws slices as wedges sized by each value's share of the total, starting at twelve o'clock and
 * going clockwise, and writes each label at 60% of the radius along the wedge's middle angle.
 * onTouchEvent maps a released touch back to a wedge by measuring the same angle from the top and
 * walking the same cumulative sweeps. setSlices keeps the caller's list rather than a copy, so
 * later changes to that list show at the next redraw.
 */
package org.evbenix.be.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie chart of the search results' distribution. Touching a slice reports it to the listener
 * while touch is enabled.
 */
public class SearchPieChartView extends View {
    /**
     * Colors repeat by index, so an eighth slice takes the first color again.
     */
    private static final int[] COLORS = {
            0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1, 0xFF757575
    };

    /**
     * Sorts largest first.
     */
    public static class Slice implements Comparable<Slice> {
        public String label;
        public int value;
        /**
         * A flag for callers' own use; drawing and touch handling ignore it.
         */
        public boolean other;

        public Slice(String label) {
            this.label = label;
        }

        public Slice(String label, int value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public int compareTo(@NonNull Slice slice) {
            // The arguments are reversed so that sorting puts the larger value first; for example,
            // values 5 and 9 sort as 9, 5.
            return Integer.compare(slice.value, value);
        }
    }

    public interface Listener {
        void onSliceTouched(Slice slice);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private List<Slice> slices = new ArrayList<>();
    private Listener listener;
    /**
     * True by default; when false, the view declines touch events so that they go to its parents.
     */
    private boolean touchEnabled = true;

    public SearchPieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // 14 scale-independent pixels, so the labels follow the user's font size setting.
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setSlices(List<Slice> slices) {
        this.slices = slices;
        invalidate();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    private int total() {
        int total = 0;
        for (Slice slice : slices) {
            total += slice.value;
        }
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The largest circle that fits, centred in the view; for example, a 400 by 300 view gets
        // radius 150 centred at (200, 150).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        int total = total();
        // -90 degrees in Canvas angles is straight up, because those angles run clockwise from
        // three o'clock.
        float start = -90;
        for (int i = 0; i < slices.size(); i++) {
            Slice slice = slices.get(i);
            // For example, values 1 and 3 give sweeps of 90 and 270 degrees.
            float sweep = 360f * slice.value / total;
            paint.setColor(COLORS[i % COLORS.length]);
            canvas.drawArc(bounds, start, sweep, true, paint);
            double middle = Math.toRadians(start + sweep / 2);
            paint.setColor(Color.WHITE);
            // The label's centre sits at 60% of the radius along the wedge's middle angle, and the
            // paint's alignment centres the text horizontally on that point.
            canvas.drawText(slice.label, cx + (float) Math.cos(middle) * radius * 0.6f,
                    cy + (float) Math.sin(middle) * radius * 0.6f, paint);
            start += sweep;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here gives up the whole gesture, so the later ACTION_UP never arrives.
        if (!touchEnabled || listener == null || slices.isEmpty()) {
            return false;
        }
        // Down and move events are still consumed below so that the up event arrives; only the up
        // selects a slice.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Angle clockwise from the top, where the first slice starts.
            double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f)) + 90;
            // The angle plus 90 lies between -90 and 270, so negative values are shifted into 0 to
            // 360; for example, a touch up and to the left gives -135 + 90 = -45, which becomes
            // 315.
            if (angle < 0) {
                angle += 360;
            }
            int total = total();
            float end = 0;
            for (Slice slice : slices) {
                end += 360f * slice.value / total;
                // The first slice whose cumulative end passes the angle wins; for example, with
                // sweeps of 90 and 270 and an angle of 120, the second slice is picked.
                if (angle < end) {
                    listener.onSliceTouched(slice);
                    break;
                }
            }
        }
        return true;
    }
}
