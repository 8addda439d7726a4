package com.selravia.sdk.net.utils;

public class Size {
	public int width;
	public int height;

	public Size() {
		this(0, 0);
	}

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void copyFrom(Size that) {
		this.width = that.width;
		this.height = that.height;
	}

	@Override
	public boolean equals(Object o) {
		// Casts without a type check, so comparing with a non-Size throws ClassCastException;
		// hashCode is not overridden to match.
		Size that = (Size) o;

		return (that.width == this.width && that.height == this.height);
	}

	/**
	 * Swaps the dimensions, so 640x480 becomes 480x640.
	 */
	public Size transpose() {
		return new Size(height, width);
	}
}
