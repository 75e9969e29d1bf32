/*
 * Shares one OpRecorder and one BitmapRegistry with the canvas, so that both the TextView's own
 * drawing and the direct calls afterwards land in one list of records. The loop then reads the
 * records back in the order they were written. It turns each bitmap id into the kept image through
 * the same registry that gave the id.
 */
package com.bravemex.replay.canvas;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import bitmaps.BitmapRegistry;
import canvasops.OpRecorder;
import canvasops.RecordParam;
import canvasops.RecordWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README example, not a test: does the caller's part under Robolectric. It draws a real
 * TextView and a few direct calls through a RecordingCanvas, then prints each record in order and
 * the size of the bitmap behind each bitmap id. Run it with
 * mvn -q test -Dtest=RecordingCanvasExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingCanvasExample {
    @Test
    public void printRecords() {
        // Robolectric log lines, including the library's Log.i calls, go to standard output, so
        // "Unhandled operation" lines print among the records; System.out is read here, when the
        // method runs.
        ShadowLog.stream = System.out;
        OpRecorder recorder = new OpRecorder();
        BitmapRegistry registry = new BitmapRegistry();
        // 200x100 matches the exact measure specs below, so the view draws onto a backing of its
        // own size.
        Bitmap backing = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        RecordingCanvas canvas = new RecordingCanvas(backing, recorder, registry, new FontFamilyCache());

        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Hello");
        view.setTypeface(Typeface.SERIF);
        view.setBackgroundColor(Color.YELLOW);
        // Measure and layout must come first; without them the view has zero size when draw runs.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        // Runs the framework's drawing of the view through the recording canvas: its yellow
        // background and the text "Hello", whose serif typeface gives fontFamilies=[serif].
        view.draw(canvas);

        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        Bitmap icon = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        // The null paint adds no paint params to the record, and the icon's 40x30 copy is the
        // first image kept, so it prints as bitmap 1.
        canvas.drawBitmap(icon, 10, 5, null);
        canvas.clipRect(0, 0, 150, 80);
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(50, 0);
        path.lineTo(50, 40);
        canvas.drawPath(path, paint);
        // drawPosText is only logged, not recorded, so it prints no record line.
        canvas.drawPosText("Hi", new float[] {0, 0, 10, 0}, paint);

        for (RecordWriter record : recorder.getRecords()) {
            System.out.println(record);
            // Ids are put as ints, so the param reads back as an Integer, and any record without a
            // bitmap yields null.
            Object bitmapId = record.get(RecordParam.bitmapId);
            if (bitmapId != null) {
                Bitmap image = registry.getBitmap((Integer) bitmapId);
                System.out.println("  bitmap " + bitmapId + ": " + image.getWidth() + "x" + image.getHeight());
            }
        }
    }
}
