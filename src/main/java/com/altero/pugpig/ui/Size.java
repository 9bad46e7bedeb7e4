package com.altero.pugpig.ui;

/**
 * Mimic ios CGSize, allows the using of float width and height
 * The Android Size works only with int
 */
public class Size {
    public float width;
    public float height;

    /**
     * Copies the fields, so changes to the copy do not affect rhs.
     */
    public Size(Size rhs) {
        width = rhs.width;
        height = rhs.height;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Size)) {
            return false;
        }
        Size size = (Size) o;
        return width == size.width &&
                height == size.height;
    }

    @Override
    public int hashCode() {
        // Both +0.0f and -0.0f hash to 0, because != treats them as equal. This keeps hashCode
        // consistent with equals, which compares with ==.
        return 31 * (width != +0.0f ? Float.floatToIntBits(width) : 0) + (height != +0.0f ? Float.floatToIntBits(height) : 0);
    }

    public Size(int w, int h){
        width = w;
        height = h;
    }

    public Size(float w, float h){
        width = w;
        height = h;
    }
}
