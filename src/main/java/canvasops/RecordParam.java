package canvasops;

/**
 * The names under which a record's params are written. They are spelled as the record layout
 * uses them, so the enum names are lower camel case.
 */
public enum RecordParam {
    color,
    blendMode,
    style,
    strokeWidth,
    textSize,
    left,
    top,
    right,
    bottom,
    x0,
    y0,
    x1,
    y1,
    degrees,
    radius,
    startAngle,
    sweepAngle,
    useCenter,
    count,
    offset,
    pts,
    clipType,
    bitmapId,
    text,
    fontFamilies,
    outerRectLeft,
    outerRectTop,
    outerRectRight,
    outerRectBottom,
    outerRx,
    outerRy,
    outerRadii,
    innerRectLeft,
    innerRectTop,
    innerRectRight,
    innerRectBottom,
    innerRx,
    innerRy,
    innerRadii
}
