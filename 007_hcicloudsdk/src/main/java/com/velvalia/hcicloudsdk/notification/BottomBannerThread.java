/*
 * Shows a pushed image as a full-width overlay banner at the bottom of the screen. The run method
 * decodes the push's base64 image and asks the owner to remove any banner it is already showing.
 * It then inflates an asset layout, puts the bitmap in the tagged ImageView and adds the view to
 * the window manager. The owner's bannerView field holds the view so that removeBannerView can
 * take it down later. Tapping the banner opens the push URL, if there is one, and then removes the
 * banner.
 */
package com.velvalia.hcicloudsdk.notification;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velvalia.hcicloudsdk.notification.PushMessageResponse.PushInfo;

import java.io.IOException;

final class BottomBannerThread extends Thread {

	/** 推送的数据 */
	private PushMessageResponse.ResultData pushData;
	/** 所有者 */
	private final SimplePushClient owner;

	BottomBannerThread(SimplePushClient client, PushMessageResponse.ResultData resourceData) {
		this.owner = client;
		this.pushData = resourceData;
	}

	@Override
	public final void run() {
		
		final PushInfo pushInfo = pushData.getTimeInfo().getInfo();
		final String stream = pushInfo.getStream();
		
		// A missing or empty stream ends the run before any Looper or view is set up, so no banner
		// appears and any earlier banner stays.
		if (TextUtils.isEmpty(stream)) {
			Log.e(SimplePushClient.TAG, "bannarImageBase64Str is empty");
			return;
		}

		byte[] imageBytes = Base64.decode(stream, Base64.DEFAULT);
		final Bitmap bottomBannerBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

		// The calling thread needs a Looper to own the window view and deliver its clicks. When
		// run through the owner's executor, this is the executor's worker thread.
		Looper.prepare();
		// The old banner is removed first so that the new view can replace it in the owner's
		// single bannerView slot.
		owner.removeBannerView();

		LayoutInflater layoutInflater = (LayoutInflater) owner.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		XmlResourceParser parser = null;
		try {
			parser = owner.context.getAssets().openXmlResourceParser(
					"assets/com_velvalia_hcicloudsdk/bottom_banner_layout.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}

		owner.bannerView = layoutInflater.inflate(parser, null);
		ImageView imageView = (ImageView) owner.bannerView.findViewWithTag("bottom_banner_image_tag");
		imageView.setImageBitmap(bottomBannerBitmap);

		owner.bannerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = pushInfo.getUrl();
				if (!TextUtils.isEmpty(url)) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					owner.context.startActivity(intent);
				}

				owner.removeBannerView();
			}
		});

		WindowManager windowManager = (WindowManager) owner.context
				.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams layoutparams = new WindowManager.LayoutParams();
		// TYPE_PHONE is an overlay window type, which is why the owner checks SYSTEM_ALERT_WINDOW
		// before queuing this task.
		layoutparams.type = WindowManager.LayoutParams.TYPE_PHONE;
		layoutparams.format = PixelFormat.RGB_888;
		// 设置Window flag
		layoutparams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		// 设置悬浮窗口长宽数据
		layoutparams.gravity = Gravity.BOTTOM | Gravity.CENTER;
		layoutparams.x = windowManager.getDefaultDisplay().getWidth() / 2;
		layoutparams.y = 0;
		layoutparams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutparams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		windowManager.addView(owner.bannerView, layoutparams);

		// Blocks here processing the banner's events; no shown code quits this Looper.
		Looper.loop();
	}
}
