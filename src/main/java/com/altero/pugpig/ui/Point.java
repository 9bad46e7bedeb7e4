package com.altero.pugpig.ui;

/**
 * Mimic ios CGPoint, allows the using of float x and y
 * The Android Point works only with int
 */
public class Point {
    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Point)) {
            return false;
        }
        Point point = (Point) o;
        return x == point.x &&
                y == point.y;
    }

    @Override
    public int hashCode() {
        return 31 * (x != +0.0f ? Float.floatToIntBits(x) : 0) + (y != +0.0f ? Float.floatToIntBits(y) : 0);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
