package com.evtevia.jysoft.powermonitor.util;

import android.graphics.Bitmap;

import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 二维码生成
 */
public class ZxingUtil {

    /**
     * 生成正方形二维码图片
     * @param text   内容
     * @param size   图片边长（像素），内容放不下时图片会更大
     * @param margin 四周空白（模块数）
     * @return 失败返回null
     */
    public static Bitmap createImage(String text, int size, int margin) {
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            // UTF-8 lets non-ASCII content such as Chinese text be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, margin);
            // ZXing scales the code up to size, but the matrix can be larger when the content
            // needs more modules. The bitmap therefore uses the matrix's own dimensions.
            BitMatrix bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Set modules become opaque black and the rest opaque white, stored row-major.
                    pixels[y * width + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            LogUtil.e("createImage Exception", e);
            return null;
        }
    }
}
