package com.velvalia.hcicloudsdk.api.ocr;

import com.velvalia.hcicloudsdk.api.HciLibPath;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.ocr.OcrRecogDeskewResult;
import com.velvalia.hcicloudsdk.common.ocr.OcrRecogLayoutAnalysisResult;
import com.velvalia.hcicloudsdk.common.ocr.OcrRecogRegion;
import com.velvalia.hcicloudsdk.common.ocr.OcrRecogResult;

import java.util.ArrayList;

/**
 * Ocr capability operation class, provides interfaces for 
 * ocr capability initialization, start session, deskew, layout analysis, recog, session stop and release.
 */
public class HciCloudOcr {
	/** Candidate number. */
	public static final int CANDIDATE_NUM = 5;
	
	/** Ocr start session params key. Language. */
	public static final String OCR_CAP_PROP_LANG = "lang";
	/** Ocr start session params key. Recognization fields. */
	public static final String OCR_CAP_PROP_DOMAIN = "domain";

	/** 字符集范围：gb */
	public static final String HCI_OCR_RANGE_GB = "gb";
	/**
	 * 字符集范围：big5
	 */
	public static final String HCI_OCR_RANGE_BIG5 = "big5";
	/**
	 * 全角半角切换，半角
	 */
	public static final String HCI_OCR_WIDTH_HALF = "half";
	/**
	 * 全角半角切换，全角
	 */
	public static final String HCI_OCR_WIDTH_FULL = "full";
	/**
	 * 简体字处理：保持原繁体的情况
	 */
	public static final String HCI_OCR_DISP_CODE_NOCHANGE = "nochange";
	/**
	 * 简体字处理：结果转简体
	 */
	public static final String HCI_OCR_DISP_CODE_TOSIMPLIFIED = "tosimplified";
	
	/** Region type:horizontal text. */
	public static final int OCR_RECOG_RGNTYPE_HORZTEXT = 0;
	/** Region type:vertical text. */
	public static final int OCR_RECOG_RGNTYPE_VERTTEXT = 1;
	/** Region type:table. */
	public static final int OCR_RECOG_RGNTYPE_TABLE = 2;
	/** Region type:graph. */
	public static final int OCR_RECOG_RGNTYPE_GRAPH = 3;
	/** Region type:auto text. */
	public static final int OCR_RECOG_RGNTYPE_AUTOTEXT = 4;
	
	/** Region support language: default. */
	public static final int OCR_RECOG_LANG_DEFAULT = 0;
	/** Region support language:简体中文*/
	public static final int OCR_RECOG_LANG_ZH_CN = 1;
	/** Region support language:繁体中文（香港）*/
	public static final int OCR_RECOG_LANG_ZH_HK = 2;
	/** Region support language:繁体中文（台湾）*/
	public static final int OCR_RECOG_LANG_ZH_TW = 3;
	/** Region support language:英文*/
	public static final int OCR_RECOG_LANG_EN = 4;

	/** Line's type, unknown */
	public final static int LINE_TYPE_UNKNOWN = 0;

	/** Line's type, real line */
	public final static int LINE_TYPE_REAL = 1;

	/** Line's type, dashed line. */
	public final static int LINE_TYPE_DASHED = 2;

	/** Line's type, dotted line. */
	public final static int LINE_TYPE_DOTTED = 3;

	/** Line's type, virtual line. */
	public final static int LINE_TYPE_VIRTUAL = 4;

	/** Line's type, empty line */
	public final static int LINE_TYPE_EMPTY = 256;
	
	/** Ocr node type: Page. */
	public final static int OCR_RECOG_NODE_PAGE = 0;
	/** Ocr node type: Region. */
	public final static int OCR_RECOG_NODE_REGION = 1;
	/** Ocr node type: Cell. */
	public final static int OCR_RECOG_NODE_CELL = 2;
	/** Ocr node type: Line. */
	public final static int OCR_RECOG_NODE_LINE = 3;
	/** Ocr node type: Char. */
	public final static int OCR_RECOG_NODE_CHAR = 4;

	/** Library name. */
	private final static String JNI_LIB_NAME = "hci_ocr_jni";

	// Library loading.
	static {
		// Runs once, when the class is first used. The native methods below only resolve after the
		// JNI library is loaded, so calling them without it throws UnsatisfiedLinkError.
		try {
			// A non-null list means explicit file paths are loaded instead of searching the
			// library path by name.
			String[] libPathList = HciLibPath.getOcrLibPath();
			if(libPathList != null) {
				loadLib(libPathList);
			}else {
			// Loaded one by one in this order, with the JNI library last.
			System.loadLibrary("curl");
			System.loadLibrary("hci_sys");
			System.loadLibrary("hci_ocr");
			System.loadLibrary(JNI_LIB_NAME);
			}
		} catch (Exception e) {
			// Only Exception is caught here. A library that cannot be found raises
			// UnsatisfiedLinkError, which is an Error, so it escapes and fails class
			// initialization rather than being printed.
			e.printStackTrace();
		}
	}

	/**
	 * ocr capability initialization. 
	 * @param initParam
	 * 			configuration of ocr capability initialization string. 
	 * @return 0 for success. 
	 * 			other value for error code.
	 * @see {@link ocr capability error code}. 
	 **/
	public static final native int hciOcrInit(String initParam);

	/**
	 * ocr capability start session. 
	 * @param sessionConfig
	 * 				configuration of ocr capability start session string.
	 * @param session
	 * 				return param. session, 
	 * 			{@link Session} 
	 * @return 0 for success. 
							 other value for error code.		
	 * @see {@link ocr capability error code}. 
	 **/
	public static final native int hciOcrSessionStart(String sessionConfig, Session session);

	/**
	 * ocr capability deskew. 
	 * @param session
	 * 				the start session of ocr capability
	 * @param imageData
	 * 				image data
	 * @param deskewConfig
	 * 				configuration of deskew　string
	 * @param deskewResult
	 * 				return param deskew result. 
	 * 				{@link OcrRecogDeskewResult}
	 * @return 0 for success. 
				 other value for error code. 
				 {@link ocr capability error code}
	 **/
	public static final native int hciOcrDeskew(Session session, byte[] imageData, String deskewConfig,
			OcrRecogDeskewResult deskewResult);

	/**
	 * ocr capability layout analysis
	 * @param session
	 * 				the start session of ocr capability
	 * @param imageData
	 * 				image data
	 * @param analysisConfig
	 * 				configuration of layout analysis
	 * @param layoutResult
	 * 				return param layout result. 
				 {@link OcrRecogLayoutAnalysisResult}
	 * @return 0 for success. 
				 other value for error code. 
				  {@link ocr capability error code}
	 **/
	public static final native int hciOcrLayoutAnalysis(Session session, byte[] imageData,
			String analysisConfig, OcrRecogLayoutAnalysisResult layoutResult);

	/**
	 * ocr capability recog
	 * @param session
	 * 				the start session of ocr capability
	 * @param imageData
	 * 				image data
	 * @param recogConfig
	 * 				configuration of recog
	 * @param regionList
	 * 				region information list. multi-region
	 * @param recogResult
	 * 				return param recog result. {@link OcrRecogResult}
	 * @return 0 for success. 
				 other value for error code. 
				  {@link ocr capability error code}
	 **/
	public static final native int hciOcrRecog(Session session, byte[] imageData,
			String recogConfig, ArrayList<OcrRecogRegion> regionList,
			OcrRecogResult recogResult);

	/**
	 * ocr capability stop session
	 * @param session
	 * 				the start session of ocr capability
	 * @return 0 for success. 
				 other value for error code. 
				 {@link ocr capability error code}
	 **/
	public static final native int hciOcrSessionStop(Session session);

	/**
	 * ocr capability release.
	 * @return 0 for success. 
				 other value for error code. 
				 {@link ocr capability error code}
	 **/
	public static final native int hciOcrRelease();

	/**load lib*/
	private static final void loadLib(String[] libPaths) {
		// Loads the paths in array order; System.load expects absolute file paths. An empty array
		// loads nothing, and the by-name fallback is not tried because the list was non-null.
		for(int i = 0; i < libPaths.length; i++) {
    		System.load(libPaths[i]);
    	}
	}

}
