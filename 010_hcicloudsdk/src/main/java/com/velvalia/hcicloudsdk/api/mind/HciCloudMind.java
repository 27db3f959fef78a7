package com.velvalia.hcicloudsdk.api.mind;

import com.velvalia.hcicloudsdk.api.HciLibPath;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.mind.MindRecogResult;
import com.velvalia.hcicloudsdk.common.mind.MindRecogResultItem;

/**
 * 云端语义分析的JNI接口
 * 
 */
public class HciCloudMind {
	/**
	 * 初始化
	 * 
	 * @param mindConfig
	 *            初始化配置信息
	 * @return 错误码
	 */
	public final static native int hciMindInit(String mindConfig);

	/**
	 * 建立一次连接通道
	 * 
	 * @param sessionConfig
	 *            session配置信息
	 * @param session
	 *            返回Session的信息，包括sessionId
	 * @return 错误码
	 */
	public final static native int hciMindSessionStart(String sessionConfig,
			Session session);

	/**
	 * 进行语义编译，输出意图编译结果。
	 * 
	 * @param session
	 *            Session的标识
	 * @param param
	 *            编译参数，Json格式。
	 * @param input
	 *            用户说的话或者输入的文字
	 * @param mindResult
	 *            意图分析结果
	 * @return 错误码
	 */
	public final static native int hciMindRecog(Session session, String param,
			String input, MindRecogResult mindResult);

	/**
	 * 确认某条意图编译结果。
	 * 
	 * @param session
	 *            Session的标识
	 * @param recogResultItem
	 *            语义确认接口的输入参数为一条可确认的意图编译结果信息。
	 * @return 错误码
	 */
	public final static native int hciMindConfirmItem(Session session,
			MindRecogResultItem recogResultItem);

	/**
	 * 结束Session连接
	 * 
	 * @param session
	 *            Session的标识
	 * @return 错误码
	 */
	public final static native int hciMindSessionStop(Session session);

	/**
	 * 反初始化
	 * 
	 * @return 错误码
	 */
	public final static native int hciMindRelease();

	/**
	 * 加载库
	 * 
	 * @param libPaths
	 *            库文件路径
	 */
	private final static void loadLib(String[] libPaths) {

		// Entries must be absolute paths and load in order. The first failure stops the remaining
		// entries.
		for (int i = 0; i < libPaths.length; i++) {
			System.load(libPaths[i]);
		}
	}

	static {

		// When the path list is non-null, its files load in array order instead of the default
		// names. A missing core library raises UnsatisfiedLinkError, which this catch does not
		// take, so class initialization fails.
		try {
			if (HciLibPath.getNluLibPath() != null) {
				loadLib(HciLibPath.getNluLibPath());
			} else {
				// Dependency order is curl and hci_sys before hci_mind, with the JNI bridge last.
				// This class loads no optional libraries.
				System.loadLibrary("curl");
				System.loadLibrary("hci_sys");
				System.loadLibrary("hci_mind");
				System.loadLibrary("hci_mind_jni");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
