/*
 * Wraps one TextToSpeech engine and turns an hour and minute into the text it should speak,
 * formatted for the engine's language. The constructor reads the 24-hour preference and starts the
 * engine. onInit records the engine status and runs the caller's callback, after which the query
 * methods report engine, language and availability. formatCal asks getLocalFormat for a
 * per-language LocaleFormat, which picks a pattern by whether the minute is zero, by the
 * 12/24-hour setting and, for Chinese, by the hour itself. The engine locale is fetched lazily and
 * cached in mLocale, and shutdown sets a flag that stops late callbacks and retry loops.
 */
package com.fentavo.acplus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;

import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

public class TTSUtils implements TextToSpeech.OnInitListener {

    /**
     * Exact-locale lookup, tried first. Locale equality compares language, country and variant, so
     * ja and ja_JP each need their own key. Formatter instances are shared, which works because
     * every method builds a new SimpleDateFormat on each call.
     */
    private static final Map<Locale, LocaleFormat> LOCAL_EFORMAT_MAP = new HashMap<>();

    static {
        LOCAL_EFORMAT_MAP.put(Locale.JAPANESE, new JPLocaleFormat());
        LOCAL_EFORMAT_MAP.put(Locale.JAPAN, new JPLocaleFormat());
        LOCAL_EFORMAT_MAP.put(Locale.US, new ENLocaleFormat());
        LOCAL_EFORMAT_MAP.put(Locale.UK, new ENLocaleFormat());
        LOCAL_EFORMAT_MAP.put(Locale.ENGLISH, new ENLocaleFormat());
        LOCAL_EFORMAT_MAP.put(Locale.CHINA, new ZHSLocaleFormat());
        LOCAL_EFORMAT_MAP.put(Locale.CHINESE, new ZHSLocaleFormat());
        LOCAL_EFORMAT_MAP.put(Locale.SIMPLIFIED_CHINESE, new ZHSLocaleFormat());
        LOCAL_EFORMAT_MAP.put(Locale.TAIWAN, new ZHTLocaleFormat());
        LOCAL_EFORMAT_MAP.put(Locale.TRADITIONAL_CHINESE, new ZHTLocaleFormat());
        LOCAL_EFORMAT_MAP.put(Locale.KOREA, new KRLocaleFormat());
        LOCAL_EFORMAT_MAP.put(Locale.KOREAN, new KRLocaleFormat());
    }

    /**
     * Fallback keyed by the language name in US English, used when the locale itself has no entry.
     * Locale.CHINA and Locale.TAIWAN both give "Chinese", so the later put wins: a locale such as
     * zh_HK ends up with ZHTLocaleFormat.
     */
    private static final Map<String, LocaleFormat> LANGUAGE_EFORMAT_MAP = new HashMap<>();

    static {
        LANGUAGE_EFORMAT_MAP.put(Locale.JAPAN.getDisplayLanguage(Locale.US), new JPLocaleFormat());
        LANGUAGE_EFORMAT_MAP.put(Locale.US.getDisplayLanguage(Locale.US), new ENLocaleFormat());
        LANGUAGE_EFORMAT_MAP.put(Locale.CHINA.getDisplayLanguage(Locale.US), new ZHSLocaleFormat());
        LANGUAGE_EFORMAT_MAP.put(Locale.TAIWAN.getDisplayLanguage(Locale.US), new ZHTLocaleFormat());
        LANGUAGE_EFORMAT_MAP.put(Locale.KOREA.getDisplayLanguage(Locale.US), new KRLocaleFormat());
    }

    /**
     * The Time methods return patterns with minutes, and formatCal uses the Hour methods when the
     * minute is zero. hour is the hour-of-day argument given to formatCal, which the Chinese
     * implementations use to choose a prefix.
     */
    private static interface LocaleFormat {

        public DateFormat getTimeFormat12(Locale locale, int hour);

        public DateFormat getHourFormat12(Locale locale, int hour);

        public DateFormat getTimeFormat24(Locale locale, int hour);

        public DateFormat getHourFormat24(Locale locale, int hour);
    }

    /**
     * Used when the engine locale is unknown or matches neither map. The 12-hour patterns follow
     * the given locale, or US when it is null, and the 24-hour patterns carry no locale.
     */
    private static class DefaultLocaleFormat implements LocaleFormat {
        @Override
        public DateFormat getTimeFormat12(Locale locale, int hour) {
            if (locale == null) {
                return new SimpleDateFormat("hh:mm a", Locale.US);
            } else {
                return new SimpleDateFormat("hh:mm a", locale);
            }
        }

        @Override
        public DateFormat getHourFormat12(Locale locale, int hour) {
            if (locale == null) {
                return new SimpleDateFormat("hh:mm a", Locale.US);
            } else {
                return new SimpleDateFormat("hh:mm a", locale);
            }
        }

        @Override
        public DateFormat getTimeFormat24(Locale locale, int hour) {
            return new SimpleDateFormat("H:mm");
        }

        /**
         * k counts hours 1 to 24, so midnight on the hour reads 24:00, while the H-based time
         * pattern gives 0:mm.
         */
        @Override
        public DateFormat getHourFormat24(Locale locale, int hour) {
            return new SimpleDateFormat("k:mm");
        }
    }

    /**
     * Puts the AM/PM marker ahead of the hour, so hour 15, minute 5 formats as the marker followed
     * by 3:05. The 24-hour patterns are inherited from DefaultLocaleFormat.
     */
    private static class AMPMFristLocaleFormat extends DefaultLocaleFormat {
        @Override
        public DateFormat getTimeFormat12(Locale locale, int hour) {
            if (locale == null) {
                return new SimpleDateFormat("a h:mm");
            } else {
                return new SimpleDateFormat("a h:mm", locale);
            }
        }

        @Override
        public DateFormat getHourFormat12(Locale locale, int hour) {
            if (locale == null) {
                return new SimpleDateFormat("a h:mm");
            } else {
                return new SimpleDateFormat("a h:mm", locale);
            }
        }
    }

    /**
     * Uses quoted literals for the hour and minute units. K runs 0 to 11, so noon and midnight
     * read as 0 after the marker, and m is unpadded, so minute 5 reads 5 rather than 05.
     */
    private static final class JPLocaleFormat implements LocaleFormat {
        @Override
        public DateFormat getTimeFormat12(Locale locale, int hour) {
            return new SimpleDateFormat("aK'時'm'分'", Locale.JAPAN);
        }

        @Override
        public DateFormat getHourFormat12(Locale locale, int hour) {
            return new SimpleDateFormat("aK'時'", Locale.JAPAN);
        }

        @Override
        public DateFormat getTimeFormat24(Locale locale, int hour) {
            return new SimpleDateFormat("H'時'm'分'");
        }

        @Override
        public DateFormat getHourFormat24(Locale locale, int hour) {
            return new SimpleDateFormat("k'時'");
        }
    }

    /**
     * Ignores the locale argument and always formats with Locale.US. The 12-hour hour pattern
     * still includes minutes, giving for example 07:00 AM, while the 24-hour one gives only the
     * hour, with midnight as 24.
     */
    private static final class ENLocaleFormat implements LocaleFormat {
        @Override
        public DateFormat getTimeFormat12(Locale locale, int hour) {
            return new SimpleDateFormat("hh:mm a", Locale.US);
        }

        @Override
        public DateFormat getHourFormat12(Locale locale, int hour) {
            return new SimpleDateFormat("hh:mm a", Locale.US);
        }

        @Override
        public DateFormat getTimeFormat24(Locale locale, int hour) {
            return new SimpleDateFormat("H:mm");
        }

        @Override
        public DateFormat getHourFormat24(Locale locale, int hour) {
            return new SimpleDateFormat("k");
        }
    }

    private static final class ZHSLocaleFormat extends AMPMFristLocaleFormat {

        /**
         * Maps each hour of day, 0 to 24, to a day-period prefix that is already wrapped in single
         * quotes, so it is copied as literal text when concatenated into a SimpleDateFormat
         * pattern. An hour outside this range yields null and falls back to the parent's pattern.
         */
        private static final SparseArray<String> TIME_PRIEX = new SparseArray<String>();

        static {
            TIME_PRIEX.put(0, "'晚上'");
            TIME_PRIEX.put(1, "'凌晨'");
            TIME_PRIEX.put(2, "'凌晨'");
            TIME_PRIEX.put(3, "'凌晨'");
            TIME_PRIEX.put(4, "'凌晨'");
            TIME_PRIEX.put(5, "'上午'");
            TIME_PRIEX.put(6, "'上午'");
            TIME_PRIEX.put(7, "'上午'");
            TIME_PRIEX.put(8, "'上午'");
            TIME_PRIEX.put(9, "'上午'");
            TIME_PRIEX.put(10, "'上午'");
            TIME_PRIEX.put(11, "'上午'");
            TIME_PRIEX.put(12, "'中午'");
            TIME_PRIEX.put(13, "'下午'");
            TIME_PRIEX.put(14, "'下午'");
            TIME_PRIEX.put(15, "'下午'");
            TIME_PRIEX.put(16, "'下午'");
            TIME_PRIEX.put(17, "'下午'");
            TIME_PRIEX.put(18, "'下午'");
            TIME_PRIEX.put(19, "'晚上'");
            TIME_PRIEX.put(20, "'晚上'");
            TIME_PRIEX.put(21, "'晚上'");
            TIME_PRIEX.put(22, "'晚上'");
            TIME_PRIEX.put(23, "'晚上'");
            TIME_PRIEX.put(24, "'晚上'");
        }

        /**
         * Hours 0 and 24 take a fixed prefix, the one hours 1 to 4 use, instead of the table
         * entry. For example, hour 13, minute 5 gives the hour-13 prefix followed by 1点5分, since K
         * turns 13 into 1.
         */
        @Override
        public DateFormat getTimeFormat12(Locale locale, int hour) {
            if (hour == 0 || hour == 24) {
                return new SimpleDateFormat("'凌晨'K'点'm'分'", Locale.CHINA);
            }
            String priex = TIME_PRIEX.get(hour);
            if (priex != null) {
                return new SimpleDateFormat(priex + "K'点'm'分'", Locale.CHINA);
            } else {
                return super.getTimeFormat12(locale, hour);
            }
        }

        /**
         * Uses h, which runs 1 to 12, so hour 0 prints as 12 after the table's hour-0 prefix.
         * Unlike getTimeFormat12, there is no special case for 0 or 24.
         */
        @Override
        public DateFormat getHourFormat12(Locale locale, int hour) {
            String priex = TIME_PRIEX.get(hour);
            if (priex != null) {
                return new SimpleDateFormat(priex + "h'点'", Locale.CHINA);
            } else {
                return super.getHourFormat12(locale, hour);
            }
        }

        @Override
        public DateFormat getTimeFormat24(Locale locale, int hour) {
            return new SimpleDateFormat("H'点'm'分'", Locale.CHINA);
        }

        @Override
        public DateFormat getHourFormat24(Locale locale, int hour) {
            return new SimpleDateFormat("k'点'", Locale.CHINA);
        }
    }

    /**
     * Same table and rules as ZHSLocaleFormat, but with the traditional hour character 點 and
     * Locale.TAIWAN.
     */
    private static final class ZHTLocaleFormat extends AMPMFristLocaleFormat {

        private static final SparseArray<String> TIME_PRIEX = new SparseArray<String>();

        static {
            TIME_PRIEX.put(0, "'晚上'");
            TIME_PRIEX.put(1, "'凌晨'");
            TIME_PRIEX.put(2, "'凌晨'");
            TIME_PRIEX.put(3, "'凌晨'");
            TIME_PRIEX.put(4, "'凌晨'");
            TIME_PRIEX.put(5, "'上午'");
            TIME_PRIEX.put(6, "'上午'");
            TIME_PRIEX.put(7, "'上午'");
            TIME_PRIEX.put(8, "'上午'");
            TIME_PRIEX.put(9, "'上午'");
            TIME_PRIEX.put(10, "'上午'");
            TIME_PRIEX.put(11, "'上午'");
            TIME_PRIEX.put(12, "'中午'");
            TIME_PRIEX.put(13, "'下午'");
            TIME_PRIEX.put(14, "'下午'");
            TIME_PRIEX.put(15, "'下午'");
            TIME_PRIEX.put(16, "'下午'");
            TIME_PRIEX.put(17, "'下午'");
            TIME_PRIEX.put(18, "'下午'");
            TIME_PRIEX.put(19, "'晚上'");
            TIME_PRIEX.put(20, "'晚上'");
            TIME_PRIEX.put(21, "'晚上'");
            TIME_PRIEX.put(22, "'晚上'");
            TIME_PRIEX.put(23, "'晚上'");
            TIME_PRIEX.put(24, "'晚上'");
        }

        @Override
        public DateFormat getTimeFormat12(Locale locale, int hour) {
            if (hour == 0 || hour == 24) {
                return new SimpleDateFormat("'凌晨'K'點'm'分'", Locale.TAIWAN);
            }
            String priex = TIME_PRIEX.get(hour);
            if (priex != null) {
                return new SimpleDateFormat(priex + "K'點'm'分'", Locale.TAIWAN);
            } else {
                return super.getTimeFormat12(locale, hour);
            }
        }

        @Override
        public DateFormat getHourFormat12(Locale locale, int hour) {
            String priex = TIME_PRIEX.get(hour);
            if (priex != null) {
                return new SimpleDateFormat(priex + "h'點'", Locale.TAIWAN);
            } else {
                return super.getHourFormat12(locale, hour);
            }
        }

        @Override
        public DateFormat getTimeFormat24(Locale locale, int hour) {
            return new SimpleDateFormat("H'點'm'分'", Locale.TAIWAN);
        }

        @Override
        public DateFormat getHourFormat24(Locale locale, int hour) {
            return new SimpleDateFormat("k'點'", Locale.TAIWAN);
        }
    }

    /**
     * Same shape as JPLocaleFormat, with Korean unit literals and Locale.KOREA for the marker.
     */
    private static final class KRLocaleFormat implements LocaleFormat {
        @Override
        public DateFormat getTimeFormat12(Locale locale, int hour) {
            return new SimpleDateFormat("aK'시'm'분'", Locale.KOREA);
        }

        @Override
        public DateFormat getHourFormat12(Locale locale, int hour) {
            return new SimpleDateFormat("aK'시'", Locale.KOREA);
        }

        @Override
        public DateFormat getTimeFormat24(Locale locale, int hour) {
            return new SimpleDateFormat("H'시'm'분'");
        }

        @Override
        public DateFormat getHourFormat24(Locale locale, int hour) {
            return new SimpleDateFormat("k'시'");
        }
    }

    protected TextToSpeech mTTS;
    /**
     * Cached engine locale. It stays null until getTTSLocale gets a non-null answer from the
     * engine, so each call asks again until then.
     */
    private Locale mLocale;
    protected Context mContext;

    /**
     * Engine status from onInit. It starts as ERROR, so isInitSuccess is false until the engine
     * reports SUCCESS.
     */
    private int mStatus;
    /**
     * Set by shutdown. It blocks the init callback and ends the wait in isLanguageInstalled.
     */
    protected boolean mIsShutdown;
    private Runnable mInitCallback;

    public static final String TTS_LABEL = "LABEL";
    public static final String TTS_TIME = "TIME";

    /**
     * The defaults are strings because these preferences are read with getString and then parsed
     * by the getters below.
     */
    public static final String TTS_DEFAULT_RATE = "1";
    public static final String TTS_DEFAULT_PITCH = "1";
    public static final String TTS_DEFAULT_INTERVAL = "500";

    public static final String INIT_TTS = "TIME";

    /**
     * Read once in the constructor, so a later change to tts_hour24 applies only to new instances.
     */
    private boolean mIsHour24;

    public TTSUtils(Context context, Runnable initCallback) {
        mContext = context;
        mStatus = TextToSpeech.ERROR;
        mInitCallback = initCallback;
        mIsShutdown = false;
        mLocale = null;
        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(mContext);
        mIsHour24 = prefs.getBoolean("tts_hour24", false);
        // The fields above are set before the engine is created because onInit reads mInitCallback
        // and mIsShutdown.
        mTTS = new TextToSpeech(mContext, this);
    }

    @Override
    public void onInit(int status) {
        mStatus = status;
        // shutdown may run before the engine finishes starting; the flag keeps the callback from
        // running on an instance that has already been shut down.
        if (!mIsShutdown && mInitCallback != null) {
            mInitCallback.run();
        }
    }

    public void shutdown() {
        // The flag is set before the engine is stopped so that a late onInit or a running
        // isLanguageInstalled loop sees it.
        mIsShutdown = true;
        if (mTTS.isSpeaking()) {
            mTTS.stop();
        }
        // The engine cannot be used after this; a new TTSUtils is needed to speak again.
        mTTS.shutdown();
    }

    public String getDefaultEngineInfo() {
        if (isInitSuccess()) {
            try {
                // Returns the package name of the default engine. Any Throwable from the engine is
                // answered with the default_engine string instead.
                return mTTS.getDefaultEngine();
            } catch (Throwable t) {
                return mContext.getString(R.string.default_engine);
            }
        } else {
            return mContext.getString(R.string.not_available);
        }
    }

    public String getDefaultEngineLanguage() {
        if (isInitSuccess()) {
            Locale locale = getTTSLocale();
            // Gives the language name in the device's default locale, or the none_language string
            // when the engine gives no locale.
            return locale != null ? locale.getDisplayLanguage() : mContext.getString(R.string.none_language);
        } else {
            return mContext.getString(R.string.not_available);
        }
    }

    public boolean isInitSuccess() {
        return mStatus == TextToSpeech.SUCCESS;
    }

    /**
     * Polls the engine for a locale, sleeping 200 ms between tries, for up to retry extra queries.
     * With retry 0 or less, a cached locale, or after shutdown, it answers at once. For example,
     * with retry 3 and no locale there are three sleeps and queries, then the fourth pass finds
     * retryCount 3 and returns false after about 600 ms.
     */
    public boolean isLanguageInstalled(int retry) {
        Locale locale = getTTSLocale();
        int retryCount = 0;
        while (retry > 0 && locale == null && !mIsShutdown) {
            if (retryCount >= retry) {
                Log.e("Get Language retry failed.");
                return false;
            }
            // An interrupt is swallowed and still counts as an attempt, so the wait can end before
            // retry times 200 ms.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {

            }
            retryCount++;
            locale = getTTSLocale();
            if (locale != null) {
                return true;
            }
        }
        return locale != null;
    }

    public boolean isDefaultLanguageAvailable() {
        try {
            // Checks the device default locale, not the engine's current one. LANG_AVAILABLE is 0
            // and the country and variant results are higher, so any of the three counts, while
            // missing data and not supported are negative.
            return isInitSuccess() && mTTS.isLanguageAvailable(Locale.getDefault()) >= TextToSpeech.LANG_AVAILABLE;
        } catch (Throwable t) {
            return false;
        }
    }

    protected float getTsSpeechRate() {
        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(mContext);
        String ratePrefs = prefs.getString("pref_tts_speech_rate", TTS_DEFAULT_RATE);
        // A stored value that is not a number makes Float.valueOf throw NumberFormatException.
        return Float.valueOf(ratePrefs);
    }

    protected float getTsSpeechPitch() {
        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(mContext);
        String pitchPrefs = prefs.getString("pref_tts_speech_pitch", TTS_DEFAULT_PITCH);
        return Float.valueOf(pitchPrefs);
    }

    protected long getTTSInterval() {
        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(mContext);
        String intervalPrefs = prefs.getString("pref_tts_speech_interval", TTS_DEFAULT_INTERVAL);
        // Parsed with Long.valueOf, so a fractional value such as 500.0 throws
        // NumberFormatException.
        return Long.valueOf(intervalPrefs);
    }

    /**
     * Builds a time on today's date with only the hour and minute changed, and uses the hour-only
     * pattern when the minute is 0. For example, with the 12-hour setting and an English engine,
     * 7:00 gives 07:00 AM; with the 24-hour setting and a Japanese engine, 19:30 gives 19時30分.
     */
    protected String formatCal(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        if (minute == 0) {
            // DateFormat.format accepts a Number as milliseconds, so the boxed long is formatted
            // as that instant.
            return getHourFormat(hour).format(cal.getTimeInMillis());
        } else {
            return getTimeFormat(hour).format(cal.getTimeInMillis());
        }
    }

    private DateFormat getHourFormat(int hour) {
        if (mIsHour24) {
            return getLocalFormat().getHourFormat24(getTTSLocale(), hour);
        } else {
            return getLocalFormat().getHourFormat12(getTTSLocale(), hour);
        }
    }

    private DateFormat getTimeFormat(int hour) {
        if (mIsHour24) {
            return getLocalFormat().getTimeFormat24(getTTSLocale(), hour);
        } else {
            return getLocalFormat().getTimeFormat12(getTTSLocale(), hour);
        }
    }

    /**
     * Lookup order is the exact locale, then the US-English language name, then
     * DefaultLocaleFormat; a null engine locale goes straight to the default.
     */
    private LocaleFormat getLocalFormat() {
        Locale ttsLoacle = getTTSLocale();
        if (ttsLoacle == null) {
            return new DefaultLocaleFormat();
        }
        LocaleFormat retVal = LOCAL_EFORMAT_MAP.get(ttsLoacle);
        if (retVal == null && ttsLoacle.getDisplayLanguage(Locale.US) != null) {
            retVal = LANGUAGE_EFORMAT_MAP.get(ttsLoacle.getDisplayLanguage(Locale.US));
        }
        if (retVal == null) {
            retVal = new DefaultLocaleFormat();
        }
        return retVal;
    }

    /**
     * An exception from the engine query gives null without caching, so a later call asks again. A
     * non-null answer is kept for the life of the instance.
     */
    public Locale getTTSLocale() {
        if (mLocale == null) {
            try {
                // Calls getDefaultLanguage when Utils.isJellyBean18OrLater() is true, and
                // otherwise getLanguage.
                if (Utils.isJellyBean18OrLater()) {
                    mLocale = getLanguageJellyBean18OrLater();
                } else {
                    mLocale = getLanguageBefroeJellyBean18();
                }
            } catch (Exception e) {
                return null;
            }
        }
        return mLocale;
    }

    public Locale getLanguageJellyBean18OrLater() {
        return mTTS.getDefaultLanguage();
    }

    public Locale getLanguageBefroeJellyBean18() {
        return mTTS.getLanguage();
    }

    /**
     * Replaces every match of the regex LABEL in ttsTxt, or removes it when label is null. For
     * example, label Gym turns "Alarm LABEL" into "Alarm Gym". ttsTxt must not be null.
     */
    public static String convertLabel(String label, String ttsTxt) {
        if (label == null) {
            return ttsTxt.replaceAll(TTS_LABEL, "");
        }
        // The label is inserted literally, so '$' and '\' in it are not group references.
        return ttsTxt.replaceAll(TTS_LABEL, Matcher.quoteReplacement(label));
    }
}
