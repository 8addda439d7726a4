// Stand-in for zbar's QR scanner screen (com.zbar.lib.CaptureActivity). The camera is a device: its
// stand-in is a picture file, named by the Intent extra "scan_image" or else the system property
// powermonitor.scan.image. The screen shows the caller's "tip", decodes the QR code in that picture
// with zxing and returns RESULT_OK with the text in the extra "result"; with no readable code it says
// so and stays open until the user backs out (RESULT_CANCELED).
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CaptureActivity extends Activity {

    public static final String EXTRA_IMAGE = "scan_image";
    public static final String PROPERTY_IMAGE = "powermonitor.scan.image";

    private static final String TAG = "CaptureActivity";

    private TextView mStatusTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        TextView tipTv = new TextView(this);
        tipTv.setTextColor(Color.WHITE);
        tipTv.setGravity(Gravity.CENTER);
        String tip = getIntent().getStringExtra("tip");
        tipTv.setText(TextUtils.isEmpty(tip) ? "将二维码放入框内，即可自动扫描" : tip);
        root.addView(tipTv);
        mStatusTv = new TextView(this);
        mStatusTv.setTextColor(Color.WHITE);
        mStatusTv.setGravity(Gravity.CENTER);
        root.addView(mStatusTv);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the first camera frame arrives once the screen is up
        mStatusTv.post(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        });
    }

    private void scan() {
        if (isFinishing()) {
            return;
        }
        String path = getIntent().getStringExtra(EXTRA_IMAGE);
        if (TextUtils.isEmpty(path)) {
            path = System.getProperty(PROPERTY_IMAGE);
        }
        // One decode try per onResume. The zbar screen keeps reading camera frames until one holds
        // a code.
        String text = TextUtils.isEmpty(path) ? null : decode(path);
        if (text == null) {
            mStatusTv.setText("未识别到二维码");
            return;
        }
        Intent data = new Intent();
        data.putExtra("result", text);
        setResult(RESULT_OK, data);
        finish();
    }

    private static String decode(String path) {
        Bitmap bitmap = null;
        try {
            // read whole, then decode: Robolectric can't release the descriptor decodeFile opens
            byte[] bytes = readFile(path);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            Log.d(TAG, "no picture at " + path, e);
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new QRCodeReader().decode(image).getText();
        } catch (Exception e) {
            Log.d(TAG, "no QR code in " + path, e);
            return null;
        }
    }

    private static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
