package canvasops;

/**
 * The ops that RecordingCanvas records, one per kind of draw, save, transform or clip call.
 */
public enum CanvasOp {
    DRAW_COLOR,
    DRAW_ARGB,
    DRAW_PAINT,
    SAVE,
    SAVE_LAYER,
    SAVE_LAYER_ALPHA,
    RESTORE,
    TRANSLATE,
    SCALE,
    ROTATE,
    SKEW,
    CONCAT,
    SET_MATRIX,
    CLIP_RECT,
    CLIP_OUT_RECT,
    CLIP_PATH,
    DRAW_RECT,
    DRAW_ROUND_RECT,
    DRAW_DOUBLE_ROUND_RECT,
    DRAW_OVAL,
    DRAW_CIRCLE,
    DRAW_ARC,
    DRAW_LINE,
    DRAW_LINES,
    DRAW_POINT,
    DRAW_POINTS,
    DRAW_PATH,
    DRAW_BITMAP,
    DRAW_PATCH,
    DRAW_TEXT,
    DRAW_TEXT_RUN
}
