/*
 * Turns the key state in the shared FlagSet into changes of the shared GameScreen for the title
 * menu and its text, save, link and phone-entry screens. When processKeys runs, an open
 * save-confirm dialog takes all input first. Otherwise it dispatches on game.menuState, where 0 is
 * the main menu with game.Dialog_Count as its cursor, and most sub-screens lead back to 0. Before
 * a text screen's menuState is set, its text is wrapped to the screen width and linesPerPage is
 * sized. Application properties and platform requests go through the MIDlet on the GameLoop's
 * canvas, and the items that leave the game clear canvas.running.
 */
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameController {
	
	/**
	 * Gives access to the canvas, whose midlet field is cast to MIDlet for application properties
	 * and platform requests, and whose running flag is cleared when leaving.
	 */
	private GameLoop context = null;
	
    /**
     * Shared screen state that every branch reads and mutates; it must be non-null before
     * processKeys is called.
     */
    private GameScreen game = null;

    /**
     * Key state, queried by code through isSelected and by position through indexOfFirstSelected;
     * processKeys only reads it.
     */
    FlagSet input = null;
    
    private int counter = 0;

    public GameController(GameLoop context, GameScreen context2, FlagSet input) {
    	this.context = context;
        this.game = context2;
        this.input = input;
    }

    public final void processKeys() {
        // Reset on every call, whichever branch follows.
        ScreenRenderer.overlayVisible = false;
        // A fresh loader bound to game is made per call; only the branches that read text files
        // use it.
        ResourceLoader loader = new ResourceLoader(game);
        // While the save-confirm dialog is open it takes all input: step 0 closes it on code 12,
        // 13 or 18, step 6 hands control to game.confirmSave(), other steps do nothing, and the
        // menu below is skipped in every case.
        if (game.confirmSave) {
            switch (game.dialogStep) {
                case 0:
                    if (input.isSelected((byte) 12) || input.isSelected((byte) 13) || input.isSelected((byte) 18)) {
                        game.confirmSave = false;
                        return;
                    }
                    break;

                case 6:
                    game.confirmSave();
                    break;
            }
            return;
        }
        // menuState selects the active screen; a value with no case here ignores input.
        switch (game.menuState) {
            case 0:
                // Codes 16 and 17 move the cursor over items 0 to 7 with wrap-around, jumping over
                // items 5 and 6, and over item 1 when isAllSlotsEmpty is true. Going back from 7,
                // 6 becomes 4; from 2 with no saves, 1 becomes 0; from 0, -1 wraps to 7.
                if (input.isSelected((byte) 16)) {
                    game.menuColumns = 1;
                    game.Dialog_Count--;
                    if (game.Dialog_Count == 1 && game.isAllSlotsEmpty()) game.Dialog_Count = 0;
                    if (game.Dialog_Count == 5 || game.Dialog_Count == 6) game.Dialog_Count = 4;
                    if (game.Dialog_Count < 0) {
                        game.Dialog_Count = 7;
                        return;
                    }
                } else if (input.isSelected((byte) 17)) {
                    game.menuRows = 1;
                    // Going forward from 4, 5 becomes 7; from 7, 8 wraps to 0; from 0 with no
                    // saves, 1 becomes 2.
                    game.Dialog_Count++;
                    if (game.Dialog_Count == 1 && game.isAllSlotsEmpty()) game.Dialog_Count = 2;
                    if (game.Dialog_Count == 5 || game.Dialog_Count == 6) game.Dialog_Count = 7;
                    if (game.Dialog_Count > 7) {
                        game.Dialog_Count = 0;
                        return;
                    }
                } else if (input.isSelected((byte) 12) || input.isSelected((byte) 18)) {
                    // Item 0 switches the top-level screenState to 200 instead of changing
                    // menuState.
                    if (game.Dialog_Count == 0) {
                        game.screenState = 200;
                        return;
                    }
                    if (game.Dialog_Count == 1) {
                        // Item 1 opens the save navigator at state 100 and zeroes critValue first.
                        game.menuState = 100;
                        game.critValue = 0;
                        return;
                    }
                    if (game.Dialog_Count == 2) {
                        // Item 2 requests the portal page and then stops the game loop whether or
                        // not the request throws, since the exception is swallowed.
                        try {
                            ((MIDlet) context.canvas.midlet).platformRequest("http://wap.portal.example/?from=game");
                        } catch (Exception e) {
                        }
                        context.canvas.running = false;
                        return;
                    }
                    if (game.Dialog_Count == 3) {
                        // The page size is the usable height divided by the row height. The usable
                        // height is the screen less a 1/16 and a 1/32 margin, less the height
                        // picked by menu.countsA[6], and less 44 pixels. With screenHeight 320,
                        // that height 30 and lineHeight 14: (320 - 20 - 30 - 10 - 44) / 16 = 216 /
                        // 16 = 13 lines.
                        game.linesPerPage = (game.screenHeight - (game.screenHeight >> 4) - game.battleState.heights[game.menu.countsA[6]] - (game.screenHeight >> 5) - 44) / (game.lineHeight + 2);
                        game.menu.subtitle = loader.readTextFile("Help");
                        // Drops the last character of the loaded help text before wrapping, so the
                        // text needs at least one character or substring throws.
                        game.menu.subtitle = game.menu.subtitle.substring(0, game.menu.subtitle.length() - 1);
                        // The wrap width is the screen width less a 1/16 margin and 14 pixels, for
                        // example 240 - 15 - 14 = 211; every wrapped text in this handler uses the
                        // same width.
                        game.wrapText(game.menu.subtitle, game.screenWidth - (game.screenWidth >> 4) - 14);
                        game.menuState = 300;
                        return;
                    }
                    if (game.Dialog_Count == 4) {
                        game.linesPerPage = (game.screenHeight - (game.screenHeight >> 4) - game.battleState.heights[game.menu.countsA[6]] - (game.screenHeight >> 5) - 44) / (game.lineHeight + 2);
                        loader.readTextFile("Search");
                        // Item 4 wraps a fixed inline text for the about screen at state 400.
                        String about = "             \u5fa1\u5251\u4f0f\u9b54\u5f55\u4e4b\u5929\u9053\n                    1.0.0\n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u5ba2\u670d\u90ae\u7bb1\uff1a\nsupport@studio.example";
                        game.wrapText(about, game.screenWidth - (game.screenWidth >> 4) - 14);
                        game.menuState = 400;
                        return;
                    }
                    if (game.Dialog_Count == 5) {
                        // Item 5 opens the story list at entry 0; here saveSlot serves as the
                        // index into storyTexts, which ranges from 0 to 3.
                        game.saveSlot = 0;
                        game.wrapText(game.storyTexts[game.saveSlot], game.screenWidth - (game.screenWidth >> 4) - 14);
                        // With screenHeight 320 and lineHeight 14: (160 + 40 - 50) / 16 = 150 / 16
                        // = 9 lines.
                        game.linesPerPage = ((game.screenHeight >> 1) + (game.screenHeight >> 3) - 50) / (game.lineHeight + 2);
                        game.menuState = 900;
                        return;
                    }
                    if (game.Dialog_Count == 6) {
                        try {
                            String url;
                            // Item 6 opens the URL from an application property only when that
                            // property is defined; a failure is printed and ignored.
                            if ((url = ((MIDlet) context.canvas.midlet).getAppProperty("QQGameUrl")) != null) ((MIDlet) context.canvas.midlet).platformRequest(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    if (game.Dialog_Count == 7) {
                        // Item 7 loads the quit prompt and waits at state 800 for code 12 or 13.
                        game.menu.quitText = new String();
                        game.menu.quitText = loader.readTextFile("GamQui");
                        game.wrapText(game.menu.quitText, game.screenWidth - (game.screenWidth >> 4) - 14);
                        game.menuState = 800;
                        return;
                    }
                } else if (game.finished && input.isSelected((byte) 13)) {
                    game.screenState = 200;
                    return;
                }
                break;

            case 100:
                // State 100 hands all key handling to the save navigator.
                game.navigateSave();
                break;

            case 200:
                // State 200 maps 16 and 17 to slots 0 and 1; code 13 and the 12/18 pair both go
                // back to the main menu.
                if (input.isSelected((byte) 16)) game.saveSlot = 0;
                else if (input.isSelected((byte) 17)) game.saveSlot = 1;
                if (input.isSelected((byte) 13)) {
                    game.menuState = 0;
                    return;
                }
                if (input.isSelected((byte) 12) || input.isSelected((byte) 18)) {
                    game.menuState = 0;
                    return;
                }
                break;

            // A shared handler for paged text screens. Codes 14 and 15 scroll, and 16 or 17 change
            // the story entry only on state 900. Code 13 clears the menu text and goes back to the
            // main menu, and 12 or 18 run an action that depends on the state.
            case 300:
            case 400:
            case 500:
            case 600:
            case 620:
            case 630:
            case 900:
                if (input.isSelected((byte) 14)) {
                    game.scrollBack();
                    return;
                }
                if (input.isSelected((byte) 15)) {
                    game.scrollForward();
                    return;
                }
                if (input.isSelected((byte) 16)) {
                    if (game.menuState == 900) {
                        if (input.isSelected((byte) 16)) game.menuColumns = 1;
                        else if (input.isSelected((byte) 17)) game.menuRows = 1;
                        // Story entries wrap within 0 to 3, so going back from 0 lands on 3; each
                        // change rewraps the new text and recomputes the page size.
                        game.saveSlot--;
                        if (game.saveSlot < 0) game.saveSlot = 3;
                        game.wrapText(game.storyTexts[game.saveSlot], game.screenWidth - (game.screenWidth >> 4) - 14);
                        game.linesPerPage = ((game.screenHeight >> 1) + (game.screenHeight >> 3) - 50) / (game.lineHeight + 2);
                    }
                } else if (input.isSelected((byte) 17)) {
                    if (game.menuState == 900) {
                        if (input.isSelected((byte) 16)) game.menuColumns = 1;
                        else if (input.isSelected((byte) 17)) game.menuRows = 1;
                        // Going forward, 3 + 1 wraps to 0.
                        game.saveSlot++;
                        if (game.saveSlot > 3) game.saveSlot = 0;
                        game.wrapText(game.storyTexts[game.saveSlot], game.screenWidth - (game.screenWidth >> 4) - 14);
                        game.linesPerPage = ((game.screenHeight >> 1) + (game.screenHeight >> 3) - 50) / (game.lineHeight + 2);
                    }
                } else if (input.isSelected((byte) 13)) {
                    // Blanks every menu string, including the ones states 610 and 700 fill only
                    // while empty, so those files are read again next time.
                    if (game.menu != null) {
                        game.menu.subtitle = "";
                        for (int i = 0; i < game.menu.labels.length; i++) game.menu.labels[i] = new String();
                        for (int i = 0; i < game.menu.values.length; i++) game.menu.values[i] = new String();
                        game.menu.quitText = "";
                    }
                    game.menuState = 0;
                    // Restores the main-menu page size, which lacks the 50-pixel deduction of the
                    // story screen: 200 / 16 = 12 lines for a 320-pixel screen with lineHeight 14.
                    game.linesPerPage = ((game.screenHeight >> 1) + (game.screenHeight >> 3)) / (game.lineHeight + 2);
                    return;
                } else if (input.isSelected((byte) 12) || input.isSelected((byte) 18)) {
                    switch (game.menuState) {
                        case 500:
                            try {
                                // State 500 asks the platform to open one of two portal addresses,
                                // picked by needRedraw; exceptions are printed and the screen
                                // stays as it is.
                                if (game.needRedraw) ((MIDlet) context.canvas.midlet).platformRequest("http://wap.portal.example/?from=game");
                                else {
                                    ((MIDlet) context.canvas.midlet).platformRequest("wap.portal.example");
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;

                        case 600:
                            // State 600 does nothing for stageType 8 to 12; otherwise it opens the
                            // Tj1Url property when that property is set.
                            if (game.stageType == 8 || game.stageType == 9 || game.stageType == 12 || game.stageType == 10 || game.stageType == 11) return;
                            String url;
                            if ((url = ((MIDlet) context.canvas.midlet).getAppProperty("Tj1Url")) != null) {
                                try {
                                    ((MIDlet) context.canvas.midlet).platformRequest(url);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return;
                            }
                            return;

                        case 620:
                            // States 620 and 630 rewrap labels[0] and move to 600 instead of
                            // leaving the screen.
                            game.wrapText(game.menu.labels[0], game.screenWidth - (game.screenWidth >> 4) - 14);
                            game.menuState = 600;
                            return;

                        case 630:
                            game.wrapText(game.menu.labels[0], game.screenWidth - (game.screenWidth >> 4) - 14);
                            game.menuState = 600;
                            return;

                        case 900:
                            String linkUrl = "";
                            // State 900 opens the link property that matches the selected story
                            // entry, 0 to 3.
                            if (game.saveSlot == 0) linkUrl = ((MIDlet) context.canvas.midlet).getAppProperty("Tj1Url");
                            else if (game.saveSlot == 1) linkUrl = ((MIDlet) context.canvas.midlet).getAppProperty("Tj2Url");
                            else if (game.saveSlot == 2) linkUrl = ((MIDlet) context.canvas.midlet).getAppProperty("Tj3Url");
                            else if (game.saveSlot == 3) linkUrl = ((MIDlet) context.canvas.midlet).getAppProperty("Tj4Url");
                            try {
                                ((MIDlet) context.canvas.midlet).platformRequest(linkUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    return;
                }
                break;

            case 610:
                if (System.currentTimeMillis() > 5000L) {
                    // The text is cached in labels[3] and read from "Red" only when empty; the
                    // text-screen handler's code 13 blanks it again.
                    if (game.menu.labels[3].length() == 0) game.menu.labels[3] = loader.readTextFile("Red");
                    game.wrapText(game.menu.labels[3], game.screenWidth - (game.screenWidth >> 4) - 14);
                    game.menuState = 630;
                    return;
                }
                // The same read-once caching applies to labels[2], which is then shown at state
                // 620.
                if (game.menu.labels[2].length() == 0) game.menu.labels[2] = loader.readTextFile("Is");
                int pos;
                // replace the "xx" placeholder with 0
                if ((pos = game.menu.labels[2].indexOf("xx")) >= 0) game.menu.labels[2] = game.menu.labels[2].substring(0, pos) + 0 + game.menu.labels[2].substring(pos + 2);
                game.wrapText(game.menu.labels[2], game.screenWidth - (game.screenWidth >> 4) - 14);
                game.menuState = 620;
                return;

            case 700:
                if (input.isSelected((byte) 12)) {
                    // Code 12 sends the entered digits as the number and the cached values[1] text
                    // as the body; the send result is ignored and the screen stays at 700.
                    if (game.menu.values[1].length() == 0) game.menu.values[1] = loader.readTextFile("RecCon");
                    sendSms(new String(game.phoneDigits), game.menu.values[1]);
                    return;
                }
                if (input.isSelected((byte) 13)) {
                    // Code 13 blanks the entry strings and goes back to the main menu; phoneDigits
                    // and rewardId keep their contents.
                    if (game.menu != null) for (int i = 0; i < game.menu.values.length; i++) game.menu.values[i] = new String();
                    game.menuState = 0;
                    return;
                }
                // keys 0-9 enter a digit, 10 deletes the last one
                int digit;
                // rewardId acts as the cursor and maxLevel as the digit limit. A digit is written
                // at min(maxLevel - 1, rewardId) and the cursor stops at maxLevel, so extra digits
                // overwrite the last slot. With maxLevel 11 and rewardId 11, a digit lands at
                // index 10 and rewardId stays 11.
                if ((digit = input.indexOfFirstSelected()) >= 0 && digit <= 9) {
                    game.phoneDigits[Math.min(game.maxLevel - 1, game.rewardId)] = (char) (digit + 48);
                    if (game.rewardId < game.maxLevel) game.rewardId++;
                } else if (digit == 10) {
                    // Delete moves the cursor back first and then marks that position with '*'; at
                    // 0 it just marks index 0 again.
                    if (game.rewardId > 0) game.rewardId--;
                    game.phoneDigits[game.rewardId] = '*';
                }
                String text = new String(game.phoneDigits);
                // blink the cursor position
                if (game.animFrame % 20 == 0) {
                    int cursor = Math.min(game.maxLevel - 1, game.rewardId);
                    text = text.substring(0, cursor) + " " + text.substring(cursor + 1);
                }
                // The shown string is refreshed on a key press and at frames 0 and 10 of each
                // 20-frame cycle, so the blanked cursor appears at frame 0 and is restored at
                // frame 10.
                if (input.gameRef.keyDown || game.animFrame % 20 == 0 || game.animFrame % 20 == 10) {
                    game.menu.values[0] = text;
                    game.wrapText(game.menu.values[0], game.screenWidth - (game.screenWidth >> 4) - 14);
                }
                break;

            case 800:
                // State 800: code 12 cancels back to the menu, and code 13 loads the exit image
                // and moves to the final screen, 1000.
                if (input.isSelected((byte) 12)) {
                    game.menuState = 0;
                    return;
                }
                if (input.isSelected((byte) 13)) {
                    game.loadExitImage();
                    game.menuState = 1000;
                    return;
                }
                break;

            case 1000:
                // State 1000 stops the game loop on 12 or 13; code 12 first requests the portal
                // page and prints any failure.
                if (input.isSelected((byte) 12)) {
                    try {
                        ((MIDlet) context.canvas.midlet).platformRequest("http://wap.portal.example/?from=game");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    context.canvas.running = false;
                } else if (input.isSelected((byte) 13)) context.canvas.running = false;
                break;
        }
    }

    static boolean sendSms(String phoneNumber, String body) {
        boolean sent = false;
        MessageConnection connection = null;
        try {
            String address;
            // The same address string both opens the connection and serves as the message
            // destination.
            if ((connection = (MessageConnection) Connector.open(address = "sms://" + phoneNumber)) != null) {
                TextMessage message;
                if ((message = (TextMessage) connection.newMessage("text")) != null) {
                    message.setAddress(address);
                    message.setPayloadText(body);
                    connection.send(message);
                    sent = true;
                }
            }
        } catch (InterruptedIOException e) {
            // Each failure path closes the connection if it was opened and returns false; an error
            // on close is only printed.
            try {
                if (connection != null) connection.close();
            } catch (Exception closeError) {
                System.out.println("close MessageConnection error");
            }
            return false;
        } catch (IllegalArgumentException e) {
            try {
                if (connection != null) connection.close();
            } catch (Exception closeError) {
                System.out.println("close MessageConnection error");
            }
            return false;
        } catch (NullPointerException e) {
            try {
                if (connection != null) connection.close();
            } catch (Exception closeError) {
                System.out.println("close MessageConnection error");
            }
            return false;
        } catch (SecurityException e) {
            try {
                if (connection != null) connection.close();
            } catch (Exception closeError) {
                System.out.println("close MessageConnection error");
            }
            return false;
        } catch (Throwable e) {
            try {
                if (connection != null) connection.close();
            } catch (Exception closeError) {
                System.out.println("close MessageConnection error");
            }
            return false;
        }
        try {
            // Close on the normal path; a failure here turns a completed send into a false result.
            if (connection != null) connection.close();
        } catch (Exception closeError) {
            System.out.println("close MessageConnection error");
            sent = false;
        }
        return sent;
    }

}
