/*
 * A custom view that records finger strokes into one path, draws them as black anti-aliased
 * 5-pixel lines, and renders them onto a white bitmap in getImage. The touched flag is static, so
 * every pad shares it, and it is reset whenever a pad is built or cleared.
 */
package br.com.minetra.outloglogistica;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Área em que o cliente assina com o dedo
 */
public class Signature extends View {
    /**
     * Static, as Assinatura asks it without an instance.
     */
    private static boolean touched;
    private final Path path = new Path();
    private final Paint paint = new Paint();

    public Signature(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        touched = false;
    }

    public static boolean hasTouch() {
        return touched;
    }

    public void clearSignature() {
        path.reset();
        touched = false;
        invalidate();
    }

    public Bitmap getImage() {
        // Needs a laid-out view, because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Painted first so the area outside the strokes is white rather than transparent.
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press starts a new stroke without marking the pad; MOVE or UP adds a line and
                // marks it, so even a single tap counts as touched.
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                touched = true;
                break;
            // Other actions, such as CANCEL, are not consumed and cause no redraw. Returning true
            // for DOWN is what keeps the later MOVE and UP events coming.
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
