package app.shadow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

/**
 * Draws blurred drop shadows for corners and edges using gradient shaders.
 */
public final class ShadowRenderer {
    /**
     * Reused path for the corner wedge.
     */
    private final Path path = new Path();
    /**
     * Transparent paint drawn over the clipped corner path.
     */
    private Paint outlinePaint = new Paint();
    /**
     * Paint whose color tracks the start color; handed out by getSolidPaint for callers to fill
     * shadow interiors.
     */
    private final Paint solidPaint = new Paint();
    private final Paint blurPaint;
    private final Paint edgePaint;
    private int startColor;
    private int midColor;
    private int endColor;

    /**
     * Shared scratch arrays, static across all instances, so concurrent renderers on different
     * threads would overwrite each other's colors.
     */
    private static final int[] edgeColors = new int[3];
    private static final float[] edgePositions = new float[]{0.0f, .5f, 1f};
    private static final int[] cornerColors = new int[4];
    /**
     * Positions 1 and 2 are rewritten on every corner draw; position 0 and 1 both start at zero so
     * the center stays transparent.
     */
    private static final float[] cornerPositions = new float[]{0.0f, 0.0f, .50f, 1f};

    /**
     * Creates the ShadowRenderer with default colors. By default the start color
     * is mostly translucent black, the middle color is more translucent black, and
     * the end color is transparent in order to simulate shadow.
     */
    public ShadowRenderer() {
        // Must run before the paints are used: it fills start, mid and end colors and the solid
        // paint color.
        setBaseColor(0xFF000000);
        outlinePaint.setColor(0);
        // Dithering smooths the banding that low-alpha gradients otherwise show.
        blurPaint = new Paint(Paint.DITHER_FLAG);
        blurPaint.setStyle(Paint.Style.FILL);
        // Copies blurPaint's flags and style so corners and edges render alike but keep separate
        // shaders.
        edgePaint = new Paint(blurPaint);
    }

    /**
     * Draws the corner of the Drawable using the path, clipping, and the
     * radial gradient in order to render a blurred drop shadow.
     *
     * @param canvas The Canvas being drawn to.
     * @param shadowMatrix The matrix being applied for the shadow bounds.
     * @param arcBounds The base arc for the corner that should be drawn on.
     * @param cornerOffset The number of pixels by which the corner bounds are
     *                     expanded for the gradient.
     * @param startAngle The start angle for the corner arc.
     * @param sweepAngle The sweep angle for the corner, positive values are
     *                   clockwise, and negative values are counter clockwise.
     */
    public final void drawCorner(Canvas canvas, Matrix shadowMatrix,
                           RectF arcBounds, int cornerOffset, float startAngle, float sweepAngle) {
        int saveCount;
        // A negative sweep draws the shadow inward with colors reversed and skips the wedge path
        // and inset.
        boolean reverse = sweepAngle < 0;
        Path shadowPath = path;
        int[] cColors = cornerColors;
        if (reverse) {
            cColors[0] = 0;
            cColors[1] = endColor;
            cColors[2] = midColor;
            cColors[3] = startColor;
        } else {
            shadowPath.rewind();
            shadowPath.moveTo(arcBounds.centerX(), arcBounds.centerY());
            shadowPath.arcTo(arcBounds, startAngle, sweepAngle);
            shadowPath.close();
            // Grows the caller's RectF in place by cornerOffset on each side; callers must pass a
            // fresh rect each time.
            arcBounds.inset(-cornerOffset, -cornerOffset);
            cColors[0] = 0;
            cColors[1] = startColor;
            cColors[2] = midColor;
            cColors[3] = endColor;
        }
        // Zero or negative radius would make the gradient ratios divide by zero, so nothing is
        // drawn.
        final float radius = arcBounds.width() / 2f;
        if (radius <= 0) {
            return;
        }
        // Fraction of the radius where the shadow begins, e.g. offset 8 and radius 32 gives 0.75,
        // then the midpoint 0.875.
        final float startRatio = 1 - (cornerOffset / radius);
        // Position 1 is where the gradient starts; position 2 lies halfway between it and the outer edge.
        final float finalStartRatio = startRatio + ((1 - startRatio) / 2);
        cornerPositions[1] = startRatio;
        cornerPositions[2] = finalStartRatio;
        RadialGradient radialGradient = new RadialGradient(arcBounds.centerX(), arcBounds.centerY(),
                radius, cColors, cornerPositions, Shader.TileMode.CLAMP);
        Paint cornerPaint = blurPaint;
        cornerPaint.setShader(radialGradient);
        saveCount = canvas.save();
        canvas.concat(shadowMatrix);
        // Squashes the circular gradient vertically so it fits a non-square arc, e.g. height 20
        // over width 40 scales y by 0.5.
        canvas.scale(1f, arcBounds.height() / arcBounds.width());

        if (!reverse) {
            // Keep the shadow out of the corner's inner wedge
            canvas.clipPath(shadowPath, Region.Op.DIFFERENCE);
            // Transparent fill inside the clip; draws nothing visible but keeps the wedge pass in
            // the same save layer.
            canvas.drawPath(shadowPath, outlinePaint);
        }

        // useCenter true draws a pie wedge, so the gradient fills from center to arc.
        canvas.drawArc(arcBounds, startAngle, sweepAngle, true, cornerPaint);
        // Restores clip and matrix changes, including the scale, so later draws are unaffected.
        canvas.restoreToCount(saveCount);
    }

    /**
     * Draws the edge of the Drawable using a GradientShader to render the drop
     * shadow with the correct colors and proportions.
     *
     * @param canvas The Canvas being drawn to.
     * @param shadowMatrix The matrix being applied for the shadow bounds.
     * @param bounds The bounds of the Drawable that are used to draw the shadow.
     * @param edgeOffset The offset inwards of the shadow.
     */
    public final void drawEdge(Canvas canvas,
                         Matrix shadowMatrix, RectF bounds, int edgeOffset) {
        // Together these extend the rect upward by edgeOffset while keeping the bottom fixed; the
        // caller's RectF is mutated.
        bounds.bottom += edgeOffset;
        bounds.offset(0, -edgeOffset);
        int[] eColors = edgeColors;
        // Top of the rect is transparent and the bottom darkest, so the shadow fades away from the
        // edge.
        eColors[0] = endColor;
        eColors[1] = midColor;
        eColors[2] = startColor;
        Paint shadowPaint = edgePaint;
        LinearGradient linearGradient = new LinearGradient(bounds.left, bounds.top,
                bounds.left, bounds.bottom, eColors, edgePositions, Shader.TileMode.CLAMP);
        shadowPaint.setShader(linearGradient);
        canvas.save();
        canvas.concat(shadowMatrix);
        canvas.drawRect(bounds, shadowPaint);
        canvas.restore();
    }

    /**
     * Returns the paint used by the ShadowRenderer to draw in Canvas. Beware,
     * modifications to this Paint will effect the behavior of the
     * ShadowRenderer's drawing.
     */
    public final Paint getSolidPaint() {
        return solidPaint;
    }

    public final void setBaseColor(int baseColor) {
        // Alphas 0x44, 0x14 and 0 give the three fade steps; the base color's own alpha is
        // discarded.
        startColor = ColorUtils.setAlphaComponent(baseColor, 0x44);
        midColor = ColorUtils.setAlphaComponent(baseColor, 0x14);
        endColor = ColorUtils.setAlphaComponent(baseColor, 0);

        // The solid paint matches the darkest gradient stop so fills join the gradient seamlessly.
        solidPaint.setColor(startColor);
    }
}
