/*
 * Holds a session's settings, with fluent setters that each return this for chaining. Several
 * getters do not simply return their field. reference comes from the Code and caseReportId from
 * the GuestReady message when those are set. When the role is HOST, hap, appId, environment, chat
 * reporting and the dead-party timeout come from the current Agent. The stored field is used only
 * when that source is null, and role starts as GUEST and environment as PROD.
 */
package com.lanmezo.universal.model;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.fcm.messages.GuestReady;

public class Config {

	/**
	 * Returned by deadPartyTimeout() whenever the resolved value is zero or negative, including
	 * when no timeout was ever set.
	 */
	private static final int DEFAULT_DEAD_PARTY_TIMEOUT = 60;

	/**
	 * Starting as GUEST means the agent overrides stay off until role(HOST) is called.
	 */
	private Session.Role role = Session.Role.GUEST;
	private String reference;
	private Code code;
	private String caseReportId;
	private GuestReady guestReady;
	private String hap;
	private String appId;
	private Environment environment = Environment.PROD;
	private String referrer;
	private String hash;
	private long acdMask;
	private long acdValue;
	private String mpi;
	private String uid;
	private boolean ignoreConsent;
	private String pin;
	private Integer invitation;
	private String suffix;
	private boolean reportChatContent;
	private String calleeId;
	private int deadPartyTimeout;

	// ---
	// Role
	// ---

	public Session.Role role() {
		return role;
	}

	public Config role(Session.Role role) {
		this.role = role;
		return this;
	}

	// ---
	// reference
	// ---

	public String reference() {
		// A set Code wins even if its reference is null; the stored reference is read only when no
		// Code exists.
		Code code = code();
		return code != null ? code.reference() : reference;
	}

	public Config reference(String reference) {
		this.reference = reference;
		return this;
	}

	// ---
	// Code
	// ---

	public Code code() {
		return code;
	}

	public Config code(Code code) {
		this.code = code;
		return this;
	}

	// ---
	// Guest Ready
	// ---

	public GuestReady guestReady() {
		return guestReady;
	}

	public Config guestReady(GuestReady guestReady) {
		this.guestReady = guestReady;
		return this;
	}

	// ---
	// Case Report ID
	// ---

	public String caseReportId() {
		// Same precedence as reference(): a GuestReady message, when present, supplies the id and
		// hides the stored one.
		GuestReady guestReady = guestReady();
		return guestReady != null ? guestReady.caseReportId() : caseReportId;
	}

	public Config caseReportId(String caseReportId) {
		this.caseReportId = caseReportId;
		return this;
	}

	// ---
	// HAP
	// ---

	public String hap() {
		Agent agent = agentIfRoleIsHost();
		return agent != null ? agent.hap() : hap;
	}

	public Config hap(String hap) {
		this.hap = hap;
		return this;
	}

	// ---
	// App ID
	// ---

	public String appId() {
		Agent agent = agentIfRoleIsHost();
		return agent != null ? agent.appId() : appId;
	}

	public Config appId(String appId) {
		this.appId = appId;
		return this;
	}

	// ---
	// Environment
	// ---

	public Environment environment() {
		Agent agent = agentIfRoleIsHost();
		return agent != null ? agent.environment() : environment;
	}

	public Config environment(Environment environment) {
		this.environment = environment;
		return this;
	}

	/**
	 * Yields the agent only in HOST role. For GUEST or ATTENDEE, or when Universal holds no agent,
	 * it returns null and callers fall back to their own field.
	 */
	private Agent agentIfRoleIsHost() {
		if (role == Session.Role.HOST) {
			return Universal.agent().get();
		} else {
			return null;
		}
	}

	public String referrer() {
		return referrer;
	}

	public Config referrer(String referrer) {
		this.referrer = referrer;
		return this;
	}

	public String hash() {
		return hash;
	}

	public Config hash(String hash) {
		this.hash = hash;
		return this;
	}

	public String pin() {
		return pin;
	}

	public Config pin(String pin) {
		this.pin = pin;
		return this;
	}

	public Integer invitation() {
		return invitation;
	}

	public Config invitation(Integer invitation) {
		this.invitation = invitation;
		return this;
	}

	public String mpi() {
		return mpi;
	}

	public Config mpi(String mpi) {
		this.mpi = mpi;
		return this;
	}

	public long acdMask() {
		return acdMask;
	}

	public Config acdMask(long acdMask) {
		this.acdMask = acdMask;
		return this;
	}

	public long acdValue() {
		return acdValue;
	}

	public Config acdValue(long acdValue) {
		this.acdValue = acdValue;
		return this;
	}

	public boolean ignoreConsent() {
		return ignoreConsent;
	}

	public Config ignoreConsent(boolean ignoreConsent) {
		this.ignoreConsent = ignoreConsent;
		return this;
	}

	public String suffix() {
		return suffix;
	}

	public Config suffix(String suffix) {
		this.suffix = suffix;
		return this;
	}

	public boolean reportChatContent() {
		Agent agent = agentIfRoleIsHost();
		// For a host agent the chat-transcript setting decides, so reportChatContent(true) has no
		// effect then.
		return agent != null ? agent.chatTranscript() : reportChatContent;
	}

	public Config reportChatContent(boolean reportChatContent) {
		this.reportChatContent = reportChatContent;
		return this;
	}

	public String calleeId() {
		return calleeId;
	}

	public Config calleeId(String calleeId) {
		this.calleeId = calleeId;
		return this;
	}

	public String uid() {
		return uid;
	}

	public Config uid(String uid) {
		this.uid = uid;
		return this;
	}

	public Config deadPartyTimeout(int deadPartyTimeout) {
		this.deadPartyTimeout = deadPartyTimeout;
		return this;
	}

	/**
	 * Example: a host agent reporting 0 gives 60 without consulting the stored value; a guest with
	 * 30 stored gets 30; a guest that never set it gets 60.
	 */
	public int deadPartyTimeout() {
		int deadPartyTimeout;
		Agent agent = agentIfRoleIsHost();
		if (agent != null) {
			deadPartyTimeout = agent.deadPartyTimeout();
		} else {
			deadPartyTimeout = this.deadPartyTimeout;
		}
		if(deadPartyTimeout <= 0) {
			return DEFAULT_DEAD_PARTY_TIMEOUT;
		}
		return deadPartyTimeout;
	}
}
