// A text in the battle's top bar or above a unit (elements of GameScreen.dialogList),
// made by GameScreen.addMessage / addSystemMessage and drawn by ScreenPainter.
public final class FloatingText {
	String text;		// "num..." = drawn with the battle digits; may hold the crit/block marker words
	int x;			// top-left
	int y;
	int color;		// RGB, darkened as the text ages
	int elapsed;		// counts down each paint; shown while < lifetime, removed at <= 0
	int lifetime;
	int floatUp;		// 0 = rises 1 pixel a frame, 1 = stays (system message)

	// delay = paints before it shows; it is then shown for lifetime - 1 paints
	FloatingText(String text, int x, int y, int color, int lifetime, int delay, int floatUp) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.color = color;
		this.lifetime = lifetime;
		this.elapsed = lifetime - 1 + delay;
		this.floatUp = floatUp;
	}
}
