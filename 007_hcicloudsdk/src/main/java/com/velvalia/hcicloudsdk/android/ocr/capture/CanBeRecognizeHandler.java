/*
 * Takes the result of a recognizability check on a preview frame and chooses the next step. On
 * success it notifies the listener, then asks for another frame if the preview is not ready, or
 * calls hciOcrCaptureStopAndRecog when automatic capture is on. On failure it asks for another
 * frame. When the preview is ready but automatic capture is off, no new frame is requested.
 */
package com.velvalia.hcicloudsdk.android.ocr.capture;

import android.util.Log;

class CanBeRecognizeHandler {
	final OCRCapture capture;
	
	/**
	 * 处理是否可识别回调的结果，发送消息
	 * @param canBeRecognize true为可识别，false为不可识别
	 */
	public void onDetectCanBeRecognize(boolean canBeRecognize) {
		Log.v(capture.TAG, "onDetectCanBeRecognize(), result = " + canBeRecognize + ", isAutoTakePicture = "
				+ capture.isAutoTakePicture);
		
		// 检查是否处于预览桢回调接口
		if(null == capture.camera) {
			// With no camera, no further frame is requested, so the frame loop ends here.
			return;
		}
		
		if (canBeRecognize) {
			if (null != capture.captureListener) {
				capture.captureListener
						.onCaptureEventStateChange(CaptureEvent.CAPTURE_EVENT_PREVIEW_DETECT_CAN_BE_RECOGNIZE_SUCCESS);
			}
			
			// 预览未就绪时，继续请求下一帧预览
			if(!capture.cameraPreview.isPreviewReady()) {
				capture.camera.setOneShotPreviewCallback(capture.previewCallback);
				
			} else if(capture.isAutoTakePicture) {
				
				// 可以进行抓拍和识别了
				int errorCode = capture.hciOcrCaptureStopAndRecog();
				Log.v(capture.TAG, "hciOcrCaptureStopAndRecog(), errorCode = " + errorCode);
			} 
		} else {
			capture.camera.setOneShotPreviewCallback(capture.previewCallback);
		}
	}

	CanBeRecognizeHandler(OCRCapture capture) {
		super();
		this.capture = capture;
	}

}
