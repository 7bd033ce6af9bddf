/*
 * Runs the in-game screen: a rhythm round in one of three playable modes (30, 32 and 35), plus an
 * in-game menu (scene 12) and an exit prompt (scene 46). requestScene only records nextScene.
 * enterScene then runs the matching enter routine and adopts it, and update, paint and the key
 * handlers dispatch on scene and, inside scene 41, on the play mode. In modes 30 and 35 a beat
 * counter taken from the wall clock reads the beats array and spawns notes into fixed slot arrays,
 * and each tick recomputes every note's position from its spawn time; mode 32 instead scrolls a
 * grid of tracks rows under a sweeping cursor. All play timing is kept as absolute timestamps, so
 * pausing records pauseTime and resume shifts those timestamps forward. Hits feed score, streak,
 * energy and the canvas's shared effect slots, and a finished round hands state 42 to GameCanvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Several fields are static (scene, nextScene, paused, holding, centerX, centerY), so their values
 * are shared by every instance rather than belonging to one screen.
 */
public final class GameScreen {
    public GameCanvas canvas;
    /**
     * Requested scene id; it takes effect only when enterScene runs.
     */
    public static int nextScene;
    /**
     * Scene currently running. enterScene adopts nextScene only after its enter routine finishes,
     * and it does nothing while the two ids match. Setting scene to -1 therefore forces the next
     * request to run its enter routine, even for the same id.
     */
    public static int scene;
    /**
     * Set by pauseGame and tested by tickScene. Within this class only initScene clears it, so
     * play stays frozen until scene 41 is entered again.
     */
    private static boolean paused = false;
    /**
     * Play mode copied from canvas.modeId in initScene. 30 is the three-lane mode, 32 the
     * scrolling grid and 35 the tap-to-centre mode; 31, 33 and 34 reach cases here that do
     * nothing.
     */
    public byte mode;
    public Image[] backgrounds;
    public Image[] sprites;
    public Image[] tiles;
    /**
     * Frame counter that advances only while play is running, and wraps to 0 above 65534. It
     * drives the READY/GO timing and animation frames.
     */
    private int sceneTick;
    /**
     * Frame counter reset by every scene change and by choosing restart. It schedules updateMenu's
     * loading steps, the bonus flash and the finish banner.
     */
    private int modeTick;
    private int menuCount;
    public int score;
    private int beatIndex;
    private int noteWidth;
    private int noteHeight;
    private int laneWidth;
    private int laneHeight;
    private boolean restartChosen;
    private boolean showGo;
    private boolean finishing;
    private Random random;
    /**
     * Point values by index: [2] for a lane or tap perfect, [1] for a lane or tap nice and a track
     * perfect, [0] for a track nice, and [3] per tick while a lane-mode hold is kept. Half of [0]
     * (10) is the empty-press penalty and the per-tick track-hold reward.
     */
    private int[] bonusPoints = new int[]{
            20, 50, 100, 5
    };
    /**
     * Milliseconds per beat for each song index. Beat counters, hold durations and the track
     * scroll period all divide or multiply by it.
     */
    private static int[] speedTable = new int[]{
            250, 234, 125, 250, 200, 166
    };
    /**
     * Beat chart, one byte per beat. 0 is silence, 1..4 spawn a tap note and 5 or more a hold.
     * Spawning a hold zeroes the equal bytes that follow it, so the array is used up as it plays;
     * updateMenu reloads it from the ini before a restart.
     */
    public byte[] beats;
    private int noteTravel;
    /**
     * Round origin on the wall clock; the beat and track counters are derived from now minus this.
     * setupTap sets it for mode 35, and for modes 30 and 32 it keeps whatever resetStartTime last
     * stored.
     */
    public long startTime;
    public long pauseTime;
    private boolean beatFlip;
    /**
     * Target line y: lane notes climb to it and are judged against it, and in track mode it is the
     * top of the grid.
     */
    private int laneY;
    /**
     * Milliseconds a note needs to cover noteTravel: 3500 in lane mode and 3000 in tap mode. In
     * track mode it is instead the time one column takes to scroll past.
     */
    private int period;
    /**
     * Beats per lane-mode period, for example 3500 / 250 = 14 at song 0. updateRound uses it to
     * scale how far past the line an ungrabbed hold may rise before it is missed.
     */
    private int beatInterval;
    /**
     * Spawn timestamp for each note slot. It shares indices with notes, and a note's current
     * position is computed from it.
     */
    private long[] spawnTimes;
    /**
     * True while a hold is kept down, with heldIndex naming the note slot (modes 30 and 35) or the
     * track row (mode 32). Every code path that ends a hold clears it and resets heldIndex to 0.
     */
    public static boolean holding;
    /**
     * Frame countdown for the shake drawn in lane and tap modes. The key handlers store the judge
     * result directly (0 on a hit, 5 on an empty press). releaseHold sets 5 and handleTapRelease
     * sets 4 on an early release.
     */
    private byte hitFlash;
    /**
     * Lane held down, counted from 1 so that 0 means none. drawPlayArea draws that lane's sprite
     * with the pressed offset.
     */
    private byte pressedLane;
    private byte heldLane;
    private int heldIndex;
    private long holdStart;
    /**
     * Fever gauge. addEnergy fills it toward 100, key 10 starts the bonus once it reaches 100, and
     * updateBonusTimer then drains it over the bonus time.
     */
    private int energy;
    /**
     * Target point of tap mode: every tap note converges on (centerX, centerY), and judgeTap
     * measures distance from it.
     */
    public static int centerX = 109;
    public static int centerY = 121;
    /**
     * setupTap adds 20 to this, giving a tap-mode noteTravel of 104 pixels between spawn and
     * centre.
     */
    private int baseSpeed = 84;
    /**
     * Note slots, each null or an int[8]: [0] lane 0..2, [1] kind from the beat byte, [2]/[3]
     * spawn x/y, [4]/[5] current x/y ([4] only in tap mode), [6] hold length and [7] set to 1 once
     * a hold is grabbed. setupRound allocates 16 slots and setupTap 15.
     */
    private int[][] notes;
    /**
     * Track mode only: whole beats since startTime, which is also the index of the tracks row the
     * cursor is crossing.
     */
    private int elapsed;
    /**
     * Time the bonus started, or 0 when none is running. resume moves it forward by the pause
     * length so the 15000 ms bonus window excludes paused time.
     */
    private long bonusTimer;
    private boolean bonusActive;
    private static int bonusDuration = 15000;
    /**
     * Round statistics, all public. resetRound zeroes them, except that beatsPlayed survives in
     * track mode.
     */
    public int combo;
    public int beatsPlayed;
    public int niceHits;
    public int perfectHits;
    public int misses;
    public int bonusCount;
    /**
     * Current run of successful results. Every miss or empty press sets it to 0, and addCombo
     * raises it along with maxStreak.
     */
    private int streak;
    public int maxStreak;
    /**
     * Difficulty filter: a beat byte plays only when byte % 4 <= difficulty + 1. With difficulty
     * 0, bytes 1 and 5 (remainder 1) play, while 2, 3, 6 and 7 are skipped.
     */
    public int difficulty;
    /**
     * Combo banner state. addGirlAct starts it at actTimer 0 with a type, updateActs counts to 50
     * and then hides it, and drawGirl draws only in the middle of that span.
     */
    private boolean actShowing;
    private int actTimer;
    private byte actType;
    private int idleCount;
    private int menuY;
    public int itemSpacing;
    /**
     * Sprite row per lane for lane-mode note heads and hold trails: lane 0 uses row 1, lane 1 row
     * 0 and lane 2 row 2.
     */
    private byte[] laneOffsets;
    private int startOffset;
    private int[] songLeads;
    /**
     * Track grid shape: row r of tracks sits in column r / 8 at position r % 8, and columns are 49
     * pixels apart.
     */
    private static byte columns = 8;
    private static byte columnWidth = 49;
    /**
     * Track scroll state, recomputed each tick by updateTracks. trackX is the x of the scrolled
     * current column, distance the total scroll in pixels and scrollDelta the scroll since the
     * previous tick.
     */
    private int trackX;
    private int distance;
    private int scrollDelta;
    /**
     * Track cursor y as it sweeps down the focused column, from laneY - 4 through 160 pixels per
     * period.
     */
    private int cursorY;
    /**
     * Track rows indexed by beat: [0] sprite column, [1] kind (0 empty, 5 or more a hold), [2]
     * hold length in rows, [3] state (0 pending, 1 finished and hidden, 2 being held, 3 nice, 4
     * perfect) and [4] frames left before a judged row turns finished.
     */
    public byte[][] tracks;
    /**
     * Used two ways. In lane and tap modes it is the effect slot that startEffect last gave focus
     * to (-1 after releaseHold); in track mode updateTracks overwrites it each tick with the index
     * of the scrolled column.
     */
    private int focusIndex;
    private int slotSize;
    private int slotHeight;
    private int noteSliceWidth;
    private int noteInset;
    public int drawX;
    public int drawY;
    public int drawRowY;
    /**
     * Position and text of the judgement label that drawGame draws while an effect 87..89 is live.
     * drawGame clears the label when such an effect ends.
     */
    private int lastHitX;
    private int lastHitY;
    private String hitLabel;

    /**
     * Starts with scene -1 and requests 41, so the first enterScene call always runs initScene.
     */
    public GameScreen(GameCanvas canvas) {
        this.itemSpacing = 20;
        this.laneOffsets = new byte[]{
                1, 0, 2
        };
        // Per-song clock lead in milliseconds for lane mode; updateRound adds it before dividing
        // into beats.
        this.songLeads = new int[]{
                3300, 3400, 3300, 3300, 3450, 3400
        };
        this.slotSize = 28;
        this.slotHeight = 20;
        this.noteSliceWidth = 9;
        // Centres the 9-pixel hold slice in a 28-pixel cell: (28 - 9 + 1) >> 1 = 10.
        this.noteInset = this.slotSize - this.noteSliceWidth + 1 >> 1;
        this.canvas = canvas;
        this.random = new Random();
        scene = -1;
        requestScene(41);
    }

    /**
     * Frees the screen's images and the effect bank, then stops and closes the shared sound
     * player. stop is called only when volume is above zero, but close and the null assignment
     * happen whenever a player exists. System.gc follows so the dropped images can be reclaimed.
     */
    public final void release() {
        System.out.println("game close =====");
        this.backgrounds = null;
        this.tiles = null;
        this.sprites = null;
        this.canvas.panelImage = null;
        if (this.canvas.effectBank != null) {
            this.canvas.effectBank.release();
            this.canvas.effectBank = null;
        }

        this.canvas.musicArgs[0] = 1;
        if (GameCanvas.soundPlayer != null) {
            if (this.canvas.volume > 0) {
                GameCanvas.soundPlayer.stop();
            }

            GameCanvas.soundPlayer.close();
            GameCanvas.soundPlayer = null;
        }

        System.gc();
    }

    /**
     * Only records the id; nothing changes until enterScene runs.
     */
    public static void requestScene(int sceneId) {
        nextScene = sceneId;
    }

    /**
     * Runs the enter routine for nextScene once and then makes it current. Ids other than 12, 41
     * and 46 are adopted with no setup. modeTick is reset first, so each scene's tick-timed steps
     * count from 0.
     */
    public final void enterScene() {
        if (nextScene == scene) {
            return;
        }
        this.modeTick = 0;
        switch (nextScene) {
            case 12:
                this.enterMenu();
                break;
            case 41:
                this.initScene();
                break;
            case 46:
                this.enterExitPrompt();
                break;
            default:
                break;
        }

        scene = nextScene;
    }

    /**
     * Scene 12 runs its loading steps and scene 41 runs play; the exit prompt (46) has no per-tick
     * work, although modeTick still advances.
     */
    public final void update() {
        ++this.modeTick;
        if (this.modeTick > 65534) {
            this.modeTick = 0;
        }

        switch (scene) {
            case 12:
                this.updateMenu();
                break;
            case 41:
                this.tickScene();
                return;
            default:
                break;
        }

    }

    /**
     * Scenes 12 and 46 share the backdrop; scene 41 draws its own background inside the mode's
     * draw method.
     */
    public final void paint(Graphics graphics) {
        switch (scene) {
            case 12:
            case 46:
                graphics.drawImage(this.backgrounds[0], 0, 0, 0);
                if (scene == 12) {
                    this.drawMenu(graphics);
                    return;
                }

                if (scene == 46) {
                    this.drawExitPrompt(graphics);
                }
                break;
            case 41:
                this.drawGame(graphics);
                return;
            default:
                break;
        }

    }

    public final void paintBackdrop(Graphics graphics) {
        graphics.drawImage(this.backgrounds[0], 0, 0, 0);
    }

    /**
     * In scene 41 the key goes to the current mode's handler first. Key 10 and key 7 are checked
     * afterwards, so a note press is judged before any bonus start or menu request.
     */
    public final void handleKey(int keyCode) {
        switch (scene) {
            case 12:
                this.handleMenuKey(keyCode);
                return;
            case 41:
                switch (mode) {
                    case 30:
                        this.handleLaneDown(keyCode);
                        break;
                    case 32:
                        this.handleFireKey(keyCode);
                        break;
                    case 35:
                        this.handleTapLane(keyCode);
                        break;
                    default:
                        break;
                }
                // Starting the bonus restarts bonusTimer at now. From then on updateBonusTimer
                // drains energy, and addEnergy adds nothing while bonusActive is true.
                if (keyCode == 10 && energy >= 100) {
                    this.bonusTimer = System.currentTimeMillis();
                    this.bonusActive = true;
                }

                if (keyCode == 7) {
                    requestScene(12);
                    return;
                }
                break;
            case 46:
                this.handleExitKey(keyCode);
                break;
            default:
                break;
        }

    }

    /**
     * Releases are routed by canvas.modeId. Only modes 30, 32 and 35 have release handlers, and
     * each of them ends a hold.
     */
    public final void handleKeyRelease(int keyCode) {
        switch (scene) {
            case 41:
                switch (this.canvas.modeId) {
                    case 30:
                        this.handleLaneUp(keyCode);
                        return;
                    case 31:
                        return;
                    case 32:
                        this.handleFireRelease(keyCode);
                        return;
                    case 33:
                        return;
                    case 34:
                        return;
                    case 35:
                        this.handleTapRelease(keyCode);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }

    }

    /**
     * Resets round state in a fixed order: flags, mode, pause, bonus, energy, score, beat counter
     * and effects, then resetRound. The mode setup comes last because it reads the mode set here.
     * startTime is set here only in tap mode, by setupTap.
     */
    private void initScene() {
        this.sceneTick = 0;
        this.canvas.clearFlags();
        this.canvas.setFlag(3);
        this.mode = this.canvas.modeId;
        paused = false;
        this.beatFlip = false;
        this.bonusActive = false;
        this.bonusTimer = 0L;
        this.energy = 0;
        this.score = 0;
        this.beatIndex = 0;
        this.focusIndex = 0;
        this.actShowing = false;
        this.resetActors();
        this.resetRound();
        switch (this.mode) {
            case 30:
                this.setupRound();
                return;
            case 31:
                return;
            case 32:
                this.setupTracks();
                return;
            case 33:
                return;
            case 34:
                return;
            case 35:
                this.setupTap();
                break;
            default:
                break;
        }

    }

    public final void resetStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Returns at once while paused, so no beats spawn and no notes move. The wall clock keeps
     * running, and resume makes up for that by shifting the stored timestamps.
     */
    private void tickScene() {
        if (paused) {
            return;
        }
        if (finishing) {
            return;
        }
        ++this.sceneTick;
        if (this.sceneTick > 65534) {
            this.sceneTick = 0;
        }

        this.updateBonusTimer();
        this.updateActs();
        switch (this.mode) {
            case 30:
                this.updateRound();
                return;
            case 31:
                return;
            case 32:
                this.updateTracks();
                return;
            case 33:
                return;
            case 34:
                return;
            case 35:
                this.updateTap();
                break;
            default:
                break;
        }

    }

    /**
     * Restarts the banner at tick 0 with the given type; the second argument is not read.
     */
    private void addGirlAct(int actKind, int unused) {
        System.out.println(new StringBuffer("add girl act : ").append(actKind).toString());
        this.actShowing = true;
        this.actTimer = 0;
        this.actType = (byte) actKind;
    }

    /**
     * The banner stays up for 50 counted ticks and is hidden on the tick after that.
     */
    private void updateActs() {
        if (this.actShowing) {
            if (this.actTimer < 50) {
                ++this.actTimer;
                return;
            }

            this.actShowing = false;
        }
    }

    /**
     * Only act types 3 and 4 draw anything (the combo text), and only between banner ticks 8 and
     * 42. Type 2, which addEnergy starts when the gauge fills, draws nothing here.
     */
    private void drawGirl(Graphics graphics) {
        if (this.actShowing) {
            if (this.actTimer < 8) {
                return;
            }
            if (this.actTimer > 42) {
                return;
            }
            if (this.actType == 3 || this.actType == 4) {
                graphics.setClip(0, 0, 240, 320);
                FontRenderer.drawText(graphics, Strings.comboText[GameCanvas.languageIndex], 100, 150, 0, 16711680);
            }
        }
    }

    /**
     * Drains energy linearly over the bonus. For example, 6000 ms into 15000 gives 100 - 6000 *
     * 100 / 15000 = 60. When the time runs out the bonus ends and energy keeps the last value
     * computed.
     */
    private void updateBonusTimer() {
        if (this.bonusTimer == 0L) {
            return;
        }
        if (System.currentTimeMillis() - this.bonusTimer > bonusDuration) {
            this.bonusTimer = 0L;
            this.bonusActive = false;
            return;
        }
        this.energy = 100 - (int) (System.currentTimeMillis() - bonusTimer) * 100 / bonusDuration;
    }

    /**
     * Draw order is the mode's scene, then every live effect, then the READY/GO text, then the
     * finish banner. Overlays therefore sit above the effects.
     */
    public final void drawGame(Graphics graphics) {
        switch (this.mode) {
            case 30:
                this.drawPlayArea(graphics);
                break;
            case 32:
                this.drawTracks(graphics);
                break;
            case 35:
                this.drawTap(graphics);
                break;
            default:
                break;
        }

        // Track mode draws effects inside the same vertical translation as the grid. It moves each
        // live effect left by scrollDelta every frame so that it travels with the scrolling
        // column.
        if (this.mode == 32) {
            graphics.translate(0, this.canvas.menuOffsetY);
            for (int index = 0; index < this.canvas.effects.length; ++index) {
                if (this.canvas.effects[index].state != 0) {
                    this.canvas.effects[index].move(-this.scrollDelta, 0);
                    this.canvas.effects[index].update();
                    this.canvas.effects[index].paint(graphics, 0, 0);
                    if (this.canvas.effects[index].kind == 0) {
                        // update() may end the effect, so its state is read again here. An ended
                        // judgement flash clears hitLabel, and a live one redraws the label at the
                        // last hit position.
                        if (this.canvas.effects[index].effectId >= 87 && this.canvas.effects[index].effectId <= 89) {
                            if (this.canvas.effects[index].state == 0) {
                                this.hitLabel = null;
                            } else if (this.hitLabel != null) {
                                graphics.setClip(0, 0, 240, 320);
                                FontRenderer.drawText(graphics, this.hitLabel, this.lastHitX, this.lastHitY, 17, 16711680);
                            }
                        }
                    }
                }
            }
            graphics.translate(0, -this.canvas.menuOffsetY);
        } else {
            // Lane and tap modes draw effects at fixed screen positions with no scroll offset; the
            // label handling matches the track-mode branch.
            for (int index = 0; index < this.canvas.effects.length; ++index) {
                if (this.canvas.effects[index].state != 0) {
                    this.canvas.effects[index].update();
                    this.canvas.effects[index].paint(graphics, 0, 0);
                    if (this.canvas.effects[index].kind == 0) {
                        if (this.canvas.effects[index].effectId >= 87 && this.canvas.effects[index].effectId <= 89) {
                            if (this.canvas.effects[index].state == 0) {
                                this.hitLabel = null;
                            } else if (this.hitLabel != null) {
                                graphics.setClip(0, 0, 240, 320);
                                FontRenderer.drawText(graphics, this.hitLabel, this.lastHitX, this.lastHitY, 17, 16711680);
                            }
                        }
                    }
                }
            }

        }

        // READY shows for sceneTick 4..19 and GO from tick 21. The flag drops once sceneTick
        // passes 30, which is checked after drawing, so GO shows on ticks 21..31. Both are clipped
        // to the band from y 90 to 140.
        if (showGo) {
            graphics.setClip(0, 90, 240, 50);
            if (this.sceneTick > 3 && this.sceneTick < 20) {
                FontRenderer.drawText(graphics, Strings.readyText[GameCanvas.languageIndex], 120, 90, 17, 255);
            }

            if (this.sceneTick > 20 && this.sceneTick < 40) {
                FontRenderer.drawText(graphics, "GO", 120, 90, 17, 255);
            }

            if (this.sceneTick > 30) {
                showGo = false;
            }
        }

        // The banner rises 5 pixels per tick for 10 ticks: y = 180 - min(modeTick * 5, 50), for
        // example 160 at modeTick 4. After modeTick 25 it hands over to state 42.
        if (finishing) {
            graphics.setClip(0, 120, 240, 50);
            graphics.drawImage(this.sprites[2], 120, 180 - (this.modeTick < 10 ? this.modeTick * 5 : 50), 17);
            if (this.modeTick > 25) {
                finishing = false;
                GameCanvas.gameStarted = false;
                GameCanvas.setNextState(42);
            }
        }

    }

    private void startEffect(byte kind, int effectId, int x, int y) {
        for (int index = 0; index < this.canvas.effects.length; ++index) {
            if (this.canvas.effects[index].state != 0) {
                continue;
            }
            // An effect uses the first idle slot, and is dropped if none is idle. Focus kinds reset
            // the previously focused slot and move focus here. Effect 92 (hold start) also records
            // focus so a later hold can cancel its effect.
            if (kind >= 7 && kind <= 22 || kind == 24) {
                this.canvas.effects[this.focusIndex].reset();
                this.focusIndex = index;
            }
            if (effectId == 92) {
                this.focusIndex = index;
            }
            this.canvas.effects[index].start(kind, effectId, x, y);
            // Only kinds equal to Config.trackEffects[0] set the label and its position. Effect 87
            // gives the perfect text, 88 the good text and 89 the miss text.
            if (kind == Config.trackEffects[0]) {
                if (effectId == 87) {
                    this.hitLabel = Strings.perfectText[GameCanvas.languageIndex];
                } else if (effectId == 88) {
                    this.hitLabel = Strings.goodText[GameCanvas.languageIndex];
                } else if (effectId == 89) {
                    this.hitLabel = Strings.missText[GameCanvas.languageIndex];
                }
                this.lastHitX = x;
                this.lastHitY = y;
                return;
            }
            break;
        }

    }

    /**
     * Clears every effect slot so nothing from a previous round stays on screen.
     */
    private void resetActors() {
        for (int index = 0; index < this.canvas.effects.length; ++index) {
            this.canvas.effects[index].reset();
        }

    }

    /**
     * Flags the song for a restart and requests scene 41. Since the current scene is 12,
     * enterScene will run initScene again, which resets the round.
     */
    private void restartRound() {
        this.canvas.musicState = 2;
        this.canvas.musicArgs[0] = 0;
        this.canvas.musicArgs[1] = 1;
        this.canvas.trackLoaded = true;
        requestScene(41);
    }

    public final void resume() {
        // While paused, pauseTime holds the pause timestamp; from here on it holds the pause
        // length. Start, spawn, hold and bonus times move forward by that amount, so beats, note
        // positions, holds and bonus continue from where they stopped.
        this.pauseTime = System.currentTimeMillis() - this.pauseTime;
        System.out.println(new StringBuffer("set pause time===").append(this.pauseTime).toString());
        this.startTime += this.pauseTime;
        switch (this.mode) {
            case 30:
            case 35:
                // Lane and tap notes take their position from elapsed time since spawn, so each
                // spawn time must shift too. Track mode derives everything from startTime and
                // needs only the bonus timer moved.
                for (int index = 0; index < this.spawnTimes.length; ++index) {
                    this.spawnTimes[index] += this.pauseTime;
                }

                this.holdStart += this.pauseTime;
                if (this.bonusActive) {
                    this.bonusTimer += this.pauseTime;
                }
                return;
            case 31:
                this.holdStart += this.pauseTime;
                return;
            case 32:
                if (this.bonusActive) {
                    this.bonusTimer += this.pauseTime;
                }
                return;
            case 33:
                this.holdStart += this.pauseTime;
                return;
            case 34:
                return;
            case 36:
                if (this.bonusActive) {
                    this.bonusTimer += this.pauseTime;
                    return;
                }
                break;
            case 37:
                if (this.bonusActive) {
                    this.bonusTimer += this.pauseTime;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Records the timestamp only on the first call. A repeated pause keeps the earliest time, so
     * resume measures the whole pause.
     */
    private void pauseGame() {
        if (!paused) {
            this.pauseTime = System.currentTimeMillis();
            paused = true;
        }

    }

    /**
     * Pauses play, stops and closes the song player, and loads the menu bar image. fullPanel is
     * set true, and handleMenuKey ignores every key while it stays true.
     */
    private void enterMenu() {
        this.pauseGame();
        this.canvas.barImage = GameCanvas.imageCache.getImage("bar0");
        this.canvas.musicArgs[0] = 1;
        if (GameCanvas.soundPlayer != null) {
            if (this.canvas.volume > 0) {
                GameCanvas.soundPlayer.stop();
            }

            GameCanvas.soundPlayer.close();
            GameCanvas.soundPlayer = null;
        }

        this.canvas.clearFlags();
        this.canvas.setFlag(1);
        this.restartChosen = false;
        GameCanvas.selectedItem = 1;
        this.itemSpacing = 24;
        // Centres six rows of itemSpacing in the 320-pixel height: (320 - 24 * 6) >> 1 = 88.
        this.menuY = 320 - this.itemSpacing * 6 >> 1;
        this.canvas.panelWidth = 0;
        this.canvas.panelHeight = 0;
        this.canvas.fullPanel = true;
        this.canvas.listLabels = Strings.menuItems[GameCanvas.languageIndex];
        this.menuCount = this.canvas.listLabels.length;
    }

    /**
     * Once restart is chosen, modeTick spreads the reload over separate ticks. Tick 1 reloads the
     * beat chart, tick 2 rebuilds the note table (track mode only), tick 3 creates and starts a
     * new song player, and tick 20 restarts the round.
     */
    private void updateMenu() {
        this.canvas.musicState = 1;
        this.canvas.scaleTo(100, 100, 6, this.modeTick);
        if (this.idleCount < 3) {
            ++this.idleCount;
        }

        if (this.restartChosen) {
            if (this.modeTick == 20) {
                this.restartRound();
                return;
            }

            if (this.modeTick == 1) {
                this.beats = GameCanvas.digitsToBytes(this.canvas.readIni(1));
                return;
            }

            if (this.modeTick == 2) {
                if (this.mode == 32) {
                    GameCanvas.buildNoteTable();
                    return;
                }
            } else if (this.modeTick == 3) {
                // The old reference is dropped and a collection requested before the new player is
                // created.
                GameCanvas.soundPlayer = null;
                System.gc();
                GameCanvas.soundPlayer = new SoundPlayer("m", this.canvas.songIndex, 1);
                GameCanvas.soundPlayer.play(this.canvas.volume);
            }
        }

    }

    /**
     * Draws the menu panel and rows, or only the loading text once restart is chosen. Every row
     * and the cursor are offset by menuOffsetY through a translation that is undone at the end.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.translate(0, this.canvas.menuOffsetY);
        if (!this.restartChosen) {
            GameCanvas.drawPanel(graphics, 24, this.menuY - 10, this.menuCount * this.itemSpacing + 14, 17);

            for (int index = 0; index < this.menuCount; ++index) {
                int rowY = this.menuY + index * this.itemSpacing;
                graphics.setClip(0, rowY, 240, 13);
                // Each row shows the bar image clipped to 13 pixels. The selected row then redraws
                // it 12 pixels higher inside a 10-pixel clip, so a different part of the image
                // shows.
                graphics.drawImage(this.canvas.barImage, 120, this.menuY + index * this.itemSpacing, 17);
                if (index == GameCanvas.selectedItem - 1) {
                    graphics.setClip(0, this.menuY + index * this.itemSpacing, 240, 10);
                    graphics.drawImage(this.canvas.barImage, 120, this.menuY + index * this.itemSpacing - 12, 17);
                    // The cursor bobs through canvas.cursorBob, moving to the next entry every 3
                    // modeTicks and wrapping with the table length.
                    int cursorYPos = this.menuY - 8 + (GameCanvas.selectedItem - 1) * this.itemSpacing + this.canvas.cursorBob[this.modeTick / 3 % this.canvas.cursorBob.length];
                    this.canvas.drawChibang(graphics, 10, cursorYPos, 0);
                }

                graphics.setClip(0, this.menuY - 3 + index * this.itemSpacing, 240, 20);
                FontRenderer.drawText(graphics, this.canvas.listLabels[index], 120, this.menuY - 3 + index * this.itemSpacing, 17, 0);
            }
        } else {
            graphics.setColor(0);
            graphics.drawString(Strings.loadingText[GameCanvas.languageIndex], 120, 280, 17);
        }
        graphics.translate(0, -this.canvas.menuOffsetY);
    }

    /**
     * Keys 2 and 12 move the selection back and 8 and 18 move it forward, wrapping between 1 and
     * menuCount. Keys 5, 7 and 15 act on the selection. Each action releases the bar image
     * afterwards.
     */
    private void handleMenuKey(int keyCode) {
        if (this.canvas.fullPanel) {
            return;
        }
        switch (keyCode) {
            case 2:
            case 12:
                if (GameCanvas.selectedItem > 1) {
                    --GameCanvas.selectedItem;
                } else {
                    GameCanvas.selectedItem = this.menuCount;
                }
                this.idleCount = 0;
                return;
            case 5:
            case 7:
            case 15:
                switch (GameCanvas.selectedItem) {
                    case 1:
                        this.restartChosen = true;
                        // modeTick restarts so updateMenu's loading steps run from tick 1 on the
                        // following ticks.
                        this.modeTick = 0;
                        this.releaseBar();
                        return;
                    case 2:
                        // scene -1 ensures that any later request, even for scene 12 or 41, runs
                        // its enter routine again.
                        scene = -1;
                        GameCanvas.setNextState(2);
                        this.releaseBar();
                        return;
                    case 3:
                        scene = -1;
                        GameCanvas.setNextState(4);
                        this.releaseBar();
                        return;
                    case 4:
                        requestScene(46);
                        this.releaseBar();
                        return;
                    default:
                        return;
                }
            case 8:
            case 18:
                if (GameCanvas.selectedItem < this.menuCount) {
                    ++GameCanvas.selectedItem;
                } else {
                    GameCanvas.selectedItem = 1;
                }
                this.idleCount = 0;
                return;
            default:
                break;
        }

    }

    private void releaseBar() {
        this.canvas.barImage = null;
    }

    /**
     * Selection starts on item 1, the left choice. panelHeight is taken from the wrapped prompt
     * text height plus 5, and drawExitPrompt sizes its panel from that.
     */
    private void enterExitPrompt() {
        GameCanvas.selectedItem = 1;
        this.canvas.clearFlags();
        this.canvas.setFlag(1);
        GameCanvas.selectedItem = 1;
        this.canvas.panelWidth = 200;
        this.canvas.panelHeight = 60;
        this.itemSpacing = 70;
        this.canvas.titleMenu.setSize(180, 100);
        this.canvas.titleMenu.setText(Strings.exitPrompt[GameCanvas.languageIndex]);
        this.canvas.panelHeight = this.canvas.titleMenu.getTextHeight() + 5;
    }

    /**
     * The yes and no labels sit itemSpacing (70) apart on one line under the prompt text. The
     * cursor goes at x 40 for item 1 and 110 for item 2.
     */
    private void drawExitPrompt(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.drawPanel(graphics, 18, 76, this.canvas.panelHeight + 25 + (GameCanvas.font.getHeight() + 4), 17);
        this.canvas.titleMenu.paint(graphics, 120, 82, 17, 0, true);
        ShadowTextPainter.drawText(graphics, Strings.yesText[GameCanvas.languageIndex], 65, 76 + this.canvas.titleMenu.getTextHeight() + (GameCanvas.font.getHeight() + 4), 0, 16777215);
        ShadowTextPainter.drawText(graphics, Strings.noText[GameCanvas.languageIndex], 65 + this.itemSpacing, 76 + this.canvas.titleMenu.getTextHeight() + (GameCanvas.font.getHeight() + 4), 0, 16777215);
        this.canvas.drawChibang(graphics, 40 + (GameCanvas.selectedItem - 1) * this.itemSpacing, 76 + this.canvas.titleMenu.getTextHeight() + (GameCanvas.font.getHeight() + 4), 0);
    }

    /**
     * Keys 4 and 14 select item 1 and keys 6 and 16 select item 2. Keys 5, 7 and 15 confirm: item
     * 1 leaves the game through state -4, and item 2 returns to scene 12.
     */
    private void handleExitKey(int keyCode) {
        switch (keyCode) {
            case 4:
            case 14:
                GameCanvas.selectedItem = 1;
                return;
            case 5:
            case 7:
            case 15:
                if (GameCanvas.selectedItem == 1) {
                    scene = -1;
                    GameCanvas.gameStarted = false;
                    GameCanvas.setNextState(-4);
                    return;
                }

                requestScene(12);
                break;
            case 6:
            case 16:
                GameCanvas.selectedItem = 2;
                return;
            default:
                break;
        }

    }

    /**
     * Draws each playable mode's score line plus its own extras. The streak badge appears only
     * while streak is above 0, and tap mode also draws the gauge and the centre target.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        switch (this.mode) {
            case 30:
                this.drawScoreHud(graphics, 16777215);
                if (this.streak > 0) {
                    graphics.setClip(190, 90, 50, 20);
                    graphics.drawImage(this.sprites[1], 190, 90, 0);
                    graphics.setClip(0, 60, 240, GameCanvas.lineHeight + 2);
                    FontRenderer.drawText(graphics, String.valueOf(this.streak), 206, 60, 0, 16711680);
                    return;
                }
                break;
            case 31:
                return;
            case 32:
                this.drawScoreHud(graphics, 16777215);
                if (this.streak > 0) {
                    graphics.setClip(0, 16, 240, 20);
                    graphics.drawImage(this.sprites[1], 72, 16, 0);
                    graphics.setClip(0, 26, 240, GameCanvas.lineHeight + 2);
                    FontRenderer.drawText(graphics, String.valueOf(this.streak), 84, 26, 0, 16711680);
                    return;
                }
                break;
            case 33:
                return;
            case 34:
                return;
            case 35:
                this.drawScoreHud(graphics, 16777215);
                this.drawProgressBar(graphics, 310);
                int offsetX = 0;
                int offsetY = 0;
                if (this.hitFlash > 0) {
                    // nextInt() % 2 yields -1, 0 or 1, so while hitFlash runs the target jitters
                    // by up to one pixel in each axis.
                    offsetX = this.random.nextInt() % 2;
                    offsetY = this.random.nextInt() % 2;
                }

                // The centre target shifts with the menu offset scaled down by 6, and the
                // translation is undone right after drawing.
                graphics.translate(this.canvas.menuOffsetY / 6 - 8, this.canvas.menuOffsetY / 6 - 8);
                graphics.setClip(centerX - 16 + offsetX + 2, centerY - 16 + offsetY + 2, 32, 32);
                graphics.drawImage(this.sprites[7], centerX + offsetX + 2, centerY + offsetY + 2, 3);
                graphics.translate(-(this.canvas.menuOffsetY / 6 - 8), -(this.canvas.menuOffsetY / 6 - 8));
                if (this.streak > 0) {
                    graphics.setClip(0, 172, 176, 20);
                    graphics.drawImage(this.sprites[1], 120, 172, 17);
                    graphics.setClip(0, 192, 240, GameCanvas.lineHeight + 2);
                    FontRenderer.drawText(graphics, String.valueOf(this.streak), 110, 192, 0, 16711680);
                }

                if (this.energy >= 100) {
                    graphics.setClip(0, 190 - this.sceneTick % 3, 240, 20);
                    ShadowTextPainter.drawText(graphics, Strings.feverText[GameCanvas.languageIndex], 120, 190 - this.sceneTick % 3, 17, 16777215);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Difficulty name on the left and the score right-aligned at x 236, both clipped to the top
     * text line.
     */
    private void drawScoreHud(Graphics graphics, int color) {
        graphics.setClip(0, 0, 240, GameCanvas.lineHeight + 2);
        ShadowTextPainter.drawText(graphics, Strings.difficultyNames[GameCanvas.languageIndex][this.difficulty], 20, 0, 0, color);
        FontRenderer.drawText(graphics, new StringBuffer(String.valueOf(Strings.hudLabels[GameCanvas.languageIndex][1])).append(" ").append(this.score).toString(), 236, 0, 24, 255);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * The filled part is clipped to 110 * energy / 100 pixels from x 65, so energy 40 fills 44
     * pixels. While the bonus runs, a white bar covers it for 3 modeTicks out of every 6.
     */
    private void drawProgressBar(Graphics graphics, int barY) {
        graphics.setClip(60, barY, 120, 10);
        graphics.drawImage(this.sprites[5], 60, barY - 10, 0);
        graphics.setClip(65, barY, 110 * this.energy / 100, 10);
        graphics.drawImage(this.sprites[5], 60, barY, 20);
        if (this.bonusActive && this.modeTick / 3 % 2 == 0) {
            graphics.setClip(65, barY + 2, 110, 6);
            graphics.setColor(16777215);
            graphics.fillRect(65, barY + 2, 110, 6);
        }

        if (this.energy >= 100) {
            graphics.setClip(0, 190 - this.sceneTick % 3, 240, 20);
            ShadowTextPainter.drawText(graphics, Strings.feverText[GameCanvas.languageIndex], 120, 190 - this.sceneTick % 3, 17, 16777215);
        }

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Positive points double during the bonus, while penalties are not doubled. The score is
     * clamped so it never goes below 0.
     */
    private void addScore(int points) {
        if (points > 0 && this.bonusActive) {
            points += points;
        }

        this.score += points;
        if (score < 0) {
            this.score = 0;
        }

    }

    /**
     * Clears the round counters. beatsPlayed survives in track mode, and showGo is set so the
     * READY/GO overlay plays again.
     */
    private void resetRound() {
        showGo = true;
        this.combo = 0;
        if (this.mode != 32) {
            this.beatsPlayed = 0;
        }

        this.bonusActive = false;
        this.niceHits = 0;
        this.perfectHits = 0;
        this.misses = 0;
        this.bonusCount = 0;
        this.streak = 0;
        this.maxStreak = 0;
        finishing = false;
    }

    /**
     * Same hand-off to state 42 that the tap and track modes do inline.
     */
    private void endGame() {
        GameCanvas.gameStarted = false;
        GameCanvas.setNextState(42);
    }

    /**
     * Lane-mode geometry and timing. beatInterval is 3500 / ms-per-beat, for example 3500 / 200 =
     * 17 at song 4.
     */
    private void setupRound() {
        this.laneWidth = 26;
        this.laneHeight = 24;
        this.noteWidth = 20;
        this.noteHeight = 20;
        this.noteTravel = 280;
        this.period = 3500;
        this.startOffset = this.songLeads[this.canvas.songIndex];
        this.beatInterval = this.period / speedTable[this.canvas.songIndex];
        this.laneY = 34;
        this.notes = new int[16][];
        this.spawnTimes = new long[this.notes.length];
        this.pressedLane = 0;
        holding = false;
    }

    private void spawnNote(int noteKind, int length) {
        int free;
        // This takes the first empty slot out of 16, and drops the note when none is empty.
        // spawnTimes shares the slot index, so both arrays must keep the same length.
        for (free = 0; free < this.notes.length; ++free) {
            if (this.notes[free] == null) {
                this.notes[free] = new int[8];
                break;
            }
        }
        if (free == this.notes.length) {
            return;
        }
        int randomValue = this.random.nextInt();
        // The lane is random in 0..2; Math.abs keeps the remainder of a negative int in range.
        this.notes[free][0] = Math.abs(randomValue % 3);
        this.notes[free][1] = noteKind;
        // Lane centre x is 60 + lane * 48 + 10, so lane 0 is 70 and lane 2 is 166.
        this.notes[free][2] = 60 + this.notes[free][0] * 48 + this.noteWidth / 2;
        // Start y is laneY + noteTravel = 34 + 280 = 314; updateRound moves [5] up from here.
        this.notes[free][3] = this.laneY + this.noteTravel;
        // Only holds keep a length; [7] starts at 0 so the head is drawn until the hold is
        // grabbed.
        if (noteKind >= 5) {
            this.notes[free][6] = length;
            this.notes[free][7] = 0;
        }

        spawnTimes[free] = System.currentTimeMillis();
    }

    /**
     * Judges the first note in the pressed lane by d = y - laneY: -3 < d < 8 is perfect, -6 < d <
     * 15 nice, -12 < d < 20 miss. Only tap kinds score or flash; holds in range are grabbed
     * instead. A note with -6 < d < 20 is consumed and returns 0. Otherwise the scan continues,
     * and if nothing is consumed the streak resets, 10 points are taken and 5 is returned.
     * Example: d = 5 gives a perfect.
     */
    private byte judgeHit(int lane) {
        for (int index = 0; index < this.notes.length; ++index) {
            if (this.notes[index] != null && this.notes[index][0] == lane) {
                if (this.notes[index][5] - this.laneY > -3 && this.notes[index][5] - this.laneY < 8) {
                    if (this.notes[index][1] < 5) {
                        ++this.perfectHits;
                        ++this.combo;
                        this.addScore(bonusPoints[2]);
                        this.startEffect(Config.laneEffects[0], 87, this.notes[index][2], this.laneY);
                        this.addEnergy(5);
                        this.addCombo();
                    }
                } else if (this.notes[index][5] - this.laneY > -6 && this.notes[index][5] - this.laneY < 15) {
                    if (this.notes[index][1] < 5) {
                        ++this.niceHits;
                        ++this.combo;
                        this.addScore(bonusPoints[1]);
                        this.startEffect(Config.laneEffects[0], 88, this.notes[index][2], this.laneY);
                        this.addEnergy(2);
                        this.addCombo();
                    }
                } else if (this.notes[index][5] - this.laneY > -12 && this.notes[index][5] - this.laneY < 20) {
                    ++this.misses;
                    this.streak = 0;
                    if (this.notes[index][1] < 5) {
                        this.startEffect(Config.laneEffects[0], 89, this.notes[index][2], this.laneY);
                    }
                    this.streak = 0;
                }
                if (this.notes[index][5] - this.laneY > -6 && this.notes[index][5] - this.laneY < 20) {
                    if (this.notes[index][1] < 5) {
                        this.notes[index] = null;
                    } else {
                        // A hold still in progress is settled through releaseHold before the new
                        // one starts, with its focused effect reset first. [7] = 1 then hides the
                        // new hold's head.
                        this.heldLane = (byte) lane;
                        if (holding) {
                            if (this.focusIndex >= 0) {
                                this.canvas.effects[this.focusIndex].reset();
                            }

                            this.releaseHold();
                        }

                        holding = true;
                        this.heldIndex = index;
                        this.notes[index][7] = 1;
                        this.startEffect(Config.laneEffects[1], 92, this.notes[index][2], this.laneY);
                        this.holdStart = System.currentTimeMillis();
                    }
                    return 0;
                }
            }
        }

        // The empty-press penalty is bonusPoints[0] >> 1 = 10 points.
        this.streak = 0;
        this.addScore(-(bonusPoints[0] >> 1));
        return 5;
    }

    private void updateRound() {
        long now;
        // The beat counter runs ahead of the wall clock by startOffset (songLeads[song]). A note
        // spawns at laneY + noteTravel and takes period (3500 ms) to climb to laneY, so this lead
        // makes it reach the lane about when its beat sounds. At song 0 the counter starts at 3300
        // / 250 = 13.
        int beat = (int) ((now = System.currentTimeMillis()) - this.startTime + this.startOffset) / speedTable[this.canvas.songIndex];
        if (this.hitFlash > 0) {
            --this.hitFlash;
        }
        if (holding) {
            this.addScore(bonusPoints[3]);
            // A hold is complete automatically after length * ms-per-beat, for example 3 * 250 =
            // 750 ms at song 0. Until then it earns bonusPoints[3] (5) on every tick.
            if (now - this.holdStart > this.notes[this.heldIndex][6] * speedTable[this.canvas.songIndex]) {
                holding = false;
                this.notes[this.heldIndex] = null;
                this.heldIndex = 0;
                ++this.perfectHits;
                ++this.combo;
                this.addCombo();
                this.addEnergy(10);
            }
        }

        // Only the beat value in effect on this tick is read. If the counter jumps several beats
        // between ticks, the skipped bytes spawn nothing.
        if (this.beatIndex < this.beats.length) {
            if (this.beatIndex != beat) {
                this.beatIndex = beat;
                // The same byte is read through beatIndex % beats.length, so the index stays in
                // range here.
                if (this.beats[this.beatIndex % this.beats.length] != 0 && this.beats[this.beatIndex % this.beats.length] % 4 <= this.difficulty + 1) {
                    ++this.beatsPlayed;
                    int length = 0;
                    if (this.beats[this.beatIndex % this.beats.length] >= 5) {
                        // consecutive equal beats merge into one hold note
                        int step = 1;
                        while (this.beats[(this.beatIndex + step) % this.beats.length] == this.beats[this.beatIndex % this.beats.length]) {
                            this.beats[(this.beatIndex + step) % this.beats.length] = 0;
                            // length counts the head plus each merged beat, so three equal hold
                            // bytes give 3; a lone hold byte leaves length 0.
                            length = step + 1;
                            ++step;
                        }
                    }

                    this.spawnNote(this.beats[this.beatIndex % this.beats.length], length);
                }
            }
        } else {
            // After the chart ends the counter keeps following the clock, and the round ends 30
            // beats later (7500 ms at song 0).
            if (this.beatIndex != beat) {
                this.beatIndex = beat;
            }

            if (this.beatIndex > this.beats.length + 30) {
                this.endGame();
                return;
            }
        }

        for (int index = 0; index < this.notes.length; ++index) {
            if (this.notes[index] != null) {
                int travelled = (int) (now - this.spawnTimes[index]);
                // y = startY - 280 * t / 3500. For example t = 1750 ms gives 314 - 140 = 174, and
                // t = 3500 reaches laneY.
                this.notes[index][5] = this.notes[index][3] - this.noteTravel * travelled / this.period;
                if (this.notes[index][1] < 5) {
                    // A tap note counts as missed once it rises above y -13.
                    if (this.notes[index][5] < -13) {
                        this.notes[index] = null;
                        ++this.misses;
                        this.streak = 0;
                    }
                } else if (this.notes[index][5] < -this.noteTravel * this.notes[index][6] / this.beatInterval) {
                    this.notes[index] = null;
                    ++this.misses;
                    this.streak = 0;
                }
            }
        }

    }

    private void drawHoldTrail(Graphics graphics, int index) {
        int length;
        // The tail length in pixels is noteTravel * length * ms-per-beat / period. For length 3 at
        // song 0 that is 280 * 3 * 250 / 3500 = 60 pixels, drawn as 15 four-pixel segments.
        int segments = (length = this.noteTravel * this.notes[index][6] * speedTable[this.canvas.songIndex] / this.period) % 4 == 0 ? length / 4 : length / 4 + 1;
        // A grabbed hold clips its tail at laneY, so the tail shortens into the line as it climbs;
        // an ungrabbed tail clips only at the top of the screen.
        int topLimit = this.notes[index][7] == 1 ? this.laneY : 0;

        for (int seg = 0; seg < segments; ++seg) {
            if (this.notes[index][5] + length - seg * 4 > topLimit) {
                int segH = (seg + 1) * 4 < length ? 4 : length % 4;
                if (this.notes[index][5] + length - seg * 4 - segH > topLimit) {
                    // A slice that would cross topLimit is clipped to the part below it.
                    graphics.setClip(this.notes[index][2] - 8, this.notes[index][5] + length - seg * 4 - segH, 16, segH);
                } else {
                    graphics.setClip(this.notes[index][2] - 8, topLimit, 16, this.notes[index][5] + length - seg * 4 - topLimit);
                }
                graphics.drawImage(this.sprites[10], this.notes[index][2] - 8 - this.laneOffsets[this.notes[index][0]] * 16, this.notes[index][5] + length - (seg + 1) * 4, 20);
            }
        }

    }

    /**
     * Layers in order: play background, lane sprites, notes with tails, top bar, HUD, lane sprites
     * again with any press offset, the held note at the centre, the combo banner and the gauge.
     */
    private void drawPlayArea(Graphics graphics) {
        graphics.drawImage(this.backgrounds[0], 0, 21, 0);

        for (int lane = 0; lane < 3; ++lane) {
            graphics.setClip(58 + lane * 48, this.laneY - 12, this.laneWidth, this.laneHeight);
            graphics.drawImage(this.sprites[7 + lane], 58 + lane * 48, this.laneY, 6);
        }

        for (int index = 0; index < this.notes.length; ++index) {
            if (this.notes[index] != null) {
                if (this.notes[index][1] >= 5) {
                    this.drawHoldTrail(graphics, index);
                }

                if (this.notes[index][7] == 0) {
                    graphics.setClip(this.notes[index][2] - this.noteHeight / 2, this.notes[index][5] - this.noteWidth / 2, this.noteWidth, this.noteHeight);
                    // The tile row comes from laneOffsets, so each lane shows its own note
                    // graphic.
                    graphics.drawImage(this.tiles[0], this.notes[index][2] + this.noteWidth / 2, this.notes[index][5] - this.laneOffsets[this.notes[index][0]] * this.noteHeight + this.noteHeight + this.noteHeight / 2, 3);
                }
            }
        }

        graphics.setClip(0, 0, 240, 21);
        graphics.drawImage(this.backgrounds[1], 0, 0, 0);
        this.drawHud(graphics);
        int shake = 0;
        if (this.hitFlash > 0) {
            // While hitFlash runs, the pressed lane shifts 2 pixels left or right on alternating
            // ticks.
            shake = this.sceneTick % 2 == 0 ? 2 : -2;
        }

        for (int lane = 0; lane < 3; ++lane) {
            if (this.pressedLane == lane + 1) {
                graphics.setClip(58 + lane * 48 + shake, this.laneY - 12, this.laneWidth, this.laneHeight);
                // A pressed lane draws its sprite two laneWidths further left, which brings a
                // different frame into the clip.
                graphics.drawImage(this.sprites[7 + lane], 58 + lane * 48 - this.laneWidth + shake - this.laneWidth, this.laneY, 6);
            } else {
                graphics.setClip(58 + lane * 48, this.laneY - 12, this.laneWidth, this.laneHeight);
                graphics.drawImage(this.sprites[7 + lane], 58 + lane * 48 - this.laneWidth, this.laneY, 6);
            }
        }

        if (holding) {
            graphics.setClip(centerX - this.noteWidth / 2, centerY - this.noteHeight / 2, this.noteWidth, this.noteHeight);
            graphics.drawImage(this.tiles[0], this.notes[this.heldIndex][0] * 48 - this.noteWidth / 2 - this.noteWidth, this.laneY - this.noteHeight / 2 - this.notes[this.heldIndex][0] * this.noteHeight, 20);
        }

        this.drawGirl(graphics);
        this.drawProgressBar(graphics, 310);
    }

    private void releaseHold() {
        if (holding) {
            // An early release is accepted if it comes within 300 ms of the full hold time. At
            // song 0 with length 3 the hold must last over 750 - 300 = 450 ms.
            if (System.currentTimeMillis() - this.holdStart > this.notes[this.heldIndex][6] * speedTable[this.canvas.songIndex] - 300) {
                ++this.perfectHits;
                ++this.combo;
                this.addCombo();
                this.addEnergy(10);
            } else {
                this.streak = 0;
                this.hitFlash = 5;
                ++this.misses;
            }
            this.notes[this.heldIndex] = null;
            this.heldIndex = 0;
            holding = false;
            // -1 marks that no focused hold effect remains to reset.
            this.focusIndex = -1;
        }

    }

    private void handleLaneDown(int keyCode) {
        switch (keyCode) {
            case 14:
            case 15:
            case 16:
                // Keys 14, 15 and 16 map to lanes 0, 1 and 2; the judge result (0 or 5) becomes
                // the shake countdown.
                this.hitFlash = this.judgeHit(keyCode - 14);
                this.pressedLane = (byte) (keyCode - 14 + 1);
                break;
            default:
                break;
        }
    }

    private void handleLaneUp(int keyCode) {
        switch (keyCode) {
            case 14:
            case 15:
            case 16:
                this.pressedLane = 0;
                // Only releasing the lane that grabbed the hold ends it, judged early or complete
                // by releaseHold.
                if (this.heldLane == keyCode - 14) {
                    this.releaseHold();
                    this.heldLane = 0;
                }
                break;
            default:
                break;
        }
    }

    private void setupTracks() {
        this.noteWidth = 21;
        this.noteHeight = 21;
        this.laneY = 30;
        // The cursor starts at the top of the grid; updateTracks moves it from the first tick on.
        this.cursorY = this.laneY;
        this.trackX = 12;
        this.distance = 0;
        holding = false;
        this.heldIndex = 0;
        // One column of 8 rows scrolls past every 8 beats. At song 0 the period is 250 * 8 = 2000
        // ms per 49-pixel column.
        this.period = speedTable[this.canvas.songIndex] * 8;
    }

    private void updateTracks() {
        long elapsedMs;
        // Worked example at song 0 with 1300 ms gone: elapsed = 5, distance = 1300 * 49 / 2000 =
        // 31, trackX = 12 - 31 = -19 and focusIndex = 0. cursorY = 26 + 1300 * 160 / 2000 = 130.
        this.elapsed = (int) ((elapsedMs = System.currentTimeMillis() - this.startTime) / speedTable[this.canvas.songIndex]);
        // The previous distance is kept first so scrollDelta ends up as this tick's scroll alone.
        this.scrollDelta = this.distance;
        this.distance = (int) (elapsedMs * this.columnWidth / this.period);
        this.scrollDelta = this.distance - this.scrollDelta;
        this.focusIndex = Math.abs(this.distance / this.columnWidth);
        this.trackX = 12 - this.distance % this.columnWidth;
        this.cursorY = this.laneY - 4 + (int) (elapsedMs % this.period * 160L / this.period);

        // a note the cursor has passed without a hit counts as a miss
        if (this.elapsed > 0 && this.elapsed <= this.tracks.length && this.tracks[this.elapsed - 1][1] != 0) {
            if (this.tracks[this.elapsed - 1][3] == 0) {
                ++this.misses;
                this.streak = 0;
                this.tracks[this.elapsed - 1][3] = 1;
                // The miss flash goes at the row just passed (elapsed - 1). Its x moves one column
                // right unless elapsed has just wrapped to a new column.
                this.startEffect(Config.trackEffects[0], 89, this.trackX + (this.elapsed % this.columns == 0 ? 0 : this.columnWidth) + 16, (this.elapsed - 1) % this.columns * this.slotHeight + 10 + this.laneY);
            }
        }

        // A kept hold gains 10 points per tick and completes on its own once elapsed - heldIndex
        // reaches the row's length.
        if (holding) {
            this.addScore(bonusPoints[0] >> 1);
            if (this.elapsed - this.heldIndex >= this.tracks[this.heldIndex][2]) {
                ++this.perfectHits;
                this.addCombo();
                holding = false;
                this.tracks[this.heldIndex][3] = 1;
                this.heldIndex = 0;
            }
        }

        // The round ends 16 beats after the last row.
        if (this.elapsed > this.tracks.length + 16) {
            GameCanvas.gameStarted = false;
            GameCanvas.setNextState(42);
        }

    }

    private void drawTracks(Graphics graphics) {
        graphics.drawImage(this.backgrounds[0], 0, 0, 20);
        this.drawHud(graphics);
        graphics.translate(0, this.canvas.menuOffsetY);
        graphics.setClip(0, 0, 240, 320);

        // Draws 24 two-colour cells: 6 columns 49 pixels apart, each with 4 pairs of 20-pixel
        // rows, matching 8 rows per column.
        for (int index = 0; index < 24; ++index) {
            graphics.setColor(16758527);
            graphics.fillRect(this.trackX + index / 4 * this.columnWidth, this.laneY + index % 4 * 40, this.slotSize, this.slotHeight);
            graphics.setColor(6770175);
            graphics.fillRect(this.trackX + index / 4 * this.columnWidth, this.laneY + index % 4 * 40 + this.slotHeight, this.slotSize, this.slotHeight);
        }

        // Highlights the row pair under the cursor: (elapsed % 8) / 2 picks the pair, 40 pixels
        // apart.
        graphics.setClip(this.trackX + this.columnWidth, this.laneY + this.elapsed % this.columns / 2 * 40, 32, 45);
        graphics.drawImage(this.sprites[5], this.trackX + this.columnWidth, this.laneY + this.elapsed % this.columns / 2 * 40, 20);
        int last;
        // Draws rows from two columns before the focused column to four after it, skipping indices
        // outside tracks.
        for (int row = (last = this.focusIndex * this.columns) - this.columns * 2; row < last + 4 * this.columns; ++row) {
            if (row < 0) {
                continue;
            }
            if (row >= this.tracks.length) {
                break;
            }

            if (this.tracks[row][1] != 0 && this.tracks[row][3] != 1) {
                if (this.tracks[row][1] >= 5) {
                    int step;
                    if (row == this.heldIndex) {
                        // For the held row, body slices already passed by the cursor are skipped,
                        // so the body shrinks as the hold progresses.
                        step = 1 + (this.elapsed - this.heldIndex);
                    } else {
                        step = 1;
                    }

                    for (; step < this.tracks[row][2]; ++step) {
                        // Column c is drawn at trackX + (c - focusIndex + 1) * columnWidth, which
                        // puts the focused column one column in, under the cursor.
                        this.drawX = this.trackX + ((row + step) / this.columns + 1 - this.focusIndex) * this.columnWidth + this.noteInset;
                        this.drawY = this.laneY + (row + step) % this.columns * this.slotHeight;
                        graphics.setClip(this.drawX, this.drawY, this.noteSliceWidth, this.slotHeight);
                        // The final slice takes the sprite row above, giving the tail a distinct
                        // end piece.
                        if (step < this.tracks[row][2] - 1) {
                            graphics.drawImage(this.sprites[6], this.drawX - this.tracks[row][0] * this.noteSliceWidth, this.drawY, 0);
                        } else {
                            graphics.drawImage(this.sprites[6], this.drawX - this.tracks[row][0] * this.noteSliceWidth, this.drawY - this.slotHeight, 0);
                        }
                    }
                }

                if (this.tracks[row][3] != 2) {
                    this.drawX = this.trackX + (row / this.columns + 1 - this.focusIndex) * this.columnWidth + 4;
                    this.drawRowY = this.laneY + row % this.columns * this.slotHeight;
                    // The head animates (frame 0 for 4 ticks, frame 1 for 2) and is drawn lower in
                    // the sprite by [3] rows, so judged rows show their result frame.
                    this.drawY = this.drawRowY - this.sceneTick % 6 / 4 * this.noteHeight - this.tracks[row][3] * this.noteHeight;
                    graphics.setClip(this.drawX, this.drawRowY, this.noteWidth, this.noteHeight);
                    graphics.drawImage(this.tiles[0], this.drawX - this.tracks[row][0] * this.noteWidth, this.drawY, 0);
                    // A judged row shows its frame for 12 draws and is then marked finished and
                    // hidden.
                    if (this.tracks[row][4] > 0 && --this.tracks[row][4] == 0) {
                        this.tracks[row][3] = 1;
                    }
                }
            }
        }

        graphics.setClip(this.trackX + this.columnWidth - 4, this.cursorY, 36, 9);
        // The cursor sprite cycles through three 9-pixel frames, changing every 2 ticks.
        graphics.drawImage(this.sprites[3], this.trackX + this.columnWidth - 4, this.cursorY - (2 - this.sceneTick / 2 % 3) * 9, 0);
        if (holding) {
            graphics.setClip(this.trackX + this.columnWidth + 4, this.cursorY - 20, 20, 20);
            graphics.drawImage(this.sprites[7], this.trackX + this.columnWidth + 4 - this.sceneTick % 3 * 20, this.cursorY - 20, 0);
            graphics.setClip(this.trackX + this.columnWidth + 4, this.cursorY, this.noteWidth, this.noteHeight);
            graphics.drawImage(this.tiles[0], this.trackX + this.columnWidth + 4 - this.tracks[this.heldIndex][0] * this.noteWidth, this.cursorY - 4 * this.noteHeight, 0);
        }

        this.drawGirl(graphics);
        graphics.translate(0, -this.canvas.menuOffsetY);
    }

    /**
     * Judges row elapsed against the cursor with o = cursorY + 10 - laneY and row top r = (elapsed
     * % 8) * 20. r + 5 < o < r + 18 is perfect and r <= o <= r + 20 nice. Example: elapsed 5 and
     * cursorY 130 give r = 100 and o = 110, a perfect. A hold in range becomes held (state 2).
     */
    private boolean tryHitTrack() {
        if (this.elapsed > 0 && this.elapsed < this.tracks.length && this.tracks[this.elapsed][1] != 0) {
            if (this.tracks[this.elapsed][3] == 0) {
                if (this.cursorY + 10 - this.laneY > this.elapsed % this.columns * this.slotHeight + 5 && this.cursorY + 10 - this.laneY < this.elapsed % this.columns * this.slotHeight + 18) {
                    if (this.tracks[this.elapsed][1] < 5) {
                        ++this.perfectHits;
                        this.addCombo();
                        this.addScore(bonusPoints[1]);
                        this.tracks[this.elapsed][3] = 4;
                        this.tracks[this.elapsed][4] = 12;
                        this.startEffect(Config.trackEffects[0], 87, this.trackX + this.columnWidth + 14, this.elapsed % this.columns * this.slotHeight + 10 + this.laneY);
                    } else {
                        holding = true;
                        this.heldIndex = this.elapsed;
                        this.tracks[this.elapsed][3] = 2;
                    }
                } else if (this.cursorY + 10 - this.laneY >= this.elapsed % this.columns * this.slotHeight && this.cursorY + 10 - this.laneY <= this.elapsed % this.columns * this.slotHeight + this.slotHeight) {
                    if (this.tracks[this.elapsed][1] < 5) {
                        ++this.niceHits;
                        this.addCombo();
                        this.addScore(bonusPoints[0]);
                        this.tracks[this.elapsed][3] = 3;
                        this.tracks[this.elapsed][4] = 12;
                        this.startEffect(Config.trackEffects[0], 88, this.trackX + this.columnWidth + 14, this.elapsed % this.columns * this.slotHeight + 10 + this.laneY);
                    } else {
                        holding = true;
                        this.heldIndex = this.elapsed;
                        this.tracks[this.elapsed][3] = 2;
                    }
                }

                return true;
            }
        }

        // Without a pending note on the current row, the press resets the streak and costs 10
        // points.
        this.streak = 0;
        this.addScore(-(bonusPoints[0] >> 1));
        return false;
    }

    private void handleFireKey(int keyCode) {
        switch (keyCode) {
            case 5:
            case 15:
                this.tryHitTrack();
                break;
            default:
                break;
        }
    }

    /**
     * A release code of -100 is ignored. The hold succeeds when released within one row of its
     * end: a length-4 hold started at row 10 succeeds from elapsed 13.
     */
    private void handleFireRelease(int keyCode) {
        if (keyCode != -100 && holding) {
            holding = false;
            this.tracks[this.heldIndex][3] = 1;
            if (this.elapsed - this.heldIndex >= this.tracks[this.heldIndex][2] - 1) {
                ++this.perfectHits;
                this.addCombo();
                this.addScore(bonusPoints[2]);
            } else {
                this.streak = 0;
                ++this.misses;
            }

            this.heldIndex = 0;
        }

    }

    /**
     * Tap geometry: notes travel 104 pixels to the centre in 3000 ms, and 15 slots are available.
     */
    private void setupTap() {
        this.noteTravel = this.baseSpeed + 20;
        this.period = 3000;
        this.noteWidth = 20;
        this.noteHeight = 20;
        this.beatIndex = 0;
        this.hitFlash = 0;
        holding = false;
        this.notes = new int[15][];
        this.spawnTimes = new long[this.notes.length];
        this.startTime = System.currentTimeMillis();
    }

    /**
     * mode 1 adds jitter: lane 0 gets centerX plus -19..19, lane 1 centerX - 104 + 0..9 and lane 2
     * centerX + 104 - 0..9. Any other mode value returns the exact positions, and a lane outside
     * 0..2 returns 0.
     */
    private int laneX(int lane, int mode) {
        int x = 0;
        if (mode == 1) {
            if (lane == 0) {
                x = centerX + this.random.nextInt() % 20;
            } else if (lane == 1) {
                x = centerX - this.noteTravel + Math.abs(this.random.nextInt() % 10);
            } else if (lane == 2) {
                x = centerX + this.noteTravel - Math.abs(this.random.nextInt() % 10);
            }
        } else if (lane == 0) {
            x = centerX;
        } else if (lane == 1) {
            x = centerX - this.noteTravel;
        } else if (lane == 2) {
            x = centerX + this.noteTravel;
        }

        return x;
    }

    private void spawnTapNote(int noteKind, int length) {
        int slot = 0;

        // This takes the first empty slot, and drops the note when none is empty.
        while (slot < this.notes.length) {
            if (this.notes[slot] == null) {
                this.notes[slot] = new int[8];
                int randomValue = this.random.nextInt();
                this.notes[slot][0] = Math.abs(randomValue % 3);
                this.notes[slot][1] = noteKind;
                if (noteKind < 5) {
                    // Tap notes use jittered spawn x, but hold notes use exact lane x.
                    // drawTapTrail picks the tail direction by comparing [2] with these exact
                    // values.
                    this.notes[slot][2] = this.laneX(Math.abs(this.random.nextInt() % 3), 1);
                } else {
                    // The spawn side is drawn independently of [0], so the key a note needs does
                    // not depend on where it comes from. The hold length stored is half of the
                    // merged beat count.
                    this.notes[slot][2] = this.laneX(Math.abs(this.random.nextInt() % 3), 2);
                    this.notes[slot][6] = length / 2;
                    this.notes[slot][7] = 0;
                }

                this.notes[slot][3] = centerY - FontRenderer.arcHeight(centerX, this.notes[slot][2], this.noteTravel);
                spawnTimes[slot] = System.currentTimeMillis();
                break;
            }

            ++slot;
        }

    }

    private void updateTap() {
        // Tap mode leads the clock by one full period (3000 ms). A note spawned now reaches
        // the centre exactly as its beat plays.
        int beat = (int) (System.currentTimeMillis() - this.startTime + this.period) / speedTable[this.canvas.songIndex];
        if (this.hitFlash > 0) {
            --this.hitFlash;
        }

        // The stored length was halved at spawn, so the factor 2 restores it. A 4-beat hold stores
        // 2, and 2 * 250 * 2 = 1000 ms at song 0.
        if (holding && System.currentTimeMillis() - this.holdStart > this.notes[this.heldIndex][6] * speedTable[this.canvas.songIndex] * 2) {
            ++this.perfectHits;
            holding = false;
            this.notes[this.heldIndex] = null;
            this.heldIndex = 0;
            this.addCombo();
            this.addEnergy(5);
        }

        this.beatFlip = false;
        // beatFlip is true only on the tick an even beat begins; drawTap uses it to show the
        // alternate note frame for that one tick.
        if (this.beatIndex < this.beats.length) {
            if (this.beatIndex != beat) {
                this.beatIndex = beat;
                if (this.beatIndex % 2 == 0) {
                    this.beatFlip = true;
                }

                if (this.beats[this.beatIndex % this.beats.length] != 0 && this.beats[this.beatIndex % this.beats.length] % 4 <= this.difficulty + 1) {
                    ++this.beatsPlayed;
                    int length = 0;
                    if (this.beats[this.beatIndex % this.beats.length] >= 5) {
                        int step = 1;
                        while (this.beats[(this.beatIndex + step) % this.beats.length] == this.beats[this.beatIndex % this.beats.length]) {
                            this.beats[(this.beatIndex + step) % this.beats.length] = 0;
                            length = step + 1;
                            ++step;
                        }
                    }

                    this.spawnTapNote(this.beats[this.beatIndex % this.beats.length], length);
                }
            }
        } else {
            if (this.beatIndex != beat) {
                this.beatIndex = beat;
            }

            if (this.beatIndex > this.beats.length + 25) {
                GameCanvas.gameStarted = false;
                GameCanvas.setNextState(42);
                return;
            }
        }

        for (int index = 0; index < this.notes.length; ++index) {
            if (this.notes[index] != null) {
                int travelled = (int) (System.currentTimeMillis() - this.spawnTimes[index]);
                int dx = centerX - this.notes[index][2];
                int dy = centerY - this.notes[index][3];
                // Position moves linearly from spawn to centre. For example a note from the left
                // (x0 = 5) at t = 1500 is at 5 + 104 * 1500 / 3000 = 57.
                this.notes[index][4] = this.notes[index][2] + dx * travelled / this.period;
                this.notes[index][5] = this.notes[index][3] + dy * travelled / this.period;
                if (this.notes[index][1] < 5) {
                    // A tap note rests on the centre once its period is over, and is missed 100 ms
                    // later.
                    if (travelled > this.period) {
                        this.notes[index][4] = centerX;
                        this.notes[index][5] = centerY;
                    }

                    if (travelled > this.period + 100) {
                        ++this.misses;
                        this.startEffect(Config.tapEffects[0], 89, centerX, centerY);
                        this.streak = 0;
                        this.notes[index] = null;
                    }
                } else if (this.notes[index][7] == 0 && travelled > this.period + 100) {
                    ++this.misses;
                    this.startEffect(Config.tapEffects[0], 89, centerX, centerY);
                    this.streak = 0;
                    this.notes[index] = null;
                }
            }
        }

    }

    /**
     * Notes are drawn at their current position [4]/[5]; the tile row comes from the note's lane
     * [0].
     */
    private void drawTap(Graphics graphics) {
        graphics.drawImage(this.backgrounds[0], 0, 0, 0);
        this.drawHud(graphics);

        for (int index = 0; index < this.notes.length; ++index) {
            if (this.notes[index] != null) {
                if (this.notes[index][1] >= 5) {
                    this.drawTapTrail(graphics, index);
                }

                if (this.notes[index][7] == 0) {
                    graphics.setClip(this.notes[index][4] - this.noteWidth / 2, this.notes[index][5] - this.noteHeight / 2, this.noteWidth, this.noteHeight);
                    graphics.drawImage(this.tiles[0], this.notes[index][4] - this.noteWidth / 2 + (this.beatFlip ? -this.noteWidth : 0), this.notes[index][5] - this.noteHeight / 2 - this.notes[index][0] * this.noteHeight, 20);
                }
            }
        }

        // The held note is drawn pinned to the centre with the alternate tile frame.
        if (holding) {
            graphics.setClip(centerX - this.noteWidth / 2, centerY - this.noteHeight / 2, this.noteWidth, this.noteHeight);
            graphics.drawImage(this.tiles[0], centerX - this.noteWidth / 2 - this.noteWidth, centerY - this.noteHeight / 2 - this.notes[this.heldIndex][0] * this.noteHeight, 20);
        }

        this.drawGirl(graphics);
    }

    private void drawTapTrail(Graphics graphics, int index) {
        int length;
        // The tail length in pixels is noteTravel times the beat count, over beats per period. At
        // song 0 with stored length 2 it is 104 * 2 * 2 / 12 = 34 pixels, drawn as 4-pixel
        // segments with a 2-pixel remainder.
        int segments = (length = this.noteTravel * this.notes[index][6] * 2 / (this.period / speedTable[this.canvas.songIndex])) % 4 == 0 ? length / 4 : length / 4 + 1;
        // The tail direction follows the exact spawn x, which only hold notes have. A note from
        // above trails upward and is clipped at centerY; from the left it trails left and is
        // clipped at centerX; from the right it trails right and is clipped at centerX.
        if (this.notes[index][2] == centerX) {
            for (int seg = 0; seg < segments; ++seg) {
                if (this.notes[index][5] - length + seg * 4 < centerY) {
                    int segH = (seg + 1) * 4 < length ? 4 : length % 4;
                    if (this.notes[index][5] - length + seg * 4 + segH < centerY) {
                        graphics.setClip(this.notes[index][2] - 8, this.notes[index][5] - length + seg * 4, 16, segH);
                    } else {
                        graphics.setClip(this.notes[index][2] - 8, this.notes[index][5] - length + seg * 4, 16, centerY - (this.notes[index][5] - length + seg * 4));
                    }

                    graphics.drawImage(this.sprites[9], this.notes[index][2] - 8 - this.notes[index][0] * 16, this.notes[index][5] - length + seg * 4, 20);
                }
            }
        } else if (this.notes[index][2] == centerX - this.noteTravel) {
            for (int seg = 0; seg < segments; ++seg) {
                if (this.notes[index][4] - length + seg * 4 < centerX) {
                    int segW = (seg + 1) * 4 < length ? 4 : length % 4;
                    if (this.notes[index][4] - length + seg * 4 + segW < centerX) {
                        graphics.setClip(this.notes[index][4] - length + seg * 4, this.notes[index][3] - 8, segW, 16);
                    } else {
                        graphics.setClip(this.notes[index][4] - length + seg * 4, this.notes[index][3] - 8, centerX - (this.notes[index][4] - length + seg * 4), 16);
                    }

                    graphics.drawImage(this.sprites[8], this.notes[index][4] - length + seg * 4, this.notes[index][3] - 8 - this.notes[index][0] * 16, 20);
                }
            }
        } else if (this.notes[index][2] == centerX + this.noteTravel) {
            for (int seg = 0; seg < segments; ++seg) {
                int segW = (seg + 1) * 4 < length ? 4 : length % 4;
                if (this.notes[index][4] + seg * 4 + segW > centerX) {
                    if (this.notes[index][4] + seg * 4 > centerX) {
                        graphics.setClip(this.notes[index][4] + seg * 4, this.notes[index][3] - 8, segW, 16);
                    } else {
                        graphics.setClip(centerX, this.notes[index][3] - 8, this.notes[index][4] + seg * 4 + segW - centerX, 16);
                    }

                    graphics.drawImage(this.sprites[8], this.notes[index][4] + seg * 4, this.notes[index][3] - 8 - this.notes[index][0] * 16, 20);
                }
            }
        }

    }

    /**
     * The key maps to a lane by (key - 12) >> 1, so 12, 14 and 16 give 0, 1 and 2. Squared
     * distance to the centre picks the result: under 36 perfect, under 100 nice, under 196 miss.
     * Any note under 256 is consumed and returns 0. Example: dx 3 and dy 4 give 25, a perfect.
     * Holds score points but add no combo or energy here.
     */
    private byte judgeTap(int key) {
        for (int index = 0; index < this.notes.length; ++index) {
            if (this.notes[index] != null) {
                int dx = this.notes[index][4] - centerX;
                int dy = this.notes[index][5] - centerY;
                int distSq = dx * dx + dy * dy;
                if (key - 12 >> 1 == this.notes[index][0]) {
                    if (distSq < 36) {
                        ++this.perfectHits;
                        this.addScore(bonusPoints[2]);
                        if (this.notes[index][1] < 5) {
                            this.startEffect(Config.tapEffects[0], 87, centerX, centerY);
                            this.addCombo();
                            this.addEnergy(5);
                        }
                    } else if (distSq < 100) {
                        ++this.niceHits;
                        this.addScore(bonusPoints[1]);
                        if (this.notes[index][1] < 5) {
                            this.startEffect(Config.tapEffects[0], 88, centerX, centerY);
                            this.addCombo();
                            this.addEnergy(2);
                        }
                    } else if (distSq < 196) {
                        if (this.notes[index][1] < 5) {
                            this.startEffect(Config.tapEffects[0], 89, centerX, centerY);
                        }
                        this.streak = 0;
                    }

                    if (distSq < 256) {
                        if (this.notes[index][1] < 5) {
                            this.notes[index] = null;
                        } else {
                            // Only one hold can be active; grabbing a new one first settles the
                            // old hold as a release.
                            if (holding) {
                                this.handleTapRelease(key);
                            }
                            holding = true;
                            this.heldIndex = index;
                            this.notes[index][7] = 1;
                            this.startEffect(Config.tapEffects[1], 92, centerX, centerY);
                            this.holdStart = System.currentTimeMillis();
                        }
                        return 0;
                    }
                }
            }
        }

        return 5;
    }

    private void handleTapLane(int keyCode) {
        switch (keyCode) {
            case 12:
            case 14:
            case 16:
                // Pressing 12, 14 or 16 stores the judge result; an empty press (5) starts the
                // centre shake.
                this.hitFlash = this.judgeTap(keyCode);
                break;
            default:
                break;
        }
    }

    private void handleTapRelease(int keyCode) {
        switch (keyCode) {
            case 12:
            case 14:
            case 16:
                if (holding) {
                    // A release is accepted 100 ms before the full hold time, which is length *
                    // ms-per-beat * 2 as in updateTap.
                    if (System.currentTimeMillis() - this.holdStart > this.notes[this.heldIndex][6] * speedTable[this.canvas.songIndex] * 2 - 100) {
                        ++this.perfectHits;
                        this.addCombo();
                        this.addEnergy(10);
                    } else {
                        this.streak = 0;
                        this.hitFlash = 4;
                    }

                    // The hold ends whether the release was early or complete, freeing its slot.
                    this.notes[this.heldIndex] = null;
                    this.heldIndex = 0;
                    holding = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Raises streak and maxStreak. The combo banner (act 3) plays at a streak of 10, and act 4 at
     * 30, 50, 70 and so on, since (streak - 10) % 20 must be 0.
     */
    private void addCombo() {

        ++this.streak;
        if (this.streak > this.maxStreak) {
            this.maxStreak = this.streak;
        }

        if (this.streak % 10 == 0) {
            if (this.streak == 10) {
                this.addGirlAct(3, 1);
            } else if ((this.streak - 10) % 20 == 0) {
                this.addGirlAct(4, 1);
            }
        }

    }

    /**
     * In mode 31 energy grows without a cap. Otherwise it grows only with a streak of at least 2
     * and no bonus running. Crossing 100 starts act 2, so 98 + 5 leaves 103, and the next call
     * clamps it to 100.
     */
    private void addEnergy(int amount) {
        if (this.mode == 31) {
            this.energy += amount;
        } else if (this.streak >= 2 && !this.bonusActive) {
            if (this.energy < 100) {
                this.energy += amount;
                if (this.energy >= 100) {
                    this.addGirlAct(2, 0);
                }
            } else {
                this.energy = 100;
            }
        }

    }
}
