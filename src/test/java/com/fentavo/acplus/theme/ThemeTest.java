/*
 * Checks, for each of the two backgrounds and each colour index plus an out-of-list "9", that the
 * stored preferences pick the matching theme factory class, activity style resource and colour
 * resource. The cached factory is cleared before each lookup so that the new preferences are read,
 * and cleared again at the end.
 */
package com.fentavo.acplus.theme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;

import com.fentavo.acplus.GeneralPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App_background and theme_color choose the theme factory, its activity style and colour. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    /**
     * Indexed by the stored theme_color value; index 1, Blue, is also the fallback.
     */
    private static final String[] COLORS = {"Green", "Blue", "Purple", "Orange", "Red", "Pink"};

    @Test
    public void backgroundAndColourChooseTheFactory() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        String[] modes = {"Light", "Dark"};
        // Background 0 is Light and 1 is Dark, matching modes.
        for (int background = 0; background < 2; background++) {
            // "9" is no colour of the list: it falls back to blue.
            for (int color = 0; color <= COLORS.length; color++) {
                // On the extra pass, color equals the length. For example, 6 stores "9" and
                // expects "Blue", hence BlueDarkThemeFactory on the dark pass.
                String name = COLORS[color < COLORS.length ? color : 1];
                GeneralPreferences.getSharedPreferences(context).edit()
                        .putString(GeneralPreferences.KEY_APP_BACKGROUND, Integer.toString(background))
                        .putString(GeneralPreferences.KEY_THEME_COLOR, color < COLORS.length ? Integer.toString(color) : "9")
                        .commit();
                // Clears the cached factory, or the previous pass's factory would be returned
                // unchanged.
                ThemeUtils.setCurrentThemeFactory(null);
                ThemeFactory factory = ThemeUtils.getCurrentThemeFactory(context);
                String mode = modes[background];
                assertEquals(name + mode + "ThemeFactory", factory.getClass().getSimpleName());
                assertEquals("AppTheme." + mode + "." + name,
                        res.getResourceEntryName(factory.getActivityTheme().getThemeResId()));
                assertEquals("theme_color_" + name.toLowerCase(), res.getResourceEntryName(factory.getThemeColor()));
            }
        }
        // Leaves no factory cached for tests that run afterwards.
        ThemeUtils.setCurrentThemeFactory(null);
    }
}
