package com.lanmezo.universal.internal.view;

/**
 * A preview source fed by a camera, the phone's own or a USB one.
 */
public interface CameraProducer extends VideoPreviewSource {
}
