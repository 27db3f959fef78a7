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
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.ArrayList;

/**
 * JNI entry point for OCR. Loading the class runs the static block below, which must succeed
 * before any native method is called. Every native method returns an error code. Output such as
 * the session handle or a recognition result is written into the object passed in, not returned.
 */
public class HciCloudOcr {
	/*
	 * 日志信息定义
	 */
	private final static String TAG = "HciCloudOcr";

	/*
	 * 通用类型
	 */
	/**
	 * 指定候选结果的数量
	 */
	public final static int CANDIDATE_NUM = 5;

	// sessionStart中capkey，参数key
	// 能力属性相关key
	/**
	 * 语言编码信息
	 */
	public final static String OCR_CAP_PROP_LANG = "lang";

	/**
	 * 识别领域
	 */
	public final static String OCR_CAP_PROP_DOMAIN = "domain";

	// 编码格式
	/**
	 * 简体 GBK/DBCS 编码
	 */
	public final static String HCI_OCR_RANGE_GB = "gb";
	/**
	 * 繁体 BIG5 编码
	 */
	public final static String HCI_OCR_RANGE_BIG5 = "big5";

	// 全半角
	/**
	 * 半角格式
	 */
	public final static String HCI_OCR_WIDTH_HALF = "half";
	/**
	 * 全角格式
	 */
	public final static String HCI_OCR_WIDTH_FULL = "full";

	// 展示格式
	public final static String HCI_OCR_DISP_CODE_NOCHANGE = "nochange";
	public final static String HCI_OCR_DISP_CODE_TOSIMPLIFIED = "tosimplified";

	// 识别区域类型
	/**
	 * 水平文本版块
	 */
	public static final int OCR_RECOG_RGNTYPE_HORZTEXT = 0;
	/**
	 * 垂直文本版块
	 */
	public static final int OCR_RECOG_RGNTYPE_VERTTEXT = 1;
	/**
	 * 表格版块
	 */
	public static final int OCR_RECOG_RGNTYPE_TABLE = 2;
	/**
	 * 图片版块
	 */
	public static final int OCR_RECOG_RGNTYPE_GRAPH = 3;
	/**
	 * 自动版块
	 */
	public static final int OCR_RECOG_RGNTYPE_AUTOTEXT = 4;

	// ////////////////////////////////////////////////////////////////
	/**
	 * 识别语言为默认 CJK 语言
	 */
	public static final int OCR_RECOG_LANG_DEFAULT = 0;
	/**
	 * 识别语言为大陆
	 */
	public static final int OCR_RECOG_LANG_ZH_CN = 1;
	/**
	 * 识别语言为香港
	 */
	public static final int OCR_RECOG_LANG_ZH_HK = 2;
	/**
	 * 识别语言为台湾
	 */
	public static final int OCR_RECOG_LANG_ZH_TW = 3;
	/**
	 * 识别语言为英文
	 */
	public static final int OCR_RECOG_LANG_EN = 4;

	// ////////////////////////////////////////////////////////////////
	// 表格返回定义

	// ////////////////////////////////////////////
	// 1. 表格行分割线定义
	/**
	 * 未知，表格行线时表示存在而分割线类型未知
	 */
	public static final int LINE_TYPE_UNKNOWN = 0;
	/**
	 * 实线
	 */
	public static final int LINE_TYPE_REAL = 1;
	/**
	 * 虚线
	 */
	public static final int LINE_TYPE_DASHED = 2;
	/**
	 * 点线
	 */
	public static final int LINE_TYPE_DOTTED = 3;
	/**
	 * 虚线框
	 */
	public static final int LINE_TYPE_VIRTUAL = 4;
	/**
	 * 空
	 */
	public static final int LINE_TYPE_EMPTY = 0x100;

	// ////////////////////////////////////////////
	// 2. 识别结果项类型
	/**
	 * 文档根结点
	 */
	public final static int OCR_RECOG_NODE_PAGE = 0x00000000;
	/**
	 * 页内识别区块
	 */
	public final static int OCR_RECOG_NODE_REGION = 0x00000001;
	/**
	 * 表格单元结点
	 */
	public final static int OCR_RECOG_NODE_CELL = 0x00000002;
	/**
	 * 文本行结点
	 */
	public final static int OCR_RECOG_NODE_LINE = 0x00000003;
	/**
	 * 字符或单词节点
	 */
	public final static int OCR_RECOG_NODE_CHAR = 0x00000004;

	/**
	 * 初始化引擎
	 * 
	 * @param config
	 *            配置信息
	 * @return 错误码
	 */
	public final static native int hciOcrInit(String config);

	/**
	 * 建立session连接
	 * 
	 * @param config
	 *            配置信息
	 * @param session
	 *            返回sessionId，在调用其他接口时传入
	 * @return 错误码
	 */
	public final static native int hciOcrSessionStart(String config,
			Session session);

	/**
	 * 图像文字方向校正
	 * 
	 * @param session
	 *            session实例
	 * @param param
	 *            校正配置参数
	 * @param deskewResult
	 *            校正结果
	 * @return 错误码
	 */
	public final static native int hciOcrDeskew(Session session, String param,
			OcrRecogDeskewResult deskewResult);

	/**
	 * 进行版面识别
	 * 
	 * @param session
	 *            session实例
	 * @param param
	 *            版面识别配置参数
	 * @param layoutAnalysisResult
	 *            版面识别结果
	 * @return 错误码
	 */
	public final static native int hciOcrLayoutAnalysis(Session session,
			String param, OcrRecogLayoutAnalysisResult layoutAnalysisResult);

	/**
	 * 进行区域或选框识别
	 * 
	 * @param session
	 *            session实例
	 * @param param
	 *            识别配置参数
	 * @param regionArray
	 *            区域或选框信息
	 * @param recogResult
	 *            识别结果
	 * @return 错误码
	 */
	public final static native int hciOcrRecog(Session session, String param,
			ArrayList<OcrRecogRegion> regionArray, OcrRecogResult recogResult);

	/**
	 * 关闭session链接
	 * 
	 * @param session
	 *            session实例
	 * @return 错误码
	 */
	public final static native int hciOcrSessionStop(Session session);

	/**
	 * 反初始化
	 * 
	 * @return 错误码
	 */
	public final static native int hciOcrRelease();

	/**
	 * 根据图像格式保存图像文件
	 * 
	 * @param fileName
	 *            保存图像的文件名
	 * @param image
	 *            保存的图像内容
	 * @return 错误码
	 */
	public final static native int hciOcrSaveImageFile(String fileName,
			OcrImage image);

	/**
	 * 根据图像文件加载图像到session中
	 * 
	 * @param session
	 *            session实例
	 * @param fileName
	 *            图像文件路径
	 * @return 错误码
	 */
	public final static native int hciOcrSetImageByDecodeFile(Session session,
			String fileName);

	/**
	 * 根据图像文件buffer数据加载图像信息到session中
	 * 
	 * @param session
	 *            session实例
	 * @param buffer
	 *            图像文件内容
	 * @return 错误码
	 */
	public final static native int hciOcrSetImageByDecodeBuffer(
			Session session, byte[] buffer);

	/**
	 * 将session中的图像数据输出到image
	 * 
	 * @param session
	 * @param image
	 * @return 错误码
	 */
	public final static native int hciOcrGetImage(Session session,
			OcrImage image);

	/**
	 * 将Android的Bitmap数据设置到session中
	 * 
	 * @param session
	 *            session实例
	 * @param bitmap
	 *            要识别的Bitmap位图
	 * @return 错误码
	 */
	public final static native int hciOcrSetImageByAndroidBitmap(
			Session session, Bitmap bitmap);

	/**
	 * 将session中的图像数据输出到outBitmap
	 * 
	 * @param session
	 * @param outBitmap
	 * @return 错误码
	 */
	public final static native int hciOcrGetAndroidBitmap(Session session,
			OcrAndroidBitmap outBitmap);

	/**
	 * 将需要识别的图像buffer设置到session中
	 * 
	 * @param session
	 *            session实例
	 * @param imageBuf
	 *            要识别的图像数据
	 * @return 错误码
	 */
	public final static native int hciOcrSetImageBuffer(Session session,
			byte[] imageBuf);

	/**
	 * 加载库
	 * 
	 * @param libPaths
	 *            库文件路径
	 */
	private final static void loadLib(String[] libPaths) {

		// System.load needs absolute paths. Entries load in array order, the first failing file
		// stops the rest, and an empty array loads nothing.
		for (int i = 0; i < libPaths.length; i++) {
			System.load(libPaths[i]);
		}
	}

	static {

		// With a non-null path list, those files replace the default names below. A missing core
		// library raises UnsatisfiedLinkError, which the Exception catch does not take, so class
		// initialization fails. Only Exceptions are printed and skipped.
		try {
			if (HciLibPath.getOcrLibPath() != null) {
				loadLib(HciLibPath.getOcrLibPath());
			} else {
				// Load order follows linking: curl, jtz and hci_sys before hci_ocr, and the JNI
				// bridge last. Names already loaded by another engine class are ignored on repeat.
				System.loadLibrary("curl");
				System.loadLibrary("jtz");
				System.loadLibrary("hci_sys");
				System.loadLibrary("hci_ocr");
				System.loadLibrary("hci_ocr_jni");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The local and cloud recognition libraries are optional. Each is tried on its own and
		// catches Throwable, so either may be absent with only a warning logged.
		try {
			System.loadLibrary("hci_ocr_local_recog");
		} catch (Throwable ex) {
			CloudLog.w(TAG, "libhci_ocr_local_recog.so not exist!!");
		}
		try {
			System.loadLibrary("hci_ocr_cloud_recog");
		} catch (Throwable ex) {
			CloudLog.w(TAG, "libhci_ocr_cloud_recog.so not exist!!");
		}
	}

}
