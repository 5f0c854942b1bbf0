/**
 * Answers flag questions over two boolean arrays held by the GameScreen. An index is flagged when
 * it is set in either array, and selected only when it is set in seenFlags. The first selected
 * index is -1 when none is set.
 */
public final class FlagSet {
	GameScreen gameRef=null;

	public FlagSet(GameScreen game)
	{
		this.gameRef=game;
	}

	public final boolean isFlagged( byte index )
	{
		return( gameRef.seenFlags[ index ] | gameRef.unlockedFlags[ index ] );
	}

	public final boolean isSelected( byte index )
	{
		return( gameRef.seenFlags[ index ] );
	}

	public final int indexOfFirstSelected()
	{
		int length = gameRef.seenFlags.length;

		for( int i = 0; i < length; ++i )
		{
			if( gameRef.seenFlags[ i ] )
			{
				return( i );
			}
		}

		return( -1 );
	}

	public final void clearSelections()
	{
		int length = gameRef.seenFlags.length;

		for( int i = 0; i < length; ++i )
		{
			gameRef.seenFlags[ i ] = false;
		}

	}

	public final void clearAllFlags()
	{
		// Loops to the length of unlockedFlags and clears seenFlags at the same indices, so
		// seenFlags must be at least that long.
		int length = gameRef.unlockedFlags.length;

		for( int i = 0; i < length; ++i )
		{
			gameRef.unlockedFlags[ i ] = false;
			gameRef.seenFlags[ i ] = false;
		}

		gameRef.keyDown = false;
	}
}
