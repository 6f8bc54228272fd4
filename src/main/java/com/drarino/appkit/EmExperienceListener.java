package com.drarino.appkit;

/**
 * Told on the main thread each time an experience's model changes.
 */
public interface EmExperienceListener {
    void onModelChanged(EmExperience experience, EmModel model);
}
