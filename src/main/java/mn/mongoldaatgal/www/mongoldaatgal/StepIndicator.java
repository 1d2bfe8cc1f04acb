/*
 * Draws a row of numbered circles joined by lines, spread across the view's width, as a step
 * progress bar. setStepsCount and setCurrentStepPosition only store a value and call invalidate,
 * so onDraw repaints everything from those two fields. onMeasure asks for a fixed 32dp height plus
 * padding and takes the width it is given. Every size is scaled by the screen density read once in
 * the constructor.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A row of numbered step circles joined by a line. Steps up to the current one are drawn in the
 * primary colour, the rest in grey. Positions are zero-based; the screens move it themselves.
 */
public class StepIndicator extends View {
    /**
     * Number of circles drawn; at zero or below the loop in onDraw draws nothing.
     */
    private int stepsCount = 1;
    /**
     * Steps at or below this index are coloured; -1 leaves every step grey, and a value at or past
     * the last step colours them all.
     */
    private int currentStepPosition = 0;
    private final Paint stepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int activeColor;
    private final int inactiveColor = Color.LTGRAY;
    private final float density;

    public StepIndicator(Context context) {
        this(context, null);
    }

    public StepIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        activeColor = ContextCompat.getColor(context, R.color.colorPrimary);
        stepPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    public void setStepsCount(int stepsCount) {
        this.stepsCount = stepsCount;
        invalidate();
    }

    public void setCurrentStepPosition(int currentStepPosition) {
        this.currentStepPosition = currentStepPosition;
        invalidate();
    }

    public int getCurrentStepPosition() {
        return currentStepPosition;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The circles are 24dp across, so 32dp leaves 4dp of space above and below them inside the
        // padding.
        int height = resolveSize((int) (32 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = 12 * density;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Centres are inset by one radius so the first and last circles touch the padding edge
        // rather than crossing it. For example, a 300px view at density 2 with no padding gives
        // radius 24, left 24 and right 276; three steps then have gap 126 and centres at 24, 150
        // and 276.
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        // With one step its circle sits in the middle; otherwise the steps spread edge to edge.
        float gap = stepsCount > 1 ? (right - left) / (stepsCount - 1) : 0;
        float start = stepsCount > 1 ? left : (left + right) / 2f;
        for (int i = 0; i < stepsCount; i++) {
            float cx = start + gap * i;
            if (i > 0) {
                // The line leading into step i takes step i's colour, so it turns primary only
                // once that step is reached.
                stepPaint.setColor(i <= currentStepPosition ? activeColor : inactiveColor);
                canvas.drawLine(cx - gap + radius, cy, cx - radius, cy, stepPaint);
            }
            stepPaint.setColor(i <= currentStepPosition ? activeColor : inactiveColor);
            canvas.drawCircle(cx, cy, radius, stepPaint);
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the digits are centred on cy.
            canvas.drawText(String.valueOf(i + 1), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }
    }
}
