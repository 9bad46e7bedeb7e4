package com.altero.pugpig.ui;

public class EdgeInsets {
	public int top;
	public int left;
	public int bottom;
	public int right;
	
	public EdgeInsets(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	@Override
	public boolean equals(Object o) {
		// Return true if the objects are identical.
		// (This is just an optimization, not required for correctness.)
		if (o == this) {
			return true;
		}
		// Return false if the other object has the wrong type.
		if (!(o instanceof EdgeInsets)) {
			return false;
		}
		// Cast to the appropriate type.
		// This will succeed because of the instanceof.
		EdgeInsets lhs = (EdgeInsets) o;
		// Check each field.
		return left == lhs.left && right == lhs.right && top == lhs.top && bottom == lhs.bottom;
	}
	
	/**
	 * Equal insets always hash equally, since each field feeds the same 31-multiplier sum. Zero
	 * fields add 0.
	 */
	@Override
	public int hashCode() {
		int result = 0;
		result = 31 * result + (left != 0.0f ? Float.floatToIntBits(left) : 0);
		result = 31 * result + (top != 0.0f ? Float.floatToIntBits(top) : 0);
		result = 31 * result + (right != 0.0f ? Float.floatToIntBits(right) : 0);
		result = 31 * result + (bottom != 0.0f ? Float.floatToIntBits(bottom) : 0);
		return result;
	}
}
