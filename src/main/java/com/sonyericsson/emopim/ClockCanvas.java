/*
 * Shows an analog clock on a background tinted by time of day. Below the clock, up to three rows
 * name the next calendar entries for today and tomorrow, read from the PIM event list. The
 * constructor lays out rows and ring circles from the screen and font sizes, loads hand frames and
 * effect images, then calls refresh. refresh loads events through fetchEvents and loadEvents,
 * rebuilds the themed backgrounds, renders each row's text into images and picks a zone. The loop
 * in run, started by resume, waits while paused or while the flip reads closed, ticks updateClock,
 * animates sparkles and reflections, re-runs refresh on a fixed pass count and draws rows, ring
 * effects and hands. currentZone (the topmost non-empty row, or 3 with none) selects the
 * background crop, ring circle and hand size, and pause, unpause and fetchEvents share this
 * canvas's monitor with the loop.
 */
package com.sonyericsson.emopim;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.RepeatRule;

public final class ClockCanvas extends GameCanvas implements Runnable,
        CommandListener {
    /**
     * Platform locale codes that selectLocale matches. The index found also selects the exit
     * label, so this array and exitLabels must keep the same length and order, eleven entries
     * each.
     */
    private static String[] localeCodes = { "en-UK", "de-DE", "es-ES", "fr-FR",
            "it-IT", "zh-ZS", "zh-ZH", "zh-ZT", "zh-CN", "zh-HK", "zh-TW" };
    /**
     * Index into localeCodes and exitLabels chosen by selectLocale; it stays 0 (English) when
     * nothing matches.
     */
    private int localeIndex = 0;

    private static String[] exitLabels = { "Exit", "Beenden", "Salir", "Quitter",
            "Esci", "\u9000\u51fa", "\u7d50\u675f", "\u7d50\u675f", "\u9000\u51fa", "\u7d50\u675f", "\u7d50\u675f" };

    /**
     * Field initializers run in order, so this takes localeCodes[0]; selectLocale later overwrites
     * it with the raw platform locale string.
     */
    private String locale = localeCodes[localeIndex];

    /**
     * Set by pause and cleared by unpause; run waits on this canvas's monitor while it is true and
     * skips drawing a pass that reaches its check after it was set.
     */
    private boolean paused = false;
    private boolean stopped = false;
    /**
     * True when the platform reports a flip property other than "-1"; only then does run poll the
     * flip state.
     */
    private boolean flipOpen = false;
    /**
     * First character of the flip property; run keeps waiting while it is '0'.
     */
    private char flipState = '1';

    private int spare = 0;

    /**
     * Owning MIDlet: the source of the JAD properties and the target of exit, pause and
     * display-update calls.
     */
    private EmoPIM midlet;
    /**
     * Created by resume and reset to null when run returns, which lets resume start a fresh loop
     * later.
     */
    private Thread thread;
    /**
     * Off-screen Graphics shared by refresh and the loop; what it draws appears only at
     * flushGraphics.
     */
    private Graphics graphics;
    /**
     * Seeded from the clock in the constructor; drives sparkle spread and velocity and the choice
     * of blit image.
     */
    private static Random random;

    private Command exitCommand;
    private Command infoCommand;

    private static int screenWidth;
    private static int screenHeight;

    // location of major elements of display
    private static int[] centerYs = { 0, 0, 0, 0 };
    /**
     * Per-zone radius of the inner circle, along which the spinner trail runs.
     */
    private static int[] innerRadii = { 0, 0, 0, 0 };
    /**
     * Per-zone radius of the outer circle, where a blit image is placed every sixth pass.
     */
    private static int[] outerRadii = { 0, 0, 0, 0 };
    
    /**
     * Full-screen tinted background with alpha 0xfe. It is painted on a zone change, on each
     * refresh that fetches or launches, and by pause.
     */
    private Image backgroundImage;
    /**
     * One crop per zone of the tinted background, all with faint alpha 0x10, of heights rowY[0],
     * rowY[2], rowY[4] and rowY[6]. Drawing one every sixth pass slowly fades old spinner and blit
     * marks toward the background.
     */
    private Image[] backgroundImages;
    /**
     * Background from a row's top line to the bottom of the screen with alpha 0xb0, drawn over the
     * reflections so they appear dimmed.
     */
    private Image[] shadedBands;
    /**
     * Same pixels as shadedBands but opaque; drawn first in each pass to wipe everything from the
     * zone's top row downward.
     */
    private Image[] plainBands;
    /**
     * Per-zone crop in which only pixels inside the middle radius between the two circles keep
     * faint alpha 0x10 and the rest are fully transparent, so most passes fade just the clock
     * disc.
     */
    private Image[] ringImages;
    /**
     * Per row, one-pixel-high slices of titleImages kept in reverse order, drawn under the title
     * as a wavy reflection.
     */
    private Image[][] titleFrames;
    /**
     * Per row, the anti-aliased text as white pixels whose alpha is the blue coverage of the
     * rendered string.
     */
    private Image[] titleImages;
    private Image spinnerImage;
    /**
     * Five source images times eight transforms; entry k*8+j is image k under rotationIndex[j].
     */
    private Image[] blitImages;

    /**
     * Row 2 holds the soonest unfinished event, row 1 the next and row 0 the one after; an empty
     * row holds "".
     */
    private String[] rowText;
    /**
     * Snapshot of rowText taken at the start of refresh. refresh compares it afterwards to find
     * changed rows and to skip re-rendering unchanged ones.
     */
    private String[] prevRowText;
    private Font[] rowFonts;
    
    // position of center of top of each row, or bottom for bottomline
    private int[] rowY;

    /**
     * Maps a selector from 0 to 7 to a Sprite transform. Entries 0 to 3 rotate the base frame
     * clockwise by quarter turns; entries 4 to 7 are the mirrored forms used for the second half
     * of each quarter.
     */
    private int[] rotationIndex;
    /**
     * Indexed by hand set and by selector modulo 4 (the quadrant), these give a hand frame's
     * top-left corner relative to the clock center. Each value is the frame size minus 2, so for
     * the 34-pixel set 0, quadrant 0 spans from 2 pixels left of the center to 32 right, and from
     * 32 above to 2 below.
     */
    private int[][] secondHandDx = { { -2, -2, -32, -32 }, { -2, -2, -36, -36 },
            { -2, -2, -40, -40 } };
    private int[][] secondHandDy = { { -32, -2, -2, -32 }, { -36, -2, -2, -36 },
            { -40, -2, -2, -40 } };
    private int[][] minuteHandDx = { { -2, -2, -32, -32 }, { -2, -2, -36, -36 },
            { -2, -2, -40, -40 } };
    private int[][] minuteHandDy = { { -32, -2, -2, -32 }, { -36, -2, -2, -36 },
            { -40, -2, -2, -40 } };
    /**
     * Hour frames are 24, 26 and 29 pixels square per set, so their offsets are 22, 24 and 27,
     * again the frame size minus 2.
     */
    private int[][] hourHandDx = { { -2, -2, -22, -22 }, { -2, -2, -24, -24 },
            { -2, -2, -27, -27 } };
    private int[][] hourHandDy = { { -22, -2, -2, -22 }, { -24, -2, -2, -24 },
            { -27, -2, -2, -27 } };
    /**
     * Precomputed circle points indexed by zone, inner (0) or outer (1) circle, x (0) or y (1),
     * and whole degree from 0 to 359.
     */
    private int[][][][] circlePaths;
    /**
     * Hand frames per set. Frame n is drawn for a hand n dial steps (60 per turn) past a quarter
     * mark, n from 0 to 7; steps 8 to 14 reuse frame 15 minus n, mirrored.
     */
    private Image[][] hours60;
    private Image[][] mins60;
    private Image[][] sec60;
    /**
     * Per row, the horizontal shift applied to each reflection slice.
     */
    private int[][] scrollOffsets;
    /**
     * Per row, the wave phase. It advances every fifth pass and wraps once it passes the offsets'
     * length.
     */
    private int[] scrollTimes = { 0, 0, 0 };

    private int[] roomSize;

    /**
     * 0 to 2 when that row is the topmost shown; 3 when no row is shown and the clock sits
     * mid-screen.
     */
    private int currentZone = 0;
    /**
     * Set in refresh for every row whose text is non-empty; the loop draws only visible rows.
     */
    private boolean[] rowVisible = { false, false, false };

    /**
     * Rows whose text changed in the latest refresh, or every non-empty row on a launching
     * refresh; only these get sparkles.
     */
    private boolean[] changed = { false, false, false };
    /**
     * One sparkle image per row, in load order small, medium and large.
     */
    private Image[] sparkles;
    /**
     * Per row, 15 sparkles, each holding x, y, x velocity and y velocity in pixels per pass.
     */
    private int[][][] sparklePos;
    private int[] halfRowHeight;
    /**
     * Theme colors read from BGCOLOR1 to BGCOLOR4 as red, green and blue components.
     */
    private int[][] bgColors;

    /**
     * Starts at -1 so the first launching refresh always builds the background.
     */
    private int colorNum = -1;

    /**
     * Big rows are rendered at double width and scaled down by half in both directions; other rows
     * are only smoothed and keep their size.
     */
    private static final boolean[] bigRow = { true, false, false };
    /**
     * Pass counter. It is held high during construction, set to 0 after the first refresh and
     * reset every 360 passes, which keeps it a valid degree index into circlePaths.
     */
    private int startedToRun = 9999;
    /**
     * Number of today's records at the start of the sorted events array; later records are
     * tomorrow's and get a "+" prefix.
     */
    private int numToday;

    /**
     * False after a failed load; the loop then retries a fetch every 360 passes.
     */
    private boolean gotEventList = true;
    /**
     * End time of the event in row 2. Once it passes, the loop refreshes the rows without
     * re-fetching; -1 when no row event is pending.
     */
    private long nextUpdateTime = -1;
    /**
     * Hour on a 12-hour dial, 0 to 11, set by updateClock.
     */
    private int hour;
    private int minute;
    private int second;
    /**
     * now and old hold the current and previous tick times so updateClock can spot a change of
     * calendar day.
     */
    private Date now;
    private Date old;
    private Calendar cal;

    /**
     * Today's and tomorrow's occurrences, sorted by start and then end, or null when none were
     * found or the load failed.
     */
    private EventRecord[] events = null;
    /**
     * True during the 20-pass sparkle animation after row text changes; the hands are not drawn
     * meanwhile.
     */
    private boolean showingEvent = false;
    private int showTime = 0;
    /**
     * Zone implied by the latest row texts. It is applied at once when smaller than the current
     * zone, otherwise when the sparkle animation ends.
     */
    private int pendingZone = 0;
    /**
     * Resource folder for the background art: "/1" on screens ScreenProfile flags as special, "/0"
     * otherwise.
     */
    private String prefix;

    /**
     * Set by the COLORTEST property. Each launching refresh then steps to the next of the four
     * themes instead of following the hour.
     */
    private boolean colorTest = false;

    /**
     * Builds all layout, images and lookup tables, then runs a launching refresh that fetches
     * events and draws the first frame. resume must be called afterwards to start the loop.
     */
    public ClockCanvas(EmoPIM midlet) {
        // false leaves key events delivered through the normal Canvas callbacks as well.
        super(false);

        this.midlet = midlet;

        // "-1" means the phone has no flip.
        if (System.getProperty("com.sonyericsson.flipopen") != null
                && !System.getProperty("com.sonyericsson.flipopen").equals("-1"))
            flipOpen = true;

        // equalsIgnoreCase lets "TRUE" or "True" enable the color test too.
        if ((midlet.getAppProperty("COLORTEST") != null)
                && (midlet.getAppProperty("COLORTEST").equalsIgnoreCase("true"))) {
            colorTest = true;
        }

        screenHeight = getHeight();
        screenWidth = getWidth();
        // configureForScreen sets the ScreenProfile values read below and in refresh and run
        // (isSpecialScreen, offsetY, backgroundSize, eventRowLimit, handSetOffset), so it must
        // precede the row layout.
        ScreenProfile.configureForScreen(screenWidth);

        if (ScreenProfile.isSpecialScreen)
            prefix = "/1";
        else
            prefix = "/0";

        graphics = getGraphics();

        backgroundImages = new Image[4];
        shadedBands = new Image[3];
        plainBands = new Image[3];
        ringImages = new Image[4];
        scrollOffsets = new int[3][];
        titleFrames = new Image[3][];
        titleImages = new Image[3];
        sparkles = new Image[3];
        // Null title frames tell refresh to create each row's slice and wave arrays on first use.
        titleFrames[0] = titleFrames[1] = titleFrames[2] = null;
        rowText = new String[3];
        prevRowText = new String[3];
        rowFonts = new Font[3];

        // Row 1 uses a small bold font; rows 0 and 2 use the large plain font.
        rowFonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_LARGE);
        rowFonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL);
        rowFonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_LARGE);
        sparklePos = new int[3][15][4];
        halfRowHeight = new int[3];
        halfRowHeight[0] = (bigRow[0] ? rowFonts[0].getHeight() / 2
                : rowFonts[0].getHeight());
        System.out.println(halfRowHeight[0]);
        halfRowHeight[1] = (bigRow[1] ? rowFonts[1].getHeight() / 2
                : rowFonts[1].getHeight());
        System.out.println(halfRowHeight[1]);
        halfRowHeight[2] = (bigRow[2] ? rowFonts[2].getHeight() / 2
                : rowFonts[2].getHeight());
        System.out.println(halfRowHeight[2]);
        titleFrames[0] = titleFrames[1] = titleFrames[2] = null;

        // Rows are laid out bottom-up. rowY[2o] is the top of row o's title and rowY[2o+1] the top
        // of its reflection, each half a font height for big rows and a full one otherwise, with 3
        // pixels between rows. With screenHeight 320, offsetY 0 and font heights 22 and 14, rowY
        // runs 220, 231, 245, 259, 276, 298, 320.
        rowY = new int[7];

        rowY[6] = screenHeight;
        rowY[5] = screenHeight
                - ScreenProfile.offsetY
                - (bigRow[2] ? rowFonts[2].getHeight() / 2
                        : rowFonts[2].getHeight());
        rowY[4] = rowY[5]
                - (bigRow[2] ? rowFonts[2].getHeight() / 2
                        : rowFonts[2].getHeight());
        rowY[3] = rowY[4]
                - 3
                - (bigRow[1] ? rowFonts[1].getHeight() / 2
                        : rowFonts[1].getHeight());
        rowY[2] = rowY[3]
                - (bigRow[1] ? rowFonts[1].getHeight() / 2
                        : rowFonts[1].getHeight());
        rowY[1] = rowY[2]
                - 3
                - (bigRow[0] ? rowFonts[0].getHeight() / 2
                        : rowFonts[0].getHeight());
        rowY[0] = rowY[1]
                - (bigRow[0] ? rowFonts[0].getHeight() / 2
                        : rowFonts[0].getHeight());

        // Each zone's circle fits the space above its top row with a 20-pixel margin, and its
        // inner radius lies halfway between a fixed minimum and the outer radius. With rowY[0] of
        // 220, zone 0 gets outer radius 90, center 110 and inner radius 30 + 60 / 2 = 60.
        if (ScreenProfile.isSpecialScreen) {
            outerRadii[0] = (rowY[0] - 40) / 2;
            centerYs[0] = outerRadii[0] + 20;
            innerRadii[0] = 30 + (outerRadii[0] - 30) / 2;

            outerRadii[1] = (rowY[2] - 40) / 2;
            centerYs[1] = outerRadii[1] + 20;
            innerRadii[1] = 34 + (outerRadii[1] - 34) / 2;

            outerRadii[2] = (rowY[4] - 40) / 2;
            centerYs[2] = outerRadii[2] + 20;
            innerRadii[2] = 38 + (outerRadii[2] - 38) / 2;

            // Zone 3, used when no rows are shown, has a fixed circle centered on the screen.
            outerRadii[3] = 95;
            centerYs[3] = screenHeight / 2;
            innerRadii[3] = 66;

        } else {
            
            // Only zones 1 to 3 are laid out here, with a 5-pixel margin; zone 0 keeps its zero
            // values.
            outerRadii[1] = (rowY[2] - 10) / 2;
            centerYs[1] = outerRadii[1] + 5;
            innerRadii[1] = 30 + (outerRadii[1] - 30) / 2;

            outerRadii[2] = (rowY[4] - 10) / 2;
            centerYs[2] = outerRadii[2] + 5;
            innerRadii[2] = 34 + (outerRadii[2] - 34) / 2;
            
            outerRadii[3] = 75;
            centerYs[3] = screenHeight / 2;
            innerRadii[3] = 55;
        }

        // Hand drawing indexes this by selector and blit setup by j, so entries 0 to 3 must stay
        // the plain rotations and 4 to 7 the mirrored ones.
        rotationIndex = new int[8];
        rotationIndex[0] = Sprite.TRANS_NONE;
        rotationIndex[1] = Sprite.TRANS_ROT90;
        rotationIndex[2] = Sprite.TRANS_ROT180;
        rotationIndex[3] = Sprite.TRANS_ROT270;
        rotationIndex[4] = Sprite.TRANS_MIRROR_ROT90;
        rotationIndex[5] = Sprite.TRANS_MIRROR_ROT180;
        rotationIndex[6] = Sprite.TRANS_MIRROR_ROT270;
        rotationIndex[7] = Sprite.TRANS_MIRROR;

        roomSize = new int[4];
        roomSize[0] = 36;
        roomSize[1] = 20;
        roomSize[2] = 24;
        roomSize[3] = 40;
        bgColors = new int[4][3];

        // Each BGCOLORn property must be present as hex RRGGBB, since a missing or bad value makes
        // parseInt throw out of the constructor. For example, "FF8000" gives 255, 128 and 0.
        int bg;
        for (int i = 0; i < 4; i++) {
            bg = Integer.parseInt(midlet.getAppProperty("BGCOLOR" + (i + 1)),
                    16);
            bgColors[i][0] = bg >> 16 & 0xff;
            bgColors[i][1] = bg >> 8 & 0xff;
            bgColors[i][2] = bg & 0xff;
        }

        // cal is shared by refresh, which reads its hour for the theme, and by updateClock, which
        // resets it every tick.
        cal = Calendar.getInstance();
        now = new Date();
        old = new Date();

        // A failure here stops the remaining loads in this block; it is printed, and any images
        // not yet loaded stay null.
        try {
            // load sparkle image for effects
            sparkles[0] = Image.createImage("/sparkleSmall.png");
            sparkles[1] = Image.createImage("/sparkleMed.png");
            sparkles[2] = Image.createImage("/sparkleLarge.png");

            // load blit image for cursor
            blitImages = new Image[40];
            hours60 = new Image[3][];
            hours60[0] = new Image[8];
            hours60[1] = new Image[8];
            hours60[2] = new Image[8];
            mins60 = new Image[3][];
            mins60[0] = new Image[8];
            mins60[1] = new Image[8];
            mins60[2] = new Image[8];
            sec60 = new Image[3][];
            sec60[0] = new Image[8];
            sec60[1] = new Image[8];
            sec60[2] = new Image[8];

            InputStream in;
            int j;

            // Sized for the largest frame, 42 by 42, and reused for every raw file. Each byte
            // becomes a white pixel whose alpha is the byte divided by 4, or by 8 for the fainter
            // second hand, so a byte of 200 gives alpha 50 or 25.
            int[] rgbData = new int[42 * 42];
            Class c = this.getClass();

            // r selects the hand set: the base files, the "_m" files or the "_l" files.
            for (int r = 0; r < 3; r++) {
                String resSuffix = "";
                if (r == 1)
                    resSuffix = "_m";
                else if (r == 2)
                    resSuffix = "_l";
                // Hour-hand frame sizes per ring are 24, 26 and 29 pixels square; each raw file
                // must hold exactly frameSize*frameSize bytes or the image is built from leftover
                // buffer data.
                int frameSize = 24;
                if (r == 1)
                    frameSize += 2;
                else if (r == 2)
                    frameSize += 5;
                for (int j1 = 0; j1 < 8; j1++) {
                    int i = 0;
                    in = c.getResourceAsStream("/handh/handh" + j1 + resSuffix
                            + ".raw");
                    // Bytes are read one at a time until end of stream, filling rgbData from index
                    // 0.
                    while ((j = in.read()) != -1) {
                        rgbData[i] = ((j / 4) << 24) | 0xffffff;
                        i++;
                    }
                    hours60[r][j1] = Image.createRGBImage(rgbData, frameSize, frameSize,
                            true);
                    in.close();

                }
                // Minute and second frames share the sizes 34, 38 and 42 for the three sets.
                frameSize = 34 + r * 4;
                for (int j1 = 0; j1 < 8; j1++) {
                    int i = 0;
                    in = c.getResourceAsStream("/handm/handm" + j1 + resSuffix
                            + ".raw");
                    while ((j = in.read()) != -1) {
                        rgbData[i] = ((j / 4) << 24) | 0xffffff;
                        i++;
                    }
                    mins60[r][j1] = Image.createRGBImage(rgbData, frameSize, frameSize,
                            true);
                    in.close();
                }

                for (int j1 = 0; j1 < 8; j1++) {
                    int i = 0;
                    in = c
                            .getResourceAsStream("/hands/hands" + j1
                                    + resSuffix + ".raw");

                    while ((j = in.read()) != -1) {
                        rgbData[i] = ((j / 8) << 24) | 0xffffff;
                        i++;
                    }
                    sec60[r][j1] = Image.createRGBImage(rgbData, frameSize, frameSize, true);

                    in.close();
                }
            }

            // Each blit source is stored at k*8 with its seven transformed copies after it, giving
            // 40 variants for random picks.
            for (int k = 0; k < 5; k++) {
                int n = k << 3;
                blitImages[n] = Image.createImage("/blit" + k + ".png");
                for (j = 1; j < 8; j++)
                    blitImages[n + j] = Image.createImage(blitImages[n], 0, 0,
                            blitImages[n].getWidth(), blitImages[n].getHeight(),
                            rotationIndex[j]);

            }

            spinnerImage = Image.createImage("/spinner.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each point is the screen's horizontal center or the zone's centerYs plus the radius
        // times the TrigTable value for that whole degree, truncated to int.
        circlePaths = new int[4][2][2][360];

        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 360; j++) {
                circlePaths[i][0][0][j] = screenWidth / 2
                        + (int) (innerRadii[i] * TrigTable.cos(j));
                circlePaths[i][0][1][j] = centerYs[i]
                        + (int) (innerRadii[i] * TrigTable.sin(j));
                circlePaths[i][1][0][j] = screenWidth / 2
                        + (int) (outerRadii[i] * TrigTable.cos(j));
                circlePaths[i][1][1][j] = centerYs[i]
                        + (int) (outerRadii[i] * TrigTable.sin(j));
            }

        random = new Random(System.currentTimeMillis());

        // The locale must be chosen before the exit command is labeled.
        selectLocale();
        // initialize commands
        infoCommand = new Command("", Command.ITEM, 1);
        exitCommand = new Command(exitLabels[localeIndex], Command.EXIT, 3);
        addCommand(infoCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        // The launching refresh fetches events, builds the theme and draws the first frame;
        // startedToRun is reset only after it.
        refresh(true, true);
        startedToRun = 0;
        System.out.println(formatTime(new Date()));
    }

    /**
     * Rebuilds the rows and, on request, the events and theme: fetch reloads the PIM events, and
     * launching re-evaluates the color theme and treats every non-empty row as new. It fills
     * rowText from the first event not yet ended and derives pendingZone. It then seeds sparkles
     * for changed rows and re-renders the images of rows whose text changed. It ends by repainting
     * the background when needed, calling updateClock and flushing.
     */
    private void refresh(boolean fetch, boolean launching) {
        // The snapshot must precede the fetch and row filling so changes can be detected
        // afterwards.
        for (int j = 0; j < 3; j++)
            prevRowText[j] = rowText[j];
        if (fetch) {
            System.out.println("getting data");
            fetchEvents();
        }
        int oldZone = currentZone;

        if (launching) {
            // The hour is shifted by 20 so each theme covers six hours: 4 to 9 give 0, 10 to 15
            // give 1, 16 to 21 give 2 and 22 to 3 give 3. For example, hour 22 gives 42 % 24 = 18,
            // which divided by 6 is 3.
            int newColor = ((cal.get(Calendar.HOUR_OF_DAY) + 20) % 24) / 6;
            if (colorTest) {
                newColor = (colorNum + 1) % 4;
            }
            // The background is rebuilt only when the theme differs, so repeated unpauses within
            // the same six hours skip this work.
            if (newColor != colorNum) {
                colorNum = newColor;
                System.out.println("new Color: " + colorNum);

                // build background image depending on color theme and combination of
                // three band images
                try {
                    int[] backgroundData = new int[screenWidth * screenHeight];
                    // The background artwork is a square, backgroundSize on a side; on taller
                    // screens it is drawn lower and the rows above it are filled transparent.
                    int offsetY = Math.max(0, screenHeight
                            - ScreenProfile.backgroundSize);
                    // Index of the first pixel of the artwork; getRGB writes from there with
                    // scanlength screenWidth.
                    int start = offsetY * screenWidth;
                    backgroundImages[0] = Image.createImage(prefix
                            + "/bg.gif");
                    backgroundImages[0].getRGB(backgroundData, start,
                            screenWidth, 0, 0, screenWidth, Math.min(
                                    ScreenProfile.backgroundSize, screenHeight));
                    // The loaded image is dropped once copied, before the large images are built.
                    backgroundImages[0] = null;

                    // fill top part of the rectangle transparent
                    for (int i = 0; i < start; i++)
                        backgroundData[i] = 0x10000000;
                    // tint the rest with the theme color
                    start = screenWidth * screenHeight;
                    for (int i = offsetY * screenWidth; i < start; i++) {
                        // The blue channel of the artwork acts as a gray level that scales each
                        // theme component: theme 255, 128, 0 at gray 128 gives 128, 64, 0. Shifts
                        // bind tighter than |, so each component lands in its own byte.
                        backgroundData[i] = 0x10000000
                                | (bgColors[colorNum][0]
                                        * (backgroundData[i] & 0xff) / 255) << 16
                                | (bgColors[colorNum][1]
                                        * (backgroundData[i] & 0xff) / 255) << 8
                                | (bgColors[colorNum][2]
                                        * (backgroundData[i] & 0xff) / 255);
                    }
                    // assemble 4 color zones into three rectangles
                    backgroundImages[0] = Image.createRGBImage(backgroundData,
                            screenWidth, rowY[0], true);
                    backgroundImages[1] = Image.createRGBImage(backgroundData,
                            screenWidth, rowY[2], true);
                    backgroundImages[2] = Image.createRGBImage(backgroundData,
                            screenWidth, rowY[4], true);
                    backgroundImages[3] = Image.createRGBImage(backgroundData,
                            screenWidth, rowY[6], true);

                    // make whole background nearly opaque
                    for (int i = 0; i < screenWidth * screenHeight; i++)
                        backgroundData[i] = 0xfe000000
                                | (backgroundData[i] & 0xffffff);
                    backgroundImage = Image.createRGBImage(backgroundData,
                            screenWidth, screenHeight, true);

                    // lightRadiusSquared is the square of the mean of the two radii: radii 60 and
                    // 90 give 75 squared, 5625. Pixels inside that disc keep faint alpha; the rest
                    // become fully transparent.
                    for (int i = 0; i < 4; i++) {
                        int lightRadiusSquared = (innerRadii[i] + outerRadii[i]) / 2;
                        lightRadiusSquared *= lightRadiusSquared;
                        // Only the first bandSize pixels are rewritten, which is all the crop for
                        // this zone reads.
                        int bandSize = screenWidth * rowY[i * 2];

                        for (int j = 0; j < bandSize; j++) {
                            int dx = (j % screenWidth) - screenWidth / 2;
                            int dy = (j / screenWidth) - centerYs[i];
                            if (dx * dx + dy * dy <= lightRadiusSquared)
                                backgroundData[j] = 0x10000000
                                        | (backgroundData[j] & 0xffffff);
                            else
                                backgroundData[j] = (backgroundData[j] & 0xffffff);
                        }

                        ringImages[i] = Image.createRGBImage(backgroundData,
                                screenWidth, rowY[i * 2], true);
                    }

                    // process images for the three band parts for proper transparency
                    int pixelCount = Math.min(screenWidth * screenHeight,
                            backgroundData.length);
                    // Band 0 gets its own buffer, while bands 1 and 2 are copied forward within
                    // backgroundData; within each of those passes the source index runs ahead of
                    // the target index.
                    int[] bandData = new int[pixelCount
                            - screenWidth * rowY[0]];
                    int k2 = 0;
                    
                    for (int z = screenWidth * rowY[0]; z < pixelCount; z++) {
                        bandData[k2] = 0xb0000000
                                | (backgroundData[z] & 0xffffff);
                        k2++;
                    }
                    // The shaded band and the plain band share pixels; passing false for
                    // processAlpha makes the plain one opaque.
                    shadedBands[0] = Image.createRGBImage(bandData,
                            screenWidth, screenHeight - rowY[0], true);
                    plainBands[0] = Image.createRGBImage(bandData,
                            screenWidth, screenHeight - rowY[0], false);
                    k2 = 0;
                    for (int z = screenWidth * rowY[2]; z < pixelCount; z++) {
                        backgroundData[k2] = 0xb0000000
                                | (backgroundData[z] & 0xffffff);
                        k2++;
                    }
                    shadedBands[1] = Image.createRGBImage(backgroundData,
                            screenWidth, screenHeight - rowY[2], true);
                    plainBands[1] = Image.createRGBImage(backgroundData,
                            screenWidth, screenHeight - rowY[2], false);
                    k2 = 0;
                    for (int z = screenWidth * rowY[4]; z < pixelCount; z++) {
                        backgroundData[k2] = 0xb0000000
                                | (backgroundData[z] & 0xffffff);
                        k2++;
                    }
                    shadedBands[2] = Image.createRGBImage(backgroundData,
                            screenWidth, screenHeight - rowY[4], true);
                    plainBands[2] = Image.createRGBImage(backgroundData,
                            screenWidth, screenHeight - rowY[4], false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
        // events is sorted, so k stops at the first record not yet ended and the ended ones are
        // skipped.
        int k = 0;
        long currentTime = System.currentTimeMillis();
        int count = -1;

        if (events != null) {
            for (k = 0; k < events.length && events[k].endTime < currentTime; k++);
            int start = 2;
            // Rows fill from 2 upward until count reaches ScreenProfile.eventRowLimit: with -1 all
            // three rows are used, with 0 only rows 2 and 1.
            for (count = start; count != ScreenProfile.eventRowLimit && k < events.length; k++, count--) {

                // The row-2 event is the soonest to end, so its end time schedules the next row
                // update.
                if (count == start)
                    nextUpdateTime = events[k].endTime;
                // Records before numToday are today's. Tomorrow's get a "+", so "+09.30 Meeting"
                // marks a next-day entry.
                if (k < numToday)
                    rowText[count] = "";
                else
                    rowText[count] = "+";
                rowText[count] += formatTime(new Date(events[k].startTime))
                        + " " + events[k].title;
            }
            // count still at start means no event remained to show.
            if (count == start) {
                nextUpdateTime = -1;
            }

            // Clears the rows above the last filled one, down to row 0.
            for (; count != -1; count--)
                rowText[count] = "";

        } else {

            // default behavior if events == null
            rowText[0] = rowText[1] = rowText[2] = "";
            nextUpdateTime = -1;

        }

        // pendingZone becomes the index of the topmost non-empty row, or 3 when all rows are
        // empty, so each zone's clock fits above its first row and zone 3 can use the whole
        // screen.
        if (rowText[0].compareTo("") == 0) 
            if (rowText[1].compareTo("") == 0) 
                if (rowText[2].compareTo("") == 0)
                    if (!gotEventList) {
                        rowText[2] = "";
                        pendingZone = 3;
                    } else {
                        pendingZone = 3;
                    }
                else
                    pendingZone = 2;
            else
                pendingZone = 1;
        else
            pendingZone = 0;

        // On a non-launching refresh, a row counts as changed when its text differs from the
        // snapshot. On a launching one, every non-empty row counts, so each is introduced with
        // sparkles.
        for (int j = 0; j < 3; j++) {
            if (!launching) { // update has occurred
                if (prevRowText[j] != null
                        && rowText[j].compareTo(prevRowText[j]) == 0)
                    changed[j] = false;
                else
                    changed[j] = true;
            } else { // was launching
                if (rowText[j].compareTo("") == 0)
                    changed[j] = false;
                else
                    changed[j] = true;
            }
        }
        // With nothing changed, the zone switches at once. Otherwise a 20-pass sparkle animation
        // starts, and run applies pendingZone when it ends.
        if (!changed[0] && !changed[1] && !changed[2])
            currentZone = pendingZone;
        else {
            showingEvent = true;
            showTime = 20;
            for (int o = 0; o < 3; o++) {
                if (changed[o]) {
                    // w becomes half the text width, or half the wider of the old and new texts,
                    // and is halved again for big rows. nextInt() % w then spreads sparkles from
                    // -(w-1) to w-1 around the screen center.
                    int w = 0;
                    if (!launching && prevRowText[o] != null)
                        w = Math.max(rowFonts[o].stringWidth(rowText[o]),
                                rowFonts[o].stringWidth(prevRowText[o]));
                    else
                        w = rowFonts[o].stringWidth(rowText[o]);
                    w = w / 2;
                    if (bigRow[o])
                        w = w / 2;
                    for (int p = 0; p < 15; p++) {
                        sparklePos[o][p][0] = screenWidth / 2
                                + (random.nextInt() % w);
                        sparklePos[o][p][1] = rowY[o * 2];
                        // Sparkles over a row that was cleared drift sideways 2 to 4 pixels per
                        // pass in a random direction; over new text they fall 1 or 2 pixels per
                        // pass.
                        if (rowText[o].compareTo("") == 0) {
                            sparklePos[o][p][2] = (Math.abs(random.nextInt()) % 2 == 0 ? 1
                                    : -1)
                                    * (2 + Math.abs(random.nextInt()) % 3);

                            sparklePos[o][p][3] = 0;

                        } else {
                            sparklePos[o][p][2] = 0;
                            sparklePos[o][p][3] = 1 + Math
                                    .abs(random.nextInt()) % 2;
                        }

                    }
                }
            }
        }
        try {

            for (int o = 0; o < 3; o++) {
                // Empty rows are hidden and keep their old images, which the loop then does not
                // draw.
                if (rowText[o] == null || rowText[o].compareTo("") == 0) {
                    rowVisible[o] = false;
                    continue;
                }
                rowVisible[o] = true;
               

                // The base limit of 220 pixels is doubled for big rows; row 0 then gets 220, row 1
                // gets 165 (220 * 3 / 4) and row 2 stays at 220.
                int maxWidth = 220;
                if (bigRow[o])
                    maxWidth = (maxWidth << 1);
                if (o == 0)
                    maxWidth /= 2;
                else if (o == 1)
                    maxWidth = maxWidth * 3 / 4;

                // Characters are dropped from the end until the text plus ".." fits within the
                // limit, and then ".." is appended.
                if (rowFonts[o].stringWidth(rowText[o]) > maxWidth) {
                    while (rowFonts[o]
                            .stringWidth(rowText[o] + "..") > maxWidth)
                        rowText[o] = rowText[o].substring(0, rowText[o]
                                .length() - 1);
                    rowText[o] += "..";
                }

                int width = (bigRow[o] ? 2 * screenWidth : screenWidth);
                // Images are rebuilt only for texts that differ from the snapshot.
                if (prevRowText[o] == null
                        || rowText[o].compareTo(prevRowText[o]) != 0) {

                    // Height is rounded up to even so the 2-by-2 halving of big rows covers whole
                    // pixel pairs.
                    int sheight = rowFonts[o].getHeight();
                    if (sheight % 2 == 1)
                        sheight++;

                    Image tempImage = Image.createImage(width, sheight);

                    Graphics tempGraphics = tempImage.getGraphics();
                    tempGraphics.setFont(rowFonts[o]);
                    // Blue text on black lets the blue channel alone serve later as coverage,
                    // which becomes the alpha.
                    tempGraphics.setColor(0, 0, 0);
                    tempGraphics.fillRect(0, 0, width, sheight);
                    tempGraphics.setColor(0, 0, 255);
                    tempGraphics
                            .drawString(rowText[o], width / 2, 0, Graphics.TOP
                                    | Graphics.HCENTER);

                    int[] textData = new int[width * sheight];
                    int scaledSize = sheight * width;

                    // A big row shrinks to a quarter of its pixels, screenWidth by sheight/2.
                    // Other rows use a sliding 2-by-2 average, which leaves one column and one row
                    // fewer.
                    if (bigRow[o])
                        scaledSize = (scaledSize >> 2);
                    else
                        scaledSize = (sheight - 1) * (width - 1);
                    int[] scaledData = new int[scaledSize];
                    tempImage.getRGB(textData, 0, width, 0, 0, width,
                            sheight);
                    // create (2)x2 pixel scaled image for improved antialiasing

                    int scaledHeight = (bigRow[o] ? sheight / 2 : sheight - 1);
                    int avg, srcIndex, startIndex = 0;
                    // For big rows, each output row advances the source by two rows of double
                    // width: with screenWidth 240, output 240 (row 1, column 0) reads source 480 +
                    // 480 = 960, the start of source row 2. For other rows, output row r reads
                    // source row r, so output 239 at width 240 reads source 240.
                    for (int k1 = 0; k1 < scaledSize; k1++) {
                        if (bigRow[o]) {
                            srcIndex = (k1 << 1) + startIndex;
                            // The mean blue value of the four source pixels becomes the alpha of a
                            // white pixel.
                            avg = ((textData[srcIndex] & 0xff)
                                    + (textData[srcIndex + 1] & 0xff)
                                    + (textData[srcIndex + width] & 0xff) + (textData[srcIndex
                                    + width + 1] & 0xff)) >> 2;
                            scaledData[k1] = ((avg & 0xff) << 24 | 0xffffff);
                            if (k1 % screenWidth == screenWidth - 1)
                                startIndex += screenWidth << 1;

                        } else {
                            srcIndex = k1 + startIndex;
                            avg = ((textData[srcIndex] & 0xff)
                                    + (textData[srcIndex + 1] & 0xff)
                                    + (textData[srcIndex + width] & 0xff) + (textData[srcIndex
                                    + width + 1] & 0xff)) >> 2;
                            scaledData[k1] = ((avg & 0xff) << 24 | 0xffffff);

                            if (k1 % (screenWidth - 1) == screenWidth - 2)
                                startIndex += 1;

                        }

                    }

                    titleImages[o] = null;
                    titleImages[o] = Image.createRGBImage(scaledData,
                            bigRow[o] ? screenWidth : screenWidth - 1,
                            scaledHeight, true);

                    int y1 = 0;

                    // Scroll offsets are made once per row, on first use, as a sine wave of
                    // amplitude 2+o over the row height. Later texts must give the same
                    // scaledHeight for the arrays to match.
                    if (titleFrames[o] == null) {
                        titleFrames[o] = new Image[scaledHeight];
                        scrollOffsets[o] = new int[scaledHeight];
                        for (int k1 = 0; k1 < scaledHeight; k1++) {
                            scrollOffsets[o][k1] = (int) ((2 + o) * TrigTable
                                    .sin(360 * k1 / scaledHeight));
                        }
                    }

                    // split the title into single-line images, stored bottom-up
                    for (int k1 = scaledHeight; k1 > 0; k1--) {
                        titleFrames[o][k1 - 1] = null;
                        // Because the slices are stored in reverse, drawing them top to bottom
                        // below the title shows it upside down, as a reflection.
                        titleFrames[o][k1 - 1] = Image.createImage(
                                titleImages[o], 0, y1,
                                bigRow[o] ? screenWidth : screenWidth - 1, 1,
                                Sprite.TRANS_MIRROR_ROT180);
                        y1++;
                    }

                } else
                    continue;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A smaller zone means more rows, so it is applied now and the clock shrinks before the
        // new rows are drawn; a larger zone waits for the animation to finish.
        if (pendingZone < currentZone)
            currentZone = pendingZone;

        // The full background is repainted only on a zone change or on a fetching or launching
        // refresh.
        if (oldZone != currentZone || (fetch || launching)) { // draw background
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, 0, 0, 0);
        }
        // fetch is passed as the launching flag, so after a fetch updateClock cannot start another
        // nested refresh at midnight.
        updateClock(fetch);

        flushGraphics();
        System.gc();

    }

    /**
     * Only the exit command has an action: it asks the MIDlet to shut down, then notifies the
     * platform.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (exitCommand == command) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /**
     * No sleep occurs between passes in the normal path, so the counts used below are loop passes
     * rather than fixed times.
     */
    public final void run() {
        
        // game loop
        while (!stopped) {

            // wait releases the monitor, letting unpause take it and call notify to wake this
            // loop.
            synchronized (this) {
                while (paused) {
                    try {
                        wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // while the flip is closed, check its state every 500ms
                if (flipOpen) {
                    // A closed flip holds the loop in half-second waits until the property reads
                    // something other than '0'.
                    flipState = System.getProperty("com.sonyericsson.flipopen")
                            .charAt(0);
                    while (flipState == '0') {
                        try {
                            wait(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        flipState = System.getProperty(
                                "com.sonyericsson.flipopen").charAt(0);
                    }

                }
            }

            // The clock ticks before anything is drawn; at midnight this tick may itself call
            // refresh.
            updateClock(false);
            startedToRun++;

            // When the countdown reaches 0, the animation ends and the pending zone takes effect;
            // until then each sparkle moves by its velocity.
            if (showTime > 0) {
                showTime--;
                if (showTime == 0) {
                    showingEvent = false;
                    currentZone = pendingZone;
                } else
                {
                    for (int y = 0; y < 3; y++) {

                        for (int j2 = 0; j2 < 15; j2++) {
                            sparklePos[y][j2][0] += sparklePos[y][j2][2];
                            sparklePos[y][j2][1] += sparklePos[y][j2][3];

                        }

                    }
                }
            }

            // scroll images every 5 updates
            if (startedToRun % 5 == 0)
                for (int y = 0; y < 3; y++) {
                    if (rowVisible[y]) {
                        scrollTimes[y]++;
                        // The phase wraps to 0 once it passes the slice count; the modulo used
                        // when drawing keeps the index in range meanwhile.
                        if (scrollTimes[y] > scrollOffsets[y].length)
                            scrollTimes[y] = 0;
                    }
                }
           
            // Every 360 passes the counter resets. The rows then refresh without a fetch if row
            // 2's event has ended, or re-fetch if the last load failed.
            if (startedToRun % 360 == 0) {
                startedToRun = 0;
                
                if (nextUpdateTime != -1 && nextUpdateTime < System.currentTimeMillis()) {
                    refresh(false, false);
                } else if (!gotEventList)
                    refresh(true, false);
                System.gc();
            }

            // Drawing is skipped once paused. Draw order: the opaque band wipes the rows area,
            // reflections are drawn and the shaded band dims them, then titles and sparkles
            // follow. A faint overlay then fades the clock before the spinner, blit and hands are
            // redrawn.
            if (!paused) {
                graphics.setColor(255, 255, 255);
                
                // draw bands under event lines
                if (currentZone < 3) {
                   graphics.drawImage(plainBands[currentZone], 0,
                            rowY[2 * currentZone], 0);
                }

                // draw slightly rotated/scrolling title images in slightly varying
                // offset
                if (rowVisible[0]) {
                    // Slice j is shifted by the wave value at j plus the row's phase, so the wave
                    // travels along the reflection over time.
                    for (int j = 0; j < titleFrames[0].length; j++) {
                        int offset = (j + scrollTimes[0])
                                % scrollOffsets[0].length;
                        graphics.drawImage(titleFrames[0][j], screenWidth / 2
                                + scrollOffsets[0][offset], rowY[1] + j,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }

                if (rowVisible[1]) {
                    for (int j = 0; j < titleFrames[1].length; j++) {
                        int offset = (j + scrollTimes[1])
                                % scrollOffsets[1].length;
                        graphics.drawImage(titleFrames[1][j], screenWidth / 2
                                + scrollOffsets[1][offset], rowY[3] + j,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }

                if (rowVisible[2]) {
                    for (int j = 0; j < titleFrames[2].length; j++) {
                        int offset = (j + scrollTimes[2])
                                % scrollOffsets[2].length;
                        graphics.drawImage(titleFrames[2][j], screenWidth / 2
                                + scrollOffsets[2][offset], rowY[5] + j,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }

                if (currentZone < 3) {
                    graphics.drawImage(shadedBands[currentZone], 0,
                            rowY[2 * currentZone], 0);
                }
         
                // The number of sparkles drawn shrinks as the animation ends: 15 while showTime is
                // 16 or more, then showTime - 1, and none at 0.
                int y1 = Math.min(15, (showTime - 1));
                
                if (rowVisible[0]) {
                    graphics.drawImage(titleImages[0], screenWidth / 2,
                            rowY[0], Graphics.TOP | Graphics.HCENTER);
                }
                if (showingEvent && changed[0])
                    for (int j = 0; j < y1; j++)
                        graphics.drawImage(sparkles[0],
                                sparklePos[0][j][0], sparklePos[0][j][1],
                                Graphics.TOP | Graphics.HCENTER);

                if (rowVisible[1]) {

                    graphics.drawImage(titleImages[1], screenWidth / 2,
                            rowY[2], Graphics.TOP | Graphics.HCENTER);
                }
                if (showingEvent && changed[1])
                    for (int j = 0; j < y1; j++)
                        graphics.drawImage(sparkles[1],
                                sparklePos[1][j][0], sparklePos[1][j][1],
                                Graphics.TOP | Graphics.HCENTER);
                if (rowVisible[2]) {

                    graphics.drawImage(titleImages[2], screenWidth / 2,
                            rowY[4], Graphics.TOP | Graphics.HCENTER);
                }
                if (showingEvent && changed[2])
                    for (int j = 0; j < y1; j++)
                        graphics.drawImage(sparkles[2],
                                sparklePos[2][j][0], sparklePos[2][j][1],
                                Graphics.TOP | Graphics.HCENTER);

                // Every sixth pass, the faint full-zone crop fades everything above the rows;
                // other passes fade only the clock disc.
                if (startedToRun % 6 == 0)
                    graphics.drawImage(backgroundImages[currentZone], 0, 0, 0);
                else
                    graphics.drawImage(ringImages[currentZone], 0, 0, 0);
                
                if (!showingEvent) {
                    // handSet picks the hand size (0 small to 2 large). The full-screen zone 3
                    // always uses the largest set.
                    int handSet = (currentZone == 3 ? 2 : currentZone
                            - ScreenProfile.handSetOffset);
                    // The trail covers 30 consecutive degrees on the inner circle, starting 3
                    // degrees earlier each pass, so one turn takes 120 passes. At count 0 it
                    // starts at 360, which wraps to degrees 0 to 29.
                    y1 = 360 - 3 * (startedToRun % 120);
                    for (int j2 = 0; j2 < 30; j2++) {
                        int pos = y1 + j2;
                        if (pos > 359)
                            pos -= 360;

                        graphics.drawImage(spinnerImage,
                                circlePaths[currentZone][0][0][pos],
                                circlePaths[currentZone][0][1][pos],
                                Graphics.VCENTER | Graphics.HCENTER);
                    }

                    // startedToRun is below 360 here, so it serves directly as a degree on the
                    // outer circle.
                    if (startedToRun % 6 == 0) {
                        y1 = Math.abs(random.nextInt()) % 40;
                        graphics.drawImage(blitImages[y1],
                                circlePaths[currentZone][1][0][startedToRun],
                                circlePaths[currentZone][1][1][startedToRun],
                                Graphics.VCENTER | Graphics.HCENTER);
                        y1 = Math.abs(random.nextInt());
                    }

                    // The hour hand's dial step is hour * 5 plus minute / 12, so 4:36 gives 23.
                    // Within a quarter, steps 0 to 7 use that frame as is, and steps 8 to 14 use
                    // frame 15 minus the step with the mirrored transform of the same quadrant. So
                    // 23, step 8 of quadrant 1, is drawn as frame 7 with selector 5.
                    y1 = hour * 5 + minute / 12;
                    int number = y1 % 15;
                    int selector = hour / 3;
                    if (number > 7) {
                        number = 15 - number;
                        selector += 4;
                    }
                    graphics.drawRegion(hours60[handSet][number], 0, 0,
                            hours60[handSet][number].getWidth(), hours60[handSet][number]
                                    .getHeight(), rotationIndex[selector],
                            screenWidth / 2 + hourHandDx[handSet][selector % 4],
                            centerYs[currentZone]
                                    + hourHandDy[handSet][selector % 4],

                            0);

                    // Minutes use the same mapping: minute 20 is step 5 of quadrant 1, drawn as
                    // frame 5 rotated a quarter turn and placed with the quadrant 1 offsets.
                    number = minute % 15;
                    selector = minute / 15;
                    if (number > 7) {
                        number = 15 - number;
                        selector += 4;
                    }
                    graphics.drawRegion(mins60[handSet][number], 0, 0,
                            mins60[handSet][number].getWidth(), mins60[handSet][number]
                                    .getHeight(), rotationIndex[selector],
                            screenWidth / 2 + minuteHandDx[handSet][selector % 4],
                            centerYs[currentZone]
                                    + minuteHandDy[handSet][selector % 4],

                            0);

                    number = second % 15;
                    selector = second / 15;
                    if (number > 7) {
                        number = 15 - number;
                        selector += 4;
                    }
                    graphics.drawRegion(sec60[handSet][number], 0, 0,
                            sec60[handSet][number].getWidth(), sec60[handSet][number]
                                    .getHeight(), rotationIndex[selector],
                            screenWidth / 2 + secondHandDx[handSet][selector % 4],
                            centerYs[currentZone]
                                    + secondHandDy[handSet][selector % 4],

                            0);
                }
                flushGraphics();

            }

        }
        // Clearing the thread lets resume start a new loop after this one ends.
        thread = null;
    }

    /**
     * Formats the local time as 24-hour "HH.MM"; 9:05 gives "09.05".
     */
    private static String formatTime(Date date) {
        String result = "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour < 10)
            result += "0";
        result += Integer.toString(hour) + ".";
        if (cal.get(Calendar.MINUTE) < 10)
            result += "0";
        result += Integer.toString(cal.get(Calendar.MINUTE));
        return result;
    }

    /**
     * Makes two passes over the list: the first counts occurrences on today's and tomorrow's
     * calendar dates, and the second builds one record per occurrence. The records are then
     * insertion-sorted by start time and then end time. An entry can give up to two records, one
     * per day, each with its own start and end. Returns null when nothing falls on either day, and
     * sets numToday to the number of today's records.
     */
    private EventRecord[] loadEvents(EventList eventList) throws Exception {
        Enumeration items = null;
        int num = 0;
        Date today = new Date();
        // These dates lie a day either side of now. isSameDay compares calendar dates, so the time
        // of day does not matter; twoDays bounds the repeat search.
        Date tomorrow = new Date(System.currentTimeMillis() + 1000 * 60 * 60
                * 24);
        Date yesterday = new Date(System.currentTimeMillis() - 1000 * 60 * 60
                * 24);
        Date twoDays = new Date(System.currentTimeMillis() + 1000 * 60 * 60
                * 24 * 2);
        numToday = 0;
        try {
            items = eventList.items();

            while (items.hasMoreElements()) {
                Event entry = (Event) items.nextElement();

                Date startDate = new Date(entry.getDate(Event.START, 0));
                RepeatRule rule = entry.getRepeat();
                boolean flagToday = false;
                boolean flagTomorrow = false;
                // A non-repeating entry counts only through its start date.
                if (isSameDay(startDate, today))
                    flagToday = true;
                if (isSameDay(startDate, tomorrow))
                    flagTomorrow = true;

                if (rule != null) {

                    // Occurrences between yesterday and two days ahead of now are scanned, which
                    // covers both target days.
                    Enumeration dates = rule.dates(startDate.getTime(),
                            yesterday.getTime(), twoDays.getTime());
                    while (dates.hasMoreElements()) {
                        Date nextDate = (Date) dates.nextElement();

                        if (!flagToday && isSameDay(nextDate, today))
                            flagToday = true;
                        if (!flagTomorrow && isSameDay(nextDate, tomorrow))
                            flagTomorrow = true;
                    }

                    // An exception date cancels that day's occurrence, even one from the start
                    // date itself; the scan stops once both flags are false.
                    Enumeration excluded = rule.getExceptDates();
                    while (excluded.hasMoreElements() && (flagToday || flagTomorrow)) {
                        Date exDate = (Date) excluded.nextElement();
                        if (flagToday && isSameDay(exDate, today))
                            flagToday = false;
                        if (flagTomorrow && isSameDay(exDate, tomorrow))
                            flagTomorrow = false;
                    }
                }

                if (flagToday) {
                    num++;
                    numToday++;
                }
                if (flagTomorrow) {
                    num++;
                }
            }
            if (num == 0)
                return null;
            // The list is walked a second time. It must yield the same entries as the counting
            // pass, or result will be too small or partly null, so a failed count ends the load.
            items = eventList.items();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so fetchEvents records the failure and leaves events null.
            throw e;
        }
        EventRecord[] result = new EventRecord[num];
        int current = 0;

        while (items.hasMoreElements()) {
            Event entry = (Event) items.nextElement();
            Date startDate = new Date(entry.getDate(Event.START, 0));
            RepeatRule rule = entry.getRepeat();
            boolean flagToday = false;
            boolean flagTomorrow = false;
            long startTime = 0;
            long startTimeTomorrow = 0;
            long endTime = 0;
            long endTimeTomorrow = 0;

            // For an entry starting today or tomorrow, its stored start and end times are used as
            // they are.
            if (isSameDay(startDate, today)) {
                flagToday = true;
                startTime = entry.getDate(Event.START, 0);
                endTime = entry.getDate(Event.END, 0);
            } else if (isSameDay(startDate, tomorrow)) {
                flagTomorrow = true;
                startTimeTomorrow = entry.getDate(Event.START, 0);
                endTimeTomorrow = entry.getDate(Event.END, 0);

            }
            if (rule != null) {

                Enumeration dates = rule.dates(startDate.getTime(), yesterday
                        .getTime(), twoDays.getTime());
                while (dates.hasMoreElements()) {
                    Date nextDate = (Date) dates.nextElement();

                    // For a repeat, only the first occurrence on each day is used, and its end is
                    // the occurrence plus the entry's duration. A daily 10:00 to 11:00 entry thus
                    // gives today 10:00 to 11:00.
                    if (!flagToday && isSameDay(nextDate, today)) {
                        flagToday = true;
                        startTime = nextDate.getTime();
                        endTime = nextDate.getTime()
                                + (entry.getDate(Event.END, 0) - entry
                                        .getDate(Event.START, 0));
                    }
                    if (!flagTomorrow && isSameDay(nextDate, tomorrow)) {
                        flagTomorrow = true;
                        startTimeTomorrow = nextDate.getTime();
                        endTimeTomorrow = nextDate.getTime()
                                + (entry.getDate(Event.END, 0) - entry
                                        .getDate(Event.START, 0));

                    }
                }
                Enumeration excluded = rule.getExceptDates();
                while (excluded.hasMoreElements() && (flagToday || flagTomorrow)) {
                    Date exDate = (Date) excluded.nextElement();
                    if (flagToday && isSameDay(exDate, today))
                        flagToday = false;
                    if (flagTomorrow && isSameDay(exDate, tomorrow))
                        flagTomorrow = false;
                }

            }
            if (flagToday) {
                // Entries without a summary show "..." as their title.
                if (entry.countValues(Event.SUMMARY) > 0)
                    result[current] = new EventRecord(this, startTime,
                            endTime, entry.getString(Event.SUMMARY, 0));
                else
                    result[current] = new EventRecord(this, startTime,
                            endTime, "...");
                current++;
            }
            if (flagTomorrow) {
                if (entry.countValues(Event.SUMMARY) > 0)
                    result[current] = new EventRecord(this, startTimeTomorrow,
                            endTimeTomorrow, entry.getString(Event.SUMMARY, 0));
                else
                    result[current] = new EventRecord(this, startTimeTomorrow,
                            endTimeTomorrow, "...");
                current++;
            }

        }

        // An insertion sort in which ties on start go to the earlier end. Sorting puts today's
        // records before tomorrow's, which refresh relies on when it splits them with numToday.
        for (int k = 1; k < num; k++) {
            int o = k;
            while (o > 0) {
                if (result[o].startTime < result[o - 1].startTime
                        || (result[o].startTime == result[o - 1].startTime && result[o].endTime < result[o - 1].endTime)) {
                    EventRecord record = result[o];
                    result[o] = result[o - 1];
                    result[o - 1] = record;
                    o--;
                } else
                    break;
            }
        }

        return result;
    }

    /**
     * Compares year, month and day in the default time zone; null on either side gives false.
     */
    private static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            return false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date1);
        int day1 = cal.get(Calendar.DAY_OF_MONTH);
        int month1 = cal.get(Calendar.MONTH);
        int year1 = cal.get(Calendar.YEAR);
        cal.setTime(date2);
        int day2 = cal.get(Calendar.DAY_OF_MONTH);
        int month2 = cal.get(Calendar.MONTH);
        int year2 = cal.get(Calendar.YEAR);
        if (year1 == year2 && month1 == month2 && day1 == day2)
            return true;
        else
            return false;
    }

    /**
     * Opens the event list read-only, loads it and records success or failure in gotEventList. It
     * locks this canvas, as pause and unpause do.
     */
    private synchronized void fetchEvents() {
        EventList eventList = null;
        try {
            // Cleared first so a failed load leaves no stale events.
            events = null;
            PIM p = PIM.getInstance();
            eventList = (EventList) p.openPIMList(PIM.EVENT_LIST,
                    PIM.READ_ONLY);
            events = loadEvents(eventList);
            eventList.close();
            gotEventList = true;
        } catch (Exception e) {
            gotEventList = false;
            // A failed load still releases the list, as each retry opens it anew.
            if (eventList != null)
                try {
                    eventList.close();
                } catch (Exception ignored) {
                }
        }
        
        System.gc();

    }

    /**
     * Reads the current time into hour, minute and second. Unless launching is set, a tick at 0:00
     * or 12:00 that falls on a different calendar day from the previous tick triggers a fetching
     * refresh.
     */
    private void updateClock(boolean launching) {
      
        old.setTime(now.getTime());
        now.setTime(System.currentTimeMillis());
        cal.setTime(now);
  
        second = cal.get(Calendar.SECOND);
        minute = cal.get(Calendar.MINUTE);
        // A 12-hour dial, so noon and midnight both give 0.
        hour = cal.get(Calendar.HOUR_OF_DAY) % 12;
        if(hour == 0 && minute == 0 && !launching) { //cross day boundary
            // The previous tick is only moments old, so only the first tick after midnight sees a
            // new day and refreshes once.
            if(!isSameDay(old, now)) {
                refresh(true, false);
            }
        }
    }

    /**
     * On becoming visible, re-reads the default time zone, ticks the clock and lets the MIDlet
     * update the display.
     */
    protected final void showNotify() {
        
        cal.setTimeZone(TimeZone.getDefault()); // time may have changed
       
        updateClock(true);

        System.out.println(System.currentTimeMillis() / (60 * 60 * 1000));

        System.out.println(TimeZone.getDefault().useDaylightTime());

        midlet.updateDisplay();
    }

    /**
     * When the canvas is hidden, control passes to the MIDlet's pauseApp.
     */
    protected final void hideNotify() {
        midlet.pauseApp();

    }

    /**
     * Starts the loop on first use or after it has ended; otherwise it wakes a paused loop. A
     * running, unpaused loop is left as is.
     */
    public final void resume() {

        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        } else if (paused)
            unpause();
    }

    /**
     * Marks the loop paused and paints the plain background over the whole canvas.
     */
    public final synchronized void pause() {
        this.paused = true;
        // A Graphics of its own: the loop may still be drawing its last frame with the shared one.
        Graphics graphics = getGraphics();
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        flushGraphics();
    }

    /**
     * Runs while holding the monitor; fetchEvents, reached through refresh, locks the same
     * monitor, which Java allows reentrantly. The launching refresh re-fetches events and may
     * switch theme before notify wakes the loop.
     */
    private synchronized void unpause() {
        paused = false;
        // update locale each time the application is unpaused
        selectLocale();
        // remove and re-add command with new labels
        removeCommand(exitCommand);
        exitCommand = null;
        exitCommand = new Command(exitLabels[localeIndex], Command.EXIT, 3);
        addCommand(exitCommand);
        refresh(true, true);
        notify();
        flushGraphics();
    }

    /**
     * The loop reads this at the top of each pass and then returns.
     */
    public final void stop() {
        stopped = true;
    }

    // select the locale to be used for this session
    private void selectLocale() {
        // microedition.locale must be set and at least two characters long, since it is compared
        // and cut without a check. "de-AT" matches no full code and then matches "de-DE" by
        // language, while "zh" matches "zh-ZS", the first Chinese code, in the first pass.
        locale = System.getProperty("microedition.locale");
        // first check if the current platform locale is defined with the application
        for (int i = 0; i < localeCodes.length; i++) {
            if (locale.equals(localeCodes[i])
                    || locale.equals(localeCodes[i].substring(0, 2))) {
                localeIndex = i;
                return;
            }
        }
        // if not found with country settings, try again with language alone
        for (int i = 0; i < localeCodes.length; i++) {
            if (locale.substring(0, 2).equals(localeCodes[i].substring(0, 2))) {
                localeIndex = i;
                return;
            }
        }
        // if not found, default to English
        System.out.println("Platform locale " + locale
                + " not found in application defined locale list, "
                + "will use English for labels");
        localeIndex = 0;
    }
}
