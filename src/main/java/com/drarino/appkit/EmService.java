/*
 * Keeps a client in step with a JSON stream API. It pulls two streams, the kit configuration
 * ("kconf") and the "plaset" trigger and content tables, caches each in local storage with the
 * time it was pulled, and reschedules the next pull on a single-thread scheduler. It also pushes
 * events to streams, grouped by topic. Events enter through processEvent on a new thread and are
 * handled by type. They are then sent at once or queued, and pushDelayedEvents flushes the queue
 * later. Plaset tables arrive as rows whose column positions come from a "#header" row, so the
 * static indexes must be set before rows are parsed. startSyncService must create the scheduler
 * before the first pulls, or those pulls will not reschedule themselves.
 */
package com.drarino.appkit;

import android.app.Activity;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.drarino.appkit.enums.EmAssetFormat;
import com.drarino.appkit.enums.EmAssetType;
import com.drarino.appkit.enums.EmContentType;
import com.drarino.appkit.enums.EmTriggerType;
import com.drarino.appkit.exception.EmApiRequestException;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class EmService
{
	/**
	 * Shape of a failed response body. post uses it to choose the message for
	 * EmApiRequestException.
	 */
	private class ApiError
	{
		@SerializedName("data")
		private String _data;
		@SerializedName("status")
		private String _status;

		public String getData()
		{
			return _data;
		}

		/**
		 * True only for status "error" (any case) with non-blank data. For example,
		 * {"status":"ERROR","data":" "} gives false, so post falls back to the HTTP reason phrase.
		 */
		public boolean hasErrorResponse()
		{
			if ("error".equalsIgnoreCase(_status) && _data != null && _data.trim().length() > 0)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Serialized as "kit" in pull and push requests. The platform is fixed to "and", and the
	 * version comes from EmKit. The kit ID is read at construction, so EmKit.getInstance() must
	 * already hold a kit ID.
	 */
	public class EmKitParameter extends EmJsonObject
	{
		@SerializedName("id")
		private String _kitID;

		@SerializedName("plat")
		private String _platform = "and";

		@SerializedName("ver")
		private String _version = EmKit.getAppKitVersion();

		public EmKitParameter()
		{
			_kitID = EmKit.getInstance().getKitID();
		}
	}

	/**
	 * One row of the "ads" table. Column positions are static and shared by every row and every
	 * PlasetCachedData, and updateJsonIndexes sets them from the header row.
	 */
	static class PlasetAd
	{
		private static Integer ADVERTISER_INDEX = null;
		private static Integer CAMPAIGN_INDEX = null;

		private static Integer CLIENT_INDEX = null;

		/**
		 * Matches header names ignoring case and skips unknown or null ones. A column missing from
		 * this header keeps whatever index it had before, which is null until first set. For
		 * example, ["av","cl"] sets ADVERTISER_INDEX=0 and CLIENT_INDEX=1 and leaves
		 * CAMPAIGN_INDEX unchanged.
		 */
		public static void updateJsonIndexes(List<String> jsonHeaderRow)
		{
			if (jsonHeaderRow != null)
			{
				for (int i = 0; i < jsonHeaderRow.size(); i++)
				{
					String headerName = jsonHeaderRow.get(i);
					if (headerName != null)
					{
						if (headerName.equalsIgnoreCase("av"))
						{
							ADVERTISER_INDEX = i;
						}
						else if (headerName.equalsIgnoreCase("ca"))
						{
							CAMPAIGN_INDEX = i;
						}
						else if (headerName.equalsIgnoreCase("cl"))
						{
							CLIENT_INDEX = i;
						}
					}
				}
			}
		}

		public String adId;

		public String advertiserID;
		public String campaignID;

		public String clientID;

		/**
		 * Reads only the columns whose index is known and leaves the others null. A row shorter
		 * than an index throws IndexOutOfBoundsException, which PlasetCachedData catches, dropping
		 * just this row.
		 */
		private PlasetAd(String adID, List<String> jsonBodyRow)
		{
			adId = adID;
			if (ADVERTISER_INDEX != null)
			{
				advertiserID = jsonBodyRow.get(ADVERTISER_INDEX);
			}
			if (CAMPAIGN_INDEX != null)
			{
				campaignID = jsonBodyRow.get(CAMPAIGN_INDEX);
			}
			if (CLIENT_INDEX != null)
			{
				clientID = jsonBodyRow.get(CLIENT_INDEX);
			}
		}
	}

	/**
	 * One row of the assets ("ras") table, using the same static header-index scheme as PlasetAd.
	 */
	static class PlasetAsset
	{
		private static Integer CONTENT_ID_INDEX = null;
		private static Integer EXTENSION_INDEX = null;
		private static Integer FORMAT_INDEX = null;
		private static Integer HEIGHT_INDEX = null;
		private static Integer MULTIPLIERS_INDEX = null;
		private static Integer WIDTH_INDEX = null;

		public static void updateJsonIndexes(List<String> jsonHeaderRow)
		{
			if (jsonHeaderRow != null)
			{
				for (int i = 0; i < jsonHeaderRow.size(); i++)
				{
					String headerName = jsonHeaderRow.get(i);
					if (headerName != null)
					{
						if (headerName.equalsIgnoreCase("re"))
						{
							EXTENSION_INDEX = i;
						}
						else if (headerName.equalsIgnoreCase("rh"))
						{
							HEIGHT_INDEX = i;
						}
						else if (headerName.equalsIgnoreCase("rm"))
						{
							MULTIPLIERS_INDEX = i;
						}
						else if (headerName.equalsIgnoreCase("rw"))
						{
							WIDTH_INDEX = i;
						}
						else if (headerName.equalsIgnoreCase("rf"))
						{
							FORMAT_INDEX = i;
						}
						else if (headerName.equalsIgnoreCase("co"))
						{
							CONTENT_ID_INDEX = i;
						}
					}
				}
			}
		}

		public EmAssetFormat assetFormat;

		public String assetID;
		public EmAssetType assetType;
		public String contentID;
		public int height;

		public List<Integer> multipliers = new ArrayList();
		public int width;

		/**
		 * Numeric cells are parsed with new Integer and unboxed into int fields. Multipliers come
		 * from a comma-separated cell, so "1,2,3" gives [1,2,3]. A non-numeric cell throws
		 * NumberFormatException, and the caller then skips the whole asset.
		 */
		private PlasetAsset(String assetID, List<String> jsonBodyRow)
		{
			this.assetID = assetID;
			if (EXTENSION_INDEX != null)
			{
				assetType = EmAssetType.getAssetType(jsonBodyRow.get(EXTENSION_INDEX));
			}
			if (HEIGHT_INDEX != null)
			{
				height = new Integer(jsonBodyRow.get(HEIGHT_INDEX));
			}
			if (MULTIPLIERS_INDEX != null)
			{
				String[] multipliers = jsonBodyRow.get(MULTIPLIERS_INDEX).split(",");
				for (String m : multipliers)
				{
					this.multipliers.add(new Integer(m));
				}
			}
			if (WIDTH_INDEX != null)
			{
				width = new Integer(jsonBodyRow.get(WIDTH_INDEX));
			}
			if (FORMAT_INDEX != null)
			{
				assetFormat = EmAssetFormat.getAssetFormat(jsonBodyRow.get(FORMAT_INDEX));
			}
			if (CONTENT_ID_INDEX != null)
			{
				contentID = jsonBodyRow.get(CONTENT_ID_INDEX);
			}
		}
	}

	/**
	 * In-memory form of one plaset. Each map is keyed by the row key from the response, and
	 * triggerSets holds the members of each trigger set in row order.
	 */
	class PlasetCachedData
	{
		public Map<String, PlasetAd> ads;
		public Map<String, PlasetAsset> assets;
		public Map<String, PlasetContent> content;

		public String gpsID;

		public String plasetID;

		public Map<String, List<PlasetTriggerSetMember>> triggerSets;

		public Map<String, PlasetTrigger> triggers = new HashMap();

		public Map<String, PlasetXpla> xplas;

		/**
		 * For each object table, the static column indexes are set from that table's "#header" row
		 * before any entry is built, because the row constructors read those indexes. Each failing
		 * row is swallowed on its own, so one bad row loses only itself.
		 */
		private PlasetCachedData(StreamPullResponsePlaset plaset)
		{
			triggerSets = new HashMap();
			xplas = new HashMap();
			assets = new HashMap();
			content = new HashMap();
			ads = new HashMap();
			plasetID = plaset.id;
			gpsID = plaset.gpsId;
			if (plaset.triggerSet != null)
			{
				// Builds a member from each row of each trigger set. The outer catch keeps the
				// other sets if one set's rows cannot be read.
				for (String key : plaset.triggerSet.keySet())
					try
					{
						if (!triggerSets.containsKey(key))
						{
							triggerSets.put(key, new ArrayList());
						}
						List<List<String>> bodyRows = plaset.triggerSet.get(key);
						for (List<String> bodyRow : bodyRows)
						{
							try
							{
								triggerSets.get(key).add(new PlasetTriggerSetMember(bodyRow));
							}
							catch (Exception e)
							{

							}
						}
					}
					catch (Exception e)
					{

					}
			}
			StreamPullResponsePlasetObjs responseObjs = plaset.objs;
			if (responseObjs.triggers != null)
			{
				PlasetTrigger.updateJsonIndexes((List) responseObjs.triggers.get("#header"));
				for (String key : responseObjs.triggers.keySet())
					try
					{
						triggers.put(key, new PlasetTrigger(key, (List) responseObjs.triggers.get(key)));
					}
					catch (Exception e)
					{

					}
			}

			if (responseObjs.xplas != null)
			{
				PlasetXpla.updateJsonIndexes((List) responseObjs.xplas.get("#header"));
				for (String key : responseObjs.xplas.keySet())
					try
					{
						xplas.put(key, new PlasetXpla(key, (List) responseObjs.xplas.get(key)));
					}
					catch (Exception e)
					{

					}
			}

			if (responseObjs.assets != null)
			{
				PlasetAsset.updateJsonIndexes((List) responseObjs.assets.get("#header"));
				for (String key : responseObjs.assets.keySet())
					try
					{
						assets.put(key, new PlasetAsset(key, (List) responseObjs.assets.get(key)));
					}
					catch (Exception e)
					{

					}
			}

			if (responseObjs.content != null)
			{
				PlasetContent.updateJsonIndexes((List) responseObjs.content.get("#header"));
				for (String key : responseObjs.content.keySet())
					try
					{
						content.put(key, new PlasetContent(key, (List) responseObjs.content.get(key)));
					}
					catch (Exception e)
					{

					}
			}

			if (responseObjs.ads != null)
			{
				PlasetAd.updateJsonIndexes((List) responseObjs.ads.get("#header"));
				for (String key : responseObjs.ads.keySet())
					try
					{
						ads.put(key, new PlasetAd(key, (List) responseObjs.ads.get(key)));
					}
					catch (Exception e)
					{

					}
			}
		}
	}

	/**
	 * One row of the content ("cos") table. Rows are List<Object> because the "ras" cell holds a
	 * JSON array of asset IDs while the other cells hold strings.
	 */
	static class PlasetContent
	{
		private static Integer ASSETS_INDEX = null;
		private static Integer CD_INDEX = null;
		private static Integer CLIENT_INDEX = null;
		private static Integer CONTENT_TYPE_INDEX = null;

		public static void updateJsonIndexes(List<Object> jsonHeaderRow)
		{
			if (jsonHeaderRow != null)
			{
				for (int i = 0; i < jsonHeaderRow.size(); i++)
				{
					Object headerObj = jsonHeaderRow.get(i);
					if (headerObj != null)
					{
						String headerName = (String) headerObj;
						if (headerName.equalsIgnoreCase("ct"))
						{
							CONTENT_TYPE_INDEX = i;
						}
						else if (headerName.equalsIgnoreCase("cl"))
						{
							CLIENT_INDEX = i;
						}
						else if (headerName.equalsIgnoreCase("ras"))
						{
							ASSETS_INDEX = i;
						}
						else if (headerName.equalsIgnoreCase("cd"))
						{
							CD_INDEX = i;
						}
					}
				}
			}
		}

		public List<String> assetIDs;
		public String cd;
		public String clientID;

		public String contentID;

		public EmContentType contentType;

		/**
		 * The content-type cell text is handed to Gson as JSON to produce an EmContentType. The
		 * other cells are cast directly, so a cell of the wrong JSON type throws
		 * ClassCastException and the content entry is dropped.
		 */
		private PlasetContent(String contentID, List<Object> jsonBodyRow)
		{
			this.contentID = contentID;
			if (CONTENT_TYPE_INDEX != null)
			{
				contentType = _gson.fromJson(((String) jsonBodyRow.get(CONTENT_TYPE_INDEX)), EmContentType.class);
			}
			if (CLIENT_INDEX != null)
			{
				clientID = (String) jsonBodyRow.get(CLIENT_INDEX);
			}
			if (ASSETS_INDEX != null)
			{
				assetIDs = (List) jsonBodyRow.get(ASSETS_INDEX);
			}
			if (CD_INDEX != null)
			{
				cd = (String) jsonBodyRow.get(CD_INDEX);
			}
		}
	}

	/**
	 * Unlike the other tables, these indexes are ints with defaults 0 and 1. A header without "te"
	 * or "ty" therefore still reads terms from column 0 and type from column 1.
	 */
	static class PlasetTrigger
	{
		private static int KEY_INDEX = 0;

		private static int TRIGGER_TYPE_INDEX = 1;

		public static void updateJsonIndexes(List<String> jsonHeaderRow)
		{
			if (jsonHeaderRow != null)
			{
				for (int i = 0; i < jsonHeaderRow.size(); i++)
				{
					String headerName = jsonHeaderRow.get(i);
					if (headerName != null)
					{
						if (headerName.equalsIgnoreCase("te"))
						{
							KEY_INDEX = i;
						}
						else if (headerName.equalsIgnoreCase("ty"))
						{
							TRIGGER_TYPE_INDEX = i;
						}
					}
				}
			}
		}

		private boolean _haseGeoTrigger = false;
		private List<PlasetTriggerInput> inputTriggers = new ArrayList();
		private List<PlasetTriggerTime> timeTriggers = new ArrayList();

		public String triggerID;
		public String type;
		String unparsedTimeTrigger = null;

		/**
		 * Terms are split on "&&", and the first character picks the kind: 'g' geo, 'i' input, 't'
		 * time; other kinds are ignored. For example, "itcoffee|tea&&tw1|2,t9:17" adds two Term
		 * inputs and one time window. A term that throws is skipped, while inputs already parsed
		 * from it stay.
		 */
		private PlasetTrigger(String key, List<String> jsonBodyRow)
		{
			triggerID = key;
			String terms = jsonBodyRow.get(KEY_INDEX);
			type = jsonBodyRow.get(TRIGGER_TYPE_INDEX);
			for (String term : terms.split("\\&\\&"))
			{
				try
				{
					char termType = term.charAt(0);
					String triggerStr = term.substring(1);
					switch (termType)
					{
					case 'g':
						_haseGeoTrigger = true;
						break;
					case 'i':
						parseInputTriggers(triggerStr);
						break;
					case 't':
						unparsedTimeTrigger = triggerStr;
						parseTimeTriggers(triggerStr);
						break;
					default:
						break;
					}
				}
				catch (Exception e)
				{

				}
			}
		}

		/**
		 * Returns tokens only when the text is non-blank, the trigger has no geo term, and the
		 * current time fits its windows. Only inputs whose type is in filteredTypes contribute.
		 */
		private List<EmAnalyzerToken> getMatchingTokensForText(String text, List<EmTriggerType> filteredTypes)
		{
			List<EmAnalyzerToken> tokens = new ArrayList();
			if ((text != null) && (!text.trim().equals("")) && (!this._haseGeoTrigger) && (timeTriggerMatches()))
			{
				for (PlasetTriggerInput input : this.inputTriggers)
				{
					if (filteredTypes.contains(input.getTriggerType())) {
						tokens.addAll(input.getMatchingTokensForText(text));
					}
				}
			}
			return tokens;
		}

		/**
		 * Groups are split on "~". Each group's first character sets the input type ('e', 't' or
		 * 'p') for all of its "|"-separated alternatives, so "tcoffee|tea" gives two Term inputs.
		 * A group with any other first character adds nothing.
		 */
		private void parseInputTriggers(String termStr)
		{
			for (String input : termStr.split("~"))
			{
				char termType = input.charAt(0);
				String[] terms = input.substring(1).split("\\|");
				for (String term : terms) {
					switch (termType)
					{
					case 'e':
						this.inputTriggers.add(new EmService.PlasetTriggerInputDrarino(term, this.triggerID));
						break;
					case 't':
						this.inputTriggers.add(new EmService.PlasetTriggerInputTerm(term, this.triggerID));
						break;
					case 'p':
						this.inputTriggers.add(new EmService.PlasetTriggerInputTopic(term, this.triggerID));
					}
				}
			}
		}

		/**
		 * Each "~"-separated part becomes its own window. timeTriggerMatches treats them as
		 * alternatives, so one matching window is enough.
		 */
		private void parseTimeTriggers(String termStr)
		{
			for (String term : termStr.split("~")) {
				this.timeTriggers.add(new PlasetTriggerTime(term));
			}
		}

		/**
		 * A trigger without time terms has no time restriction and matches at any time.
		 */
		private boolean timeTriggerMatches()
		{
			if (!this.timeTriggers.isEmpty())
			{
				for (PlasetTriggerTime time : this.timeTriggers) {
					if (time.timeOfDayMatches()) {
						return true;
					}
				}
				return false;
			}
			return true;
		}

		/**
		 * Only text-change events are matched against input triggers. Any other event yields an
		 * empty list.
		 */
		List<EmAnalyzerToken> getMatchingTokensForEvent(EmEvent event, List<EmTriggerType> filteredTypes)
		{
			if ((event instanceof EmTextChangeEvent))
			{
				EmTextChangeEvent textEvent = (EmTextChangeEvent) event;
				return getMatchingTokensForText(textEvent.getText(), filteredTypes);
			}
			return new ArrayList();
		}
	}

	/**
	 * Base for one input term. _transformedTerm is the form matched against text, and
	 * getAvailableTriggers also reports it.
	 */
	static abstract class PlasetTriggerInput
	{
		protected String _term;
		protected String _transformedTerm;
		protected String _triggerID;

		PlasetTriggerInput(String term, String triggerID)
		{
			this._term = term;
			this._triggerID = triggerID;
		}

		abstract List<EmAnalyzerToken> getMatchingTokensForText(String paramString);

		abstract EmTriggerType getTriggerType();
	}

	static class PlasetTriggerInputDrarino extends EmService.PlasetTriggerInput
	{
		PlasetTriggerInputDrarino(String term, String triggerID)
		{
			super(term, triggerID);
			this._transformedTerm = EmService.convertDrarinoUnicode(this._term);
		}

		/**
		 * Plain, case-sensitive substring search. Each new search starts one character after the
		 * previous match, so overlapping hits count: "aa" in "aaa" gives tokens [0,2) and [1,3).
		 * The length check means an empty converted term produces no tokens.
		 */
		@Override
		List<EmAnalyzerToken> getMatchingTokensForText(String text)
		{
			List<EmAnalyzerToken> tokens = new ArrayList();
			int matchIndex = text.indexOf(this._transformedTerm);
			while (matchIndex >= 0 && this._transformedTerm.length() > 0)
			{
				tokens.add(new EmAnalyzerToken(this._triggerID, getTriggerType(), matchIndex, matchIndex + this._transformedTerm.length()));
				matchIndex = text.indexOf(this._transformedTerm, matchIndex + 1);
			}
			return tokens;
		}

		@Override
		EmTriggerType getTriggerType()
		{
			return EmTriggerType.Emoji;
		}
	}

	/**
	 * The term is lowercased and wrapped in a whole-word pattern, and text is lowercased before
	 * matching. For example, "tea" in "Green Tea, please" gives the token [6,9), but "teapot"
	 * gives nothing because a word character follows. The token end is start plus term length.
	 */
	static class PlasetTriggerInputTerm extends EmService.PlasetTriggerInput
	{
		private Pattern _regexPattern;

		public PlasetTriggerInputTerm(String term, String triggerID)
		{
			super(term, triggerID);
			if (this._term != null)
			{
				this._transformedTerm = this._term.toLowerCase();
				this._regexPattern = EmService.createRegexPattern(this._transformedTerm);
			}
		}

		@Override
		List<EmAnalyzerToken> getMatchingTokensForText(String text)
		{
			List<EmAnalyzerToken> tokens = new ArrayList();
			if ((text != null) && (!text.trim().equals("")) && (this._regexPattern != null))
			{
				String loweredText = text.toLowerCase();
				Matcher match = this._regexPattern.matcher(loweredText);
				while (match.find())
				{
					tokens.add(new EmAnalyzerToken(this._triggerID, getTriggerType(), match.start(), match.start() + this._transformedTerm.length()));
				}
			}
			return tokens;
		}

		@Override
		EmTriggerType getTriggerType()
		{
			return EmTriggerType.Term;
		}
	}

	/**
	 * Topic inputs are kept as parsed but produce no tokens and report a null trigger type.
	 */
	static class PlasetTriggerInputTopic extends EmService.PlasetTriggerInput
	{
		PlasetTriggerInputTopic(String term, String triggerID)
		{
			super(term, triggerID);
		}

		@Override
		List<EmAnalyzerToken> getMatchingTokensForText(String text)
		{
			return new ArrayList();
		}

		@Override
		EmTriggerType getTriggerType()
		{
			return null;
		}
	}

	/**
	 * Fixed column positions: 0 xpla ID, 1 server score, 2 transaction ID. A row with fewer than
	 * three cells, or a non-integer score, throws and is dropped by PlasetCachedData.
	 */
	class PlasetTriggerSetMember
	{
		public int serverScore;
		public String transactionID;
		public String xplaID;

		private PlasetTriggerSetMember(List<String> jsonBodyRow)
		{
			this.xplaID = jsonBodyRow.get(0);
			this.serverScore = new Integer(jsonBodyRow.get(1));
			this.transactionID = jsonBodyRow.get(2);
		}

		/**
		 * Any non-null transaction ID counts as branded, including an empty string.
		 */
		public boolean isBranded()
		{
			if (this.transactionID != null) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Parses comma-separated parts: 'w' lists days separated by "|", and 't' gives "start:end"
	 * hours. For example, "w1|2,t9:17" means Monday and Tuesday, 9 to 17. Parts with any other
	 * first character are ignored.
	 */
	static class PlasetTriggerTime
	{
		private List<Integer> _daysOfWeek = new ArrayList();
		private Integer _endHour;
		private Integer _startHour;

		public PlasetTriggerTime(String triggerString)
		{
			for (String subTerm : triggerString.split(","))
			{
				char termType = subTerm.charAt(0);
				String termStr = subTerm.substring(1);
				String[] terms = null;
				switch (termType)
				{
				case 'w':
					terms = termStr.split("\\|");
					for (String term : terms) {
						this._daysOfWeek.add(new Integer(term));
					}
					break;
				case 't':
					terms = termStr.split(":");
					this._startHour = new Integer(terms[0]);
					this._endHour = new Integer(terms[1]);
					break;
				}
			}
		}

		/**
		 * Fields 11 and 7 are Calendar.HOUR_OF_DAY (0-23) and Calendar.DAY_OF_WEEK
		 * (1=Sunday..7=Saturday). The hour range is inclusive at both ends, so 9:17 matches from
		 * 9:00 through 17:59. Subtracting 1 from the day makes the stored days
		 * 0=Sunday..6=Saturday. If either hour bound is missing, hours are not checked, and an
		 * empty day list allows every day.
		 */
		public boolean timeOfDayMatches()
		{
			Calendar rightNow = Calendar.getInstance();
			int currentHour = rightNow.get(11);
			int currentDayOfWeek = rightNow.get(7);

			boolean timeWithinHourRange = true;
			if ((this._startHour != null) && (this._endHour != null)) {
				timeWithinHourRange = (this._startHour.intValue() <= currentHour) && (this._endHour.intValue() >= currentHour);
			}
			if (!timeWithinHourRange) {
				return false;
			}
			boolean timeWithinDayRange = true;
			if (!this._daysOfWeek.isEmpty()) {
				timeWithinDayRange = this._daysOfWeek.contains(currentDayOfWeek - 1);
			}
			return timeWithinDayRange;
		}
	}

	/**
	 * One row of the xpla ("xps") table. The "cos" cell is a list of content IDs, which is why
	 * rows are List<Object>.
	 */
	static class PlasetXpla
	{
		private static Integer AD_ID_INDEX = null;
		private static Integer CONTENT_GROUP_ID_INDEX = null;
		private static Integer CONTENT_INDEX = null;
		private static Integer DATA_CLASS_INDEX = null;
		private static Integer SEG_ID_INDEX = null;
		private static Integer XD_ID_INDEX = null;

		private static void updateJsonIndexes(List<Object> jsonHeaderRow)
		{
			if (jsonHeaderRow != null) {
				for (int i = 0; i < jsonHeaderRow.size(); i++)
				{
					Object headerObj = jsonHeaderRow.get(i);
					if (headerObj != null)
					{
						String headerName = (String) headerObj;

						if (headerName.equalsIgnoreCase("dc")) {
							DATA_CLASS_INDEX = i;
						} else if (headerName.equalsIgnoreCase("cg")) {
							CONTENT_GROUP_ID_INDEX = i;
						} else if (headerName.equalsIgnoreCase("cos")) {
							CONTENT_INDEX = i;
						} else if (headerName.equalsIgnoreCase("ad")) {
							AD_ID_INDEX = i;
						} else if (headerName.equalsIgnoreCase("sg")) {
							SEG_ID_INDEX = i;
						} else if (headerName.equalsIgnoreCase("xd")) {
							XD_ID_INDEX = i;
						}
					}
				}
			}
		}

		public String adID;
		public String contentGroupID;
		public List<String> contentIDs;
		public String dataClassID;

		public String segID;
		public String xd;
		public String xpladID;

		private PlasetXpla(String key, List<Object> jsonBodyRow)
		{
			this.xpladID = key;
			if (CONTENT_GROUP_ID_INDEX != null) {
				this.contentGroupID = ((String) jsonBodyRow.get(CONTENT_GROUP_ID_INDEX));
			}
			if (CONTENT_INDEX != null) {
				this.contentIDs = ((List) jsonBodyRow.get(CONTENT_INDEX));
			}
			if (AD_ID_INDEX != null) {
				this.adID = ((String) jsonBodyRow.get(AD_ID_INDEX));
			}
			if (SEG_ID_INDEX != null) {
				this.segID = ((String) jsonBodyRow.get(SEG_ID_INDEX));
			}
			if (XD_ID_INDEX != null) {
				this.xd = ((String) jsonBodyRow.get(XD_ID_INDEX));
			}
			if (DATA_CLASS_INDEX != null) {
				this.dataClassID = ((String) jsonBodyRow.get(DATA_CLASS_INDEX));
			}
		}
	}

	/**
	 * Body of a stream pull. The identity is read from EmKit when the request is built, so it
	 * reflects the identity at that moment.
	 */
	public class PullStreamRequest
			extends EmJsonObject
	{
		@SerializedName("identity")
		protected EmIdentity _identity = EmKit.getInstance().getIdentity();

		@SerializedName("kit")
		protected EmService.EmKitParameter _kit;

		@SerializedName("stream")
		protected EmStream _stream;

		public PullStreamRequest(EmStream stream)
		{
			this._kit = new EmService.EmKitParameter();
			this._stream = stream;
		}
	}

	/**
	 * Push body, which adds a "topics" map to the pull fields: each topic maps to a header row
	 * followed by one data row per event.
	 */
	public class PushStreamRequest
			extends EmService.PullStreamRequest
	{
		@SerializedName("topics")
		private Map<String, List<List<Object>>> _topics = new HashMap();

		public PushStreamRequest(EmStream stream, EmEvent event)
		{
			this(stream, Arrays.asList(new EmEvent[] { event }));
		}

		public PushStreamRequest(EmStream stream, List<EmEvent> events)
		{
			super(stream);
			convertEvents(events);
		}

		/**
		 * Topics that the cached config disables are logged and skipped; when no config is loaded
		 * yet, every topic is kept. The header comes from the first event of each topic. For
		 * example, events A1, A2, B1 give {A:[headerA,rowA1,rowA2], B:[headerB,rowB1]}.
		 */
		private void convertEvents(List<EmEvent> events)
		{
			for (EmEvent event : events)
			{
				String topic = event.getTopic();
				if ((EmService.this._cachedConfig == null) || (!EmService.this._cachedConfig.isEventDisabled(topic)))
				{
					if (!this._topics.containsKey(topic))
					{
						List<List<Object>> rows = new ArrayList();
						List<Object> header = event.getPostHeaderRow();
						rows.add(header);
						this._topics.put(topic, rows);
					}
					this._topics.get(topic).add(event.getPostDataRow());
				} else {
					EmService.log("Event type of " + topic + " is disabled");
				}
			}
		}

		/**
		 * True when every event's topic was disabled. pushEvents then returns without posting.
		 */
		boolean isEmpty()
		{
			return (this._topics == null) || (this._topics.isEmpty());
		}
	}

	private class StreamPullResponse
	{
		@SerializedName("data")
		private EmService.StreamPullResponseData _data;

		public EmService.StreamPullResponseData getData()
		{
			return this._data;
		}
	}

	/**
	 * Also the unit stored in local storage. timeOfPull is seconds since the epoch, stamped after
	 * a network pull, and saved with the data so a later start can work out how much of the
	 * cache's lifetime is left.
	 */
	private class StreamPullResponseData
	{
		@SerializedName("stream")
		private EmStream stream;

		@SerializedName("time_of_pull")
		private long timeOfPull;

		@SerializedName("topics")
		private EmService.StreamPullResponseTopics topics;

		/**
		 * Config comes only from "kconf-reset"; "kconf-extend" contributes just a TTP.
		 */
		EmService.StreamPullResponseKConfig getConfigData()
		{
			if ((this.topics != null) && (this.topics.kconfReset != null) && (this.topics.kconfReset.config != null)) {
				return this.topics.kconfReset.config;
			}
			return null;
		}

		/**
		 * TTP in seconds, taking extend over reset. If neither is present, or topics is null (the
		 * NullPointerException is caught), the default is 1200.
		 */
		long getKConfTTP()
		{
			try
			{
				if (this.topics.kconfExtend != null) {
					return this.topics.kconfExtend.ttp;
				}
				if (this.topics.kconfReset != null) {
					return this.topics.kconfReset.ttp;
				}
			}
			catch (Exception e) {}
			return 1200L;
		}

		/**
		 * Builds a new PlasetCachedData on every call, parsing every table again.
		 */
		EmService.PlasetCachedData getPlasetData()
		{
			if ((this.topics != null) && (this.topics.plasetReset != null) && (this.topics.plasetReset.placet != null)) {
				return new EmService.PlasetCachedData(this.topics.plasetReset.placet);
			}
			return null;
		}

		long getPlasetTTP()
		{
			try
			{
				if (this.topics.plasetExtend != null) {
					return this.topics.plasetExtend.ttp;
				}
				if (this.topics.plasetReset != null) {
					return this.topics.plasetReset.ttp;
				}
			}
			catch (Exception e) {}
			return 1200L;
		}

		void setTimeOfPull()
		{
			this.timeOfPull = (System.currentTimeMillis() / 1000L);
		}
	}

	private class StreamPullResponseKConfReset
	{
		@SerializedName("config")
		private EmService.StreamPullResponseKConfig config;

		@SerializedName("ttl")
		private long ttl;

		@SerializedName("ttp")
		private long ttp;
	}

	/**
	 * Kit configuration: banned words, the language module used to tag sent messages, kit
	 * properties such as disabled events, and local scoring values.
	 */
	private class StreamPullResponseKConfig
	{
		@SerializedName("con_rules")
		private EmService.StreamPullResponseKConfigContentRules contentRules;
		@SerializedName("dip")
		private EmService.StreamPullResponseKConfigDIP dip;
		@SerializedName("id")
		private String id;
		@SerializedName("kit_props")
		private EmService.StreamPullResponseKConfigProperties kitProperties;
		@SerializedName("local_scoring")
		private EmService.StreamPullResponseKConfigLocalScoring localScoring;

		/**
		 * Must run after Gson parsing and before any matching. Gson creates plain condition
		 * objects whose check always returns true, and this replaces them with typed conditions. A
		 * null categories or elements list throws, which pullKitConfigStream catches.
		 */
		void convertLanguageModuleConditions()
		{
			if ((this.dip == null) || (this.dip.languageModule == null)) {
				return;
			}
			for (EmService.StreamPullResponseKConfigDIPLanguageModuleCategory category : this.dip.languageModule.categories) {
				for (EmService.StreamPullResponseKConfigDIPLanguageModuleElement element : category.elements) {
					if (element.patterns == null) {
						continue;
					}
					for (EmService.StreamPullResponseKConfigDIPLanguageModulePattern pattern : element.patterns) {
						pattern.convertConditions();
					}
				}
			}
		}

		/**
		 * Returns an empty list rather than null when there are no rules, so callers can iterate
		 * directly.
		 */
		List<String> getBannedWords()
		{
			if ((this.contentRules != null) && (this.contentRules.bannedWords != null)) {
				return this.contentRules.bannedWords;
			}
			return new ArrayList();
		}

		/**
		 * Exact, case-sensitive lookup of the topic in "disabled_events".
		 */
		boolean isEventDisabled(String topic)
		{
			if ((this.kitProperties == null) || (this.kitProperties.disableEvents == null) || (this.kitProperties.disableEvents.isEmpty())) {
				return false;
			}
			return this.kitProperties.disableEvents.contains(topic);
		}
	}

	private class StreamPullResponseKConfigContentRules
	{
		@SerializedName("banned_words")
		private List<String> bannedWords;
	}

	private class StreamPullResponseKConfigDIP
	{
		@SerializedName("lm")
		private EmService.StreamPullResponseKConfigDIPLanguageModule languageModule;
	}

	private class StreamPullResponseKConfigDIPLanguageModule
	{
		@SerializedName("categories")
		private List<EmService.StreamPullResponseKConfigDIPLanguageModuleCategory> categories;
		@SerializedName("id")
		private String id;
	}

	private class StreamPullResponseKConfigDIPLanguageModuleCategory
	{
		@SerializedName("elements")
		private List<EmService.StreamPullResponseKConfigDIPLanguageModuleElement> elements;
		@SerializedName("id")
		private String id;
	}

	/**
	 * Form Gson creates from JSON. Until convertConditions replaces it, it matches every message.
	 */
	private class StreamPullResponseKConfigDIPLanguageModuleCondition
	{
		@SerializedName("id")
		protected String id;
		@SerializedName("params")
		private Map<String, String> params;
		@SerializedName("type")
		private String type;

		protected boolean messageMatchesCondition(String message)
		{
			return true;
		}
	}

	/**
	 * Case-sensitive substring check against the characters converted from the "u+" hex code
	 * points.
	 */
	private class StreamPullResponseKConfigDIPLanguageModuleConditionDrarino
			extends EmService.StreamPullResponseKConfigDIPLanguageModuleCondition
	{
		private String drarinoText;

		private StreamPullResponseKConfigDIPLanguageModuleConditionDrarino(String id, String drarinoText)
		{
			super();

			this.id = id;
			this.drarinoText = EmService.convertDrarinoUnicode(drarinoText);
		}

		@Override
		protected boolean messageMatchesCondition(String message)
		{
			return message.contains(this.drarinoText);
		}
	}

	/**
	 * Whole-word match of the lowercased term against the lowercased message.
	 */
	private class StreamPullResponseKConfigDIPLanguageModuleConditionNoCase
			extends EmService.StreamPullResponseKConfigDIPLanguageModuleCondition
	{
		private Pattern regexPattern;

		private StreamPullResponseKConfigDIPLanguageModuleConditionNoCase(String id, String term)
		{
			super();
			this.id = id;
			this.regexPattern = EmService.createRegexPattern(term.toLowerCase());
		}

		@Override
		protected boolean messageMatchesCondition(String message)
		{
			return this.regexPattern.matcher(message.toLowerCase()).find();
		}
	}

	private class StreamPullResponseKConfigDIPLanguageModuleElement
	{
		@SerializedName("id")
		private String id;
		@SerializedName("name")
		private String name;
		@SerializedName("patterns")
		private List<EmService.StreamPullResponseKConfigDIPLanguageModulePattern> patterns;

		/**
		 * Returns the first pattern in list order whose conditions all match, or null.
		 */
		private EmService.StreamPullResponseKConfigDIPLanguageModulePattern getMatchingPattern(String message)
		{
			if ((this.patterns == null) || (this.patterns.isEmpty())) {
				return null;
			}
			for (EmService.StreamPullResponseKConfigDIPLanguageModulePattern pattern : this.patterns) {
				if (pattern.messageMatchesPattern(message)) {
					return pattern;
				}
			}
			return null;
		}
	}

	private class StreamPullResponseKConfigDIPLanguageModulePattern
	{
		@SerializedName("conditions")
		private List<EmService.StreamPullResponseKConfigDIPLanguageModuleCondition> conditions;
		@SerializedName("id")
		private String id;
		@SerializedName("name")
		private String name;

		/**
		 * Types "emoji" (param "unicode") and "nocase" (param "text") are matched after trimming
		 * and lowercasing. Other types, and conditions that throw (null type, missing params, bad
		 * hex), are dropped. A pattern whose conditions all drop ends up with an empty list and
		 * then matches nothing.
		 */
		private void convertConditions()
		{
			if (this.conditions == null) {
				return;
			}
			List<EmService.StreamPullResponseKConfigDIPLanguageModuleCondition> convertedConditions = new ArrayList();
			for (EmService.StreamPullResponseKConfigDIPLanguageModuleCondition condition : this.conditions) {
				try
				{
					if (condition.type.toLowerCase().trim().equals("emoji")) {
						convertedConditions.add(new EmService.StreamPullResponseKConfigDIPLanguageModuleConditionDrarino(condition.id, condition.params.get("unicode")));
					} else if (condition.type.toLowerCase().trim().equals("nocase")) {
						convertedConditions.add(new EmService.StreamPullResponseKConfigDIPLanguageModuleConditionNoCase(condition.id, condition.params.get("text")));
					}
				}
				catch (Exception e) {}
			}
			this.conditions = convertedConditions;
		}

		/**
		 * All conditions must match; an empty or missing list is treated as no match.
		 */
		private boolean messageMatchesPattern(String message)
		{
			if ((this.conditions == null) || (this.conditions.isEmpty())) {
				return false;
			}
			for (EmService.StreamPullResponseKConfigDIPLanguageModuleCondition condition : this.conditions) {
				if (!condition.messageMatchesCondition(message)) {
					return false;
				}
			}
			return true;
		}
	}

	private class StreamPullResponseKConfigLocalScoring
	{
		@SerializedName("freq_cap")
		private Integer frequencyCap;
		@SerializedName("freq_weight")
		private Float frequencyWeight;
	}

	private class StreamPullResponseKConfigProperties
	{
		@SerializedName("debug_events")
		List<String> debugEvents;
		@SerializedName("disabled_events")
		List<String> disableEvents;
	}

	/**
	 * "trigset" maps each trigger-set key to rows of [xplaID, score, transactionID].
	 */
	private class StreamPullResponsePlaset
	{
		@SerializedName("gps_id")
		private String gpsId;
		@SerializedName("id")
		private String id;
		@SerializedName("objs")
		private EmService.StreamPullResponsePlasetObjs objs;
		@SerializedName("trigset")
		private Map<String, List<List<String>>> triggerSet;
	}

	private class StreamPullResponsePlasetExtend
	{
		@SerializedName("ttl")
		private long ttl;

		@SerializedName("ttp")
		private long ttp;
	}

	/**
	 * Each table map also holds a "#header" entry naming its columns, and PlasetCachedData reads
	 * that entry first.
	 */
	private class StreamPullResponsePlasetObjs
	{
		@SerializedName("ads")
		private Map<String, List<String>> ads;

		@SerializedName("ras")
		private Map<String, List<String>> assets;

		@SerializedName("cos")
		private Map<String, List<Object>> content;

		@SerializedName("trs")
		private Map<String, List<String>> triggers;

		@SerializedName("xps")
		private Map<String, List<Object>> xplas;
	}

	private class StreamPullResponsePlasetReset
	{
		@SerializedName("plaset")
		private EmService.StreamPullResponsePlaset placet;

		@SerializedName("ttl")
		private long ttl;

		@SerializedName("ttp")
		private long ttp;
	}

	/**
	 * Only the topics present in the response are filled; the rest stay null.
	 */
	private class StreamPullResponseTopics
	{
		@SerializedName("kconf-extend")
		private EmService.StreamPullResponseKConfReset kconfExtend;

		@SerializedName("kconf-reset")
		private EmService.StreamPullResponseKConfReset kconfReset;

		@SerializedName("plaset-extend")
		private EmService.StreamPullResponsePlasetExtend plasetExtend;

		@SerializedName("plaset-reset")
		private EmService.StreamPullResponsePlasetReset plasetReset;
	}

	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private static final String EMOJI_PREFIX = "u+";
	/**
	 * serializeNulls makes null fields appear as JSON null, both in request bodies and in the
	 * cached stream JSON.
	 */
	private static Gson _gson = createGson();
	private String _appSessionID;
	private Activity _activity;
	/**
	 * Written by the kconf pull thread and read by event threads and push-request building.
	 */
	private StreamPullResponseKConfig _cachedConfig;
	private EmService.PlasetCachedData _cachedPlasetData;
	private EmContentType[] _contentTypes;
	private EmEventProcessQueue _eventProcessQueue = new EmEventProcessQueue();
	private Map<String, EmExperience> _experienceMap = new HashMap();
	private EmGeoPoint _geoLocation;
	private OkHttpClient _httpClient = new OkHttpClient();
	private EmLocalStorage _localStorage;
	/**
	 * Counts sends since the last flush, guarded by synchronized(this) both when incremented and
	 * when drained in pushDelayedEvents.
	 */
	private int _messageSendCount = 0;
	/**
	 * Null while stopped. The schedule methods then only log, which ends the pull cycles.
	 */
	private ScheduledExecutorService _scheduler;
	private EmViewabilityTracker _viewabilityTracker;

	/**
	 * With a null activity, no viewability tracker is created and initActivityListeners returns at
	 * once, so location stays null.
	 */
	EmService(Activity activity, EmContentType[] contentTypes)
	{
		this._activity = activity;
		this._localStorage = new EmLocalStorage(this._activity);
		this._contentTypes = contentTypes;
		if (this._activity != null) {
			this._viewabilityTracker = new EmViewabilityTracker(this._activity.getApplication());
		}
		initActivityListeners();
	}

	/**
	 * Whole-word, case-sensitive search using the same pattern rules as trigger terms.
	 */
	private boolean containsExactWord(String fullString, String term)
	{
		Pattern pattern = createRegexPattern(term);
		Matcher match = pattern.matcher(fullString);
		return match.find();
	}

	/**
	 * Lowercases the input, splits on spaces, and turns each "u+" token's hex value into a code
	 * point appended as UTF-16 chars; a supplementary code point yields two chars. For example,
	 * "U+41 x U+42" gives "AB", because "x" has no prefix and is ignored. Bad hex throws
	 * NumberFormatException.
	 */
	private static String convertDrarinoUnicode(String unicodeString)
	{
		String returnString = "";
		for (String temp : unicodeString.toLowerCase().split(" "))
		{
			temp = temp.trim();
			if (temp.startsWith("u+"))
			{
				String hexString = temp.substring("u+".length());
				for (char drarino : Character.toChars(Integer.parseInt(hexString, 16))) {
					returnString = returnString + drarino;
				}
			}
		}
		return returnString;
	}

	static Gson createGson()
	{
		GsonBuilder builder = new GsonBuilder();
		builder.serializeNulls();
		return builder.create();
	}

	/**
	 * Pattern.quote makes regex metacharacters in the word literal. The lookarounds require a
	 * non-word character or the string edge on each side: "cat" matches in "a cat." but not in
	 * "concat".
	 */
	private static Pattern createRegexPattern(String wordToMatch)
	{
		String term = "(?<!\\w)" + Pattern.quote(wordToMatch) + "(?!\\w)";
		return Pattern.compile(term);
	}

	/**
	 * A new 12-character session ID is made on each sync start and each return to the foreground.
	 */
	private void generateAppSessionID()
	{
		this._appSessionID = EmGuid.generateGuid(12);
	}

	public static Gson getGson()
	{
		return _gson;
	}

	/**
	 * Registers one EmDeviceEventsHandler for lifecycle, component and location callbacks.
	 * Location updates are requested every 60000 ms with no minimum distance, and the last known
	 * location is applied at once. Any exception, such as a missing location permission, ends this
	 * setup silently and skips the later steps.
	 */
	private void initActivityListeners()
	{
		if (this._activity == null) {
			return;
		}
		try
		{
			EmDeviceEventsHandler listener = new EmDeviceEventsHandler(this);
			this._activity.getApplication().registerActivityLifecycleCallbacks(listener);
			this._activity.getApplication().registerComponentCallbacks(listener);

			LocationManager locationManager = (LocationManager) this._activity.getSystemService("location");
			Criteria locationCriteria = new Criteria();
			String locationProvider = locationManager.getBestProvider(locationCriteria, false);
			locationManager.requestLocationUpdates(locationProvider, 60000L, 0.0F, listener);
			Location lastLocation = locationManager.getLastKnownLocation(locationProvider);
			onLocationChanged(lastLocation);
		}
		catch (Exception e) {}
	}

	static void log(String message)
	{
		System.out.println(message);
	}

	static void log(Throwable e)
	{

	}

	/**
	 * Blocks the calling thread, since it executes the call synchronously through the Firebase
	 * Performance OkHttp wrapper, so it is only called from background threads. The URL is the
	 * environment's API URL plus the endpoint. A non-2xx response throws with the server's error
	 * text when ApiError parses it, and with the reason phrase otherwise. An IOException becomes
	 * an exception with a null code.
	 */
	private String post(String endpoint, Object data)
			throws EmApiRequestException
	{
		try
		{
			String apiUrl = EmKit.getKitEnvironment().getApiUrl();
			String requestUrl = apiUrl + endpoint;
			String requestJsonString = _gson.toJson(data);
			RequestBody requestBody = RequestBody.create(JSON, requestJsonString);
			Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
			log("api request " + requestUrl + " - " + data.toString());
			Response response = FirebasePerfOkHttpClient.execute(this._httpClient.newCall(request));
			String responseJsonString = response.body().string();
			log("api response " + requestUrl + " - " + responseJsonString);
			if (!response.isSuccessful())
			{
				ApiError errorResponse = _gson.fromJson(responseJsonString, ApiError.class);
				if ((errorResponse != null) && (errorResponse.hasErrorResponse())) {
					throw new EmApiRequestException(Integer.valueOf(response.code()), errorResponse.getData());
				}
				throw new EmApiRequestException(Integer.valueOf(response.code()), response.message());
			}
			return responseJsonString;
		}
		catch (IOException e)
		{
			throw new EmApiRequestException((Integer) null, e.getMessage());
		}
	}

	/**
	 * Tracking only happens when an activity was given; otherwise the tracker is null.
	 */
	private void processContentAppearEvent(EmContentAppearEvent event)
	{
		if (this._viewabilityTracker != null) {
			this._viewabilityTracker.startTrackingForEvent(event);
		}
	}

	private void processContentDisappearEvent(EmContentDisappearEvent event)
	{
		if (this._viewabilityTracker != null) {
			this._viewabilityTracker.stopTrackingForEvent(event);
		}
	}

	private void processContentRecieveEvent(EmContentRecieveEvent event)
	{
		if (this._viewabilityTracker != null) {
			this._viewabilityTracker.startTrackingForEvent(event);
		}
	}

	/**
	 * The send is counted first, and the DEV_APP flush then turns the count into a message-count
	 * event. Each language-module element then returns its first matching pattern for the trimmed
	 * message. That match becomes a tag event carrying the pattern, element and category IDs,
	 * which is queued as a delayed event rather than pushed directly. Blank messages and a missing
	 * language module end the method after the flush.
	 */
	private void processMessageSendEvent(EmMessageSendEvent event)
	{
		synchronized (this)
		{
			this._messageSendCount += 1;
		}
		pushDelayedEvents(EmStream.EmStreamType.DEV_APP);
		if ((this._cachedConfig == null) || (this._cachedConfig.dip == null) || (this._cachedConfig.dip.languageModule == null) || (this._cachedConfig.dip.languageModule.categories == null)) {
			return;
		}
		String message = event.getMessage();
		if (message == null) {
			return;
		}
		message = message.trim();
		if (message.equals("")) {
			return;
		}
		for (EmService.StreamPullResponseKConfigDIPLanguageModuleCategory category : this._cachedConfig.dip.languageModule.categories) {
			for (EmService.StreamPullResponseKConfigDIPLanguageModuleElement element : category.elements)
			{
				EmService.StreamPullResponseKConfigDIPLanguageModulePattern matchingPattern = element.getMatchingPattern(message);
				if (matchingPattern != null)
				{
					EmLanguageModuleTagEvent taggingEvent = new EmLanguageModuleTagEvent(event.getMessageID(), event.getChatID(), matchingPattern.id, element.id, category.id);
					this._eventProcessQueue.queueDelayedEvent(taggingEvent);
				}
			}
		}
	}

	/**
	 * Every stored experience receives the event, in the map's iteration order.
	 */
	private void processTextChangeEvent(EmTextChangeEvent event)
	{
		for (String experienceKey : this._experienceMap.keySet())
		{
			EmExperience experience = this._experienceMap.get(experienceKey);
			experience.processEvent(event);
		}
	}

	/**
	 * Runs on a new thread. Local storage is read only while no config is held in memory. The
	 * cache is used when now is at most timeOfPull + TTP, and the remaining seconds become the
	 * delay: timeOfPull 1000, TTP 1200 and now 1500 give a next pull in 700 s. Any failure
	 * schedules a retry in 1200 s.
	 */
	private void pullKitConfigStream()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					EmService.StreamPullResponseKConfig config = null;
					EmService.StreamPullResponseData dataResponse = null;
					Long ttp = null;
					if (EmService.this._cachedConfig == null)
					{
						try
						{
							String cachedConfigJson = EmService.this._localStorage.getValue(EmLocalStorage.EmKeyValueKey.CACHED_KCONF_STREAM);
							if (cachedConfigJson != null)
							{
								dataResponse = EmService._gson.fromJson(cachedConfigJson, EmService.StreamPullResponseData.class);

								long ts = System.currentTimeMillis() / 1000L;
								if (ts <= dataResponse.timeOfPull + dataResponse.getKConfTTP()) {
									config = dataResponse.getConfigData();
								}
								if (config != null) {
									ttp = Long.valueOf(dataResponse.timeOfPull + dataResponse.getKConfTTP() - ts);
								} else {
									// expired or empty cache, pull a fresh stream
									dataResponse = null;
								}
							}
						}
						catch (Exception e)
						{
							// unreadable cache, pull a fresh stream
						}
					}
					// Reached when the cache was missing, expired or unreadable, or when config
					// was already in memory.
					if (dataResponse == null) {
						dataResponse = EmService.this.pullStream(EmStream.K_CONF);
					}
					if (dataResponse != null)
					{
						config = dataResponse.getConfigData();
						if (config != null)
						{
							// The whole response is saved, including timeOfPull, so that the next
							// start can work out how long the cache has left. It is serialized
							// before its conditions are converted, so it is saved as it came.
							String dataResponseJson = EmService._gson.toJson(dataResponse);
							try
							{
								config.convertLanguageModuleConditions();
							}
							catch (Exception e) {}
							EmService.this._cachedConfig = config;
							EmService.this._localStorage.setValue(EmLocalStorage.EmKeyValueKey.CACHED_KCONF_STREAM, dataResponseJson);
						}
					}
					// If the network pull returned null, this dereference throws and the outer
					// catch schedules the 1200-second retry.
					if (ttp == null) {
						ttp = Long.valueOf(dataResponse.getKConfTTP());
					}
					EmService.this.schedulePullKConf(ttp.longValue());
				}
				catch (Exception e)
				{
					EmService.this.schedulePullKConf(1200L);
				}
			}
		}.start();
	}

	/**
	 * Same cache-then-network flow as the kconf pull, keyed on CACHED_PLACET_STREAM. A valid cache
	 * is judged by whether its plaset tables parse into non-null data. On success the parsed data
	 * replaces _cachedPlasetData, and the response is saved again with its original timeOfPull.
	 */
	private void pullPlacetStream()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					EmService.StreamPullResponseData dataResponse = null;
					Long ttp = null;
					if (EmService.this._cachedPlasetData == null)
					{
						try
						{
							String cachedPlacetJson = EmService.this._localStorage.getValue(EmLocalStorage.EmKeyValueKey.CACHED_PLACET_STREAM);
							if (cachedPlacetJson != null)
							{
								dataResponse = EmService._gson.fromJson(cachedPlacetJson, EmService.StreamPullResponseData.class);
								long ts = System.currentTimeMillis() / 1000L;
								long expiry = dataResponse.timeOfPull + dataResponse.getPlasetTTP();
								EmService.PlasetCachedData data = dataResponse.getPlasetData();
								if ((data != null) && (ts <= expiry)) {
									ttp = Long.valueOf(expiry - ts);
								} else {
									// expired or empty cache, pull a fresh stream
									dataResponse = null;
								}
							}
						}
						catch (Exception e)
						{
							// keep whatever was read so far
						}
					}
					if (dataResponse == null) {
						dataResponse = EmService.this.pullStream(EmStream.PLASET);
					}
					// Copies the response stream's psx onto the shared DEV_APP stream before the
					// data is cached. A null dataResponse or stream throws here, which leads to
					// the 1200-second retry.
					EmStream.DEV_APP.setPsx(dataResponse.stream.getPsx());
					EmService.PlasetCachedData data = dataResponse.getPlasetData();
					if (data != null)
					{
						EmService.this._cachedPlasetData = data;
						EmService.this._localStorage.setValue(EmLocalStorage.EmKeyValueKey.CACHED_PLACET_STREAM, EmService._gson.toJson(dataResponse));
					}
					if (ttp == null) {
						ttp = Long.valueOf(dataResponse.getPlasetTTP());
					}
					EmService.this.schedulePullPlacet(ttp.longValue());
				}
				catch (Exception e)
				{
					EmService.this.schedulePullPlacet(1200L);
				}
			}
		}.start();
	}

	/**
	 * Posts to "streams/<type>/_pull". When the returned stream has the same type, its ID is
	 * stored on the shared stream object. timeOfPull is stamped only on fresh pulls, and any
	 * failure is logged and returns null.
	 */
	private EmService.StreamPullResponseData pullStream(EmStream stream)
	{
		EmService.PullStreamRequest request = new EmService.PullStreamRequest(stream);
		try
		{
			String endpoint = "streams/" + stream.getType() + "/_pull";
			String responseJson = post(endpoint, request);
			EmService.StreamPullResponse response = _gson.fromJson(responseJson, EmService.StreamPullResponse.class);
			EmService.StreamPullResponseData data = response.getData();
			if (data == null) {
				return data;
			}
			EmStream responseStream = data.stream;
			if ((responseStream != null) && (responseStream.getType().equalsIgnoreCase(stream.getType()))) {
				stream.setID(responseStream.getID());
			}
			data.setTimeOfPull();
			return data;
		}
		catch (Exception e)
		{
			log(e);
		}
		return null;
	}

	/**
	 * The synchronized block turns the pending send count into one EmMessageCountEvent using the
	 * current session ID and resets the count. That is why applicationWentToBackground can clear
	 * the session ID right after calling this. The queue for the stream type is then drained and
	 * pushed on a new thread, which is returned so callers can join it.
	 */
	private Thread pushDelayedEvents(final EmStream.EmStreamType streamType)
	{
		synchronized (this)
		{
			if ((streamType == EmStream.EmStreamType.DEV_APP) && (this._messageSendCount > 0))
			{
				this._eventProcessQueue.queueDelayedEvent(new EmMessageCountEvent(this._messageSendCount, this._appSessionID));
				this._messageSendCount = 0;
			}
		}
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					List<EmEvent> events = EmService.this._eventProcessQueue.getAndClearedDelayedEvents(streamType);
					EmService.this.pushEvents(streamType, events);
				}
				catch (Exception e) {}
			}
		};
		thread.start();
		return thread;
	}

	private void pushEvent(EmStream stream, EmEvent event)
	{
		pushEvents(stream, Arrays.asList(new EmEvent[] { event }));
	}

	/**
	 * Maps the stream type to its shared EmStream constant. A type not listed here leaves stream
	 * null.
	 */
	private void pushEvents(EmStream.EmStreamType streamType, List<EmEvent> events)
	{
		EmStream stream = null;
		switch (streamType)
		{
		case K_CONF:
			stream = EmStream.K_CONF;
			break;
		case K_LOG:
			stream = EmStream.K_LOG;
			break;
		case DEV_APP:
			stream = EmStream.DEV_APP;
			break;
		case PLASET:
			stream = EmStream.PLASET;
			break;
		}
		pushEvents(stream, events);
	}

	/**
	 * Posts to "streams/<type>/_push". Events are reported to the queue as successful only after
	 * post returns, and as failed on any exception. When filtering leaves nothing to send, the
	 * method returns without reporting either way.
	 */
	private void pushEvents(EmStream stream, List<EmEvent> events)
	{
		if ((events == null) || (events.isEmpty())) {
			return;
		}
		try
		{
			EmService.PushStreamRequest request = new EmService.PushStreamRequest(stream, events);
			if (request.isEmpty()) {
				return;
			}
			String endpoint = "streams/" + stream.getType() + "/_push";
			post(endpoint, request);
			this._eventProcessQueue.addSuccessfulEvents(events);
		}
		catch (Exception e)
		{
			log(e);
			this._eventProcessQueue.addFailedEvents(events);
		}
	}

	/**
	 * Each scheduled task starts a new pull thread, which calls this method again when it
	 * finishes, so one pull chain runs per scheduler. With no scheduler, it only logs and the
	 * chain stops.
	 */
	private void schedulePullKConf(long numSeconds)
	{
		log("Scheduling kconf pull for " + numSeconds + " seconds from now");
		if (this._scheduler == null) {
			return;
		}
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					EmService.this.pullKitConfigStream();
				}
				catch (Exception e) {}
			}
		};
		this._scheduler.schedule(task, numSeconds, TimeUnit.SECONDS);
	}

	private void schedulePullPlacet(long numSeconds)
	{
		log("Scheduling placet pull for " + numSeconds + " seconds from now");
		if (this._scheduler == null) {
			return;
		}
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					EmService.this.pullPlacetStream();
				}
				catch (Exception e) {}
			}
		};
		this._scheduler.schedule(task, numSeconds, TimeUnit.SECONDS);
	}

	/**
	 * The app-activate event is processed and joined before any pull starts, so its handling, and
	 * any immediate push, happens first. The device ID is ensured before that event is built so
	 * the identity carries it.
	 */
	private void startSyncServiceInternal()
	{
		generateAppSessionID();
		checkDrarinoGeneratedDeviceID();
		EmAppActivateEvent appActivateEvent = new EmAppActivateEvent(this._appSessionID, EmKit.getInstance().getIdentity(), EmKit.getInstance().getConsumer(), EmKit.getInstance().getDevice(), this._contentTypes);
		Thread thread = processEvent(appActivateEvent);
		try
		{
			thread.join();
		}
		catch (Exception e) {}
		pullPlacetStream();
		pullKitConfigStream();
		pushDelayedEvents(EmStream.EmStreamType.DEV_APP);
	}

	/**
	 * Starts a new session and sends a new activate event. It does not recreate the scheduler or
	 * restart the pulls.
	 */
	void applicationCameToForeground()
	{
		log("App is in foreground");
		generateAppSessionID();
		EmAppActivateEvent appActivateEvent = new EmAppActivateEvent(this._appSessionID, EmKit.getInstance().getIdentity(), EmKit.getInstance().getConsumer(), EmKit.getInstance().getDevice(), this._contentTypes);
		processEvent(appActivateEvent);
	}

	/**
	 * The deactivate event is built with the current session ID before that ID is cleared. DEV_APP
	 * and K_LOG are flushed before the scheduler is shut down, and the flush threads are not
	 * awaited.
	 */
	void applicationWentToBackground()
	{
		log("App went to background");
		this._eventProcessQueue.queueDelayedEvent(new EmAppDeactivateEvent(this._appSessionID));
		pushDelayedEvents(EmStream.EmStreamType.DEV_APP);
		pushDelayedEvents(EmStream.EmStreamType.K_LOG);
		if (this._scheduler != null) {
			this._scheduler.shutdownNow();
		}
		this._scheduler = null;
		this._appSessionID = null;
	}

	/**
	 * An ID already on the identity is kept. Otherwise a stored ID is used if it is exactly 32
	 * characters, and any other case gets a new 32-character ID, which is stored. A null identity
	 * leaves storage untouched.
	 */
	void checkDrarinoGeneratedDeviceID()
	{
		EmIdentity identity = EmKit.getInstance().getIdentity();
		if (identity == null) {
			return;
		}
		String drarinoDeviceID = identity.getDrarinoGeneratedDeviceID();
		if (drarinoDeviceID != null) {
			return;
		}
		String storedDeviceID = this._localStorage.getValue(EmLocalStorage.EmKeyValueKey.DRARINO_GENERATED_DEVICE_ID);
		if (storedDeviceID != null)
		{
			drarinoDeviceID = storedDeviceID;
			if (storedDeviceID.length() != 32)
			{
				drarinoDeviceID = EmGuid.generateGuid(32);
				this._localStorage.setValue(EmLocalStorage.EmKeyValueKey.DRARINO_GENERATED_DEVICE_ID, drarinoDeviceID);
			}
		}
		else
		{
			drarinoDeviceID = EmGuid.generateGuid(32);
			this._localStorage.setValue(EmLocalStorage.EmKeyValueKey.DRARINO_GENERATED_DEVICE_ID, drarinoDeviceID);
		}
		identity.setDrarinoGeneratedDeviceID(drarinoDeviceID);
	}

	/**
	 * Whole-word, case-sensitive check of each banned word against the text. A missing config,
	 * null text or any exception gives false.
	 */
	boolean containsBannedWord(String text)
	{
		try
		{
			if (this._cachedConfig == null) {
				return false;
			}
			if (text == null) {
				return false;
			}
			List<String> bannedWords = this._cachedConfig.getBannedWords();
			for (String word : bannedWords)
			{
				boolean containsBannedWord = containsExactWord(text, word);
				if (containsBannedWord) {
					return true;
				}
			}
		}
		catch (Exception e) {}
		return false;
	}

	String getAppSessionID()
	{
		return this._appSessionID;
	}

	/**
	 * Returns one EmInputTrigger per input of every trigger, carrying whether a time window
	 * matches now and the raw time string. Geo triggers are not filtered out here.
	 */
	List<EmInputTrigger> getAvailableTriggers()
	{
		List<EmInputTrigger> matchingTriggers = new ArrayList();
		if ((this._cachedPlasetData == null) || (this._cachedPlasetData.triggers.isEmpty())) {
			return matchingTriggers;
		}
		for (String triggerID : this._cachedPlasetData.triggers.keySet())
		{
			EmService.PlasetTrigger trigger = this._cachedPlasetData.triggers.get(triggerID);
			boolean timeTriggerMatches = trigger.timeTriggerMatches();
			for (EmService.PlasetTriggerInput input : trigger.inputTriggers) {
				matchingTriggers.add(new EmInputTrigger(input._transformedTerm, timeTriggerMatches, trigger.unparsedTimeTrigger));
			}
		}
		return matchingTriggers;
	}

	EmGeoPoint getGeoPoint()
	{
		return this._geoLocation;
	}

	public PlasetCachedData getPlasetData()
	{
		return this._cachedPlasetData;
	}

	/**
	 * Null clears the stored point. A point that cannot be built leaves the previous value in
	 * place.
	 */
	void onLocationChanged(Location location)
	{
		if (location == null)
		{
			this._geoLocation = null;
			return;
		}
		try
		{
			this._geoLocation = new EmGeoPoint(location);
			log("Location updated to " + this._geoLocation);
		}
		catch (Exception e) {}
	}

	/**
	 * Runs on a new thread, which is returned for join. Type-specific handling comes first, then
	 * priority decides: Immediate events are pushed to DEV_APP on this same thread, Eventual
	 * events are queued, and any other priority is not sent by this method.
	 */
	Thread processEvent(final EmEvent event)
	{
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				EmService.log("Processing event of type: " + event.getClass());
				try
				{
					if ((event instanceof EmTextChangeEvent))
					{
						EmService.this.processTextChangeEvent((EmTextChangeEvent) event);
					}
					else if ((event instanceof EmContentAppearEvent))
					{
						EmService.this.processContentAppearEvent((EmContentAppearEvent) event);
					}
					else if ((event instanceof EmContentDisappearEvent))
					{
						EmService.this.processContentDisappearEvent((EmContentDisappearEvent) event);
					}
					else if ((event instanceof EmContentRecieveEvent))
					{
						EmService.this.processContentRecieveEvent((EmContentRecieveEvent) event);
					}
					else if ((event instanceof EmMessageSendEvent))
					{
						EmService.this.processMessageSendEvent((EmMessageSendEvent) event);
					}
					switch (event.getEventPriority())
					{
					case Immediate:
						EmService.this.pushEvent(EmStream.DEV_APP, event);
						break;
					case Eventual:
						EmService.this._eventProcessQueue.queueDelayedEvent(event);
					}
				}
				catch (Exception e)
				{
					EmService.log(e);
				}
			}
		};
		thread.start();
		return thread;
	}

	/**
	 * The scheduler is created on the caller's thread before the background start runs, so the
	 * first pulls can schedule their follow-ups. An existing scheduler is reused.
	 */
	void startSyncService()
	{
		if (this._scheduler == null) {
			this._scheduler = Executors.newSingleThreadScheduledExecutor();
		}
		new Thread()
		{
			@Override
			public void run()
			{
				EmService.this.startSyncServiceInternal();
			}
		}.start();
	}

	/**
	 * shutdownNow cancels pending pulls. A pull thread already running finds _scheduler null and
	 * schedules nothing.
	 */
	void stopSyncService()
	{
		if (this._scheduler != null) {
			this._scheduler.shutdownNow();
		}
		this._scheduler = null;
	}

	/**
	 * Blocks the caller until both flush threads finish, so delayed DEV_APP and K_LOG events have
	 * been posted, or marked failed, before it returns.
	 */
	void stopSyncServiceAndPushDelayedEvents()
	{
		stopSyncService();
		Thread devThread = pushDelayedEvents(EmStream.EmStreamType.DEV_APP);
		Thread kLogThread = pushDelayedEvents(EmStream.EmStreamType.K_LOG);
		try
		{
			devThread.join();
			kLogThread.join();
		}
		catch (Exception e) {}
	}

	/**
	 * Keyed by experience ID, so storing one with an existing ID replaces the earlier one for
	 * text-change handling.
	 */
	EmExperience storeExperience(EmExperience experience)
	{
		this._experienceMap.put(experience.getExperienceID(), experience);
		return experience;
	}
}
