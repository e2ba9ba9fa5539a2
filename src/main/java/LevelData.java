/**
 * The game's data tables: text ids of the worlds, routes, awards and hints, the world music and the
 * challenge course.
 */
public final class LevelData {
    /** Track pieces of the challenge course; RideGame rides them as {a, b, a}. */
    static final short[] challengeTrack = {1, 2};

    /** Ride music of each world. */
    static final int[] worldMusic = {65585, 65586, 65587};

    /** Hint texts of the challenge course, by challenge index. */
    static final int[] hintText = {186, 187, 188, 189, 186, 187, 188, 189, 183};

    /** Per award category: its name and its target text ("{0}"). */
    static final int[][] awardNames = {
        {200, 201}, {202, 203}, {204, 205}, {206, 207}, {208, 209}, {210, 211}, {212, 213}};

    /** Tier names, read at tier + 1. */
    static final int[] tierNames = {214, 215, 216, 217};

    /** Route names, six per world. */
    static final int[] roundTextIds = {
        220, 221, 222, 223, 224, 225,
        226, 227, 228, 229, 230, 231,
        232, 233, 234, 235, 236, 237};

    /** World titles. */
    static final int[] titleTextIds = {240, 241, 242};
}
