package com.bravemex.core.graphics;

import android.graphics.Path;

/**
 * Turns a path into the points of straight segments that follow it.
 */
public final class PathFlattener {
    private PathFlattener() {
    }

    /**
     * Gives the path as x,y pairs along straight segments that stay within tolerance of it.
     * Path.approximate() gives fraction,x,y triples; the fractions are left out.
     */
    public static float[] flatten(Path path, float tolerance) {
        float[] approximation = path.approximate(tolerance);
        float[] points = new float[approximation.length / 3 * 2];
        for (int i = 0; i < approximation.length / 3; i++) {
            points[2 * i] = approximation[3 * i + 1];
            points[2 * i + 1] = approximation[3 * i + 2];
        }
        return points;
    }
}
