/*
 * Runs the game's frame loop on its own thread. Each pass waits out painting or a pending
 * confirmation, advances a wrapping frame counter, and dispatches on game.screenState to one
 * handler; it then repaints the canvas synchronously and sleeps. State 0 parses the /Var settings
 * stream into the shared GameScreen and moves to 700. State 700 does one-time data loading and two
 * timed logo pages before moving to 100, and state 200 enters a level and moves to 300. The
 * GameScreen and the FlagSet input are shared with the four handlers the constructor creates.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class GameLoop extends Thread
{
    /**
     * Repainted at the end of every frame; serviceRepaints there makes each paint finish before
     * the frame's sleep starts.
     */
    GameCanvas canvas = null;
    private GameScreen game = null;
    private FlagSet input = null;
    private int busyDelay = 18;
    /**
     * Sleep in milliseconds after each frame in every state except 500, which sleeps 1 ms. Before
     * work time is counted, 25 ms caps the loop at about 40 frames per second.
     */
    private int frameDelay = 25;
    /**
     * Checked once per frame at the top of the loop. MainMIDlet.destroyApp clears it, so the loop
     * exits after the frame in progress.
     */
    boolean running = true;

    /**
     * Creates four handlers and stores them in fields of game. Each is given this loop, the same
     * GameScreen and the same input flags, so all of them read and clear one shared input state.
     * They must exist before run dispatches, since states 100, 200, 300 and 700 call three of
     * them.
     */
    public GameLoop(GameCanvas canvas, GameScreen game, FlagSet input)
    {
        this.canvas = canvas;
        this.game = game;
        this.input = input;
        this.game.scriptRunner = new ScriptRunner(this, this.game, this.input);
        this.game.sceneHost = new ItemContext(this, this.game, this.input);
        this.game.canvas = new GameController(this, this.game, this.input);
        this.game.questHandler = new LevelRunner(this, this.game, this.input);
    }

    public final void run()
    {
        try
        {
            while (this.running)
            {
                // Holds the frame while a paint is in progress or a confirmation is pending,
                // polling every 1 ms. A pending confirmation ends only when input flag 13 is
                // selected. That also clears every input flag, so the press is not seen again by
                // the handlers.
                for (; this.game.painting || this.game.confirmed; this.delay(1L))
                {
                    if (this.game.confirmed && this.input.isSelected((byte) 13))
                    {
                        this.game.confirmed = false;
                        this.input.clearAllFlags();
                    }
                }

                // Wraps to 0 one step before Integer.MAX_VALUE, so the counter never overflows to
                // a negative value. For example, 2147483645 becomes 2147483646, and the next frame
                // sets it to 0.
                if (this.game.animFrame < 2147483646)
                {
                    ++this.game.animFrame;
                }
                else
                {
                    this.game.animFrame = 0;
                }

                // Taken before dispatch so the check after the switch can tell whether a handler
                // changed screenState this frame.
                this.game.previousState = this.game.screenState;
                switch (this.game.screenState)
                {
                    case 0:
                    {
                        ResourceLoader dataController = new ResourceLoader(this.game);
                        this.game.reset2();
                        ResourceLoader dataController1 = dataController;

                        try
                        {
                            // Every field of /Var is read strictly in file order. Each value that
                            // is read and discarded still advances the stream, so removing or
                            // reordering a read shifts every later field. A missing resource or a
                            // short stream throws into the catch below.
                            DataInputStream strm = new DataInputStream(dataController1.getClass().getResourceAsStream("/Var"));

                            // The int from the stream is consumed here, but the stored stageType
                            // is 1. The switch below has no case for 1, so platformOffset is left
                            // unchanged.
                            dataController1.game.stageType = (byte) strm.readInt();
                            dataController1.game.stageType = 1;

                            System.out.println("### intPlat:" + dataController1.game.stageType);

                            // per-platform adjustment of the key offset
                            switch (dataController1.game.stageType)
                            {
                                // Amounts subtracted: 2 for types 2 and 10, 3 for types 0, 6, 7, 8
                                // and 11, and 4 for type 5.
                                case 0:
                                    dataController1.game.platformOffset -=3;
                                    break;

                                case 2:
                                    dataController1.game.platformOffset -=2;
                                    break;

                                case 5:
                                    dataController1.game.platformOffset -=4;
                                    break;

                                case 11:
                                case 8:
                                    dataController1.game.platformOffset -=3;
                                    break;

                                case 6:
                                case 7:
                                    dataController1.game.platformOffset -=3;
                                    break;

                                case 10:
                                    dataController1.game.platformOffset -=2;
                                    break;
                            }

                            // These three int fields and nine strings are read only to advance the
                            // stream to the start-map field.
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            ResourceLoader.readUtf(strm);
                            ResourceLoader.readUtf(strm);
                            ResourceLoader.readUtf(strm);
                            ResourceLoader.readUtf(strm);
                            ResourceLoader.readUtf(strm);
                            ResourceLoader.readUtf(strm);
                            ResourceLoader.readUtf(strm);
                            ResourceLoader.readUtf(strm);
                            ResourceLoader.readUtf(strm);
                            // The same value seeds both currentIndex and startMapId.
                            dataController1.game.currentIndex = dataController1.readIntString(strm);
                            dataController1.game.startMapId = dataController1.game.currentIndex;
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            // The value read here is overwritten by the recompute below, but the
                            // read must stay to keep later fields aligned.
                            dataController1.game.fontHeight = dataController1.readIntString(strm);
                            dataController1.game.rowCount = dataController1.readIntString(strm);
                            dataController1.game.itemPerPage = dataController1.readIntString(strm);
                            dataController1.game.buttonWidth = dataController1.readIntString(strm);
                            // recomputed from row count and button width
                            dataController1.game.fontHeight = (dataController1.game.rowCount * dataController1.game.buttonWidth + 10);

                            // currentTurn and selectedTab start from the same value.
                            dataController1.game.currentTurn = dataController1.readIntString(strm);
                            dataController1.game.selectedTab = dataController1.game.currentTurn;
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            ResourceLoader.readUtf(strm);
                            ResourceLoader.readUtf(strm);
                            ResourceLoader.readUtf(strm);
                            ResourceLoader.readUtf(strm);
                            // The comparisons with "1" have no effect; only the string reads
                            // matter, for stream position.
                            ResourceLoader.readUtf(strm).equals("1");
                            ResourceLoader.readUtf(strm).equals("1");
                            ResourceLoader.readUtf(strm).equals("1");
                            ResourceLoader.readUtf(strm).equals("1");
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            ResourceLoader.readUtf(strm).equals("1");
                            ResourceLoader.readUtf(strm).equals("1");
                            dataController1.game.touchX = dataController1.readIntString(strm);
                            dataController1.game.touchY = dataController1.readIntString(strm);
                            dataController1.game.touchIndex = dataController1.readIntString(strm);
                            dataController1.game.touchItem = dataController1.readIntString(strm);
                            dataController1.readIntArray(strm);
                            dataController1.game.caseIndex = dataController1.readIntString(strm);
                            dataController1.game.maxValue = dataController1.readIntString(strm);
                            // The flag is consumed from the stream, but needRedraw ends false
                            // whichever branch runs, because the next assignment overrides it.
                            if (dataController1.readIntString(strm) == 1)
                            {
                                dataController1.game.needRedraw = true;
                            }
                            else
                            {
                                dataController1.game.needRedraw = false;
                            }
                            dataController1.game.needRedraw = false;

                            dataController1.game.selectedIndex = dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            // Any value other than 1 turns sound off; vibration below follows the
                            // same rule.
                            if (dataController1.readIntString(strm) == 1)
                            {
                                dataController1.game.soundOn = true;
                            }
                            else
                            {
                                dataController1.game.soundOn = false;
                            }

                            if (dataController1.readIntString(strm) == 1)
                            {
                                dataController1.game.vibrateOn = true;
                            }
                            else
                            {
                                dataController1.game.vibrateOn = false;
                            }

                            ResourceLoader.readUtf(strm);
                            // Three int arrays are kept and three more are read only for position.
                            // The three short arrays then fill attrArrays slots 0 to 2.
                            dataController1.game.defaultList = dataController1.readIntArray(strm);
                            dataController1.game.altList = dataController1.readIntArray(strm);
                            dataController1.game.baseList = dataController1.readIntArray(strm);
                            dataController1.readIntArray(strm);
                            dataController1.readIntArray(strm);
                            dataController1.readIntArray(strm);
                            dataController1.game.attrArrays[0] = dataController1.readShortArray(strm);
                            dataController1.game.attrArrays[1] = dataController1.readShortArray(strm);
                            dataController1.game.attrArrays[2] = dataController1.readShortArray(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            // Of this run of reads, only the 12th and the 15th are kept, as
                            // colorLight and colorDark.
                            dataController1.game.colorLight = dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.game.colorDark = dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.game.message = ResourceLoader.readUtf(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            dataController1.readIntString(strm);
                            // initLayout runs only after every layout value above has been read;
                            // if any read throws, the catch skips it.
                            dataController1.game.initLayout();
                            strm.close();
                        }
                        catch (Exception e)
                        {
                            // Errors are only printed. Loading continues at loadPicIndex, and
                            // fields past the failing read keep the values they had before.
                            System.out.println(e.toString());
                        }
                        dataController.loadPicIndex();
                        this.game.loadSplashImages();
                        // Moves to the loading and logo state on the next frame, so this branch
                        // runs once per entry into state 0.
                        this.game.screenState = 700;
                        this.game.dirty2 = true;
                        System.currentTimeMillis();
                        break;
                    }

                    case 100:
                    {
                        // Selections are cleared right after key processing, so a press handled
                        // here is not handled again this frame.
                        this.game.canvas.processKeys();
                        this.input.clearSelections();
                        break;
                    }
                    case 200:
                    {
                        // enterLevel runs once, then the loop switches to the per-frame level
                        // update.
                        this.game.questHandler.enterLevel();
                        this.game.screenState = 300;
                        break;
                    }

                    case 300:
                    {
                        // Sprite updates pause while dialogId is 413.
                        if (this.game.dialogId != 413)
                        {
                            this.game.questHandler.updateSprites();
                        }

                        break;
                    }

                    case 500:
                    {
                        // The battle and input handlers can be null; the null checks turn the tick
                        // into a no-op until they are set.
                        if (this.game.battleController != null)
                        {
                            this.game.battleController.tick();
                        }

                        break;
                    }

                    case 600:
                    {
                        if (this.game.inputHandler != null)
                        {
                            this.game.inputHandler.update();
                        }

                        break;
                    }

                    case 700:
                    {
                        ItemContext sceneHost;
                        // active marks that the one-time loading sequence still has to run. It is
                        // set false at the end, so later frames only advance the logo pages.
                        if ((sceneHost = this.game.sceneHost).active)
                        {
                            ResourceLoader dataController = new ResourceLoader(sceneHost.game);
                            sceneHost.game.reset2();
                            sceneHost.game.loadRecords();
                            sceneHost.game.readSmsByte(0);
                            sceneHost.game.loadOptions();

                            dataController.loadOrz();

                            ResourceLoader dataController1 = dataController;
                            // Attribute names load only while attrNames is null, so this block
                            // does its work at most once while the names stay set.
                            if (dataController.game.attrNames == null)
                            {
                                try
                                {
                                    DataInputStream dataInputStream = null;
                                    InputStream reader = null;
                                    // A missing /Att resource leaves the stream null and attrNames
                                    // unloaded, with no error.
                                    if ((reader = dataController1.getClass().getResourceAsStream("/Att")) != null)
                                    {
                                        dataInputStream = new DataInputStream(reader);
                                    }

                                    if (dataInputStream != null)
                                    {
                                        // Layout: one byte for the name count, then for each name
                                        // one length byte and that many chars. Both are signed
                                        // bytes, so a negative length reads nothing. A negative
                                        // count throws, and the empty catch swallows it, leaving
                                        // attrNames null.
                                        dataController1.game.attrNames = new String[dataInputStream.readByte()];

                                        for (int index = 0; index < dataController1.game.attrNames.length; ++index)
                                        {
                                            dataController1.game.attrNames[index] = "";

                                            byte length = dataInputStream.readByte();

                                            for (int i = 0; i < length; ++i)
                                            {
                                                StringBuffer tmp = new StringBuffer();
                                                String[] attrNames = dataController1.game.attrNames;
                                                // Builds each name one char at a time; for a length
                                                // of 3 the name grows from "" to 1, 2, then 3 chars.
                                                attrNames[index] = tmp.append(attrNames[index]).append(dataInputStream.readChar()).toString();
                                            }
                                        }

                                        // initStatIndexes runs only after every name has been
                                        // read, and only when the stream opened.
                                        dataController1.game.initStatIndexes();
                                        dataInputStream.close();
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                            }

                            dataController.loadMenu();

                            // Registers the id only when countsA[1] is nonzero, so a zero entry is
                            // never added.
                            if (sceneHost.game.menu.countsA[1] != 0)
                                dataController.addUniqueId(sceneHost.game.menu.countsA[1]);

                            dataController.loadOrzDetail(true);

                            dataController.reloadImages();
                            sceneHost.active = false;
                            sceneHost.selectionState.clearAllFlags();
                        }

                        // Page 1 counts priority for 26 frames, then loads the volume images and
                        // moves to page 2. Page 2 counts subState past 60, then loads the logo and
                        // main menu images, switches to state 100 and drops the five volume
                        // images. At 25 ms per frame the pages last at least about 0.65 s and 1.5
                        // s. Any other logoPage value keeps the loop in state 700.
                        switch (sceneHost.game.logoPage)
                        {
                            case 1:
                            {
                                ++sceneHost.priority;
                                if (sceneHost.priority > 25)
                                {
                                    sceneHost.priority = 0;
                                    sceneHost.game.loadVolumeImages();
                                    sceneHost.game.logoPage = 2;
                                }
                            }
                            break;

                            case 2:
                            {
                                ++sceneHost.game.subState;
                                if (sceneHost.game.subState > 60)
                                {
                                    sceneHost.game.loadLogoImages();
                                    sceneHost.game.loadMainMenuImages();
                                    sceneHost.game.dirty2 = false;
                                    sceneHost.game.screenState = 100;
                                    sceneHost.game.imgVolume0 = null;
                                    sceneHost.game.imgVolume1 = null;
                                    sceneHost.game.imgVolume2 = null;
                                    sceneHost.game.imgVolume3 = null;
                                    sceneHost.game.imgVolume4 = null;
                                }
                            }
                        }

                        // Input is discarded on every frame of this state, so presses during
                        // loading and logos never reach the menu.
                        this.input.clearAllFlags();
                        break;
                    }
                    case 800:
                    {
                        this.game.update();
                        break;
                    }
                    case 900:
                    {
                        this.game.updateShop();
                        break;
                    }

                }

                // Once the loop has left state 700, it drops the sceneHost reference; its loading
                // work is finished by then.
                if (this.game.previousState != this.game.screenState)
                {
                    switch (this.game.previousState)
                    {
                        case 700:
                            this.game.sceneHost = null;
                    }
                }

                // Clears selections every frame, so a press not consumed this frame does not carry
                // into the next.
                this.input.clearSelections();
                this.canvas.repaint();
                this.canvas.serviceRepaints();

                try
                {
                    // The battle state sleeps only 1 ms per frame instead of frameDelay, so battle
                    // ticks run as fast as the thread allows.
                    if (this.game.screenState == 500)
                    {
                        Thread.sleep(1L);
                    }
                    else
                    {
                        Thread.sleep((long)this.frameDelay);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (OutOfMemoryError ex)
        {
            // Running out of memory ends the thread and with it the loop. Only the sleep is
            // guarded, so a runtime exception thrown by a handler also leaves run.
            return;
        }
    }

    /**
     * Sleeps for time milliseconds; an interruption is printed and control returns to the caller
     * early.
     */
    public final void delay(long time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return;
    }
}
