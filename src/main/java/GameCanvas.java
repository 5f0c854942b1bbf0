/*
 * Acts as the game's screen and input surface. run() builds the GameScreen, a HandlerInstaller
 * that links it to this canvas, a FlagSet key handler and a GameLoop thread, in that order. It
 * then loops, re-laying out when the screen size changes and repainting when the game sets dirty2.
 * paint() chooses what to draw from game.screenState and lays a pause box over the result. Key and
 * pointer callbacks write two parallel boolean arrays on the game, unlockedFlags and seenFlags,
 * indexed 0 to 18, while showNotify and hideNotify clear those flags and toggle game.confirmed,
 * the pause state that both paint() and run() check.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Serves as both the MIDP Canvas that receives paint and input callbacks and the Runnable whose
 * run() drives the repaint loop, so it must be started on its own thread for run() to take effect.
 */
public final class GameCanvas extends Canvas implements Runnable {


  // 主界面类
  MainMIDlet midlet = null;

  // 显示对象
  private Display display;

  // 描画对象
  HandlerInstaller GameView = null;

  // 线程
  GameLoop gameLoop = null;

  // 游戏数据与描画引擎
  private GameScreen game = null;

  // 按键处理类
  FlagSet keyHandler = null;

  // 运行状态
  boolean running = true;

  // 每帧的延时时间
  private int interval = 60;

  /**
   * Only stores the references and switches to full-screen mode; the game objects are not created
   * until run() executes.
   */
  public GameCanvas(MainMIDlet midlet, Display display) {
    this.display = display;
    this.midlet = midlet;
    // 设置全屏显示
    setFullScreenMode(true);
  }

  /**
   * Draws one frame: it hands g to the game, applies the one-time clip and the optional shake
   * offset, draws the screen chosen by screenState, overlays the pause box when paused, and
   * advances scrollOffset.
   */
  protected final void paint(Graphics g) {
	  if (GameView != null) {
      HandlerInstaller hi = GameView;
      hi.game.painting = true;
      if (hi.game != null) {
        // The game's drawing helpers draw through this stored Graphics, so it must be set before
        // any of them are called in this frame.
        hi.game.graphics = g;

        // 如果为真，要先设置裁剪区
        if (hi.game.clipActive) {
          // The clip is reset to the full screen only on a frame where clipActive is set, and the
          // flag is then cleared, so later frames keep whatever clip the game's helpers leave.
          g.setClip(0, 0, hi.game.screenWidth, hi.game.screenHeight);
        }
        hi.game.clipActive = false;
        // 设置字体
        g.setFont(hi.game.font);
        // Shake effect: the offset is -(animFrame % 2) * 5, so it alternates between 0 and -5
        // pixels; for example, animFrame 7 gives -5 and animFrame 8 gives 0. The translation is
        // not reversed within this method.
        if (hi.game.featureFlags[3]) {
          hi.game.graphics.translate(0,
              -(hi.game.animFrame % 2) * 5);
        }

        // The label lets menu sub-state 1000 leave the whole outer switch, skipping the
        // save-confirm message box as well as the rest of the menu drawing.
        screenSwitch:
        switch (hi.game.screenState) {
          // 显示“载入中”
          case 0:
              g.setColor(0x000000);
              String loading = "载入中";
              // Subtraction binds tighter than >>, so x is (width - textWidth) / 2; for example, a
              // 240-wide canvas and a 36-wide string give 102. Anchor 20 is TOP|LEFT.
              g.drawString(loading,
                  ((Canvas) hi.canvas).getWidth()
                      - hi.game.font.stringWidth(loading) >> 1,
                  ((Canvas) hi.canvas).getHeight() - hi.game.fontHeight >> 1, 20);
            break;
       case 100:
           ToolbarRenderer toolbar0;
           /** 画面描画 */
           if ((toolbar0 = hi.game.toolbarRenderer).gameRef.menu.countsA[1] >= 0) {
             toolbar0.gameRef.drawSlotEffects(null, toolbar0.gameRef.menu.countsA[1],
                 toolbar0.gameRef.animFrame / 4
                     % toolbar0.gameRef.battleState.frameCount[toolbar0.gameRef.menu.countsA[1]]
                     + 1,
                     toolbar0.gameRef.screenWidth
                     - toolbar0.gameRef.battleState.rowWidths[toolbar0.gameRef.menu.countsA[1]] >> 1,
                     toolbar0.gameRef.screenHeight
                     - toolbar0.gameRef.battleState.heights[toolbar0.gameRef.menu.countsA[1]] >> 1,
                     0, 0);
           }
           // menuState picks the sub-screen; after it is drawn, the confirmSave check below can
           // add a message box on top.
           switch (toolbar0.gameRef.menuState) {
             case 0:
               
               // Effect index 507 is centred horizontally at y 17 and animated with the same
               // four-ticks-per-frame formula.
               toolbar0.gameRef.drawSlotEffects(null, 507,
                   toolbar0.gameRef.animFrame / 4
                       % toolbar0.gameRef.battleState.frameCount[507] + 1,
                       toolbar0.gameRef.screenWidth
                       - toolbar0.gameRef.battleState.rowWidths[507] >> 1, 17, 0, 0);
                   
               // 描画按钮
               int buttonY;
               // Buttons sit 40 pixels above the bottom; on a 320-high screen buttonY is 280, and
               // the arrows are drawn 5 pixels lower at 285.
               toolbar0.drawButton(
                     buttonY = toolbar0.gameRef.screenHeight - 40);
               // The left arrow sits 10 pixels outside an 88-wide centred area, and is moved 2
               // more to the left when menuColumns is 1; on a width of 240 it is at 76 - 10 = 66,
               // or 64. Resetting menuColumns right after means the nudge lasts one frame per set.
               toolbar0.gameRef.drawLeftButton((toolbar0.gameRef.screenWidth - 88 >> 1)
                   - 10
                   + (toolbar0.gameRef.menuColumns == 1 ? -2 : 0),
                   buttonY + 5, -1);
               toolbar0.gameRef.menuColumns = 0;
               // The mirror of the left arrow: on a width of 240 it is at 164 + 1 = 165, or 167
               // when menuRows is 1. menuRows is then reset, so this nudge is also one frame long.
               toolbar0.gameRef.drawRightButton((toolbar0.gameRef.screenWidth + 88 >> 1)
                   + 1
                   + (toolbar0.gameRef.menuRows == 1 ? 2 : 0),
                   buttonY + 5, -1);
              
               toolbar0.gameRef.menuRows = 0;
               
               
               break;
             case 100:
               // 存档画面
               toolbar0.gameRef.paintSaveSlots();
               break;
             case 200:
               // Two-choice screen: saveSlot 0 places the highlight image behind the left choice
               // and draws frames 6 and 9 of imgIcon13; any other value moves the highlight to the
               // right and uses frames 8 and 7. On a width of 240 the 36x19 frames are at x 54 and
               // 150.
               toolbar0.gameRef.drawHeader();
               if (toolbar0.gameRef.saveSlot == 0) {
                 toolbar0.gameRef.drawImage2(
                     toolbar0.gameRef.backgroundImage, toolbar0.gameRef.screenWidth / 2
                     - 30 - 36 - 4,
                     (toolbar0.gameRef.screenHeight - 19 >> 1) + 3, 20);
                 toolbar0.gameRef.drawImageFrame(toolbar0.gameRef.screenWidth / 2
                     - 30 - 36, toolbar0.gameRef.screenHeight - 19 >> 1,
                     36, 19, 6, toolbar0.gameRef.imgIcon13);
                 toolbar0.gameRef.drawImageFrame(toolbar0.gameRef.screenWidth / 2 + 30,
                     toolbar0.gameRef.screenHeight - 19 >> 1, 36, 19, 9, toolbar0.gameRef.imgIcon13);
                     
               } else {
                 toolbar0.gameRef.drawImage2(
                     toolbar0.gameRef.backgroundImage, toolbar0.gameRef.screenWidth / 2 + 30
                     - 4,
                     (toolbar0.gameRef.screenHeight - 19 >> 1) + 3, 20);
                 toolbar0.gameRef.drawImageFrame(toolbar0.gameRef.screenWidth / 2
                         - 30 - 36, toolbar0.gameRef.screenHeight - 19 >> 1,
                     36, 19, 8, toolbar0.gameRef.imgIcon13);
                 toolbar0.gameRef.drawImageFrame(toolbar0.gameRef.screenWidth / 2 + 30,
                     toolbar0.gameRef.screenHeight - 19 >> 1, 36, 19, 7, toolbar0.gameRef.imgIcon13);
     
               }
               
               toolbar0.gameRef.drawBottomBar();
               toolbar0.gameRef.drawFooter();
               break;
             case 300:
             case 400:
             case 500:
             case 600:
             case 610:
             case 620:
             case 630:
             case 700:
               // All these sub-states share one panel inset 5 pixels at the sides, starting at y
               // 35 and 70 pixels shorter than the screen.
               toolbar0.drawPanel(5, 35,
                   toolbar0.gameRef.screenWidth - 10,
                   toolbar0.gameRef.screenHeight - 70);
               break;
             case 800:
            
               // Exit-style screen: a black fill, a centred image, a frame 45 pixels from the
               // bottom, and No and Yes images 10 pixels in from the bottom-left and bottom-right
               // corners. Anchor 17 is TOP|HCENTER.
               toolbar0.gameRef.setColor(0x000000);
               toolbar0.gameRef.fillRect(0, 0, toolbar0.gameRef.screenWidth,
                   toolbar0.gameRef.screenHeight);
               toolbar0.gameRef.drawImage2(toolbar0.gameRef.exitImage,
                   (toolbar0.gameRef.screenWidth >> 1),
                   toolbar0.gameRef.screenHeight - toolbar0.gameRef.exitImage.getHeight() >> 1, 17);
               toolbar0.gameRef.drawImage2(toolbar0.gameRef.imgFrame,
                   toolbar0.gameRef.screenWidth >> 1, toolbar0.gameRef.screenHeight - 45, 17);
                  
              
               toolbar0.gameRef.drawImage2(toolbar0.gameRef.imgNo, 10, 
                   toolbar0.gameRef.screenHeight - 30, 20);
               toolbar0.gameRef.drawImage2(toolbar0.gameRef.yesImage, toolbar0.gameRef.screenWidth
                   - 10 - toolbar0.gameRef.yesImage.getWidth(),
                   toolbar0.gameRef.screenHeight - 30, 20);
               break;
             case 900:
              
               // The header image is buttonImages[saveSlot], so saveSlot must be a valid index
               // here. The arrows are positioned around the width of buttonImages[1] and use the
               // same one-frame nudge and reset as sub-state 0.
               toolbar0.gameRef.drawImage2(
                   toolbar0.gameRef.buttonImages[toolbar0.gameRef.saveSlot],
                   toolbar0.gameRef.screenWidth >> 1, 35, 17);
               toolbar0.gameRef.drawLeftButton((toolbar0.gameRef.screenWidth
                       - toolbar0.gameRef.buttonImages[1].getWidth() >> 1)
                   - 10
                   + (toolbar0.gameRef.menuColumns == 1 ? -2 : 0),
                   50 + 1, -1);
               toolbar0.gameRef.menuColumns = 0;
             
               toolbar0.gameRef.drawRightButton((toolbar0.gameRef.screenWidth
                       + toolbar0.gameRef.buttonImages[1].getWidth() >> 1)
                   + 1
                   + (toolbar0.gameRef.menuRows == 1 ? 2 : 0),
                   50 + 1, -1);
               toolbar0.gameRef.menuRows = 0;
              
               
               toolbar0.drawPanel(5, 35 + 5,
                   toolbar0.gameRef.screenWidth - 10,
                   toolbar0.gameRef.screenHeight - 70);
              
               break;
             case 1000:
               // The plain break below exits only the inner switch, so the confirmSave box can
               // still appear. When either image is still null, break screenSwitch draws nothing
               // further this frame.
               if (toolbar0.gameRef.imgExit != null
                   && toolbar0.gameRef.imgFrame != null) {
                 toolbar0.gameRef.setColor(0x000000);
                 toolbar0.gameRef.fillRect(0, 0, toolbar0.gameRef.screenWidth,
                     toolbar0.gameRef.screenHeight);
                 toolbar0.gameRef.drawImage2(toolbar0.gameRef.imgExit,
                     (toolbar0.gameRef.screenWidth >> 1),
                     toolbar0.gameRef.screenHeight - toolbar0.gameRef.imgExit.getHeight() >> 1, 17);
                 break;
               }
               // 图片未就绪时不描画后续内容
               break screenSwitch;
             default:
               break;
           }
           
           // The message box is drawn last, so it covers whichever menu sub-screen was drawn
           // above.
           if (toolbar0.gameRef.confirmSave) {
            
             toolbar0.gameRef.screenRenderer
                 .drawMessageBox(toolbar0.gameRef.dialogLines);

           }
           break;

          // 加载进度画面
          case 200:
            // Loading-progress screen: a black background, the game's loading artwork, then an
            // 8-pixel bar along the bottom edge.
            GameHolder window = hi.game.loadingHolder;
            /** 清除裁剪区 */
            window.gameRef.resetClip(false);
            window.gameRef.setColor(0x000000);
            window.gameRef.fillRect(0, 0, window.gameRef.screenWidth,
                window.gameRef.screenHeight);
            // ================================================
            // 绘制加载进度条
            // ================================================
            window.gameRef.drawLoading();
            // Because the bar spans the full width, barX is 0; it is shifted by one pixel below to
            // inset the fill.
            int barWidth = window.gameRef.screenWidth;
            int barX = window.gameRef.screenWidth - barWidth >> 1;
            int barY = window.gameRef.screenHeight - 8;
            window.gameRef.setColor(0x333333);
            window.gameRef.fillRect(barX, barY, barWidth, 8);
            window.gameRef.setColor(0xffffff);
            // The displayed value chases currentHp. If it trails by more than damageTaken it jumps
            // to currentHp - damageTaken; otherwise it rises by one per frame. For example,
            // currentHp 50, damageTaken 10 and mpCurrent 20 give 40, then 41 through 50 over the
            // next ten frames.
            if (window.gameRef.mpCurrent < window.gameRef.currentHp
                - window.gameRef.damageTaken) {
              window.gameRef.mpCurrent = window.gameRef.currentHp
                  - window.gameRef.damageTaken;
            } else if (window.gameRef.mpCurrent < window.gameRef.currentHp) {
              window.gameRef.mpCurrent++;
            }
            // The fill is proportional to hpMax, which must be non-zero or the division throws.
            // For example, mpCurrent 40, barWidth 240 and hpMax 100 give 96 pixels.
            int fillWidth = window.gameRef.mpCurrent
                * barWidth
                / window.gameRef.hpMax;
            // The fill is inset one pixel and is 6 high, leaving a 1-pixel border of the dark
            // 8-pixel bar.
            barX++;
            barY++;
            window.gameRef.fillRect(barX, barY, fillWidth, 6);
            // 显示百分比
            String percent = window.gameRef.mpCurrent + "%";
            window.gameRef.drawString(percent,
                barX
                    + fillWidth
                    - window.gameRef.font.stringWidth(percent),
                window.gameRef.screenHeight - 6
                    - window.gameRef.fontHeight, 20);
            break;
          // 游戏画面
          case 300:
            
            // In this state, game logic such as view clamping, HUD update and effect updates runs
            // inside paint, so it advances once per repaint rather than on its own timer.
            hi.game.clampView();
            hi.game.hud.update();
            /** 更新效果 */
            hi.game.questData.updateEffects();
            if (hi.game.showingLevelUp) {
              hi.game.battlePainter.drawLevelUp();
            }
            // 根据现在不同的子状态进行描画
            switch (hi.game.dialogId) {
            case 403:
            case 411:

              if (!hi.game.questData.paused) {
                hi.game.petData.tick();
              }
              break;

            case 415:

              hi.game.hud.drawStoryText();
              break;

            default:
              break;

            }
            break;
          case 500:
            // Battle and screen painters are checked for null because these states can be entered
            // before the painter objects exist.
            if ((hi.game.battlePainter) != null) {
              (hi.game.battlePainter).paint();
            }
            break;
          case 600:
            if ((hi.game.screenRenderer) != null) {
              (hi.game.screenRenderer).paint();
            }
            break;
          case 700:
        	  GameHolder sc;
        	  // logoPage 1 draws the logo and game images on black, and only once all four images
        	  // are loaded. Page 2 draws a sequence animation driven by subState.
        	  switch ((sc=hi.game.logoHolder).gameRef.logoPage) {
        	  case 1:
        		  sc.gameRef.resetClip(false);
                  sc.gameRef.setColor(0xff9000); 
                  sc.gameRef.setColor(0x000000);
                  sc.gameRef.fillRect(0, 0, sc.gameRef.screenWidth,
                      sc.gameRef.screenHeight);
                  if ((sc.gameRef.imgLogo != null)
                      && (sc.gameRef.imgGame != null)
                      && (sc.gameRef.imgYes != null)
                      && (sc.gameRef.imgNo != null)) {
                    sc.gameRef.drawImage2(sc.gameRef.imgLogo,
                        (sc.gameRef.screenWidth >> 1), 10, 17);
                   
                    sc.gameRef.drawImage2(sc.gameRef.imgGame,
                        (sc.gameRef.screenWidth >> 1) - 20, 10
                            + sc.gameRef.imgLogo.getHeight() + 20, 20);}
                  
        		  break;
        	  case 2:
        		  if ((sc.gameRef.imgVolume0 != null)
                          && (sc.gameRef.imgVolume4 != null)
                          && (sc.gameRef.imgVolume1 != null)
                          && (sc.gameRef.imgVolume2 != null)
                          && (sc.gameRef.imgVolume3 != null)) {
                        sc.gameRef.drawImage2(sc.gameRef.imgVolume0, 0, 0, 20);

                        // Nothing extra shows below subState 6; above 30 the final image stays. In
                        // between, (subState - 5) % 3 cycles the images: for example, 6 gives 1
                        // (imgVolume2), 7 gives 2 (imgVolume3) and 8 gives 0 (imgVolume1).
                        if (sc.gameRef.subState >= 6) {
                          if (sc.gameRef.subState > 30) {
                            sc.gameRef.drawImage2(
                                sc.gameRef.imgVolume4, 14, 118, 20);

                          } else if ((sc.gameRef.subState - 5) % 3 == 0) {
                            sc.gameRef.drawImage2(
                                sc.gameRef.imgVolume1, 14, 118, 20);

                          } else if ((sc.gameRef.subState - 5) % 3 == 1) {
                            sc.gameRef.drawImage2(
                                sc.gameRef.imgVolume2, 14, 118, 20);

                          } else if ((sc.gameRef.subState - 5) % 3 == 2) {
                            sc.gameRef.drawImage2(
                                sc.gameRef.imgVolume3, 14, 118, 20);

                          }

                        }
                      }break;
        	  default:
        		  break;
        	  }
            break;
          case 800:
        	   hi.game.render();
             
            break;
          // 计费确认与短信发送提示
          case 900:
              // hoverRow selects the purchase step: 0 asks for confirmation, 1 reports which SMS
              // is being sent, and 2 reports the result.
              if (hi.game.hoverRow == 0) {
                // The named item's charge entry is found by looking its name up with indexOfName
                // and using that index into itemInfo.rIndex.
                if (hi.game.menuBack) {
                  String itemName = "神农锄";
                  String prompt = "您是否要"
                      + "购买" + ":" + itemName;
                  hi.game.showChargeConfirm(prompt,
                      hi.game.itemInfo.rIndex[hi.game.indexOfName(
                          itemName)]);

                } else if (hi.game.pendingPurchase) {
                  // This prompt passes expDivisor as the charge argument instead of an rIndex
                  // entry.
                  hi.game.showChargeConfirm("使用“杀”技能，瞬间即可秒杀BOSS", hi.game.expDivisor);
                } else {
                  String prompt = "您是否要购买:"
                      + hi.game.itemInfo.names[hi.game.hoverCol].toString();
                  
                  // When canClaim is false and currentIdx is 0 or 1, the prompt is replaced by one
                  // that shows the current multiplier and that value shifted left by two; for
                  // example, difficulty 2 becomes 8.
                  if (!hi.game.canClaim) {
                    if (hi.game.currentIdx == 1) {
                      prompt = "您是否要购买：4倍经验?当前经验倍数为" + hi.game.difficulty + ",购买后经验倍数为" + (hi.game.difficulty << 2) + "";
                    } else if (hi.game.currentIdx == 0) {
                      prompt = "您是否要购买：作弊大礼包?当前经验倍数为" + hi.game.difficulty + ",购买后经验倍数为" + (hi.game.difficulty << 2) + "";
                    }
                  }
                  hi.game.showChargeConfirm(prompt,
                      hi.game.itemInfo.rIndex[hi.game.hoverCol]);
                }
              } else if (hi.game.hoverRow == 1) {
                // rewardKind is zero-based, so adding 1 shows the number of the message in
                // progress out of maxSteps.
                hi.game.showDialog(
                    "请稍候，正在发送第" + (hi.game.rewardKind + 1)
                        + "条短信，共需发送" + hi.game.maxSteps + "条。",
                    false);
              } else if (hi.game.hoverRow == 2) {
                String verb = "发送";
                if (hi.game.needRedraw) {
                  verb = "付费";
                }
                // Once rewardKind reaches maxSteps, the total shown is maxSteps * expDivisor; for
                // example, 3 messages at 2 give 6. needRedraw swaps the verb used in the text.
                if (hi.game.rewardKind == hi.game.maxSteps) {
                  /** 显示回复讯息 */
                  hi.game.showDialog(
                      verb + "成功，已" + verb
                          + (hi.game.maxSteps * hi.game.expDivisor) + "元。",
                      false);
                } else {
                  String hint = "请按左软键继续。";
                  // stageType 12 gets a tap-style hint in place of the soft-key wording.
                  if (hi.game.stageType == 12) {
                      hint = "请点击“确认”继续。";
                    }
                  hi.game.showMessage(
                      "短信发送成功" + hi.game.rewardKind + "条，"
                          + "还需发送"
                          + (hi.game.maxSteps - hi.game.rewardKind) + "条。"
                          + "资费" + hi.game.expDivisor
                          + "元/条(不含通信费)。" + hint);

                }
           
              }
            
            break;

          default:
            break;

        }

        // 暂停提示框
        if (hi.game.confirmed) {
          // The pause box is drawn over whatever screenState produced. Stage types 12, 9 and 4 get
          // a hint about tapping the bottom-right corner instead of the right soft key.
          String pauseTitle = "暂停";
          String pauseHint = "请按右软键继续";
          if (hi.game.stageType == 12
              || hi.game.stageType == 9
              || hi.game.stageType == 4) {
            pauseHint = "点击右下角返回";
          }
          int textWidth, boxHeight, textX, textY;
          textWidth = hi.game.font.stringWidth(pauseHint);
          // The box holds two text lines and is centred with 10 pixels of padding; for example, a
          // 16-pixel font gives boxHeight 32 and a 52-pixel-tall panel.
          boxHeight = hi.game.fontHeight << 1;
          textX = hi.game.screenWidth - textWidth >> 1;
          textY = hi.game.screenHeight - boxHeight >> 1;
          hi.game.drawPanelWithBorder(textX - 10,
              textY - 10, textWidth + 20, boxHeight + 20,
              8544828, 12889224, 2430743, false, 2,
              2);
          hi.game.drawOutlinedText(
              pauseTitle, hi.game.screenWidth - hi.game.font.stringWidth(pauseTitle) >> 1, textY, 0, 0xcccccc);
          hi.game.drawOutlinedText(pauseHint, textX, textY + hi.game.fontHeight, 0, 0xcccccc);
        }

        // This counter advances once per painted frame and wraps to 0 after passing 999999, so it
        // stays well within int range.
        hi.game.scrollOffset++;
        if (hi.game.scrollOffset > 999999) {
          hi.game.scrollOffset = 0;
        }
        hi.game.painting = false;

      }
    }
    }

  // ==================================================
  // 游戏循环体
  // ==================================================
  public final void run() {
    // 指定游戏画板
    game = new GameScreen(this);
    // 获取该画板的描画类
    GameView = new HandlerInstaller(this, game);

    // run() must create GameView before the first repaint, because paint() draws nothing while
    // GameView is null.
    GameView.game = game;
    // 设置显示
    display.setCurrent(this);
    // Forces an immediate frame before the key handler and loop thread exist; input callbacks
    // still return early at this point because keyHandler is null.
    repaint();
    this.serviceRepaints();

    // 设置按键响应类
    keyHandler = new FlagSet(game);
    // 创建游戏循环线程
    gameLoop = new GameLoop(this, game, keyHandler);

    // 启动线程
    gameLoop.start();

    // Each pass checks the screen size, repaints if the game asked for it, and sleeps 100 ms;
    // clearing running ends the loop and exits the MIDlet.
    while (running) {
      // 暂停或尚未载入时等待
      while (game.confirmed || game.screenState == 0) {
        // While paused or in screenState 0, the loop only sleeps in 1 ms steps, so no resize check
        // or repaint from this loop happens until both conditions clear.
        midlet.DelayGameCanvas(1L);
      }
      // 取得当前手机屏幕的宽度和高度
      int width = ((Canvas) this).getWidth();
      int height = ((Canvas) this).getHeight();

      // A change in canvas size, for example after a rotation, is copied into the game and
      // followed by initLayout so positions are recomputed before the next repaint.
      if (width != game.screenWidth
          || height != game.screenHeight) {
        game.screenWidth = width;
        game.screenHeight = height;
        game.initLayout();
      }
      // 需要刷新屏幕，执行刷新屏幕方法
      if (game.dirty2) {
        // Only frames the game marks dirty are drawn. serviceRepaints blocks until paint returns,
        // so the loop never runs ahead of the frame it requested.
        repaint();
        this.serviceRepaints();
      }
      // 休眠一会
      interval = 100;
      midlet.DelayGameCanvas(interval);
    }
    // 循环结束，退出
    midlet.Exit();
  }

  // ==================================================
  // 按键事件
  // ==================================================
  /*
   * 按下或松开按键时设置对应的按键标志
   * 方向键通过 getGameAction 取得系统标准的键映射，以便在不同手机上统一处理
   */

  public final void pointerPressed(int x, int y) {
	  // Taps in the bottom 50-pixel strip act as soft keys: within 50 pixels of the left edge they
	  // set flag 12, and within 50 of the right edge flag 13. On a 320-high screen that means y
	  // greater than 270. Other taps only set keyDown.
	  if (keyHandler == null) return;
	  keyHandler.gameRef.keyDown=true;
	  
	    if (y > keyHandler.gameRef.screenHeight - 50) {
	      if (x < 50) {
	    	  keyHandler.gameRef.unlockedFlags[12] = true;
	    	  keyHandler.gameRef.seenFlags[12] = true;
	    	  return;
	      }
	      if (x > keyHandler.gameRef.screenWidth - 50) {
	    	  keyHandler.gameRef.unlockedFlags[13] = true;
	    	  keyHandler.gameRef.seenFlags[13] = true;
	      }
	    }
  }

  /**
   * Each recognised press sets both unlockedFlags[n] and seenFlags[n]. Soft keys map to 12 and 13,
   * digits to 0-9, star to 10, pound to 11, and UP, DOWN, LEFT, RIGHT and FIRE to 14, 15, 16, 17
   * and 18. A single key can match more than one of the switches below.
   */
  public final void keyPressed(int keyCode) {
	  if (keyHandler == null) return;
	  keyHandler.gameRef.keyDown=true;
	  int i = 0;
	    // keyStepA and keyStepB hold the left and right soft-key codes used on press, whatever the
	    // stage type.
	    if (keyCode == GameScreen.keyStepA) {
	      i = 1;
	    } else if (keyCode == GameScreen.keyStepB) {
	      i = 2;
	    }
	    // 左软键	    
	    if (i == 1) {
	    	keyHandler.gameRef.unlockedFlags[12] = true;
	    	keyHandler.gameRef.seenFlags[12] = true;
	    }
	    // 右软键
	    else if (i == 2) {
	    	keyHandler.gameRef.unlockedFlags[13] = true;
	    	keyHandler.gameRef.seenFlags[13] = true;
	    }
	    
	    // 全键盘设备的按键映射
	    if (keyHandler.gameRef.stageType == 4) {
	        // For stageType 4, letter pairs reuse the digit flag numbers, and some also set a
	        // direction flag; for example, 'b' or 'v' sets both 15 (DOWN) and 8. Codes -4 and -3
	        // map to the pound and star flags 11 and 10.
	        switch (keyCode) {
	        case -4:
	        	keyHandler.gameRef.unlockedFlags[11] = true;
	        	keyHandler.gameRef.seenFlags[11] = true;
	          break;
	        case -3:
	        	keyHandler.gameRef.unlockedFlags[10] = true;
	        	keyHandler.gameRef.seenFlags[10] = true;
	          break;
	        case ' ':
	        	keyHandler.gameRef.unlockedFlags[0] = true;
	        	keyHandler.gameRef.seenFlags[0] = true;
	          break;
	        case 'b':
	        case 'v':
	        	keyHandler.gameRef.unlockedFlags[15] = true;
	        	keyHandler.gameRef.seenFlags[15] = true;
	        	keyHandler.gameRef.unlockedFlags[8] = true;
	        	keyHandler.gameRef.seenFlags[8] = true;
	          break;
	        case 'c':
	        case 'x':
	        	keyHandler.gameRef.unlockedFlags[7] = true;
	        	keyHandler.gameRef.seenFlags[7] = true;
	          break;
	        case 'd':
	        case 'f':
	        	keyHandler.gameRef.unlockedFlags[16] = true;
	        	keyHandler.gameRef.seenFlags[16] = true;
	        	keyHandler.gameRef.unlockedFlags[4] = true;
	        	keyHandler.gameRef.seenFlags[4] = true;
	          break;
	        case 'e':
	        case 'r':
	        	keyHandler.gameRef.unlockedFlags[1] = true;
	        	keyHandler.gameRef.seenFlags[1] = true;
	          break;
	        case 'g':
	        case 'h':
	        	keyHandler.gameRef.unlockedFlags[18] = true;
	        	keyHandler.gameRef.seenFlags[18] = true;
	        	keyHandler.gameRef.unlockedFlags[5] = true;
	        	keyHandler.gameRef.seenFlags[5] = true;
	          break;
	        case 'i':
	        case 'u':
	        	keyHandler.gameRef.unlockedFlags[3] = true;
	        	keyHandler.gameRef.seenFlags[3] = true;
	          break;
	        case 'j':
	        case 'k':
	        	keyHandler.gameRef.unlockedFlags[17] = true;
	        	keyHandler.gameRef.seenFlags[17] = true;
	        	keyHandler.gameRef.unlockedFlags[6] = true;
	        	keyHandler.gameRef.seenFlags[6] = true;
	          break;
	        case 'm':
	        case 'n':
	        	keyHandler.gameRef.unlockedFlags[9] = true;
	        	keyHandler.gameRef.seenFlags[9] = true;
	          break;
	        case 't':
	        case 'y':
	        	keyHandler.gameRef.unlockedFlags[14] = true;
	        	keyHandler.gameRef.seenFlags[14] = true;
	        	keyHandler.gameRef.unlockedFlags[2] = true;
	        	keyHandler.gameRef.seenFlags[2] = true;
	          break;
	        default:
	          break;
	        }
	      }
	    
	    
	    // 特定按键响应
	    // 按数字键
	    switch (keyCode) {
	    // Digit, star and pound codes are handled for every stage type, after any stageType 4
	    // mapping above.
	    case Canvas.KEY_POUND: // #号
	    	keyHandler.gameRef.unlockedFlags[11] = true;
	    	keyHandler.gameRef.seenFlags[11] = true;
	      break;
	    case Canvas.KEY_STAR: // *号
	    	keyHandler.gameRef.unlockedFlags[10] = true;
	    	keyHandler.gameRef.seenFlags[10] = true;
	      break;

	    case Canvas.KEY_NUM0:
	    	keyHandler.gameRef.unlockedFlags[0] = true;
	    	keyHandler.gameRef.seenFlags[0] = true;
	      break;
	    case Canvas.KEY_NUM1:
	    	keyHandler.gameRef.unlockedFlags[1] = true;
	    	keyHandler.gameRef.seenFlags[1] = true;
	      break;
	    case Canvas.KEY_NUM2:
	    	keyHandler.gameRef.unlockedFlags[2] = true;
	    	keyHandler.gameRef.seenFlags[2] = true;
	      break;
	    case Canvas.KEY_NUM3:
	    	keyHandler.gameRef.unlockedFlags[3] = true;
	    	keyHandler.gameRef.seenFlags[3] = true;
	      break;
	    case Canvas.KEY_NUM4:
	    	keyHandler.gameRef.unlockedFlags[4] = true;
	    	keyHandler.gameRef. seenFlags[4] = true;
	      break;
	    case Canvas.KEY_NUM5:
	    	keyHandler.gameRef.unlockedFlags[5] = true;
	    	keyHandler.gameRef.seenFlags[5] = true;
	      break;
	    case Canvas.KEY_NUM6:
	    	keyHandler.gameRef.unlockedFlags[6] = true;
	    	keyHandler.gameRef.seenFlags[6] = true;
	      break;
	    case Canvas.KEY_NUM7:
	    	keyHandler.gameRef.unlockedFlags[7] = true;
	    	keyHandler.gameRef.seenFlags[7] = true;
	      break;
	    case Canvas.KEY_NUM8:
	    	keyHandler.gameRef.unlockedFlags[8] = true;
		    keyHandler.gameRef.seenFlags[8] = true;
	      break;
	    case Canvas.KEY_NUM9:
	    	keyHandler.gameRef.unlockedFlags[9] = true;
	    	keyHandler.gameRef.seenFlags[9] = true;
	      break;
	    }

	    // 方向键与确认键
	    switch (getGameAction(keyCode)) {
	    // getGameAction is applied to every key code. The direction cases return straight away and
	    // FIRE breaks, which also ends the method.
	    case Canvas.UP:
	    	keyHandler.gameRef.unlockedFlags[14] = true;
	    	keyHandler.gameRef.seenFlags[14] = true;
	      return;
	    case Canvas.LEFT:
	    	keyHandler.gameRef.unlockedFlags[16] = true;
	    	keyHandler.gameRef.seenFlags[16] = true;
	      return;
	    case Canvas.RIGHT:
	    	keyHandler.gameRef.unlockedFlags[17] = true;
	    	keyHandler.gameRef.seenFlags[17] = true;
	      return;
	    case Canvas.DOWN:
	    	keyHandler.gameRef.unlockedFlags[15] = true;
	    	keyHandler.gameRef.seenFlags[15] = true;
	      return;
	    case Canvas.FIRE:
	    	keyHandler.gameRef.unlockedFlags[18] = true;
	    	keyHandler.gameRef.seenFlags[18] = true;
	      break;
	    default:
	      break;
	    }
  }

  /**
   * Release clears keyDown and unlockedFlags for the matching keys. It clears seenFlags only for
   * digits, star and pound, so for soft keys, letters and directions seenFlags stays true until
   * clearAllFlags runs.
   */
  public final void keyReleased(int keyCode) {
	  if (keyHandler == null) return;
	  keyHandler.gameRef.keyDown=false;
	  int i = 0;
	    // Release codes for the soft keys depend on the stage type. Types 2, 3 and 10 match
	    // keyStepC and keyStepD, type 4 accepts -6, 'q' or 'w' as left and -7, 'o' or 'p' as
	    // right, and all others use keyStepA and keyStepB. keyPressed always matches A and B, so
	    // on stages 2, 3 and 10 flag 12 or 13 is cleared only by a key matching C or D.
	    if (keyHandler.gameRef.stageType == 2
	        || keyHandler.gameRef.stageType == 3
	        || keyHandler.gameRef.stageType == 10) {
	      if (keyCode == GameScreen.keyStepC) {
	        i = 1;
	        // 右软键
	      } else if (keyCode == GameScreen.keyStepD) {
	        i = 2;
	      }
	    } else if (keyHandler.gameRef.stageType == 4) {
	      if (keyCode == -6 || keyCode == 'q' || keyCode == 'w') {
	        i = 1;
	        // 右软键
	      } else if (keyCode == -7 || keyCode == 'o' || keyCode == 'p') {
	        i = 2;
	      }
	    } else {
	      if (keyCode == GameScreen.keyStepA) {
	        i = 1;
	      } else if (keyCode == GameScreen.keyStepB) {
	        i = 2;
	      }
	    }
	    // 左软键
	    if (i == 1) {
	    	keyHandler.gameRef.unlockedFlags[12] = false;
	    
	    }
	    // 右软键
	    else if (i == 2) {
	    	keyHandler.gameRef.unlockedFlags[13] = false;
	    }
	    
	    
	    // 全键盘设备的按键映射
	    if (keyHandler.gameRef.stageType == 4) {
	    	
	    	 // Mirrors the stageType 4 press mapping but clears only unlockedFlags.
	    	 switch (keyCode) {
	    	 case -4:
		        	keyHandler.gameRef.unlockedFlags[11] = false;
		          break;
		        case -3:
		        	keyHandler.gameRef.unlockedFlags[10] = false;
		          break;
	    	 case ' ':
		        	keyHandler.gameRef.unlockedFlags[0] = false;
		          break;
	        case 'b':
	        case 'v':
	        	keyHandler.gameRef.unlockedFlags[15] = false;
	        	keyHandler.gameRef.unlockedFlags[8] = false;
	          break;
	        case 'c':
	        case 'x':
	        	keyHandler.gameRef.unlockedFlags[7] = false;
	          break;
	        case 'd':
	        case 'f':
	        	keyHandler.gameRef.unlockedFlags[16] = false;
	        	keyHandler.gameRef.unlockedFlags[4] = false;
	          break;
	        case 'e':
	        case 'r':
	        	keyHandler.gameRef.unlockedFlags[1] = false;
	          break;
	        case 'g':
	        case 'h':
	        	keyHandler.gameRef.unlockedFlags[18] = false;
	        	keyHandler.gameRef.unlockedFlags[5] = false;
	          break;
	        case 'i':
	        case 'u':
	        	keyHandler.gameRef.unlockedFlags[3] = false;
	          break;
	        case 'j':
	        case 'k':
	        	keyHandler.gameRef.unlockedFlags[17] = false;
	        	keyHandler.gameRef.unlockedFlags[6] = false;
	          break;
	        case 'm':
	        case 'n':
	        	keyHandler.gameRef.unlockedFlags[9] = false;
	          break;
	        case 't':
	        case 'y':
	        	keyHandler.gameRef.unlockedFlags[14] = false;
	        	keyHandler.gameRef.unlockedFlags[2] = false;
	          break;
	        default:
	          break;
	        }
	      }
	   
	    
	    
	    // Digit, star and pound releases clear both arrays.
	    switch (keyCode) {
	    case Canvas.KEY_POUND: // #号
	    	keyHandler.gameRef.unlockedFlags[11] = false;
        	keyHandler.gameRef.seenFlags[11] = false;
	      break;
	    case Canvas.KEY_STAR: // *号
	    	keyHandler.gameRef.unlockedFlags[10] = false;
        	keyHandler.gameRef.seenFlags[10] = false;
	      break;

	    case Canvas.KEY_NUM0:
	    	keyHandler.gameRef.unlockedFlags[0] = false;
        	keyHandler.gameRef.seenFlags[0] = false;
	      break;
	    case Canvas.KEY_NUM1:
	    	keyHandler.gameRef.unlockedFlags[1] =false;
        	keyHandler.gameRef.seenFlags[1] = false;
	      break;
	    case Canvas.KEY_NUM2:
	    	keyHandler.gameRef.unlockedFlags[2] = false;
        	keyHandler.gameRef.seenFlags[2] = false;
	      break;
	    case Canvas.KEY_NUM3:
	    	keyHandler.gameRef.unlockedFlags[3] = false;
        	keyHandler.gameRef.seenFlags[3] = false;
	      break;
	    case Canvas.KEY_NUM4:
	    	keyHandler.gameRef.unlockedFlags[4] = false;
        	keyHandler.gameRef.seenFlags[4] = false;
	      break;
	    case Canvas.KEY_NUM5:
	    	keyHandler.gameRef.unlockedFlags[5] =false;
        	keyHandler.gameRef.seenFlags[5] = false;
	      break;
	    case Canvas.KEY_NUM6:
	    	keyHandler.gameRef.unlockedFlags[6] = false;
        	keyHandler.gameRef.seenFlags[6] = false;
	      break;
	    case Canvas.KEY_NUM7:
	    	keyHandler.gameRef.unlockedFlags[7] = false;
        	keyHandler.gameRef.seenFlags[7] = false;
	      break;
	    case Canvas.KEY_NUM8:
	    	keyHandler.gameRef.unlockedFlags[8] = false;
	    	keyHandler.gameRef.seenFlags[8] = false;
	      break;
	    case Canvas.KEY_NUM9:
	    	keyHandler.gameRef.unlockedFlags[9] = false;
        	keyHandler.gameRef.seenFlags[9] = false;
	      break;
	    }

	    // 方向键与确认键
	    switch (getGameAction(keyCode)) {
	    // Direction and FIRE releases clear only unlockedFlags, matching the pattern used for the
	    // soft keys.
	    case Canvas.UP:
	    	keyHandler.gameRef.unlockedFlags[14] = false;
	      return;
	    case Canvas.LEFT:
	    	keyHandler.gameRef.unlockedFlags[16] = false;
	      return;
	    case Canvas.RIGHT:
	    	keyHandler.gameRef.unlockedFlags[17] = false;
	      return;
	    case Canvas.DOWN:
	    	keyHandler.gameRef.unlockedFlags[15] = false;
	      return;
	    case Canvas.FIRE:
	    	keyHandler.gameRef.unlockedFlags[18] = false;
	      break;
	    default:
	      break;
	    }
  }

  /**
   * Called when the canvas becomes visible: it drops stale key state, unpauses the game, and for
   * screenState 300 switches to state 600 with gridCellW 1, unless featureFlags[9] is set or quest
   * data is paused.
   */
  public final void showNotify() {
    // 清除按键事件
	  if (keyHandler != null) {
		  keyHandler.clearAllFlags();
	  }
    // 取消暂停
	  if (game != null) {
		  game.confirmed = false;
    }
    
    if (game != null) {

      if (game.screenState == 500) {
        if (game.countdown != 1 && game.countdown == 14) {
        }

        // 游戏中恢复

      } else if (game.screenState == 300) {
        if (!game.featureFlags[9] && !game.questData.paused) {
          game.screenState = 600;
          game.gridCellW = 1;
        }
      }

    }
    // 描画
    repaint();
    // serviceRepaints is only called when the canvas is actually shown, so the method does not
    // wait on a frame that will not be painted.
    if (isShown()) this.serviceRepaints();
  }

  /**
   * Called when the canvas is hidden: it clears all key flags so no key stays held, and sets
   * confirmed, which both holds run() in its 1 ms wait and makes paint() draw the pause box.
   */
  public final void hideNotify() {
    // 清除按键事件
    if (keyHandler != null) {
    	keyHandler.clearAllFlags();
    }
    // 进入暂停
    if (game != null) {
      game.confirmed = true;
    }
    // 描画
    repaint();
    // Requests and flushes a frame straight away, so the pause box is already drawn when the
    // canvas is shown again.
    this.serviceRepaints();
  }

}
