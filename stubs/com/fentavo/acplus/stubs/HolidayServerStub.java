// Stand-in for the Google Calendar API's public holiday calendars, which are not reachable here.
// A small HTTP server on 127.0.0.1 answers GoogleApiUtil's GET
// {base}{lang}.{country}%23holiday%40group.v.calendar.google.com/events with timeMin, timeMax,
// maxResults and orderBy=startTime, in the JSON shape GoogleApiUtil.getHolidays reads:
// {"items":[{"id":..,"start":{"date":"yyyy-MM-dd"},"summary":..}]}. The holidays come from
// holidays.txt beside this class on the class path, one a line: "{lang}.{country} MM-dd summary";
// each recurs every year. The start and the tests set GoogleApiUtil.BASE_URL_PROPERTY to
// getBaseUrl().
package com.fentavo.acplus.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HolidayServerStub implements HttpHandler {
    private static final String PATH = "/calendar/v3/calendars/";
    private static final String SUFFIX = "#holiday@group.v.calendar.google.com/events";

    /**
     * Each line of holidays.txt split into calendar id, MM-dd and summary.
     */
    private final List<String[]> mHolidays = new ArrayList<String[]>();
    private final HttpServer mServer;

    public HolidayServerStub() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                HolidayServerStub.class.getResourceAsStream("holidays.txt"), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    mHolidays.add(line.trim().split(" ", 3));
                }
            }
        } finally {
            reader.close();
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this);
        mServer.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The holidays of the calendar dated from timeMin up to but not including timeMax, by date,
     * at most maxResults. An unknown calendar gets 404 with an error object, as the API answers.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String calendarId = path.endsWith(SUFFIX) ? path.substring(PATH.length(), path.length() - SUFFIX.length()) : "";
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String timeMin = query.get("timeMin").substring(0, 10);
        String timeMax = query.get("timeMax").substring(0, 10);
        int maxResults = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 250;

        boolean known = false;
        List<String> dates = new ArrayList<String>();
        Map<String, String> summaries = new HashMap<String, String>();
        for (String[] holiday : mHolidays) {
            if (!holiday[0].equals(calendarId)) {
                continue;
            }
            known = true;
            for (int year = Integer.parseInt(timeMin.substring(0, 4));
                    year <= Integer.parseInt(timeMax.substring(0, 4)); year++) {
                String date = year + "-" + holiday[1];
                if (date.compareTo(timeMin) >= 0 && date.compareTo(timeMax) < 0) {
                    dates.add(date);
                    summaries.put(date, holiday[2]);
                }
            }
        }
        Collections.sort(dates);
        int status = 200;
        JSONObject body = new JSONObject();
        try {
            if (!known) {
                status = 404;
                body.put("error", new JSONObject().put("code", 404).put("message", "Not Found"));
            } else {
                JSONArray items = new JSONArray();
                for (String date : dates.subList(0, Math.min(maxResults, dates.size()))) {
                    items.put(new JSONObject().put("id", date.replace("-", "") + "_holiday")
                            .put("start", new JSONObject().put("date", date))
                            .put("summary", summaries.get(date)));
                }
                body.put("items", items);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
