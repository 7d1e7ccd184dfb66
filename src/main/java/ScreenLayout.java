interface ScreenLayout {
    /**
     * These offsets are computed once, when the interface is first used, from the screen size at
     * that moment.
     */
    int xMinOffset = Game.getScreenWidth() - 20;
    int yMinOffset = Game.getScreenHeight() - 60;
    int xMaxOffset = Game.getScreenHeight() - 20;
    int yMaxOffset = Game.getScreenWidth() - 30;
    int[] palette = {
        5018841, 1778994, 7257845
    };
}
