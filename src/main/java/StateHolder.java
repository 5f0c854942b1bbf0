/**
 * Keeps the GameScreen passed at construction and nothing else.
 */
public final class StateHolder {
    GameScreen game = null;

    public StateHolder(GameScreen display) {
        game = display;
    }
}
