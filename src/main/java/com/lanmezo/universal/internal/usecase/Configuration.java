/*
 * Turns one configuration JSON document into a set of nested objects with final fields that
 * describe a call setup. parse reads the root's "reference" object, whose fields name entries by
 * id in the root's arrays, and passes both objects to each nested type's parse method.
 * Usecase.parse resolves further ids from the matched use case, such as guest, agent, conference,
 * bars, buttons, save picture, proposition and consent, against the same root. Most sub-parsers
 * swallow JSON errors and yield null, so callers must expect null members; only malformed text, a
 * missing "reference" or its "id" makes parse throw. getOnlineFlags and getOnlineFlagsWithLocation
 * then pack the resolved product, location and language numbers into one flag value.
 */
package com.lanmezo.universal.internal.usecase;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.internal.model.ExportOptions;
import com.lanmezo.universal.internal.model.ExportOptions.ImageFormat;
import com.lanmezo.universal.internal.model.ExportOptions.StorageLocation;
import com.lanmezo.universal.internal.model.StreamInfo;
import com.lanmezo.universal.internal.model.Survey;
import com.lanmezo.universal.internal.helpers.CallUtils;
import com.lanmezo.universal.internal.view.CallButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Configuration {
    /**
     * Holds the path argument given to parse, not anything read from the JSON.
     */
    public final String key;
    /**
     * Raw text exactly as passed to parse, kept alongside the parsed members.
     */
    public final String json;
    /**
     * Read with getString; besides the reference object itself, this is the only reference field
     * whose absence makes parse throw.
     */
    public final String referenceId;
    /**
     * Each of these members may be null when its lookup failed, so every reader needs a null
     * check.
     */
    public final Usecase usecase;
    public final Provider provider;
    public final Product product;
    public final Location location;
    public final Language language;
    /**
     * Null when either the reference or the root lacks a customizations array; otherwise a list
     * that may be empty.
     */
    public final List<Customization> customizations;

    public static Configuration parse(String path, String json) throws Exception {
        // Malformed text or a missing reference object throws JSONException here, out of parse.
        JSONObject object = new JSONObject(json);
        JSONObject reference = object.getJSONObject("reference");
        String id = reference.getString("id");
        // None of these parsers modifies the two objects, so their order has no effect on the
        // result.
        Usecase usecase = Usecase.parse(object, reference);
        Provider provider = Provider.parse(object, reference);
        Product product = Product.parse(object, reference);
        Location location = Location.parse(object, reference);
        Language language = Language.parse(object, reference);
        List<Customization> customizations = Customization.parseList(object, reference);
        return new Configuration(path, json, id, usecase, provider, product, location, language, customizations);
    }

    /**
     * Private, so instances come only from parse; arguments are stored as given, and the list is
     * not copied.
     */
    private Configuration(String path,
                          String json,
                          String referenceId,
                          Usecase usecase,
                          Provider provider,
                          Product product,
                          Location location,
                          Language language,
                          List<Customization> customizations) {
        this.key = path;
        this.json = json;
        this.referenceId = referenceId;
        this.usecase = usecase;
        this.provider = provider;
        this.product = product;
        this.location = location;
        this.language = language;
        this.customizations = customizations;
    }

    public long getOnlineFlags() {
        // ONLINE presence ordinal plus product and language bits;
        // any known location sets all location bits (0x1e)
        long flags = 0;
        // With product.number 2 the shift is 15, adding 32768; Java uses only the low six bits of
        // a long shift count, so a number of 51 or more wraps around to a low bit.
        flags += this.product == null ? 0 : 1L << (this.product.number + 13);
        // 30 is binary 11110, bits 1 through 4, whatever the location's own number is.
        flags += this.location == null ? 0 : 30L;
        // With language.number 1 this adds 1 << 6 = 64; a number of 8 or more reaches bit 13,
        // where product bits begin.
        flags += this.language == null ? 0 : 1L << (this.language.number + 5);
        // All terms are combined with +, not |, so two terms landing on the same bit carry into
        // the next bit instead of merging.
        flags += PresenceStatus.ONLINE.ordinal();
        return flags;
    }

    /**
     * Differs from getOnlineFlags only in the location term, which uses the location's number
     * instead of a fixed mask.
     */
    public long getOnlineFlagsWithLocation() {
        // ONLINE presence ordinal plus product, location and language bits
        long flags = 0;
        flags += this.product == null ? 0 : 1L << (this.product.number + 13);
        // An int shift that is then widened to long: location.number 3 gives 6 (bits 1 and 2), and
        // 15 gives 30, the same value getOnlineFlags always uses.
        flags += this.location == null ? 0 : this.location.number << 1;
        flags += this.language == null ? 0 : 1L << (this.language.number + 5);
        flags += PresenceStatus.ONLINE.ordinal();
        return flags;
    }

    /**
     * Resolved product entry: id is the reference's product id, and number is the entry's
     * product_number, which positions the product flag bit.
     */
    public static final class Product {
        public final int id;
        public final int number;

        public Product(int id, int number) {
            this.id = id;
            this.number = number;
        }

        /**
         * Scans the root's products array for the entry whose id equals the reference's product.
         * It returns null when the reference key or the array is missing, when nothing matches, or
         * when the matched entry lacks product_number.
         */
        public static Product parse(JSONObject object, JSONObject options) {
            try {
                int id = options.getInt("product");
                JSONArray products = object.getJSONArray("products");
                for (int i = 0; i < products.length(); ++i) {
                    JSONObject product = products.getJSONObject(i);
                    // An entry without an integer id throws here and ends the search with null,
                    // even if a later entry would match; the first match wins.
                    if (id == product.getInt("id")) {
                        return new Product(id, product.getInt("product_number"));
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        @Override
        public String toString() {
            return "Product{" +
                    "id=" + id +
                    ", nb=" + number +
                    '}';
        }
    }

    /**
     * Resolved location; its number is used only by getOnlineFlagsWithLocation, since
     * getOnlineFlags adds a fixed mask.
     */
    public static final class Location {
        public final int id;
        public final int number;

        public Location(int id, int number) {
            this.id = id;
            this.number = number;
        }

        /**
         * Same lookup as Product.parse, keyed by "location" and reading "location_number"; it
         * returns null on any failure.
         */
        public static Location parse(JSONObject object, JSONObject options) {
            try {
                int id = options.getInt("location");
                JSONArray locations = object.getJSONArray("locations");
                for (int i = 0; i < locations.length(); ++i) {
                    JSONObject local = locations.getJSONObject(i);
                    if (id == local.getInt("id")) {
                        return new Location(id, local.getInt("location_number"));
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        @Override
        public String toString() {
            return "Location{" +
                    "id=" + id +
                    ", nb=" + number +
                    '}';
        }
    }


    /**
     * Resolved language; its number places the single language flag bit at number + 5.
     */
    public static final class Language {
        public final int id;
        public final int number;

        public Language(int id, int number) {
            this.id = id;
            this.number = number;
        }

        /**
         * Same lookup as Product.parse, keyed by "language" and reading "language_number"; it
         * returns null on any failure.
         */
        public static Language parse(JSONObject object, JSONObject options) {
            try {
                int id = options.getInt("language");
                JSONArray languages = object.getJSONArray("languages");
                for (int i = 0; i < languages.length(); ++i) {
                    JSONObject language = languages.getJSONObject(i);
                    if (id == language.getInt("id")) {
                        return new Language(id, language.getInt("language_number"));
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        @Override
        public String toString() {
            return "Language{" +
                    "id=" + id +
                    ", nb=" + number +
                    '}';
        }
    }

    /**
     * Connection settings of the provider that the reference selects from the root's providers
     * array.
     */
    public static final class Provider {
        public final int id;
        public final String appId;
        /**
         * Always the literal set in parse, never read from the JSON.
         */
        public final String host;
        public final String path;
        public final boolean reportChatContent;
        /**
         * 0 when deadparty_timeout is absent, because optInt defaults to 0; no unit is applied
         * here.
         */
        public final int deadPartyTimeout;

        public Provider(int id,
                         String appId,
                         String host,
                         String path,
                         boolean reportChatContent,
                         int deadPartyTimeout) {
            this.id = id;
            this.appId = appId;
            this.host = host;
            this.path = path;
            this.reportChatContent = reportChatContent;
            this.deadPartyTimeout = deadPartyTimeout;
        }

        /**
         * Uses the same id lookup as Product.parse over the providers array. In the matched entry
         * only webapp_id is mandatory; every other field falls back to a default.
         */
        public static Provider parse(JSONObject object, JSONObject options) {
            try {
                int id = options.getInt("provider");
                JSONArray providers = object.getJSONArray("providers");
                for (int i = 0; i < providers.length(); ++i) {
                    JSONObject provider = providers.getJSONObject(i);
                    if (id == provider.getInt("id")) {
                        String webAppId = provider.getString("webapp_id");
                        // optString yields an empty string for absent keys, so joinPath may
                        // receive empty parts.
                        String env = provider.optString("env");
                        String hapPath = provider.optString("hap_path");
                        String path = CallUtils.joinPath(env, hapPath);
                        // Only the exact value 1 enables chat reporting; an absent key or any
                        // other value gives false.
                        boolean reportChatContent = provider.optInt("chat_transcript") == 1;
                        int deadPartyTimeout = provider.optInt("deadparty_timeout");
                        return new Provider(id,
                                webAppId,
                                "rtcc",
                                path,
                                reportChatContent,
                                deadPartyTimeout);
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        @Override
        public String toString() {
            return "Provider{" +
                    "id=" + id +
                    ", appid='" + appId + '\'' +
                    ", host='" + host + '\'' +
                    ", path='" + path + '\'' +
                    ", reportChatContent=" + reportChatContent +
                    ", deadPartyTimeout=" + deadPartyTimeout +
                    '}';
        }
    }

    /**
     * Settings of the selected use case, with option blocks for each role built from the guest,
     * agent and conference entries that the use case references.
     */
    public static final class Usecase {
        public final int id;
        /**
         * Taken from call_distribution, which is mandatory; without it the whole use case is null.
         */
        public final int mode;
        public final String name;
        /**
         * Read from the guest entry's customer_cb_default_url, not from the use case itself, and
         * empty when absent.
         */
        public final String sharedUrl;
        public final boolean isMobileAgent;
        public final boolean isAgentToAgent;
        public final Agent agent;
        public final Guest guest;
        public final Attendee attendee;
        /**
         * Null when the use case has no guest_consent or when any consent text is missing.
         */
        public final Consent guestConsent;
        public final ConferenceOptions conference;
        /**
         * Its format follows the storage rule in parseSavePicture, so it does not always match
         * picture_type.
         */
        public final ExportOptions savePicture;
        public final StreamInfo proposition;
        /**
         * NaN when the matching ocr key is absent, because optDouble defaults to NaN.
         */
        public final float collimatorRatio;
        public final float safeArea;

        public Usecase(int id,
                        int mode,
                        String name,
                        String sharedUrl,
                        boolean isMobileAgent,
                        boolean isAgent2Agent,
                        Agent agent,
                        Guest guest,
                        Attendee attendee,
                        ConferenceOptions conference,
                        ExportOptions savePicture,
                        StreamInfo proposition,
                        float collimatorRatio,
                        float safeArea,
                        Consent guestConsent) {
            this.id = id;
            this.mode = mode;
            this.name = name;
            this.sharedUrl = sharedUrl;
            this.isMobileAgent = isMobileAgent;
            this.isAgentToAgent = isAgent2Agent;
            this.agent = agent;
            this.guest = guest;
            this.attendee = attendee;
            this.conference = conference;
            this.savePicture = savePicture;
            this.proposition = proposition;
            this.collimatorRatio = collimatorRatio;
            this.safeArea = safeArea;
            this.guestConsent = guestConsent;
        }

        /**
         * The second argument is the reference object; only its usecase id is read directly, while
         * the guest, agent and conference ids come from the matched use case. A JSONException from
         * any mandatory lookup is logged and turns the whole result into null, whereas a missing
         * optional section only leaves its member null.
         */
        public static Usecase parse(JSONObject root, JSONObject provider) {
            try {
                // findUsecase, findGuest and findAgent throw when their entry is missing, which
                // aborts the whole use case; findConference never throws.
                JSONObject usecase = findUsecase(root, provider);
                JSONObject customer = findGuest(root, usecase);
                JSONObject agent = findAgent(root, usecase);
                // The conference entry, when one exists, supplies the attendee settings built
                // below.
                JSONObject attendee = findConference(root, usecase);
                int usecaseId = usecase.getInt("id");
                int mode = usecase.getInt("call_distribution");
                String name = usecase.optString("name");
                String webviewUrl = customer.optString("customer_cb_default_url");
                // With -1 as the default an absent key counts as not mobile; only the value 1 sets
                // the flag.
                boolean isMobileAgent = usecase.optInt("mobile", -1) == 1;
                boolean isAgent2Agent = "agent_to_agent".equals(usecase.optString("mobile_type"));

                // -1 marks an absent camera, mute or pointer setting, so consumers can tell it
                // apart from an explicit 0.
                int customerVideoOutStartup = customer.optInt("customer_camera", -1);
                String customerVideoProfile = customer.optString("customer_video_profile");
                int customerMute = customer.optInt("customer_muted", -1);
                int customerVideoPointerOut = customer.optInt("customer_pointer", -1);
                String customerVideoOut = customer.optString("mobile_video_capture");
                Survey customerSurvey = parseSurvey(customer);
                // Guest and attendee bars get a hangup button appended when it is missing; the
                // agent's remote bar does not.
                String customerLocalButtons = buildButtonsString(root, customer, "mobile-bar", true);
                // This guest field is read from the agent entry, under the same key as
                // agentVideoPictureHDOutStartup below.
                int customerVideoOutWhilePicture = agent.optInt("console_guest_video_while_take_picture", -1);
                int customerChatTimeout = customer.optInt("chat_message_overlay_timeout");
                boolean customerChatQuickActions = customer.optInt("chat_quickbar") == 1;
                // Defaults to 1, so USB cameras are allowed unless the key is present with another
                // value.
                boolean allowUsbCamera = customer.optInt("camera_usb", 1) == 1;

                int agentVideoOutStartup = agent.optInt("agent_camera", -1);
                String agentVideoProfile = agent.optString("agent_video_profile");
                int agentMute = agent.optInt("agent_muted", -1);
                int agentVideoOutPointer = agent.optInt("agent_pointer", -1);
                String agentVideoOut = agent.optString("agent_video_capture");
                Survey agentSurvey = parseSurvey(agent);
                String agentLocalButtons = buildButtonsString(root, agent, "local-bar", true);
                // Passing false means the remote bar string never gets a forced hangup.
                String agentRemoteButtons = buildButtonsString(root, agent, "remote-bar", false);
                int agentVideoPictureHDOutStartup = agent.optInt("console_guest_video_while_take_picture", -1);

                Agent agent2 = new Agent(
                        agentVideoOut,
                        agentVideoOutStartup,
                        agentVideoProfile,
                        agentVideoOutPointer,
                        agentMute,
                        agentVideoPictureHDOutStartup,
                        agentSurvey,
                        agentLocalButtons,
                        agentRemoteButtons);

                Guest guest = new Guest(customerVideoOut,
                        customerVideoOutStartup,
                        customerVideoProfile,
                        customerVideoPointerOut,
                        customerMute,
                        customerVideoOutWhilePicture,
                        customerSurvey,
                        customerLocalButtons,
                        customerChatTimeout,
                        customerChatQuickActions,
                        allowUsbCamera);

                // Stays null when the use case references no conference entry or the root has no
                // conferences array.
                Attendee attendee2 = null;
                if (attendee != null) {
                    int attendeeVideoOutStartup = attendee.optInt("attendee_camera", -1);
                    String attendeeVideoProfile = attendee.optString("attendee_video_profile");
                    int attendeeMute = attendee.optInt("attendee_muted", -1);
                    String attendeeVideoOut = attendee.optString("attendee_mobile_video_capture");
                    String attendeeLocalButtons = buildButtonsString(root, attendee, "attendee-bar", true);
                    attendee2 = new Attendee(attendeeVideoOut,
                            attendeeVideoOutStartup,
                            attendeeVideoProfile,
                            attendeeMute,
                            attendeeLocalButtons);
                }
                // These helpers swallow their own JSON errors, so a missing section leaves only
                // that member null.
                ConferenceOptions conference = parseConference(usecase, root);
                ExportOptions savePicture = parseSavePicture(usecase, root);
                StreamInfo proposition = parseProposition(usecase, root);
                float collimatorRatio = (float) usecase.optDouble("ocr_collimator_ratio");
                float safeArea = (float) usecase.optDouble("ocr_safe_area");
                Consent consent = parseConsent(usecase, root);
                return new Usecase(
                        usecaseId,
                        mode,
                        name,
                        webviewUrl,
                        isMobileAgent,
                        isAgent2Agent,
                        agent2,
                        guest,
                        attendee2,
                        conference,
                        savePicture,
                        proposition,
                        collimatorRatio,
                        safeArea,
                        consent);
            } catch (JSONException e) {
                Universal.logger().e(e);
            }
            return null;
        }

        /**
         * Recording settings of a conference; built only when recording is enabled on the matched
         * entry.
         */
        @Deprecated
        public static class ConferenceOptions {
            public final boolean recordingAutostart;
            public final boolean audioOnly;
            public final boolean hostActiveSpeaker;
            public final boolean guestActiveSpeaker;

            public ConferenceOptions(boolean recordingAutostart,
                                     boolean audioOnly,
                                     boolean hostActiveSpeaker,
                                     boolean guestActiveSpeaker) {
                this.recordingAutostart = recordingAutostart;
                this.audioOnly = audioOnly;
                this.hostActiveSpeaker = hostActiveSpeaker;
                this.guestActiveSpeaker = guestActiveSpeaker;
            }
        }

        /**
         * Reads the use case's conference id from the usecase object and searches the root's
         * conferences array. A match whose recording is not 1 returns null at once without
         * scanning further entries.
         */
        private static ConferenceOptions parseConference(JSONObject usecase, JSONObject provider) {
            try {
                int conferenceId = usecase.getInt("conference");
                JSONArray conferences = provider.getJSONArray("conferences");
                for (int i = 0; i < conferences.length(); ++i) {
                    JSONObject conference = conferences.getJSONObject(i);
                    if (conference.getInt("id") == conferenceId) {
                        if (conference.getInt("recording") == 1) {
                            String activeSpeaker = conference.optString("active_speaker");
                            // recording_autostart is mandatory once recording is on; when it is
                            // absent the exception is caught and the result is null.
                            boolean recordingAutostart = conference.getInt("recording_autostart") == 1;
                            boolean audioOnly = "audio_only".equals(conference.optString("recording_media"));
                            // host and guest are exclusive; any other active_speaker value,
                            // including an empty one, leaves both false.
                            boolean hostActiveSpeaker = "host".equals(activeSpeaker);
                            boolean guestActiveSpeaker = "guest".equals(activeSpeaker);
                            return new ConferenceOptions(
                                    recordingAutostart,
                                    audioOnly,
                                    hostActiveSpeaker,
                                    guestActiveSpeaker);
                        }
                        return null;
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        /**
         * Finds the savePictures entry named by the use case's save_picture id and derives the
         * storage location and image format from it.
         */
        private static ExportOptions parseSavePicture(JSONObject usecase, JSONObject provider) {
            try {
                int savePictureId = usecase.getInt("save_picture");
                JSONArray savePictures = provider.getJSONArray("savePictures");
                for (int i = 0; i < savePictures.length(); ++i) {
                    JSONObject object = savePictures.getJSONObject(i);
                    if (object.getInt("id") == savePictureId) {
                        StorageLocation storageLocation = StorageLocation.parse(object.optString("save_media"));
                        ImageFormat format = ImageFormat.parse(object.optString("picture_type"));
                        // Override picture format based on server rules:
                        // - if storage local: always jpeg
                        // - if storage cloud: always png
                        switch (storageLocation) {
                            case CLOUD:
                                format = ImageFormat.PNG;
                                break;
                            case LOCAL:
                                format = ImageFormat.JPG;
                                break;
                            // Any other storage location keeps the format parsed from
                            // picture_type.
                            default:
                                break;
                        }
                        return new ExportOptions(storageLocation, format);
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        /**
         * Builds the proposition from the matched usecasePropositions entry; signature is true
         * only for the value 1, and an absent title or accept label becomes an empty string.
         */
        private static StreamInfo parseProposition(JSONObject usecase, JSONObject provider) {
            try {
                int propositionId = usecase.getInt("proposition");
                JSONArray propositions = provider.getJSONArray("usecasePropositions");
                for (int i = 0; i < propositions.length(); ++i) {
                    JSONObject proposition = propositions.getJSONObject(i);
                    if (proposition.getInt("id") == propositionId) {
                        String title = proposition.optString("title");
                        String acceptLabel = proposition.optString("accept_label");
                        boolean signature = proposition.optInt("signature") == 1;
                        return new StreamInfo(title, acceptLabel, signature);
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        /**
         * Reads all four survey keys up front; optString makes absent keys empty, so a missing
         * survey_mode falls to the default branch and yields null.
         */
        private static Survey parseSurvey(JSONObject agent) {
            String mode = agent.optString("survey_mode");
            String surveyUrl = agent.optString("survey_url");
            String surveyPopupLabel = agent.optString("survey_popup_label");
            String surveyButtonLabel = agent.optString("survey_button_label");
            switch (mode) {
                // auto uses only the URL, while manual also carries the popup and button labels.
                case "auto":
                    return new Survey(surveyUrl);
                case "manual":
                    return new Survey(surveyPopupLabel, surveyButtonLabel, surveyUrl);
                default:
                    return null;
            }
        }

        /**
         * Encodes a bar as text: each button's CallButton ordinal followed by
         * CallButton.SEPARATOR, in ascending position order. For bar ids [7, 3], where 7 is
         * open-chat at position 2 and 3 is local-sound at position 1, the sort gives MICRO then
         * MESSAGES. The result is MICRO's ordinal, SEPARATOR, MESSAGES's ordinal, SEPARATOR, then
         * HANGUP's ordinal when addHangup is true. Every call that can throw runs before the first
         * append, so a JSON failure returns an empty string with no hangup.
         */
        private static String buildButtonsString(JSONObject root,
                                                 JSONObject agent,
                                                 String type,
                                                 boolean addHangup) {
            StringBuilder sb = new StringBuilder();
            try {
                JSONArray buttons = root.getJSONArray("buttons");
                ArrayList<ButtonSlot> orderedButtons = new ArrayList<>();
                // The participant entry's own bars list decides which root bar with this name
                // applies.
                JSONObject bar = findBar(root, agent, type);
                JSONArray barButtons = bar.getJSONArray("buttons");
                boolean hasHangup = false;
                for (int i = 0; i < barButtons.length(); ++i) {
                    int buttonId = barButtons.getInt(i);
                    // Unknown ids and unmapped names give null and are dropped; a duplicate id in
                    // the bar produces a duplicate slot.
                    ButtonSlot slot = findButton(buttons, buttonId);
                    if (slot != null) {
                        // Tracked so that the forced hangup below is not added a second time.
                        if (slot.button == CallButton.HANGUP) {
                            hasHangup = true;
                        }
                        orderedButtons.add(slot);
                    }
                }
                // Collections.sort is stable, so slots with equal positions keep their order from
                // the bar.
                Collections.sort(orderedButtons);
                for (ButtonSlot slot : orderedButtons) {
                    sb.append(slot.button.ordinal());
                    sb.append(CallButton.SEPARATOR);
                }
                // The appended hangup has no trailing separator, unlike the sorted entries before
                // it.
                if (addHangup && !hasHangup) {
                    sb.append(CallButton.HANGUP.ordinal());
                }
            } catch (JSONException ignored) {}
            return sb.toString();
        }

        /**
         * Pairs a button with its position for sorting. It implements raw Comparable, so compareTo
         * casts its argument, and an argument that is not a ButtonSlot throws ClassCastException.
         */
        public static final class ButtonSlot implements Comparable {
            final CallButton button;
            final int position;

            @Override
            public int compareTo(Object obj) {
                return compareByPosition((ButtonSlot) obj);
            }

            public ButtonSlot(CallButton button, int position) {
                this.button = button;
                this.position = position;
            }

            public int compareByPosition(ButtonSlot other) {
                // Negative when this slot sorts first: positions 1 and 2 give -1, so position 1
                // comes ahead.
                return this.position - other.position;
            }
        }

        /**
         * Returns a slot for the first root button whose id matches, or null when none matches or
         * its name has no CallButton; position is read only for mapped buttons, and there it is
         * mandatory.
         */
        private static ButtonSlot findButton(JSONArray buttons, int buttonId) throws JSONException {
            for (int i = 0; i < buttons.length(); ++i) {
                JSONObject button = buttons.getJSONObject(i);
                if (buttonId == button.getInt("id")) {
                    CallButton callButton = toCallButton(button);
                    return callButton == null ? null :
                            new ButtonSlot(callButton, button.getInt("position"));
                }
            }
            return null;
        }

        /**
         * Maps button names to CallButton values, and local and remote variants often share one
         * value; getString makes the name mandatory and throws without it.
         */
        private static CallButton toCallButton(JSONObject object) throws JSONException {
            String name = object.getString("name");
            switch (name != null ? name : "") {
                case "remote-erase":
                case "local-erase":
                    return CallButton.ERASE;
                case "remote-light":
                case "local-light":
                    return CallButton.FLASH;
                case "remote-sound":
                case "local-sound":
                    return CallButton.MICRO;
                // This is the only name that yields HANGUP, which buildButtonsString checks before
                // appending one.
                case "local-hangup":
                    return CallButton.HANGUP;
                case "remote-snapshot":
                    return CallButton.SNAPSHOT;
                case "toggle-camera":
                case "local-layout":
                case "remote-layout":
                    return CallButton.VIDEO_SOURCE;
                case "local-speaker":
                case "toggle-speaker":
                    return CallButton.AUDIO_SOURCE;
                case "local-video":
                case "remote-video":
                    return CallButton.VIDEO;
                case "local-pause":
                case "remote-pause":
                    return CallButton.VIDEO_PAUSE_RESUME;
                case "local-share":
                case "remote-picker":
                    return CallButton.SHARE_MEDIA;
                case "open-chat":
                    return CallButton.MESSAGES;
                case "remote-photo":
                    return CallButton.SHARE_PHOTO;
                case "remote-gallery-picture":
                    return CallButton.SHARE_PICTURE;
                case "remote-save":
                    return CallButton.SAVE_MEDIA;
                case "local-record":
                    return CallButton.RECORDING_PAUSE_RESUME;
                case "remote-screencast":
                    return CallButton.SCREENCAST;
                case "mobile-geoloc":
                    return CallButton.GEOLOCATION;
                default:
                    // Unknown names are logged as warnings, and the caller drops the button.
                    Universal.logger().w("Unknown button: " + name);
                    return null;
            }
        }

        /**
         * Walks the participant's bar ids in their listed order and returns the first root bar
         * whose id matches and whose name equals the requested one. It throws when none does,
         * which buildButtonsString turns into an empty string.
         */
        private static JSONObject findBar(JSONObject root, JSONObject options, String name) throws JSONException {
            JSONArray bars = root.getJSONArray("bars");
            JSONArray barsId = options.getJSONArray("bars");
            for (int i = 0; i < barsId.length(); ++i) {
                int id = barsId.getInt(i);
                for (int j = 0; j < bars.length(); ++j) {
                    JSONObject bar = bars.getJSONObject(j);
                    if (id == bar.getInt("id")) {
                        if (name.equals(bar.getString("name"))) {
                            return bar;
                        }
                    }
                }
            }
            throw new JSONException("missing bar: " + name);
        }

        /**
         * Returns the first guest whose id equals the use case's guest id; a missing key, array or
         * match throws and makes Usecase.parse fail.
         */
        private static JSONObject findGuest(JSONObject root, JSONObject options) throws JSONException {
            int id = options.getInt("guest");
            JSONArray guests = root.getJSONArray("guests");
            for (int i = 0; i < guests.length(); ++i) {
                JSONObject guest = guests.getJSONObject(i);
                if (id == guest.getInt("id")) {
                    return guest;
                }
            }
            throw new JSONException("missing guest with id " + id);
        }

        /**
         * Same lookup as findGuest, over agents and keyed by the use case's agent id.
         */
        private static JSONObject findAgent(JSONObject root, JSONObject options) throws JSONException {
            int id = options.getInt("agent");
            JSONArray agents = root.getJSONArray("agents");
            for (int i = 0; i < agents.length(); ++i) {
                JSONObject agent = agents.getJSONObject(i);
                if (id == agent.getInt("id")) {
                    return agent;
                }
            }
            throw new JSONException("missing agent with id " + id);
        }

        /**
         * Lenient lookup that never throws; it returns null when the root has no conferences array
         * or nothing matches. An absent conference key reads as 0, which matches an entry whose id
         * is 0 or missing, since optInt also defaults to 0 there.
         */
        private static JSONObject findConference(JSONObject root, JSONObject options) {
            int id = options.optInt("conference");
            JSONArray conferences = root.optJSONArray("conferences");
            if (conferences == null) return null;
            for (int i = 0; i < conferences.length(); ++i) {
                // Entries that are not objects are skipped instead of failing the lookup.
                JSONObject conference = conferences.optJSONObject(i);
                if (conference != null && id == conference.optInt("id")) {
                    return conference;
                }
            }
            return null;
        }

        /**
         * Keyed by the reference's usecase id; a missing key, array or match throws, and
         * Usecase.parse logs that before returning null.
         */
        private static JSONObject findUsecase(JSONObject root, JSONObject options) throws JSONException {
            int id = options.getInt("usecase");
            JSONArray usecases = root.getJSONArray("usecases");
            for (int i = 0, n = usecases != null ? usecases.length() : 0; i < n; ++i) {
                JSONObject usecase = usecases.getJSONObject(i);
                if (id == usecase.getInt("id")) {
                    return usecase;
                }
            }
            throw new JSONException("missing usecase with id " + id);
        }

        /**
         * Builds the guest consent from the guestConsents entry named by the use case. All six
         * text keys are mandatory, so one missing key yields a null consent rather than a partial
         * one.
         */
        private static Consent parseConsent(JSONObject usecase, JSONObject provider) {
            try {
                int guestConsentId = usecase.getInt("guest_consent");
                JSONArray guestConsents = provider.getJSONArray("guestConsents");
                for (int i = 0; i < guestConsents.length(); ++i) {
                    JSONObject object = guestConsents.getJSONObject(i);
                    if (object.getInt("id") == guestConsentId) {
                        return new Consent.Builder(guestConsentId)
                                .title(object.getString("title"))
                                .message(object.getString("description"))
                                .termsLabel(object.getString("link_label"))
                                .termsUrl(object.getString("eula_link"))
                                .positiveButton(object.getString("accept_label"))
                                .negativeButton(object.getString("decline_label"))
                                .build();
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        /**
         * Lists identity, roles and consent; the conference, save picture, proposition and OCR
         * values are left out.
         */
        @Override
        public String toString() {
            return "Usecase{" +
                    "id=" + id +
                    ", mode=" + mode +
                    ", name='" + name + '\'' +
                    ", sharedUrl='" + sharedUrl + '\'' +
                    ", isMobileAgent=" + isMobileAgent +
                    ", isAgentToAgent=" + isAgentToAgent +
                    ", agent=" + agent +
                    ", guest=" + guest +
                    ", attendee=" + attendee +
                    ", guestConsent=" + guestConsent +
                    '}';
        }

        /**
         * Agent options. Int fields hold -1 when their key was absent, and the two button strings
         * use the encoding built by buildButtonsString.
         */
        public static class Agent {
            public final String videoOut;
            public final int videoOutStartup;
            public final String videoProfile;
            public final int videoPointerOut;
            public final int mute;
            public final int videoOutWhilePicture;
            public final Survey survey;
            public final String buttonsLocal;
            /**
             * Remote bar string, built without the forced hangup button.
             */
            public final String buttonsRemote;

            public Agent(String videoOut,
                          int videoOutStartup,
                          String videoProfile,
                          int videoPointerOut,
                          int mute,
                          int videoOutWhilePicture,
                          Survey survey,
                          String localButtons,
                          String remoteButtons) {
                this.videoOut = videoOut;
                this.videoOutStartup = videoOutStartup;
                this.videoProfile = videoProfile;
                this.videoPointerOut = videoPointerOut;
                this.mute = mute;
                this.videoOutWhilePicture = videoOutWhilePicture;
                this.survey = survey;
                this.buttonsLocal = localButtons;
                this.buttonsRemote = remoteButtons;
            }

            @Override
            public String toString() {
                return "Agent{" +
                        "videoOut='" + videoOut + '\'' +
                        ", videoOutStartup=" + videoOutStartup +
                        ", videoProfile='" + videoProfile + '\'' +
                        ", videoPointerOut=" + videoPointerOut +
                        ", mute=" + mute +
                        ", videoOutWhilePicture=" + videoOutWhilePicture +
                        ", survey=" + survey +
                        ", buttonsLocal='" + buttonsLocal + '\'' +
                        ", buttonsRemote='" + buttonsRemote + '\'' +
                        '}';
            }
        }

        /**
         * Guest options, mostly from the guest entry; videoOutWhilePicture is copied from the
         * agent entry instead.
         */
        public static class Guest {
            public final String videoOut;
            public final int videoOutStartup;
            public final String videoProfile;
            public final int videoPointerOut;
            public final int mute;
            public final int videoOutWhilePicture;
            public final Survey survey;
            public final String buttonsLocal;
            /**
             * 0 when chat_message_overlay_timeout is absent, because optInt defaults to 0.
             */
            public final int chatMessageOverlayTimeout;
            public final boolean chatQuickActions;
            public final boolean allowUsbCamera;

            public Guest(String videoOut,
                         int videoOutStartup,
                         String videoProfile,
                         int videoPointerOut,
                         int mute,
                         int videoOutWhilePicture,
                         Survey survey,
                         String buttonsLocal,
                         int chatMessageOverlayTimeout,
                         boolean customerChatQuickActions,
                         boolean allowUsbCamera) {
                this.videoOut = videoOut;
                this.videoOutStartup = videoOutStartup;
                this.videoProfile = videoProfile;
                this.videoPointerOut = videoPointerOut;
                this.mute = mute;
                this.videoOutWhilePicture = videoOutWhilePicture;
                this.survey = survey;
                this.buttonsLocal = buttonsLocal;
                this.chatMessageOverlayTimeout = chatMessageOverlayTimeout;
                this.chatQuickActions = customerChatQuickActions;
                this.allowUsbCamera = allowUsbCamera;
            }

            @Override
            public String toString() {
                return "Guest{" +
                        "videoOut='" + videoOut + '\'' +
                        ", videoOutStartup=" + videoOutStartup +
                        ", videoProfile='" + videoProfile + '\'' +
                        ", videoPointerOut=" + videoPointerOut +
                        ", mute=" + mute +
                        ", videoOutWhilePicture=" + videoOutWhilePicture +
                        ", survey=" + survey +
                        ", buttonsLocal='" + buttonsLocal + '\'' +
                        ", chatMessageOverlayTimeout=" + chatMessageOverlayTimeout +
                        ", chatQuickActions=" + chatQuickActions +
                        ", allowUsbCamera=" + allowUsbCamera +
                        '}';
            }
        }

        /**
         * Attendee options read from the conference entry, so they exist only when that entry is
         * found; int fields are -1 when absent.
         */
        public static class Attendee {
            public final String videoOut;
            public final int videoOutStartup;
            public final String videoProfile;
            public final int mute;
            public final String buttonsLocal;

            public Attendee(String videoOut,
                            int videoOutStartup,
                            String videoProfile,
                            int mute,
                            String buttonsLocal) {
                this.videoOut = videoOut;
                this.videoOutStartup = videoOutStartup;
                this.videoProfile = videoProfile;
                this.mute = mute;
                this.buttonsLocal = buttonsLocal;
            }

            @Override
            public String toString() {
                return "Attendee{" +
                        "videoOut='" + videoOut + '\'' +
                        ", videoOutStartup=" + videoOutStartup +
                        ", videoProfile='" + videoProfile + '\'' +
                        ", mute=" + mute +
                        ", buttonsLocal='" + buttonsLocal + '\'' +
                        '}';
            }
        }
    }

    /**
     * One name and value pair selected by the reference's list of customization ids.
     */
    public static final class Customization {
        public final int id;
        public final String name;
        public final String value;

        public Customization(int id, String name, String value) {
            this.id = id;
            this.name = name;
            this.value = value;
        }

        /**
         * Returns the entries of the root customizations array whose id appears in the reference's
         * id list, in root order rather than reference order. For ids [4, 9] and root entries with
         * ids 9, 2 and 4, the result is [9, 4]. It returns null when the reference has no
         * customizations array, and an empty list when nothing matches.
         */
        public static List<Customization> parseList(JSONObject provider, JSONObject options) {
            JSONArray array = options.optJSONArray("customizations");
            if (array == null) return null;
            int[] ids = new int[array.length()];
            List<Customization> customizations = new ArrayList<>(ids.length);
            for (int i = 0; i < ids.length; ++i) {
                // An id that is not an integer becomes 0 through optInt.
                ids[i] = array.optInt(i);
            }
            // When the provider has no "customizations" array this is null, and so is the
            // result.
            JSONArray customizations2 = provider.optJSONArray("customizations");
            if (customizations2 == null) return null;
            for (int i = 0; i < customizations2.length(); ++i) {
                JSONObject object = customizations2.optJSONObject(i);
                // Entries that are not objects are skipped, and an entry without an id reads as 0.
                if (object == null) continue;
                int id = object.optInt("id");
                // The break after a match adds each root entry at most once, even when its id is
                // listed twice.
                for (int j : ids) {
                    if (j != id) continue;
                    String name = object.optString("name");
                    if (name == null) break;
                    String value = object.optString("value");
                    Customization customization = new Customization(id, name, value);
                    // Each kept entry is logged at debug level through its toString.
                    Universal.logger().d(customization.toString());
                    customizations.add(customization);
                    break;
                }
            }
            return customizations;
        }

        @Override
        public String toString() {
            return "Customization{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
