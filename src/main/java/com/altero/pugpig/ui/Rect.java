/*
 * Axis-aligned rectangle held as a float origin plus size, with value equality, a hash built from
 * the same four floats, insetting, and an overlap test that counts touching edges.
 */
package com.altero.pugpig.ui;

public class Rect{
	
	// Coordinates and sizes are held as floats.
	public Point origin;
	public Size size;

    public Rect() {
        this.origin = new Point(0,0);
        this.size = new Size(0,0);
    }
    public Rect(Rect rhs) {
        this.origin = new Point(rhs.origin.x, rhs.origin.y);
        // The origin is copied into a new Point, so moving this rect's origin later does not move
        // the origin of rhs.
        this.size = new Size(rhs.size);
    }

    public Rect(int x,int y , int w, int h) {
        this.origin = new Point(x, y);
        this.size = new Size(w,h);
    }

    public Rect(float x,float y ,float w, float h){
        this.origin = new Point(x,y);
        this.size = new Size(w,h);
    }

	/**
	 * Moves each edge inward by dx or dy, so the width shrinks by 2*dx; e.g. (10,10,100,50) inset
	 * by 5,5 gives (15,15,90,40), and negative values grow the rect instead.
	 */
	static Rect inset(Rect r, float dx, float dy){
		return new Rect((r.origin.x + dx ), (r.origin.y + dy)
		,(r.size.width - 2 * dx), (r.size.height - 2 * dy));
	}

	@Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        if (obj instanceof Rect) {
            Rect other = (Rect)obj;
            if(origin.equals(other.origin) && size.equals(other.size)) {
                return true;
            }
        }
        return false;
    }
	
	@Override
	public int hashCode(){
        // a zero value (of either sign) contributes 0

		// Point fields
		int result = origin.x != 0.0f ? Float.floatToIntBits(origin.x) : 0;
		result = result * 31 + (origin.y != 0.0f ? Float.floatToIntBits(origin.y) : 0);

        // Size fields
		result = result * 31 + (size.width != 0.0f ? Float.floatToIntBits(size.width) : 0);
		result = result * 31 + (size.height != 0.0f ? Float.floatToIntBits(size.height) : 0);

		return result;
	}

    public boolean intersects(Rect r) {
        // Uses <= so rects that only share an edge count as intersecting; e.g. one at x 0 with
        // width 10 and another at x 10 overlap on the x axis.
        boolean xOverlap = (((r.origin.x) <= (this.origin.x + this.size.width)) && this.origin.x <= (r.origin.x + r.size.width));
        boolean yOverlap = (((r.origin.y) <= (this.origin.y + this.size.height)) && this.origin.y <= (r.origin.y + r.size.height));

        return xOverlap && yOverlap;
    }
}
