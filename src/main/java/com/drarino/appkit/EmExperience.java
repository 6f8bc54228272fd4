package com.drarino.appkit;

import android.os.Handler;
import android.os.Looper;

import com.drarino.appkit.enums.EmContentType;
import com.drarino.appkit.enums.EmExperienceType;
import com.drarino.appkit.enums.EmTriggerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class representing an instance of the Experiences product.
 */
public class EmExperience {

  private List<EmContentType> _contentTypes;
  private String _currentModelID;
  private String _experienceID;
  private EmExperienceType _experienceType;
  private List<EmExperienceListener> _listeners;
  private Map<String, EmModel> _models;
  private EmService _service;
  private List<EmTriggerType> _triggerTypes;

  /**
   * Starts with every content type and trigger type enabled and a fresh ID, and registers with the
   * service only after every field is set.
   */
  EmExperience(EmExperienceType experienceType, EmService service) {
    _contentTypes = getDefaultContentTypes();
    // Each instance gets its own ID, so two experiences of the same type are told apart in the
    // events they log.
    _experienceID = EmGuid.generateGuid(10);
    _triggerTypes = getDefaultTriggerTypes();
    _models = new HashMap<>();
    _listeners = new ArrayList<>();

    _experienceType = experienceType;
    _service = service;

    _service.storeExperience(this);
  }

  /**
   * Groups tokens by trigger ID and keeps input order within each group. Tokens sharing an ID end
   * up in one list, and an empty input gives an empty map.
   */
  private Map<String, List<EmAnalyzerToken>> convertTokenListToMap(List<EmAnalyzerToken> tokenList) {
    Map<String, List<EmAnalyzerToken>> tokenMap = new HashMap<>();

    // Loop through all of the tokens in the token list.
    for (EmAnalyzerToken token : tokenList) {

      // Get the trigger ID for this token.
      String triggerId = token.getTriggerID();

      // Has this trigger ID been seen before?
      if (!tokenMap.containsKey(triggerId)) {
        tokenMap.put(triggerId, new ArrayList<>());
      }

      // Add the token to the map.
      tokenMap.get(triggerId).add(token);
    }

    // Return the token map.
    return tokenMap;
  }

  /**
   * Sorts the given list in place, so the caller's list is reordered. It then greedily keeps each
   * token that overlaps none already kept. Null or empty input gives an empty list. Example: with
   * A highest, B overlapping A and C overlapping neither, the result is [A, C].
   */
  private static List<EmAnalyzerToken> filterToLongestTokens(List<EmAnalyzerToken> tokens) {
    List<EmAnalyzerToken> filteredTokens = new ArrayList<>();

    // Are there any tokens to filter?
    if ((tokens != null) && (!tokens.isEmpty())) {

      // Sort the tokens in descending order.
      Collections.sort(tokens);
      // Ascending sort then reverse gives highest-first order, so higher-ranked tokens win every
      // overlap.
      Collections.reverse(tokens);

      // Loop through all of the tokens.
      for (EmAnalyzerToken token : tokens) {
        if (filteredTokens.isEmpty()) {
          filteredTokens.add(token);
          continue;
        }

        // Run through the filtered tokens and compare for overlap.
        boolean overlapFound = false;
        for (EmAnalyzerToken filteredToken : filteredTokens) {
          // Only kept tokens are compared, so a token already dropped never blocks a later one.
          if (token.overlapsToken(filteredToken)) {
            overlapFound = true;
            break;
          }
        }

        // If there was no overlap, add this token to the list.
        if (!overlapFound) {
          filteredTokens.add(token);
        }
      }
    }

    // Return the filtered token list.
    return filteredTokens;
  }

  private List<EmContentType> getDefaultContentTypes() {
    // Arrays.asList gives a fixed-size list, so add or remove on it throws
    // UnsupportedOperationException.
    return Arrays.asList(EmContentType.values());
  }

  private List<EmTriggerType> getDefaultTriggerTypes() {
    return Arrays.asList(EmTriggerType.values());
  }

  /**
   * Compares sets of ident strings, so token order and duplicate idents make no difference.
   */
  private boolean hasSameAnalyzers(EmModel model1, List<EmAnalyzerToken> tokens2) {

    // Get the idents for the first model's tokens.
    Set<String> analyzerIdentSet1 = new HashSet<>();
    for (EmAnalyzerToken token : model1.getAnalyzerTokens()) {
      analyzerIdentSet1.add(token.getIdentString());
    }

    // Get the idents for the tokens passed in.
    Set<String> analyzerIdentSet2 = new HashSet<>();
    for (EmAnalyzerToken token : tokens2) {
      analyzerIdentSet2.add(token.getIdentString());
    }

    return analyzerIdentSet1.equals(analyzerIdentSet2);
  }

  /**
   * Runs on whatever thread calls it. A listener must not add or remove listeners during the
   * callback, or the ArrayList iterator throws ConcurrentModificationException.
   */
  private void reportModelToListeners(EmModel model) {
    for (EmExperienceListener listener : _listeners) {
      listener.onModelChanged(this, model);
    }
  }

  /**
   * A null model is dropped without notifying anyone. Once the cache holds more than ten models it
   * is cut down to the current one before the new model is added, so 11 entries become 1 and then
   * 2. If the current ID has no cached model, nothing is pruned.
   */
  private void storeAndReportModelToListeners(final EmModel model) {

    // Is there any model to store and report?
    if (model == null) {
      return;
    }

    // Are there more than ten cached models?  If so, delete any models that are not the current one.
    if (_models.size() > 10) {

      // Get the current model.
      EmModel currentModel = _models.get(_currentModelID);

      // Does the current model exist?
      if (currentModel != null) {

        // Clear all of the elements out of the models dictionary.
        _models.clear();

        // Add the current model details back into the models dictionary.
        _models.put(_currentModelID, currentModel);
      }
    }

    // Set the new current model.
    _currentModelID = model.getModelID();

    // Cache the model for later use.
    _models.put(_currentModelID, model);

    // Listeners are called later on the main thread, after this method returns. If posting fails
    // they are called at once on the calling thread instead.
    try {

      // Create an event handler to execute the event on the main thread.
      Handler mainThreadHandler = new Handler(Looper.getMainLooper());

      // Execute the event on the main thread.
      mainThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          reportModelToListeners(model);
        }
      });
    }

    // An exception was thrown while trying to execute on the main thread.
    catch (Exception e) {

      // Just report the model from whatever thread we happen to be executing on.
      reportModelToListeners(model);
    }
  }

  /**
   * Add a listener to the experience.
   */
  public void addExperienceListener(EmExperienceListener experienceListener) {
    // Duplicates are allowed, and a listener added twice is notified twice.
    _listeners.add(experienceListener);
  }

  /**
   * Used to signify the closure of an experience.
   */
  public void closeExperience() {
    // The close event takes its own timestamp and gets its IDs from this experience at the time of
    // the call.
    EmKit.getInstance().logEvent(new EmExperienceCloseEvent(this));
  }

  /**
   * Method used to retrieve the array of enabled content types.
   *
   * @return Returns the array of enabled content types.
   */
  public List<EmContentType> getContentTypes() {
    // Returns the live list, which may be fixed-size and backed by the array given to
    // setContentTypes.
    return _contentTypes;
  }

  /**
   * Method used to retrieve the experience's ID.
   *
   * @return The experience ID for this experience.
   */
  public String getExperienceID() {
    return _experienceID;
  }

  /**
   * Method used to retrieve the type of this experience.
   *
   * @return Returns the type of the experience.
   */
  public EmExperienceType getExperienceType() {
    return _experienceType;
  }

  /**
   * Method used to retrieve the service instance attached to this experience.
   *
   * @return Returns the service instance tied to this instance of the Experiences product.
   */
  EmService getService() {
    return _service;
  }

  /**
   * Used to signify the opening of a new experience.
   */
  public void openExperience() {
    EmKit.getInstance().logEvent(new EmExperienceOpenEvent(this));
  }

  /**
   * Only text change events are handled. Any exception is logged and swallowed, so the caller
   * never sees it and listeners hear nothing for that event.
   */
  void processEvent(EmEvent emEvent) {
    try {

      // Is this a text change event?
      if (emEvent instanceof EmTextChangeEvent) {
        storeAndReportModelToListeners(processTextChangedEvent((EmTextChangeEvent)emEvent));
      }
    }

    // Log the exception.
    catch (Exception e) {
      EmService.log(e);
    }
  }

  /**
   * Returns null when no Plaset is cached. If the matched XPLA IDs equal the current model's, that
   * model is updated in place and returned. Otherwise a new model is built, which is empty when
   * nothing matched.
   */
  EmModel processTextChangedEvent(EmTextChangeEvent textChangeEvent) {

    // Get the current text in the event.
    String eventText = textChangeEvent.getText();

    // Get the cached Plaset data.
    EmService.PlasetCachedData plasetCachedData = _service.getPlasetData();

    // Is there a current Plaset loaded?
    if (plasetCachedData != null) {

      // Initialize the text.
      String text = (eventText == null) ? "" : eventText;
      // The lowered, trimmed text is used only for the banned-word check; trigger matching
      // receives the raw event.
      text = text.toLowerCase().trim();

      // Does the text contain a banned word?
      boolean containsBrandedWord = _service.containsBannedWord(text);

      // Create the list of tokens.
      List<EmAnalyzerToken> analyzerTokenList = new ArrayList<>();

      // Create a set of XPLA IDs.
      Set<String> matchXplaIdSet2 = new HashSet<>();

      // Create a map for previously matched trigger sets.
      Map<String, List<EmService.PlasetTriggerSetMember>> triggerSetsMap = new HashMap<>();

      // Loop through all of the triggers in the Plaset.
      for (String triggerID : plasetCachedData.triggers.keySet()) {

        // Get the trigger for this ID.
        EmService.PlasetTrigger trigger = plasetCachedData.triggers.get(triggerID);

        // Initialize a flag.
        boolean updateTokenList = true;

        // Get the trigger set for this trigger.
        List<EmService.PlasetTriggerSetMember> triggerSetMembers = plasetCachedData.triggerSets.get(trigger.triggerID);

        // Is there a trigger set matching this trigger?
        if (triggerSetMembers != null) {

          // Add the trigger set to the trigger list.
          triggerSetsMap.put(trigger.triggerID, triggerSetMembers);

          // Create a list of XPLA IDs.
          List<String> xplaIdList1 = new ArrayList<>();

          // Loop through the trigger set members.
          for (EmService.PlasetTriggerSetMember triggerSetMember : triggerSetMembers) {

            // Add the trigger set member's XPLA ID to the list.
            xplaIdList1.add(triggerSetMember.xplaID);

            // Is this XPLA branded and the text contains a banned word?
            if (containsBrandedWord && triggerSetMember.isBranded()) {
              // One branded member is enough to drop the whole trigger set while a banned word is
              // present.
              updateTokenList = false;
              break;
            }
          }

          // Is it OK to update the token list?
          if (updateTokenList) {

            // Get the matching tokens for this trigger.
            List<EmAnalyzerToken> matchingTokens = trigger.getMatchingTokensForEvent(textChangeEvent, _triggerTypes);

            // Are there any matching tokens?
            if ((matchingTokens != null) && (!matchingTokens.isEmpty())) {

              // Add matching XPLAs to the collection.
              matchXplaIdSet2.addAll(xplaIdList1);

              // Add the matching tokens to the collection.
              analyzerTokenList.addAll(matchingTokens);
            }
          }
        }
      }

      // Has the model been initialized and is it the same as the current model?
      EmModel currentModel = null;
      // The reuse path mutates the cached current model, and its tokens are replaced only when
      // their ident sets differ.
      if ((_currentModelID != null) && (_models.containsKey(_currentModelID))) {

        // Get the current model.
        currentModel = _models.get(_currentModelID);

        // Does the current model contain the same XPLAs?
        if (currentModel.getMatchXplaIDs().equals(matchXplaIdSet2)) {

          // Filter the token list to the longest matched tokens.
          List<EmAnalyzerToken> filteredTokenList = filterToLongestTokens(analyzerTokenList);

          // Does the current model have the same analyzers as the filtered token list?
          if (!hasSameAnalyzers(currentModel, filteredTokenList)) {

            // Clear all of the analyzer tokens from the model.
            currentModel.clearAnalyzerTokens();

            // Add the new token list to the model.
            currentModel.addAnalyzerTokens(filteredTokenList);
          }

          // Return the current model.
          return currentModel;
        }
      }

      // Create a new model for the Plaset.
      EmModel newModel = new EmModel(plasetCachedData.plasetID, _service, this);

      // Were there no token matches?
      if (analyzerTokenList.isEmpty()) {
        // An empty model is still stored as current and reported to listeners.
        return newModel;
      }

      // Sort the matched tokens in descending order.
      Collections.sort(analyzerTokenList);
      // Highest-ranked tokens come first. This order is kept when tokens are later selected for
      // the model.
      Collections.reverse(analyzerTokenList);

      // Create a set of trigger IDs.
      Set<String> positionTriggerIDSet = new LinkedHashSet<>();

      // Loop through the sorted tokens.
      for (EmAnalyzerToken analyzerToken : analyzerTokenList) {
        // A LinkedHashSet is used, so triggers are visited in sorted token order, and match
        // positions follow that order.
        positionTriggerIDSet.add(analyzerToken.getTriggerID());
      }

      // Create a list for the matches.
      List<EmMatch> matchList = new ArrayList<>();

      // Create a set of matched position trigger IDs.
      Set<String> matchedPositionTriggerIdSet = new HashSet<>();

      // Initialize a position counter to 1.
      int positionCounter = 1;

      // Run through all of the position triggers calculated earlier.
      for (String triggerID : positionTriggerIDSet) {
        // Positions advance only for matches that end up with content. One trigger can take
        // several positions, one per member. An exception skips the rest of that trigger only.
        try {

          // Does the position trigger ID exist in the trigger sets map?
          if (triggerSetsMap.containsKey(triggerID)) {

            // Get the trigger set members for this trigger ID.
            List<EmService.PlasetTriggerSetMember> triggerSetMembers = triggerSetsMap.get(triggerID);

            // Loop through all the trigger set members.
            for (EmService.PlasetTriggerSetMember triggerSetMember : triggerSetMembers) {

              // Get the XPLA data object for this trigger set member.
              EmService.PlasetXpla xplaData = plasetCachedData.xplas.get(triggerSetMember.xplaID);

              // Is there XPLA data?
              if (xplaData != null) {

                // No sponsorship by default.
                EmTransaction sponsorship = null;

                // Is there an ad associated with this XPLA?
                if (xplaData.adID != null) {

                  // Get the ad data for this XPLA.
                  EmService.PlasetAd adData = plasetCachedData.ads.get(xplaData.adID);

                  // Was there ad data?
                  if (adData != null) {

                    // Initialize the sponsorship.
                    sponsorship = new EmTransaction(triggerSetMember.transactionID, adData.advertiserID, adData.campaignID, xplaData.adID);
                  }
                }

                // Is there an XPLA package list?  If not, continue to next trigger set member.
                if ((xplaData.contentIDs == null) || (xplaData.contentIDs.isEmpty())) {
                  // An XPLA without content IDs uses no position.
                  continue;
                }

                // Create a match for this XPLA.
                EmMatch match = new EmMatch(newModel, getExperienceID(), triggerID, triggerSetMember.xplaID, triggerSetMember.serverScore, positionCounter, sponsorship, _service);

                // Initialize a package position counter.
                int packagePositionCounter = 1;

                // Loop through the package IDs.
                for (String packageID : xplaData.contentIDs) {

                  // Get the package data for this package ID.
                  EmService.PlasetContent packageData = plasetCachedData.content.get(packageID);

                  // Is there package data for this ID?
                  if (packageData != null) {

                    // Skip content types not enabled for this experience.
                    if ((_contentTypes != null) && (!_contentTypes.contains(packageData.contentType))) {
                      // A null type list allows every type. Skipped or asset-less packages use no
                      // package position, so positions stay 1, 2, 3 with no gaps.
                      continue;
                    }

                    // Create the content for this package.
                    EmContent content = new EmContent(match, _service, packageData, xplaData, packagePositionCounter, plasetCachedData.plasetID, plasetCachedData.gpsID);

                    // Does the package have any assets?
                    if ((packageData.assetIDs != null) && (!packageData.assetIDs.isEmpty())) {

                      // Loop through the asset IDs.
                      for (String assetID : packageData.assetIDs) {

                        // Get the asset data for this asset ID.
                        EmService.PlasetAsset assetData = plasetCachedData.assets.get(assetID);

                        // Is there asset data for this ID?
                        if (assetData != null)
                          content.addAsset(assetData);
                      }

                      // Does this content have any assets?
                      if (!content.isEmpty()) {

                        // Add the content to the match.
                        match.addContent(content);

                        // Increment the package position counter.
                        ++packagePositionCounter;
                      }
                    }
                  }
                }

                // Does this match have content?
                if (!match.isEmpty()) {

                  // Add the match to the list.
                  matchList.add(match);

                  // Add the trigger ID to the set.
                  matchedPositionTriggerIdSet.add(triggerID);

                  // Increment the position counter.
                  ++positionCounter;
                }
              }
            }
          }
        }

        // Log the exception, but just continue onward.
        catch (Exception e) {
          // Logging and moving on lets the other triggers still produce matches.
          EmService.log(e);
        }
      }

      // Create a list of tokens whose triggers produced matches.
      List<EmAnalyzerToken> longestMatchedTokens2 = new ArrayList<>();

      // Loop through all of the sorted tokens.
      for (EmAnalyzerToken analyzerToken : analyzerTokenList) {

        // Does this token match one of the matched matches?
        if (matchedPositionTriggerIdSet.contains(analyzerToken.getTriggerID())) {
          // Only triggers that produced content keep tokens. Overlap filtering runs after this, so
          // a trigger with no content cannot push out one that has content.
          longestMatchedTokens2.add(analyzerToken);
        }
      }

      // Filter the longest matched tokens.
      List<EmAnalyzerToken> filteredTokens = filterToLongestTokens(longestMatchedTokens2);

      // Convert the longest matched tokens to a token list dictionary.
      Map<String, List<EmAnalyzerToken>> longestMatchedTokens = convertTokenListToMap(filteredTokens);

      // Loop through all of the matches and make sure there are tokens for the positions.
      for (EmMatch match : matchList) {

        // Is there an entry for the position ID?
        if (longestMatchedTokens.containsKey(match.getTriggerID())) {

          // Add the tokens to the model.
          newModel.addAnalyzerTokens(longestMatchedTokens.get(match.getTriggerID()));

          // Add the match to the model.
          newModel.addMatch(match);
        }
      }

      // Sort the tokens found.
      newModel.sortTokens();

      // Return the new model.
      return newModel;
    }

    // There is no Plaset available.
    else {
      // A null result is ignored by storeAndReportModelToListeners, so listeners are not told.
      return null;
    }
  }

  /**
   * Remove a listener to the experience.
   */
  public void removeExperienceListener(EmExperienceListener experienceListener) {
    // ArrayList.remove takes out only the first occurrence of a listener added more than once.
    _listeners.remove(experienceListener);
  }

  /**
   * Method used to set the value of the content type array.
   *
   * @param contentType The content type to enable for this experience.
   */
  public void setContentType(EmContentType contentType) {
    // Null resets to every content type rather than disabling all.
    if (contentType == null)
      _contentTypes = getDefaultContentTypes();
    else
      setContentTypes(new EmContentType[] {contentType});
  }

  /**
   * Method used to set the value of the content type array.
   *
   * @param contentTypes The content types to enable for this experience.
   */
  public void setContentTypes(EmContentType[] contentTypes) {
    // Arrays.asList is backed by the caller's array, so later writes to that array change the
    // enabled types.
    if (contentTypes == null)
      _contentTypes = getDefaultContentTypes();
    else
      _contentTypes = Arrays.asList(contentTypes);
  }

  /**
   * Method used to set the value of the trigger type array.
   *
   * @param triggerType The trigger type to enable for this experience.
   */
  public void setTriggerType(EmTriggerType triggerType) {
    // Null resets to every trigger type rather than disabling all.
    if (triggerType == null)
      _triggerTypes = getDefaultTriggerTypes();
    else
      setTriggerTypes(new EmTriggerType[] {triggerType});
  }

  /**
   * Method used to set the value of the trigger type array.
   *
   * @param triggerTypes The trigger types to enable for this experience.
   */
  public void setTriggerTypes(EmTriggerType[] triggerTypes) {
    // The list is backed by the caller's array, so later writes to it change the enabled trigger
    // types.
    if (triggerTypes == null)
      _triggerTypes = getDefaultTriggerTypes();
    else
      _triggerTypes = Arrays.asList(triggerTypes);
  }

  /**
   * Passes changed text on to the Drarino services.
   *
   * @param text The changed text.
   */
  public void textChanged(String text) {
    // Goes to the EmKit singleton, not to this instance directly.
    EmKit.getInstance().textChanged(text);
  }
}
