/*
 * Drives a RecordingCanvas over a 100x100 bitmap with one OpRecorder and one BitmapRegistry, then
 * checks the ops written and chosen params by record index. The helpers read the recorder's list
 * back, so an index in an assertion counts calls in the order made, skipping calls that write no
 * record. Int params compare as Integer and float params as Float. That is why expected values are
 * written as 5 or 5f, to match the type each record keeps.
 */
package com.bravemex.replay.canvas;

import static canvasops.CanvasOp.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import android.graphics.Typeface;

import bitmaps.BitmapRegistry;
import canvasops.CanvasOp;
import canvasops.OpRecorder;
import canvasops.RecordParam;
import canvasops.RecordWriter;
import clipping.ClipMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Each job of the library through a RecordingCanvas over a Bitmap, joined as a caller joins it,
 * then the rules those jobs rest on. Records are read back from the OpRecorder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingCanvasTest {
    /**
     * JUnit makes a new instance for each test, so the recorder and registry start empty and
     * bitmap ids begin at 1 in every test.
     */
    private final OpRecorder recorder = new OpRecorder();
    private final BitmapRegistry registry = new BitmapRegistry();
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private Bitmap icon;
    private RecordingCanvas canvas;

    @Before
    public void setUp() {
        canvas = new RecordingCanvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), recorder, registry,
                new FontFamilyCache());
        // Filled with red so that registry lookups compare real pixel contents.
        icon = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        // Two straight segments, so flattening gives exactly the points {0, 0, 10, 0, 10, 5} that
        // the clip and path tests expect.
        path.moveTo(0, 0);
        path.lineTo(10, 0);
        path.lineTo(10, 5);
    }

    private List<CanvasOp> ops() {
        return recorder.getRecords().stream().map(RecordWriter::getOp).collect(Collectors.toList());
    }

    /**
     * One entry per record, null where that record has no such param, so the list lines up with
     * ops().
     */
    private List<Object> values(RecordParam param) {
        return recorder.getRecords().stream().map(record -> record.get(param)).collect(Collectors.toList());
    }

    private Object param(int index, RecordParam param) {
        return recorder.getRecords().get(index).get(param);
    }

    @Test
    public void fillColorsRecordTheColorAndMode() {
        paint.setColor(Color.CYAN);
        canvas.drawColor(Color.RED);
        // Color.pack gives a long color; the record still holds the int BLUE, so the long overload
        // converts back to an int.
        canvas.drawColor(Color.pack(Color.BLUE));
        canvas.drawColor(Color.GREEN, PorterDuff.Mode.SRC);
        canvas.drawColor(Color.BLACK, BlendMode.MULTIPLY);
        canvas.drawARGB(255, 0, 128, 255);
        canvas.drawRGB(1, 2, 3);
        canvas.drawPaint(paint);
        assertEquals(Arrays.asList(DRAW_COLOR, DRAW_COLOR, DRAW_COLOR, DRAW_COLOR, DRAW_ARGB, DRAW_COLOR, DRAW_PAINT), ops());
        assertEquals(Color.BLUE, param(1, RecordParam.color));
        assertEquals("SRC", param(2, RecordParam.blendMode));
        assertEquals("MULTIPLY", param(3, RecordParam.blendMode));
        // 255, 0, 128, 255 pack as alpha FF, red 00, green 80, blue FF, giving 0xFF0080FF.
        assertEquals(0xFF0080FF, param(4, RecordParam.color));
        // drawRGB writes a DRAW_COLOR record, not DRAW_ARGB, holding the opaque color.
        assertEquals(Color.rgb(1, 2, 3), param(5, RecordParam.color));
        assertEquals(Color.CYAN, param(6, RecordParam.color));
    }

    @Test
    public void saveAndRestoreKeepTheFrameworkSaveCountInStep() {
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.saveLayer(1.9f, 2, 30, 40, paint, Canvas.ALL_SAVE_FLAG);
        canvas.saveLayerAlpha(1, 2, 30, 40, 128, Canvas.ALL_SAVE_FLAG);
        // The count starts at 1, and each of the three save calls adds one level, giving 4.
        assertEquals(4, canvas.getSaveCount());
        canvas.restore();
        // Each restore call writes one RESTORE record: restoreToCount(3) when the count is already
        // 3, and restoreToCount(1), which drops two levels, both write a single record.
        canvas.restoreToCount(3);
        canvas.restoreToCount(1);
        assertEquals(1, canvas.getSaveCount());
        assertEquals(Arrays.asList(SAVE, SAVE_LAYER, SAVE_LAYER_ALPHA, RESTORE, RESTORE, RESTORE), ops());
        // The left edge 1.9f is recorded as the int 1.
        assertEquals(1, param(1, RecordParam.left));
        assertEquals(paint.getColor(), param(1, RecordParam.color));
        // The layer alpha, 128, is kept under y0.
        assertEquals(128, param(2, RecordParam.y0));
    }

    /**
     * The framework's forms of these overloads call the recorded ones, so each call still writes
     * exactly one record and the recording stays in step with the save count.
     */
    @Test
    public void passThroughOverloadsRecordOnceThroughTheFramework() {
        RectF bounds = new RectF(0, 0, 10, 10);
        canvas.saveLayer(bounds, paint, Canvas.ALL_SAVE_FLAG);
        canvas.saveLayerAlpha(bounds, 128, Canvas.ALL_SAVE_FLAG);
        canvas.saveLayer(bounds, paint);
        canvas.saveLayerAlpha(bounds, 128);
        canvas.saveLayer(0, 0, 10, 10, paint);
        canvas.saveLayerAlpha(0, 0, 10, 10, 128);
        canvas.clipPath(path);
        canvas.clipOutPath(path);
        // Six layers on top of the base level give 7; the two path clips add no level.
        assertEquals(7, canvas.getSaveCount());
        assertEquals(Arrays.asList(SAVE_LAYER, SAVE_LAYER_ALPHA, SAVE_LAYER, SAVE_LAYER_ALPHA, SAVE_LAYER,
                SAVE_LAYER_ALPHA, CLIP_PATH, CLIP_PATH), ops());
        assertNull(param(6, RecordParam.clipType));
        // clipOutPath is recorded as CLIP_PATH tagged DIFFERENCE, while the plain clipPath before
        // it carries no clipType.
        assertEquals(ClipMode.CLIP_DIFFERENCE.getValue(), param(7, RecordParam.clipType));
    }

    @Test
    public void transformsSkipZeroTranslateAndTruncateTowardZero() {
        Matrix matrix = new Matrix();
        matrix.setTranslate(3, 4);
        canvas.translate(2.7f, -2.7f);
        // A zero translate writes no record, so the list below has a single TRANSLATE.
        canvas.translate(0, 0);
        canvas.scale(0.5f, 2);
        canvas.rotate(45);
        canvas.skew(0.25f, 0);
        canvas.concat(matrix);
        canvas.setMatrix(matrix);
        assertEquals(Arrays.asList(TRANSLATE, SCALE, ROTATE, SKEW, CONCAT, SET_MATRIX), ops());
        // Both values truncate toward zero, so 2.7 gives 2 and -2.7 gives -2, not -3.
        assertEquals(2, param(0, RecordParam.x0));
        assertEquals(-2, param(0, RecordParam.y0));
        assertEquals(0.5f, param(1, RecordParam.x0));
        assertEquals(45f, param(2, RecordParam.degrees));
        assertEquals(0.25f, param(3, RecordParam.x0));
        float[] values = new float[9];
        matrix.getValues(values);
        // concat and setMatrix record the matrix's nine values, in getValues order, under pts.
        assertArrayEquals(values, (float[]) param(4, RecordParam.pts), 0);
        assertArrayEquals(values, (float[]) param(5, RecordParam.pts), 0);
    }

    @Test
    public void clipsTagOnlyDifference() {
        canvas.clipRect(new RectF(0, 0, 50.9f, 50));
        canvas.clipRect(new Rect(0, 0, 40, 40));
        canvas.clipRect(0, 0, 30, 30);
        canvas.clipRect(0f, 0f, 30f, 30f);
        canvas.clipRect(1f, 1f, 5f, 5f, Region.Op.DIFFERENCE);
        canvas.clipRect(new RectF(0, 0, 20, 20), Region.Op.INTERSECT);
        canvas.clipRect(new Rect(2, 2, 4, 4), Region.Op.DIFFERENCE);
        canvas.clipOutRect(2, 2, 4, 4);
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        assertEquals(Arrays.asList(CLIP_RECT, CLIP_RECT, CLIP_RECT, CLIP_RECT, CLIP_RECT, CLIP_RECT, CLIP_RECT,
                CLIP_OUT_RECT, CLIP_PATH), ops());
        // The float right edge 50.9 is truncated to 50.
        assertEquals(50, param(0, RecordParam.right));
        assertNull(param(0, RecordParam.clipType));
        assertEquals(ClipMode.CLIP_DIFFERENCE.getValue(), param(4, RecordParam.clipType));
        // INTERSECT, like the overloads with no op, leaves clipType unset; only DIFFERENCE is
        // tagged.
        assertNull(param(5, RecordParam.clipType));
        assertEquals(ClipMode.CLIP_DIFFERENCE.getValue(), param(6, RecordParam.clipType));
        assertEquals(4, param(7, RecordParam.bottom));
        // A path clip stores the flattened points of the path set up in setUp.
        assertArrayEquals(new float[] {0, 0, 10, 0, 10, 5}, (float[]) param(8, RecordParam.pts), 0);
        assertEquals(ClipMode.CLIP_DIFFERENCE.getValue(), param(8, RecordParam.clipType));
    }

    @Test
    public void shapesRecordTheirGeometry() {
        RectF outer = new RectF(0, 0, 20, 20);
        RectF inner = new RectF(5, 5, 15, 15);
        float[] radii = new float[8];
        float[] pts = {0, 0, 5, 5};
        canvas.drawRect(new RectF(1.9f, 2, 3, 4), paint);
        canvas.drawRect(1, 2, 3, 4, paint);
        canvas.drawRect(new Rect(1, 2, 3, 4), paint);
        canvas.drawRoundRect(outer, 2.5f, 3.5f, paint);
        canvas.drawDoubleRoundRect(outer, 1, 2, inner, 3.5f, 4, paint);
        canvas.drawDoubleRoundRect(outer, radii, inner, radii, paint);
        canvas.drawOval(outer, paint);
        canvas.drawOval(0, 0, 20, 20, paint);
        canvas.drawCircle(5, 6, 7, paint);
        canvas.drawArc(outer, 0, 90, true, paint);
        canvas.drawArc(0, 0, 20, 20, 0, 90, false, paint);
        canvas.drawLine(0, 0, 5, 5, paint);
        canvas.drawLines(pts, paint);
        canvas.drawPoint(1, 2, paint);
        canvas.drawPoints(pts, paint);
        canvas.drawPath(path, paint);
        assertEquals(Arrays.asList(DRAW_RECT, DRAW_RECT, DRAW_RECT, DRAW_ROUND_RECT, DRAW_DOUBLE_ROUND_RECT,
                DRAW_DOUBLE_ROUND_RECT, DRAW_OVAL, DRAW_OVAL, DRAW_CIRCLE, DRAW_ARC, DRAW_ARC, DRAW_LINE, DRAW_LINES,
                DRAW_POINT, DRAW_POINTS, DRAW_PATH), ops());
        assertEquals(1, param(0, RecordParam.left));
        // The round rect's rx of 2.5f is kept as the int 2 under x0, while the double round rect
        // keeps innerRx 3.5f as a float.
        assertEquals(2, param(3, RecordParam.x0));
        assertEquals(3.5f, param(4, RecordParam.innerRx));
        // The radii overload records the inner rect's edges, so innerRectLeft is 5.
        assertEquals(5, param(5, RecordParam.innerRectLeft));
        assertEquals(7f, param(8, RecordParam.radius));
        assertEquals(90f, param(9, RecordParam.sweepAngle));
        assertEquals(true, param(9, RecordParam.useCenter));
        assertEquals(5, param(11, RecordParam.y1));
        // count is the number of floats in pts, 4, not the number of lines.
        assertEquals(4, param(12, RecordParam.count));
        assertArrayEquals(new float[] {0, 0, 10, 0, 10, 5}, (float[]) param(15, RecordParam.pts), 0);
    }

    @Test
    public void bitmapsAndPicturesRecordRegistryIds() {
        Picture picture = new Picture();
        picture.beginRecording(8, 6).drawColor(Color.GREEN);
        picture.endRecording();
        canvas.drawBitmap(icon, 10, 5, null);
        canvas.drawBitmap(icon, new Rect(0, 0, 10, 10), new Rect(0, 0, 20, 20), paint);
        canvas.drawBitmap(icon.copy(Bitmap.Config.ARGB_8888, true), null, new RectF(0.4f, 0.6f, 9.5f, 10), paint);
        canvas.drawPicture(picture);
        assertEquals(Arrays.asList(DRAW_BITMAP, DRAW_BITMAP, DRAW_BITMAP, DRAW_BITMAP), ops());
        // Ids: the icon gets 1; its 10x10 crop is new pixels and gets 2; the mutable copy with a
        // null src has the same pixels as the icon and reuses 1; the 8x6 picture gets 3.
        assertEquals(Arrays.asList(1, 2, 1, 3), values(RecordParam.bitmapId));
        // The destination is the left edge plus the bitmap width: 10 + 40 = 50.
        assertEquals(50, param(0, RecordParam.right));
        // This RectF destination is rounded, not truncated: top 0.6 gives 1 and right 9.5 gives
        // 10.
        assertEquals(1, param(2, RecordParam.top));
        assertEquals(10, param(2, RecordParam.right));
        assertEquals(6, param(3, RecordParam.bottom));
        assertEquals(10, registry.getBitmap(2).getWidth());
        assertEquals(8, registry.getBitmap(3).getWidth());
    }

    @Test
    public void nothingToRegisterLeavesNoRecord() {
        Bitmap recycled = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        recycled.recycle();
        // A recycled bitmap and a picture with no size both get id 0, and the test expects no
        // record for either.
        canvas.drawBitmap(recycled, null, new Rect(0, 0, 4, 4), paint);
        canvas.drawPicture(new Picture());
        assertTrue(recorder.getRecords().isEmpty());
    }

    private NinePatch ninePatch(int wasPatched, boolean withChunk) {
        // Builds a chunk in native byte order whose first byte is the wasPatched value. The draw
        // test expects the ints at 12, 16, 20 and 24 to come out as left 5, right 8, top 3 and
        // bottom 4 padding.
        ByteBuffer chunk = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
        chunk.put(0, (byte) wasPatched).putInt(12, 5).putInt(16, 8).putInt(20, 3).putInt(24, 4);
        Bitmap bitmap = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        if (withChunk) {
            // Attaches the chunk to the bitmap through reflection; the third patch is built
            // without it.
            ReflectionHelpers.callInstanceMethod(bitmap, "setNinePatchChunk",
                    ClassParameter.from(byte[].class, chunk.array()));
        }
        return new NinePatch(bitmap, chunk.array());
    }

    @Test
    public void drawPatchReadsPaddingFromTheChunk() {
        canvas.drawPatch(ninePatch(1, true), new Rect(0, 0, 50, 50), paint);
        canvas.drawPatch(ninePatch(0, true), new RectF(0, 0, 50, 50), paint);
        canvas.drawPatch(ninePatch(1, false), new Rect(0, 0, 50, 50), paint);
        assertEquals(Arrays.asList(DRAW_PATCH, DRAW_PATCH, DRAW_PATCH), ops());
        assertEquals(1, param(0, RecordParam.bitmapId));
        assertEquals(5, param(0, RecordParam.x0));
        // x1 is the width minus the right padding, 100 - 8 = 92, and y1 is 60 - 4 = 56.
        assertEquals(92, param(0, RecordParam.x1));
        assertEquals(3, param(0, RecordParam.y0));
        assertEquals(56, param(0, RecordParam.y1));
        assertNull(param(1, RecordParam.x0));
        // Both a chunk whose first byte is 0 and a bitmap with no attached chunk leave the padding
        // unrecorded.
        assertNull(param(2, RecordParam.x0));
    }

    @Test
    public void textRecordsTheDrawnSliceAndFontFamilies() {
        Paint serif = new Paint();
        serif.setTypeface(Typeface.SERIF);
        canvas.drawText("abcdef", 1, 3, 5.9f, 7, serif);
        canvas.drawText("abcdef".toCharArray(), 2, 3, 0, 0, paint);
        canvas.drawText(new StringBuilder("abcdef"), 0, 2, 0, 0, paint);
        canvas.drawText("whole", 0, 0, paint);
        canvas.drawTextRun("abcdef".toCharArray(), 1, 2, 0, 6, 0, 0, false, paint);
        canvas.drawTextRun("abcdef", 3, 5, 0, 6, 0, 0, false, paint);
        assertEquals(Arrays.asList(DRAW_TEXT, DRAW_TEXT, DRAW_TEXT, DRAW_TEXT, DRAW_TEXT_RUN, DRAW_TEXT_RUN), ops());
        // The String and CharSequence forms take start and end (1 to 3 gives "bc"). The char[]
        // forms take an index and a count (2 and 3 give "cde"). drawTextRun on a String gives "de"
        // for 3 to 5.
        assertEquals(Arrays.asList("bc", "cde", "ab", "whole", "bc", "de"), values(RecordParam.text));
        assertEquals(5, param(0, RecordParam.x0));
        assertArrayEquals(new String[] {"serif"}, (String[]) param(0, RecordParam.fontFamilies));
        // The default paint's typeface names no family, so the param is absent rather than an
        // empty array.
        assertNull(param(1, RecordParam.fontFamilies));
    }

    @Test
    public void paintAttributesAreRecordedAndNullPaintRecordsNone() {
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setTextSize(20);
        canvas.drawCircle(1, 2, 3, paint);
        canvas.drawBitmap(icon, 0, 0, null);
        assertEquals(Color.RED, param(0, RecordParam.color));
        assertEquals("STROKE", param(0, RecordParam.style));
        assertEquals(3f, param(0, RecordParam.strokeWidth));
        assertEquals(20f, param(0, RecordParam.textSize));
        // The null paint of drawBitmap leaves out every paint param, color included.
        assertNull(param(1, RecordParam.color));
    }

    @Test
    public void unhandledCallsAreLoggedAndNotRecorded() {
        char[] text = {'a'};
        canvas.drawPosText(text, 0, 1, new float[2], paint);
        canvas.drawPosText("a", new float[2], paint);
        canvas.drawTextOnPath(text, 0, 1, path, 0, 0, paint);
        canvas.drawTextOnPath("a", path, 0, 0, paint);
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 0, new float[0], 0, null, 0, null, 0, null, 0, 0, paint);
        canvas.drawBitmap(new int[4], 0, 2, 0f, 0f, 2, 2, false, paint);
        canvas.drawBitmap(new int[4], 0, 2, 0, 0, 2, 2, false, paint);
        canvas.drawBitmap(icon, new Matrix(), paint);
        canvas.drawBitmapMesh(icon, 1, 1, new float[8], 0, null, 0, paint);
        canvas.drawGlyphs(new int[1], 0, new float[2], 0, 1, null, paint);
        assertTrue(recorder.getRecords().isEmpty());
        // Each of the ten calls above logs one line under the library's tag and writes nothing.
        assertEquals(10, ShadowLog.getLogsForTag("BraveMex").size());
    }

    @Test
    public void subclassMarksRedactableText() {
        RecordingCanvas redacting = new RecordingCanvas(icon, recorder, registry, new FontFamilyCache()) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // A subclass calls the protected marker itself; the flag stays false until it
                // does.
                markRedactableTextSeen();
                super.drawText(text, x, y, paint);
            }
        };
        assertFalse(redacting.encounteredRedactableText());
        redacting.drawText("secret", 0, 0, paint);
        assertTrue(redacting.encounteredRedactableText());
    }

    @Test
    public void readmeExamplePrintsTheViewAndDirectCalls() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swapped in before the example runs, so the example's ShadowLog.stream points at this
        // buffer and the log lines are captured along with the records.
        System.setOut(new PrintStream(printed, true));
        try {
            new RecordingCanvasExample().printRecords();
        } finally {
            // Restored in finally, so a failure inside the example still gives later tests the
            // real standard output.
            System.setOut(out);
        }
        String lines = printed.toString();
        assertTrue(lines, lines.contains("DRAW_TEXT {text=Hello"));
        assertTrue(lines, lines.contains("fontFamilies=[serif]"));
        assertTrue(lines, lines.contains("bitmap 1: 40x30"));
        // This line comes from the log through ShadowLog, not from a record.
        assertTrue(lines, lines.contains("Unhandled operation: drawPosText"));
    }
}
