package com.qiyukf.unicorn.api;

public final class UICustomization {
    /** 0: light title bar with dark text; 1: dark title bar with light text. */
    public int titleBarStyle;
}
