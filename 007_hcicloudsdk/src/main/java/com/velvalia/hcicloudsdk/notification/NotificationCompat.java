/*
 * Builds an Android Notification through whichever implementation suits the running API level. A
 * static initializer picks one implementation when the class loads and stores it in impl. Callers
 * fill a Builder, whose constructor seeds a bare Notification, and an implementation's build
 * method reads the Builder's fields. The legacy path fills in and returns the Builder's own
 * Notification. The Honeycomb, Ice Cream Sandwich and Jelly Bean paths assemble a separate
 * Notification from the same fields.
 */
package com.velvalia.hcicloudsdk.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.velvalia.hcicloudsdk.push.NotificationCompat$Action;

import java.util.ArrayList;

/**
 * 按系统版本构建通知
 *
 */
public final class NotificationCompat {

    /**
     * Chosen once in the static block below and shared by every caller; nothing in this class
     * reassigns it afterwards.
     */
    static HttpRequest.NotificationImpl impl;

    // 按系统版本选择通知构建实现
    static {
        // The checks run from newest to oldest, so the first match is the highest level the device
        // supports. For example, API 15 fails the 16 test, passes the 14 test and gets
        // IceCreamNotificationImpl, while API 10 fails all three tests and gets the legacy
        // implementation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            impl = new JellyBeanNotificationImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            impl = new IceCreamNotificationImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            impl = new HoneycombNotificationImpl();
        } else {
            impl = new LegacyNotificationImpl();
        }
    }

    /**
     * Holds the settings that an implementation's build method reads. The fields are
     * package-private so the nested implementations can read them directly.
     */
    public static final class Builder {
        Context context;
        /**
         * Carries the icon, sound, lights, flags and other platform fields. The newer
         * implementations copy from it instead of returning it.
         */
        Notification notification;
        CharSequence contentTitle;
        CharSequence contentText;
        PendingIntent contentIntent;
        Bitmap largeIcon;
        int priority;
        /**
         * Each entry leads to one addAction call in the Jelly Bean path; the other implementations
         * do not read this list.
         */
        ArrayList<NotificationCompat$Action> actions = new ArrayList<NotificationCompat$Action>();

        public Builder(Context context) {
            this.notification = new Notification();
            this.notification.when = System.currentTimeMillis();
            // -1 equals Notification.STREAM_DEFAULT, so the sound uses the default stream unless
            // this is changed. The timestamp defaults to the construction time.
            this.notification.audioStreamType = -1;
            this.priority = 0;
            this.context = context;
        }

        /**
         * Sets or clears only the auto-cancel bit and leaves the other flags intact. For example,
         * flags 0x2 (ongoing) become 0x12 with true and go back to 0x2 with false. Returns this so
         * calls can be chained.
         */
        public Builder setAutoCancel(boolean b) {
            if (b) {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            } else {
                notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            }
            return this;
        }

    }

    static final class LegacyNotificationImpl implements HttpRequest.NotificationImpl {

        @Override
        public Notification build(Builder builder) {
            // Mutates and returns the Builder's own Notification, so two builds from one Builder
            // return the same object.
            final Notification notif = builder.notification;
            notif.setLatestEventInfo(builder.context, builder.contentTitle, builder.contentText,
                    builder.contentIntent);
            return notif;
        }

    }

    static final class HoneycombNotificationImpl implements HttpRequest.NotificationImpl {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public Notification build(Builder builder) {
            // The static block only instantiates this class on API 11 to 13, which these
            // Notification.Builder calls require. Flag bits are decoded back into boolean setters,
            // and FLAG_HIGH_PRIORITY drives the full-screen flag with no intent. Content info and
            // number are set to null and 0.
            final Notification n = new Notification.Builder(builder.context)
                    .setWhen(builder.notification.when)
                    .setSmallIcon(builder.notification.icon, builder.notification.iconLevel)
                    .setContent(builder.notification.contentView)
                    .setTicker(builder.notification.tickerText, null)
                    .setSound(builder.notification.sound, builder.notification.audioStreamType)
                    .setVibrate(builder.notification.vibrate)
                    .setLights(builder.notification.ledARGB, builder.notification.ledOnMS,
                            builder.notification.ledOffMS)
                    .setOngoing((builder.notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    .setOnlyAlertOnce((builder.notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                    .setAutoCancel((builder.notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    .setDefaults(builder.notification.defaults)
                    .setContentTitle(builder.contentTitle)
                    .setContentText(builder.contentText)
                    .setContentInfo(null)
                    .setContentIntent(builder.contentIntent)
                    .setDeleteIntent(builder.notification.deleteIntent)
                    .setFullScreenIntent(null,
                            (builder.notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                    .setLargeIcon(builder.largeIcon)
                    .setNumber(0)
                    .getNotification();
            return n;
        }
    }

    static final class IceCreamNotificationImpl implements HttpRequest.NotificationImpl {

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public Notification build(Builder builder) {
            // Copies the same fields as the Honeycomb path, plus setProgress(0, 0, false), which
            // shows no progress bar. The static block selects this class on API 14 and 15.
            final Notification n = new Notification.Builder(builder.context)
                    .setWhen(builder.notification.when)
                    .setSmallIcon(builder.notification.icon, builder.notification.iconLevel)
                    .setContent(builder.notification.contentView)
                    .setTicker(builder.notification.tickerText, null)
                    .setSound(builder.notification.sound, builder.notification.audioStreamType)
                    .setVibrate(builder.notification.vibrate)
                    .setLights(builder.notification.ledARGB, builder.notification.ledOnMS,
                            builder.notification.ledOffMS)
                    .setOngoing((builder.notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    .setOnlyAlertOnce((builder.notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                    .setAutoCancel((builder.notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    .setDefaults(builder.notification.defaults)
                    .setContentTitle(builder.contentTitle)
                    .setContentText(builder.contentText)
                    .setContentInfo(null)
                    .setContentIntent(builder.contentIntent)
                    .setDeleteIntent(builder.notification.deleteIntent)
                    .setFullScreenIntent(null,
                            (builder.notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                    .setLargeIcon(builder.largeIcon)
                    .setNumber(0)
                    .setProgress(0, 0, false)
                    .getNotification();
            return n;
        }
    }

    static final class JellyBeanNotificationImpl implements HttpRequest.NotificationImpl {

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public Notification build(Builder builder) {
            // Passes the Builder's Notification, title, text, content intent and large icon, with
            // null or 0 for every other argument.
            JellyBeanNotificationBuilder notif = new JellyBeanNotificationBuilder(
                    builder.context, builder.notification,
                    builder.contentTitle, builder.contentText, null, null, 0,
                    builder.contentIntent, null, builder.largeIcon, 0,
                    0, false, false, 0, null);
            // The loop variable is never read, hence the suppression. Each list entry adds one
            // action with the arguments 0, null and null.
            for (@SuppressWarnings("unused") NotificationCompat$Action action : builder.actions) {
                notif.addAction(0, null, null);
            }
            return notif.build();
        }

    }
}
