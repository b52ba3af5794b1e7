/*
 * Lists the tooltip pages. Each constant pairs a string resource id for the title with one for the
 * message. Because enums are Serializable, TooltipFragment can pass a constant through its
 * argument Bundle. The constants also serve as keys for the map from screens to target image
 * views.
 */
package com.brimelin.srmapp.home.tooltips;

import com.brimelin.srmapp.R;

public enum TooltipScreen {

    HOW_TO_CONNECT_DISCONNECTED(R.string.tooltip_disconnect_help_button_title, R.string.tooltip_disconnect_help_button_text),
    SENSITIVITY(R.string.tooltip_connected_sensitivity_button_title, R.string.tooltip_connected_sensitivity_button_text),
    DISCONNECT(R.string.tooltip_connected_disconnect_button_title, R.string.tooltip_connected_disconnect_button_text),
    SETTINGS_DISCONNECTED(R.string.tooltip_disconnect_settings_button_title, R.string.tooltip_disconnect_settings_button_text),
    SETTINGS_CONNECTED(R.string.tooltip_connected_settings_button_title, R.string.tooltip_connected_settings_button_text),
    HOME_DISCONNECTED(R.string.tooltip_disconnect_home_button_title, R.string.tooltip_disconnect_home_button_text),
    HOME_CONNECTED(R.string.tooltip_connected_home_button_title, R.string.tooltip_connected_home_button_text),
    CAMERA_CONNECTED(R.string.tooltip_connected_camera_button_title, R.string.tooltip_connected_camera_button_text),
    GALLERY_DISCONNECTED(R.string.tooltip_disconnect_gallery_button_title, R.string.tooltip_disconnect_gallery_button_text),
    GALLERY_CONNECTED(R.string.tooltip_connected_gallery_button_title, R.string.tooltip_connected_gallery_button_text);

    /**
     * Set once by the constructor and read by TooltipFragment to fill its title and message text
     * views.
     */
    public int mTitle;
    public int mMessage;

    TooltipScreen(int title, int text) {
        mTitle = title;
        mMessage = text;
    }
}
