/*
 * Declares the static native entry points of the SDK, one Java signature per call into the native
 * layer and none with a Java body. Every entry point except nConvertBGR2RGB is package-private, so
 * only classes in net.midanex.sdk reach the native layer through it. The code shown uses it in two
 * ways: DataChannelModule.Native.JNI runs the data channel calls as tasks on a single-thread
 * executor, and the frame fetcher threads poll the two frame getters in a loop.
 */
package net.midanex.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Represents the static interface to the native layer.
 */
public class Jni
{
    static native void nSetNetworkInfo( String networkType, String carrier );

    static native void nCreateMeetingPoint( int type, String title, String location,
                                            int startTime, int endTime );

    static native void nUpdateMeetingPoint( String mpid, String title,
                                            String location, int startTime, int endTime );

    static native void nGetMeetingPoint( String mpid );

    static native void nDeleteMeetingPoint( String mpid );

    static native void nSetOssData( String packageName, String hap );

    static native void nAuthenticateInternal( String appid, String token,
                                              int platform, int instanceId );

    static native void nAuthenticateSixDigits( String appid, String pin, String suffix,
                                               int platform, int instanceId );

    static native void nAuthenticateExternal( String appid, String uid, String suffix,
                                              int platform, int instanceId );

    static native void nConnect( Rtcc instance, int mode,
                                 int network,
                                 int cpu );

    static native void nDisconnect();

    static native void nBrutalDisconnect();

    static native void nDisconnectEnd();

    static native boolean nCreateCallMirroring();

    static native boolean nCreateCall( String uid );

    static native boolean nCreateCallHost( String mpid );

    static native boolean nCreateCallAttendee( String mpid );

    static native boolean nCreateCallSixDigits( String pin );

    static native boolean nCreateCallExternal( String uid );

    static native void nSetDisplayName( String displayName );

    static native void nSendCallControl( int action, int callId );

    static native void nSendConfControl( int action );

    static native void nSendParticipantControl( int action, int pid );

    static native void nStartAudio( int frequency, int frameLength );

     static native void nStopAudio();

    static native void nMutePlaying( boolean yes );

    static native void nMuteRecording( boolean yes );

    static native void nPassiveStreamsOnly( boolean yes );

    static native void nStartRecording( String path, int mode );

    static native boolean nSetEncodingParameters( int sendVideo, int recvVideo, int sendAudio,
                                                 int recvAudio,
                                                 int recvShare, int recvData );

    static native boolean nSetVideoEncodingParameters( int maxWidth, int maxHeight, int maxFps );

    static native boolean nSetAudioEncodingParameters( int mode, int sampleSize );

    static native boolean nSetDeadPartyTimeout( int deadPartyTimeout );

    /**
     * Varargs here and in the roster calls arrive as one String[] argument, so a call with no uids
     * passes a zero-length array, not null.
     */
    static native boolean nPresenceGet( String... uids );

    static native boolean nPresenceGetRoster();

    static native boolean nRosterAdd( String... uids );

    static native boolean nRosterRemove( String... uids );

    static native boolean nRosterClear();

    static native boolean nPresenceSet( int status );

    /**
     * Called from an executor task in DataChannelModule.Native.JNI, which discards this result and
     * reports true once the task is queued; payloads sent through DataChannelModule are already
     * checked to be at most 1536 bytes.
     */
    static native boolean nDataChannelSendOutOfBand( byte[] bytes, int requestId, String uid );

    /**
     * DataChannelModule's multi-receiver send passes its uid array straight into this varargs
     * parameter after DeviceUtils.filterValidUids has left at least one uid.
     */
    static native boolean nDataChannelSendOutOfBandMulti( byte[] bytes, int requestId, String... uids );

    static native boolean nDataChannelSendInBand( byte[] bytes );

    /**
     * Through DataChannelModule.ack the response flag arrives here only after being checked to lie
     * in 0 to 255.
     */
    static native boolean nDataChannelAck( String senderUid, int requestId, int responseFlag );

    static native boolean nSendShareByteArray( byte[] pixels, int width, int height, int stride,
                                               int rotation, int format );

    static native boolean nSendShareByteBuffer( ByteBuffer pixels, int width, int height, int stride,
                                                int rotation, int format );

    static native boolean nSendShareBitmap( Bitmap bitmap, int stride,
                                            int rotation, int format );

    static native boolean nSendVideoByteArray( byte[] pixels, int width, int height, int stride,
                                               int rotation, int format );

    static native boolean nSendVideoByteBuffer( ByteBuffer pixels, int width, int height, int stride,
                                                int rotation, int format );

    static native boolean nSendVideoBitmap( Bitmap bitmap, int stride,
                                            int rotation, int format );

    static native void nSendSharePointer( float x, float y, int flag );

    static native long nGetNetworkLatency();

    static native void nControlMeetingPoint( String mpid, int control, String uid );

    static native void nGoToForeground();

    static native void nGoToBackground();

    static native boolean nAcdRequest( long mask, long value );

    static native boolean nAcdCancel();

    static native void nSetLoggerLevel( int level );

    /**
     * Polled by VideoFrameFetcherThread with its own five-entry cache; a null return makes that
     * thread sleep 50 ms before calling again.
     */
    static native Frame nCallGetVideoFrame(FrameCache frameCache);

    /**
     * Polled by ScreenshareFrameFetcherThread with the one-entry screenshare cache, with null
     * handled the same way as for video.
     */
    static native Frame nCallGetShareFrame(FrameCache frameCache);

    /**
     *
     * @param bitmap Bitmap to be converted
     * @return if it was a success
     */
    public static native boolean nConvertBGR2RGB( Bitmap bitmap );

    static native String nGetSid();

    static native String nGetRealtimePlatformName();

    static native void nSetStartupDetails( String androidVersion, String deviceName, String appVersion );

    static native void nSetMirrorMode( boolean mirrorMode );

    static native ByteBuffer nDumpStats();

    static native Call.StatsHistory nDumpStatsHistory();

    static native Call.QualityIndicator nGetCallQualityIndicator();

    /**
     * Returns void and takes a caller-supplied Call.Stats, unlike the stats calls above that
     * return an object.
     */
    static native void nGetCallStats( Call.Stats stats );
}
