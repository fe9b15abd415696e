/*
 * Reads the theme object of the station config into public fields, with a default colour string or
 * setting for each missing key. Colours stay strings for callers to parse. The dashboard image URL
 * is kept at construction, and the image is downloaded only when AppState.loadImages calls
 * loadImages. Until then getDashboardImage returns null.
 */
package model;

import android.graphics.Bitmap;

import org.json.JSONObject;

// The look of the app from the config's "theme" object: colour strings, light/dark theme, menu and layout styles.
public class AppConfig {
    public String toolbarBackground;
    public String titleText;
    public String subtitleText;
    public String tabText;
    public String tabIcon;
    public String tabBar;
    public String selectedIcon;
    public String selectedTab;
    public String playBar;
    public String playbarIcon;
    public String playbarBase;
    public String meterBackground;
    public String meterProgress;
    public String menuBase;
    public String customColor;
    public String theme;
    public int menuType;
    public int layoutStyle;
    public int gridColumns;
    public boolean gridItemsLabel;
    public int mediaType;
    private final String dashboardImageUrl;
    private Bitmap dashboardImage;

    AppConfig(JSONObject json) {
        toolbarBackground = json.optString("toolbarBackground", "#212121");
        titleText = json.optString("titleText", "#FFFFFF");
        subtitleText = json.optString("subtitleText", "#BDBDBD");
        tabText = json.optString("tabText", "#FFFFFF");
        tabIcon = json.optString("tabIcon", "#9E9E9E");
        tabBar = json.optString("tabBar", "#212121");
        selectedIcon = json.optString("selectedIcon", "#FFFFFF");
        selectedTab = json.optString("selectedTab", "#FFC107");
        playBar = json.optString("playBar", "#303030");
        playbarIcon = json.optString("playbarIcon", "#FFFFFF");
        playbarBase = json.optString("playbarBase", "#424242");
        meterBackground = json.optString("meterBackground", "#424242");
        meterProgress = json.optString("meterProgress", "#4CAF50");
        menuBase = json.optString("menuBase", "#303030");
        customColor = json.optString("customColor", "#000000");
        theme = json.optString("theme", "dark");
        // optInt without a default gives 0 when a key is missing or not numeric, so menuType,
        // layoutStyle and mediaType start at 0. gridColumns instead defaults to 3.
        menuType = json.optInt("menuType");
        layoutStyle = json.optInt("layoutStyle");
        gridColumns = json.optInt("gridColumns", 3);
        gridItemsLabel = json.optBoolean("gridItemsLabel", true);
        mediaType = json.optInt("mediaType");
        // A missing key gives an empty string, and downloadBitmap turns that into a null image
        // without making a request.
        dashboardImageUrl = json.optString("dashboardImage");
    }

    /**
     * Blocks on the network, so call it off the main thread.
     */
    void loadImages() {
        dashboardImage = AppState.downloadBitmap(dashboardImageUrl);
    }

    public Bitmap getDashboardImage() {
        return dashboardImage;
    }
}
