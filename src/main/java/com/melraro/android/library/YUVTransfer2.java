package com.melraro.android.library;

/**
 * In-place YUV layout changes for camera frames before they are encoded: NV21 to I420 or NV12,
 * and clockwise rotation of one image plane.
 */
public class YUVTransfer2 {

    /**
     * yuvConvert mode: NV21 (Y, then V/U pairs) to I420 (Y, then the U plane, then the V plane).
     */
    public static final int NV21_TO_I420 = 5;

    /**
     * Works in place. data must hold width * height * 3 / 2 bytes, with even width and height.
     */
    public static void yuvConvert(byte[] data, int width, int height, int mode) {
        if (mode != NV21_TO_I420) {
            throw new IllegalArgumentException("unsupported mode " + mode);
        }
        int ySize = width * height;
        // Each chroma plane is a quarter of the luma. 640x480 gives ySize 307200 and quarter
        // 76800, so the VU block is 153600 bytes.
        int quarter = ySize / 4;
        // A copy is needed because writing the planes in place would overwrite VU pairs not yet
        // read.
        byte[] vu = new byte[quarter * 2];
        System.arraycopy(data, ySize, vu, 0, vu.length);
        for (int i = 0; i < quarter; i++) {
            // NV21 stores V before U, so the odd bytes are U and go into the first plane.
            data[ySize + i] = vu[2 * i + 1];
            data[ySize + quarter + i] = vu[2 * i];
        }
    }

    /**
     * NV21 to NV12: swaps each V/U pair of the chroma plane.
     */
    public static void nV21To420SP(byte[] data, int width, int height) {
        int ySize = width * height;
        int end = ySize + ySize / 2;
        // The i + 1 < end test keeps an odd chroma length from reading past the plane.
        for (int i = ySize; i + 1 < end; i += 2) {
            byte v = data[i];
            data[i] = data[i + 1];
            data[i + 1] = v;
        }
    }

    /**
     * Rotates the width x height plane of bytes at data[position] clockwise by degree (90, 180 or
     * 270); for 90 and 270 the plane is height wide afterwards.
     */
    public static void rotateMatrix(byte[] data, int position, int width, int height, int degree) {
        rotate(data, position, width, height, degree, 1);
    }

    /**
     * As rotateMatrix, for a plane of 2-byte elements (interleaved chroma pairs).
     */
    public static void rotateShortMatrix(byte[] data, int position, int width, int height, int degree) {
        rotate(data, position, width, height, degree, 2);
    }

    private static void rotate(byte[] data, int position, int width, int height, int degree, int size) {
        // Negative and large angles are normalized: -90 becomes 270 and 450 becomes 90. Anything
        // other than 0, 90, 180 or 270 throws below.
        degree = ((degree % 360) + 360) % 360;
        if (degree == 0) {
            return;
        }
        // The plane is copied because writing rotated positions in place would overwrite source
        // not yet read.
        byte[] src = new byte[width * height * size];
        System.arraycopy(data, position, src, 0, src.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dst;
                if (degree == 90) {
                    // After a 90 or 270 turn a row is height elements long. At 90, element (x, y)
                    // of a 4x2 plane lands at x * 2 + (1 - y).
                    dst = x * height + (height - 1 - y);
                } else if (degree == 180) {
                    dst = (height - 1 - y) * width + (width - 1 - x);
                } else if (degree == 270) {
                    dst = (width - 1 - x) * height + y;
                } else {
                    throw new IllegalArgumentException("unsupported degree " + degree);
                }
                // Indices count elements. Multiplying by size turns them into byte offsets, so a
                // 2-byte chroma pair moves as one unit.
                int from = (y * width + x) * size;
                dst = position + dst * size;
                data[dst] = src[from];
                if (size == 2) {
                    data[dst + 1] = src[from + 1];
                }
            }
        }
    }
}
