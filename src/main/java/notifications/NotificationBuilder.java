/*
 * Wraps androidx NotificationCompat for the app. createChannel registers a channel on Android 8
 * and later, and create returns a Builder already holding title, small icon and text. Builder
 * forwards most setters to NotificationCompat.Builder at once, but keeps the summary and lines
 * until show or showTagged, where build picks the expanded style. Entry pairs a tag with an id, so
 * cancelTagged removes exactly what showTagged posted, while cancel and show use the id alone.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

/** Notifications of the app on androidx NotificationCompat: channel, icons, tap intent, show and cancel. */
public class NotificationBuilder {

    /** A notification that is found again by tag and id. */
    public static class Entry {
        final String tag;
        final int id;

        public Entry(String tag, long id) {
            this.tag = tag;
            // The long id is narrowed to its low 32 bits, so 4294967297L becomes 1 and can collide
            // with another entry's id.
            this.id = (int) id;
        }
    }

    public static class NotificationAction {
        final NotificationCompat.Action action;

        public NotificationAction(int iconRes, CharSequence title, PendingIntent intent) {
            action = new NotificationCompat.Action(iconRes, title, intent);
        }
    }

    /** Makes the channel (Android 8 and later; null before), named and described by nameRes. */
    public static NotificationChannel createChannel(Context context, String id, int nameRes) {
        // Callers get null here; the Builder constructor taking a NotificationChannel turns that
        // into an empty channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        NotificationChannel channel = new NotificationChannel(id, context.getString(nameRes),
                NotificationManager.IMPORTANCE_DEFAULT);
        // The description reuses the name string.
        channel.setDescription(context.getString(nameRes));
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return channel;
    }

    public static Builder create(Context context, int titleRes, int iconRes, String text, String channelId) {
        // The title is resolved from a resource, while the text is passed through as given.
        return new Builder(context, channelId).setTitle(context.getString(titleRes)).setSmallIcon(iconRes).setText(text);
    }

    public static void cancel(Context context, int id) {
        // Without a tag this only matches notifications posted by show, not those posted with a
        // tag by showTagged.
        NotificationManagerCompat.from(context).cancel(id);
    }

    public static void cancelTagged(Context context, Entry entry) {
        NotificationManagerCompat.from(context).cancel(entry.tag, entry.id);
    }

    public static class Builder {
        private final NotificationCompat.Builder builder;
        /**
         * Kept besides the content text because BigTextStyle needs it again at build time.
         */
        private CharSequence text;
        private CharSequence summary;
        private List<CharSequence> lines;

        public Builder(Context context, NotificationChannel channel) {
            this(context, channel == null ? "" : channel.getId());
        }

        public Builder(Context context, String channelId) {
            builder = new NotificationCompat.Builder(context, channelId);
        }

        public Builder setTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            builder.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public Builder setSmallIcon(int iconRes) {
            builder.setSmallIcon(iconRes);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setColor(int color) {
            builder.setColor(color);
            return this;
        }

        public Builder addAction(NotificationAction action) {
            builder.addAction(action.action);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setSummaryText(CharSequence summary) {
            this.summary = summary;
            return this;
        }

        /** Shown one per line when the notification is expanded; empty lines are left out. */
        public Builder setLines(List<CharSequence> lines) {
            this.lines = lines;
            return this;
        }

        /**
         * Lines take priority: with lines an InboxStyle is set, its summary possibly null; with
         * only a summary the text is shown as BigTextStyle; with neither no style is set. Each
         * show call applies the style again on the same shared builder.
         */
        private NotificationCompat.Builder build() {
            if (lines != null) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setSummaryText(summary);
                // TextUtils.isEmpty drops both null and empty lines, so a list of only empty lines
                // gives an inbox with no lines.
                for (CharSequence line : lines) if (!TextUtils.isEmpty(line)) style.addLine(line);
                builder.setStyle(style);
            } else if (summary != null) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text).setSummaryText(summary));
            }
            return builder;
        }

        public void show(Context context, int id) {
            // Posting with an id already shown replaces that notification instead of adding a
            // second one.
            NotificationManagerCompat.from(context).notify(id, build().build());
        }

        public void showTagged(Context context, Entry entry) {
            // The tag and id together identify the notification, so the same id under different
            // tags shows separate notifications.
            NotificationManagerCompat.from(context).notify(entry.tag, entry.id, build().build());
        }
    }
}
