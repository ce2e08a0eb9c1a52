/*
 * Keeps one process-wide theme in a singleton; readers check isThemeEnabled() before using
 * getTheme(), and setting null turns the theme off again.
 */
package com.qiyukf;

/**
 * Holds the host's UI theme; without one set, screens keep their own colors.
 */
public final class UiThemeManager {
    /**
     * Created eagerly at class load, so getInstance() never returns null.
     */
    private static final UiThemeManager INSTANCE = new UiThemeManager();

    private Theme theme;

    public static UiThemeManager getInstance() {
        return INSTANCE;
    }

    public boolean isThemeEnabled() {
        return theme != null;
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    /**
     * Immutable, with colors held as unparsed strings; changing the look means setting a new
     * Theme.
     */
    public static final class Theme {
        private final String titleIconColor;
        private final MessageStyle messageStyle;

        public Theme(String titleIconColor, MessageStyle messageStyle) {
            this.titleIconColor = titleIconColor;
            this.messageStyle = messageStyle;
        }

        public String getTitleIconColor() {
            return titleIconColor;
        }

        public MessageStyle getMessageStyle() {
            return messageStyle;
        }
    }

    /**
     * The message text color, kept as a string just as given.
     */
    public static final class MessageStyle {
        private final String textColor;

        public MessageStyle(String textColor) {
            this.textColor = textColor;
        }

        public String getTextColor() {
            return textColor;
        }
    }
}
