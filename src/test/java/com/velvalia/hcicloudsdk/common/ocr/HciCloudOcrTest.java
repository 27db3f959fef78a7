/*
 * Tests the local OCR engine on synthetic 120x60 grey PGM images built by pgm, passed as a file or
 * a buffer. The tests cover deskew, layout analysis, recognition, saving and reloading the session
 * image, templates, and the errors for sessions never started or left without an image. init and
 * release bracket each test with system and OCR init and release, each asserting 0. Results are
 * checked as rectangles in {left, top, right, bottom} order, built by rect, and as summary text
 * giving lines, dark-pixel count and box size.
 */
package com.velvalia.hcicloudsdk.common.ocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.api.ocr.HciCloudOcr;
import com.velvalia.hcicloudsdk.common.HciErrorCode;
import com.velvalia.hcicloudsdk.common.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HciCloudOcrTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two text lines close together (one region) and a block further down (another region). */
	static final int[][] BARS = {{10, 5, 100, 10}, {10, 13, 80, 18}, {20, 40, 60, 50}};

	/** A 120x60 grey PGM, white but for the dark rectangles {left, top, right, bottom}. */
	static byte[] pgm(int[]... bars) {
		// A binary greyscale PGM header (P5) for width 120, height 60 and maximum value 255,
		// followed by 7200 one-byte pixels.
		byte[] head = "P5\n120 60\n255\n".getBytes(StandardCharsets.US_ASCII);
		byte[] image = new byte[head.length + 120 * 60];
		System.arraycopy(head, 0, image, 0, head.length);
		for (int i = head.length; i < image.length; i++) {
			// Position within the pixel data: offset 1210 gives x = 10, y = 10.
			int x = (i - head.length) % 120, y = (i - head.length) / 120;
			image[i] = (byte) 255;
			for (int[] b : bars) {
				// Right and bottom are exclusive; a pixel inside several bars is simply set dark
				// again.
				if (x >= b[0] && x < b[2] && y >= b[1] && y < b[3]) {
					image[i] = 20;
				}
			}
		}
		return image;
	}

	@Before
	public void init() {
		assertEquals(0, HciCloudSys.hciInit("appKey=test", null));
		assertEquals(0, HciCloudOcr.hciOcrInit("initCapKeys=ocr.local"));
	}

	@After
	public void release() {
		assertEquals(0, HciCloudOcr.hciOcrRelease());
		assertEquals(0, HciCloudSys.hciRelease());
	}

	static int[] rect(OcrRecogRect r) {
		return new int[] {r.getLeft(), r.getTop(), r.getRight(), r.getBottom()};
	}

	@Test
	public void recognisesAnImageFromAFileOrABuffer() throws Exception {
		File file = tmp.newFile("page.pgm");
		Files.write(file.toPath(), pgm(BARS));
		Session session = new Session();
		assertEquals(0, HciCloudOcr.hciOcrSessionStart("capKey=ocr.local", session));
		assertEquals(0, HciCloudOcr.hciOcrSetImageFile(session, file.getPath()));

		OcrRecogDeskewResult deskew = new OcrRecogDeskewResult();
		assertEquals(0, HciCloudOcr.hciOcrDeskew(session, null, deskew));
		// An upright image reports a deskew angle of 0.
		assertEquals(0, deskew.getDeskewAngle());
		OcrRecogLayoutAnalysisResult layout = new OcrRecogLayoutAnalysisResult();
		assertEquals(0, HciCloudOcr.hciOcrLayoutAnalysis(session, null, layout));
		ArrayList<OcrRecogRegion> regions = layout.getRecogRegionList();
		assertEquals(2, regions.size());
		// The two close lines merge into one region whose box spans both bars.
		assertArrayEquals(new int[] {10, 5, 100, 18}, rect(regions.get(0).getRegionRect()));
		assertEquals(HciCloudOcr.OCR_RECOG_RGNTYPE_HORZTEXT, regions.get(1).getRegionType());

		OcrRecogResult result = new OcrRecogResult();
		// The regions found by layout analysis are passed in, so recognition runs on them.
		assertEquals(0, HciCloudOcr.hciOcrRecog(session, null, regions, result));
		// Region 1: 90x5 + 70x5 = 450 + 350 = 800 dark pixels in a 90x13 box; region 2: 40x10 =
		// 400.
		String text = "region 1: 2 lines, 800 dark pixels in 90x13\nregion 2: 1 lines, 400 dark pixels in 40x10";
		assertEquals(text, result.getResultText());
		ArrayList<OcrRecogNode> nodes = result.getNodeList();
		assertEquals(5, nodes.size());
		assertEquals(HciCloudOcr.OCR_RECOG_NODE_LINE, nodes.get(2).getNodeType());
		// Node 2 is a line whose box is exactly the second bar.
		assertArrayEquals(new int[] {10, 13, 80, 18}, rect(nodes.get(2).getNodeRect()));

		// the session's image, saved and set again as a buffer, reads the same
		OcrImage image = new OcrImage();
		assertEquals(0, HciCloudOcr.hciOcrGetImage(session, image));
		File saved = new File(tmp.getRoot(), "saved.pgm");
		assertEquals(0, HciCloudOcr.hciOcrSaveImageFile(saved.getPath(), image));
		assertEquals(0, HciCloudOcr.hciOcrSetImageBuffer(session, Files.readAllBytes(saved.toPath())));
		// With a null region list the text equals the run that was given the regions.
		assertEquals(0, HciCloudOcr.hciOcrRecog(session, null, null, result));
		assertEquals(text, result.getResultText());
		assertEquals(0, HciCloudOcr.hciOcrSessionStop(session));
	}

	@Test
	public void deskewTurnsATiltedImageLevel() {
		int[][] tilted = new int[100][];
		for (int x = 0; x < 100; x++) {
			// 100 columns, each one pixel wide and 3 high, rising by tan 8° ≈ 0.1405 per step: x =
			// 50 gives y = 20 + round(7.03) = 27.
			int y = 20 + (int) Math.round(x * Math.tan(Math.toRadians(8)));
			tilted[x] = new int[] {x + 10, y, x + 11, y + 3};
		}
		Session session = new Session();
		assertEquals(0, HciCloudOcr.hciOcrSessionStart("capKey=ocr.local", session));
		assertEquals(0, HciCloudOcr.hciOcrSetImageBuffer(session, pgm(tilted)));
		OcrRecogDeskewResult deskew = new OcrRecogDeskewResult();
		assertEquals(0, HciCloudOcr.hciOcrDeskew(session, null, deskew));
		// The first deskew measures 8 degrees; the second reads 0, so the session's image was
		// levelled by the first call.
		assertEquals(8, deskew.getDeskewAngle());
		assertEquals(0, HciCloudOcr.hciOcrDeskew(session, null, deskew));
		assertEquals(0, deskew.getDeskewAngle());
		assertEquals(0, HciCloudOcr.hciOcrSessionStop(session));
	}

	@Test
	public void recognisesTheFieldsOfALoadedTemplate() throws Exception {
		File file = tmp.newFile("form.txt");
		// Each line names a field and gives its rectangle: the merged box of the first two bars
		// and the third bar.
		Files.write(file.toPath(), "name 10 5 100 18\ndate 20 40 60 50\n".getBytes(StandardCharsets.US_ASCII));
		OcrTemplateId template = new OcrTemplateId();
		assertEquals(0, HciCloudOcr.hciOcrLoadTemplate(file.getPath(), template));
		Session session = new Session();
		// The id from loading the template is passed to the session through its config string.
		assertEquals(0, HciCloudOcr.hciOcrSessionStart("capKey=ocr.local.template,templateId=" + template.getTemplateId(), session));
		assertEquals(0, HciCloudOcr.hciOcrSetImageBuffer(session, pgm(BARS)));
		OcrRecogResult result = new OcrRecogResult();
		assertEquals(0, HciCloudOcr.hciOcrRecog(session, null, null, result));
		// Fields are reported by their template names, with the same counts as the region test.
		assertEquals("name: 2 lines, 800 dark pixels in 90x13\ndate: 1 lines, 400 dark pixels in 40x10", result.getResultText());

		assertEquals(0, HciCloudOcr.hciOcrUnloadTemplate(template));
		// The id is gone after the first unload, and a session still bound to it cannot recognise.
		assertNotEquals(0, HciCloudOcr.hciOcrUnloadTemplate(template));
		assertNotEquals(0, HciCloudOcr.hciOcrRecog(session, null, null, result));
		assertEquals(0, HciCloudOcr.hciOcrSessionStop(session));
	}

	@Test
	public void sessionsNeverStartedOrWithoutAnImageAnswerErrors() {
		Session never = new Session();
		OcrRecogResult result = new OcrRecogResult();
		// Each call on a Session that was never started answers HCI_ERR_SESSION_INVALID.
		assertEquals(HciErrorCode.HCI_ERR_SESSION_INVALID, HciCloudOcr.hciOcrSetImageBuffer(never, pgm(BARS)));
		assertEquals(HciErrorCode.HCI_ERR_SESSION_INVALID, HciCloudOcr.hciOcrRecog(never, null, null, result));
		assertEquals(HciErrorCode.HCI_ERR_SESSION_INVALID, HciCloudOcr.hciOcrSessionStop(never));

		Session session = new Session();
		assertEquals(0, HciCloudOcr.hciOcrSessionStart("capKey=ocr.local", session));
		assertNotEquals(0, HciCloudOcr.hciOcrRecog(session, null, null, result));
		// A failed recognition leaves the result text null.
		assertNull(result.getResultText());
		assertEquals(0, HciCloudOcr.hciOcrSessionStop(session));
		// After stop the session is invalid again.
		assertEquals(HciErrorCode.HCI_ERR_SESSION_INVALID, HciCloudOcr.hciOcrDeskew(session, null, new OcrRecogDeskewResult()));
	}
}
