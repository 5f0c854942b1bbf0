/**
 * Draws screen overlays on each updateEffects call, chosen by entries of game.featureFlags and
 * stepped by the shared counter game.loadStage up to 8. Flags 0 or 10 blend black whose alpha
 * drops 32 per step, from 223 down to 0 at step 8. Flags 1 or 9 raise the alpha toward 255, then
 * paint solid black, adding the loading view for flag 9; flags 12 and 13 do the same in white.
 * Flags 4 and 8 scatter random short lines, and flag 5 flashes white at random. resetTransition
 * restarts the black fade at step 0; setPaused covers the frame with black and the loading view.
 */
public final class TransitionEffects {
	
    GameScreen game = null;
    
    boolean fading = false;
    boolean paused = false;

    public TransitionEffects(GameScreen display) {
        game = display;
    }

    public final void resetTransition() {
        game.featureFlags[9] = false;
        game.featureFlags[10] = true;
        game.loadStage = 0;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
        fading = paused;
    }

    public final void updateEffects() {
    	if (game.featureFlags[0] || game.featureFlags[10]) {
    		if (game.loadStage < 8) {
			    // 黑色淡入
			    game.featureFlags[1] = false;
			    game.loadStage++;
			    int alpha = Math.max(0, 255 - (game.loadStage << 5));
			    int color = (alpha << 24) & 0xFF000000;
			    int w = game.screenWidth;
			    int h = game.screenHeight;
			    game.resetClip(false);
			    int[] buffer = new int[w * h];
			    for (int i = 0; i < buffer.length; ++i) {
				    buffer[i] = color;
			    }
			    game.graphics.drawRGB(buffer, 0, w, 0, 0, w, h, true);
    		} else {
			    fading = false;
			    game.featureFlags[0] = false;
			    game.featureFlags[10] = false;
    		}
    	}

        if (game.featureFlags[1] || game.featureFlags[9]) {
		    if (game.loadStage < 8) {
			    game.loadStage++;
			    int alpha = Math.min(255, game.loadStage << 5);
			    int color = (alpha << 24) & 0xFF000000;
			    int w = game.screenWidth;
			    int h = game.screenHeight;
			    game.resetClip(false);
			    int[] buffer = new int[w * h];
			    for (int i = 0; i < buffer.length; ++i) {
				    buffer[i] = color;
			    }
			    game.graphics.drawRGB(buffer, 0, w, 0, 0, w, h, true);
		    } else {
		    	// 场景淡入/淡出结束
			    fading = false;

			    game.resetClip(false);
			    game.setColor(0);
			    game.fillRect(0, 0, game.screenWidth, game.screenHeight);
			    if (game.featureFlags[9]) {
				    game.drawLoading();
			    }
		    }
    	}

        if (game.featureFlags[4]) {
            game.resetClip(false);

            int color = 0xeeeeee;
            int x = 0;
            int y = 0;
            int gridW = game.screenWidth >> 2;
            int gridH = game.screenHeight >> 1;
            int ox = 0;
            int oy = 0;
            game.setColor(color);
            for (y = 0; y <= game.screenHeight + gridH; y += gridH) {
                for (x = 0; x <= game.screenWidth + gridW; x += gridW) {
                    ox = randomBelow(gridW) - 10 + x;
                    oy = randomBelow(gridH) - 10 + y;
                    game.drawLine(ox, oy, ox + 1, oy + 4);
                }
            }
        }

        if (game.featureFlags[5]) {
            if (game.loadStage < 8) {
                game.loadStage++;
                if (randomBelow(2) == 0) {
                    game.resetClip(false);
                    int color = 0xffffff;
                    game.setColor(color);
                    int x = 0;
                    int y = 0;
                    int width = game.screenWidth;
                    int height = game.screenHeight;
                    game.fillRect(x, y, width, height);
                }
            } else {
                game.featureFlags[5] = false;
            }
        }

        if (game.featureFlags[6] && !paused) {
            game.drawOutlinedText("\u8FD4\u56DE", 2, game.screenHeight - game.lineHeight - 2, 0xffffff, 0x000000);
        }

        if (game.featureFlags[7]) {
            game.featureFlags[4] = false;
            game.featureFlags[8] = false;
        }

        if (game.featureFlags[8]) {
            game.resetClip(false);

            int color = 0xeeeeee;
            int x = 0;
            int y = 0;
            int gridW = game.screenWidth >> 3;
            int gridH = game.screenHeight >> 3;
            int maxOffsetX = Math.max(2, gridW >> 3);
            int maxOffsetY = Math.max(3, gridH >> 2);
            int ox = 0;
            int oy = 0;
            game.setColor(color);
            int w;
            for (y = 0; y <= game.screenHeight + gridH; y += gridH) {
                for (x = 0; x <= game.screenWidth + gridW; x += gridW) {
                    ox = randomBelow(gridW) - 10 + x;
                    oy = randomBelow(gridH) - 10 + y;
                    game.drawLine(ox, oy, ox + maxOffsetX, oy + maxOffsetY);
                }
            }
            // occasional full-screen flash
            w = Math.abs(game.random.nextInt());
            if (w % 100 < 1) game.fillRect(0, 0, game.screenWidth, game.screenHeight);
        }

        if (game.featureFlags[12]) {
            if (game.loadStage < 8) {
                game.featureFlags[13] = false;
                game.loadStage++;
                int alpha = Math.max(0, 255 - (game.loadStage << 5));
                int color = ((alpha << 24) & 0xFF000000) | 0xffffff;
                int w = game.screenWidth;
                int h = game.screenHeight;
                game.resetClip(false);
                int[] buffer = new int[w * h];
                for (int i = 0; i < buffer.length; ++i) {
                    buffer[i] = color;
                }
                game.graphics.drawRGB(buffer, 0, w, 0, 0, w, h, true);
            } else {
                fading = false;
                game.featureFlags[12] = false;
            }
        }

        if (game.featureFlags[13]) {
            if (game.loadStage < 8) {
                game.loadStage++;
                int alpha = Math.min(255, game.loadStage << 5);
                int color = ((alpha << 24) & 0xFF000000) | 0xffffff;
                int w = game.screenWidth;
                int h = game.screenHeight;
                game.resetClip(false);
                int[] buffer = new int[w * h];
                for (int i = 0; i < buffer.length; ++i) {
                    buffer[i] = color;
                }
                game.graphics.drawRGB(buffer, 0, w, 0, 0, w, h, true);
            } else {
                fading = false;
                game.resetClip(false);
                int color = 0xffffff;
                int x = 0;
                int y = 0;
                int width = game.screenWidth;
                int height = game.screenHeight;
                game.setColor(color);
                game.fillRect(x, y, width, height);
            }
        }

        if (paused) {
            game.resetClip(false);
            int color = 0x000000;
            int x = 0;
            int y = 0;
            int width = game.screenWidth;
            int height = game.screenHeight;
            game.setColor(color);
            game.fillRect(x, y, width, height);
            game.drawLoading();
        }
    }

    private int randomBelow(int bound) {
        int r = Math.abs(game.random.nextInt());
        if (bound <= 0) return bound;
        return r % bound;
    }
}
