package com.fenvevan.bitwig;

/**
 * Note and CC numbers of the controller's layout, read by MidiParser and written by MidiSender.
 * The channels named here are the code's 0-based channel indexes.
 */
public final class MidiMap {
    /** Notes on channel 1: mute 0-15, solo 16-31, record arm 32-47. */
    public static final int[] TRACKMUTE = run(0);
    public static final int[] TRACKSOLO = run(16);
    public static final int[] TRACKREC = run(32);
    /** Notes on channel 4; SessionBox.SELECT_EMPTY_SLOT (16) and SELECT_NONE (17) follow them. */
    public static final int[] TRACKSEL = run(0);
    /** Notes on channel 6. */
    public static final int[] TRACKSTOP = run(0);

    /** CCs on channel 0, below the master volume CC 16. */
    public static final int[] TRACKVOL = run(0);
    /** CCs on channel 1. */
    public static final int[] TRACKPAN = run(0);
    /** CCs on channel 2: sends A-D. */
    public static final int[] TRACKSENDA = run(0);
    public static final int[] TRACKSENDB = run(16);
    public static final int[] TRACKSENDC = run(32);
    public static final int[] TRACKSENDD = run(48);
    /** CCs on channel 3, outside the clip-editor, browser and create/delete CCs (90-94, 100-127). */
    public static final int[] PARAMCONTROL = run(0);

    /** Clip grid of 13 scenes by 16 tracks: scenes 0-7 on channel 0, scenes 8-12 on channel 5. */
    public static final int[][] CLIPNOTEMAP = new int[13][16];
    public static final int[][] CLIPNOTEMAP_CH = new int[13][16];

    static {
        for (int scene = 0; scene < 13; scene++) {
            for (int track = 0; track < 16; track++) {
                CLIPNOTEMAP[scene][track] = (scene < 8 ? scene : scene - 8) * 16 + track;
                CLIPNOTEMAP_CH[scene][track] = scene < 8 ? 0 : 5;
            }
        }
    }

    /** Sixteen consecutive numbers from first. */
    private static int[] run(int first) {
        int[] numbers = new int[16];
        for (int i = 0; i < 16; i++) numbers[i] = first + i;
        return numbers;
    }

    private MidiMap() {
    }
}
