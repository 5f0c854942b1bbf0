/**
 * Only keeps the GameScreen passed to its constructor.
 */
public final class GameHolder {
	GameScreen gameRef=null;

	public GameHolder(GameScreen game) {
		this.gameRef=game;
	}
}
