package com.sonyericsson.emopim;

public final class ScreenProfile {
    /**
     * Static defaults shared by the whole program; they fit a 176-wide screen.
     */
    public static boolean isSpecialScreen = false;
    public static int backgroundSize = 176;
    public static int handSetOffset = 1;
    public static int offsetY = 0;
    public static int lineSpacing = 2;
    // The bottom-up row fill stops at this row index: 0 shows rows 2 and 1, -1 shows all three.
    public static int eventRowLimit = 0;

    // Switches the layout values when the screen code is 240.
    public static void configureForScreen(int screenCode) {
        isSpecialScreen = screenCode == 240;
        // Any code but 240 leaves the current values unchanged, so an earlier 240 setting is never
        // reset.
        if (isSpecialScreen) {
            backgroundSize = 264;
            handSetOffset = 0;
            offsetY = -1;
            lineSpacing = 5;
            eventRowLimit = -1;
        }
    }
}
