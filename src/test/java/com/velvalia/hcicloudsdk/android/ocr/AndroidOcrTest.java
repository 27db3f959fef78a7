/*
 * Exercises the Android-only OCR paths under Robolectric. One path feeds an android Bitmap to the
 * local OCR engine and reads the session image back as a Bitmap. The other drives CameraPreview's
 * choice of preview size and its delivery of frames. The OCR test keeps the SDK's call order:
 * system init, OCR init, session start, set image, recognise, session stop, then OCR release and
 * system release in a finally block. The preview test hands the preview a holder that reports a
 * Surface and fires a surface-changed event on it.
 */
package com.velvalia.hcicloudsdk.android.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.velvalia.hcicloudsdk.android.ocr.capture.CameraPreview;
import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.api.ocr.HciCloudOcr;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.ocr.OcrAndroidBitmap;
import com.velvalia.hcicloudsdk.common.ocr.OcrRecogResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class AndroidOcrTest {

	@Test
	public void recognisesAnAndroidBitmap() {
		// A 40x20 white image holding a black bar at x 5..34 and y 8..11: 30x4 = 120 pixels, the
		// count and box the result text reports.
		int[] colors = new int[40 * 20];
		for (int i = 0; i < colors.length; i++) {
			// Row-major index to coordinates: i = 333 gives x = 13, y = 8.
			int x = i % 40, y = i / 40;
			colors[i] = x >= 5 && x < 35 && y >= 8 && y < 12 ? Color.BLACK : Color.WHITE;
		}
		assertEquals(0, HciCloudSys.hciInit("appKey=test", null));
		try {
			assertEquals(0, HciCloudOcr.hciOcrInit("initCapKeys=ocr.local"));
			Session session = new Session();
			assertEquals(0, HciCloudOcr.hciOcrSessionStart("capKey=ocr.local", session));
			assertEquals(0, HciCloudOcr.hciOcrSetImageByAndroidBitmap(session, Bitmap.createBitmap(colors, 40, 20, Bitmap.Config.ARGB_8888)));
			OcrRecogResult result = new OcrRecogResult();
			assertEquals(0, HciCloudOcr.hciOcrRecog(session, null, null, result));
			// One line, with the dark-pixel count and bounding box of the single bar.
			assertEquals("region 1: 1 lines, 120 dark pixels in 30x4", result.getResultText());

			OcrAndroidBitmap out = new OcrAndroidBitmap();
			assertEquals(0, HciCloudOcr.hciOcrGetAndroidBitmap(session, out));
			assertEquals(40, out.getBitmap().getWidth());
			// (5, 8) is the bar's top-left pixel and (5, 12) the first row below it, since the bar
			// stops before y = 12, so the bitmap read back keeps both colours in place.
			assertEquals(Color.BLACK, out.getBitmap().getPixel(5, 8));
			assertEquals(Color.WHITE, out.getBitmap().getPixel(5, 12));
			assertEquals(0, HciCloudOcr.hciOcrSessionStop(session));
		} finally {
			assertEquals(0, HciCloudOcr.hciOcrRelease());
			assertEquals(0, HciCloudSys.hciRelease());
		}
	}

	/** Robolectric's holder has no Surface; the preview checks for one, as a device's holder has. */
	static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		@Override
		public Surface getSurface() {
			return new Surface();
		}
	}

	/**
	 * A single shared holder, so the preview's getHolder and the test's emitSurfaceChanged both
	 * work on the same object.
	 */
	static final Holder HOLDER = new Holder();

	@Test
	public void previewStartsOnceTheSurfaceHasASizeAndDeliversFrames() {
		Camera camera = Camera.open();
		ShadowCamera.ShadowParameters parameters = Shadows.shadowOf(camera.getParameters());
		// Resets the supported list, so the preview can choose only among the three sizes added
		// below.
		parameters.initSupportedPreviewSizes();
		parameters.addSupportedPreviewSize(640, 480);
		parameters.addSupportedPreviewSize(1280, 720);
		parameters.addSupportedPreviewSize(1920, 1080);
		// A one-element array, because the lambda can only capture an effectively final local but
		// still has to hand the frame back.
		byte[][] frame = new byte[1][];
		new CameraPreview(RuntimeEnvironment.getApplication(), camera, (data, c) -> frame[0] = data) {
			@Override
			public SurfaceHolder getHolder() {
				return HOLDER;
			}
		};
		ShadowCamera shadowCamera = Shadows.shadowOf(camera);
		// There is no preview before the surface reports a size.
		assertFalse(shadowCamera.isPreviewing());

		// For a 1200x700 surface the preview picks 1280x720 out of the three supported sizes, as
		// the asserts below check.
		HOLDER.emitSurfaceChanged(PixelFormat.RGBA_8888, 1200, 700);
		assertTrue(shadowCamera.isPreviewing());
		assertSame(HOLDER, shadowCamera.getPreviewDisplay());
		assertEquals(1280, parameters.getPreviewWidth());
		assertEquals(720, parameters.getPreviewHeight());
		// 1.5 bytes per pixel, the size of a 4:2:0 frame: 1280 * 720 * 3 / 2 = 1382400 bytes.
		byte[] data = new byte[1280 * 720 * 3 / 2];
		shadowCamera.invokePreviewCallback(data);
		// assertSame shows the callback receives the very array the camera delivered.
		assertSame(data, frame[0]);
		camera.release();
	}
}
