package com.drarino.appkit;

import com.drarino.appkit.enums.EmExperienceType;
import com.google.gson.annotations.SerializedName;

/**
 * Class used as a base for all experience events.
 */
public abstract class EmExperienceEvent extends EmEvent {

  // Data members
  @SerializedName("ex")
  private String _experienceID;

  @SerializedName("ss")
  private String _appSessionID;

  @SerializedName("as")
  private Long _openTimestamp;

  @SerializedName("et")
  private EmExperienceType _experienceType;

  /**
   * Initialize a new instance of an EmExperienceEvent.
   *
   * @param emExperience The experience this event applies to.
   */
  public EmExperienceEvent(EmExperience emExperience) {
    // Set when the event object is built, so a close event records the close time in this field
    // too.
    _openTimestamp = System.currentTimeMillis();
    _experienceID = emExperience.getExperienceID();
    // Requires the experience to have a non-null service.
    _appSessionID = emExperience.getService().getAppSessionID();
    _experienceType = emExperience.getExperienceType();
  }

  @Override
  EmEventPriority getEventPriority() {
    // All experience events share this priority unless a subclass overrides it.
    return EmEventPriority.Eventual;
  }

  @Override
  abstract String getTopic();
}
