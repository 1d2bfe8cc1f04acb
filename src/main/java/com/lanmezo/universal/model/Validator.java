/*
 * Defines pluggable checks on a single value, created through static factories. Each subclass
 * tests one shape: a full regex match, membership in an enum set, text that parses as a JSON
 * object or array, or an exact boxed Boolean, Integer or Long. One subclass accepts anything, and
 * toString describes each validator.
 */
package com.lanmezo.universal.model;

import java.util.EnumSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Validator {

	@Override
	public abstract String toString();

	public abstract boolean isValid(Object value);

	public static Validator ofRegex(String regex) {
		return new RegexValidator(regex);
	}

	public static Validator ofEnum(EnumSet<?> values) {
		return new EnumValidator(values);
	}

	public static Validator ofJson(JsonValidator.Type type) {
		return new JsonValidator(type);
	}

	public static Validator ofBoolean() {
		return new BooleanValidator();
	}

	public static Validator ofInteger() {
		return new IntegerValidator();
	}

	public static Validator ofLong() {
		return new LongValidator();
	}

	public static Validator ignore() {
		return new IgnoreValidator();
	}

	/**
	 * Accepts every value, including null.
	 */
	static class IgnoreValidator extends Validator {

		@Override
		public boolean isValid(Object value) {
			return true;
		}

		@Override
		public String toString() {
			return "IgnoreValidator{}";
		}
	}

	public static class RegexValidator extends Validator {

		private final String regex;

		RegexValidator(String regex) {
			this.regex = regex;
		}

		@Override
		public boolean isValid(Object value) {
			// The whole string must match: with regex [a-z]+, abc passes and abc1 fails.
			// Non-String values throw ClassCastException instead of returning false.
			return Pattern.matches(regex, (String) value);
		}

		public String regex() {
			return regex;
		}

		@Override
		public String toString() {
			return "RegexValidator{" +
				"regex='" + regex + '\'' +
				'}';
		}
	}

	public static class EnumValidator extends Validator {

		private final EnumSet<?> values;

		EnumValidator(EnumSet<?> values) {
			this.values = values;
		}

		@Override
		public boolean isValid(Object value) {
			// Values outside the set, including null, return false.
			return values.contains(value);
		}

		public EnumSet<?> values() {
			// Return a copy so callers cannot modify the validator's set.
			return EnumSet.copyOf(values);
		}

		@Override
		public String toString() {
			return "EnumValidator{" +
				"values=" + values +
				'}';
		}
	}

	public static class JsonValidator extends Validator {

		public enum Type {
			OBJECT,
			ARRAY
		}

		private final Type type;

		JsonValidator(Type type) {
			this.type = type;
		}

		public Type type() {
			return type;
		}

		@Override
		public boolean isValid(Object value) {

			// Null and empty strings are rejected before parsing; non-String values throw
			// ClassCastException.
			if (value == null || ((String) value).isEmpty()) {
				return false;
			}

			try {
				// Building the JSON value is the test and the result is discarded: {} passes for
				// OBJECT, while [1] throws JSONException under OBJECT and yields false.
				switch (type) {
					case OBJECT:
						new JSONObject((String) value);
						break;
					case ARRAY:
						new JSONArray((String) value);
						break;
				}
				return true;
			} catch (JSONException e) {
				return false;
			}
		}

		@Override
		public String toString() {
			return "JsonValidator{}";
		}
	}

	public static class BooleanValidator extends Validator {

		BooleanValidator() {}

		@Override
		public boolean isValid(Object value) {
			// Only a Boolean instance passes; the string true does not.
			return value instanceof Boolean;
		}

		@Override
		public String toString() {
			return "BooleanValidator{}";
		}
	}

	public static class IntegerValidator extends Validator {

		IntegerValidator() {}

		@Override
		public boolean isValid(Object value) {
			return value instanceof Integer;
		}

		@Override
		public String toString() {
			return "IntegerValidator{}";
		}
	}

	public static class LongValidator extends Validator {

		LongValidator() {}

		@Override
		public boolean isValid(Object value) {
			// The boxed type must match exactly: an Integer 5 fails here and a Long 5 fails
			// IntegerValidator.
			return value instanceof Long;
		}

		@Override
		public String toString() {
			return "LongValidator{}";
		}
	}
}
