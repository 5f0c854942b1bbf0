/**
 * Pairs a GameScreen with a FlagSet; it starts active with priority 0.
 */
public final class ItemContext {

	GameScreen game=null;
	FlagSet selectionState=null;
	boolean active=true;
	short priority=0;


	public ItemContext(GameLoop gameLoop,GameScreen game,FlagSet selectionState){

		this.game=game;
		this.selectionState=selectionState;

	}

}
