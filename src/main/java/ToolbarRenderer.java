/**
 * Draws two parts of the screen from shared GameScreen state: a button image chosen by
 * Dialog_Count, and a text panel that shows the window of lines starting at topLine. The panel
 * adds scroll arrows and a bottom line chosen by menuState. All drawing goes through GameScreen
 * helpers.
 */
public final class ToolbarRenderer {
	GameScreen gameRef=null;

	public ToolbarRenderer(GameScreen game) {
		this.gameRef=game;
	}


	public final void drawButton (int y)
	{

		// Frame-based buttons are 72 wide and centred, so a screenWidth of 240 gives x =
		// (240-72)>>1 = 84. Counts 0 to 7 each pick an image or frame, and any other count draws
		// nothing.
		if( gameRef.Dialog_Count == 0 ){
			if( gameRef.finished ) {
				gameRef.drawImageFrame( ( gameRef.screenWidth - 72 ) >> 1, y, 72, 19, 1, gameRef.backgroundImage );
			}else{
				gameRef.drawImageFrame( ( gameRef.screenWidth - 72 ) >> 1, y, 72, 19, 0, gameRef.backgroundImage );
			}

		}
		else if( gameRef.Dialog_Count == 1 ){
			gameRef.drawImageFrame( ( gameRef.screenWidth - 72 ) >> 1, y, 72, 19, 3, gameRef.backgroundImage );
		}
		else if( gameRef.Dialog_Count == 2 ){
			// Counts 2 and 6 draw the whole in-game image and pass the screen midpoint as x.
			gameRef.drawImage2( gameRef.backgroundImageIngame, ( gameRef.screenWidth) >> 1, y, 17 );
		}
		else if( gameRef.Dialog_Count == 3 ){
			gameRef.drawImageFrame( ( gameRef.screenWidth - 72 ) >> 1, y, 72, 19, 4, gameRef.backgroundImage );
		}
		else if( gameRef.Dialog_Count == 4 ){
			gameRef.drawImageFrame( ( gameRef.screenWidth - 72 ) >> 1, y, 72, 19, 5, gameRef.backgroundImage );
		}
		else if( gameRef.Dialog_Count == 5 ){
			gameRef.drawImageFrame( ( gameRef.screenWidth - 72 ) >> 1, y, 72, 19, 0, gameRef.finishImage );
		}
		else if( gameRef.Dialog_Count == 6 ){
			gameRef.drawImage2( gameRef.backgroundImageIngame, ( gameRef.screenWidth) >> 1, y, 17 );
		}
		else if( gameRef.Dialog_Count == 7 )
			gameRef.drawImage2( gameRef.quitImage, ( gameRef.screenWidth ) >> 1, y, 17 );
	}

	public final void drawPanel( int x, int y, int width, int height )
	{
		int line;
		int firstLine;

			gameRef.drawHeader();
			// The header is drawn before this shift, so in state 900 only the panel and its text
			// move 50 down.
			if( gameRef.menuState == 900 )
			{
				y+=50;
				height -= 50;
			}


		gameRef.drawPanelWithBorder(5,y, width, height, 8544828, 12889224, 2430743, true, 4, 4);


		int textY = y + 20;
		int textX = 11;
		firstLine = gameRef.topLine;
		int lastLine;
		// visible lines end at the first line plus the page size, capped at the line count
		if( ( lastLine = gameRef.topLine + gameRef.linesPerPage ) >= gameRef.lineCount )
		{
			lastLine = gameRef.lineCount;
		}

		gameRef.resetClip( false );

		for( line = firstLine; line < lastLine; ++line )
		{
			gameRef.blank = gameRef.lines[ line ];
			gameRef.drawString( gameRef.blank, textX, textY + ( line - firstLine ) * ( gameRef.fontHeight + 2 ), 20 );
		}

		if( gameRef.canScrollBack() )
		{
			// Scroll arrows are 8x9 clips at x = width-15; the back arrow sits 10 below the panel
			// top and the forward arrow 19 above its bottom.
			gameRef.drawImageClipped( 124, 1, 8, 9, width + 5 - 20, y + 10, gameRef.backgroundImage2 );

		}
		if( gameRef.canScrollForward() )
		{
			gameRef.drawImageClipped( 116, 1, 8, 9, width + 5 - 20, y + height - 10 - 9, gameRef.backgroundImage2 );

		}
		// Only states 800 and 900 add a bottom line, and the footer follows in every state.
		if( gameRef.menuState == 800 )
			gameRef.drawBottomBar();
			else if( gameRef.menuState == 900 ) {
			gameRef.drawOutlinedText(  "\u514d\u8d39\u4e0b\u8f7d" , 0,
					gameRef.screenHeight - gameRef.fontHeight, 0,0xffffff );
		}
		gameRef.drawFooter();
	}
}
