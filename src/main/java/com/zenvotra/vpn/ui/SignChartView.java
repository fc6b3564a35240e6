/*
 * Scrolls an image sideways inside an ImageView. The first measure that finds a drawable takes
 * over its bitmap and clears the drawable. Each onDraw then paints a layoutWidth by layoutHeight
 * window of that bitmap starting at column x, wrapping to the start past the end. A Handler
 * runnable invalidates every 100 ms while isStop is false, so each redraw moves x: forward by step
 * and looping forever, or back by 5 until zero, which sets isStop and ends the loop.
 */
package com.zenvotra.vpn.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class SignChartView extends ImageView {
    Canvas canvas = new Canvas();
    Bitmap bitmap;
    int fromX = 50;
    /**
     * A Handler made without a looper binds to the constructing thread's looper, so the redraw
     * loop runs on that thread.
     */
    private Handler handler = new Handler();
    boolean isBack = false;
    boolean isStop = false;
    Runnable runnable;
    int toX = 50;
    int step;
    int times;
    /**
     * Left column of the bitmap shown at the view's left edge.
     */
    int x = 0;
    int layoutWidth;
    int layoutHeight;

    public SignChartView(Context context) {
        super(context, null);
        // step is 1 dp in pixels, e.g. 3 px at density 3.0.
        this.step = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, context.getResources().getDisplayMetrics());
        this.runnable = new Runnable() {
            public void run() {
                if (!SignChartView.this.isStop) {
                    SignChartView.this.invalidate();
                    SignChartView.this.handler.postDelayed(this, 100L);
                    return;
                }
                // Not reposting ends the loop, and removeCallbacks also drops any other queued
                // copy.
                SignChartView.this.handler.removeCallbacks(this);
            }
        };
        // Only this constructor starts the loop by itself, after 500 ms; the attribute constructor
        // waits for startAnimation.
        this.handler.postDelayed(this.runnable, 500L);
    }

    public SignChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.step = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, context.getResources().getDisplayMetrics());
        this.runnable = new Runnable() {
            public void run() {
                if (!SignChartView.this.isStop) {
                    SignChartView.this.invalidate();
                    SignChartView.this.handler.postDelayed(this, 100L);
                    return;
                }
                SignChartView.this.handler.removeCallbacks(this);
            }
        };
    }

    @SuppressLint("MissingSuperCall")
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.isStop = true;
        // Setting isStop also keeps onDraw from moving x on any later redraw.
        this.handler.removeCallbacks(this.runnable);
    }

    @SuppressLint({"DrawAllocation"})
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.bitmap != null)
        {
            if (!this.isStop) {
                if (!this.isBack) {
                    this.x += this.step;
                } else {
                    this.x -= 5;
                    // Undoing the last step keeps x positive, e.g. 3 becomes -2 and then 3 again,
                    // since a negative offset makes createBitmap throw.
                    if (this.x <= 0) {
                        this.isStop = true;
                        this.x += 5;
                        this.handler.removeCallbacks(this.runnable);
                    }
                }
            }
            Paint paint = new Paint();
            if (this.x + this.layoutWidth <= this.bitmap.getWidth()) {
                canvas.drawBitmap(Bitmap.createBitmap(this.bitmap, this.x, 0, this.layoutWidth, this.layoutHeight), 0.0F, 0.0F, paint);
            } else {
                // Wrap around: draw the remaining tail of the bitmap, then fill the rest from its start
                int tailWidth = this.bitmap.getWidth() - this.x;
                canvas.drawBitmap(Bitmap.createBitmap(this.bitmap, this.x, 0, tailWidth, this.layoutHeight), 0.0F, 0.0F, paint);
                canvas.drawBitmap(Bitmap.createBitmap(this.bitmap, 0, 0, this.layoutWidth - tailWidth, this.layoutHeight), tailWidth, 0.0F, paint);
                // Example: bitmap 300 wide, window 100, step 3: at x 201 the tail is 99 px and 1
                // px comes from the start; at x 297, adding 3 reaches 300, so x resets to 0.
                if (this.x + this.step >= this.bitmap.getWidth()) {
                    this.x = 0;
                }
            }
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs once, because bitmap stays set afterwards; the drawable must be a BitmapDrawable or
        // the cast fails.
        if ((this.bitmap == null) && (getDrawable() != null)) {
            this.layoutWidth = getMeasuredWidth();
            this.layoutHeight = getMeasuredHeight();
            this.bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            if (this.isBack) {
                if (this.times > 0) {
                    // Example: fromX 50, times 2, width 100 moves x by 50*3 + 100*2 = 350.
                    this.x += fromX * (times+1) + this.layoutWidth * this.times;
                } else {
                    this.x = this.fromX;
                }
            } else if (this.times > 0) {
                this.x = 0;
                // Example: toX 50, times 5, width 100 gives 50 + 4*50 + 500 = 750.
                this.toX += (this.times-1) * this.toX + this.layoutWidth * this.times;

            } else {
                this.x = 0;
                this.toX = 0;
            }
            // Clearing the drawable stops super.onDraw from painting the whole image under the
            // scrolled window.
            setImageBitmap(null);
        }
        // Until a drawable is found or setHW runs, both sizes are 0, so the view measures 0 by 0.
        setMeasuredDimension(this.layoutWidth, this.layoutHeight);
    }

    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    public void startAnimation() {
        this.isStop = false;
        this.isBack = false;
        this.times = 5;
        // Removing pending posts first keeps a single loop; run() then invalidates at once and
        // reschedules itself.
        this.handler.removeCallbacks(this.runnable);
        this.runnable.run();
    }

    public void stopAnimation() {
        // isStop stays false, so any redraw from elsewhere still advances x.
        this.handler.removeCallbacks(this.runnable);
    }

    public void setHW() {
        this.layoutWidth = getMeasuredWidth();
        this.layoutHeight = getMeasuredHeight();
    }

    public void setIsBack(boolean isBack) {
        this.isBack = isBack;
    }

    /**
     * times, like isBack, sets the start offset only in the onMeasure that first loads the bitmap;
     * startAnimation overrides both.
     */
    public void setTimes(int times) {
        this.times = times;
    }
}
