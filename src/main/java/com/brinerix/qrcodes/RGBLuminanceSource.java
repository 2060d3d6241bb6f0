package com.brinerix.qrcodes;

import com.google.zxing.LuminanceSource;

/**
 * A ZXing luminance source over the first width*height bytes of a buffer, one byte a pixel, row
 * by row; bytes after them (a frame's chroma) are not read.
 */
public class RGBLuminanceSource extends LuminanceSource {

	private final byte[] luminances;

	public RGBLuminanceSource(byte[] luminances, int width, int height) {
		super(width, height);
		this.luminances = luminances;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		int width = getWidth();
		if (row == null || row.length < width) {
			row = new byte[width];
		}
		System.arraycopy(luminances, y * width, row, 0, width);
		return row;
	}

	@Override
	public byte[] getMatrix() {
		byte[] matrix = new byte[getWidth() * getHeight()];
		System.arraycopy(luminances, 0, matrix, 0, matrix.length);
		return matrix;
	}
}
