/*
 * Keeps the app's color theme as a lazily created singleton: a fixed map of default colors read
 * from resources, overlaid by colors parsed from a property-list theme file. loadTheme unpacks a
 * zipped theme into a theme folder beside the zip, parses the first .plist entry into the theme
 * map and saves that plist's path in default shared preferences. getColor reloads the saved path
 * on demand when the theme map is empty, so a saved theme comes back after the process restarts.
 * deleteCurrentThemeFile and reset clear this state, and the static helpers derive lighter or
 * darker shades and apply banner and progress colors to toolbars and refresh layouts.
 */
package com.pridenor.hello.managers;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.pridenor.hello.HelloApplication;
import com.pridenor.hello.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The branding manager that maintains branding for the application.
 */

public class BrandingManager {

    /**
     * Held statically, so every caller shares one instance until reset replaces it.
     */
    private static BrandingManager sharedManager;

    /**
     * Holds only the saved theme plist path under THEME_FILE_PATH; the colors themselves are never
     * stored here.
     */
    private SharedPreferences preferences;
    /**
     * Colors parsed from the current theme plist, keyed by the plist's top-level keys; an empty
     * map is treated as no theme loaded yet.
     */
    private HashMap<String, Integer> themeColors;
    /**
     * Fallback colors keyed by the same names, filled once in the constructor and not changed
     * afterwards.
     */
    private HashMap<String, Integer> defaultColors;

    /**
     * Points at the plist last passed to populateThemeHash, even if parsing it failed;
     * deleteCurrentThemeFile deletes this file.
     */
    private File currentThemeFile;

    /**
     * The constructor reads resources through HelloApplication.getAppContext(), which must already
     * return a context when the first call arrives.
     */
    public static BrandingManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new BrandingManager();
        }

        return sharedManager;
    }

    /**
     * Reads every default color from resources and opens default shared preferences; no theme is
     * parsed here, that waits for the first getColor call.
     */
    private BrandingManager() {
        Resources resources = HelloApplication.getAppContext().getResources();

        // Populate default colors
        defaultColors = new HashMap<>();

        // Each key here is also the plist key a theme uses to override that color.
        defaultColors.put("BannerViewBackgroundColor", resources.getColor(R.color.DefaultThemeBannerViewBackgroundColor));
        defaultColors.put("BannerViewTextColor", resources.getColor(R.color.DefaultThemeBannerViewTextColor));
        defaultColors.put("BorderedButtonBorderColor", resources.getColor(R.color.DefaultThemeBorderedButtonBorderColor));
        defaultColors.put("BorderedButtonIconColor", resources.getColor(R.color.DefaultThemeBorderedButtonIconColor));
        defaultColors.put("BorderedButtonTextColor", resources.getColor(R.color.DefaultThemeBorderedButtonTextColor));
        defaultColors.put("DropDownButtonBorderColor", resources.getColor(R.color.DefaultThemeDropDownButtonBorderColor));
        defaultColors.put("DropDownButtonTextColor", resources.getColor(R.color.DefaultThemeDropDownButtonTextColor));
        defaultColors.put("DropDownButtonIconColor", resources.getColor(R.color.DefaultThemeDropDownButtonIconColor));
        defaultColors.put("DropDownListItemSelectedTextColor", resources.getColor(R.color.DefaultThemeDropDownListItemSelectedTextColor));
        defaultColors.put("DropDownListItemUnselectedTextColor", resources.getColor(R.color.DefaultThemeDropDownListItemUnselectedTextColor));
        defaultColors.put("EventHomeLogoButtonBorderColor", resources.getColor(R.color.DefaultThemeEventHomeLogoButtonBorderColor));
        defaultColors.put("ProgressBarColor", resources.getColor(R.color.DefaultThemeProgressBarColor));
        defaultColors.put("SocialMediaDropDownIconColor", resources.getColor(R.color.DefaultThemeSocialMediaDropDownIconColor));
        defaultColors.put("ScheduleDateHeaderBackgroundColor", resources.getColor(R.color.DefaultThemeScheduleDateHeaderBackgroundColor));
        defaultColors.put("ScheduleDateHeaderTextColor", resources.getColor(R.color.DefaultThemeScheduleDateHeaderTextColor));
        defaultColors.put("ScheduleTimeHeaderBackgroundColor", resources.getColor(R.color.DefaultThemeScheduleTimeHeaderBackgroundColor));
        defaultColors.put("ScheduleTimeHeaderTextColor", resources.getColor(R.color.DefaultThemeScheduleTimeHeaderTextColor));
        defaultColors.put("SearchBarCursorColor", resources.getColor(R.color.DefaultThemeSearchBarCursorColor));
        defaultColors.put("SearchBarCancelButtonTextColor", resources.getColor(R.color.DefaultThemeSearchBarCancelButtonTextColor));
        defaultColors.put("SegmentedControlColor", resources.getColor(R.color.DefaultThemeSegmentedControlColor));
        defaultColors.put("SegmentedControlSelectedSegmentTextColor", resources.getColor(R.color.DefaultThemeSegmentedControlSelectedSegmentTextColor));
        defaultColors.put("SegmentedControlUnselectedSegmentTextColor", resources.getColor(R.color.DefaultThemeSegmentedControlUnselectedSegmentTextColor));

        themeColors = new HashMap<>();

        preferences = PreferenceManager.getDefaultSharedPreferences(HelloApplication.getAppContext());
    }

    // Use this to completely reset the singleton
    public static void reset() {
        // A fresh instance rereads the defaults and starts with an empty theme map, so the saved
        // theme path, if any, is parsed again on the next getColor.
        sharedManager = new BrandingManager();
    }

    /**
     * Loads the saved theme lazily, only when a path is stored and the theme map is still empty,
     * so a theme that yielded no colors is parsed again on each call. A failed parse leaves the
     * map as it was, and lookups fall back to defaults.
     */
    public int getColor(String color) {
        if (preferences.contains("THEME_FILE_PATH") && themeColors.isEmpty()) {
            populateThemeHash(preferences.getString("THEME_FILE_PATH", ""));
        }

        // Returns the color in the theme map if it exists, or the default color otherwise
        return (themeColors.containsKey(color) ? themeColors : defaultColors).get(color);
    }

    /**
     * Scales the HSV value by 1.2 while keeping hue and saturation; HSVToColor pins values above 1
     * and returns a fully opaque color, since the HSV round trip drops alpha. Example: value 0.5
     * becomes 0.6, and 0.9 becomes 1.0 rather than 1.08.
     */
    public static int brightenColor(int color) {
        float[] colorHSV = new float[3];
        Color.colorToHSV(color, colorHSV);
        colorHSV[2] *= 1.2f;
        return Color.HSVToColor(colorHSV);
    }

    /**
     * Same HSV round trip as brightenColor with a factor of 0.8, so value 0.5 becomes 0.4 and
     * black stays black; alpha is likewise dropped.
     */
    public static int darkenColor(int color) {
        float[] colorHSV = new float[3];
        Color.colorToHSV(color, colorHSV);
        colorHSV[2] *= .8f;
        return Color.HSVToColor(colorHSV);
    }

    /**
     * Extracts the zip, then parses the plist it named and, only if both steps worked, saves the
     * plist path so getColor can reload it later. For a zip in folder D whose plist entry is
     * colors.plist, the saved path is D/theme/colors.plist.
     */
    public boolean loadTheme(File themeFile) {
        String plistPath = unpackZippedTheme(themeFile);
        String filePath = themeFile.getParentFile() + "/theme/" + plistPath;
        boolean themeParsed = populateThemeHash(filePath);
        boolean success = plistPath != null && themeParsed;

        if (success) {
            // Save the file path to persistent storage so it can be reloaded on startup (we can't store the actual colors)
            preferences.edit().putString("THEME_FILE_PATH", filePath).apply();
        }

        return success;
    }

    /**
     * Parses the file as a property list whose root must be a dictionary; any failure, including a
     * cast error or a value Color.parseColor rejects, is printed and reported as false with the
     * old theme map kept, because the map is only replaced after a full parse.
     */
    private boolean populateThemeHash(String themeFile) {
        try {
            this.currentThemeFile = new File(themeFile);

            NSDictionary plist = (NSDictionary) PropertyListParser.parse(currentThemeFile);

            themeColors = generateThemeColorsFromPlist(plist);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Clears the theme in memory and in preferences first, so later getColor calls return defaults
     * whether or not the file removal works; the return value reports only whether the plist file
     * was deleted, and is false when no theme file was ever set.
     */
    public boolean deleteCurrentThemeFile() {
        // Clear current theme colors
        themeColors = new HashMap<>();

        // Delete themepath from preferences
        preferences.edit().remove("THEME_FILE_PATH").apply();

        return currentThemeFile != null && currentThemeFile.delete();
    }

    /**
     * Turns each top-level entry into a color by parsing its trimmed string form with
     * Color.parseColor, which accepts forms like #RRGGBB or #AARRGGBB; "#FF0000" maps to opaque
     * red. Null and blank values are skipped so that key falls back to its default, while an
     * unparseable value throws out of this method.
     */
    private HashMap<String, Integer> generateThemeColorsFromPlist(NSDictionary plist) {
        HashMap<String, Integer> colorMap = new HashMap<>();

        for (String key : plist.keySet()) {
            NSObject colorValue = plist.objectForKey(key);

            // If colorValue is null, continue
            if (colorValue == null) {
                continue;
            }

            String stringValue = colorValue.toString().trim();

            if (!TextUtils.isEmpty(stringValue)) {
                colorMap.put(key, Color.parseColor(stringValue));
            }
        }

        return colorMap;
    }

    /**
     * Extracts entries in archive order into a theme folder beside the zip and returns the name of
     * the first written entry containing .plist, stopping there so later entries are not written.
     * Returns null when no such entry exists or reading or writing fails; the name is relative to
     * the theme folder and may include subfolders.
     */
    private String unpackZippedTheme(File theme) {
        FileInputStream inputStream;
        ZipInputStream zipInputStream;

        try {
            // Ensures the target folder exists before any entry is written; mkdir leaves an
            // existing folder as it is.
            new File(theme.getParent() + "/theme/").mkdir();

            inputStream = new FileInputStream(theme);
            zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));

            ZipEntry zipEntry;
            int byteRead;
            byte[] buffer = new byte[1024];

            File themeDirectory = new File(theme.getParent() + "/theme/");

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String filename = zipEntry.getName();
                File entryFile = new File(theme.getParent() + "/theme/" + filename);
                // Checked before any write, so an entry whose name resolves outside the theme
                // folder is neither created nor returned.
                if (!isInsideDirectory(themeDirectory, entryFile)) {
                    zipInputStream.closeEntry();
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    // Create the directory
                    entryFile.mkdirs();
                    continue;
                }

                FileOutputStream fileoutputStream = new FileOutputStream(entryFile);

                // Copies the current entry in 1 KB chunks; read returns -1 at the end of this
                // entry, not of the whole archive.
                while ((byteRead = zipInputStream.read(buffer)) != -1) {
                    fileoutputStream.write(buffer, 0, byteRead);
                }

                fileoutputStream.close();
                zipInputStream.closeEntry();

                // If we found the theme plist, return it.
                if (filename.contains(".plist")) {
                    zipInputStream.close();
                    return filename;
                }
            }

            zipInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and appends a separator to
     * the base so a sibling such as theme2 is not taken as inside theme; the folder itself also
     * fails the test. An IOException here is treated by unpackZippedTheme as failure.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Gives the swipe refresh layout colors as specified by this manager
     * @param swipeRefreshLayout
     */
    public static void setRefreshLayoutColors(SwipeRefreshLayout swipeRefreshLayout) {
        // Builds four progressively brighter shades from the progress color; each step multiplies
        // the HSV value by 1.2, so a value of 0.5 gives 0.5, 0.6, 0.72 and about 0.86.
        int color1 = sharedManager().getColor("ProgressBarColor");
        int color2 = brightenColor(color1);
        int color3 = brightenColor(color2);
        int color4 = brightenColor(color3);

        swipeRefreshLayout.setColorSchemeColors(color1, color2, color3, color4);
    }

    /**
     * Tints image buttons and action menu icons with the banner text color, sets title and
     * subtitle to that color, and sets the banner background unless backgroundUnchanged is true.
     * Only direct children and the items inside direct ActionMenuView children are visited.
     */
    public static void brandToolbar(Toolbar toolbar, boolean backgroundUnchanged) {
        int textColor = sharedManager().getColor("BannerViewTextColor");
        // Alpha is forced to 255 for the icon filter, so a translucent theme color still tints
        // icons fully; title and subtitle keep the original alpha.
        int opaqueTextColor = Color.argb(255, Color.red(textColor), Color.green(textColor), Color.blue(textColor));

        // MULTIPLY scales each drawable pixel by this color, so white icon pixels take the text
        // color exactly, darker pixels stay darker and transparent areas stay transparent.
        final PorterDuffColorFilter colorFilterText = new PorterDuffColorFilter(opaqueTextColor, PorterDuff.Mode.MULTIPLY);

        // Get toolbar children
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View toolbarItem = toolbar.getChildAt(i);

            // Set the text color of all the buttons in the toolbar
            if (toolbarItem instanceof ImageButton) {
                ((ImageButton) toolbarItem).getDrawable().setColorFilter(colorFilterText);
            }
            // Icons need to be inserted into drawables
            if (toolbarItem instanceof ActionMenuView) {
                for (int j = 0; j < ((ActionMenuView)toolbarItem).getChildCount(); j++) {
                    final View innerView = ((ActionMenuView)toolbarItem).getChildAt(j);
                    if (innerView instanceof ActionMenuItemView) {
                        int drawablesCount = ((ActionMenuItemView)innerView).getCompoundDrawables().length;
                        for (int k = 0; k < drawablesCount; k++) {
                            if (((ActionMenuItemView)innerView).getCompoundDrawables()[k] != null) {
                                final int finalK = k;

                                // The tint runs from a Runnable posted to the item view, so it
                                // happens later on that view's message queue and looks up the
                                // drawable at index finalK again at that time.
                                innerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView)innerView).getCompoundDrawables()[finalK].setColorFilter(colorFilterText);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);

        if (!backgroundUnchanged) {
            toolbar.setBackgroundColor(BrandingManager.sharedManager().getColor("BannerViewBackgroundColor"));
        }
    }
}
