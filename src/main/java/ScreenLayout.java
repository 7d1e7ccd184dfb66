/**
 * Interface constants: screen-edge offsets taken from GameScreen dimensions, and a three-colour
 * palette.
 */
interface ScreenLayout {
    int xMinOffset = GameScreen.screenWidth - 20;
    int yMinOffset = GameScreen.screenHeight - 60;
    int xMaxOffset = GameScreen.screenHeight - 20;
    int yMaxOffset = GameScreen.screenWidth - 30;
    int[] palette = {
        5018841, 1778994, 7257845
    };
}
