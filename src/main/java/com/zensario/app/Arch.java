package com.zensario.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The arched silhouette — rounded on the top, flat or lightly rounded on the
 * bottom.
 *
 * Two forms: {@link Fill} paints it as a drawable, and {@link Image} cuts a
 * photo down to it through a bitmap shader. Same geometry either way.
 */
final class Arch {
    private Arch() {}

    /** The silhouette itself. @param top radius of the top corners (0 → a full
     *  semicircle), @param bottom radius of the bottom corners. */
    static Path path(float w, float h, float top, float bottom) {
        Path p = new Path();
        // Top radius 0 means w/2, and the top radius is capped at w/2 and h. Example: w=100, h=80,
        // top=0 gives t=50.
        float t = Math.min(top <= 0 ? w / 2f : top, Math.min(w / 2f, h));
        // The bottom radius fits in the height the top leaves. With h=80 and t=50, a bottom of 20
        // stays 20. With h=40, t=40 and the bottom becomes 0.
        float b = Math.min(bottom, Math.min(w / 2f, Math.max(0, h - t)));
        float bodyY = h - b;
        // The outline is traced from the lower left, up, across the top arcs, then down and back
        // along the bottom.
        p.moveTo(0, bodyY);
        p.lineTo(0, t);
        // With forceMoveTo false, each arc joins the previous point with a line, so the outline
        // stays one closed shape.
        p.arcTo(new RectF(0, 0, t * 2, t * 2), 180, 90, false);
        p.lineTo(w - t, 0);
        p.arcTo(new RectF(w - t * 2, 0, w, t * 2), 270, 90, false);
        p.lineTo(w, bodyY);
        // A square bottom corner is drawn as a line instead of a zero-radius arc.
        if (b > 0) p.arcTo(new RectF(w - b * 2, h - b * 2, w, h), 0, 90, false);
        else p.lineTo(w, h);
        p.lineTo(b, h);
        if (b > 0) p.arcTo(new RectF(0, h - b * 2, b * 2, h), 90, 90, false);
        else p.lineTo(0, h);
        p.close();
        return p;
    }

    /** A plain rounded rectangle. */
    static Path round(float w, float h, float r) {
        Path p = new Path();
        p.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
        return p;
    }

    /**
     * A photograph cut to the arch, or to a plain rounding. The photo is the
     * paint's shader, and the silhouette path is filled with that paint.
     */
    static final class Image extends View {
        private Bitmap bitmap;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /** Fills the silhouette while no bitmap is set. */
        private final Paint holder = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private float top, corner;
        private boolean arch = true;
        private float fx = 50, fy = 50;
        private Path path;

        /** A key for the image shown, set and read by callers. */
        String key;

        Image(Context c, int fill) {
            super(c);
            holder.setColor(fill);
            // The setters clear path, and the next draw rebuilds it at the current size.
            setLayerType(View.LAYER_TYPE_NONE, null);
        }

        /** Cut the photo to the arch. */
        Image arch(float t, float c) {
            arch = true;
            top = t;
            corner = c;
            path = null;
            invalidate();
            return this;
        }

        /** Cut the photo to a rounded rectangle instead of the arch. */
        Image rounded(float r) {
            arch = false;
            corner = r;
            path = null;
            invalidate();
            return this;
        }

        /** Where the photo sits when it overflows the frame, 0–100 per axis. */
        void focus(float x, float y) {
            fx = Math.max(0, Math.min(100, x));
            fy = Math.max(0, Math.min(100, y));
            fit();
            invalidate();
        }

        void set(Bitmap b) {
            bitmap = b;
            if (b == null) {
                // With no shader, onDraw falls back to the holder paint.
                paint.setShader(null);
            } else {
                paint.setShader(new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                fit();
            }
            invalidate();
        }

        boolean empty() {
            return bitmap == null;
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            // The silhouette depends on the size, so rebuild it on the next draw.
            path = null;
            fit();
        }

        /** Center-crop the photo to the frame and place it by focus percent. */
        private void fit() {
            Bitmap b = bitmap;
            int w = getWidth();
            int h = getHeight();
            // Runs again from onSizeChanged, so an early return before layout is harmless.
            if (b == null || w == 0 || h == 0 || paint.getShader() == null) return;
            // Cover: the shorter axis fills the frame, the rest overflows.
            float scale = Math.max((float) w / b.getWidth(), (float) h / b.getHeight());
            float sw = b.getWidth() * scale;
            float sh = b.getHeight() * scale;
            // Never let the photo stop short of an edge.
            float dx = Math.max(w - sw, Math.min(0f, w / 2f - sw * fx / 100f));
            float dy = Math.max(h - sh, Math.min(0f, h / 2f - sh * fy / 100f));
            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);
            paint.getShader().setLocalMatrix(matrix);
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w == 0 || h == 0) return;
            if (path == null) path = arch ? Arch.path(w, h, top, corner) : Arch.round(w, h, corner);
            canvas.drawPath(path, bitmap == null ? holder : paint);
        }
    }

    /**
     * The silhouette as a drawable fill, with an optional stroke around it.
     */
    static final class Fill extends Drawable {
        private final Paint paint, stroke;
        private final float top, bottom;
        private Path path;

        Fill(int color, float top, float bottom, int ring, float ringPx) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            this.top = top;
            this.bottom = bottom;
            if (ringPx > 0) {
                stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
                stroke.setStyle(Paint.Style.STROKE);
                stroke.setStrokeWidth(ringPx);
                stroke.setColor(ring);
            } else {
                stroke = null;
            }
        }

        Fill(int color, float top, float bottom) {
            this(color, top, bottom, 0, 0);
        }

        @Override protected void onBoundsChange(Rect b) {
            // The path is built at the origin and then moved to the bounds, because bounds need
            // not start at 0,0.
            path = path(b.width(), b.height(), top, bottom);
            path.offset(b.left, b.top);
        }

        @Override public void draw(Canvas canvas) {
            // Builds the path on first draw if the bounds never changed.
            if (path == null) onBoundsChange(getBounds());
            canvas.drawPath(path, paint);
            // The stroke is drawn after the fill so the ring stays on top.
            if (stroke != null) canvas.drawPath(path, stroke);
        }

        @Override public void setAlpha(int a) {
            paint.setAlpha(a);
            if (stroke != null) stroke.setAlpha(a);
        }

        @Override public void setColorFilter(ColorFilter f) {
            paint.setColorFilter(f);
        }

        @Override public int getOpacity() {
            // The corners outside the silhouette are transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
