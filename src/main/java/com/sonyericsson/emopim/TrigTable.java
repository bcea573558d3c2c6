package com.sonyericsson.emopim;

/**
 * Sine and cosine by whole degrees, from a table built once. Degree 0 points right of the centre
 * and degree 90 below it, as y grows downward on screen.
 */
public final class TrigTable {
    private static double[] sines = new double[360];

    static {
        for (int i = 0; i < 360; i++)
            sines[i] = Math.sin(Math.toRadians(i));
    }

    public static double sin(int degrees) {
        // Degrees must not be negative: -1 % 360 stays -1, an index outside the table.
        return sines[degrees % 360];
    }

    public static double cos(int degrees) {
        // Cosine is sine a quarter turn on, so cos(0) reads sines[90], which is 1.
        return sines[(degrees + 90) % 360];
    }
}
