/*
 * Holds one marketing push and moves it between Android components as a Parcelable. The
 * constructor takes its own copy of the campaign data; writeToParcel and CREATOR.createFromParcel
 * handle the five fields in the same order, so a field added to one must go in the other at the
 * same position.
 */
package com.flurry.android.marketing.messaging.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A Flurry marketing push: what the notification shows, where a click leads and the campaign's
 * Flurry data, which goes with every event logged about it.
 */
public final class FlurryMessage implements Parcelable {
  private final int notificationId;
  private final String title;
  private final String body;
  private final String clickUrl;
  private final HashMap<String, String> flurryData;

  public FlurryMessage(int notificationId, String title, String body, String clickUrl,
      Map<String, String> flurryData) {
    this.notificationId = notificationId;
    this.title = title;
    this.body = body;
    this.clickUrl = clickUrl;
    // Copying keeps later changes to the caller's map out of the message; a null map throws here.
    this.flurryData = new HashMap<>(flurryData);
  }

  public int getNotificationId() {
    return notificationId;
  }

  public String getTitle() {
    return title;
  }

  public String getBody() {
    return body;
  }

  public String getClickUrl() {
    return clickUrl;
  }

  /**
   * Returns the message's own map, so changes made through it change this message.
   */
  public Map<String, String> getFlurryData() {
    return flurryData;
  }

  @Override
  public int describeContents() {
    // Zero means no special objects, such as file descriptors, are written.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(notificationId);
    dest.writeString(title);
    dest.writeString(body);
    dest.writeString(clickUrl);
    dest.writeMap(flurryData);
  }

  @SuppressWarnings("unchecked")
  public static final Creator<FlurryMessage> CREATOR = new Creator<FlurryMessage>() {
    @Override
    public FlurryMessage createFromParcel(Parcel in) {
      int id = in.readInt();
      String title = in.readString();
      String body = in.readString();
      String url = in.readString();
      // The map read here is copied again by the constructor.
      HashMap<String, String> data = in.readHashMap(FlurryMessage.class.getClassLoader());
      return new FlurryMessage(id, title, body, url, data);
    }

    @Override
    public FlurryMessage[] newArray(int size) {
      return new FlurryMessage[size];
    }
  };
}
