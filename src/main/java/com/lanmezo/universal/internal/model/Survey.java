/*
 * Holds a survey to offer after a session. A manual survey has a title and button text; an
 * immediate one has only a URL. Both are built from a use case's survey settings. update stores
 * session details in a Bundle. uri then replaces each ${...} token in the raw URL with a
 * URL-encoded value taken from the device or from those extras, and removes any token left over.
 * The object is Parcelable, so writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.lanmezo.universal.internal.model;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.helpers.CallUtils;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.Utils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

public class Survey implements Parcelable {

	/**
	 * Bundle keys that update writes and the Placeholder resolvers read back.
	 */
	private static final String EXTRA_REFERENCE = "extra.reference";
	private static final String EXTRA_DISPLAY_NAME = "extra.displayname";
	private static final String EXTRA_NETWORK_TYPE = "extra.networktype";
	private static final String EXTRA_NETWORK_CARRIER = "extra.networkcarrier";
	private static final String EXTRA_AGENT_LOGIN = "extra.agentlogin";
	private static final String EXTRA_CASE_REPORT_ID = "extra.casereportid";
	private static final String EXTRA_USECASE_NAME = "extra.usecasename";

	public final boolean immediate;
	public final String title;
	public final String button;
	public final String raw;
	private final Bundle extras;

	public Survey(String message, String button, final String url) {
		this.immediate = false;
		this.title = message;
		this.button = button;
		this.raw = url;
		this.extras = new Bundle();
	}

	public Survey(String url) {
		this.immediate = true;
		this.title = null;
		this.button = null;
		this.raw = url;
		this.extras = new Bundle();
	}

	/**
	 * Returns null for a null survey, a null mode, or any mode other than MANUAL and AUTO. MANUAL
	 * gives a non-immediate survey and AUTO gives an immediate one.
	 */
	public static Survey with(Usecase.Survey s) {
		if (s == null)
			return null;
		Usecase.Survey.Mode mode = s.mode();
		if (mode == null)
			return null;
		switch (mode) {
			case MANUAL:
				return new Survey(s.title(), s.button(), s.url());
			case AUTO:
				return new Survey(s.url());
			default:
				return null;
		}
	}

	/**
	 * False for a null or empty URL. uri still returns a Uri for an empty string.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(raw);
	}

	public void putExtra(final String key, final String value) {
		extras.putString(key, value);
	}

	public String getExtra(final String key) {
		return extras.getString(key);
	}

	private static String notNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Example: raw a=${os_type}&b=${display_name}&c=${other} becomes a=android&b=&c= when no
	 * display name was stored. A missing value encodes to null and notNull turns it into an empty
	 * string. Uri.encode escapes reserved characters, so a value such as A & B becomes A%20%26%20B
	 * and can't break the query apart.
	 */
	public Uri uri(final Context context) {
		if (raw == null)
			return null;
		String result = raw;
		for (Placeholder p : Placeholder.values()) {
			result = result.replace(p.token, notNull(Uri.encode(p.resolve(context, this))));
		}
		// The non-greedy pattern removes each leftover token separately, so ${x}keep${y} becomes
		// keep.
		return Uri.parse(result.replaceAll("\\$\\{.*?\\}", ""));
	}

	/**
	 * Needs a non-null session whose usecase is set. The display name is stored only when known,
	 * and the agent login only for an Internal user with a current agent.
	 */
	public void update(final Context context, final Session session) {

		putExtra(EXTRA_REFERENCE, session.reference());

		final User me = Rtcc.instance().user();
		if (me != null) {
			final String displayName = me.displayName();
			if (displayName != null)
				putExtra(EXTRA_DISPLAY_NAME, displayName);
			if (me instanceof User.Internal) {
				final Agent a = Universal.agent().get();
				if (a != null)
					putExtra(EXTRA_AGENT_LOGIN, a.login());
			}
		}

		putExtra(EXTRA_NETWORK_TYPE, CallUtils.getNetworkType(context).name());
		putExtra(EXTRA_NETWORK_CARRIER, CallUtils.getNetworkOperatorName(context));
		putExtra(EXTRA_USECASE_NAME, session.usecase.name());

		final String reportId = session.caseReportId();
		// A null report ID leaves any value stored by an earlier update in place.
		if (reportId != null) {
			putExtra(EXTRA_CASE_REPORT_ID, reportId);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "Survey{" +
				"immediate=" + immediate +
				", title='" + title + '\'' +
				", button='" + button + '\'' +
				", raw='" + raw + '\'' +
				", extras=" + extras.toString() +
				'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(this.immediate ? (byte) 1 : (byte) 0);
		dest.writeString(this.title);
		dest.writeString(this.button);
		dest.writeString(this.raw);
		dest.writeBundle(this.extras);
	}

	/**
	 * Reads in exactly the order writeToParcel writes; immediate travels as a byte where non-zero
	 * means true.
	 */
	protected Survey(Parcel in) {
		this.immediate = in.readByte() != 0;
		this.title = in.readString();
		this.button = in.readString();
		this.raw = in.readString();
		this.extras = in.readBundle(getClass().getClassLoader());
	}

	public static final Creator<Survey> CREATOR = new Creator<Survey>() {
		@Override
		public Survey createFromParcel(Parcel source) {
			return new Survey(source);
		}

		@Override
		public Survey[] newArray(int size) {
			return new Survey[size];
		}
	};

	/**
	 * Each token has its own resolver, and uri replaces them in declaration order. Resolvers that
	 * read extras return null until update has run, so their tokens become empty.
	 */
	private enum Placeholder {
		OS_TYPE("${os_type}") {
			@Override
			public String resolve(Context c, Survey s) {
				return "android";
			}
		},
		OS_VERSION("${os_version}") {
			@Override
			public String resolve(Context c, Survey s) {
				return String.valueOf(Build.VERSION.SDK_INT);
			}
		},
		COUNTRY_CODE("${country_code}") {
			@Override
			public String resolve(Context c, Survey s) {
				return Utils.getUserLocale(c).getCountry();
			}
		},
		LANGUAGE_CODE("${language_code}") {
			@Override
			public String resolve(Context c, Survey s) {
				return Utils.getUserLocale(c).getLanguage();
			}
		},
		DEVICE_TYPE("${device_type}") {
			@Override
			public String resolve(Context c, Survey s) {
				return CallUtils.getDeviceType(c);
			}
		},
		DEVICE_NAME("${device_name}") {
			@Override
			public String resolve(Context c, Survey s) {
				return Utils.deviceName(c);
			}
		},
		APP_VERSION("${app_version}") {
			@Override
			public String resolve(Context c, Survey s) {
				return net.midanex.sdk.util.Utils.appVersionName(c);
			}
		},
		DISPLAY_NAME("${display_name}") {
			@Override
			public String resolve(Context c, Survey s) {
				return s.getExtra(EXTRA_DISPLAY_NAME);
			}
		},
		REFERENCE("${reference}") {
			@Override
			public String resolve(Context c, Survey s) {
				return s.getExtra(EXTRA_REFERENCE);
			}
		},
		NETWORK_TYPE("${network_type}") {
			@Override
			public String resolve(Context c, Survey s) {
				return s.getExtra(EXTRA_NETWORK_TYPE);
			}
		},
		NETWORK_CARRIER("${network_carrier}") {
			@Override
			public String resolve(Context c, Survey s) {
				return s.getExtra(EXTRA_NETWORK_CARRIER);
			}
		},
		AGENT_LOGIN("${login}") {
			@Override
			public String resolve(Context c, Survey s) {
				return s.getExtra(EXTRA_AGENT_LOGIN);
			}
		},
		CASE_REPORT_ID("${case_id}") {
			@Override
			public String resolve(Context c, Survey s) {
				return s.getExtra(EXTRA_CASE_REPORT_ID);
			}
		},
		USECASE_NAME("${usecase_name}") {
			@Override
			public String resolve(Context c, Survey s) {
				return s.getExtra(EXTRA_USECASE_NAME);
			}
		},
		;

		private final String token;

		Placeholder(String token) {
			this.token = token;
		}

		public abstract String resolve(Context c, Survey s);
	}
}
