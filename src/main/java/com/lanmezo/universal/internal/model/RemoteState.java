/*
 * Registers with a CallStep through attach and receives data-channel actions in
 * onForwardInbandDataChannel, which turns each action into flag changes that the getters expose. A
 * registered flag stops repeated attach or detach calls from registering or unregistering twice.
 * Location actions go to a GpsRequest that is created lazily and shared with getGpsRequest; detach
 * stops it. Share state is kept as the name of the last share action, so at most one of the share
 * queries is true at a time.
 */
package com.lanmezo.universal.internal.model;

import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.scenario.steps.CallStep;

import net.midanex.sdk.VideoModule;

// Mirrors the remote party's call state as reported over the in-band data channel
public class RemoteState implements CallStep.Delegate {
    
    public void attach(final CallStep step)
    {
        // A second attach is ignored, so the delegate is never registered twice with a step.
        if (registered) return;
        
        registered = true;
        
        step.register(this);
    }
    
    public void detach(final CallStep step)
    {
        if (!registered) return;

        registered = false;

        step.unregister(this);
        
        // The GPS request exists only after a location action or a getGpsRequest call, hence the
        // null check.
        if (null != gpsRequest) {
            gpsRequest.stop();
        }
    }

    /**
     * Button refreshes do not change any mirrored remote state, so nothing is done here.
     */
    @Override
    public void onRefreshCallButtons()
    {
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public boolean isFlashAvailable() {
        return flashAvailable;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public boolean isCameraPaused() {
        return cameraPaused;
    }

    public boolean isPlayerEnabled() { return playerEnabled; }
    public boolean isPlayerPaused()  { return playerPaused; }

    public VideoModule.CameraSource getCameraSource() {
        return cameraSource;
    }

    public void setCameraSource(final VideoModule.CameraSource source)
    {
        this.cameraSource = source;
    }
    
    public float getZoom()
    {
        return zoom;
    }

    public boolean isSharing() {
        // Comparing against the action's name gives false while no share action has arrived yet,
        // because lastShareAction is still null.
        return DataChannelAction.STARTED_SHARE.name().equals(lastShareAction);
    }

    public boolean isPictureSelected()
    {
        return DataChannelAction.SELECTED_PICTURE.name().equals(lastShareAction);
    }

    public boolean isPhotoSelected()
    {
        return DataChannelAction.SELECTED_PHOTO.name().equals(lastShareAction);
    }
    
    public boolean isScreencasting()
    {
        return DataChannelAction.STARTED_SCREENCAST.name().equals(lastShareAction);
    }
    
    /**
     * Lets local code mark a photo as selected without a remote message; isPhotoSelected then
     * returns true until the next share action.
     */
    public void selectPhoto()
    {
        lastShareAction = DataChannelAction.SELECTED_PHOTO.name();
    }
    
    public GpsRequest getGpsRequest()
    {
        if (null == gpsRequest) gpsRequest = new GpsRequest();
        
        return gpsRequest;
    }


    @Override
    public void onForwardInbandDataChannel(DataChannelAction action, String msg) {

        switch (action) {
            case STARTED_MUTE:
                muted = true;
                break;
            case STOPPED_MUTE:
                muted = false;
                break;
            case STARTED_LIGHT:
                // Turning the light on implies a torch is present, so availability is set as well.
                flashEnabled = flashAvailable = true;
                break;
            case STOPPED_LIGHT:
                flashEnabled = false;
                break;
            case TORCH_AVAILABLE:
                flashAvailable = true;
                break;
            case TORCH_UNAVAILABLE:
                // Losing the torch also switches the light off, so the light is never reported on
                // without a torch.
                flashEnabled = flashAvailable = false;
                break;
            case STARTED_CAMERA:
                // Camera and player are kept apart: starting the camera clears all player flags,
                // and STARTED_PLAYER below clears the camera flags.
                playerEnabled = playerPaused = cameraPaused = false;
                cameraEnabled = true;
                break;
            case STOPPED_CAMERA:
                // Stopping the camera also drops torch state and resets zoom, so a restarted
                // camera begins at zoom 0 without a torch until one is reported again.
                flashEnabled = flashAvailable = cameraEnabled = cameraPaused = false;
                zoom = 0.0F;
                break;
            case STARTED_HOLD:
                cameraPaused = true;
                break;
            case STOPPED_HOLD:
                cameraPaused = false;
                break;
            case STARTED_PLAYER:
                playerEnabled = true;
                playerPaused = false;
                cameraEnabled = cameraPaused = false;
                break;
            case STOPPED_PLAYER:
                playerEnabled = playerPaused = false;
                break;
            case PAUSED_PLAYER:
                playerPaused = true;
                break;
            case RESUMED_PLAYER:
                playerPaused = false;
                break;
            case SETTED_CAMERA_FRONT:
                cameraSource = VideoModule.CameraSource.FRONT;
                break;
            case SETTED_CAMERA_REAR:
                cameraSource = VideoModule.CameraSource.BACK;
                break;
            case ZOOMED_CAMERA:
                // The zoom payload must be exactly four characters, read as base-16; for example,
                // "0064" is 100 before ViewUtils converts it. Other lengths leave the zoom
                // unchanged.
                if((null != msg) && (4 == msg.length())) {
                    zoom = ViewUtils.intPercentToFloatPercent(Integer.valueOf(msg, 16));
                }
                break;
            // The four share actions store their name, and each one replaces the one before it.
            case STARTED_SHARE:
                lastShareAction = action.name();
                break;
            case SELECTED_PICTURE:
                lastShareAction = action.name();
                break;
            case SELECTED_PHOTO:
                lastShareAction = action.name();
                break;
            case STARTED_SCREENCAST:
                lastShareAction = action.name();
                break;
            default:
                // Actions that are not location actions fall through here and are ignored.
                if (GpsRequest.locationActions.contains(action)) {
                    if (null == gpsRequest) gpsRequest = new GpsRequest();
                    gpsRequest.onAction(action, msg);
                }
                break;
        }
    }

    @Override
    public String toString() {
        return "RemoteState{" +
                "isMuted=" + muted +
                ", isFlashAvailable=" + flashAvailable +
                ", isFlashEnabled=" + flashEnabled +
                ", isCameraEnabled=" + cameraEnabled +
                ", isCameraPaused=" + cameraPaused +
                ", isPlayerEnabled=" + playerEnabled +
                ", isPlayerPaused=" + playerPaused +
                ", cameraSource=" + cameraSource +
                ", lastShareAction=" + lastShareAction +
                '}';
    }

    private boolean muted;
    private boolean flashAvailable;
    private boolean flashEnabled;
    private boolean cameraEnabled;
    private boolean cameraPaused;
    private boolean playerEnabled;
    private boolean playerPaused;
    private VideoModule.CameraSource cameraSource;
    private float                   zoom;
    /**
     * Null until the first share action or selectPhoto call.
     */
    private String lastShareAction;
    private GpsRequest              gpsRequest;
    /**
     * Guards attach and detach so that each call to register is matched by at most one call to
     * unregister.
     */
    private boolean                 registered = false;
}
