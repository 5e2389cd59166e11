/*
 * Fetches public holidays for a language and region from the Google Calendar v3 events endpoint
 * and turns the JSON reply into a map keyed by event id. getPublicHolidays builds the calendar id.
 * getCalendarUrl assembles the query URL for a window that ends one year from today.
 * getHolidayData performs the GET with a Referer derived from the app's package name, and
 * getHolidays parses the items. Any exception along this path is swallowed and reported as a null
 * map.
 */
package com.fentavo.acplus.specifiyday;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleApiUtil {
	/**
	 * The system property that holds the API's base address; unset means the public API.
	 */
	public static final String BASE_URL_PROPERTY = "acplus.calendar.api";

	/**
	 * Convenience overload with 10-second connect and read timeouts (10 * 1000 ms).
	 */
	public static Map<String, GoogleApiHoliday> getPublicHolidays(Context context, String apiKey, String regionId, String languageId,
			Calendar calendar) {
		return getPublicHolidays(context, apiKey, regionId, languageId, calendar, 10 * 1000, 10 * 1000);
	}

	/**
	 * @param apiKey
	 *            your api key
	 * @param calendar
	 *            start date of the query, or null for today
	 * @return If return value is null, the access failed.
	 */
	public static Map<String, GoogleApiHoliday> getPublicHolidays(Context context, String apiKey, String regionId, String languageId,
			Calendar calendar, int connectTimeout, int readTimeout) {
		Map<String, GoogleApiHoliday> holidays = null;
		try {
			// The calendar id is language then region, so languageId "en" and regionId "usa" give
			// "en.usa", which getCalendarUrl places before the encoded holiday-group suffix.
			String calendarId = languageId + "." + regionId;
			String urlV3 = getCalendarUrl(apiKey, calendarId, calendar);
			String srcData = getHolidayData(context.getPackageName(), urlV3, connectTimeout, readTimeout);
			holidays = getHolidays(srcData);
		} catch (Throwable t) {
			holidays = null;
		}
		return holidays;
	}

	/**
	 * Maps the default locale to one of four codes: Japanese to "ja", Chinese outside Taiwan to
	 * "zh_cn", Chinese with country Taiwan to "zh_tw", and anything else to "en".
	 */
	public static String getLanguage() {
		String language = null;
		if (Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
			language = "ja";
		} else if (Locale.CHINA.getLanguage().equals(Locale.getDefault().getLanguage())
				&& !Locale.TAIWAN.getCountry().equals(Locale.getDefault().getCountry())) {
			language = "zh_cn";
		} else if (Locale.TAIWAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
			language = "zh_tw";
		} else {
			language = "en";
		}
		return language;
	}

	/**
	 * The query asks for the calendar id plus the URL-encoded "#holiday@group" suffix, the key, a
	 * date range at 00:00:00Z, only the id, start and summary fields, at most 100 results, and
	 * single events ordered by start time.
	 */
	private static String getCalendarUrl(String apiKey, String calendarId, Calendar calendar) {
		StringBuilder sb = new StringBuilder();
		// When the system property is set, it replaces the public API root; it must end with a
		// slash because the calendar id is appended directly.
		sb.append(System.getProperty(BASE_URL_PROPERTY, "https://www.googleapis.com/calendar/v3/calendars/"));
		sb.append(calendarId);
		sb.append("%23holiday%40group.v.calendar.google.com/events?key=");
		sb.append(apiKey);
		sb.append("&timeMin=");
		sb.append(getTimeMin(calendar));
		sb.append("T00%3A00%3A00Z&timeMax=");
		sb.append(getTimeMax());
		sb.append("T00%3A00%3A00Z&fields=items(id%2Cstart%2Csummary)&maxResults=100&orderBy=startTime&singleEvents=true");
		return sb.toString();
	}

	/**
	 * Formats the start date as yyyy-MM-dd; a null calendar means today.
	 */
	private static String getTimeMin(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		return sdf.format(calendar.getTime());
	}

	/**
	 * The upper bound is always one year from the current time, whatever start date getTimeMin was
	 * given.
	 */
	private static String getTimeMax() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, 1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(cal.getTime());
	}

	private static String getHolidayData(String packageName, String urlString, int connectTimeout, int readTimeout) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			con.setRequestMethod("GET");
			con.setConnectTimeout(connectTimeout);
			con.setReadTimeout(readTimeout);
			String referer = getReferer(packageName);
			con.setRequestProperty("Referer", referer);
			StringBuilder response = new StringBuilder();
			int responseCode = con.getResponseCode();
			// A 404 body is read from the error stream and passed on for parsing, so a reply
			// carrying an "error" object yields an empty map rather than null; any other status
			// returns null.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				InputStream in = responseCode == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String inputLine;
					// Lines are joined without separators, which JSON parsing does not need.
					while ((inputLine = reader.readLine()) != null) {
						response.append(inputLine);
					}
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			} else {
				return null;
			}
			return response.toString();
		} finally {
			// disconnect runs on every path, including the early null return and read failures.
			con.disconnect();
		}
	}

	// Reverses the dot-separated parts of the package name
	private static String getReferer(String packageName) {
		// e.g. "com.fentavo.acplus" becomes "acplus.fentavo.com"; index 0 is appended after the loop
		// so no trailing dot is left.
		String[] elements = packageName.split("\\.");
		StringBuilder sb = new StringBuilder();
		for (int i = elements.length - 1; i > 0; i--) {
			sb.append(elements[i]);
			sb.append(".");
		}
		sb.append(elements[0]);
		return sb.toString();
	}

	/**
	 * Null input gives null; otherwise the map is keyed by event id and is empty when the reply
	 * has an error object. Items with an empty id are skipped, and a repeated id keeps the last
	 * item. A missing start, date, id or summary throws JSONException, which the caller turns into
	 * null.
	 */
	private static Map<String, GoogleApiHoliday> getHolidays(String src) throws JSONException {
		Map<String, GoogleApiHoliday> holidays = null;
		if (src != null) {
			holidays = new HashMap<String, GoogleApiHoliday>();
			JSONObject root = new JSONObject(src);
			if (isErrorData(root)) {
				return holidays;
			}
			JSONArray jsonArray = root.getJSONArray("items");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				JSONObject start = item.getJSONObject("start");
				String date = start.getString("date");
				String id = item.getString("id");
				if (null != id && id.length() > 0) {
					String name = item.getString("summary");
					holidays.put(id, new GoogleApiHoliday(date, name, id));
				}
			}
		}
		return holidays;
	}

	/**
	 * True only when a top-level "error" object exists; getJSONObject throws when the key is
	 * absent or not an object, and that exception is taken to mean no error.
	 */
	private static boolean isErrorData(JSONObject root) {
		boolean isError = false;
		try {
			JSONObject errorObj = root.getJSONObject("error");
			if (null != errorObj) {
				isError = true;
			}
		} catch (JSONException e) {
		}
		return isError;
	}

}
