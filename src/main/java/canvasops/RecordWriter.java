package canvasops;

import android.graphics.BlendMode;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravemex.replay.canvas.RecordingCanvas;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record: its CanvasOp and the params written on it, kept in the order they were put. Each
 * value keeps the type it was put with, so an int param reads back as an Integer and a float
 * param as a Float.
 */
public class RecordWriter {
    private final CanvasOp op;
    private final Map<RecordParam, Object> params = new LinkedHashMap<>();

    RecordWriter(CanvasOp op) {
        this.op = op;
    }

    public CanvasOp getOp() {
        return op;
    }

    /**
     * The value put under param, or null if this record has none.
     */
    public Object get(RecordParam param) {
        return params.get(param);
    }

    /**
     * Takes an int, float, boolean, String, float[] or String[] value; arrays are kept as given,
     * not copied.
     */
    public void put(RecordParam param, Object value) {
        params.put(param, value);
    }

    public void putBounds(int left, int top, int right, int bottom) {
        put(RecordParam.left, left);
        put(RecordParam.top, top);
        put(RecordParam.right, right);
        put(RecordParam.bottom, bottom);
    }

    public void putRect(Rect rect) {
        putBounds(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * The edges are truncated to ints, the same way the float callers truncate.
     */
    public void putRectF(RectF rect) {
        putBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
    }

    /**
     * The mode is recorded by name under blendMode, the same param that putBlendMode writes.
     */
    public void putPorterDuffMode(PorterDuff.Mode mode) {
        put(RecordParam.blendMode, mode.name());
    }

    public void putBlendMode(BlendMode mode) {
        put(RecordParam.blendMode, mode.name());
    }

    /**
     * Records the paint's color, style, stroke width and text size. A null paint, as drawBitmap
     * and saveLayer may pass, records nothing.
     */
    public void putPaint(RecordingCanvas canvas, Paint paint) {
        if (paint == null) {
            return;
        }
        put(RecordParam.color, paint.getColor());
        put(RecordParam.style, paint.getStyle().name());
        put(RecordParam.strokeWidth, paint.getStrokeWidth());
        put(RecordParam.textSize, paint.getTextSize());
    }

    /**
     * Prints the op and each param in the order it was put, with arrays printed element by
     * element. For example, DRAW_POINT {x0=3, y0=4}.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(op.name()).append(" {");
        String separator = "";
        for (Map.Entry<RecordParam, Object> param : params.entrySet()) {
            Object value = param.getValue();
            String printed = value instanceof float[] ? Arrays.toString((float[]) value)
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
            text.append(separator).append(param.getKey()).append('=').append(printed);
            separator = ", ";
        }
        return text.append('}').toString();
    }
}
