/*
 * Static accessors over one private SharedPreferences file that holds app-level flags: first
 * launch, already favorited, a stored version code, premium status and whether holidays were
 * initialized. Each getter supplies a default for a missing key. Each setter opens an editor,
 * writes one key and saves it. setPremiumVersion saves with apply, which writes in the background;
 * the other setters use commit, which writes synchronously. The flag setters only write their
 * flag's non-default value, so none of them resets a flag.
 */
package com.fentavo.acplus;

import android.content.Context;
import android.content.SharedPreferences;

public class AboutPreferences
{
    private static final String SHARED_PREFS_NAME = "com.fentavo.acplus_app";

    private static final String FIRST_LAUNCH = "first_launch";

    private static final String ALREADY_FAVORITE = "already_favorite";

    private static final String VERSION_CODE = "version_code";

    private static final String PREMIUM_VERSION = "premium_version";
    
    private static final String HOLIDAY_INITED = "holiday_inited";

    /**
     * Every accessor goes through this, so all keys share one private file, separate from the
     * app's default preferences.
     */
    public static SharedPreferences getSharedPreferences( Context context )
    {
        return context.getSharedPreferences( SHARED_PREFS_NAME,
                Context.MODE_PRIVATE );
    }

    public static boolean isFirstLaunch( Context context )
    {
        // A missing key counts as a first launch, so this stays true until setFirstLaunchFlag
        // writes false.
        return getSharedPreferences( context ).getBoolean( FIRST_LAUNCH, true );
    }

    public static void setFirstLaunchFlag( Context context )
    {
        SharedPreferences sp = getSharedPreferences( context );
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean( FIRST_LAUNCH, false );
        editor.commit();
    }

    public static boolean isAlreadyFavorite( Context context )
    {
        return getSharedPreferences( context ).getBoolean( ALREADY_FAVORITE,
                false );
    }

    public static void setAlreadyFavorite( Context context )
    {
        SharedPreferences sp = getSharedPreferences( context );
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean( ALREADY_FAVORITE, true );
        editor.commit();
    }

    public static int getVersionCode( Context context )
    {
        // Returns 1000 when no version code has been stored yet.
        return getSharedPreferences( context ).getInt( VERSION_CODE, 1000 );
    }

    public static void setVersionCode( Context context, int versionCode )
    {
        SharedPreferences sp = getSharedPreferences( context );
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt( VERSION_CODE, versionCode );
        editor.commit();
    }

    public static boolean isPremiumVersion( Context context )
    {
        return getSharedPreferences( context ).getBoolean( PREMIUM_VERSION,
                false );
    }

    /**
     * Unlike the other flags, this can be set either way, since the caller passes the value.
     */
    public static void setPremiumVersion( Context context, boolean premium )
    {
        SharedPreferences sp = getSharedPreferences( context );
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean( PREMIUM_VERSION, premium );
        editor.apply();
    }
    
    public static boolean isHolidayInited( Context context )
    {
        return getSharedPreferences( context ).getBoolean( HOLIDAY_INITED,
                false );
    }
    
    public static void setHolidayInitedFlag( Context context )
    {
        SharedPreferences sp = getSharedPreferences( context );
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean( HOLIDAY_INITED, true );
        editor.commit();
    }
}
