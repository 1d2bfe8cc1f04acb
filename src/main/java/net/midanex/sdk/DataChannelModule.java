package net.midanex.sdk;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.internal.ExceptionFactory;
import net.midanex.sdk.internal.platform.DeviceUtils;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

/**
 * This module represents the data channel interface to send data (mostly
 * in form of {@link String}s) to certain other participant(s). Out of band
 * messages only require a registered user, in band messages require an
 * active call.
 */
public class DataChannelModule
{

    /**
     * Represent the maximum length of a data channel message.
     */
    public static final int                 MAX_SIZE_DATA_CHANNEL = 1536;

    /**
     * For logging, using context
     */
    private static final Logger             log                   =
      Logger.get( Logger.Internal.DATA_CHANNEL );

    /**
     * The empty byte array.
     */
    private final static byte[] EMPTY_ARRAY = new byte[0];

    /**
     * The reference to the root Rtcc instance for global state check.
     */
    private final Rtcc           rtcc;

    /**
     * Receives every send and ack once the checks pass; the shipped JNI implementation only queues
     * the native call on one background thread.
     */
    private final DataChannelModule.Native nativeInterface;


    /**
     * Creates a new instance of this class.
     */
    DataChannelModule( Rtcc rtcc, Native nativeInterface )
    {
        // No null check is made here, so a null rtcc fails later on the first send or incoming
        // event rather than at construction.
        this.rtcc = rtcc;
        this.nativeInterface    = nativeInterface;
    }

    /**
     * Returns the RTCC associated with this DataChannelModule.
     *
     * @return {@link #rtcc}
     */
    public Rtcc rtcc()
    {
        return rtcc;
    }

    /**
     * Posts the out of band data received by JNI on the event bus.
     *
     * @param id      the identifier the sender gave the message
     * @param uid     the uid of the sender
     * @param payload the received data
     */
    synchronized void handleOutBand( int id, String uid, byte[] payload )
    {
        // Called from the native layer; synchronized so the three handlers post one event at a
        // time on the bus, in the order they arrive.
        rtcc.bus.post(new DataChannelOutOfBandEvent(this, id, uid, payload));
    }

    /**
     * Posts the in band data received by JNI on the event bus.
     *
     * @param payload the received data
     */
    synchronized void handleInBand( byte[] payload )
    {
        rtcc.bus.post(new DataChannelInBandEvent(this, payload));
    }

    /**
     * Posts the data channel acknowledgments received by JNI on the event bus.
     *
     * @param id   the identifier of the acknowledged message
     * @param flag the response code of the acknowledgment
     * @param uid  the uid of the user who acknowledged
     */
    synchronized void handleAck( int id, int flag, String uid )
    {
        rtcc.bus.post(new DataChannelAckEvent(this, id, flag, uid));
    }

    /**
     * Sends a message via data channel to one single other {@link User}
     * identified by its uid.
     *
     * @param payload     the message payload to send
     * @param requestId   custom identifier to match a potential acknowledgment of this message
     * @param receiverUid the receiver of this message
     * @return <tt>true</tt> if the message was successfully queued for send
     * @throws IllegalArgumentException if the payload type or length is invalid
     *                                  or if the receiver uid is invalid
     */
    public boolean send( Object payload, int requestId, String receiverUid )
    {
        // Guarded so payloadToString, which builds a new String from byte arrays, runs only when
        // debug logging is on.
        if( log.d() )
        {
            log.d( "send(payload=%s, id=%d, uid=%s)",
                   payloadToString( payload ), requestId, receiverUid );
        }

        // The null check has to come before the type check, since isValidMessageType returns false
        // for null and would otherwise turn it into an IllegalArgumentException.
        if( payload == null )
        {
            throw ExceptionFactory.nullPointer( "[payload] must not be null" );
        }
        // String and byte[] pass; any other type is refused here, so payloadToByteArray never
        // returns its empty fallback on this path.
        if( !isValidMessageType( payload ) )
        {
            throw ExceptionFactory.illegalArgument( "[payload] " +
                                                    "type must be String or String[]" );
        }
        // The limit applies to the encoded bytes, not to characters: a 1000-character String of
        // two-byte characters becomes 2000 bytes and is rejected.
        byte[] payloadBytes = payloadToByteArray( payload );

        // Exactly 1536 bytes is accepted, and an empty payload of 0 bytes is accepted too.
        if( payloadBytes.length > MAX_SIZE_DATA_CHANNEL )
        {
            throw ExceptionFactory.illegalArgument( String.format(
              Locale.US,
              "[payload] length must " +
              "be in range [0 - %d] but is [%d]",
              MAX_SIZE_DATA_CHANNEL,
              payloadBytes.length ) );
        }
        // The argument checks come before the state checks, so a bad uid throws even when not
        // connected, while state problems only return false.
        if( receiverUid == null )
        {
            throw ExceptionFactory.nullPointer( "[uid] must not be null" );
        }
        else if( !Input.UID.isValid( receiverUid ) )
        {
            throw ExceptionFactory.illegalArgument(
              String.format( "[uid] must be [%s] but is [%s]",
                             Input.UID, receiverUid ) );
        }

        // Out of band sending needs a connected Rtcc and a registered user, but no call.
        if( !Preconditions.checkRtccStatus(
          log, rtcc, Rtcc.Status.CONNECTED ) )
        {
            return false;
        }
        if( !Preconditions.checkUserStatus(
          log, rtcc.user(), User.Status.REGISTERED ) )
        {
            return false;
        }

        // True means the message was queued, not delivered; with the JNI implementation this is
        // always true once the checks pass.
        return nativeInterface.send( payloadBytes, requestId, receiverUid );
    }

    /**
     * Sends a message via data channel to one or more other {@link User}s
     * identified by their uids. Invalid uids are filtered out.
     *
     * @param payload      the message payload to send
     * @param requestId    custom identifier to match a potential acknowledgment of
     *                     this message
     * @param receiverUids the receivers of this message
     * @return <tt>true</tt> if the message was successfully queued for send
     * @throws IllegalArgumentException if the payload type or length is invalid
     *                                  or if no receiver uid is valid
     */
    public boolean send( Object payload, int requestId, String... receiverUids )
    {
        // receiverUids may be null here; Arrays.toString prints "null" for it rather than
        // throwing.
        if( log.d() )
        {
            log.d( "send(payload=%s, id=%d, uids=%s)",
                   payloadToString( payload ), requestId,
                   Arrays.toString( receiverUids ) );
        }

        if( payload == null )
        {
            throw ExceptionFactory.nullPointer( "[payload] must not be null" );
        }
        if( !isValidMessageType( payload ) )
        {
            throw ExceptionFactory.illegalArgument( "[payload] type " +
                                                    "must be String or String[]" );
        }
        byte[] payloadBytes = payloadToByteArray( payload );
        if( payloadBytes.length > MAX_SIZE_DATA_CHANNEL )
        {
            throw ExceptionFactory.illegalArgument( String.format(
              Locale.US,
              "[payload] length must " +
              "be in range [0 - %d] but is [%d]",
              MAX_SIZE_DATA_CHANNEL,
              payloadBytes.length ) );
        }
        // Both a null array and a zero-length array throw a NullPointerException-style error, not
        // IllegalArgumentException.
        if( Utils.isVarargsNullOrEmpty( receiverUids ) )
        {
            throw ExceptionFactory.nullPointer(
              "[uids] must not be null nor empty" );
        }
        else
        {
            // The filtered array replaces the caller's, so only uids that pass the filter reach
            // the native layer; if none pass, the call throws.
            receiverUids =
              DeviceUtils.filterValidUids( receiverUids, log );
            if( receiverUids == null || receiverUids.length == 0 )
            {
                throw ExceptionFactory.illegalArgument(
                  "[uids] must contain at least one valid uid" );
            }
        }

        if( !Preconditions.checkRtccStatus(
          log, rtcc, Rtcc.Status.CONNECTED ) )
        {
            return false;
        }
        if( !Preconditions.checkUserStatus(
          log, rtcc.user(), User.Status.REGISTERED ) )
        {
            return false;
        }

        // Same queued-only meaning as the single-uid send.
        return nativeInterface.send( payloadBytes, requestId,
                                     receiverUids );
    }

    /**
     * Sends a message via data channel to everyone in an established
     * {@link Call}.
     *
     * @param payload the message payload to send
     * @return <tt>true</tt> if the message was successfully queued for send
     * @throws IllegalArgumentException if the payload type or length is invalid
     */
    public boolean sendInBand( Object payload )
    {
        if( log.d() )
        {
            log.d( "sendInBand(payload=%s)", payloadToString( payload ) );
        }

        if( payload == null )
        {
            throw ExceptionFactory.nullPointer( "[payload] must not be null" );
        }
        if( !isValidMessageType( payload ) )
        {
            throw ExceptionFactory.illegalArgument( "[payload] " +
                                                    "type must be String or String[]" );
        }
        byte[] payloadBytes = payloadToByteArray( payload );
        if( payloadBytes.length > MAX_SIZE_DATA_CHANNEL )
        {
            throw ExceptionFactory.illegalArgument( String.format(
              Locale.US,
              "[payload] length must " +
              "be in range [0 - %d] but is [%d]",
              MAX_SIZE_DATA_CHANNEL,
              payloadBytes.length ) );
        }

        // In band sending needs a connected Rtcc and an active call, but no registered-user check
        // is made.
        if( !Preconditions.checkRtccStatus(
          log, rtcc, Rtcc.Status.CONNECTED ) )
        {
            return false;
        }
        // The call is fetched before checkCallExists runs; checkCallStatus below must not be
        // reached when no call exists.
        Call call = rtcc.call().get();
        if( !Preconditions.checkCallExists( log, rtcc ) )
        {
            return false;
        }
        if( !Preconditions.checkCallStatus( log, call, Call.Status.ACTIVE ) )
        {
            return false;
        }

        // Always true with the JNI implementation, as the native call runs later on the executor
        // thread.
        return nativeInterface.sendInBand( payloadBytes );
    }

    /**
     * Acknowledges a received data channel message to its sender.
     *
     * @param senderUid the UID of the sender
     * @param requestId an identifier for the originating data channel message to
     *                  match with
     * @param response  a custom response code in range [0 - 255]
     * @return <tt>true</tt> the acknowledge message was successfully queued for send
     * @throws IllegalArgumentException if the <tt>response</tt> is out
     *                                  of range [0 - 255] or the uid is invalid
     */
    public boolean ack( String senderUid, int requestId,
                        int response )
    {
        if( log.d() )
        {
            log.d( "ack(uid=%s, id=%d, flag=%d)", senderUid, requestId,
                   response );
        }

        if( senderUid == null )
        {
            throw ExceptionFactory.nullPointer( "[uid] must not be null" );
        }
        else if( !Input.UID.isValid( senderUid ) )
        {
            throw ExceptionFactory.illegalArgument(
              String.format( "[uid] must be [%s] but is [%s]",
                             Input.UID, senderUid ) );
        }
        // Response must fit in one unsigned byte: 0 and 255 pass, while 256 and -1 throw.
        if( response > 255 || response < 0 )
        {
            throw ExceptionFactory.illegalArgument(
              String.format( Locale.ENGLISH, "[flag] must be " +
                                             "in range [0 - 255] but is " +
                                             "[%d]", response ) );
        }
        if( !Preconditions.checkRtccStatus(
          log, rtcc, Rtcc.Status.CONNECTED ) )
        {
            return false;
        }
        if( !Preconditions.checkUserStatus(
          log, rtcc.user(), User.Status.REGISTERED ) )
        {
            return false;
        }

        // The uid and response are passed on unchanged after the range check.
        return nativeInterface.ack( senderUid, requestId,
                                    response );
    }

    /**
     * Tests if the given message <tt>Object</tt> payload has a valid type.
     * Valid are {@link String} and <tt>byte[]</tt>.
     *
     * @param payload the payload to check
     * @return <tt>true</tt> if payload type is {@link String} or <tt>byte[]</tt>,
     * otherwise <tt>false</tt>
     */
    private static boolean isValidMessageType( Object payload )
    {
        // Note that byte[] is accepted, while the error messages elsewhere say "String or
        // String[]".
        return payload instanceof String || payload instanceof byte[];
    }

    /**
     * Returns a <tt>byte[]</tt> representation of the message object
     * payload. If the given payload is of type <tt>byte[]</tt>, it is getting
     * returned. If the given payload is of type {@link String}, it
     * will be converted into a <tt>byte[]</tt> by calling
     * {@link String#getBytes()}. Any other payload gives an empty array.
     *
     * @param payload the payload to get as byte[]
     * @return the payload as byte[]
     */
     static byte[] payloadToByteArray( Object payload )
    {
        // byte[] payloads are passed on as the same array, not a copy, so changing the array after
        // send can alter what the background thread transmits.
        byte[] msgBytes;
        if( payload instanceof String )
        {
            // Uses the platform default charset, so the byte length checked against
            // MAX_SIZE_DATA_CHANNEL depends on that encoding.
            msgBytes = ( (String)payload ).getBytes();
        }
        else if( payload instanceof byte[] )
        {
            msgBytes = (byte[])payload;
        }
        else
        {
            // Reached only for types other than String and byte[]; the public send methods reject
            // those before calling this.
            msgBytes = EMPTY_ARRAY;
        }
        return msgBytes;
    }

     /**
      * Used only for debug log text; bytes are decoded with the default charset, and null stays
      * null.
      */
     static String payloadToString( Object payload )
     {
         if( payload == null )
         {
             return null;
         }
         else if( payload instanceof byte[] )
         {
             return new String( (byte[])payload );
         }
         else
         {
             return String.valueOf( payload );
         }
     }

     /**
      * Boundary to the native layer, so the module's checks can run without JNI.
      */
     interface Native
     {
          boolean send( byte[] payloadBytes, int requestId, String receiverUid );

          boolean send( byte[] payloadBytes, int requestId, String[] receiverUids );

          boolean sendInBand( byte[] payloadBytes );

          boolean ack( String senderUid, int requestId, int response );

         /**
          * Default implementation: each call is queued on one single-thread executor, so native
          * sends and acks run one at a time in submit order.
          */
         DataChannelModule.Native JNI = new Native()
         {
             // The executor is static for the interface and never shut down, so its thread lives
             // for the life of the process.
             private final ExecutorService executorService = Executors.newSingleThreadExecutor();

             @Override
             public boolean send( final byte[] payload, final int requestId, final String uid )
             {
                 executorService.execute( new Runnable()
                 {
                     @Override
                     public void run()
                     {
                         Jni.nDataChannelSendOutOfBand( payload, requestId, uid );
                     }
                 } );
                 // Returns true as soon as the task is queued; the native return value is
                 // discarded.
                 return true;
             }

             @Override
             public boolean send( final byte[] payloadBytes, final int requestId,
                                  final String[] receiverUids )
             {
                 executorService.execute( new Runnable()
                 {
                     @Override
                     public void run()
                     {
                         // The filtered uid array is captured here and used after this method
                         // returns.
                         Jni.nDataChannelSendOutOfBandMulti( payloadBytes, requestId, receiverUids );
                     }
                 } );
                 return true;
             }

             @Override
             public boolean sendInBand( final byte[] payloadBytes )
             {
                 executorService.execute( new Runnable()
                 {
                     @Override
                     public void run()
                     {
                         Jni.nDataChannelSendInBand( payloadBytes );
                     }
                 } );
                 return true;
             }

             @Override
             public boolean ack( final String senderUid, final int requestId,
                                 final int responseFlag )
             {
                 executorService.execute( new Runnable()
                 {
                     @Override
                     public void run()
                     {
                         Jni.nDataChannelAck( senderUid, requestId, responseFlag );
                     }
                 } );
                 // Like the send methods, a failed native ack is never reported back to the
                 // caller.
                 return true;

             }
         };

     }

}
