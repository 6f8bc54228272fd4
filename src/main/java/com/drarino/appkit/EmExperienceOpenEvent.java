package com.drarino.appkit;

/**
 * Logged when the host opens an experience.
 */
public class EmExperienceOpenEvent extends EmExperienceEvent {

  public EmExperienceOpenEvent(EmExperience emExperience) {
    super(emExperience);
  }

  @Override
  String getTopic() {
    return "exp-open";
  }
}
