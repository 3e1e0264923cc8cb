// Stand-in for the GlowPadView library (not that library): a plain unlock pad with the members
// this app calls. A handle sits in the centre and the targets from app:targetDrawables lie on a
// ring around it, the first on the right, the next ones going round; dragging the handle onto a
// target triggers it.
package net.frakbot.glowpadbackport;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GlowPadView extends View {

    public interface OnTriggerListener {
        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);

        void onFinishFinalAnimation();
    }

    private final int[] mTargetIds;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTriggerListener mListener;
    private boolean mVibrate;
    private boolean mGrabbed;

    public GlowPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlowPadView);
        int arrayId = a.getResourceId(R.styleable.GlowPadView_targetDrawables, 0);
        a.recycle();
        if (arrayId == 0) {
            mTargetIds = new int[0];
            return;
        }
        TypedArray targets = getResources().obtainTypedArray(arrayId);
        mTargetIds = new int[targets.length()];
        for (int i = 0; i < mTargetIds.length; i++) {
            mTargetIds[i] = targets.getResourceId(i, 0);
        }
        targets.recycle();
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        mListener = listener;
    }

    public void setVibrateEnabled(boolean enabled) {
        mVibrate = enabled;
    }

    /** Draws attention to the handle: here it simply redraws the pad. */
    public void ping() {
        invalidate();
    }

    public int getResourceIdForTarget(int index) {
        return index >= 0 && index < mTargetIds.length ? mTargetIds[index] : 0;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float targetX(int i) {
        return getWidth() / 2f + radius() * (float) Math.cos(2 * Math.PI * i / mTargetIds.length);
    }

    private float targetY(int i) {
        return getHeight() / 2f - radius() * (float) Math.sin(2 * Math.PI * i / mTargetIds.length);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = radius() / 3f;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size, mPaint);
        for (int i = 0; i < mTargetIds.length; i++) {
            if (mTargetIds[i] == 0) continue;
            Drawable target = getResources().getDrawable(mTargetIds[i]);
            target.setBounds((int) (targetX(i) - size), (int) (targetY(i) - size), (int) (targetX(i) + size), (int) (targetY(i) + size));
            target.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float near = radius() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mGrabbed = Math.hypot(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f) < near;
                if (mGrabbed && mListener != null) {
                    if (mVibrate) {
                        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        // The vibration lasts a fixed 20 ms in this stub, while the real view
                        // takes its length from the vibrationDuration attribute.
                        if (vibrator != null) vibrator.vibrate(20);
                    }
                    mListener.onGrabbed(this, 0);
                    mListener.onGrabbedStateChange(this, 0);
                }
                return mGrabbed;
            case MotionEvent.ACTION_UP:
                if (!mGrabbed) return false;
                mGrabbed = false;
                if (mListener == null) return true;
                for (int i = 0; i < mTargetIds.length; i++) {
                    if (Math.hypot(event.getX() - targetX(i), event.getY() - targetY(i)) < near) {
                        mListener.onTrigger(this, i);
                        break;
                    }
                }
                mListener.onReleased(this, 0);
                mListener.onGrabbedStateChange(this, 0);
                // This stub calls onFinishFinalAnimation at once on release, because it runs no
                // animation; the real view calls it only after its closing animation has finished.
                mListener.onFinishFinalAnimation();
                return true;
        }
        return mGrabbed;
    }
}
