/**
 * Stores the canvas and screen, then creates six helper objects bound to that same GameScreen and
 * keeps them in the screen's own fields, so they share its state.
 */
public final class HandlerInstaller {

    GameCanvas canvas = null;

    GameScreen game = null;

    public HandlerInstaller(GameCanvas display, GameScreen display2) {
        canvas = display;
        game = display2;
        game.logoHolder = new GameHolder(display2);
        game.loadingHolder = new GameHolder(display2);
        game.toolbarRenderer = new ToolbarRenderer(display2);
        game.screenRenderer = new ScreenRenderer(display2);
        game.hud = new MapRenderer(display2);
        game.petData = new DialogState(display2);
    }
}
