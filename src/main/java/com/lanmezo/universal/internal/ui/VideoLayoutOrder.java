/*
 * Keeps the consumer view, the thumbnail strip and the producer view of a FrameLayout in one of
 * two child orders. A FrameLayout draws later children on top. reorder compares the current order
 * with the one expected from whether local video is shown, and rearranges only on a mismatch.
 */
package com.lanmezo.universal.internal.ui;

import android.widget.FrameLayout;

import com.lanmezo.universal.internal.helpers.CallUtils;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.model.Session;

import net.midanex.sdk.Call;

public enum VideoLayoutOrder {
    CONSUMER_THUMBNAILS_PRODUCER,
    PRODUCER_THUMBNAILS_CONSUMER;

    /**
     * Moves the thumbnails, then the consumer, to the producer's old index, which flips the order
     * either way. From [P, T, C], the producer index is 0: [P, C], then [T, P, C], then [T, P],
     * then [C, T, P]. From [C, T, P], the index is 2: [C, P], then [C, P, T], then [P, T], then
     * [P, T, C].
     */
    public static void reorder(
            Session session,
            Call call,
            FrameLayout view,
            MyVideoConsumerView consumerView,
            MyVideoConsumerThumbnailContainer consumerThumbnails,
            MyVideoProducerWrapper producerView
    ) {
        VideoLayoutOrder currentOrder = currentOrder(view, consumerView, consumerThumbnails, producerView);
        VideoLayoutOrder expectedOrder = expectedOrder(session, call);

        if (currentOrder == expectedOrder) {
            return;
        }

        final int producerIndex = view.indexOfChild(producerView);

        view.removeView(consumerThumbnails);
        view.addView(consumerThumbnails, producerIndex);

        view.removeView(consumerView);
        view.addView(consumerView, producerIndex);
    }

    /**
     * Any order other than a strict consumer < thumbnails < producer, including a view missing
     * (index -1), counts as PRODUCER_THUMBNAILS_CONSUMER.
     */
    private static VideoLayoutOrder currentOrder(
            FrameLayout view,
            MyVideoConsumerView consumerView,
            MyVideoConsumerThumbnailContainer consumerThumbnails,
            MyVideoProducerWrapper producerView
    ) {
        final int consumerIndex = view.indexOfChild(consumerView);
        final int thumbnailIndex = view.indexOfChild(consumerThumbnails);
        final int producerIndex = view.indexOfChild(producerView);

        return consumerIndex < thumbnailIndex && thumbnailIndex < producerIndex ?
                CONSUMER_THUMBNAILS_PRODUCER :
                PRODUCER_THUMBNAILS_CONSUMER;
    }

    /**
     * With local video shown, the producer takes the lowest index, so it is drawn beneath the
     * thumbnails and the consumer.
     */
    private static VideoLayoutOrder expectedOrder(Session session, Call call) {
        return CallUtils.isLocalVideoShown(session, call) ?
                PRODUCER_THUMBNAILS_CONSUMER :
                CONSUMER_THUMBNAILS_PRODUCER;
    }
}
