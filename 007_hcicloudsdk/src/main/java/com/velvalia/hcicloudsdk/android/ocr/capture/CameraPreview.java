/*
 * A SurfaceView that shows the camera's live preview and configures the camera once its surface
 * exists. The camera and a one-shot preview callback come from the constructor. surfaceChanged
 * records the view size, marks the surface ready and calls configureAndStartPreview. That method
 * stops the preview, sets JPEG output, autofocus, a preview size near the view and a picture size
 * near three million pixels, then restarts the preview. previewState and surfaceReady together
 * answer isPreviewReady, which CanBeRecognizeHandler checks before capturing; startPreview
 * restarts the preview with parameters the caller supplies.
 */
package com.velvalia.hcicloudsdk.android.ocr.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * 摄像头预览控件，用于展示摄像头获取到的图像
 */
public class CameraPreview extends SurfaceView implements
        SurfaceHolder.Callback {

    /* ------- log tag ------- */
    private static final String TAG = CameraPreview.class.getSimpleName();

    /**
     * Its callbacks drive configuration, and it is also the camera's preview display.
     */
    private SurfaceHolder surfaceHolder;

    private Camera camera;
    /**
     * Registered as a one-shot callback, so it receives one frame per registration; handlers
     * register it again to get the next frame.
     */
    private Camera.PreviewCallback previewCallback;

    /**
     * The last surface size from surfaceChanged, used as the target when choosing a preview size.
     */
    private int previewWidth;
    private int previewHeight;

    // 预览状态
    private int previewState;

    // surface是否创建
    private boolean surfaceReady;

    public CameraPreview(Context context, Camera camera,
                         Camera.PreviewCallback previewCallback) {
        super(context);

        // 将传入的camera和previewCallback
        this.camera = camera;
        this.previewCallback = previewCallback;

        // 添加surface状态监听器
        surfaceHolder = getHolder();
        // Without this registration surfaceChanged never runs and the preview never starts.
        surfaceHolder.addCallback(this);
        // deprecated setting, but required on Android versions prior to 3.0
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // READY is 0, the default value of an int field, so the state must be set explicitly or
        // the preview would read as ready.
        previewState = PREVIEW_STATE_INITIALIZED;

        Log.v(TAG, "model = " + Build.MODEL);

    }

    /**
     * This is called immediately after the surface is first created.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated()");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view
     * .SurfaceHolder)
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed()");
        // Makes isPreviewReady false and turns configureAndStartPreview into a no-op until the
        // next surfaceChanged.
        surfaceReady = false;

    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view
     * .SurfaceHolder, int, int, int)
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        surfaceReady = true;
        Log.i(TAG, "surfaceChanged()");

        this.previewWidth = width;
        this.previewHeight = height;

        if (surfaceHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        configureAndStartPreview();
    }

    /* 判断相机预览是否可用 */
    final boolean isPreviewReady() {
        if (previewState == PREVIEW_STATE_READY && surfaceReady) {
            return true;
        }

        return false;
    }

    /**
     * 配置相机参数，设置预览的Callback，启动预览指令
     */
    final void configureAndStartPreview() {
        if (camera == null) {
            return;
        }

        if (!surfaceReady) {
            return;
        }

        // The state is reset before stopping, so any failure below leaves it not ready; exceptions
        // from stopPreview are printed and ignored.
        try {
            previewState = PREVIEW_STATE_INITIALIZED;
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int width = this.previewWidth;
        int height = this.previewHeight;

        Camera.Parameters parameters = camera.getParameters();

        List<Integer> supportedPictureFormats = parameters
                .getSupportedPictureFormats();
        if (supportedPictureFormats != null) {
            for (Integer pictureFormat : supportedPictureFormats) {
                Log.v(TAG, "supportedPictureFormat = " + pictureFormat);
            }
        }

        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        // A null result, which happens when the camera lists no sizes, falls back to 640x480.
        Camera.Size previewSize = getOptimalPreviewSize(parameters
                .getSupportedPreviewSizes(), width, height);

        if (previewSize != null) {
            Log.v(TAG, "preview size = " + previewSize.width + " "
                    + previewSize.height);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        } else {
            Log.w(TAG, "getOptimalPreviewSize result size is null.");
            parameters.setPreviewSize(640, 480);
        }

        Camera.Size pictureSize = getOptimalPictureSize(parameters.getSupportedPictureSizes());

        Log.v(TAG, "picture size = " + pictureSize.width + " "
                + pictureSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        // A rejected parameter set is only logged, and the preview still starts with the camera's
        // previous settings.
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            Log.e(TAG, "setParameter error");
            e.printStackTrace();
        }
        // start preview with new settings
        try {
            camera.setPreviewDisplay(surfaceHolder);
            // The one-shot callback is registered before startPreview, and the state becomes READY
            // only if every call in this block succeeds.
            camera.setOneShotPreviewCallback(previewCallback);
            Thread.sleep(50);
            camera.startPreview();
            previewState = PREVIEW_STATE_READY;
            Log.v(TAG, "startPreview success!");

        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Note that READY has the lower value, 0.
     */
    private final static int PREVIEW_STATE_INITIALIZED = 1;
    private final static int PREVIEW_STATE_READY = 0;

    /**
     * Applies the given parameters as they are, with no size selection and no surfaceReady check.
     * setParameters is inside the same try block, so if it fails the preview does not start and
     * the state stays INITIALIZED.
     */
    final void startPreview(Camera.Parameters parameters) {
        if (camera == null) {
            return;
        }

        try {
            previewState = PREVIEW_STATE_INITIALIZED;
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }



        // start preview with new settings
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.setParameters(parameters);
            camera.setOneShotPreviewCallback(previewCallback);
            camera.startPreview();
            previewState = PREVIEW_STATE_READY;


        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Uses three passes. First it looks for a size with the same aspect ratio and a width within
     * range, then a size in range regardless of ratio, then the size whose width plus height is
     * closest. Example for 1280x720: the ratio is 1.778 and the width range is 1066 to 1920.
     * 1280x720 matches with a height difference of 0 and beats 1920x1080, whose difference is 360.
     */
    private static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes,
                                                     int width, int height) {

        Log.i(TAG, "getOptimalPreviewSize(), " + width + " " + height);

        final double ASPECT_TOLERANCE = 0.1; // 计算最小差额，需要去掉长宽不需要的图像(其差值大于此值)
        double targetRatio = (double) width / height; // 目标分辨率的长宽比
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = height;

        // The first pass accepts widths equal to these bounds; the second pass uses <= and >= and
        // rejects them.
        int minWidth = (int)(width * 5.0 / 6.0);
        int maxWidth = (int)(width * (1.5));

        Log.i(TAG, "min width = " + minWidth + " & max width = " + maxWidth);

        // Try to find an size match aspect ratio and size
        // 首先找出角度相同和最大尺寸的预览尺寸
        for (Camera.Size size : sizes) {
            Log.i(TAG, "support preview size = width " + size.width + " & height " + size.height);
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (size.width < minWidth || size.width > maxWidth) {
                continue;
            }
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        // 如果没有找到，放松角度要去重新查找
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (size.width <= minWidth || size.width >= maxWidth) {
                    continue;
                }
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        // Cannot find the one match the size
        // 如果找不到 则找比较相近的
        if (optimalSize == null) {
            // The last resort minimises |size.width + size.height - (width + height)| over every
            // size.
            int minSizeDiff = Integer.MAX_VALUE;

            for (Camera.Size size : sizes) {
                int sizeDiff = Math.abs(size.width + size.height - targetHeight - width);
                if (sizeDiff < minSizeDiff) {
                    minSizeDiff = sizeDiff;
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }

    // 设置picture size
    private static Camera.Size getOptimalPictureSize(List<Camera.Size> sizes) {
        Log.i(TAG, "getOptimalPictureSize().");

        for (Camera.Size size : sizes) {
            Log.i(TAG, "support picture size = width " + size.width + " & height " + size.height);
        }

        Camera.Size optimalSize = null;

        // 从列表开头取连续的不低于最低pixel的picture size，保留其中最后一个
        for (Camera.Size size : sizes) {
            if (size.width * size.height < 3000000L) {
                break;
            }
            optimalSize = size;
        }

        // 如果没有找到，寻找第一个大于最低pixel的picture size
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (size.width * size.height > 3000000L) {
                    optimalSize = size;
                    break;
                }
            }
        }

        // 仍没有找到时，选择像素最大的picture size
        if (optimalSize == null) {

            long maxPixels = 0;

            for (Camera.Size size : sizes) {
                if (size.width * size.height > maxPixels) {
                    optimalSize = size;
                    maxPixels = size.width * size.height;
                }
            }
        }

        return optimalSize;
    }
}
