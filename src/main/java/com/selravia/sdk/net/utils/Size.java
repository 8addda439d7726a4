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
		// Equal when the other object is a Size with the same width and height;
		// hashCode is overridden to match.
		if (!(o instanceof Size)) {
			return false;
		}
		Size that = (Size) o;

		return (that.width == this.width && that.height == this.height);
	}

	@Override
	public int hashCode() {
		return 31 * width + height;
	}

	/**
	 * Swaps the dimensions, so 640x480 becomes 480x640.
	 */
	public Size transpose() {
		return new Size(height, width);
	}
}
