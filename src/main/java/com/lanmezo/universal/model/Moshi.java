/*
 * Wraps one shared Moshi instance, built with the Transient and FallbackEnum adapter factories,
 * behind static helpers that get adapters and convert to and from JSON.
 */
package com.lanmezo.universal.model;

import com.lanmezo.universal.api.FallbackEnum;
import com.lanmezo.universal.api.Transient;
import com.squareup.moshi.JsonAdapter;

public final class Moshi {

	private static final com.squareup.moshi.Moshi MOSHI =
		new com.squareup.moshi.Moshi.Builder()
			.add(Transient.ADAPTER_FACTORY)
			.add(FallbackEnum.ADAPTER_FACTORY)
			.build();

	public static <T> JsonAdapter<T> adapter(Class<T> type) {
		return MOSHI.adapter(type);
	}

	public static <T> String toJson(Class<T> clazz, T instance) {
		return MOSHI.adapter(clazz).toJson(instance);
	}

	/**
	 * Any parse exception is printed and swallowed, so null may mean a failure or a JSON null.
	 */
	public static <T> T fromJson(Class<T> clazz, String json) {
		try {
			return MOSHI.adapter(clazz).fromJson(json);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
