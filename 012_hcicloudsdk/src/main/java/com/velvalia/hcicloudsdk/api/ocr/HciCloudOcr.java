package com.velvalia.hcicloudsdk.api.ocr;

import android.graphics.Bitmap;

import com.velvalia.hcicloudsdk.api.HciLibPath;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.ocr.OcrAndroidBitmap;
import com.velvalia.hcicloudsdk.common.ocr.OcrImage;
import com.velvalia.hcicloudsdk.common.ocr.OcrRecogDeskewResult;
import com.velvalia.hcicloudsdk.common.ocr.OcrRecogLayoutAnalysisResult;
import com.velvalia.hcicloudsdk.common.ocr.OcrRecogRegion;
import com.velvalia.hcicloudsdk.common.ocr.OcrRecogResult;
import com.velvalia.hcicloudsdk.common.ocr.OcrTemplateId;
import com.velvalia.hcicloudsdk.common.utils.PlatformUtil;

import java.util.ArrayList;

/**
 * OCR类，提供初始化、释放、识别以及版面分析等功能。
 * 当初始化成功后，即可进行版面分析、识别。
 *
 */
public class HciCloudOcr {

	// capKey字段常量
	public static final String OCR_CAP_PROP_LANG = "lang";

	/**
	 * Key names used in capKey strings. The constants below are values for those fields.
	 */
	public static final String OCR_CAP_PROP_DOMAIN = "domain";

	// capability 字段取值
	public static final String HCI_OCR_RANGE_GB = "gb";

	/**
	 * gb and big5 are the two range values.
	 */
	public static final String HCI_OCR_RANGE_BIG5 = "big5";

	/**
	 * half and full are the two width values.
	 */
	public static final String HCI_OCR_WIDTH_HALF = "half";

	public static final String HCI_OCR_WIDTH_FULL = "full";

	/**
	 * Display-code values: keep the text as recognized, or convert it to simplified.
	 */
	public static final String HCI_OCR_DISP_CODE_NOCHANGE = "nochange";

	public static final String HCI_OCR_DISP_CODE_TOSIMPLIFIED = "tosimplified";

	/**
	 * File-flag values: android_so or none.
	 */
	public static final String HCI_OCR_FILE_FLAG_ANDROID_SO = "android_so";
	public static final String HCI_OCR_FILE_FLAG_NONE = "none";

	// 区域类型
	/**
	 * 横排文本块
	 */
	public static final int OCR_RECOG_RGNTYPE_HORZTEXT = 0;
	/**
	 * 竖排文本块
	 */
	public static final int OCR_RECOG_RGNTYPE_VERTTEXT = 1;
	/**
	 * 横排表格
	 */
	public static final int OCR_RECOG_RGNTYPE_TABLE = 2;
	/**
	 * 图形
	 */
	public static final int OCR_RECOG_RGNTYPE_GRAPH = 3;

	/**
	 * 自动区分横竖分段。该项需要作为版面分析结果使用。
	 * 在进行识别指定区域时，本项亦为合法值。此时识别内核会自动区分该区域内的横排和竖排文本。
	 */
	public static final int OCR_RECOG_RGNTYPE_AUTOTEXT = 4;

	// 语言类型
	/**
	 * 默认简体中文
	 */
	public static final int OCR_RECOG_LANG_DEFAULT = 0;
	/**
	 * 简体中文
	 */
	public static final int OCR_RECOG_LANG_ZH_CN = 1;
	/**
	 * 繁体中文(工商、金融、医疗等繁体中文)
	 */
	public static final int OCR_RECOG_LANG_ZH_HK = 2;
	/**
	 * 台湾繁体中文，文化出版字体(宋、黑等字体)
	 */
	public static final int OCR_RECOG_LANG_ZH_TW = 3;
	/**
	 * 英语
	 */
	public static final int OCR_RECOG_LANG_EN = 4;
	/**
	 * 未知线型
	 */
	public static final int LINE_TYPE_UNKNOWN = 0;
	/**
	 * 实线，加强线按照实线处理
	 */
	public static final int LINE_TYPE_REAL = 1;
	/**
	 * 虚线，点划线按照虚线处理
	 */
	public static final int LINE_TYPE_DASHED = 2;
	/**
	 * 点线 当单独出现细点线时，按照点线处理；当细点线与粗虚线平行时，按照虚线处理；当下列两种情况时，都按照无线处理：1、单独出现的粗点线；2、细点线与细实线平行
	 */
	public static final int LINE_TYPE_DOTTED = 3;
	/**
	 * 没有线型
	 */
	public static final int LINE_TYPE_VIRTUAL = 4;
	/**
	 * 无线条，其中包括空表格、背景处的空白或者面积过小、亮度过低而无法存在线型的情况。
	 */
	public static final int LINE_TYPE_EMPTY = 256;

	// Page/Region..结点类型
	/**
	 * 页面结点
	 */
	public static final int OCR_RECOG_NODE_PAGE = 0;
	/**
	 * 区域结点
	 */
	public static final int OCR_RECOG_NODE_REGION = 1;
	/**
	 * 单元格结点
	 */
	public static final int OCR_RECOG_NODE_CELL = 2;
	/**
	 * 行结点
	 */
	public static final int OCR_RECOG_NODE_LINE = 3;
	/**
	 * 字结点
	 */
	public static final int OCR_RECOG_NODE_CHAR = 4;

	// 候选识别结果个数
	public static final int CANDIDATE_NUM = 5;

	static {
		// Native libraries must be loaded before any native method below is called. If HciLibPath
		// supplies paths, those files are loaded in array order and the named libraries are
		// skipped.
		try {
			if (HciLibPath.getOcrLibPath() != null) {
				String libPaths[] = HciLibPath.getOcrLibPath();
				for (int i = 0; i < libPaths.length; i++) {
					// A null entry throws NullPointerException, which the catch below swallows. A
					// missing file throws UnsatisfiedLinkError, which is an Error and not an
					// Exception, so it escapes and class initialization fails.
					System.load(libPaths[i]);
				}
			} else {
				// Loaded one by one in this fixed order, with hci_ocr_jni last. Changing the order
				// changes which library is loaded first.
				System.loadLibrary("curl");
				System.loadLibrary("jtz");
				System.loadLibrary("hci_sys");
				System.loadLibrary("hci_ocr");
				System.loadLibrary("hci_ocr_jni");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These optional libraries are loaded after the core set in both branches, so they are
		// attempted even when explicit paths were given.
		PlatformUtil.loadLibraryIfExist("hci_ocr_local_recog");
		PlatformUtil.loadLibraryIfExist("hci_ocr_cloud_recog");
		PlatformUtil.loadLibraryIfExist("hci_ocr_local_recog_bizcard");
		PlatformUtil.loadLibraryIfExist("iRead_Form");
		PlatformUtil.loadLibraryIfExist("hci_ocr_local_recog_template");
	}

	/**
	 *
	 * 初始化OCR服务，进行版面分析和识别。
	 *
	 * @param configStr
	 *            初始化配置信息
	 * @return 成功返回0，失败返回错误码
	 */
	public final static native int hciOcrInit(String configStr);

	/**
	 *
	 * OCR初始化时需要Session信息，后续进行版面分析、识别、资源调整等操作时需要传入Session参数指定到对应的初始化实例实现操作。
	 *
	 * @param configStr
	 *            session配置信息
	 * @param session
	 *            Session信息
	 * @return 返回调用状态
	 */
	public final static native int hciOcrSessionStart(String configStr, Session session);

	/**
	 *
	 * 在矫正前得到待矫正的坐标点，需要矫偏斜则必须调用该函数，这些坐标点矫正函数会用到
	 *
	 * @param session
	 *            调用API的会话。(必须)
	 * @param paramStr
	 *            业务配置
	 * @param result
	 *            返回的矫正结果数据
	 * @return 返回调用状态
	 */
	public static final native int hciOcrDeskew(Session session, String paramStr, OcrRecogDeskewResult result);

	/**
	 * 
	 * 去除图像中的表格线/线条。
	 * 本功能应在识别前调用，作为图像的预处理步骤。调用结束后，当前图片即为去除了线条的图片。
	 * 
	 * @param session
	 *            调用API的会话。(必须)
	 * @param configStr
	 *            采用json格式，字符编码为UTF-8。支持如下参数：
	 *            singleLineOnly : 是否只去除细线。(可选，默认为0)，0 - 去除所有的线条；1 - 只去除细线。
	 *            例如 { "singleLineOnly" : 1 }
	 * @return 返回状态值。0表示成功，其它表示失败的错误码。
	 */
	public static final native int hciOcrDenoise(Session session, String configStr);

	/**
	 * 
	 * 版面分析
	 * 
	 * @param session
	 *            调用API的会话。(必须)
	 * @param configStr
	 *            业务配置。(可选)
	 * @param recogResult
	 *            返回的版面分析结果数据
	 */
	public final static native int hciOcrLayoutAnalysis(Session session, String configStr, OcrRecogLayoutAnalysisResult recogResult);

	/**
	 * 
	 * 识别
	 * 
	 * @param session
	 *            调用API的会话。(必须)
	 * @param configStr
	 *            业务配置。(可选)
	 * @param inputRegions
	 *            为需要单独识别的区域
	 * @param recogResult
	 *            返回的识别结果数据
	 */
	public final static native int hciOcrRecog(Session session, String configStr, ArrayList<OcrRecogRegion> inputRegions, OcrRecogResult recogResult);

	/**
	 * 
	 * 关闭Session，释放空间。
	 * 
	 * @param session
	 *            hciOcrSessionStart接口返回的Session。（必须）
	 * @return ResultValue.HCI_ERR_NONE 成功 其它 失败
	 */
	public final static native int hciOcrSessionStop(Session session);

	/**
	 * 
	 * 反初始化
	 * 
	 * @return ResultValue.HCI_ERR_NONE 成功 其它 失败
	 */
	public final static native int hciOcrRelease();

	/**
	 * 
	 * 保存图片buffer数据到文件
	 * 
	 * @param fileName
	 *            文件名称
	 * @param imageBuff
	 *            编码图像数据
	 * @return ResultValue.HCI_ERR_NONE 成功 其它 失败
	 */
	public final static native int hciOcrSaveImageFile(String fileName, OcrImage imageBuff);

	/**
	 * 
	 * 设置图片文件所在路径
	 * 
	 * @param session
	 *            hciOcrSessionStart接口返回的Session。（必须）
	 * @param imageFile
	 *            图片文件所在路径
	 * @return ResultValue.HCI_ERR_NONE 成功 其它 失败
	 */
	public final static native int hciOcrSetImageFile(Session session, String imageFile);

	/**
	 * 
	 * 传入图片数据
	 * 
	 * @param session
	 *            hciOcrSessionStart接口返回的Session。（必须）
	 * @param imageBuffer
	 *            图片数据
	 * @return ResultValue.HCI_ERR_NONE 成功 其它 失败
	 */
	public final static native int hciOcrSetImageBuffer(Session session, byte[] imageBuffer);

	/**
	 * 
	 * 获取切边后图像
	 * 
	 * @param session
	 *            hciOcrSessionStart接口返回的Session。（必须）
	 * @param ocrImage
	 *            图像数据
	 * @return ResultValue.HCI_ERR_NONE 成功 其它 失败
	 */
	public final static native int hciOcrGetImage(Session session, OcrImage ocrImage);

	/**
	 * 
	 * 传入Android图片
	 * 
	 * @param session
	 *            hciOcrSessionStart接口返回的Session。（必须）
	 * @param bitmap
	 *            Android 图片Bitmap对象
	 * @return ResultValue.HCI_ERR_NONE 成功 其它 失败
	 */
	public final static native int hciOcrSetImageByAndroidBitmap(Session session, Bitmap bitmap);

	/**
	 * 
	 * 获取切边后bitmap数据
	 * 
	 * @param session
	 *            hciOcrSessionStart接口返回的Session。（必须）
	 * @param ret
	 *            Android 图片bitmap数据
	 * @return ResultValue.HCI_ERR_NONE 成功 其它 失败
	 */
	public final static native int hciOcrGetAndroidBitmap(Session session, OcrAndroidBitmap ret);

	/**
	 * 加载模板库，加载模板库后，需要调用setImage函数传入模板id和图片，再调用识别接口即可正常使用
	 * 
	 * @param templatePath
	 *            模板库路径
	 * @param template
	 *            模板id
	 * @return 返回调用状态
	 */
	public final static native int hciOcrLoadTemplate(String templatePath, OcrTemplateId template);

	/**
	 * 反初始化模板库
	 * 
	 * @param template
	 *            模板id
	 * @return resultvalue
	 */
	public final static native int hciOcrUnloadTemplate(OcrTemplateId template);

}
