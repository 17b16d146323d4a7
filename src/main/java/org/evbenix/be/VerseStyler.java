/*
 * Reads the reader's colour theme and text zoom from the "bible.styles" preferences and applies
 * them to a WebView. A centered popup offers zoom in, zoom out, reset and four theme buttons; each
 * choice is applied to the WebView at once, through text zoom or JavaScript on the page body,
 * saved to the preferences and announced with a local ACTION_STYLE_CHANGED broadcast. applyTheme
 * re-reads the preferences and reapplies only what changed, so a change saved by another holder
 * reaches this WebView.
 */
package org.evbenix.be;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

class VerseStyler implements View.OnClickListener, ValueCallback<String> {
    /**
     * Maps a theme name to its text and background colours; filled once in the static block and
     * shared by all instances.
     */
    private static final Map<String, ColorTuple> colors = new HashMap<>();

    /**
     * Zoom is a text-zoom percentage; starting at 100, steps of 4 reach 200 after 25 taps and 60
     * after 10, where the matching button turns off.
     */
    private static final int ZOOM_MIN = 60;
    private static final int ZOOM_MAX = 200;
    private static final String BIBLE_STYLES = "bible.styles";
    private static final String COLOR_THEME = "colorTheme";
    private static final String COLOR_BLACK = "colorBlack";
    private static final String COLOR_WHITE = "colorWhite";
    private static final String COLOR_GRAY = "colorGray";
    private static final String COLOR_SEPIA = "colorSepia";
    private static final String ZOOM_PROPERTY = "zoom";
    private ColorTuple colorTuple;
    private int zoom;
    private Context context;
    private PopupWindow popup;
    private View zoomInButton;
    private View zoomOutButton;
    private TextView zoomText;
    private WebView webView;
    private String themeName;

    static {
        colors.put(COLOR_BLACK, new ColorTuple("#FFFFFF", "#000000"));
        colors.put(COLOR_WHITE, new ColorTuple("#000000", "#FFFFFF"));
        colors.put(COLOR_GRAY, new ColorTuple("#EAEAEA", "#595A5C"));
        colors.put(COLOR_SEPIA, new ColorTuple("#663300", "#F4E4BE"));
    }

    VerseStyler(View root, Context context) {
        webView = root.findViewById(R.id.webView);
        this.context = context;
        initFromPrefs();
    }

    private void initFromPrefs() {
        SharedPreferences prefs = context.getSharedPreferences(BIBLE_STYLES, Activity.MODE_PRIVATE);
        // Defaults are the white theme and 100% zoom. Only the WebView background is set here; the
        // zoom and colours are exposed through getZoom and getColorTuple.
        themeName = prefs.getString(COLOR_THEME, COLOR_WHITE);
        colorTuple = colors.get(themeName);
        zoom = prefs.getInt(ZOOM_PROPERTY, 100);
        webView.setBackgroundColor(Color.parseColor(colorTuple.backGroundColor));
    }

    void applyTheme() {
        // The previous values are kept so that only a changed zoom or theme touches the WebView;
        // the theme is not stored again since it came from the preferences.
        String oldColorName = themeName;
        int oldZoom = zoom;
        initFromPrefs();

        if (oldZoom != zoom) {
            webView.getSettings().setTextZoom(zoom);
        }

        if (!oldColorName.equals(themeName)) {
            applyColorTheme(themeName, false);
        }

    }

    void showStylePopup(MenuItem item) {

        // A second call while the popup is open closes it instead, making the menu item a toggle.
        if (popup != null) {
            popup.dismiss();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.verse_style_popup, null);
        zoomText = layout.findViewById(R.id.zoomText);
        zoomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the percentage label resets the zoom to 100.
                zoom = 100;
                applyAndStoreZoom();
            }
        });
        // Must run before the setEnabled calls below, since it assigns the zoom buttons.
        addListenersToPopup(layout);
        zoomText.setText(zoom + "%");
        zoomInButton.setEnabled(zoom < ZOOM_MAX);
        zoomOutButton.setEnabled(zoom > ZOOM_MIN);

        // Created with zero size, then sized to wrap its content below.
        popup = new PopupWindow(layout, 0,0, true);

        popup.setFocusable(false);
        popup.setTouchable(true);
        // Not focusable but outside-touchable with a background, so a touch outside dismisses it.
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing popup lets the next showStylePopup build a fresh one.
                zoomText = null;
                popup = null;
            }
        });

        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(20.0f);
        }
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
    }

    ColorTuple getColorTuple() {
        return colorTuple;
    }

    int getZoom() {
        return zoom;
    }

    private void addListenersToPopup(View layout) {
        zoomInButton = layout.findViewById(R.id.textLarger);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = layout.findViewById(R.id.textSmaller);
        zoomOutButton.setOnClickListener(this);

        layout.findViewById(R.id.colorWhite).setOnClickListener(this);
        layout.findViewById(R.id.colorBlack).setOnClickListener(this);

        layout.findViewById(R.id.colorSepia).setOnClickListener(this);
        layout.findViewById(R.id.colorGray).setOnClickListener(this);
    }

    private String colorToHex(int color) {
        // Drops the alpha byte and prints six hex digits, e.g. 0xFF663300 gives "#663300".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    private void applyColorTheme(String name, boolean store) {
        colorTuple = colors.get(name);
        // Colours are set on the page body by script, so the page changes without being reloaded.
        String js = "document.body.style.color = '%s';" +
                "document.body.style.backgroundColor = '%s'";
        String javascript = String.format(js, colorTuple.color, colorTuple.backGroundColor);
        webView.evaluateJavascript(javascript, this);

        // Clicks store the choice; applyTheme passes false because the value already came from the
        // preferences.
        if (store) {
            context.getSharedPreferences(BIBLE_STYLES, Activity.MODE_PRIVATE)
                    .edit().putString(COLOR_THEME, name).apply();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.colorWhite:
                applyColorTheme(COLOR_WHITE, true);
                break;
            case R.id.colorBlack:
                applyColorTheme(COLOR_BLACK, true);
                break;
            case R.id.colorSepia:
                applyColorTheme(COLOR_SEPIA, true);
                break;
            case R.id.colorGray:
                applyColorTheme(COLOR_GRAY, true);
                break;
            case R.id.textLarger:
                // Zoom buttons only change the value by 4 here and are applied below; theme
                // buttons have already been applied and stored.
                zoom += 4;
                break;
            case R.id.textSmaller:
                zoom -= 4;
                break;
        }

        if (v.getId() == R.id.textLarger || v.getId() == R.id.textSmaller) {
            applyAndStoreZoom();
        } else {
            // Theme changes broadcast here; zoom changes broadcast inside applyAndStoreZoom.
            broadcastStyleChange();
        }
    }

    private void broadcastStyleChange() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_STYLE_CHANGED"));
    }

    @SuppressLint("SetTextI18n")
    private void applyAndStoreZoom() {
        // Uses zoomText and the zoom buttons, so it runs only from the popup's listeners while the
        // popup is open.
        zoomText.setText(zoom + "%");
        webView.getSettings().setTextZoom(zoom);

        context.getSharedPreferences(BIBLE_STYLES, Activity.MODE_PRIVATE)
                .edit().putInt(ZOOM_PROPERTY, zoom).apply();

        broadcastStyleChange();

        // Each button turns off at its limit, zoom in at 200 and zoom out at 60.
        zoomInButton.setEnabled(zoom < ZOOM_MAX);
        zoomOutButton.setEnabled(zoom > ZOOM_MIN);
    }

    @Override
    public void onReceiveValue(String value) {

    }

    public static final class ColorTuple {
        /**
         * Text colour and page background, as "#RRGGBB" strings that both Color.parseColor and CSS
         * accept.
         */
        String color;
        String backGroundColor;

        public ColorTuple(String color, String backGroundColor) {
            this.color = color;
            this.backGroundColor = backGroundColor;
        }
    }
}
