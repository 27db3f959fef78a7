/*
 * Runs the capture's detectCanBeRecognize on one frame off the UI thread, then hands the boolean
 * result to CanBeRecognizeHandler in onPostExecute.
 */
package com.velvalia.hcicloudsdk.android.ocr.capture;

import android.os.AsyncTask;

/**
 * 检测图像是否可识别的任务
 */
final class RecognizeTask extends AsyncTask<Void, Void, Boolean> {

	private CanBeRecognizeHandler callback;
	private OCRCapture capture;
	private byte imageData[] = null;

	public RecognizeTask(OCRCapture capture, byte[] imageData, CanBeRecognizeHandler cb) {
		this.capture= capture;
		this.imageData = imageData;			
		callback = cb;
	}

	public final void clearCallback(CanBeRecognizeHandler cb) {
		// Sets the callback to null whatever handler is passed, so a later result is discarded.
		callback = null;
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (callback != null) {
			callback.onDetectCanBeRecognize(result);
		}
	}

	@Override
	protected final Boolean doInBackground(Void[] params) {
		return this.capture.detectCanBeRecognize(this.imageData);
	}
	
}
