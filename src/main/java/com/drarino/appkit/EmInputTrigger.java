package com.drarino.appkit;

/**
 * Class used to represent an input trigger.
 */
public class EmInputTrigger {

  // Data members
  private String _triggerKey;
  private boolean _timeMatches = false;
  private String _unparsedTimeTrigger;

  /**
   * Package-private, so only SDK code creates triggers; values never change afterwards.
   */
  EmInputTrigger(String triggerKey, boolean timeMatches, String unparsedTimeTrigger) {
    _triggerKey = triggerKey;
    _timeMatches = timeMatches;
    _unparsedTimeTrigger = unparsedTimeTrigger;
  }

  /**
   * Method used to retrieve the value of the time matches flag.
   *
   * @return Returns true if the time matches.
   */
  public boolean doesTimeMatch() {
    return _timeMatches;
  }

  /**
   * Method used to retrieve the value of this trigger key.
   *
   * @return Returns the value of this trigger key.
   */
  public String getTriggerKey() {
    return _triggerKey;
  }

  /**
   * Method used to retrieve the value of unparsed time trigger string.
   *
   * @return Returns the value of unparsed time trigger string.
   */
  public String getUnparsedTimeTrigger() {
    return _unparsedTimeTrigger;
  }

  @Override
  public String toString() {
    // Joins with ':' and prints null fields as "null", giving for example "key:true:raw". A key
    // containing ':' makes the form ambiguous.
    return _triggerKey + ":" + _timeMatches + ":" + _unparsedTimeTrigger;
  }
}
