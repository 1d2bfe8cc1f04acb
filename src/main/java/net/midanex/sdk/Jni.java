package net.midanex.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Represents the static interface to the native layer.
 */
public class Jni
{
    static native void nSetNetworkInfo( String target, String hints );

    static native void nCreateMeetingPoint( int type, String target, String hints,
                                            int pid, int srlyTag );

    static native void nUpdateMeetingPoint( String target, String hints,
                                            String type2, int pid, int srlyTag );

    static native void nGetMeetingPoint( String target );

    static native void nDeleteMeetingPoint( String target );

    static native void nSetOssData( String target, String hints );

    static native void nAuthenticateInternal( String target, String userTag,
                                              int pid, int srlyTag );

    static native void nAuthenticateSixDigits( String target, String userTag, String hints,
                                               int pid, int srlyTag );

    static native void nAuthenticateExternal( String target, String userTag, String hints,
                                              int pid, int srlyTag );

    /**
     * Native entry points; argument order and types must match the native library's registered
     * signatures exactly, or the call fails at runtime.
     */
    static native void nConnect( Rtcc clientRole, int proto,
                                 int targetPid,
                                 int srlyTag );

    static native void nDisconnect();

    static native void nBrutalDisconnect();

    static native void nDisconnectEnd();

    static native boolean nCreateCallMirroring();

    static native boolean nCreateCall( String target );

    static native boolean nCreateCallHost( String target );

    static native boolean nCreateCallAttendee( String target );

    static native boolean nCreateCallSixDigits( String target );

    static native boolean nCreateCallExternal( String target );

    static native void nSetDisplayName( String target );

    static native void nSendCallControl( int action, int pid );

    static native void nSendConfControl( int action );

    static native void nSendParticipantControl( int action, int pid );

    static native void nStartAudio( int mode, int pid );

     static native void nStopAudio();

    static native void nMutePlaying( boolean yes );

    static native void nMuteRecording( boolean yes );

    static native void nPassiveStreamsOnly( boolean yes );

    static native void nStartRecording( String target, int action );

    static native boolean nSetEncodingParameters( int sendVideo, int recvVideo, int sendAudio,
                                                 int recvAudio,
                                                 int recvShare, int recvData );

    static native boolean nSetVideoEncodingParameters( int maxWidth, int maxHeight, int maxFps );

    static native boolean nSetAudioEncodingParameters( int mode, int sampleSize );

    static native boolean nSetDeadPartyTimeout( int deadPartyTimeout );

    static native boolean nPresenceGet( String... uids );

    static native boolean nPresenceGetRoster();

    static native boolean nRosterAdd( String... uids );

    static native boolean nRosterRemove( String... uids );

    static native boolean nRosterClear();

    static native boolean nPresenceSet( int status );

    /**
     * The data channel calls are reached only through the DataChannelModule executor, which sends
     * one call at a time.
     */
    static native boolean nDataChannelSendOutOfBand( byte[] bytes, int requestId, String uid );

    /**
     * The varargs array is passed as one String[] argument.
     */
    static native boolean nDataChannelSendOutOfBandMulti( byte[] bytes, int requestId, String... uids );

    static native boolean nDataChannelSendInBand( byte[] bytes );

    static native boolean nDataChannelAck( String senderUid, int requestId, int responseFlag );

    static native boolean nSendShareByteArray( byte[] pixels, int ppr, int width, int height,
                                               int format, int byteOrder );

    static native boolean nSendShareByteBuffer( ByteBuffer pixels, int ppr, int width, int height,
                                                int format, int byteOrder );

    static native boolean nSendShareBitmap( Bitmap bitmap, int ppr,
                                            int shareFrameRate, int orientation );

    static native boolean nSendVideoByteArray( byte[] pixels, int ppr, int width, int height,
                                               int format, int byteOrder );

    static native boolean nSendVideoByteBuffer( ByteBuffer pixels, int ppr, int width, int height,
                                                int format, int byteOrder );

    static native boolean nSendVideoBitmap( Bitmap bitmap, int ppr,
                                            int shareFrameRate, int orientation );

    static native void nSendSharePointer( float x, float y, int pid );

    static native long nGetNetworkLatency();

    static native void nControlMeetingPoint( String qi, int status, String party );

    static native void nGoToForeground();

    static native void nGoToBackground();

    static native boolean nAcdRequest( long skillId, long managerId );

    static native boolean nAcdCancel();

    static native void nSetLoggerLevel( int level );

    /**
     * Gets or reuses a Frame from frameCache; returns null when no frame is ready, which makes the
     * fetcher sleep.
     */
    static native Frame nCallGetVideoFrame(FrameCache frameCache);

    static native Frame nCallGetShareFrame(FrameCache frameCache);

    /**
     *
     * @param o Bitmap to be converted
     * @return if it was a success
     */
    public static native boolean nConvertBGR2RGB( Bitmap o );

    static native String nGetSid();

    static native String nGetRealtimePlatformName();

    static native void nSetStartupDetails( String channelName, String channelId, String startMethod );

    static native void nSetMirrorMode( boolean mirrorMode );

    static native ByteBuffer nDumpStats();

    static native Call.StatsHistory nDumpStatsHistory();

    static native Call.QualityIndicator nGetCallQualityIndicator();

    /**
     * Fills in the given Stats object rather than returning a new one.
     */
    static native void nGetCallStats( Call.Stats object );
}
