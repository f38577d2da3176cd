/*
 * Checks CaptureActivity's two exits. A camera preview frame holding a Code 128 barcode makes the
 * activity finish with RESULT_OK and the decoded text in the "result" extra. Back makes a fresh
 * instance finish with RESULT_CANCELED. The frame is built by nv21Frame at the camera's own
 * preview size, so its byte length matches what the activity's preview handling gets from the
 * shadow camera.
 */
package com.zxing.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void aPreviewFrameWithACode128BarcodeReturnsItsTextAndBackCancels() throws Exception {
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // Reads the private field named camera by reflection, so renaming that field breaks the
        // test.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = nv21Frame("JZ2025009901", size.width, size.height);

        // Feeds the same frame every 50 ms for up to 10 s of wall time. The sleep gives other
        // threads real time, and idleFor advances the paused main looper so posted results are
        // delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!scan.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("JZ2025009901", shadowOf(scan).getResultIntent().getStringExtra("result"));

        ActivityController<CaptureActivity> other = Robolectric.buildActivity(CaptureActivity.class).setup();
        other.get().onBackPressed();
        assertTrue(other.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other.get()).getResultCode());
    }

    /** An NV21 frame: the barcode drawn across the middle of the luminance plane, grey chroma. */
    private static byte[] nv21Frame(String text, int width, int height) {
        // The barcode is 80 px narrower than the frame and a third of its height.
        BitMatrix code = new Code128Writer().encode(text, BarcodeFormat.CODE_128, width - 80, height / 3);
        // An NV21 frame is a full-size luminance plane followed by interleaved chroma at quarter
        // resolution, so 1.5 bytes per pixel. For example, 640×480 gives 307200 + 153600 = 460800
        // bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the picture is grey scale. Every luminance byte is overwritten
        // below.
        Arrays.fill(frame, (byte) 128);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean black = x >= left && x < left + code.getWidth() && y >= top && y < top + code.getHeight()
                        && code.get(x - left, y - top);
                // 16 and 235 are the video-range black and white luminance levels. Every pixel
                // outside the barcode is white.
                frame[y * width + x] = (byte) (black ? 16 : 235);
            }
        }
        return frame;
    }
}
