/*
 * Records Android Canvas calls as a stream of tagged operation records instead of painting them.
 * Most public methods pass a CanvasOp tag and a lambda to OpRecorder.recordWith, and a private
 * helper writes the call's arguments into the RecordWriter. Save, restore, saveLayer, clip, concat
 * and setMatrix calls also reach the framework Canvas, so that its save count and clip state stay
 * current. Bitmaps, pictures and nine-patches are first registered in BitmapRegistry and are
 * recorded only when the returned id is positive. Text goes through recordTextOp, which adds font
 * family names from FontFamilyCache. Several overloads write no record and only log an
 * unhandled-operation message.
 */
package com.bravemex.replay.canvas;

import canvasops.RecordParam;
import canvasops.RecordWriter;
import canvasops.CanvasOp;
import canvasops.OpRecorder;

import clipping.ClipMode;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RenderNode;
import android.graphics.fonts.Font;
import android.graphics.text.MeasuredText;

import com.bravemex.core.BraveMexCore;
import com.bravemex.core.graphics.PathFlattener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import bitmaps.BitmapRegistry;

/**
 * Most helpers cast coordinates with (int), which truncates toward zero, so 12.9 becomes 12 and
 * -3.7 becomes -3. Fields such as x0 and y0 mean different things per op (translation, alpha, text
 * origin, corner radius, padding edge), so only the CanvasOp tag tells a reader how to interpret
 * them.
 */
public class RecordingCanvas extends Canvas {
    /**
     * Byte offsets into a nine-patch chunk, read by ninePatchPadding().
     */
    private static final int WAS_PATCHED_OFFSET = 0;
    /**
     * The padding values are 4-byte ints spaced 4 bytes apart, with right stored before top. That
     * is why these offsets are not in the left, top, right, bottom order that Rect's constructor
     * expects.
     */
    private static final int PADDING_LEFT_OFFSET = 12;
    private static final int PADDING_RIGHT_OFFSET = 16;
    private static final int PADDING_TOP_OFFSET = 20;
    private static final int PADDING_BOTTOM_OFFSET = 24;
    /**
     * Supplies ids for drawn bitmaps, pictures and nine-patch bitmaps. A returned id of zero or
     * less makes the drawing method skip the record entirely.
     */
    private final BitmapRegistry bitmapRegistry;
    /**
     * Turns a Paint's typeface into the font family names that recordText attaches to text
     * records.
     */
    private final FontFamilyCache fontCache;
    /**
     * Receives every record this canvas writes; it is protected so that subclasses can write
     * records through the same recorder.
     */
    protected final OpRecorder recorder;

    /**
     * Set only by markRedactableTextSeen and never cleared in this class, so once it is true it
     * stays true for this canvas; encounteredRedactableText reads it.
     */
    private boolean redactableTextSeen = false;

    /**
     * Nothing in this class calls this, so the flag becomes true only when a subclass marks text
     * it draws.
     */
    protected final void markRedactableTextSeen() {
        redactableTextSeen = true;
    }

    /**
     * The bitmap only backs the framework Canvas state; the recorded ops go to recorder. Bitmaps and
     * pictures that are drawn get ids from registry, and typefaces are resolved through fontCache.
     */
    public RecordingCanvas(Bitmap bitmap, OpRecorder recorder, BitmapRegistry registry, FontFamilyCache fontCache) {
        // Passing a real bitmap to super gives the framework Canvas the state that getSaveCount
        // and the forwarded clip and matrix calls work on.
        super(bitmap);
        this.recorder = recorder;
        this.bitmapRegistry = registry;
        this.fontCache = fontCache;
    }

    /**
     * Stores the packed ARGB int as given and writes no mode field, unlike the overloads that take
     * a mode.
     */
    public void drawColor(int color) {
        recorder.recordWith(CanvasOp.DRAW_COLOR, (RecordWriter record) -> {
            recordColor(color, record);
        });
    }

    private static void recordColor(int color, RecordWriter record) {
        record.put(RecordParam.color, color);
    }

    /**
     * The PorterDuff mode has its own writer method, putPorterDuffMode, while the BlendMode
     * overloads use putBlendMode; all of them share the DRAW_COLOR tag.
     */
    public void drawColor(int color, PorterDuff.Mode mode) {
        recorder.recordWith(CanvasOp.DRAW_COLOR, (RecordWriter record) -> {
            recordColorMode(color, mode, record);
        });
    }

    private static void recordColorMode(int color, PorterDuff.Mode mode, RecordWriter record) {
        record.put(RecordParam.color, color);
        record.putPorterDuffMode(mode);
    }

    public void drawColor(int color, BlendMode mode) {
        recorder.recordWith(CanvasOp.DRAW_COLOR, (RecordWriter record) -> {
            recordColorBlend(color, mode, record);
        });
    }

    private static void recordColorBlend(int color, BlendMode mode, RecordWriter record) {
        record.put(RecordParam.color, color);
        record.putBlendMode(mode);
    }

    /**
     * Color.toArgb turns the long color into a packed sRGB int before it is stored, so the record
     * has the same shape as one from drawColor(int).
     */
    public void drawColor(long color) {
        recorder.recordWith(CanvasOp.DRAW_COLOR, (RecordWriter record) -> {
            recordColorLong(color, record);
        });
    }

    private static void recordColorLong(long color, RecordWriter record) {
        record.put(RecordParam.color, Color.toArgb(color));
    }

    /**
     * Same conversion as drawColor(long), with the BlendMode written after the color.
     */
    public void drawColor(long color, BlendMode mode) {
        recorder.recordWith(CanvasOp.DRAW_COLOR, (RecordWriter record) -> {
            recordColorLongBlend(color, mode, record);
        });
    }

    private static void recordColorLongBlend(long color, BlendMode mode, RecordWriter record) {
        record.put(RecordParam.color, Color.toArgb(color));
        record.putBlendMode(mode);
    }

    /**
     * Color.argb packs the four 0-255 channels into one int, so a=255, r=16, g=32, b=48 gives
     * 0xFF102030. It is tagged DRAW_ARGB rather than DRAW_COLOR.
     */
    public void drawARGB(int a, int r, int g, int b) {
        recorder.recordWith(CanvasOp.DRAW_ARGB, (RecordWriter record) -> {
            recordArgb(a, r, g, b, record);
        });
    }

    private static void recordArgb(int a, int r, int g, int b, RecordWriter record) {
        record.put(RecordParam.color, Color.argb(a, r, g, b));
    }

    /**
     * SAVE is recorded before the framework save. The returned value comes from the framework and
     * is what restoreToCount expects later.
     */
    public int save() {
        recorder.record(CanvasOp.SAVE);
        return super.save();
    }

    /**
     * saveFlags are dropped here, so this overload records and behaves exactly like save().
     */
    public int save(int saveFlags) {
        return save();
    }

    /**
     * recordSaveLayer truncates the bounds and serializes the paint. saveFlags reach only the
     * framework call and are not written to the record.
     */
    public int saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags) {
        recorder.recordWith(CanvasOp.SAVE_LAYER, (RecordWriter record) -> {
            recordSaveLayer(left, top, right, bottom, paint, record);
        });
        return super.saveLayer(left, top, right, bottom, paint, saveFlags);
    }

    /**
     * The alpha value is stored in the y0 field, next to bounds truncated through putBounds.
     */
    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags) {
        recorder.recordWith(CanvasOp.SAVE_LAYER_ALPHA, (RecordWriter record) -> {
            recordSaveLayerAlpha(left, top, right, bottom, alpha, record);
        });
        return super.saveLayerAlpha(left, top, right, bottom, alpha, saveFlags);
    }

    public int saveLayer(RectF bounds, Paint paint, int saveFlags) {
        return super.saveLayer(bounds, paint, saveFlags);
    }

    public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) {
        return super.saveLayerAlpha(bounds, alpha, saveFlags);
    }

    public int saveLayer(RectF bounds, Paint paint) {
        return super.saveLayer(bounds, paint);
    }

    public int saveLayerAlpha(RectF bounds, int alpha) {
        return super.saveLayerAlpha(bounds, alpha);
    }

    public int saveLayer(float left, float top, float right, float bottom, Paint paint) {
        return super.saveLayer(left, top, right, bottom, paint);
    }

    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha) {
        return super.saveLayerAlpha(left, top, right, bottom, alpha);
    }

    /**
     * Writes the four edges as separate fields instead of using putBounds. putPaint receives this
     * canvas along with the paint.
     */
    private void recordSaveLayer(float left, float top, float right, float bottom, Paint paint, RecordWriter record) {
        record.put(RecordParam.left, (int) left);
        record.put(RecordParam.top, (int) top);
        record.put(RecordParam.right, (int) right);
        record.put(RecordParam.bottom, (int) bottom);
        record.putPaint(this, paint);
    }

    private static void recordSaveLayerAlpha(float left, float top, float right, float bottom, int alpha, RecordWriter record) {
        record.putBounds((int) left, (int) top, (int) right, (int) bottom);
        record.put(RecordParam.y0, alpha);
    }

    @Override
    public void drawRenderNode(RenderNode node) {
    }

    /**
     * Recording RESTORE before popping the framework level keeps getSaveCount in step with the
     * SAVE and RESTORE records, and restoreToCount depends on that.
     */
    public void restore() {
        recorder.record(CanvasOp.RESTORE);
        super.restore();
    }

    /**
     * Pops one level at a time through restore() so that every level removed writes its own
     * RESTORE record. This relies on save() having called super.save(), since getSaveCount() comes
     * from the framework. If saveCount is at or above the current count, nothing happens.
     */
    public void restoreToCount(int saveCount) {
        // Example: with getSaveCount() at 4 and saveCount 2, the loop calls restore() twice,
        // writes two RESTORE records and stops at a count of 2.
        while (getSaveCount() > saveCount) {
            restore();
        }
    }

    public void translate(float dx, float dy) {
        // A translation is skipped only when both offsets are exactly zero. Offsets are truncated,
        // so translate(0.5F, 0) passes this check but records x0=0 and y0=0.
        if (dx != 0 || dy != 0) {
            recorder.recordWith(CanvasOp.TRANSLATE, (RecordWriter record) -> {
                recordTranslate(dx, dy, record);
            });
        }
    }

    private static void recordTranslate(float dx, float dy, RecordWriter record) {
        record.put(RecordParam.x0, (int) dx);
        record.put(RecordParam.y0, (int) dy);
    }

    /**
     * Scale factors are stored as floats, so fractional values such as 0.5 are kept, unlike
     * translate's truncated offsets.
     */
    public void scale(float sx, float sy) {
        recorder.recordWith(CanvasOp.SCALE, (RecordWriter record) -> {
            recordScale(sx, sy, record);
        });
    }

    private static void recordScale(float sx, float sy, RecordWriter record) {
        record.put(RecordParam.x0, sx);
        record.put(RecordParam.y0, sy);
    }

    /**
     * The angle is stored unchanged, in degrees, as a float.
     */
    public void rotate(float degrees) {
        recorder.recordWith(CanvasOp.ROTATE, (RecordWriter record) -> {
            recordRotate(degrees, record);
        });
    }

    private static void recordRotate(float degrees, RecordWriter record) {
        record.put(RecordParam.degrees, degrees);
    }

    /**
     * Skew uses the same x0 and y0 float fields as scale, so only the SKEW tag tells the two
     * apart.
     */
    public void skew(float sx, float sy) {
        recorder.recordWith(CanvasOp.SKEW, (RecordWriter record) -> {
            recordSkew(sx, sy, record);
        });
    }

    private static void recordSkew(float sx, float sy, RecordWriter record) {
        record.put(RecordParam.x0, sx);
        record.put(RecordParam.y0, sy);
    }

    /**
     * getValues copies the nine matrix entries at call time, so the record holds the matrix as it
     * was here even if the caller changes it later. A null matrix writes no CONCAT record but is
     * still passed to super.concat.
     */
    public void concat(Matrix matrix) {
        if (matrix != null) {
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            recorder.recordWith(CanvasOp.CONCAT, (RecordWriter record) -> {
                recordMatrix(matrixValues, record);
            });
        }
        super.concat(matrix);
    }

    private static void recordMatrix(float[] matrixValues, RecordWriter record) {
        record.put(RecordParam.pts, matrixValues);
    }

    /**
     * Takes the same nine-value snapshot as concat under a different tag. The framework call
     * replaces the current matrix instead of multiplying into it.
     */
    public void setMatrix(Matrix matrix) {
        if (matrix != null) {
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            recorder.recordWith(CanvasOp.SET_MATRIX, (RecordWriter record) -> {
                recordSetMatrix(matrixValues, record);
            });
        }
        super.setMatrix(matrix);
    }

    private static void recordSetMatrix(float[] matrixValues, RecordWriter record) {
        record.put(RecordParam.pts, matrixValues);
    }

    /**
     * Each clipRect overload writes CLIP_RECT first and then returns the framework's result for
     * the same clip applied to its own state.
     */
    public boolean clipRect(float left, float top, float right, float bottom) {
        recorder.recordWith(CanvasOp.CLIP_RECT, (RecordWriter record) -> {
            recordClipRectFloat(left, top, right, bottom, record);
        });
        return super.clipRect(left, top, right, bottom);
    }

    private static void recordClipRectFloat(float left, float top, float right, float bottom, RecordWriter record) {
        record.putBounds((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * The RectF goes to putRectF unchanged, so any rounding or truncation happens inside the
     * writer, not here.
     */
    public boolean clipRect(RectF rect) {
        recorder.recordWith(CanvasOp.CLIP_RECT, (RecordWriter record) -> {
            recordClipRectF(rect, record);
        });
        return super.clipRect(rect);
    }

    private static void recordClipRectF(RectF rect, RecordWriter record) {
        record.putRectF(rect);
    }

    public boolean clipRect(int left, int top, int right, int bottom) {
        recorder.recordWith(CanvasOp.CLIP_RECT, (RecordWriter record) -> {
            recordClipRectInt(left, top, right, bottom, record);
        });
        return super.clipRect(left, top, right, bottom);
    }

    private static void recordClipRectInt(int left, int top, int right, int bottom, RecordWriter record) {
        record.putBounds(left, top, right, bottom);
    }

    /**
     * Integer Rect edges need no conversion and go straight to putRect.
     */
    public boolean clipRect(Rect rect) {
        recorder.recordWith(CanvasOp.CLIP_RECT, (RecordWriter record) -> {
            recordClipRect(rect, record);
        });
        return super.clipRect(rect);
    }

    private static void recordClipRect(Rect rect, RecordWriter record) {
        record.putRect(rect);
    }

    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        recorder.recordWith(CanvasOp.CLIP_RECT, (RecordWriter record) -> {
            recordClipRegion(left, top, right, bottom, op, record);
        });
        return super.clipRect(left, top, right, bottom, op);
    }

    private static void recordClipRegion(float left, float top, float right, float bottom, Region.Op op, RecordWriter record) {
        record.putBounds((int) left, (int) top, (int) right, (int) bottom);
        // clipType is written only for DIFFERENCE. Records for any other op carry just the bounds,
        // the same shape as the overloads that take no op.
        if (op == Region.Op.DIFFERENCE) {
            record.put(RecordParam.clipType, ClipMode.CLIP_DIFFERENCE.getValue());
        }
    }

    public boolean clipRect(RectF rect, Region.Op op) {
        recorder.recordWith(CanvasOp.CLIP_RECT, (RecordWriter record) -> {
            recordClipRectOp(rect, op, record);
        });
        return super.clipRect(rect, op);
    }

    /**
     * Same DIFFERENCE-only rule as recordClipRegion, applied to a RectF.
     */
    private static void recordClipRectOp(RectF rect, Region.Op op, RecordWriter record) {
        record.putRectF(rect);
        if (op == Region.Op.DIFFERENCE) {
            record.put(RecordParam.clipType, ClipMode.CLIP_DIFFERENCE.getValue());
        }
    }

    public boolean clipRect(Rect rect, Region.Op op) {
        recorder.recordWith(CanvasOp.CLIP_RECT, (RecordWriter record) -> {
            recordClipRectRegion(rect, op, record);
        });
        return super.clipRect(rect, op);
    }

    /**
     * Same DIFFERENCE-only rule, applied to an integer Rect.
     */
    private static void recordClipRectRegion(Rect rect, Region.Op op, RecordWriter record) {
        record.putRect(rect);
        if (op == Region.Op.DIFFERENCE) {
            record.put(RecordParam.clipType, ClipMode.CLIP_DIFFERENCE.getValue());
        }
    }

    /**
     * CLIP_OUT_RECT records carry only bounds; the out-clip meaning comes from the tag, not from a
     * clipType field.
     */
    public boolean clipOutRect(float left, float top, float right, float bottom) {
        recorder.recordWith(CanvasOp.CLIP_OUT_RECT, (RecordWriter record) -> {
            recordClipOutRect(left, top, right, bottom, record);
        });
        return super.clipOutRect(left, top, right, bottom);
    }

    private static void recordClipOutRect(float left, float top, float right, float bottom, RecordWriter record) {
        record.putBounds((int) left, (int) top, (int) right, (int) bottom);
    }

    public boolean clipOutRect(RectF rect) {
        recorder.recordWith(CanvasOp.CLIP_OUT_RECT, (RecordWriter record) -> {
            recordClipOutRectF(rect, record);
        });
        return super.clipOutRect(rect);
    }

    private static void recordClipOutRectF(RectF rect, RecordWriter record) {
        record.putRectF(rect);
    }

    public boolean clipOutRect(int left, int top, int right, int bottom) {
        recorder.recordWith(CanvasOp.CLIP_OUT_RECT, (RecordWriter record) -> {
            recordClipOutRectInt(left, top, right, bottom, record);
        });
        return super.clipOutRect(left, top, right, bottom);
    }

    private static void recordClipOutRectInt(int left, int top, int right, int bottom, RecordWriter record) {
        record.putBounds(left, top, right, bottom);
    }

    public boolean clipOutRect(Rect rect) {
        recorder.recordWith(CanvasOp.CLIP_OUT_RECT, (RecordWriter record) -> {
            recordClipOutRectRect(rect, record);
        });
        return super.clipOutRect(rect);
    }

    private static void recordClipOutRectRect(Rect rect, RecordWriter record) {
        record.putRect(rect);
    }

    public boolean clipPath(Path path, Region.Op op) {
        recorder.recordWith(CanvasOp.CLIP_PATH, (RecordWriter record) -> {
            recordClipPath(path, op, record);
        });
        return super.clipPath(path, op);
    }

    private static void recordClipPath(Path path, Region.Op op, RecordWriter record) {
        // PathFlattener.flatten is called with 0.5F and its float array is stored under pts, so
        // the record holds points rather than path verbs. As with clipRect, only DIFFERENCE adds
        // clipType.
        float[] pointList = PathFlattener.flatten(path, 0.5F);
        record.put(RecordParam.pts, pointList);
        if (op == Region.Op.DIFFERENCE) {
            record.put(RecordParam.clipType, ClipMode.CLIP_DIFFERENCE.getValue());
        }
    }

    public boolean clipPath(Path path) {
        return super.clipPath(path);
    }

    public boolean clipOutPath(Path path) {
        return super.clipOutPath(path);
    }

    /**
     * Raw color arrays write no record; the call only logs a message and does not reach the
     * framework either.
     */
    public void drawBitmap(int[] colors, int offset, int stride, float x, float y, int width, int height, boolean hasAlpha, Paint paint) {
        BraveMexCore.log("Unhandled operation: drawBitmap(int[], int, int, float, float, int, int, boolean, Paint)");
    }

    public void drawBitmap(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, Paint paint) {
        BraveMexCore.log("Unhandled operation: drawBitmap(int[], int, int, int, int, int, int, boolean, Paint)");
    }

    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        // Builds a destination the size of the bitmap and passes a null src. For example, left
        // 10.4, top 5.6 and a 20x30 bitmap give RectF(10.4, 5.6, 30.4, 35.6), which the RectF
        // overload rounds to Rect(10, 6, 30, 36).
        drawBitmap(bitmap, null, new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight()), paint);
    }

    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        // src is used only by registerRect and is not written to the record. The record carries
        // the returned id, the destination and the paint, and nothing is recorded when the id is
        // zero or less.
        BitmapRegistry.BitmapRef bitmapRef = this.bitmapRegistry.registerRect(bitmap, src);
        if (bitmapRef.id > 0) {
            recorder.recordWith(CanvasOp.DRAW_BITMAP, (RecordWriter record) -> {
                recordBitmapRect(bitmapRef, dst, paint, record);
            });
        }
    }

    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        Rect dstRect = new Rect();
        // RectF.round rounds each edge to the nearest int, so 10.5 becomes 11 and 10.4 becomes 10.
        // Most other methods here truncate with (int) instead.
        dst.round(dstRect);
        drawBitmap(bitmap, src, dstRect, paint);
    }

    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        BraveMexCore.log("Unhandled operation: drawBitmap(Bitmap, Matrix, Paint)");
    }

    private void recordBitmapRect(BitmapRegistry.BitmapRef bitmapRef, Rect dst, Paint paint, RecordWriter record) {
        record.put(RecordParam.bitmapId, bitmapRef.id);
        record.putRect(dst);
        record.putPaint(this, paint);
    }

    public void drawBitmapMesh(Bitmap bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, Paint paint) {
        BraveMexCore.log("Unhandled operation: drawBitmapMesh(Bitmap, int, int, float[], int, int[], int, Paint)");
    }

    public void drawPicture(Picture picture) {
        // A Picture is registered like a bitmap and recorded under DRAW_BITMAP. Its bounds run
        // from (0,0) to the picture's own width and height, and no paint is stored.
        BitmapRegistry.BitmapRef bitmapRef = this.bitmapRegistry.registerPicture(picture);
        if (bitmapRef.id > 0) {
            recorder.recordWith(CanvasOp.DRAW_BITMAP, (RecordWriter record) -> {
                recordPicture(bitmapRef, picture, record);
            });
        }
    }

    private static void recordPicture(BitmapRegistry.BitmapRef bitmapRef, Picture picture, RecordWriter record) {
        record.put(RecordParam.bitmapId, bitmapRef.id);
        record.putBounds(0, 0, picture.getWidth(), picture.getHeight());
    }

    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_CIRCLE, (RecordWriter record) -> {
            recordCircle(cx, cy, radius, paint, record);
        });
    }

    /**
     * The centre and radius stay floats, unlike the truncated line and point coordinates.
     */
    private void recordCircle(float cx, float cy, float radius, Paint paint, RecordWriter record) {
        record.put(RecordParam.x0, cx);
        record.put(RecordParam.y0, cy);
        record.put(RecordParam.radius, radius);
        record.putPaint(this, paint);
    }

    public void drawDoubleRoundRect(RectF outer, float outerRx, float outerRy, RectF inner, float innerRx, float innerRy, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_DOUBLE_ROUND_RECT, (RecordWriter record) -> {
            recordDoubleRoundRect(outer, outerRx, outerRy, inner, innerRx, innerRy, paint, record);
        });
    }

    /**
     * Rectangle edges are truncated to ints while the radii stay floats. Outer and inner
     * rectangles use their own field names rather than putBounds.
     */
    private void recordDoubleRoundRect(RectF outer, float outerRx, float outerRy, RectF inner, float innerRx, float innerRy, Paint paint, RecordWriter record) {
        record.put(RecordParam.outerRectLeft, (int) outer.left);
        record.put(RecordParam.outerRectTop, (int) outer.top);
        record.put(RecordParam.outerRectRight, (int) outer.right);
        record.put(RecordParam.outerRectBottom, (int) outer.bottom);
        record.put(RecordParam.outerRx, outerRx);
        record.put(RecordParam.outerRy, outerRy);
        record.put(RecordParam.innerRectLeft, (int) inner.left);
        record.put(RecordParam.innerRectTop, (int) inner.top);
        record.put(RecordParam.innerRectRight, (int) inner.right);
        record.put(RecordParam.innerRectBottom, (int) inner.bottom);
        record.put(RecordParam.innerRx, innerRx);
        record.put(RecordParam.innerRy, innerRy);
        record.putPaint(this, paint);
    }

    public void drawDoubleRoundRect(RectF outer, float[] outerRadii, RectF inner, float[] innerRadii, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_DOUBLE_ROUND_RECT, (RecordWriter record) -> {
            recordDoubleRoundRectArrays(outer, outerRadii, inner, innerRadii, paint, record);
        });
    }

    /**
     * Radii arrays are stored whole under outerRadii and innerRadii, with edges truncated as in
     * the scalar-radius overload.
     */
    private void recordDoubleRoundRectArrays(RectF outer, float[] outerRadii, RectF inner, float[] innerRadii, Paint paint, RecordWriter record) {
        record.put(RecordParam.outerRectLeft, (int) outer.left);
        record.put(RecordParam.outerRectTop, (int) outer.top);
        record.put(RecordParam.outerRectRight, (int) outer.right);
        record.put(RecordParam.outerRectBottom, (int) outer.bottom);
        record.put(RecordParam.outerRadii, outerRadii);
        record.put(RecordParam.innerRectLeft, (int) inner.left);
        record.put(RecordParam.innerRectTop, (int) inner.top);
        record.put(RecordParam.innerRectRight, (int) inner.right);
        record.put(RecordParam.innerRectBottom, (int) inner.bottom);
        record.put(RecordParam.innerRadii, innerRadii);
        record.putPaint(this, paint);
    }

    public void drawGlyphs(int[] glyphIds, int glyphIdOffset, float[] positions, int positionOffset, int glyphCount, Font font, Paint paint) {
        BraveMexCore.log("Unhandled operation: drawGlyphs(int[], int, float[], int, int, Font, Paint)");
    }

    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_LINE, (RecordWriter record) -> {
            recordLine(startX, startY, stopX, stopY, paint, record);
        });
    }

    /**
     * Endpoints are truncated, so a line from (0.9, 0) to (10.9, 0) records x0=0 and x1=10.
     */
    private void recordLine(float startX, float startY, float stopX, float stopY, Paint paint, RecordWriter record) {
        record.put(RecordParam.x0, (int) startX);
        record.put(RecordParam.y0, (int) startY);
        record.put(RecordParam.x1, (int) stopX);
        record.put(RecordParam.y1, (int) stopY);
        record.putPaint(this, paint);
    }

    public void drawLines(float[] pts, Paint paint) {
        // pts.length is passed as the count, so the whole array is the range.
        drawLines(pts, 0, pts.length, paint);
    }

    public void drawLines(float[] pts, int offset, int count, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_LINES, (RecordWriter record) -> {
            recordLines(count, offset, pts, paint, record);
        });
    }

    /**
     * The whole pts array is stored with offset and count beside it. It is not sliced here, so a
     * reader has to apply offset and count to it.
     */
    private void recordLines(int count, int offset, float[] pts, Paint paint, RecordWriter record) {
        record.put(RecordParam.count, count);
        record.put(RecordParam.offset, offset);
        record.put(RecordParam.pts, pts);
        record.putPaint(this, paint);
    }

    public void drawOval(RectF oval, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_OVAL, (RecordWriter record) -> {
            recordOval(oval, paint, record);
        });
    }

    /**
     * Unlike the float-bounds overload, the RectF goes to putRectF unchanged.
     */
    private void recordOval(RectF oval, Paint paint, RecordWriter record) {
        record.putRectF(oval);
        record.putPaint(this, paint);
    }

    public void drawOval(float left, float top, float right, float bottom, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_OVAL, (RecordWriter record) -> {
            recordOvalBounds(left, top, right, bottom, paint, record);
        });
    }

    private void recordOvalBounds(float left, float top, float right, float bottom, Paint paint, RecordWriter record) {
        record.putBounds((int) left, (int) top, (int) right, (int) bottom);
        record.putPaint(this, paint);
    }

    public void drawPaint(Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_PAINT, (RecordWriter record) -> {
            recordPaint(paint, record);
        });
    }

    /**
     * DRAW_PAINT carries no geometry, only the serialized paint.
     */
    private void recordPaint(Paint paint, RecordWriter record) {
        record.putPaint(this, paint);
    }

    public void drawPatch(NinePatch patch, Rect dst, Paint paint) {
        Bitmap bitmap = patch.getBitmap();
        // The nine-patch's bitmap goes through register, not registerRect. Padding is read before
        // the lambda, so recordNinePatch receives either a finished Rect or null.
        BitmapRegistry.BitmapRef bitmapRef = this.bitmapRegistry.register(bitmap);
        if (bitmapRef.id > 0) {
            Rect padding = ninePatchPadding(bitmap);
            recorder.recordWith(CanvasOp.DRAW_PATCH, (RecordWriter record) -> {
                recordNinePatch(bitmapRef, dst, padding, bitmap, paint, record);
            });
        }
    }

    // Reads the padding stored in the bitmap's nine-patch chunk; null if there is none.
    private Rect ninePatchPadding(Bitmap bitmap) {
        byte[] ninePatchChunk = bitmap.getNinePatchChunk();
        // A bitmap without a chunk has no padding to report.
        if (ninePatchChunk == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(ninePatchChunk).order(ByteOrder.nativeOrder());
        // A zero first byte makes the method report no padding, whatever the rest of the chunk
        // holds.
        if (buffer.get(WAS_PATCHED_OFFSET) == 0) {
            return null;
        }
        // Reads in Rect constructor order (left, top, right, bottom), which takes top from offset
        // 20 before right from offset 16.
        return new Rect(buffer.getInt(PADDING_LEFT_OFFSET), buffer.getInt(PADDING_TOP_OFFSET),
                buffer.getInt(PADDING_RIGHT_OFFSET), buffer.getInt(PADDING_BOTTOM_OFFSET));
    }

    private void recordNinePatch(BitmapRegistry.BitmapRef bitmapRef, Rect dst, Rect padding, Bitmap bitmap, Paint paint, RecordWriter record) {
        record.put(RecordParam.bitmapId, bitmapRef.id);
        record.putRect(dst);
        if (padding != null) {
            record.put(RecordParam.x0, padding.left);
            // x1 and y1 are content edges measured from the bitmap's left and top. With width 100
            // and right padding 10, x1 is 90; with height 40 and bottom padding 8, y1 is 32. When
            // padding is null, all four fields are left out.
            record.put(RecordParam.x1, bitmap.getWidth() - padding.right);
            record.put(RecordParam.y0, padding.top);
            record.put(RecordParam.y1, bitmap.getHeight() - padding.bottom);
        }
        record.putPaint(this, paint);
    }

    public void drawPatch(NinePatch patch, RectF destLocation, Paint paint) {
        Rect destRect = new Rect();
        // Rounds to the nearest int, as drawBitmap with a RectF does, before the Rect overload
        // registers the bitmap.
        destLocation.round(destRect);
        drawPatch(patch, destRect, paint);
    }

    public void drawPath(Path path, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_PATH, (RecordWriter record) -> {
            recordPath(path, paint, record);
        });
    }

    private void recordPath(Path path, Paint paint, RecordWriter record) {
        // Uses the same 0.5F flattening as clipPath, so the drawn path is stored as a float point
        // array under pts.
        float[] pointList = PathFlattener.flatten(path, 0.5F);
        record.put(RecordParam.pts, pointList);
        record.putPaint(this, paint);
    }

    public void drawPoint(float x, float y, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_POINT, (RecordWriter record) -> {
            recordPoint(x, y, paint, record);
        });
    }

    private void recordPoint(float x, float y, Paint paint, RecordWriter record) {
        // Truncated like line endpoints, so (3.8, 2.2) records as (3, 2).
        record.put(RecordParam.x0, (int) x);
        record.put(RecordParam.y0, (int) y);
        record.putPaint(this, paint);
    }

    public void drawPoints(float[] pts, int offset, int count, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_POINTS, (RecordWriter record) -> {
            recordPoints(count, offset, pts, paint, record);
        });
    }

    /**
     * Like recordLines, it stores the unsliced array together with offset and count.
     */
    private void recordPoints(int count, int offset, float[] pts, Paint paint, RecordWriter record) {
        record.put(RecordParam.count, count);
        record.put(RecordParam.offset, offset);
        record.put(RecordParam.pts, pts);
        record.putPaint(this, paint);
    }

    public void drawPoints(float[] pts, Paint paint) {
        drawPoints(pts, 0, pts.length, paint);
    }

    public void drawPosText(char[] text, int index, int count, float[] pos, Paint paint) {
        BraveMexCore.log("Unhandled operation: drawPosText(char[], int, int, float[], Paint)");
    }

    public void drawPosText(String text, float[] pos, Paint paint) {
        BraveMexCore.log("Unhandled operation: drawPosText(String, float[], Paint)");
    }

    public void drawRGB(int r, int g, int b) {
        // Color.rgb sets alpha to 255, and the call goes through drawColor(int), so it is recorded
        // as DRAW_COLOR, not DRAW_ARGB.
        drawColor(Color.rgb(r, g, b));
    }

    public void drawRect(RectF r, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_RECT, (RecordWriter record) -> {
            recordRect(r, paint, record);
        });
    }

    /**
     * RectF edges are truncated, so a rect from 0.6 to 9.9 records left 0 and right 9.
     */
    private void recordRect(RectF r, Paint paint, RecordWriter record) {
        record.put(RecordParam.left, (int) r.left);
        record.put(RecordParam.top, (int) r.top);
        record.put(RecordParam.right, (int) r.right);
        record.put(RecordParam.bottom, (int) r.bottom);
        record.putPaint(this, paint);
    }

    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_RECT, (RecordWriter record) -> {
            recordRectFloat(left, top, right, bottom, paint, record);
        });
    }

    private void recordRectFloat(float left, float top, float right, float bottom, Paint paint, RecordWriter record) {
        record.put(RecordParam.left, (int) left);
        record.put(RecordParam.top, (int) top);
        record.put(RecordParam.right, (int) right);
        record.put(RecordParam.bottom, (int) bottom);
        record.putPaint(this, paint);
    }

    public void drawRect(Rect r, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_RECT, (RecordWriter record) -> {
            recordRectRect(r, paint, record);
        });
    }

    private void recordRectRect(Rect r, Paint paint, RecordWriter record) {
        // Integer Rect edges are written unchanged.
        record.put(RecordParam.left, r.left);
        record.put(RecordParam.top, r.top);
        record.put(RecordParam.right, r.right);
        record.put(RecordParam.bottom, r.bottom);
        record.putPaint(this, paint);
    }

    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        // Unpacks the RectF so that both overloads share one record shape.
        drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, rx, ry, paint);
    }

    public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) {
        recorder.recordWith(CanvasOp.DRAW_ROUND_RECT, (RecordWriter record) -> {
            recordRoundRect(left, top, right, bottom, rx, ry, paint, record);
        });
    }

    private void recordRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint, RecordWriter record) {
        record.put(RecordParam.left, (int) left);
        record.put(RecordParam.top, (int) top);
        record.put(RecordParam.right, (int) right);
        record.put(RecordParam.bottom, (int) bottom);
        // rx and ry are truncated into x0 and y0, so a radius of 4.5 records as 4 and any radius
        // below 1 records as 0.
        record.put(RecordParam.x0, (int) rx);
        record.put(RecordParam.y0, (int) ry);
        record.putPaint(this, paint);
    }

    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        // The whole char array is copied to a String and then cut from index to index+count. For
        // "hello", index 1 and count 3 give "ell". x and y are truncated before recording.
        recordTextOp(CanvasOp.DRAW_TEXT, String.copyValueOf(text).substring(index, count + index), (int) x, (int) y, paint);
    }

    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        // subSequence uses end-exclusive bounds, so start 0 and end 3 on "hello" record "hel".
        recordTextOp(CanvasOp.DRAW_TEXT, text.subSequence(start, end).toString(), (int) x, (int) y, paint);
    }

    public void drawText(String text, float x, float y, Paint paint) {
        recordTextOp(CanvasOp.DRAW_TEXT, text, (int) x, (int) y, paint);
    }

    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        recordTextOp(CanvasOp.DRAW_TEXT, text.substring(start, end), (int) x, (int) y, paint);
    }

    public void drawTextOnPath(char[] text, int index, int count, Path path, float hOffset, float vOffset, Paint paint) {
        BraveMexCore.log("Unhandled operation: drawTextOnPath(char[], int, int, Path, float, float, Paint)");
    }

    public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
        BraveMexCore.log("Unhandled operation: drawTextOnPath(String, Path, float, float, Paint)");
    }

    public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
        // Only the run itself is recorded; the context range and direction flag are not written.
        // copyValueOf(text, index, count) copies just those characters.
        recordTextOp(CanvasOp.DRAW_TEXT_RUN, String.copyValueOf(text, index, count), (int) x, (int) y, paint);
    }

    public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRightToLeft, Paint paint) {
        // As with the char overload, only start to end is kept, and contextStart, contextEnd and
        // isRightToLeft are not written.
        recordTextOp(CanvasOp.DRAW_TEXT_RUN, text.subSequence(start, end).toString(), (int) x, (int) y, paint);
    }

    public void drawTextRun(MeasuredText text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
    }

    public void drawVertices(Canvas.VertexMode mode, int vertexCount, float[] verts, int vertOffset, float[] texs, int texOffset, int[] colors, int colorOffset, short[] indices, int indexOffset, int indexCount, Paint paint) {
        BraveMexCore.log("Unhandled operation: drawVertices(VertexMode, int, float[], int, float[], int, int[], int, short[], int, int, Paint)");
    }

    /**
     * One entry point for every text record. The op tag separates DRAW_TEXT from DRAW_TEXT_RUN,
     * and protected access lets subclasses record text in the same format.
     */
    protected void recordTextOp(CanvasOp op, String text, int x, int y, Paint paint) {
        recorder.recordWith(op, (RecordWriter record) -> {
            recordText(text, x, y, paint, record);
        });
    }

    private void recordText(String text, int x, int y, Paint paint, RecordWriter record) {
        record.put(RecordParam.text, text);
        record.put(RecordParam.x0, x);
        record.put(RecordParam.y0, y);
        record.putPaint(this, paint);
        // Font families are looked up from the paint's typeface after the paint is written. The
        // fontFamilies field appears only when the list is non-empty, and it is stored as a String
        // array.
        List<String> fontFamilies = fontCache.familiesFor(paint.getTypeface());
        if (!fontFamilies.isEmpty()) {
            record.put(RecordParam.fontFamilies, fontFamilies.toArray(new String[0]));
        }
    }

    public boolean encounteredRedactableText() {
        return redactableTextSeen;
    }

    private void recordArc(
            float left,
            float top,
            float right,
            float bottom,
            float startAngle,
            float sweepAngle,
            boolean useCenter,
            Paint paint,
            RecordWriter writer
    ) {
        // Bounds are truncated through putBounds while both angles stay floats, and useCenter is
        // stored as a boolean.
        writer.putBounds((int) left, (int) top, (int) right, (int) bottom);
        writer.put(RecordParam.startAngle, startAngle);
        writer.put(RecordParam.sweepAngle, sweepAngle);
        writer.put(RecordParam.useCenter, useCenter);
        writer.putPaint(this, paint);
    }

    private void recordArcRect(
            RectF rect,
            float startAngle,
            float sweepAngle,
            boolean useCenter,
            Paint paint,
            RecordWriter writer
    ) {
        // The rectangle goes to putRectF unchanged, instead of being truncated here as the
        // float-bounds helper does.
        writer.putRectF(rect);
        writer.put(RecordParam.startAngle, startAngle);
        writer.put(RecordParam.sweepAngle, sweepAngle);
        writer.put(RecordParam.useCenter, useCenter);
        writer.putPaint(this, paint);
    }

    public void drawArc(
            float left,
            float top,
            float right,
            float bottom,
            float startAngle,
            float sweepAngle,
            boolean useCenter,
            Paint paint
    ) {
        // Each drawArc overload records DRAW_ARC with the same fields; they differ only in how the
        // bounds are supplied.
        recorder.recordWith(CanvasOp.DRAW_ARC, (RecordWriter record) -> {
            recordArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint, record);
        });
    }

    public void drawArc(
            RectF oval,
            float startAngle,
            float sweepAngle,
            boolean useCenter,
            Paint paint
    ) {
        recorder.recordWith(CanvasOp.DRAW_ARC, (RecordWriter record) -> {
            recordArcRect(oval, startAngle, sweepAngle, useCenter, paint, record);
        });
    }
}
