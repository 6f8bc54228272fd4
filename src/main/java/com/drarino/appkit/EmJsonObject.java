package com.drarino.appkit;

import com.google.gson.Gson;

/**
 * Class defining the basic JSON object in Drarino's API.
 */
public abstract class EmJsonObject {

  // Data members
  private static Gson GSON = EmService.createGson();

  /**
   * Gets a JSON string representation of this object.
   *
   * @return A JSON string representation of this object.
   */
  public String toJson() {
    // One Gson shared by all subclasses serializes the runtime class's fields.
    return GSON.toJson(this);
  }

  /**
   * Gets a string representation of this object.
   *
   * @return A string representation of this object.
   */
  @Override
  public String toString() {
    // Every toString builds the full JSON.
    return toJson();
  }
}
