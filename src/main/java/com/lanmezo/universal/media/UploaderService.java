/*
 * Uploads queued media one item at a time from a foreground Android service. onCreate promotes the
 * service with the uploading notification, copies Universal.media().uploads() into pendingMedia
 * and posts bootstrap to the UI handler. trigger takes the next item, doParse runs a
 * ParseMediaTask, and the on* callbacks drop any result whose media is not the current one; the
 * others record the outcome, post a MediaUploadEvent on the Rtcc bus and call trigger again. When
 * the iterator runs out, summary notifications are shown and the service stops itself. Missing
 * network, an active scenario or a call being created stop it early.
 */
package com.lanmezo.universal.media;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.helpers.NotificationTextHelper;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.internal.ui.UniversalChannel;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.util.UiUtils;
import com.lanmezo.universal.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;

public class UploaderService extends Service {

    /**
     * Snapshot of the queue, walked by iterator; its size and indexOf give the "n/total" subtitle,
     * and onParseFail shrinks it through iterator.remove.
     */
    private final List<Media> pendingMedia = new ArrayList<>();
    /**
     * Filled by onUploadSuccess and onUploadFailure only, for the end-of-run summaries; items
     * moved aside by onParseFail or onUploadError are in neither list.
     */
    private final List<Media> succeededMedia = new ArrayList<>();
    private final List<Media> failedMedia = new ArrayList<>();

    /**
     * Set only by bootstrap when the network is up and cleared by interrupt; trigger does nothing
     * while it is false.
     */
    private boolean isRunning;
    private Iterator<Media> iterator;
    /**
     * Item currently being parsed or uploaded; null means idle. Every callback compares identity
     * against it, so clearing it makes late callbacks for that item be dismissed.
     */
    private Media media;
    private ParseMediaTask parserTask;

    /**
     * Restarts this service with a plain intent; the notification id is the request code, so each
     * notification using it gets its own PendingIntent.
     */
    private static PendingIntent retryPendingIntent(Context context, int requestCode) {
        return PendingIntent.getService(context.getApplicationContext(), requestCode,
                new Intent(context.getApplicationContext(), UploaderService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void start(Context context) {
        final Intent intent = new Intent(context, UploaderService.class);
        // A service started with startForegroundService must call startForeground soon after,
        // which onCreate does before any other work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, UploaderService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the started form is supported; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with Universal.unregister in onDestroy.
        Universal.register(this);
        // Prepare notifications
        UniversalChannel.MEDIA_UPLOADER.createChannel(this);
        final android.app.Notification uploadingNotification = Notification.UPLOADING.builder(this).build();
        // Runs before anything else in onCreate, meeting the foreground requirement set up by
        // start on Android O and above.
        startForeground(Notification.UPLOADING.id(), uploadingNotification);
        // Clears untagged result notifications left by an earlier run.
        Notification.NO_CONNECTIVITY.cancel(this);
        Notification.FAILED_UPLOADS.cancel(this);
        Notification.SUCCEEDED_UPLOADS.cancel(this);
        // Prepare uploads
        List<Media> mediaList = Universal.media().uploads();
        pendingMedia.addAll(mediaList);
        // Created once; pendingMedia is changed afterwards only through this iterator's remove, so
        // iteration stays valid.
        iterator = pendingMedia.iterator();
        // Defers bootstrap until after onCreate has returned, so stopSelf in the no-network case
        // is not called from inside onCreate.
        Universal.uiHandler().post(new Runnable() {
            @Override
            public void run() {
                bootstrap();
            }
        });
    }

    private void bootstrap() {
        if (!Utils.isNetworkAvailable(this)) {
            // The no-connectivity notification carries the retry intent, so tapping it starts the
            // service again.
            Notification.NO_CONNECTIVITY.notify(this, Notification.NO_CONNECTIVITY.builder(this).build());
            interrupt(true);
        } else {
            isRunning = true;
            trigger();
        }
    }

    /**
     * Only ACTIVE stops the uploads and the service; other scenario statuses are ignored.
     */
    @Event
    public void onScenarioStatusEvent(Scenario.StatusEvent event) {
        switch (event.status()) {
            case ACTIVE:
                interrupt(true);
                return;
        }
    }

    @Event
    public void onCallStatusEvent(StatusEvent event) {
        switch (event.status()) {
            // A call being created stops the uploads and the service; other call statuses are
            // ignored.
            case CREATING:
                interrupt(true);
                return;
        }
    }

    /**
     * cancel on UPLOADING calls stopForeground(true) rather than the notification manager.
     * Clearing media makes pending parse or upload callbacks for the current item fail their
     * identity check; an upload already handed to UploaderClient is not touched here.
     */
    private void interrupt(boolean killTask) {
        // Remove notification
        Notification.UPLOADING.cancel(this);
        // Remove running uploads
        isRunning = false;
        media = null;
        // Cancel parser
        if (parserTask != null) {
            parserTask.cancel(true);
            parserTask = null;
        }
        // Stop the service
        if (killTask) {
            // onDestroy passes false, because the service is already being destroyed there.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Universal.unregister(this);
        interrupt(false);
        super.onDestroy();
    }

    /**
     * Advances the queue only when running and idle, so at most one item is in flight. Example
     * with three items: the first call sets media to item 1 and shows "1/3"; onUploadSuccess
     * clears media and calls trigger, which picks item 2.
     */
    private synchronized void trigger() {
        if (!isRunning || media != null) {
            return;
        }
        if (!iterator.hasNext()) {
            // All media processed
            notifySucceededUploads();
            notifyFailedUploads();
            interrupt(true);
        } else {
            media = iterator.next();
            notifyPendingMedia(media);
            doParse();
        }
    }

    private void doParse() {
        // Kept in parserTask so interrupt can cancel it.
        parserTask = new ParseMediaTask(this, media);
        parserTask.execute();
    }

    /**
     * Leaves media set until the upload reports back, which keeps trigger idle. The callback is
     * given this.media, so its later onUpload* call passes the identity check.
     */
    void onParseSuccess(Media media, ParseMediaTask.Result result) {
        if (this.media != media) {
            // Dismiss
            return;
        }
        parserTask = null;
        Rtcc.instance().bus().post(new MediaUploadEvent(media, result.metadata,
                MediaUploadEvent.Status.UPLOADING));
        UploaderClient.upload(new Upload.Request(result.metadata, result.base64),
                new UploaderClient.UploaderCallback(this, this.media, result.metadata));
    }

    /**
     * Unlike the other outcomes it neither clears media nor calls trigger, so the queue does not
     * advance; result may be null.
     */
    void onParseCancel(Media media, ParseMediaTask.Result result) {
        if (this.media != media) {
            // Dismiss
            return;
        }
        parserTask = null;
        Rtcc.instance().bus().post(new MediaUploadEvent(media, result != null ? result.metadata : null,
                MediaUploadEvent.Status.CANCELLED));
    }

    /**
     * Corrupted input is reported, taken out of the queue and moved aside; the next item starts at
     * once without waiting for the background move. Example: with three items and item 1 corrupt,
     * item 2 is shown as "1/2".
     */
    void onParseFail(final Media media) {
        if (this.media != media) {
            // Dismiss
            return;
        }
        notifyCorruptedMedia(media);
        // Valid because the last next() call in trigger returned this same media.
        iterator.remove();
        parserTask = null;
        this.media = null;
        final Context context = getApplicationContext();
        // Rename and FAILURE event run on AsyncTask's shared executor, off this thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                media.renameTo(MediaStorage.getFailureDirectory(context));
                Rtcc.instance().bus().post(new MediaUploadEvent(media, null, MediaUploadEvent.Status.FAILURE));
            }
        });
        trigger();
    }

    void onUploadSuccess(Media media, Metadata metadata) {
        if (this.media != media) {
            // Dismiss
            return;
        }
        // Counted for the success summary before media is cleared.
        succeededMedia.add(this.media);
        this.media = null;
        Rtcc.instance().bus().post(new MediaUploadEvent(media, metadata,
                MediaUploadEvent.Status.SUCCESS));
        trigger();
    }

    /**
     * The file is not moved, unlike onUploadError; the item is counted in the failure summary and
     * reported as RESCHEDULED.
     */
    void onUploadFailure(Media media, Metadata metadata) {
        if (this.media != media) {
            // Dismiss
            return;
        }
        failedMedia.add(this.media);
        this.media = null;
        Rtcc.instance().bus().post(new MediaUploadEvent(media, metadata,
                MediaUploadEvent.Status.RESCHEDULED));
        trigger();
    }

    /**
     * Like onParseFail the file goes to the failure directory, but the item stays in pendingMedia
     * and is counted in neither summary.
     */
    void onUploadError(final Media media, final Metadata metadata) {
        if (this.media != media) {
            // Dismiss
            return;
        }
        this.media = null;
        final Context context = getApplicationContext();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                media.renameTo(MediaStorage.getFailureDirectory(context));
                Rtcc.instance().bus().post(new MediaUploadEvent(media, metadata,
                        MediaUploadEvent.Status.FAILURE));
            }
        });
        trigger();
    }

    private void notifyPendingMedia(Media media) {
        final File image = media.image();
        // 64dp in pixels, e.g. 192 px at density 3.0, used as the thumbnail width and height.
        final int thumbSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                64, getResources().getDisplayMetrics()));
        // The UPLOADING builder is shared, so each item's icon and text replace the previous
        // item's on that same builder.
        final NotificationCompat.Builder builder = Notification.UPLOADING.builder(this)
                .setLargeIcon(UiUtils.extractThumbnail(image, thumbSize, thumbSize))
                .setContentText(image.getName() + " \u2022 "
                        + Utils.bytes2size(image.length()));
        // Position is 1-based, e.g. the second of five items shows "2/5".
        NotificationTextHelper.setSubtext(builder, (pendingMedia.indexOf(media) + 1) + "/"
                + pendingMedia.size());
        Notification.UPLOADING.notify(this, builder.build());
    }

    private void notifyCorruptedMedia(Media media) {
        final android.app.Notification notification = Notification.CORRUPTED_UPLOAD.builder(this)
                .setContentText(media.image().getName())
                .build();
        // The file name is the tag, so corrupted files with different names each keep their own
        // notification, while the same name replaces it.
        Notification.CORRUPTED_UPLOAD.notify(this, media.image().getName(), notification);
    }

    private void notifySucceededUploads() {
        // No notification when nothing succeeded.
        if (succeededMedia.isEmpty()) {
            return;
        }
        final NotificationCompat.Builder builder = Notification.SUCCEEDED_UPLOADS.builder(this);
        // Subtitle is count and total size, e.g. two items of 1000 and 500 bytes give "2 • " plus
        // bytes2size(1500).
        NotificationTextHelper.setSubtext(builder, succeededMedia.size() + " \u2022 "
                + Utils.bytes2size(getTotalLength(succeededMedia)));
        Notification.SUCCEEDED_UPLOADS.notify(this, builder.build());
    }

    private void notifyFailedUploads() {
        if (failedMedia.isEmpty()) {
            return;
        }
        final NotificationCompat.Builder builder = Notification.FAILED_UPLOADS.builder(this);
        NotificationTextHelper.setSubtext(builder, failedMedia.size() + " \u2022 "
                + Utils.bytes2size(getTotalLength(failedMedia)));
        Notification.FAILED_UPLOADS.notify(this, builder.build());
    }

    /**
     * Sums into a long, starting from 0 for an empty list.
     */
    private static long getTotalLength(List<Media> mediaList) {
        long length = 0L;
        for (Media item : mediaList) {
            length += item.lengthInBytes();
        }
        return length;
    }

    /**
     * Each constant fixes a notification id and its builder; the base notify and cancel use that
     * id untagged, and the tagged overloads pair it with a string.
     */
    private enum Notification {
        UPLOADING(R.id.universal_media_uploader_uploading_notification_id) {
            // Cached in the enum constant, so it is built once per process and the same instance
            // is reused and mutated by later service instances.
            private NotificationCompat.Builder builder;

            @Override
            public NotificationCompat.Builder builder(UploaderService service) {
                if (builder != null) {
                    return builder;
                }
                // Ongoing with indeterminate progress; only-alert-once keeps per-item updates
                // silent, and HIGH overrides root's DEFAULT priority.
                builder = root(service)
                        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_uploading_title))
                        .setProgress(0, 0, true)
                        .setSmallIcon(android.R.drawable.stat_sys_upload)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setOnlyAlertOnce(true);
                return builder;
            }

            @Override
            public void cancel(UploaderService service) {
                service.stopForeground(true);
            }
        },
        CORRUPTED_UPLOAD(R.id.universal_media_uploader_corrupted_notification_id) {
            @Override
            public NotificationCompat.Builder builder(UploaderService service) {
                return root(service)
                        .setCategory(NotificationCompat.CATEGORY_ERROR)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_corrupted_title))
                        .setSmallIcon(R.drawable.universal_ic_warning_white_24dp);
            }
        },
        /**
         * Base of the success summary; notifySucceededUploads adds the count and size subtitle.
         */
        SUCCEEDED_UPLOADS(R.id.universal_media_uploader_success_notification_id) {
            @Override
            public NotificationCompat.Builder builder(UploaderService service) {
                return root(service)
                        .setCategory(NotificationCompat.CATEGORY_STATUS)
                        .setSmallIcon(R.drawable.universal_ic_cloud_done_white_24dp)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_succeeded_title));
            }

            @Override
            public void notify(UploaderService service, android.app.Notification notification) {
                // This notification is unique
                super.notify(service, UUID.randomUUID().toString(), notification);
            }
        },
        FAILED_UPLOADS(R.id.universal_media_uploader_fail_notification_id) {
            @Override
            public NotificationCompat.Builder builder(UploaderService service) {
                return root(service)
                        .setCategory(NotificationCompat.CATEGORY_ERROR)
                        .setSmallIcon(R.drawable.universal_ic_warning_white_24dp)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_failed_title))
                        .setContentText(service.getText(R.string.universal_media_uploader_notification_failed_text))
                        .setContentIntent(retryPendingIntent(service, id()));
            }

            @Override
            public void notify(UploaderService service, android.app.Notification notification) {
                // This notification is unique
                super.notify(service, UUID.randomUUID().toString(), notification);
            }
        },
        NO_CONNECTIVITY(R.id.universal_media_uploader_no_connectivity_notification_id) {
            @Override
            public NotificationCompat.Builder builder(UploaderService service) {
                return root(service)
                        .setCategory(NotificationCompat.CATEGORY_ERROR)
                        .setSmallIcon(R.drawable.universal_ic_cloud_off_white_24dp)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_network_title))
                        .setContentText(service.getText(R.string.universal_media_uploader_notification_network_text))
                        .setContentIntent(retryPendingIntent(service, id()));
            }
        };

        private final int notificationId;

        Notification(int notificationId) {
            this.notificationId = notificationId;
        }

        int id() {
            return notificationId;
        }

        /**
         * Shared defaults: auto-cancel on tap and local-only, so the notification is not bridged
         * to other devices; subclasses override priority or auto-cancel where needed.
         */
        private static NotificationCompat.Builder root(UploaderService service) {
            return new NotificationCompat.Builder(service, UniversalChannel.MEDIA_UPLOADER.getChannelId(service))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setColor(ContextCompat.getColor(service, R.color.universal_colorNotification))
                    .setLargeIcon(UniversalNotification.getLargeIcon(service))
                    .setAutoCancel(true)
                    .setLocalOnly(true);
        }

        private static NotificationManager getNotificationManager(Context context) {
            return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        public void notify(UploaderService service, android.app.Notification notification) {
            getNotificationManager(service).notify(id(), notification);
        }

        /**
         * The tag and id together identify the notification, so the same id can be shown several
         * times under different tags.
         */
        public void notify(UploaderService service, String tag, android.app.Notification notification) {
            getNotificationManager(service).notify(tag, id(), notification);
        }

        public void cancel(UploaderService service) {
            getNotificationManager(service).cancel(id());
        }

        public void cancel(UploaderService service, String tag) {
            getNotificationManager(service).cancel(tag, id());
        }

        /**
         * Each constant supplies its own builder; UPLOADING returns a cached one, the others a new
         * builder per call.
         */
        public abstract NotificationCompat.Builder builder(UploaderService service);
    }
}
