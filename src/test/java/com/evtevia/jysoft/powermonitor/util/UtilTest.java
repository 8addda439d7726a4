package com.evtevia.jysoft.powermonitor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

/**
 * Distance between two lng/lat points, ID-number masking, and the work QR code read back with zxing.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Arguments go longitude, latitude, longitude, latitude. The expected metres fit a sphere of
     * radius 6378137 m: 2π × 6378137 / 360 ≈ 111319.5 per degree, and cos 60° = 0.5 halves it.
     */
    @Test
    public void getDistanceTakesLngLatPairsAndReturnsMetres() {
        // one degree along a meridian
        assertEquals(111319.5, AddressUtil.getDistance(117.28, 31.0, 117.28, 32.0), 1);
        // one degree along the 60th parallel is about half as long
        assertEquals(55659.7, AddressUtil.getDistance(117.0, 60.0, 118.0, 60.0), 1);
        // Identical points must give exactly 0, so the tolerance here is zero.
        assertEquals(0, AddressUtil.getDistance(117.28, 31.86, 117.28, 31.86), 0);
    }

    @Test
    public void hideIdMasksTheMiddleOfAnIdNumber() {
        // An 18-character ID keeps its first 6 and last 4 characters; the 8 between become
        // asterisks.
        assertEquals("340104********1234", StringUtils.hideId("340104199001011234"));
        // A 5-character string comes back unchanged.
        assertEquals("12345", StringUtils.hideId("12345"));
        assertNull(StringUtils.hideId(null));
    }

    @Test
    public void zxingImageDecodesBackToItsText() throws Exception {
        String text = "PowerMonitor_wt@w-1001@2@GZP-2024-001@u-7@张三@合肥-城南-检修一班@更换隔离开关";
        Bitmap qr = ZxingUtil.createImage(text, 400, 15);
        assertNotNull(qr);
        assertEquals(400, qr.getWidth());
        assertEquals(400, qr.getHeight());

        // RGBLuminanceSource takes packed ARGB ints, which is what getPixels fills in.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        // Without this hint zxing may guess another charset and garble the Chinese characters in
        // text.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        assertEquals(text, new QRCodeReader().decode(image, hints).getText());
    }
}
