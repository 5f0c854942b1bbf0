public final class HandlerInstaller {

    GameCanvas canvas = null;

    GameScreen game = null;

    public HandlerInstaller(GameCanvas display, GameScreen display2) {
        canvas = display;
        game = display2;
        game.heroData = new GameHolder(display2);
        game.mapData2 = new GameHolder(display2);
        game.battleData = new ToolbarRenderer(display2);
        game.dialogPanel = new ScreenRenderer(display2);
        game.hud = new MapRenderer(display2);
        game.petData = new DialogState(display2);
    }
}
