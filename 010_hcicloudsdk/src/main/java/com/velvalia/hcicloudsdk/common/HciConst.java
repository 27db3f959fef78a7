/*
 * Holds string constants that name the capability libraries, grouped into the nested classes SYS,
 * ASR, HWR, NLU, OCR, TTS and MT under Library. Every field is public static final String, so the
 * values are compile-time constants that callers read by path, such as
 * HciConst.Library.TTS.HCI_TTS. The classes hold no state and need no call order.
 */
package com.velvalia.hcicloudsdk.common;

/**
 * 能力库常量定义类
 */
public class HciConst {

	/**
	 * 能力库名称
	 */
	public static final class Library {

		/**
		 * Unlike the capability groups, SYS also lists supporting names (curl, jtopus, jtspeex,
		 * jtz) that lack the hci_ prefix.
		 */
		public static final class SYS {
			public static final String HCI_SYS = "hci_sys";
			public static final String HCI_SYS_JNI = "hci_sys_jni";
			public static final String CURL = "curl";
			public static final String JTOPUS = "jtopus";
			public static final String JTSPEEX = "jtspeex";
			public static final String JTZ = "jtz";
		}

		/**
		 * Each capability group pairs a base name with a _jni name, and most of its other entries
		 * are cloud or local variants that extend the same prefix.
		 */
		public static final class ASR {
			public static final String HCI_ASR = "hci_asr";
			public static final String HCI_ASR_JNI = "hci_asr_jni";
			public static final String HCI_ASR_CLOUD_RECOG = "hci_asr_cloud_recog";
			public static final String HCI_ASR_LOCAL_RECOG = "hci_asr_local_recog";
			public static final String HCI_ASR_LOCAL_V4_RECOG = "hci_asr_local_v4_recog";
			public static final String HCI_ASR_LOCAL_FT_RECOG = "hci_asr_local_ft_recog";
		}

		public static final class HWR {
			public static final String HCI_HWR = "hci_hwr";
			public static final String HCI_HWR_JNI = "hci_hwr_jni";
			public static final String HCI_HWR_ASSOCIATE = "hci_hwr_associate";
			public static final String HCI_HWR_CLOUD_RECOG = "hci_hwr_cloud_recog";
			public static final String HCI_HWR_LOCAL_RECOG = "hci_hwr_local_recog";
			public static final String HCI_HWR_PENSCRIPT = "hci_hwr_penscript";
		}

		public static final class NLU {
			public static final String HCI_NLU = "hci_nlu";
			public static final String HCI_NLU_JNI = "hci_nlu_jni";
			public static final String HCI_NLU_CLOUD_RECOG = "hci_nlu_cloud_recog";
		}

		public static final class OCR {
			public static final String HCI_OCR = "hci_ocr";
			public static final String HCI_OCR_JNI = "hci_ocr_jni";
			public static final String HCI_OCR_LOCAL_RECOG = "hci_ocr_local_recog";
			public static final String HCI_OCR_CLOUD_RECOG = "hci_ocr_cloud_recog";
			public static final String HCI_OCR_LOCAL_RECOG_BIZCARD = "hci_ocr_local_recog_bizcard";
			/**
			 * This value does not follow the hci_ocr_ prefix shared by the rest of the OCR group,
			 * so it must be used exactly as written.
			 */
			public static final String HCI_OCR_LOCAL_RECOG_FORM = "iRead_Form";
			public static final String HCI_OCR_LOCAL_RECOG_TEMPLATE = "hci_ocr_local_recog_template";
		}

		public static final class TTS {
			public static final String HCI_TTS = "hci_tts";
			public static final String HCI_TTS_JNI = "hci_tts_jni";
			public static final String HCI_TTS_CLOUD_SYNTH = "hci_tts_cloud_synth";
			public static final String HCI_TTS_LOCAL_SYNTH = "hci_tts_local_synth";
			public static final String HCI_TTS_LOCAL_N4_SYNTH = "hci_tts_local_n4_synth";
			public static final String HCI_TTS_LOCAL_N6_SYNTH = "hci_tts_local_n6_synth";
		}

		public static final class MT {
			public static final String HCI_MT = "hci_mt";
			public static final String HCI_MT_CLOUD_TRANS = "hci_mt_cloud_trans";
			public static final String HCI_MT_JNI = "hci_mt_jni";
		}
	}
}
