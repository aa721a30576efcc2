/*
 * Runs a five-point touch calibration, then shows where corrected touches land. startCalibration
 * enters the first target state, onDraw draws a dashed cross at the current target, and each
 * ACTION_DOWN records the raw touch and moves on. After the fifth tap resultToTransform fits
 * mTransform, the done listener fires and the view returns to normal mode. In normal mode every
 * touch is mapped through applyCalibration into the shared mPointBuf, and a small dashed circle
 * follows the mapped point until the finger lifts.
 */
package org.talvavan.www.layerpaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class CalibrationCanvas extends View {

    public interface NotifyCalibrationDoneLisetener {
        public void done();
    };
    /**
     * Starts as a no-op so done() can be called before any listener is set.
     */
    NotifyCalibrationDoneLisetener m_doneLisetner = new NotifyCalibrationDoneLisetener() {
        @Override
        public void done() {
        }
    };
    /**
     * CALIBRATION_NO is normal use; POS1 to POS5 each wait for a tap on one target, in the order
     * center, top-left, top-right, bottom-left, bottom-right.
     */
    private static final int CALIBRATION_NO   = 0;
    private static final int CALIBRATION_POS1 = 1;
    private static final int CALIBRATION_POS2 = 2;
    private static final int CALIBRATION_POS3 = 3;
    private static final int CALIBRATION_POS4 = 4;
    private static final int CALIBRATION_POS5 = 5;
    private int mCalibrationState = CALIBRATION_NO;
    
    /**
     * Raw touch coordinates as x, y pairs in tap order; holds ten values when the fit runs, since
     * POS1 clears it and each state adds one pair.
     */
    ArrayList<Float> mResults = new ArrayList<Float>();
    float mCenterX;
    float mCenterY;
    int mWidth;
    int mHeight;
    /**
     * Corner targets inset 40 px from each edge; they stay zero until onSizeChanged runs.
     */
    int mX1;
    int mX2;
    int mY1;
    int mY2;
    
    private final int  CROSS_SIZE = 20;
    private static final float  CURSOR_SIZE   = 10.0f;
    private Paint    mCursorPaint;
    /**
     * A right edge near zero means no cursor: onDraw skips it, and ACTION_UP hides the cursor by
     * zeroing it.
     */
    RectF  mBrushCursorRegion = new RectF(0, 0, 0, 0);
    /**
     * Maps raw touch coordinates onto screen targets; it starts as identity, so touches pass
     * unchanged until a calibration finishes or values are loaded.
     */
    Matrix mTransform         = new Matrix();
    /**
     * Output of applyCalibration; callers read it right after the call, and each call overwrites
     * it.
     */
    float[]mPointBuf          = new float[2];
    
    private boolean  m_enableCalibration      = true;

	public void setNotifyCalibrationDoneLisetner(NotifyCalibrationDoneLisetener n) {
		m_doneLisetner = n;
	}
    
    /**
     * Restarts at the center target and drops any half-finished run; the old mTransform stays
     * until the fifth tap.
     */
    public void startCalibration() {
        mCalibrationState = CALIBRATION_POS1;

        Toast.makeText(getContext(), R.string.calibration_toast_label, Toast.LENGTH_LONG).show();

        invalidate();
    }

    private void drawCross(Canvas canvas, float x, float y) {
        canvas.drawLine(x - CROSS_SIZE, y, x + CROSS_SIZE, y, mCursorPaint);
        canvas.drawLine(x, y - CROSS_SIZE, x, y + CROSS_SIZE, mCursorPaint);
    }


    public CalibrationCanvas(Context context, AttributeSet attribute_set) {
        super(context, attribute_set);

        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG );
        mCursorPaint.setStyle(Paint.Style.STROKE);
        mCursorPaint.setPathEffect(new DashPathEffect(new float[] { 5, 2 }, 0));
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Example: a 1080x1920 view gives a center of 540, 960 and corner targets at x 40 or 1040
        // and y 40 or 1880.
        mCenterX = w / 2.0f;
        mCenterY = h / 2.0f;
        mWidth   = w;
        mHeight  = h;
        mX1      = 40;
        mY1      = 40;
        mX2      = mWidth - 40;
        mY2      = mHeight - 40;
        
        invalidate();
    }

    private void setBrushCursorPos(float x, float y) {
        mBrushCursorRegion = new RectF(
                x - CURSOR_SIZE / 2, y - CURSOR_SIZE / 2,
                x + CURSOR_SIZE / 2, y + CURSOR_SIZE / 2);
    }
    
    /*
     * 点をキャリブレーションに従って移動し、mPointBufに設定します。
     */
    public void applyCalibration(float x, float y) {
        mPointBuf[0] = x;
        mPointBuf[1] = y;
        // With calibration disabled the buffer just holds the raw point.
        if (m_enableCalibration) {
            mTransform.mapPoints(mPointBuf);
        }
    }

    /**
     * Least-squares affine fit: XX is X^T X and YX is Y^T X, where each row of X is a touched
     * point (x, y, 1) and each row of Y its target (tx, ty, 1); mTransform = YX · XX⁻¹. If all
     * five taps hit their targets exactly, YX equals XX and the result is identity; if every tap
     * lands 3 px right, the fit gives tx = x - 3.
     */
    private void resultToTransform() {
        float[]XX = new float[9];
        XX[8] = 5;
        for (int i=0;i<5;i++) {
            XX[0] += Math.pow(mResults.get(i*2),2);
            XX[1] += mResults.get(i*2)     * mResults.get(i*2+1);
            XX[2] += mResults.get(i*2);
            XX[3] += mResults.get(i*2)     * mResults.get(i*2+1);
            XX[4] += Math.pow(mResults.get(i*2+1),2);
            XX[5] += mResults.get(i*2+1);
            XX[6] += mResults.get(i*2);
            XX[7] += mResults.get(i*2+1);
        }
        
        // Same order as the taps in mResults; the fit pairs them by index.
        float[] Ys = new float[] { 
                mCenterX, mCenterY,
                mX1, mY1,
                mX2, mY1,
                mX1, mY2,
                mX2, mY2,};
        
        float[] YX = new float[9];
        YX[8] = 5;
        for (int i=0;i<5;i++) {
            YX[0] += Ys[i*2]*mResults.get(i*2);
            YX[1] += Ys[i*2]*mResults.get(i*2+1);
            YX[2] += Ys[i*2];
            YX[3] += Ys[i*2+1]*mResults.get(i*2);
            YX[4] += Ys[i*2+1]*mResults.get(i*2+1);
            YX[5] += Ys[i*2+1];
            YX[6] += mResults.get(i*2);
            YX[7] += mResults.get(i*2+1);
        }
        Matrix YXMat = new Matrix();
        YXMat.setValues(YX);
        
        Matrix XXMat = new Matrix();
        Matrix XXInv = new Matrix();
        XXMat.setValues(XX);
        XXMat.invert(XXInv);
        
        // Order matters: YX · XX⁻¹ solves the normal equations, and matrix products do not
        // commute.
        mTransform.setConcat(YXMat, XXInv);
    }
    
    public boolean onTouchEvent(MotionEvent e) {

        float x = e.getX();
        float y = e.getY();

        // In calibration states the raw, unmapped coordinates are recorded, so a new fit never
        // depends on the old transform.
        switch (mCalibrationState) {
        case CALIBRATION_NO:
        {
            applyCalibration(x, y);
            x = mPointBuf[0];
            y = mPointBuf[1];

            switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                setBrushCursorPos(x, y);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            {
                mBrushCursorRegion.right = 0.0f;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
            {
                setBrushCursorPos(x, y);
                invalidate();
                return true;
            }
            }
        }
        break;

        case CALIBRATION_POS1:
        {
            // Only ACTION_DOWN counts as a tap; moves and lifts here are consumed and ignored.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                mCalibrationState = CALIBRATION_POS2;
                mResults.clear();
                mResults.add(x);
                mResults.add(y);
                invalidate();
            }
        }
        break;

        case CALIBRATION_POS2:
        {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                mCalibrationState = CALIBRATION_POS3;
                mResults.add(x);
                mResults.add(y);
                invalidate();
            }
        }
        break;

        case CALIBRATION_POS3:
        {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                mCalibrationState = CALIBRATION_POS4;
                mResults.add(x);
                mResults.add(y);
                invalidate();
            }
        }
        break;

        case CALIBRATION_POS4:
        {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                mCalibrationState = CALIBRATION_POS5;
                mResults.add(x);
                mResults.add(y);
                invalidate();
            }
        }
        break;

        case CALIBRATION_POS5:
        {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                mCalibrationState = CALIBRATION_NO;
                mResults.add(x);
                mResults.add(y);
                // The fit runs before the listener, so done() can already read the new matrix
                // through getTransformMatrixValues.
                resultToTransform();
                m_doneLisetner.done();
                invalidate();
                Toast.makeText(getContext(), R.string.calibration_done_toast_label, Toast.LENGTH_LONG).show();
            }
        }
        break;
        }

        return true;
    }


    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        
        if (Math.abs(mBrushCursorRegion.right) > 0.001f) {
            canvas.drawOval(mBrushCursorRegion, mCursorPaint);
        }
        
        if (m_enableCalibration) {
            switch (mCalibrationState) {
            case CALIBRATION_POS1:
                drawCross(canvas, mCenterX, mCenterY);
                break;
            case CALIBRATION_POS2:
                drawCross(canvas, mX1, mY1);
                break;
            case CALIBRATION_POS3:
                drawCross(canvas, mX2, mY1);
                break;
            case CALIBRATION_POS4:
                drawCross(canvas, mX1, mY2);
                break;
            case CALIBRATION_POS5:
                drawCross(canvas, mX2, mY2);
                break;
            }
        }
    }

    // Turns use of the calibration on or off
    public void setCalibrationEnabled(boolean isChecked) {
        m_enableCalibration = isChecked;
        // Disabling also aborts a calibration in progress; mTransform is kept and applies again
        // once re-enabled.
        if (!m_enableCalibration)
            mCalibrationState = CALIBRATION_NO;
        
        invalidate();
    }

	/**
	 * fs must hold at least nine values in Matrix order; with setTransformMatrixValues this lets a
	 * caller store and restore a calibration.
	 */
	public void getTransformMatrixValues(float[] fs) {
        mTransform.getValues(fs);
	}

	public void setTransformMatrixValues(float[] vals) {
		mTransform.setValues(vals);
	}
}
