package com.norleren.ringtones.animalsringtones;

public final class App {

    /** Asset path of the font of the ringtone titles. */
    public static final String FONT = "fonts/DejaVuSans.ttf";

    private App() {

    }
}
