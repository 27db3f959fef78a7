/*
 * Polls the client's pending pushes about every three seconds and shows each one whose scheduled
 * time has passed. It loops until the client's stopped flag is set. It holds the class-wide lock
 * that onTextMessage also takes when it appends to pushList. Each due date entry is shown once,
 * through notifyMessage or showBottomBanner depending on displayType, and is then removed.
 */
package com.velvalia.hcicloudsdk.notification;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.notification.DateCache.DateEntry;
import com.velvalia.hcicloudsdk.notification.PushMessageResponse.DateList;
import com.velvalia.hcicloudsdk.notification.PushMessageResponse.TimeInfo;

import java.util.ArrayList;
import java.util.Date;

final class PushDispatchThread extends Thread {
	
	private SimplePushClient owner;
	
	PushDispatchThread(SimplePushClient client) {
		this.owner = client;
	}
	
	@Override
	public final void run() {
		while (!owner.stopped) {
			synchronized(SimplePushClient.class) {
				for (int i = 0; i < owner.pushList.size(); i++) {
					DateCache cache = owner.pushList.get(i);
					ArrayList<DateEntry> dates = cache.getDates();
					for (int j = 0; j < dates.size(); j++) {
						DateEntry current = dates.get(j);
						if (current.getDate().before(new Date())) {
							PushMessageResponse source = cache.getSource();
							PushMessageResponse.ResultData data = source.getData();
							TimeInfo timeInfo = data.getTimeInfo();
							DateList strategy = timeInfo.getStrategy();
							int displayType = strategy.getDisplayType();
							if (displayType == 1) { // 通知消息
								owner.notifyMessage(data);
							} else if (displayType == 2) { // 底部横幅
								owner.showBottomBanner(data);
							} else {
								CloudLog.e(SimplePushClient.TAG, "未处理的displayType = " + displayType);
							}
							// Removing the entry and stepping j back stops the next entry, which
							// shifts down into index j, from being skipped. For example, two due
							// entries at 0 and 1 are both shown in a single pass.
							dates.remove(current);
							j--;
						}
					}
				}
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
