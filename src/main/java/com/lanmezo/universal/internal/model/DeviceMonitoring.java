/*
 * Gathers the device's battery, Wi-Fi and mobile-data state, plus the user's identifiers, into one
 * object that Moshi turns into JSON and sends as a DEVICE_STATUS data-channel message. The
 * constructor takes a first snapshot. startListening registers two broadcast receivers and a
 * telephony listener. Each callback rebuilds one part, swaps it in through that part's update
 * method, and sends the whole object only when that part changed. sendStatus does nothing unless
 * there is an active call and Rtcc is connected, and the monitoring flag keeps start and stop from
 * registering or unregistering twice.
 */
package com.lanmezo.universal.internal.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanmezo.universal.api.Transient;
import com.lanmezo.universal.model.Moshi;
import com.squareup.moshi.Json;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

public class DeviceMonitoring {

	/**
	 * Null whenever Wi-Fi is disabled, not fully enabled, disconnected or unreadable; only refresh
	 * and updateWifi replace it.
	 */
	@Json(name = "wifi")
	private WifiStatus wifi;

	/**
	 * Set once in the constructor; null when no user was passed in.
	 */
	@Json(name = "user")
	private final UserInfo user;

	@Json(name = "battery")
	private Battery battery;

	@Json(name = "sim")
	private SimStatus sim;

	/**
	 * True between startListening and stopListening; a repeated call to either one returns early.
	 */
	@Transient
	private boolean monitoring;

	@Transient
	private final Context context;

	/**
	 * Each battery broadcast is decoded and compared with the stored value, so a send happens only
	 * when level, charging or plug source changed.
	 */
	@Transient
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Battery b = Battery.fromIntent(intent);
			if (Battery.updateBattery(DeviceMonitoring.this, b))
				sendStatus();
		}
	};

	@Transient
	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// connected only means the extra is a NetworkInfo, not that a link is up;
			// WifiStatus.read checks isConnectedOrConnecting on it. Broadcasts that carry a
			// NetworkInfo for a non-Wi-Fi network are dropped. Broadcasts without one still cause
			// a re-read.
			final Parcelable info = intent.getParcelableExtra("networkInfo");
			final boolean connected = info instanceof NetworkInfo;
			if (connected && ((NetworkInfo) info).getType() != ConnectivityManager.TYPE_WIFI)
				return;
			final WifiStatus w = WifiStatus.read(context, connected ? (NetworkInfo) info : null);
			if (WifiStatus.updateWifi(DeviceMonitoring.this, w))
				sendStatus();
		}
	};

	@Transient
	private final PhoneStateListener phoneListener = new PhoneStateListener() {

		// Latest signal strength, reused by the two callbacks that don't carry one. It stays null
		// until the first signal callback, so until then SimStatus reports level 4.
		SignalStrength last;

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			last = signalStrength;
			final SimStatus s = SimStatus.read(context, signalStrength);
			if (SimStatus.updateSim(DeviceMonitoring.this, s))
				sendStatus();
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			final SimStatus s = SimStatus.read(context, last);
			if (SimStatus.updateSim(DeviceMonitoring.this, s))
				sendStatus();
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			super.onDataConnectionStateChanged(state, networkType);
			final SimStatus s = SimStatus.read(context, last);
			if (SimStatus.updateSim(DeviceMonitoring.this, s))
				sendStatus();
		}
	};

	/**
	 * Copies identifiers by user subtype. Internal and any other non-null subtype give uid from
	 * extras, External gives suffix and uid, and SixDigits gives suffix and pin. Fields that
	 * aren't set stay null. The application context is kept because it backs the receiver and
	 * listener registrations made later.
	 */
	private DeviceMonitoring(Context context, User user) {
		this.context = context.getApplicationContext();
		if (user instanceof User.Internal) {
			this.user = new UserInfo();
			this.user.uid = user.extras().getString("uid");
		} else if (user instanceof User.External) {
			this.user = new UserInfo();
			this.user.suffix = ((User.External) user).suffix();
			this.user.uid = ((User.External) user).uid();
		} else if (user instanceof User.SixDigits) {
			this.user = new UserInfo();
			this.user.suffix = ((User.SixDigits) user).suffix();
			this.user.pin = ((User.SixDigits) user).pin();
		} else if (user != null) {
			this.user = new UserInfo();
			this.user.uid = user.extras().getString("uid");
		} else {
			this.user = null;
		}
		// Runs last because the readers need the context assigned above.
		refresh();
	}

	public static DeviceMonitoring create(Context context, User user) {
		return new DeviceMonitoring(context, user);
	}

	/**
	 * The static entry points accept null and then do nothing.
	 */
	public static void start(DeviceMonitoring deviceMonitoring) {
		if (deviceMonitoring == null)
			return;
		deviceMonitoring.startListening();
	}

	public static void stop(DeviceMonitoring deviceMonitoring) {
		if (deviceMonitoring == null)
			return;
		deviceMonitoring.stopListening();
	}

	public static void report(DeviceMonitoring deviceMonitoring) {
		if (deviceMonitoring == null)
			return;
		deviceMonitoring.sendStatus();
	}

	/**
	 * Overwrites all three snapshots without comparing them and sends nothing.
	 */
	private void refresh() {
		this.battery = Battery.read(context);
		this.sim = SimStatus.read(context);
		this.wifi = WifiStatus.read(context);
	}

	/**
	 * Always sends the full object, not only the part that changed.
	 */
	private void sendStatus() {
		final Rtcc rtcc = Rtcc.instance();
		final Call call = rtcc.call().get();
		// Without a call that is ACTIVE, or without a CONNECTED Rtcc, changes are stored but never
		// sent. The next change or report sends the latest state.
		if (call == null || call.status() != Call.Status.ACTIVE)
			return;
		if (rtcc.status() != Rtcc.Status.CONNECTED)
			return;
		final String json = Moshi.toJson(DeviceMonitoring.class, this);
		DataChannelAction.DEVICE_STATUS.send(json);
	}

	/**
	 * Registers first, then refreshes and sends, so the peer gets a full status as soon as
	 * listening starts, even if nothing changed.
	 */
	private void startListening() {
		if (monitoring)
			return;
		// Battery broadcasts are sticky, so this registration soon delivers the current state.
		// refresh below stores it first, so that delivery compares equal and sends nothing unless
		// the state moved.
		context.registerReceiver(batteryReceiver, Battery.batteryFilter);
		context.registerReceiver(networkReceiver, WifiStatus.wifiFilter);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		monitoring = true;
		refresh();
		sendStatus();
	}

	/**
	 * unregisterReceiver throws for a receiver that isn't registered, which the monitoring check
	 * prevents. LISTEN_NONE detaches the phone listener.
	 */
	private void stopListening() {
		if (!monitoring)
			return;
		context.unregisterReceiver(batteryReceiver);
		context.unregisterReceiver(networkReceiver);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		monitoring = false;
	}

	@Override
	public String toString() {
		return "DeviceMonitoring{" +
				"wifi=" + wifi +
				", user=" + user +
				", battery=" + battery +
				", sim=" + sim +
				", isMonitoring=" + monitoring +
				'}';
	}

	private enum Type {
		@Json(name = "2G")
		_2G,
		@Json(name = "3G")
		_3G,
		@Json(name = "4G")
		_4G,
		@Json(name = "5G")
		_5G,
		@Json(name = "WIFI")
		WIFI,
	}

	private static class UserInfo {

		@Json(name = "uid")
		String uid;

		@Json(name = "suffix")
		String suffix;

		@Json(name = "pin")
		String pin;

		@Override
		public String toString() {
			return "User{" +
					"uid='" + uid + '\'' +
					", suffix='" + suffix + '\'' +
					", pin='" + pin + '\'' +
					'}';
		}
	}

	/**
	 * Immutable battery snapshot; equality over all three fields is what decides whether a send
	 * happens.
	 */
	private static class Battery {

		/**
		 * Serves both the one-shot sticky read and the live receiver registration.
		 */
		private static final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

		@Json(name = "level")
		final int level;

		@Json(name = "charging")
		final boolean charging;

		@Json(name = "plugged")
		final Plugged plugged;

		private Battery(int level, boolean charging, Plugged plugged) {
			this.level = level;
			this.charging = charging;
			this.plugged = plugged;
		}

		/**
		 * With a null receiver, registerReceiver only returns the current sticky intent without
		 * registering. If it returns null, the snapshot is null.
		 */
		static Battery read(Context context) {
			Intent b = context.registerReceiver(null, batteryFilter);
			return fromIntent(b);
		}

		static Battery fromIntent(Intent batteryStatus) {
			if (batteryStatus == null)
				return null;
			// Converts the raw level to a percentage with integer division. Example: level 37 on
			// scale 50 gives 37*100/50 = 74. A missing level counts as 0, and a missing scale is
			// taken as 100.
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A full battery also counts as charging.
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
			Plugged plugged = null;
			// plugged stays null when on battery or for an unlisted source. WIRELESS is checked
			// only from API 17.
			int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB)
				plugged = Plugged.USB;
			else if (chargePlug == BatteryManager. BATTERY_PLUGGED_AC)
				plugged = Plugged.AC;
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS)
				plugged = Plugged.WIRELESS;
			return new Battery(level, isCharging, plugged);
		}

		/**
		 * Returns true when the value changed, including null to a value and a value to null, and
		 * stores it. Two nulls or equal values return false. updateWifi and updateSim follow the
		 * same rules.
		 */
		public static boolean updateBattery(DeviceMonitoring monitoring, Battery battery) {
			if (monitoring.battery == null && battery == null)
				return false;
			if (monitoring.battery != null && monitoring.battery.equals(battery))
				return false;
			monitoring.battery = battery;
			return true;
		}

		private enum Plugged {
			@Json(name = "AC")
			AC,
			@Json(name = "USB")
			USB,
			@Json(name = "WIRELESS")
			WIRELESS
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Battery battery = (Battery) o;

			if (level != battery.level) return false;
			if (charging != battery.charging) return false;
			return plugged == battery.plugged;

		}

		@Override
		public int hashCode() {
			int result = level;
			result = 31 * result + (charging ? 1 : 0);
			result = 31 * result + (plugged != null ? plugged.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			return "Battery{" +
					"level=" + level +
					", charging=" + charging +
					", plugged=" + plugged +
					'}';
		}
	}

	private static class WifiStatus {

		/**
		 * Listens for four actions; only network-state and connectivity broadcasts carry the
		 * NetworkInfo extra that networkReceiver inspects.
		 */
		private static final IntentFilter wifiFilter = new IntentFilter() {{
			addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			addAction(WifiManager.RSSI_CHANGED_ACTION);
			addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		}};

		@Json(name = "ssid")
		final String ssid;

		@Json(name = "speed")
		final String speed;

		@Json(name = "strength")
		final int strength;

		/**
		 * A null SSID stays null and an unknown placeholder becomes an empty string. Surrounding
		 * quotes are stripped, so "Home" in quotes becomes Home. Speed 54 becomes "54 Mbps", and 0
		 * or -1 becomes null.
		 */
		private WifiStatus(String rawSsid, int speed, int strength) {
			this.ssid = rawSsid == null ? null : (isUnknownSsid(rawSsid) ? "" : rawSsid.replaceAll("^\"(.*)\"$", "$1"));
			this.speed = speed > 0 ? speed + " Mbps" : null;
			this.strength = strength;
		}

		private static boolean isUnknownSsid(String rawSsid) {
			return "<unknown ssid>".equals(rawSsid) || "0x".equals(rawSsid);
		}

		/**
		 * With no NetworkInfo, only the Wi-Fi manager's state decides.
		 */
		static WifiStatus read(Context context) {
			return read(context, null);
		}

		/**
		 * Returns null when Wi-Fi is off or not fully enabled, or when the given NetworkInfo is
		 * neither connected nor connecting. It also returns null when there is no connection info.
		 * strength runs from 0 to 4 because calculateSignalLevel is asked for 5 levels.
		 */
		static WifiStatus read(Context context, NetworkInfo info) {
			final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final boolean enabled = wifi.isWifiEnabled();
			final int state = wifi.getWifiState();
			if (!enabled)
				return null;
			if (state != WifiManager.WIFI_STATE_ENABLED)
				return null;
			if (info != null && !info.isConnectedOrConnecting())
				return null;
			final WifiInfo winfo = wifi.getConnectionInfo();
			if (winfo == null)
				return null;
			String rawSsid = winfo.getSSID();
			final int speed = winfo.getLinkSpeed();
			final int strength = WifiManager.calculateSignalLevel(winfo.getRssi(), 5);
			// Both conditions are needed: an unknown SSID with a real link speed still produces a
			// status, with an empty ssid.
			if (isUnknownSsid(rawSsid) && speed == -1)
				return null;
			return new WifiStatus(rawSsid, speed, strength);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			WifiStatus that = (WifiStatus) o;

			if (strength != that.strength) return false;
			if (ssid != null ? !ssid.equals(that.ssid) : that.ssid != null) return false;
			return speed != null ? speed.equals(that.speed) : that.speed == null;

		}

		@Override
		public int hashCode() {
			int result = ssid != null ? ssid.hashCode() : 0;
			result = 31 * result + (speed != null ? speed.hashCode() : 0);
			result = 31 * result + strength;
			return result;
		}

		@Override
		public String toString() {
			return "Wifi{" +
					"ssid='" + ssid + '\'' +
					", speed='" + speed + '\'' +
					", strength=" + strength +
					'}';
		}

		public static boolean updateWifi(DeviceMonitoring monitoring, WifiStatus w) {
			if (monitoring.wifi == null && w == null)
				return false;
			if (monitoring.wifi != null && monitoring.wifi.equals(w))
				return false;
			monitoring.wifi = w;
			return true;
		}
	}

	private static class SimStatus {

		@Json(name = "carrier")
		final String carrier;

		@Json(name = "type")
		final Type type;

		@Json(name = "strength")
		final int strength;

		private SimStatus(Type type, String carrier, int strength) {
			this.carrier = carrier;
			this.type = type;
			this.strength = strength;
		}

		static SimStatus read(Context context) {
			return read(context, null);
		}

		/**
		 * Produces a status only while mobile data is DATA_CONNECTED. There is no status without a
		 * telephony service, when the data state is anything else, or when reading it throws
		 * SecurityException.
		 */
		static SimStatus read(Context context, SignalStrength signal) {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null)
				return null;
			Type type = mapNetworkType(tm);
			if (type == null)
				return null;
			try {
				switch (tm.getDataState()) {
					case TelephonyManager.DATA_CONNECTED:
						break;
					default:
						return null;
				}
			} catch (SecurityException e) {
				e.printStackTrace();
				return null;
			}
			String carrier = tm.getNetworkOperatorName();
			int strength = signalLevel(signal);
			return new SimStatus(type, carrier, strength);
		}

		static int signalLevel(SignalStrength signal) { // assume maxlevel
			try {
				// A null signal, as from the initial snapshot or before the first signal callback,
				// gives 4, and so does any exception from getLevel.
				return signal != null ? signal.getLevel() : 4;
			} catch (Exception e) {
				return 4;
			}
		}

		/**
		 * Any network type not listed, including unknown, is reported as _3G, so this never
		 * returns null.
		 */
		private static Type mapNetworkType(TelephonyManager tm) {
			Type type = null;
			switch (tm.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case 17: // TD-SCDMA
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					type = Type._3G;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE: // LTE
				case 18: // IWLAN
				case 19: // LTE_CA
					type = Type._4G;
					break;
				case 20: // NR (5G)
					type = Type._5G;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case 16: // GSM
					type = Type._2G;
					break;
				default:
					return Type._3G;
			}
			return type;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			SimStatus simStatus = (SimStatus) o;

			if (strength != simStatus.strength) return false;
			if (carrier != null ? !carrier.equals(simStatus.carrier) : simStatus.carrier != null)
				return false;
			return type == simStatus.type;

		}

		@Override
		public int hashCode() {
			int result = carrier != null ? carrier.hashCode() : 0;
			result = 31 * result + type.hashCode();
			result = 31 * result + strength;
			return result;
		}

		@Override
		public String toString() {
			return "Sim{" +
					"carrier='" + carrier + '\'' +
					", type=" + type +
					", strength=" + strength +
					'}';
		}

		public static boolean updateSim(DeviceMonitoring monitoring, SimStatus sim) {
			if (monitoring.sim == null && sim == null)
				return false;
			if (monitoring.sim != null && monitoring.sim.equals(sim))
				return false;
			monitoring.sim = sim;
			return true;
		}
	}
}
