/*
 * Models one "usecases" resource of a JSON:API payload. Moshi fills id and a nested Attributes
 * object from the keys named in the @Json annotations, while from() builds the same shape out of a
 * legacy Configuration, converting its numeric flags and strings through the nested backport
 * helpers. The public methods read through attributes, often picking the agent, guest or attendee
 * settings by the role held in a Config. Toolbar buttons are stored as Bar entries with positions;
 * buttons() sorts one bar by position, maps each entry to a CallButton and caches the resulting
 * array per role. MultipleFormatsMultipartyAdapter lets the multiparty key hold either an object
 * or a boolean.
 */
package com.lanmezo.universal.agent;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lanmezo.universal.api.FallbackEnumField;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.api.Transient;
import com.lanmezo.universal.internal.model.ExportOptions;
import com.lanmezo.universal.internal.model.StreamInfo;
import com.lanmezo.universal.internal.usecase.Configuration;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.model.Config;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.ToJson;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Usecase implements JsonApi.Included {
  public static final String TYPE = "usecases";

  /** Cache of the parsed call buttons, per bar role. */
  @Transient private Map<Bar.Role, CallButton[]> bars = new HashMap<>();
  /**
   * Has length zero, so passing it to toArray makes the list allocate a fresh array of its own
   * size each time.
   */
  private static CallButton[] EMPTY_BAR = new CallButton[] {};

  @Json(name = "type")              private final String type = TYPE;
  @Json(name = "id")                final String id;
  /**
   * Every accessor below reads through this object, which comes either from JSON or from from().
   */
  @Json(name = "attributes")        Attributes attributes;

  Usecase(String id) {
    this.id = id;
  }

  @Override
  public String id() {
    return id;
  }

  /**
   * @return id as an integer, or -1 if it cannot be parsed
   */
  public int idInt() {
    int intId;
    try {
      // Any failure, including a null or non-numeric id, falls back to -1: "42" gives 42, "abc"
      // gives -1.
      intId = Integer.valueOf(id());
    } catch (Exception e) {
      intId = -1;
    }
    return intId;
  }

  public String name() {
    return attributes.name;
  }

  public SavePicture savePicture() {
    return attributes.savePicture;
  }

  public @Nullable Float ocrRatio() {
    return attributes.ocrCollimatorRatio;
  }
  public @Nullable Float ocrSafeArea() {
    return attributes.ocrSafeArea;
  }

  /**
   * These three fields and propositionTemplate are filled only by from().
   */
  public Configuration.Product product;
  public Configuration.Location location;
  public Configuration.Language language;
  public String hash() {
    return attributes.hashValue;
  }

  public StreamInfo propositionTemplate;


  public enum CallDistribution {
    @Json(name = "direct") DIRECT,
    @Json(name = "code")   CODE,
    @Json(name = "acd")    ACD,
  }

  public CallDistribution callDistribution() {
    return attributes.callDistribution;
  }

  public static class Recording {
    public enum Media {
      @Json(name = "audio")        AUDIO,
      @Json(name = "audio_video")  AUDIO_AND_VIDEO,
    }

    @Json(name = "name")         final String name;
    @Json(name = "autostart")    final boolean autoStart;
    @Json(name = "media")        final Media media;

    /**
     * Private, so instances come only from JSON or from backport().
     */
    private Recording(String name, boolean autoStart, Media media) {
      this.name = name;
      this.autoStart = autoStart;
      this.media = media;
    }


    /**
     * Maps legacy conference options to a Recording with an empty name: audioOnly true gives
     * AUDIO, false gives AUDIO_AND_VIDEO, and a null input gives null.
     */
    @Nullable
    public static Recording backport(Configuration.Usecase.ConferenceOptions conference) {
      if (conference == null) return null;
      return new Recording("", conference.recordingAutostart,
              conference.audioOnly ? Media.AUDIO : Media.AUDIO_AND_VIDEO);
    }

    public Media media() {
      return media;
    }

    public boolean autoStart() {
      return autoStart;
    }
  }

  public static class SavePicture {
    public enum Type {
      @Json(name = "png") PNG,
      @Json(name = "jpg") JPG,
    }

    enum Mode {
      @Json(name = "auto")    AUTO,
      @Json(name = "preview") PREVIEW,
    }

    public enum Media {
      @Json(name = "cloud") CLOUD,
      @Json(name = "local") LOCAL,
    }

    @Json(name = "name")   public String name;
    @FallbackEnumField("") @Json(name = "type")   public Type type;
    @Json(name = "mode")   public Mode mode;
    @Json(name = "media")  public Media media;

    public Type type() {
      return type;
    }

    public Media media() {
      return media;
    }

    /**
     * Mode is always AUTO; a storage or format value that matches no case leaves media or type
     * null, and a null input gives null.
     */
    @Nullable
    static SavePicture backport(ExportOptions o) {
      if (o == null) return null;
      final SavePicture sp = new SavePicture();
      sp.mode = Mode.AUTO;
      switch (o.storage)  {
        case LOCAL: sp.media = Media.LOCAL;
          break;
        case CLOUD: sp.media = Media.CLOUD;
          break;
      }

      switch (o.format)  {
        case PNG: sp.type = Type.PNG;
          break;
        case JPG: sp.type = Type.JPG;
          break;
      }

      return sp;
    }
  }

  public boolean isAllowed(Code.Media media) {
    // SMS, EMAIL and URL each read their own send or show flag; any other medium is refused.
    switch (media) {
      case SMS:
        return attributes.sendSms;
      case EMAIL:
        return attributes.sendEmail;
      case URL:
        return attributes.showUrl;
      default:
        return false;
    }
  }

  public boolean videoOutPointer(Config config) {
    // Reads the pointer flag of whichever User user() picks for the configured role.
    return user(config).pointer;
  }

  public boolean videoOutWhilePicture(Config config) {
    // The host never keeps video out while taking a picture; guests and attendees both follow the
    // agent's guest-video-while-take-picture flag, and a role that matches no case yields true.
    switch (config.role()) {
      case HOST:     return false;
      case GUEST:    return attributes.agent.guestVideoWhileTakePicture;
      case ATTENDEE: return attributes.agent.guestVideoWhileTakePicture;
    }
    return true;
  }
  
  public User user(Config config) {
    // Attendee settings live under multiparty, so ATTENDEE gets null when no multiparty object was
    // read or built; an unmatched role also gives null.
    switch (config.role()) {
      case HOST:     return attributes.agent;
      case GUEST:    return attributes.guest;
      case ATTENDEE: return attributes.multiparty != null ? attributes.multiparty.attendee : null;
      default:
        return null;
    }
  }

  public boolean isUsbCameraAllowed(Config config) {
    // Only guests are restricted, by the allowUsbCamera flag of the guest settings; every other
    // role may use a USB camera.
    switch (config.role()) {
      case GUEST: return attributes.guest.allowUsbCamera;
      case HOST:
      case ATTENDEE:
      default:
        return true;
    }
  }

  public @Nullable String partner() {
    // Looks up the customization named attendee_acd_external and gives null when it is absent.
    return findCustomization("attendee_acd_external");
  }

  private String findCustomization(String name) {
    // Returns the value of the first customization whose name equals the given one; an empty name
    // or a null list gives null.
    if (!TextUtils.isEmpty(name) && customizations != null) {
      //noinspection ForLoopReplaceableByForEach
      for (Iterator<Configuration.Customization> it = customizations.iterator(); it.hasNext();) {
        final Configuration.Customization c = it.next();
        if (name.equals(c.name)) return c.value;
      }
    }
    return null;
  }

  public ActiveSpeaker activeSpeaker() {
    return attributes.activeSpeaker;
  }

  public boolean pincodeAutoDelete() {
    return attributes.pincodeDeletedAuto;
  }

  public boolean isReferenceRequired() {
    return attributes.referenceRequired;
  }

  public @Nullable Code.Media defaultMedia() {
    // CODE has no Code.Media counterpart, so it yields null just like an unset default.
    if (attributes.defaultMedia == null) return null;
    switch (attributes.defaultMedia) {
      case SMS:   return Code.Media.SMS;
      case EMAIL: return Code.Media.EMAIL;
      case URL:   return Code.Media.URL;
    }
    return null;
  }

  public Guest guest() {
    return attributes.guest;
  }
  public Agent agent() {
    return attributes.agent;
  }

  public Recording recording() {
    return attributes.recording;
  }

  public boolean isMobile() {
    return attributes.mobile;
  }

  public @Nullable Bar[] bars() {
    return attributes.bars;
  }

  public CallButton[] buttons(final Bar.Role role) {
    // A null cache is replaced before use.
    if (bars == null) bars = new HashMap<>();
    // Once a role is cached, the same array is returned on every call, so later changes to
    // attributes are not seen for that role.
    if (bars.containsKey(role)) return bars.get(role);

    final List<CallButton> cbs = new ArrayList<>(parseBars(role));
    // For the LOCAL bar, an agent with chat enabled gets MESSAGES placed before all configured
    // buttons.
    if (role == Bar.Role.LOCAL && attributes.agent.chatAsBoolean)
      cbs.add(0, CallButton.MESSAGES);
    final CallButton[] cba = cbs.toArray(EMPTY_BAR);
    bars.put(role, cba);
    return cba;
  }

  private List<CallButton> parseBars(final Bar.Role role) {
    // A missing or empty bar list yields no buttons.
    final Bar[] bars = bars();
    if(bars == null || bars.length == 0) return Collections.emptyList();

    // Only the first non-null bar with the requested role is used; later bars with the same role
    // are ignored.
    for (int i = 0; i < bars.length; ++i){
      final Bar bar = bars[i];
      if (bar != null && bar.role == role) return parseBar(bar);
    }
    return Collections.emptyList();
  }

  private List<CallButton> parseBar(Bar bar) {
    // A bar without a buttons array gives an empty list.
    if (bar.buttons == null) return Collections.emptyList();
    List<Bar.Button> btns = Arrays.asList(bar.buttons);
    // Arrays.asList is backed by bar.buttons, so this sort reorders that array in place; the sort
    // is stable, so equal positions keep their order. Positions 3, 1, 2 come out as 1, 2, 3.
    Collections.sort(btns);
    final List<CallButton> cbs = new ArrayList<>(btns.size());
    //noinspection ForLoopReplaceableByForEach
    for (Iterator<Bar.Button> it = btns.iterator(); it.hasNext(); ) {
      final Bar.Button btn = it.next();
      // Each stored role string is turned back into a CallButton by CallButton.parse, in sorted
      // order.
      cbs.add(CallButton.parse(btn.role));
    }
    return cbs;
  }

  public static class Bar {
    public enum Role {
      @Json(name = "guest")    GUEST,
      @Json(name = "mobile")   MOBILE,
      @Json(name = "local")    LOCAL,
      @Json(name = "remote")   REMOTE,
      @Json(name = "attendee") ATTENDEE,
    }

    @Json(name = "role")      public Role role;
    @Json(name = "buttons")   public Button[] buttons;

    public static class Button implements Comparable<Button> {
      public Button(String role) {
        position = 0;
        this.role = role;
      }

      public Button(String role, int position) {
        this.position = position;
        this.role = role;
      }

      @Json(name = "role")      public final String role;
      @Json(name = "position")  public final int position;

      @Override
      public int compareTo(Button button) {
        // Orders by ascending position; comparing rather than subtracting avoids int overflow for
        // positions far apart.
        return intCompare(position, button.position);
      }
      private static int intCompare(int l, int r) {
        return l < r ? -1 : (l == r ? 0 : 1);
      }
    }
  }

  public enum VideoCapture {
    @Json(name = "front") FRONT,
    @Json(name = "rear")  REAR;

    @Deprecated
    public static VideoCapture backport(String capture) {
      // An unknown string yields null; from() calls this only after checking the string is not
      // null.
      switch (capture) {
        case "rear":  return REAR;
        case "front": return FRONT;
      }
      return null;
    }
  }

  public enum VideoProfile {
    @Json(name = "md") MD,
    @Json(name = "sd") SD;

    @Deprecated
    public static VideoProfile backport(String profile) {
      // An unknown string yields null; from() calls this only after checking the string is not
      // null.
      switch (profile) {
        case "md": return MD;
        case "sd": return SD;
      }
      return null;
    }
  }

  /**
   * Mirrors the JSON attributes object; fields without an accessor in this class are still read
   * from JSON.
   */
  static class Attributes {
    @Json(name = "name")                   String name;
    @Json(name = "hash-value")             String hashValue;
    @Json(name = "is-default")             boolean isDefault;
    @FallbackEnumField("") @Json(name = "active-speaker") ActiveSpeaker activeSpeaker;
    @Json(name = "appointment")            boolean appointment;
    @Json(name = "mobile")                 boolean mobile;
    @Json(name = "mode-default")           DefaultMode defaultMode;
    @Json(name = "call-distribution")      CallDistribution callDistribution;

    @Json(name = "reference-required")     boolean referenceRequired;

    @Json(name = "media-default")          DefaultMedia defaultMedia;
    @Json(name = "sms-country-default")    String smsCountryDefault;
    @Json(name = "send-sms")               boolean sendSms;
    @Json(name = "send-email")             boolean sendEmail;
    @Json(name = "send-pincode")           boolean sendPincode;
    @Json(name = "show-url")               boolean showUrl;

    @Json(name = "pincode-deleted-auto")   boolean pincodeDeletedAuto;
    /**
     * The qualifier routes this field through MultipleFormatsMultipartyAdapter, so a boolean value
     * leaves multiparty null.
     */
    @MultipartyBoolean
    @Json(name = "multiparty")             Multiparty multiparty;
    @Json(name = "recording")              Recording recording;
    @Json(name = "save-picture")           SavePicture savePicture;
    @Json(name = "ocr-collimator-ratio")   Float ocrCollimatorRatio;
    @Json(name = "ocr-safe-area")          Float ocrSafeArea;
    @Json(name = "agent")                  Agent agent;
    @Json(name = "guest")                  Guest guest;
    @Json(name = "bars")                   Bar[] bars;
  }

  public enum PickupMode {
    @Json(name = "auto")                    AUTO,
    @Json(name = "confirm")                 CONFIRM,
  }

  public enum ActiveSpeaker {
    @Json(name = "host")    HOST,
    @Json(name = "guest")   GUEST,
  }

  public enum DefaultMedia {
    @Json(name = "code")    CODE,
    @Json(name = "sms")     SMS,
    @Json(name = "email")   EMAIL,
    @Json(name = "url")     URL,
  }

  public enum DefaultMode {
    @Json(name = "code")        CODE,
    @Json(name = "appointment") APPOINTMENT,
  }

  public static abstract class User {
    /** @see Usecase#videoOutPointer(Config) */
    @Json(name = "pointer")      boolean pointer;

    @Json(name = "camera")       public boolean camera;
    @Json(name = "muted")        public boolean muted;
    /**
     * Transient, so consent never comes from JSON; from() sets it only for the guest, from the
     * configuration's guest consent.
     */
    @Transient public com.lanmezo.universal.consent.Consent consent;

    @Json(name = "video-capture")
    @FallbackEnumField("")
    public VideoCapture videoCapture;

    @Json(name = "video-profile")
    @FallbackEnumField("")
    public VideoProfile videoProfile;

    @Json(name = "survey")       Survey survey;
    public Survey survey() {
      return survey;
    }
    public abstract Chat chat();
  }

  public static class Agent extends User {
    @Json(name = "pickup-mode")            PickupMode pickupMode;
    @Json(name = "guest-video-while-take-picture") boolean guestVideoWhileTakePicture;
    @Json(name = "chat")                   boolean chatAsBoolean;
    @Json(name = "guest-take-picture-menu") boolean guestTakePictureMenu;
    @Transient @Json(name = "_chat")                 private Chat chat;

    @Override
    public Chat chat() {
      // Chat settings for the agent come only from the boolean chat key: when it is false there is
      // no Chat, and when it is true a default one with quickbar on and a message overlay timeout
      // of 10 is created once and then reused.
      if (!chatAsBoolean) return null;
      if (chat == null) {
        chat = new Chat();
        chat.quickbar = true;
        chat.messageOverlayTimeout = 10;
      }
      return chat;
    }
  }

  public static class Guest extends User {
    /**
     * Starts true and is excluded from JSON, so only from() can change it, by copying the
     * configuration value.
     */
    @Transient boolean allowUsbCamera = true;
    @Json(name = "chat")                   Chat chat;

    @Override
    public Chat chat() {
      return chat;
    }
  }

  public static class Attendee extends User {
    @Override
    public Chat chat() {
      // Attendees never have chat settings.
      return null;
    }
  }

  public static class Chat {
    @Json(name = "message-overlay-timeout") int messageOverlayTimeout;
    @Json(name = "quickbar")                boolean quickbar;

    public int messageOverlayTimeout() {
      return messageOverlayTimeout;
    }

    public boolean quickbar() {
      return quickbar;
    }
  }

  public static class Survey {
    public Survey() {}
    public enum Mode {
      @Json(name = "manual") MANUAL,
      @Json(name = "auto")   AUTO,
      @Json(name = "none")   NONE,
    }
    @Json(name = "popup-label")    String title;
    @Json(name = "button-label")   String button;
    @Json(name = "url") String url;
    @Json(name = "mode") @FallbackEnumField("NONE") Mode mode;

    public Mode mode() {
      return mode;
    }
    public String url() {
      return url;
    }

    public String button() {
      return button;
    }

    public String title() {
      return title;
    }

    @Deprecated
    @Nullable
    public static Survey backport(com.lanmezo.universal.internal.model.Survey raw) {
      if (raw == null) return null;
      final Survey s = new Survey();
      // An immediate legacy survey becomes AUTO, any other becomes MANUAL; the url is taken from
      // the raw field.
      s.mode = raw.immediate ?
              Mode.AUTO :
              Mode.MANUAL;
      s.button = raw.button;
      s.title = raw.title;
      s.url = raw.raw;

      return s;
    }
  }
  
  @JsonQualifier
  @Retention(RetentionPolicy.RUNTIME)
  @interface MultipartyBoolean { }
  
  public static class Multiparty {
    @Json(name = "attendee") Attendee attendee;
  }

  /** Reads "multiparty" either as an object or as a boolean, which yields null. */
  public static final class MultipleFormatsMultipartyAdapter {
    @MultipartyBoolean
    @FromJson
    Multiparty fromJson(JsonReader reader, JsonAdapter<Multiparty> delegate) throws IOException {
      // A boolean, true or false alike, is consumed so the reader moves past the value, and
      // multiparty is treated as absent.
      if (reader.peek() == JsonReader.Token.BOOLEAN) {
        reader.nextBoolean();
        return null;
      }
      return delegate.fromJson(reader);
    }

    @ToJson
    void toJson(JsonWriter writer,
                @MultipartyBoolean Multiparty multiparty,
                JsonAdapter<Multiparty> delegate) throws IOException {
      // Writing always goes through the delegate, never as a boolean.
      delegate.toJson(writer, multiparty);
    }
  }

  /**
   * Set only by from() and searched by findCustomization().
   */
  public List<Configuration.Customization> customizations;
  /**
   * Builds a Usecase from a legacy Configuration and, as a side effect, pushes the ACD mask and
   * value and any provider settings into the given Config. It throws NullPointerException when
   * configuration.usecase is null and reads its guest and agent entries unconditionally, while the
   * attendee entry is optional.
   */
  public static Usecase from(Configuration configuration, Config config) {
    if (configuration.usecase == null) throw new NullPointerException();
    Attributes attrs = new Attributes();
    Usecase u = new Usecase(String.valueOf(configuration.usecase.id));
    u.attributes = attrs;

    attrs.hashValue = configuration.referenceId;
    config.acdMask(configuration.getOnlineFlags());
    config.acdValue(configuration.getOnlineFlagsWithLocation());

    // Provider settings are copied only when a provider exists; otherwise the Config keeps
    // whatever values it already had.
    Configuration.Provider p = configuration.provider;
    if (p != null) {
      config.appId(p.appId);
      config.hap(p.path);
      config.reportChatContent(p.reportChatContent);
      config.deadPartyTimeout(p.deadPartyTimeout);
    }

    u.product = configuration.product;
    u.location = configuration.location;
    u.language = configuration.language;
    u.attributes.mobile = configuration.usecase.isMobileAgent;
    u.propositionTemplate = configuration.usecase.proposition;
    u.attributes.recording = Recording.backport(configuration.usecase.conference);

    attrs.ocrCollimatorRatio = configuration.usecase.collimatorRatio;
    attrs.ocrSafeArea = configuration.usecase.safeArea;
    if (configuration.usecase.savePicture != null) {
      attrs.savePicture = SavePicture.backport(configuration.usecase.savePicture);
    }
    // Mode 0 maps to ACD, 2 to CODE, and every other value, for example 1, to DIRECT.
    switch (configuration.usecase.mode) {
      case 0:  attrs.callDistribution = CallDistribution.ACD; break;
      case 2:  attrs.callDistribution = CallDistribution.CODE; break;
      default: attrs.callDistribution = CallDistribution.DIRECT;
    }

    Guest guest = new Guest();
    attrs.guest = guest;
    if (configuration.usecase.guestConsent != null) {
      attrs.guest.consent = configuration.usecase.guestConsent;
    }
    if (configuration.usecase.guest.videoProfile != null) {
      guest.videoProfile = VideoProfile.backport(configuration.usecase.guest.videoProfile);
    }
    if (configuration.usecase.guest.videoOut!= null) {
      guest.videoCapture = VideoCapture.backport(configuration.usecase.guest.videoOut);
    }

    // Legacy flags use 0 for false and 1 for true; any other value leaves the field at its
    // default, false.
    switch (configuration.usecase.guest.videoOutStartup) {
      case 0: guest.camera = false; break;
      case 1: guest.camera = true;  break;
    }
    switch (configuration.usecase.guest.videoPointerOut) {
      case 0: guest.pointer = false; break;
      case 1: guest.pointer = true;  break;
    }
    {
      switch (configuration.usecase.guest.mute) {
        case 0: guest.muted = false; break;
        case 1: guest.muted = true;  break;
      }
    }
    // The guest always gets a Chat built from the legacy overlay timeout and quick-action values,
    // unlike the agent, whose chat() depends on the chat boolean.
    guest.chat = new Chat();
    guest.chat.messageOverlayTimeout = configuration.usecase.guest.chatMessageOverlayTimeout;
    guest.chat.quickbar = configuration.usecase.guest.chatQuickActions;

    guest.allowUsbCamera = configuration.usecase.guest.allowUsbCamera;

    if (configuration.usecase.guest.survey != null) {
      guest.survey = Survey.backport(configuration.usecase.guest.survey);
    }

    // chatAsBoolean is not set here, so an agent built this way has no Chat and buttons() adds no
    // MESSAGES entry.
    Agent agent = new Agent();
    attrs.agent = agent;
    if (configuration.usecase.agent.videoProfile != null) {
      agent.videoProfile = VideoProfile.backport(configuration.usecase.agent.videoProfile);
    }
    if (configuration.usecase.agent.videoOut!= null) {
      agent.videoCapture = VideoCapture.backport(configuration.usecase.agent.videoOut);
    }
    {
      switch (configuration.usecase.agent.videoOutStartup) {
        case 0: agent.camera = false; break;
        case 1: agent.camera = true;  break;
      }
    }
    {
      switch (configuration.usecase.agent.videoPointerOut) {
        case 0: agent.pointer = false; break;
        case 1: agent.pointer = true;  break;
      }
    }
    {
      switch (configuration.usecase.agent.mute) {
        case 0: agent.muted = false; break;
        case 1: agent.muted = true;  break;
      }
    }

    switch (configuration.usecase.agent.videoOutWhilePicture) {
      case 0: agent.guestVideoWhileTakePicture = false; break;
      case 1: agent.guestVideoWhileTakePicture = true;  break;
    }
    if (configuration.usecase.agent.survey != null) {
      agent.survey = Survey.backport(configuration.usecase.agent.survey);
    }

    // Attendee settings, and with them the multiparty object, exist only when the configuration
    // has an attendee entry; attendees get no pointer flag here.
    if (configuration.usecase.attendee != null) {
      final Multiparty multiparty = new Multiparty();
      attrs.multiparty = multiparty;

      Attendee attendee = new Attendee();
      multiparty.attendee = attendee;
      if (configuration.usecase.attendee.videoProfile != null) {
        attendee.videoProfile = VideoProfile.backport(configuration.usecase.attendee.videoProfile);
      }
      if (configuration.usecase.attendee.videoOut!= null) {
        attendee.videoCapture = VideoCapture.backport(configuration.usecase.attendee.videoOut);
      }
      {
        switch (configuration.usecase.attendee.videoOutStartup) {
          case 0: attendee.camera = false; break;
          case 1: attendee.camera = true;  break;
        }
      }
      {
        switch (configuration.usecase.attendee.mute) {
          case 0: attendee.muted = false; break;
          case 1: attendee.muted = true;  break;
        }
      }
    }

    // The agent's local and remote lists and the guest's local list become the LOCAL, REMOTE and
    // MOBILE bars.
    CallButton[] agentLocal = CallButton.valuesOf(configuration.usecase.agent.buttonsLocal);
    CallButton[] agentRemote = CallButton.valuesOf(configuration.usecase.agent.buttonsRemote);

    CallButton[] guestMobile = CallButton.valuesOf(configuration.usecase.guest.buttonsLocal);
    // Without an attendee entry, the ATTENDEE bar is still created, with null buttons.
    CallButton[] attendeeMobile = configuration.usecase.attendee != null ? CallButton.valuesOf(configuration.usecase.attendee.buttonsLocal) : null;

    Bar local = createBar(agentLocal, Bar.Role.LOCAL);
    Bar remote = createBar(agentRemote, Bar.Role.REMOTE);
    Bar mobile = createBar(guestMobile, Bar.Role.MOBILE);
    Bar attendee = createBar(attendeeMobile, Bar.Role.ATTENDEE);

    // All four bars are always present, so parseBars finds LOCAL, REMOTE, MOBILE and ATTENDEE; no
    // GUEST bar is built.
    attrs.bars = new Bar[] { local, remote, mobile, attendee };

    u.customizations = configuration.customizations;
    return u;
  }

  /** Positions of the created buttons start at 1. */
  private static Bar createBar(CallButton[] buttons, Bar.Role role) {
    Bar bar = new Bar();
    bar.role = role;
    // A null button array leaves buttons null, which parseBar treats as a bar without buttons.
    if (buttons == null) return bar;
    bar.buttons = new Bar.Button[buttons.length];
    // The array index is evaluated before ++i runs, so slot i gets position i + 1: for buttons A
    // and B, index 0 holds A's key with position 1 and index 1 holds B's key with position 2.
    for (int i = 0; i < bar.buttons.length; bar.buttons[i] = new Bar.Button(buttons[i].key, ++i));
    return bar;
  }

  @Override public String type() {
    return TYPE;
  }

}
