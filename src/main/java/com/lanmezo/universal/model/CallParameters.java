/*
 * Mutable per-call state shared by reference through public fields. Session creates one per call
 * and sets only allowUsbCamera from the usecase, leaving everything else at its zero value.
 */
package com.lanmezo.universal.model;

import android.location.Location;
import android.net.Uri;

import com.lanmezo.universal.ar.ArConfig;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.ui.ShareType;

public class CallParameters {

	public Uri screenshareContentUri;

	public String screenshareWebUrl;
	public ShareType screenshareProducerMode;

	public VideoPlayer videoPlayer;
	public boolean videoStopPending;
	public boolean restartVideoAfterPicture;

	public boolean isSharePromptDisplayed;
	public boolean isShareViewFinderDisplayed;
	public boolean isShareVideoGalleryDisplayed;
	public boolean isSharePictureGalleryDisplayed;
	public boolean hasRequestedHangup;
	/**
	 * Defaults to true, but Session overwrites it with the usecase's verdict when it builds the
	 * parameters.
	 */
	public boolean allowUsbCamera = true;

	public boolean isPendingScreencastRequest;
	public boolean isPendingLocationRequest;
	public Location lastLocation;
	public Proposition pendingProposition;

	public boolean showCollimator;
	public ArConfig ar;

	/**
	 * Playback state: the source, a seek position and a pause flag.
	 */
	public static class VideoPlayer {
		public Uri uri;
		public int seek;
		public boolean paused;
	}

}
