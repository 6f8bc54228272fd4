package com.drarino.appkit;

/**
 * Logged when the host closes an experience.
 */
public class EmExperienceCloseEvent extends EmExperienceEvent {

  public EmExperienceCloseEvent(EmExperience emExperience) {
    super(emExperience);
  }

  @Override
  String getTopic() {
    return "exp-close";
  }
}
