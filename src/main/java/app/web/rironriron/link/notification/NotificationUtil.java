/*
 * Builds, posts and cancels the app's status-bar notifications from two enums: NotificationEnum
 * supplies the notification id, title and text, and ChannelEnum supplies the channel id, name and
 * description. notify registers the channel on Android O and later, makes a tap open MainActivity
 * with its parent stack, and posts under the NotificationEnum id. A later notify or cancel with
 * the same constant therefore replaces or removes that notification. updateWarningNotification
 * chooses between notify and cancel from MainActivity's master switch.
 */
package app.web.rironriron.link.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.web.rironriron.link.MainActivity;
import app.web.rironriron.link.R;

public class NotificationUtil {
    public enum NotificationEnum {
        BGROUND(1, "バックグラウンド動作中", "ここをタップするとアプリが開きます"),
        WARNING(2, "誤発信防止機能が無効です", "ここをタップするとアプリが開きます"),
        UPDATE(3, "アプリを更新しました", "ここをタップして設定を確認して下さい");

        /**
         * Passed to NotificationManager as the notification id, so each constant needs a distinct
         * value; posting the same constant again replaces the earlier notification.
         */
        public final int id;
        public final String title, text;

        NotificationEnum(int id, String title, String text) {
            this.id =id;
            this.title = title;
            this.text = text;
        }
    }

    public enum ChannelEnum {
        BGROUND("BGROUND", "バックグラウンド動作", "バックグラウンドで動作中に通知が表示されます"),
        WARNING("WARNING", "誤発信防止の警告表示", "誤発信防止機能を無効にすると通知が表示されます"),
        UPDATE("UPDATE", "アプリ更新の完了通知", "再セットアップが必要な場合に通知が表示されます");

        /**
         * id is given both to NotificationChannel and to NotificationCompat.Builder, so the
         * builder always posts into the channel that notify has just created.
         */
        public final String id, name, description;

        ChannelEnum(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    /**
     * Cancels the warning when getMasterSwitch is true; otherwise posts it as ongoing, with
     * getMasterSwitchExpire as the absolute time at which it should disappear.
     */
    public static void updateWarningNotification(Context context){
        if(MainActivity.getMasterSwitch(context)){
            NotificationUtil.cancel(context, NotificationUtil.NotificationEnum.WARNING);
        }else{
            final long expireTime = MainActivity.getMasterSwitchExpire(context);
            NotificationUtil.notify(context, NotificationUtil.ChannelEnum.WARNING, NotificationUtil.NotificationEnum.WARNING, true, expireTime);
        }
    }

    public static void notify(Context context, ChannelEnum channelEnum,  NotificationEnum notificationEnum, boolean isOnGoing, long expireTime){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notifyIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(notifyIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification posted here shares one
        // PendingIntent, which all open MainActivity; FLAG_IMMUTABLE keeps the intent from being
        // altered by other apps.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Channels exist only from API 26; creating one with an id that already exists does not
        // add a second channel, so doing it on every call is fine.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(channelEnum.id, channelEnum.name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelEnum.description);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelEnum.id);
        builder.setContentTitle(notificationEnum.title);
        builder.setContentText(notificationEnum.text);
        builder.setSmallIcon(R.drawable.ic_notification);
        // Ongoing notifications cannot be swiped away; the others disappear once tapped.
        if(isOnGoing){
            builder.setOngoing(true);
        }else{
            builder.setAutoCancel(true);
        }
        // -1 and Long.MAX_VALUE mean no expiry; otherwise expireTime is an epoch time in
        // milliseconds and only the remaining time is passed, e.g. an expiry 60000 ms from now
        // removes the notification after one minute.
        if(expireTime != -1  && expireTime != Long.MAX_VALUE){
            builder.setTimeoutAfter(expireTime - System.currentTimeMillis());
        }
        builder.setContentIntent(pendingIntent);
        builder.setSilent(true);
        Notification notification = builder.build();

        notificationManager.notify(notificationEnum.id, notification);
    }

    public static void cancel(Context context, NotificationEnum notificationEnum){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationEnum.id);
    }
}
