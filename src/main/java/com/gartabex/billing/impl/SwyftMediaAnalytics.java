/*
 * Analytics event body laid out for Gson. The constructor spreads the Builder's flat fields into a
 * top-level object with token, app, a nested data object and a geo array. The data object holds
 * the event fields plus device and user sub-objects, each built from the same Builder through its
 * static getters. Fields without @SerializedName are written under their Java names, so userID
 * becomes "userID" and appStore becomes "appStore".
 */
package com.gartabex.billing.impl;

import com.google.gson.annotations.SerializedName;

public class SwyftMediaAnalytics {

	@SerializedName("token")
	private String token;

	@SerializedName("app")
	private String app;

	@SerializedName("data")
	private Data data;

	@SerializedName("geo")
	private double[] geo;

	public SwyftMediaAnalytics(Builder builder) {
		token = Builder.getToken(builder);
		app = Builder.getApp(builder);
		data = new Data(builder);
		// geo is always a two-element array in Builder order. For example, geoValue1 1.5 and
		// geoValue2 2.5 serialize as "geo":[1.5,2.5].
		geo = new double[] { Builder.getGeoValue1(builder), Builder.getGeoValue2(builder) };
	}

	/**
	 * Private inner classes, built only inside the outer constructor; Gson writes their fields as
	 * nested JSON objects.
	 */
	private class Data {
		private String content;

		private String brand;

		private String event;

		private String userID;

		private String time;

		private String itemID;

		private String recipient;

		private String price;

		private String currency;

		private String appStore;

		@SerializedName("device")
		private SwyftDevice device;

		@SerializedName("user")
		private SwyftUser user;

		public Data(Builder builder) {
			content = Builder.getContent(builder);
			brand = Builder.getBrand(builder);
			event = Builder.getEvent(builder);
			userID = Builder.getUserID(builder);
			time = Builder.getTime(builder);
			itemID = Builder.getItemID(builder);
			recipient = Builder.getRecipient(builder);
			price = Builder.getPrice(builder);
			currency = Builder.getCurrency(builder);
			appStore = Builder.getAppStore(builder);
			device = new SwyftDevice(builder);
			user = new SwyftUser(builder);
		}

	}

	private class SwyftDevice {
		@SerializedName("model")
		private String model;

		/**
		 * The key "OS" matches the field name, so the annotation keeps the key fixed if the field
		 * is renamed.
		 */
		@SerializedName("OS")
		private String OS;

		public SwyftDevice(Builder builder) {
			model = Builder.getModel(builder);
			OS = Builder.getOS(builder);
		}
	}

	private class SwyftUser {
		@SerializedName("dob")
		private String dob;
		@SerializedName("gender")
		private String gender;

		public SwyftUser(Builder builder) {
			dob = Builder.getDob(builder);
			gender = Builder.getGender(builder);
		}
	}

	/**
	 * The values of one report, read by the constructors through the static getters.
	 */
	public static class Builder {
		private String token;
		private String app;
		private double geoValue1;
		private double geoValue2;
		private String content;
		private String brand;
		private String event;
		private String userID;
		private String time;
		private String itemID;
		private String recipient;
		private String price;
		private String currency;
		private String appStore;
		private String model;
		private String OS;
		private String dob;
		private String gender;

		/**
		 * Each static getter takes the builder as its argument and returns one field unchanged; a
		 * null builder throws NullPointerException.
		 */
		static String getToken(Builder builder) {
			return builder.token;
		}

		static String getApp(Builder builder) {
			return builder.app;
		}

		static double getGeoValue1(Builder builder) {
			return builder.geoValue1;
		}

		static double getGeoValue2(Builder builder) {
			return builder.geoValue2;
		}

		static String getContent(Builder builder) {
			return builder.content;
		}

		static String getBrand(Builder builder) {
			return builder.brand;
		}

		static String getEvent(Builder builder) {
			return builder.event;
		}

		static String getUserID(Builder builder) {
			return builder.userID;
		}

		static String getTime(Builder builder) {
			return builder.time;
		}

		static String getItemID(Builder builder) {
			return builder.itemID;
		}

		static String getRecipient(Builder builder) {
			return builder.recipient;
		}

		static String getPrice(Builder builder) {
			return builder.price;
		}

		static String getCurrency(Builder builder) {
			return builder.currency;
		}

		static String getAppStore(Builder builder) {
			return builder.appStore;
		}

		static String getModel(Builder builder) {
			return builder.model;
		}

		static String getOS(Builder builder) {
			return builder.OS;
		}

		static String getDob(Builder builder) {
			return builder.dob;
		}

		static String getGender(Builder builder) {
			return builder.gender;
		}
	}
}
