package com.ralverex.bigfish;

/**
 * Game events reported from the native side, by the ids the native code uses.
 */
public enum BigFishEvent {
    /**
     * Each id must match the number the native side sends; Get finds events by id, not by
     * declaration order.
     */
    MAIN_MENU_SHOWN(0),
    OPTIONS_SHOWN(1),
    PURCHASE_MAIN_MENU_SHOWN(2),
    PURCHASE_MAIN_MENU_CLOSED(3),
    GAME_COMPLETED(4),
    GAME_HINT_REQUEST(5),
    PURCHASE_PAYWALL_SHOWN(6),
    PURCHASE_PAYWALL_CLOSED(7),
    LEVEL_START(8),
    LEVEL_FINISHED(9),
    MINIGAME_START(10),
    MINIGAME_SKIPPED(11),
    MINIGAME_FINISHED(12),
    ACHIEVEMENT_EARNED(13);

    private final int _id;

    BigFishEvent(int id) {
        _id = id;
    }

    /** The event with this id, or null when there is none. */
    public static BigFishEvent Get(int id) {
        // A linear scan over all constants. If two constants share an id, the first one declared
        // wins.
        for (BigFishEvent event : values()) {
            if (event._id == id) {
                return event;
            }
        }
        return null;
    }
}
