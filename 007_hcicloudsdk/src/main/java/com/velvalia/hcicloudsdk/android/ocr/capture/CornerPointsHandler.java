/*
 * Handles the corner-point result for a preview frame. On success it notifies the listener and
 * starts a RecognizeTask on that frame's bytes, and the task's verdict goes to
 * CanBeRecognizeHandler. On failure it registers the one-shot callback again to get the next
 * frame.
 */
package com.velvalia.hcicloudsdk.android.ocr.capture;

import android.os.AsyncTask;
import android.util.Log;

class CornerPointsHandler {
	final OCRCapture capture;
	
	/* 
	 * 处理检测角点回调的结果
	 */
	public void onDetectCornerPoints(boolean detectCornerPoints, byte[] imageData) {
		Log.v(capture.TAG, "onDetectCornerPoints(), result = " + detectCornerPoints);
		
		// 检查是否处于预览桢回调接口
		if(null == capture.camera) {
			return;
		}
		
		if (detectCornerPoints) {
			
			// 显示抓拍角点成功事件
			if (null != capture.captureListener) {
				capture.captureListener
						.onCaptureEventStateChange(CaptureEvent.CAPTURE_EVENT_PREVIEW_DETECT_CORNER_POINTS_SUCCESS);
			}

			// 判断识别任务是否已经开始，防止同时开始多个任务
			if(null != capture.recognizeTask) {

				// Only one task runs at a time. A pending task is cancelled and replaced, and a
				// finished task is simply replaced. While a task is running, this frame is dropped
				// without requesting a new one, leaving the running task's handler to continue the
				// loop.
				AsyncTask.Status status = capture.recognizeTask.getStatus();
				// 如果任务工作未开始
				if (AsyncTask.Status.PENDING == status) {
					capture.recognizeTask.cancel(false);

				} else if (AsyncTask.Status.RUNNING == status) {
					Log.w(capture.TAG, "DetectCanBeRecognizeTask is running...");
					return;
				}
			}

			capture.recognizeTask = new RecognizeTask(
					capture.instance, imageData, capture.canBeRecognizeHandler);
			capture.recognizeTask.execute();
		} else {
			capture.camera.setOneShotPreviewCallback(capture.previewCallback);
		}
	}

	CornerPointsHandler(OCRCapture capture) {
		super();
		this.capture = capture;
	}

}
