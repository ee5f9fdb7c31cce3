/*
 * Runs one playable level of a tile-based side-view action game as a single screen, from the zone
 * title card through play, pause, messages, the result screen and the closing credits. resetLevel
 * and buildMap turn GameMIDlet data tables into the map, player, enemies, spikes, doors,
 * platforms, pickups and other sprites, and reuse any of them whose fields are still set. Each
 * tick update runs player physics through updatePlayer and checks for goals, messages and
 * checkpoints, then tickState steps the animations for the current screenState. Key handlers route
 * each game action by screenState and then by the player's moveState. paint places the camera and
 * draws the world through drawWorld, and all of these share the player fields, the enemy arrays
 * and the static alert flags on PlayerSprite.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameScene
{
    /**
     * Counts 0 through 8 and wraps; advanceAnimFrame moves it on each play tick while
     * PlayerSprite.flashing is set.
     */
    int animFrame = 0;
    /**
     * Opening progress of the pause menu: release sets it to 0, update in state 2 raises it to 4,
     * and drawPauseMenu draws a growing band until it reaches 3.
     */
    int fadeStep;
    /**
     * Source rectangle and frame size in uiImage passed to Entity.drawFrame for the four marks
     * drawHud draws, using frame indices 0 to 3.
     */
    short[] hudBarRect = { 265, 15, 16, 16 };
    short[] hudBarSize = { 8, 8 };
    /**
     * Source rectangles in uiImage for the banner drawWipe shows after a failed level (fail) or a
     * cleared one (clear); both share bannerOrigin.
     */
    short[] failBannerRect = { 0, 21, 152, 8 };
    short[] clearBannerRect = { 0, 30, 152, 8 };
    short[] bannerOrigin = { 76, 0 };
    // per-step offsets of a mover turning at the end of a horizontal path
    static byte[][] ringOffsets = { { -11, -5 }, { -5, -11 }, { 5, -11 }, { 11, -5 }, { 0, 0 }, { 11, 5 },
            { 5, 11 }, { -5, 11 }, { -11, 5 }, { 0, 0 } };
    // per-step offsets of a mover turning at the end of a vertical path
    static byte[][] ringOffsetsReverse = { { 5, -11 }, { 11, -5 }, { 11, 5 }, { 5, 11 }, { 0, 0 }, { -5, 11 },
            { -11, 5 }, { -11, -5 }, { -5, -11 }, { 0, 0 } };
    /**
     * Goal for the current level, read in buildMap; isLevelComplete compares the player's column
     * with entry 0 on levels 1 and 2, and compares the exact cell (entries 0 and 1) on levels 3,
     * 4, 5 and 7.
     */
    short[] levelGoal;
    /**
     * Lines scrolled by the credits in state 6; set from GameMIDlet when level 7 is finished and
     * cleared again when the credits end.
     */
    String[] creditLines;
    /**
     * Ticks the credits run in tickState state 6 before handleMenuKey(99) returns to the main
     * menu.
     */
    int creditFrames = 124;
    /**
     * Created on first use by nextRandom.
     */
    Random random;
    /**
     * Tile ids that isBlocksMovement treats as blocking; they decide where the player, enemies and
     * platforms can stand and where an edge ends.
     */
    short[] solidTileIds = { 0, 1, 2, 3, 5, 7, 8, 9, 10, 12, 13, 20, 24, 25, 26, 27, 32, 39, 49, 50, 51, 52, 53, 55,
            56, 58, 60, 70, 71, 72, 78, 79, 80, 81, 82, 208, 225, 226, 227, 232, 249, 250, 251, 252, 253, 255, 256,
            258, 260, 270, 271, 272, 278, 279, 280, 281, 282 };
    /**
     * Tile ids that isClimbSupport reports as a wall; used for things met while facing direction
     * 4, the direction with negative speedX.
     */
    short[] climbableTileIds = { 20, 10, 8, 1, 82, 280 };
    /**
     * Tile ids that isLadderSupport reports as a wall; used for things met while facing direction
     * 3, the direction with positive speedX.
     */
    short[] ladderTileIds = { 20, 4, 6, 7, 9, 10, 38, 80, 201, 208, 210, 282 };
    /**
     * Tile ids that isClimbTile accepts as a ledge the player can grab while facing direction 4.
     */
    short[] hazardTileIds = { 8, 10, 20, 225, 270, 271, 82, 280 };
    /**
     * Tile ids that isLadderTile accepts as a ledge the player can grab while facing direction 3.
     */
    short[] doorTileIds = { 7, 9, 10, 20, 25, 70, 71, 208, 80, 282 };
    /**
     * Tile ids checked by isSpawnTile and canClimbUp.
     */
    short[] spawnTileIds = { 42, 15, 242, 215 };
    /**
     * Tile ids checked by isSwitchTile and canClimbDown; clearDoor writes tile 13, one of these
     * ids, into the map.
     */
    short[] switchTileIds = { 39, 13, 239, 213 };
    /**
     * Player moveStates for which checkFallingOff returns true; the jump (5) and fall (6) states
     * and the hanging and climbing states are not listed, so callers use the test to mean the
     * player is in a standing or crouching state.
     */
    short[] actorStateIds = { 1, 2, 3, 4, 7, 8, 20, 21, 25, 26, 27, 28 };
    /**
     * Tile ids for which isSolidAt returns true; canStandUp refuses to stand the player up when
     * the cell above holds one of them.
     */
    short[] passableTileIds = { 0, 1, 2, 3, 4, 5, 20, 80, 81, 82, 280, 281, 282, 201, 202, 204, 205, 206 };
    /**
     * Tile ids that isGroundTile accepts; a ledge can be grabbed only when the cell above it is
     * not one of them.
     */
    short[] groundTileIds = { 0, 1, 2, 3, 4, 5, 8, 20, 80, 81, 82 };
    /**
     * Screen state: -1 zone title, 0 opening reveal, 1 play, 2 pause menu, 3 wipe and result, 4
     * camera pan to the platforms, 5 message box, 6 credits.
     */
    int screenState;
    /**
     * Per-state tick counter; each change of screenState resets it to 0.
     */
    int stateTimer;
    /**
     * True when the result screen follows a finished level and false after a death; it picks the
     * result colours and what handleMenuKey does next.
     */
    boolean levelCleared;
    PlayerSprite player;
    /**
     * Whether the fire action throws (true) or punches (false); action 149 toggles it, and it is
     * turned off when the fire action finds no ammo.
     */
    boolean armed;
    /**
     * The moveState to return to when look-around mode (moveState 27) ends.
     */
    int savedState;
    /**
     * Two impact sprites: slot 0 for a hit on an enemy and slot 1 for a hit on the player, as
     * chosen in showImpact.
     */
    AnimatedSprite[] hitSparks;
    /**
     * The player's single shot effect, so only one shot can be in flight at a time; spawnExitBurst
     * places it and updateProjectile runs it.
     */
    AnimatedSprite shotSprite;
    /**
     * Foot columns, 5 px in from each side of the player's box; set by updateCameraTargets.
     */
    int rightFootCol=0;
    int leftFootCol=0;
    /**
     * The cell holding the player's position, refreshed by updateCameraTargets at the start of
     * each tick.
     */
    int tileCol=0;
    int tileRow=0;
    /**
     * Player bounding box in world pixels, recomputed by updateCameraTargets from the frame size
     * and offset.
     */
    int playerLeft;
    int playerTop;
    int playerRight;
    int playerBottom;
    /**
     * Toggles 0/1 so that advanceTimer moves the platforms only on every second tick.
     */
    int platformTick;
    TileMap map;
    AnimatedSprite[] fallingSprites;
    /**
     * Splash shown where the player lands on a tile 24 or 224; created only when such tiles exist.
     */
    AnimatedSprite goalSprite;
    /**
     * Sprites with a cell each; touching a cell kills the player in collectCoin, and enemies treat
     * the cell as blocked. Entries become null when used, so every reader checks for null.
     */
    AnimatedSprite[] coinSprites;
    /**
     * Built only on level 7; their cells count as walls and floor in isBlocksMovement,
     * isClimbSupport and isLadderSupport.
     */
    AnimatedSprite[] trapSprites;
    AnimatedSprite[] flameSprites;
    AnimatedSprite[] spikeSprites;
    AnimatedSprite[] doorSprites;
    /**
     * For each door, the [col, row] map cell that clearDoor sets to tile 13 when that door is
     * opened.
     */
    int[][] doorTargets;
    SpriteLayer[] platforms;
    /**
     * Cells holding tile 30, each as [col, row, done]; tryFireAtTarget sets done to 1, and the
     * level reacts once all are done.
     */
    int[][] pathTargets;
    /**
     * Static, so the current level number is kept when a new GameScreen is made.
     */
    static int levelNumber;
    /**
     * Enemy actors; updateDeadEnemy sets an entry to null after its death animation, so every loop
     * checks for null.
     */
    PlayerSprite[] enemies;
    AnimatedSprite muzzleFlashSprite;
    /**
     * Pickups placed on cells; kind 0 refills ammo to 12 and kind 1 refills health to 6 when the
     * player enters the cell.
     */
    AnimatedSprite[] pickups;
    int[] pickupKinds;
    /**
     * Sprites tied to enemies by ownerIndex; they animate only while the owner stays in moveState
     * 5 (bullets) or 4 (fireballs), and are dropped after that.
     */
    AnimatedSprite[] bullets;
    AnimatedSprite[] fireballs;
    /**
     * Horizontal screen position the camera eases the player toward: 54 when facing direction 3
     * and 176 - 54 = 122 when facing direction 4, leaving more room ahead of the player.
     */
    int cameraOffsetBase = 54;
    /**
     * Largest number of pixels between the top of the view and the player's y before
     * updateCameraPosition scrolls down.
     */
    int cameraLead = 123;
    /**
     * The player's x within the 176 px view; the view's left edge is player x minus cameraTarget.
     */
    int cameraTarget;
    /**
     * World x of the view's left edge, clamped to the map in drawGameView.
     */
    int cameraMinX = 0;
    /**
     * World y of the view's top edge.
     */
    int cameraY;
    /**
     * Selected pause-menu item, 0 to 4; -1 outside the pause menu.
     */
    int menuIndex;
    /**
     * True while the key driving the climb is held; checked in updatePlayerState for moveState 13.
     */
    boolean climbKeyHeld;
    /**
     * Phase of the camera pan in state 4 (0 closing bands, 1 hold, 2 opening bands); introCounter
     * times each phase.
     */
    int introPhase;
    int introCounter;
    /**
     * Saved camera values for the pan: pendingX and pendingY bring the play camera back, and
     * pendingW and pendingH are the view origin shown during the pan.
     */
    public int pendingX;
    public int pendingY;
    public int pendingW;
    public int pendingH;
    /**
     * Per-tick camera scroll, ±12 or 0, while in look-around mode.
     */
    public int cameraDeltaX=0;
    /**
     * Camera values in place when look-around mode began; they bound how far the view may move and
     * are restored on exit.
     */
    public int savedCameraTarget;
    public int savedCameraY=0;
    public int cameraDeltaY=0;
    /**
     * Level checkpoints as [col, row]; checkpointReached marks which have been visited, and entry
     * 0 is marked from the start.
     */
    short[][] checkpoints;
    boolean[] checkpointReached;
    /**
     * Position of the latest noise, read by enemies through getEnemyTurn; set during a tick and
     * cleared at the end of updateEnemyAnims, so it lasts one tick.
     */
    int[] lastHitPos;
    /**
     * Asks update to repaint the whole 176x192 area, including the top HUD strip, once.
     */
    boolean dirty;
    /**
     * Asks update to repaint from y 16 down once, leaving the top strip alone.
     */
    boolean dirtyTop;
    /**
     * Message texts per trigger cell; messageTargets holds [col, row] per message and messageShown
     * makes each one show only once.
     */
    String[][] messages;
    short[][] messageTargets;
    boolean[] messageShown;
    /**
     * Message shown by drawMessageBox; -1 when none.
     */
    int messageIndex;
    /**
     * Look-around scan line position, 0 to 20; drawHud places the line at y = 44 + scanStep * 8.
     */
    int scanStep=0;
    /**
     * Pause menu labels; item 2 is replaced at draw time by the sound label with its current on or
     * off state.
     */
    String[] menuLabels= {"continue", "restart", "sound:", "main menu", "exit" };
    
    /**
     * Builds the level straight away through resetLevel, so the screen starts at the zone title
     * card.
     */
    public GameScreen( GameCanvas canvas )
    {
        super( canvas );
        resetLevel();
    }
    
    /**
     * Rebuilds the level and restarts at the title card. buildMap reuses any level object whose
     * field is still set, so callers decide what a reset keeps by setting fields to null first, as
     * handleMenuKey and clearLevel do.
     */
    final void resetLevel()
    {
        armed = true;
        buildMap();
        shotSprite = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[10],
                GameMIDlet.instance.data[11], AnimatedSprite.attackCycle );
        // State -1 shows the zone title; tickState moves on after 15 ticks.
        screenState = -1;
        // Input stays off until tickState reaches state 1.
        setInputEnabled( false );
        stateTimer = 0;
        levelCleared=false;
        menuIndex=-1;
        dirty=false;
        dirtyTop=false;
        scanStep=0;
        platformTick=0;
        // The credits set a 200 delay, so a reset puts the normal frame delay back.
        canvas.setFrameDelay( 100 );
        setUpdateEnabled( true );
    }
    
    /**
     * Draws the message box as a band centred on y 104 that grows 6 px above and below per
     * stateTimer step; with stateTimer at its limit of 4 it spans y 80 to 128. Lines are centred
     * vertically: for 2 lines the first goes at 115 - 14 = 101 and the next at 108.
     */
    final void drawMessageBox( Graphics graphics )
    {
        int top = 104 - stateTimer * 6;
        int height = stateTimer * 6 << 1;
        graphics.setClip( 0, top, 176, height );
        graphics.setColor( 99, 97, 132 );
        graphics.fillRect( 0, top, 176, height );
        graphics.setColor( 0, 0, 0 );
        graphics.drawLine( 0, top, 176, top );
        graphics.drawLine( 0, top + height - 1, 176, top + height - 1 );
        graphics.setColor( 255, 255, 255 );
        int lineY = 115 - 7 * messages[messageIndex].length;
        for ( int i = 0; i < messages[messageIndex].length; i++ )
        {
            GameMIDlet.drawText( graphics, GameMIDlet.instance.uiImage, messages[messageIndex][i], 88, lineY, 0, 15,
                    GameMIDlet.smallFont, 5, 1 );
            lineY += 7;
        }
    }
    
    /**
     * Places trap sprites at the centre of their cells, only on level 7 and only when none exist
     * yet; the stored col and row let findTrapIndex count those cells as walls.
     */
    final void buildHazards()
    {
        short[][] spots;
        if ( trapSprites == null && levelNumber == 7 && ( spots = GameMIDlet.instance.data[76] ) != null )
        {
            this.trapSprites = new AnimatedSprite[spots.length];
            int i = 0;
            while ( i < spots.length )
            {
                ( this.trapSprites[i] = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[30],
                        GameMIDlet.instance.data[31], AnimatedSprite.blinkCycle ) ).setPosition( ( spots[i][0] << 5 ) + 16,
                                ( spots[i][1] << 5 ) + 16 );
                this.trapSprites[i].col = spots[i][0];
                this.trapSprites[i].row = spots[i][1];
                this.trapSprites[i].setVisible( true );
                ++i;
            }
        }
    }
    
    /**
     * Builds or rebuilds every level object and places the player. buildHazards runs before
     * buildPlatforms and the player spawn because isBlocksMovement, which both of them use,
     * consults the trap cells.
     */
    final void buildMap()
    {
        // Level 6 loads no goal; it ends through tryFireAtTarget instead of isLevelComplete.
        if ( levelNumber != 6 )
        {
            int levelIndex;
            // The goal table skips level 6: levels 1 to 5 use entries 0 to 4, and level 7 uses
            // entry 5.
            if ( levelNumber == 7 )
            {
                levelIndex = levelNumber - 1;
            }
            else
            {
                levelIndex = levelNumber;
            }
            this.levelGoal = GameMIDlet.instance.data[77][levelIndex - 1];
        }
        // The map is kept across resets, so tile changes made by clearDoor and tryFireAtTarget
        // stay until clearLevel sets map to null.
        if ( this.map == null )
        {
            this.map = new TileMap( GameMIDlet.instance.tileImage, GameMIDlet.instance.data[35 + levelNumber] );
            this.map.bgTile = GameMIDlet.instance.backgroundTile;
        }
        buildPaths();
        buildDoors();
        buildSpikes();
        buildFallingSprites();
        buildHazards();
        buildCoins();
        buildBullets();
        buildEnemies();
        buildPlatforms();
        // Rebuilt on every reset, unlike most level objects.
        this.hitSparks = new AnimatedSprite[2];
        for ( int i = 0; i < this.hitSparks.length; ++i )
        {
            ( this.hitSparks[i] = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[8],
                    GameMIDlet.instance.data[9], AnimatedSprite.jumpCycle ) ).setVisible( false );
        }
        // A fresh player each build: 12 ammo (or none when the game starts unarmed) and 6 health.
        this.player = new PlayerSprite( GameMIDlet.instance.playerImage, true );
        if ( GameMIDlet.instance.unarmedStart )
        {
            this.player.ammo = 0;
            this.armed = false;
        }
        else
        {
            this.player.ammo = 12;
        }
        this.player.health = 6;
        // With no checkpoints loaded, start at checkpoint 0; otherwise respawn at the checkpoint
        // before the first one not yet reached.
        if ( this.checkpoints == null )
        {
            this.checkpoints = GameMIDlet.instance.data[77 + levelNumber];
            spawnPlayerAt( this.checkpoints[0][0], this.checkpoints[0][1] );
            this.checkpointReached = new boolean[this.checkpoints.length];
            for ( int i = 1; i < this.checkpointReached.length; ++i )
            {
                this.checkpointReached[i] = false;
            }
            this.checkpointReached[0] = true;
        }
        else
        {
            for ( int i = 0; i < this.checkpointReached.length; ++i )
            {
                if ( !this.checkpointReached[i] )
                {
                    // Example: reached flags [true, true, false] put the player at checkpoint 1; a
                    // first unreached index of 0 is clamped to checkpoint 0.
                    int j = i - 1;
                    if ( j < 0 )
                    {
                        j = 0;
                    }
                    spawnPlayerAt( this.checkpoints[j][0], this.checkpoints[j][1] );
                    // Returning here means buildMessages runs only on the first build or when
                    // every checkpoint has been reached.
                    return;
                }
            }
            // All checkpoints reached: respawn at the last one.
            spawnPlayerAt( this.checkpoints[this.checkpoints.length - 1][0],
                    this.checkpoints[this.checkpoints.length - 1][1] );
        }
        buildMessages();
    }
    
    /**
     * Loads the level's messages once; handleMenuKey sets them to null when moving to the next
     * level so the next level's set is loaded.
     */
    final void buildMessages()
    {
        if ( this.messages == null )
        {
            this.messages = GameMIDlet.instance.loadMessages( levelNumber );
            if ( this.messages != null )
            {
                this.messageTargets = GameMIDlet.instance.loadMessageTargets( levelNumber );
                this.messageShown = new boolean[this.messages.length];
                for ( int i = 0; i < this.messageShown.length; ++i )
                {
                    this.messageShown[i] = false;
                }
                this.messageIndex = -1;
            }
        }
    }
    
    /**
     * Loads spike positions once. Level 3 has no table; levels 1 and 2 use tables 70 and 71, and
     * levels 4 to 7 use 72 to 75, so the table index skips level 3. Each spike is centred in its
     * cell horizontally and sits at the cell's bottom.
     */
    final void buildSpikes()
    {
        if ( this.spikeSprites == null )
        {
            short[][] spots = null;
            if ( levelNumber != 3 )
            {
                int levelIndex;
                if ( levelNumber > 3 )
                {
                    levelIndex = levelNumber - 1;
                }
                else
                {
                    levelIndex = levelNumber;
                }
                spots = GameMIDlet.instance.data[69 + levelIndex];
            }
            if ( spots != null )
            {
                this.spikeSprites = new AnimatedSprite[spots.length];
                for ( int i = 0; i < this.spikeSprites.length; ++i )
                {
                    ( this.spikeSprites[i] = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[26],
                            GameMIDlet.instance.data[27], AnimatedSprite.pauseCycle ) ).col = spots[i][0];
                    this.spikeSprites[i].row = spots[i][1];
                    this.spikeSprites[i].setPosition( 16 + ( spots[i][0] << 5 ), 32 + ( spots[i][1] << 5 ) );
                    this.spikeSprites[i].setVisible( true );
                }
            }
        }
    }
    
    /**
     * Loads doors once, only for levels 4 and up (tables 66 and on). Each entry is [col, row,
     * targetCol, targetRow]; the target cell is rewritten when the door is opened.
     */
    final void buildDoors()
    {
        if ( this.doorSprites == null )
        {
            short[][] spots = null;
            if ( levelNumber > 3 )
            {
                spots = GameMIDlet.instance.data[62 + levelNumber];
            }
            if ( spots != null )
            {
                this.doorTargets = new int[spots.length][2];
                this.doorSprites = new AnimatedSprite[spots.length];
                for ( int i = 0; i < this.doorSprites.length; ++i )
                {
                    ( this.doorSprites[i] = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[28],
                            GameMIDlet.instance.data[29], AnimatedSprite.holdCycle ) ).col = spots[i][0];
                    this.doorSprites[i].row = spots[i][1];
                    this.doorSprites[i].setPosition( 16 + ( spots[i][0] << 5 ), 32 + ( spots[i][1] << 5 ) );
                    this.doorTargets[i][0] = spots[i][2];
                    this.doorTargets[i][1] = spots[i][3];
                    this.doorSprites[i].setVisible( true );
                }
            }
        }
    }
    
    /**
     * Collects every tile 30 in the map into pathTargets, column by column, and trims the list. It
     * is skipped while platforms or paths already exist, so progress on pulled switches survives a
     * respawn.
     */
    final void buildPaths()
    {
        if ( this.platforms == null && this.pathTargets == null )
        {
            // map.tiles is indexed [column][row]: tiles.length is the column count and
            // tiles[0].length the row count.
            for ( int i = 0; i < this.map.tiles.length; ++i )
            {
                for ( int j = 0; j < this.map.tiles[0].length; ++j )
                {
                    if ( this.map.tileAt( i, j ) == 30 )
                    {
                        addPath( i, j );
                    }
                }
            }
            this.pathTargets = trimPaths( this.pathTargets );
        }
    }
    
    /**
     * Creates the enemies from a table of [direction, kind, col, row]. Kinds 3 and 5 get role 2
     * and the rest role 1, the kind becomes the starting moveState through placeActor, and kinds 4
     * and 5 each get a fireball or bullet sprite tied to them.
     */
    final void buildEnemies()
    {
        this.muzzleFlashSprite = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[12],
                GameMIDlet.instance.data[13], AnimatedSprite.idleCycle );
        short[][] spots;
        if ( ( spots = GameMIDlet.instance.data[42 + levelNumber] ) != null )
        {
            this.enemies = new PlayerSprite[spots.length];
            for ( int i = 0; i < spots.length; ++i )
            {
                this.enemies[i] = new PlayerSprite( GameMIDlet.instance.spriteImage, false );
                this.enemies[i].direction = spots[i][0];
                this.enemies[i].speedX = 0;
                switch ( spots[i][1] )
                {
                    case 3:
                    {
                        this.enemies[i].role = 2;
                        break;
                    }
                    case 5:
                    {
                        this.enemies[i].role = 2;
                        break;
                    }
                    default:
                    {
                        this.enemies[i].role = 1;
                        break;
                    }
                }
                placeActor( this.enemies[i], spots[i][1], spots[i][2], spots[i][3] );
                // Direction 4 faces toward smaller x, so the sprite is mirrored.
                if ( this.enemies[i].direction == 4 )
                {
                    this.enemies[i].setFlip( 1 );
                }
                if ( this.enemies[i].moveState == 4 )
                {
                    addFireball( i );
                }
                else if ( this.enemies[i].moveState == 5 )
                {
                    addBullet( i );
                }
            }
            // Trimmed so later loops see no trailing empty slots; the result is null when no enemy
            // needed one.
            this.fireballs = compactSprites( this.fireballs );
            this.bullets = compactSprites( this.bullets );
        }
    }
    
    /**
     * Adds a bullet sprite for an enemy in the first free slot. The position depends on facing: 8
     * px ahead for direction 3 or 10 px back for direction 4, and 36 px above the enemy's feet.
     */
    final void addBullet( final int enemyIndex )
    {
        int slot = 0;
        // growSprites always leaves at least one null slot, so the scan below stops on a free one.
        this.bullets = growSprites( this.bullets );
        while ( slot < this.bullets.length && this.bullets[slot] != null )
        {
            ++slot;
        }
        this.bullets[slot] = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[18],
                GameMIDlet.instance.data[19], AnimatedSprite.fireCycle );
        if ( this.enemies[enemyIndex].direction == 3 )
        {
            this.bullets[slot].setPosition( this.enemies[enemyIndex].getX() + 8, this.enemies[enemyIndex].getY() - 36 );
        }
        else
        {
            this.bullets[slot].setPosition( this.enemies[enemyIndex].getX() - 10, this.enemies[enemyIndex].getY() - 36 );
        }
        this.bullets[slot].ownerIndex = enemyIndex;
        this.bullets[slot].flipState = this.enemies[enemyIndex].flipState;
        this.bullets[slot].setVisible( true );
    }
    
    /**
     * Same as addBullet but for fireball sprites tied to enemies in moveState 4.
     */
    final void addFireball( final int enemyIndex )
    {
        int slot = 0;
        this.fireballs = growSprites( this.fireballs );
        while ( slot < this.fireballs.length && this.fireballs[slot] != null )
        {
            ++slot;
        }
        this.fireballs[slot] = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[20],
                GameMIDlet.instance.data[21], AnimatedSprite.cursorCycle );
        if ( this.enemies[enemyIndex].direction == 3 )
        {
            this.fireballs[slot].setPosition( this.enemies[enemyIndex].getX() + 8,
                    this.enemies[enemyIndex].getY() - 36 );
        }
        else
        {
            this.fireballs[slot].setPosition( this.enemies[enemyIndex].getX() - 10,
                    this.enemies[enemyIndex].getY() - 36 );
        }
        this.fireballs[slot].ownerIndex = enemyIndex;
        this.fireballs[slot].flipState = this.enemies[enemyIndex].flipState;
        this.fireballs[slot].setVisible( true );
    }
    
    /**
     * Places an actor by cell: x starts at the cell's left edge and y at its bottom, so with col 3
     * and row 5 that is (96, 192). Kinds 1 and 2 stand at the right edge, kind 3 at the centre
     * unless the tile below is 70 or 71, and kinds 4 and 5 are inset by facing. Other kinds get no
     * position here.
     */
    final void placeActor( final PlayerSprite actor, final int kind, final int col, final int row )
    {
        actor.moveState = kind;
        final int x = col << 5;
        final int y = row + 1 << 5;
        switch ( kind )
        {
            case 1:
            case 2:
            {
                this.setActorDirection( actor, x + 32, y, PlayerSprite.shieldSeq );
                return;
            }
            case 3:
            {
                if ( this.map.tileAt( col, row + 1 ) != 70 && this.map.tileAt( col, row + 1 ) != 71 )
                {
                    this.setActorDirection( actor, x + 16, y, PlayerSprite.shieldSeq );
                    return;
                }
                this.setActorDirection( actor, x + 32, y, PlayerSprite.shieldSeq );
                return;
            }
            case 4:
            {
                if ( actor.direction == 3 )
                {
                    this.setActorDirection( actor, x + 6, y, PlayerSprite.rollSeq );
                    return;
                }
                this.setActorDirection( actor, x + 26, y, PlayerSprite.rollSeq );
                break;
            }
            case 5:
            {
                if ( actor.direction == 3 )
                {
                    this.setActorDirection( actor, x + 3, y, PlayerSprite.leapSeq );
                    return;
                }
                this.setActorDirection( actor, x + 29, y, PlayerSprite.leapSeq );
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Sets the animation and the position together for an actor.
     */
    final void setActorDirection( final PlayerSprite actor, final int x, final int y, final byte[] sequence )
    {
        actor.setSequence( sequence );
        actor.setPosition( x, y );
    }
    
    /**
     * Makes three flame sprites, but only when the level has coins; spawnFlame reuses them, so at
     * most three flames show at once.
     */
    final void buildFlames()
    {
        if ( this.coinSprites != null )
        {
            this.flameSprites = new AnimatedSprite[3];
            for ( int i = 0; i < 3; ++i )
            {
                this.flameSprites[i] = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[4],
                        GameMIDlet.instance.data[5], AnimatedSprite.walkCycle );
            }
        }
    }
    
    /**
     * Rebuilds the coin sprites on every call. Each coin sits at its cell's centre and bottom, and
     * the repeating 15-entry pattern advances some coins by one frame so that neighbours animate
     * out of step.
     */
    final void buildCoins()
    {
        this.coinSprites = null;
        short[][] spots;
        if ( ( spots = GameMIDlet.instance.data[56 + levelNumber] ) != null )
        {
            final int[] pattern = { 0, 1, 0, 1, 1, 1, 0, 0, 1, 0, 1, 0, 1, 1, 1 };
            int patternIndex = 0;
            this.coinSprites = new AnimatedSprite[spots.length];
            for ( int i = 0; i < this.coinSprites.length; ++i )
            {
                this.coinSprites[i] = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[6],
                        GameMIDlet.instance.data[7], AnimatedSprite.coinCycle );
                this.coinSprites[i].setVisible( true );
                this.coinSprites[i].setPosition( ( spots[i][0] << 5 ) + 16, spots[i][1] + 1 << 5 );
                this.coinSprites[i].col = spots[i][0];
                this.coinSprites[i].row = spots[i][1];
                // After 15 coins the pattern starts again from its first entry.
                if ( patternIndex >= pattern.length )
                {
                    patternIndex = 0;
                }
                if ( pattern[patternIndex] == 1 )
                {
                    this.coinSprites[i].advance();
                }
                ++patternIndex;
            }
            // On level 6 the third coin is removed; the array keeps its length, so readers must
            // skip null entries.
            if ( levelNumber == 6 )
            {
                this.coinSprites[2] = null;
            }
            buildFlames();
        }
    }
    
    /**
     * Builds the moving platforms for level 4 (table 64) and level 7 (table 65). Each entry is
     * [mode, col, row]. Mode 0 runs horizontally to the first column whose cell below the row
     * blocks movement; mode 1 runs down from two rows below the start to the row above the first
     * blocking cell. The table must leave such a cell, since sprites[1] is read right after the
     * search.
     */
    final void buildPlatforms()
    {
        if ( this.platforms == null )
        {
            short[][] pathData = null;
            if ( levelNumber == 4 )
            {
                pathData = GameMIDlet.instance.data[64];
            }
            else if ( levelNumber == 7 )
            {
                pathData = GameMIDlet.instance.data[65];
            }
            if ( pathData != null )
            {
                this.platforms = new SpriteLayer[pathData.length];
                for ( int i = 0; i < pathData.length; ++i )
                {
                    final AnimatedSprite[] sprites = new AnimatedSprite[2];
                    final AnimatedSprite[] anchors = new AnimatedSprite[2];
                    int mode;
                    if ( pathData[i][0] == 0 )
                    {
                        mode = 0;
                        sprites[0] = this.newEdgeSprite( pathData[i][1], pathData[i][2], 0 );
                        for ( int col = pathData[i][1] + 1; col < this.map.tiles.length; ++col )
                        {
                            if ( this.isBlocksMovement( col, pathData[i][2] + 1 ) )
                            {
                                sprites[1] = this.newEdgeSprite( col, pathData[i][2], 1 );
                                break;
                            }
                        }
                        // Two movers circle the loop: one starts on the upper line heading 3 with
                        // stepX 6, the other on the lower line heading 4 with stepX -6.
                        anchors[0] = this.newPlatformEnd( ( sprites[0].col << 5 ) + 32,
                                ( sprites[0].row << 5 ) - 10, 3, 6, 0 );
                        anchors[1] = this.newPlatformEnd( sprites[1].col << 5,
                                ( sprites[1].row << 5 ) + 21, 4, -6, 0 );
                    }
                    else
                    {
                        mode = 1;
                        sprites[0] = this.newEdgeSprite( pathData[i][1], pathData[i][2], 2 );
                        for ( int row = pathData[i][2] + 2; row < this.map.tiles[0].length; ++row )
                        {
                            if ( this.isBlocksMovement( pathData[i][1], row ) )
                            {
                                sprites[1] = this.newEdgeSprite( pathData[i][1], row - 1, 3 );
                                break;
                            }
                        }
                        // The vertical loop puts mover 0 on the right side heading 1 (stepY 6,
                        // moving down) and mover 1 one tile to the left heading 2 (stepY -6,
                        // moving up).
                        anchors[0] = this.newPlatformEnd( ( sprites[0].col << 5 ) + 32,
                                ( sprites[0].row << 5 ) + 32, 1, 0, 6 );
                        anchors[1] = this.newPlatformEnd( anchors[0].x - 32,
                                ( sprites[1].row << 5 ) - 32, 2, 0, -6 );
                    }
                    // Set before the SpriteLayer is built, for that class to use.
                    SpriteLayer.image = GameMIDlet.instance.spriteImage;
                    ( this.platforms[i] = new SpriteLayer( sprites, anchors ) ).mode = mode;
                }
            }
        }
    }
    
    /**
     * Creates one platform mover. turnStep -1 means it is on a straight stretch; movePlatform runs
     * steps 1 to 5 or 6 to 10 through the ring offsets when it turns.
     */
    final AnimatedSprite newPlatformEnd( final int x, final int y, final int heading, final int stepX, final int stepY )
    {
        final AnimatedSprite sprite = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[34],
                GameMIDlet.instance.data[35], AnimatedSprite.sequenceAll );
        sprite.heading = heading;
        sprite.turnStep = -1;
        sprite.stepX = stepX;
        sprite.stepY = stepY;
        sprite.setPosition( x, y );
        sprite.setVisible( true );
        return sprite;
    }
    
    /**
     * Creates an end piece for a platform path at the centre of its cell, 1 px below the cell's
     * bottom. Kind 0 and 1 are the two ends of a horizontal path (kind 1 mirrored); kinds 2 and 3
     * are the top and bottom of a vertical one.
     */
    final AnimatedSprite newEdgeSprite( final int col, final int row, final int kind )
    {
        final AnimatedSprite sprite = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[32],
                GameMIDlet.instance.data[33], AnimatedSprite.ALL );
        sprite.setVisible( true );
        sprite.col = col;
        sprite.row = row;
        sprite.setPosition( 16 + ( col << 5 ), ( row + 1 << 5 ) + 1 );
        switch ( kind )
        {
            case 0:
            {
                sprite.frameIndex = 0;
                break;
            }
            case 1:
            {
                sprite.frameIndex = 0;
                sprite.flipState = 1;
                break;
            }
            case 2:
            {
                sprite.frameIndex = 4;
                break;
            }
            case 3:
            {
                sprite.frameIndex = 2;
                break;
            }
            default:
                break;
        }
        return sprite;
    }
    
    /**
     * Loads the pickups once per life. The pickupKinds check keeps collected ones gone across
     * resets until handleMenuKey sets both arrays to null after a death. Each entry is [kind, col,
     * row], placed 24 px below the cell's top.
     */
    final void buildBullets()
    {
        short[][] pathData;
        if ( this.pickupKinds == null && ( pathData = GameMIDlet.instance.data[49 + levelNumber] ) != null )
        {
            this.pickups = new AnimatedSprite[pathData.length];
            this.pickupKinds = new int[pathData.length];
            for ( int i = 0; i < pathData.length; ++i )
            {
                this.pickupKinds[i] = pathData[i][0];
                if ( this.pickupKinds[i] == 1 )
                {
                    this.pickups[i] = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[22],
                            GameMIDlet.instance.data[23], AnimatedSprite.runCycle );
                }
                else
                {
                    this.pickups[i] = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[24],
                            GameMIDlet.instance.data[25], AnimatedSprite.flashCycle );
                }
                this.pickups[i].col = pathData[i][1];
                this.pickups[i].row = pathData[i][2];
                this.pickups[i].setPosition( ( pathData[i][1] << 5 ) + 16, ( pathData[i][2] << 5 ) + 24 );
                this.pickups[i].setVisible( true );
            }
        }
    }
    
    /**
     * Makes a sprite for every tile 24 or 224 in the map, only on the first build. The splash
     * sprite is created only when at least one such tile exists.
     */
    final void buildFallingSprites()
    {
        if ( this.fallingSprites == null )
        {
            for ( int i = 0; i < this.map.tiles.length; ++i )
            {
                for ( int j = 0; j < this.map.tiles[0].length; ++j )
                {
                    if ( this.map.tileAt( i, j ) == 24 || this.map.tileAt( i, j ) == 224 )
                    {
                        addFallingSprite( i, j );
                    }
                }
            }
            this.fallingSprites = compactSprites( this.fallingSprites );
            if ( this.fallingSprites != null )
            {
                this.goalSprite = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[16],
                        GameMIDlet.instance.data[17], AnimatedSprite.splashCycle );
            }
        }
    }
    
    /**
     * Returns an array with at least one null slot: the same array if one exists, otherwise a copy
     * 5 longer (a full array of 5 becomes 10 with slots 5 to 9 empty), or a new array of 5 for
     * null. Callers fill slots from the front so compactSprites can count them.
     */
    final AnimatedSprite[] growSprites( AnimatedSprite[] sprites )
    {
        if ( sprites != null )
        {
            int freeSlot = -1;
            for ( int i = 0; i < sprites.length; ++i )
            {
                if ( sprites[i] == null )
                {
                    freeSlot = i;
                    break;
                }
            }
            if ( freeSlot == -1 )
            {
                final AnimatedSprite[] old = sprites;
                sprites = new AnimatedSprite[sprites.length + 5];
                for ( int i = 0; i < old.length; ++i )
                {
                    sprites[i] = old[i];
                }
            }
            return sprites;
        }
        sprites = new AnimatedSprite[5];
        return sprites;
    }
    
    /**
     * Adds a sprite for the tile 24 or 224 at (col, row), choosing its frame from its neighbours:
     * frame 2 with matching tiles on both sides, 1 with one only on the left, and 0 when the left
     * is not one, whatever lies right. It is recorded one row up, matching what checkFallingTile
     * looks for.
     */
    final void addFallingSprite( final int col, final int row )
    {
        int slot = 0;
        this.fallingSprites = growSprites( this.fallingSprites );
        while ( slot < this.fallingSprites.length && this.fallingSprites[slot] != null )
        {
            ++slot;
        }
        this.fallingSprites[slot] = new AnimatedSprite( GameMIDlet.instance.spriteImage, GameMIDlet.instance.data[14],
                GameMIDlet.instance.data[15], AnimatedSprite.downCycle );
        this.fallingSprites[slot].setVisible( true );
        if ( this.map.tileAt( col - 1, row ) == 24 || this.map.tileAt( col - 1, row ) == 224 )
        {
            if ( this.map.tileAt( col + 1, row ) == 24 || this.map.tileAt( col + 1, row ) == 224 )
            {
                this.fallingSprites[slot].frameIndex = 2;
            }
            else
            {
                this.fallingSprites[slot].frameIndex = 1;
            }
        }
        else
        {
            this.fallingSprites[slot].frameIndex = 0;
        }
        this.fallingSprites[slot].setPosition( col << 5, ( row - 1 << 5 ) + 6 );
        this.fallingSprites[slot].col = col;
        this.fallingSprites[slot].row = row - 1;
    }
    
    /**
     * Copies the leading non-null entries into an exact-size array, or returns null when the input
     * is null or starts with null. Any entry after the first null is dropped.
     */
    final AnimatedSprite[] compactSprites( final AnimatedSprite[] sprites )
    {
        AnimatedSprite[] result = null;
        if ( sprites != null )
        {
            int count = 0;
            for ( int i = 0; i < sprites.length && sprites[i] != null; ++i )
            {
                ++count;
            }
            if ( count != 0 )
            {
                result = new AnimatedSprite[count];
                for ( int i = 0; i < count; ++i )
                {
                    result[i] = sprites[i];
                }
            }
        }
        return result;
    }
    
    /**
     * Spawns the player at a checkpoint cell. With blocking floor below, the player stands there
     * facing direction 3. On entry tile 14, the player starts hanging (state 12) facing the side
     * of the map that holds more room.
     */
    final void spawnPlayerAt( final int col, final int row )
    {
        if ( this.isBlocksMovement( col, row + 1 ) )
        {
            placePlayerOnGround( col, row );
            // Overrides the half-map facing that placePlayerOnGround chose.
            this.player.direction = 3;
            this.player.setFlip( 0 );
            return;
        }
        if ( this.isEntryTile( col, row ) )
        {
            this.player.setPosition( 16 + ( col << 5 ), row << 5 );
            this.player.moveState = 12;
            this.player.setSequence( PlayerSprite.fallSeq );
            if ( col < this.map.tiles.length >> 1 )
            {
                this.player.direction = 3;
            }
            else
            {
                this.player.direction = 4;
            }
            // Resets the camera so the new spawn is framed at once rather than eased toward.
            this.cameraTarget = this.cameraOffsetBase;
            this.cameraY = this.player.getY() - this.cameraLead;
        }
    }
    
    final boolean isEntryTile( final int col, final int row )
    {
        return this.map.tileAt( col, row ) == 14;
    }
    
    /**
     * Stands the player on the floor of the cell. playerBottom is y - offsetY + height, so setting
     * y = (row + 1) * 32 - (height - offsetY) puts the frame's bottom on the row line. With row 3,
     * height 40 and offset 36: y = 128 - 4 = 124, and the bottom is 124 - 36 + 40 = 128.
     */
    final void placePlayerOnGround( final int col, final int row )
    {
        this.player.moveState = 1;
        this.player.setSequence( PlayerSprite.idleSeq );
        final int x = ( col << 5 ) + 16;
        final int y = row + 1 << 5;
        final int landY = y - ( this.player.getFrameSize( 0 )[1] - this.player.getFrameOffset( 0 )[1] );
        this.player.setPosition( x, landY );
        if ( col < this.map.tiles.length >> 1 )
        {
            this.player.direction = 3;
        }
        else
        {
            this.player.direction = 4;
        }
        this.cameraTarget = this.cameraOffsetBase;
        this.cameraY = this.player.getY() - this.cameraLead;
    }
    
    /**
     * Turns a key into a game action and routes it by screen state. During the message box (state
     * 5) any key resumes play; the title, wipe, pan and credit states ignore presses here.
     */
    public final void onKeyPressed( final int key )
    {
        final int gameAction = this.canvas.getGameAction( key );
        switch ( this.screenState )
        {
            case 1:
            {
                handleGameKey( gameAction );
                return;
            }
            case 2:
            {
                handleMenuSelect( gameAction );
                return;
            }
            case 3:
            {
                handleMenuKey( gameAction );
                return;
            }
            case 5:
            {
                resumePlay();
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Releases matter only during play (state 1).
     */
    public final void onKeyReleased( final int key )
    {
        final int gameAction = this.canvas.getGameAction( key );
        switch ( this.screenState )
        {
            case 1:
            {
                handleReleasedKey( gameAction );
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Sends the release that stops the current movement, used when play is interrupted by the
     * pause menu or a message so no motion carries on afterward. While climbing it releases the
     * action for the current climb direction (1 going up, 6 going down), which clears
     * climbKeyHeld; otherwise it releases the action matching the facing.
     */
    final void chooseExitState()
    {
        if ( this.player.moveState == 13 )
        {
            if ( this.player.speedY < 0 )
            {
                handleReleasedKey( 1 );
                return;
            }
            handleReleasedKey( 6 );
            return;
        }
        if ( this.player.direction == 3 )
        {
            handleReleasedKey( 5 );
            return;
        }
        handleReleasedKey( 2 );
    }
    
    /**
     * First handles the global actions: 85 (crawl modifier), 100 (pause), 111 (look-around mode)
     * and 149 (toggle armed). A dead player ignores the rest, and everything else goes to the
     * handler for the current moveState.
     */
    final void handleGameKey( int gameAction )
    {
        if ( gameAction == 85 )
        {
            this.player.crawlHeld = true;
            // Pressing the crawl modifier while running (state 4) drops straight into a crawl.
            if ( this.player.moveState == 4 )
            {
                startRespawn( this.player.direction );
            }
            return;
        }
        // release() switches to the pause menu; the synthetic key release then stops the player,
        // and the forced repaint shows the menu at once.
        if ( gameAction == 100 )
        {
            release();
            chooseExitState();
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            return;
        }
        if ( gameAction == 111 )
        {
            // Look-around mode can start only from states 1, 7, 9 or 12, outside an enemy alert,
            // off spikes and with no hurt timer running. checkSpikeTouch in this test also applies
            // its damage if the player stands on spikes.
            if ( this.player.moveState != 1 && this.player.moveState != 7 && this.player.moveState != 9
                    && this.player.moveState != 12 )
            {
                if ( this.player.moveState == 27 )
                {
                    handleRightKeyMenu( gameAction );
                }
            }
            else if ( !PlayerSprite.flashing && !checkSpikeTouch() && this.player.hurtTimer == -1 )
            {
                this.scanStep = 0;
                this.savedState = this.player.moveState;
                this.player.moveState = 27;
                this.savedCameraTarget = this.cameraTarget;
                this.savedCameraY = this.cameraY;
                this.cameraDeltaX = 0;
                this.cameraDeltaY = 0;
                return;
            }
            return;
        }
        if ( gameAction == 149 )
        {
            // Toggling while in an aim stance first lowers the weapon through action 56.
            if ( this.player.moveState == 2 )
            {
                handleSelectKey( 56 );
            }
            else if ( this.player.moveState == 8 )
            {
                handleSelectKey( 56 );
            }
            this.armed = !this.armed;
            this.dirty = true;
            return;
        }
        if ( this.player.health <= 0 )
        {
            return;
        }
        switch ( this.player.moveState )
        {
            case 1:
            {
                handleActorKey( gameAction );
                return;
            }
            case 2:
            {
                handleSelectKey( gameAction );
                return;
            }
            case 4:
            {
                handleDownKey( gameAction );
                return;
            }
            // States 5 and 6 accept steering only when the jump was not a fixed-direction one
            // (ready false).
            case 5:
            {
                if ( !this.player.ready )
                {
                    handleLeftKey( gameAction );
                    return;
                }
                break;
            }
            case 6:
            {
                if ( !this.player.ready )
                {
                    handleLeftKey( gameAction );
                    return;
                }
                break;
            }
            case 7:
            {
                handleStandKey( gameAction );
                return;
            }
            case 8:
            {
                handleSelectKey( gameAction );
                return;
            }
            case 9:
            {
                handleRightKey( gameAction );
                return;
            }
            case 12:
            {
                handleAirKey( gameAction );
                return;
            }
            case 13:
            {
                handleHangingKey( gameAction );
                return;
            }
            case 27:
            {
                handleRightKeyMenu( gameAction );
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Look-around controls: the direction actions set a 12 px per tick camera scroll that update
     * applies within limits, and action 111 restores the saved moveState and camera.
     */
    final void handleRightKeyMenu( final int gameAction )
    {
        switch ( gameAction )
        {
            case 1:
            {
                this.cameraDeltaY = -12;
                return;
            }
            case 2:
            {
                this.cameraDeltaX = -12;
                return;
            }
            case 5:
            {
                this.cameraDeltaX = 12;
                return;
            }
            case 6:
            {
                this.cameraDeltaY = 12;
                return;
            }
            case 111:
            {
                this.player.moveState = this.savedState;
                this.cameraTarget = this.savedCameraTarget;
                this.cameraY = this.savedCameraY;
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Stops the look-around scroll on the axis whose key was released.
     */
    final void releaseMenuKey( final int gameAction )
    {
        switch ( gameAction )
        {
            case 1:
            {
                this.cameraDeltaY = 0;
                return;
            }
            case 2:
            {
                this.cameraDeltaX = 0;
                return;
            }
            case 5:
            {
                this.cameraDeltaX = 0;
                return;
            }
            case 6:
            {
                this.cameraDeltaY = 0;
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Handles key releases during play. Releasing the crawl modifier while crawling (state 3)
     * stands the player into a run at speed 8. canJumpOver tests headroom, and only then is the
     * player raised 5 px, undoing the drop that startRespawn made.
     */
    final void handleReleasedKey( int gameAction )
    {
        if ( gameAction == 85 )
        {
            this.player.crawlHeld = false;
            if ( this.player.moveState == 3 )
            {
                this.player.crawlHeld = false;
                if ( canJumpOver() )
                {
                    this.player.translate( 0, -5 );
                }
                // This speed is replaced by ±8 below; the run keeps the final value.
                this.player.speedX = ( ( this.player.direction == 3 ) ? 4 : -4 );
                if ( this.player.direction == 4 )
                {
                    this.player.setFlip( 1 );
                }
                else
                {
                    this.player.setFlip( 0 );
                }
                this.player.moveState = 4;
                this.player.setSequence( PlayerSprite.turnSeq );
                this.player.speedX = ( ( this.player.direction == 4 ) ? -8 : 8 );
            }
            return;
        }
        switch ( this.player.moveState )
        {
            case 3:
            {
                handleJumpKey( gameAction );
                return;
            }
            case 4:
            {
                handleTurnKey( gameAction );
                return;
            }
            case 5:
            {
                if ( !this.player.ready )
                {
                    handleMoveStopKey( gameAction );
                    return;
                }
                break;
            }
            case 6:
            {
                if ( !this.player.ready )
                {
                    handleMoveStopKey( gameAction );
                    return;
                }
                break;
            }
            case 13:
            {
                handleHangReleaseKey( gameAction );
                return;
            }
            case 27:
            {
                releaseMenuKey( gameAction );
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Pause menu input: actions 1 and 6 move the selection within 0 to 4, action 5 toggles sound
     * on item 2, and action 100 activates the item. Restart (item 1) sets checkpoints to null so
     * the player respawns at the first one, while the map and other kept objects stay as they are.
     */
    final void handleMenuSelect( final int gameAction )
    {
        switch ( gameAction )
        {
            case 1:
            {
                if ( this.menuIndex > 0 )
                {
                    --this.menuIndex;
                }
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                return;
            }
            case 5:
            {
                if ( this.menuIndex == 2 )
                {
                    GameMIDlet.instance.soundEnabled = !GameMIDlet.instance.soundEnabled;
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    return;
                }
                break;
            }
            case 6:
            {
                if ( this.menuIndex < this.menuLabels.length - 1 )
                {
                    ++this.menuIndex;
                }
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                return;
            }
            case 100:
            {
                switch ( this.menuIndex )
                {
                    case 0:
                    {
                        resumePlay();
                        return;
                    }
                    case 1:
                    {
                        this.checkpoints = null;
                        resetLevel();
                        return;
                    }
                    case 3:
                    {
                        // The screen reference is cleared and this screen's updates and input are
                        // turned off before the menu replaces it.
                        this.canvas.screen = null;
                        setUpdateEnabled( false );
                        setInputEnabled( false );
                        this.canvas.screen = new MenuScreen( this.canvas );
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                        return;
                    }
                    case 4:
                    {
                        GameMIDlet.quit();
                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            }
            default:
                break;
        }
    }
    
    /**
     * Result screen input, also called by the credits with action 99. Action 99 goes to the main
     * menu. Action 100 either moves to the next level, saving progress and clearing everything, or
     * after a death clears only the actors, pickups and alert so that resetLevel respawns at the
     * last checkpoint with doors, paths and platforms kept.
     */
    final void handleMenuKey( final int gameAction )
    {
        switch ( gameAction )
        {
            case 99:
            {
                this.canvas.screen = null;
                this.setUpdateEnabled( false );
                this.setInputEnabled( false );
                this.canvas.screen = new MenuScreen( this.canvas );
                this.canvas.repaint();
                break;
            }
            case 100:
            {
                setInputEnabled( false );
                if ( this.levelCleared )
                {
                    setInputEnabled( false );
                    ++levelNumber;
                    GameMIDlet.instance.saveProgress( levelNumber );
                    this.checkpoints = null;
                    this.messages = null;
                    this.messageTargets = null;
                    this.messageShown = null;
                    this.messageIndex = -1;
                    this.clearLevel();
                    this.resetLevel();
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    return;
                }
                setInputEnabled( false );
                PlayerSprite.flashing = false;
                PlayerSprite.effectTimer = 0;
                this.fallingSprites = null;
                this.enemies = null;
                this.pickups = null;
                this.pickupKinds = null;
                this.fireballs = null;
                this.bullets = null;
                resetLevel();
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Advances the animation of every remaining coin, once per play tick.
     */
    final void releaseEnemyIdle()
    {
        if ( this.coinSprites != null )
        {
            for ( int i = 0; i < this.coinSprites.length; ++i )
            {
                if ( this.coinSprites[i] != null )
                {
                    this.coinSprites[i].advance();
                }
            }
        }
    }
    
    /**
     * Plays each visible flame through walkCycle once and hides it on the last frame, freeing it
     * for spawnFlame.
     */
    final void updateFlames()
    {
        for ( int i = 0; i < this.flameSprites.length; ++i )
        {
            if ( this.flameSprites[i] != null && this.flameSprites[i].isVisible() )
            {
                if ( this.flameSprites[i].frameIndex == AnimatedSprite.walkCycle.length - 1 )
                {
                    this.flameSprites[i].setVisible( false );
                }
                else
                {
                    this.flameSprites[i].advance();
                }
            }
        }
    }
    
    /**
     * Steps the splash sprite; on its last frame it is hidden, and the advance after that readies
     * it for its next use.
     */
    final void updateFallingSprites()
    {
        if ( this.goalSprite != null && this.goalSprite.isVisible() )
        {
            if ( this.goalSprite.frameIndex == this.goalSprite.sequence.length - 1 )
            {
                this.goalSprite.setVisible( false );
            }
            this.goalSprite.advance();
        }
    }
    
    /**
     * Per-tick animation and state changes for the player's current moveState; movement physics is
     * in updatePlayer. For a dead player, checkHazardStop decides first: standing states start
     * dying, falling continues, and hanging or climbing states are dropped into a fall with no
     * animation this tick.
     */
    final void updatePlayerState()
    {
        final int frame = this.player.getFrameIndex();
        boolean alive = true;
        if ( this.player.health <= 0 )
        {
            alive = this.checkHazardStop();
        }
        if ( alive )
        {
            switch ( this.player.moveState )
            {
                // Standing throw stance: frame 0 leads in, frame 1 holds, and on fire
                // handleSelectKey(8) spends ammo and sets frame 2, which the advance turns into 3.
                // The next tick sees frame 3, advances again and releases the shot; after the last
                // frame the stance goes back to frame 1.
                case 2:
                {
                    if ( frame < 1 )
                    {
                        this.player.advanceFrame();
                        return;
                    }
                    if ( frame == this.player.getSequenceLength() - 1 )
                    {
                        this.player.setFrameIndex( 1 );
                        return;
                    }
                    if ( frame > 1 )
                    {
                        this.player.advanceFrame();
                        if ( frame == 3 )
                        {
                            this.spawnExitBurst();
                            return;
                        }
                        break;
                    }
                    if ( frame == 1 && this.player.throwQueued )
                    {
                        if ( this.player.ammo > 0 )
                        {
                            handleSelectKey( 8 );
                            this.player.advanceFrame();
                        }
                        this.player.throwQueued = false;
                        return;
                    }
                    break;
                }
                case 3:
                {
                    this.player.advanceFrame();
                    return;
                }
                case 4:
                {
                    this.player.advanceFrame();
                    return;
                }
                case 5:
                {
                    return;
                }
                // Falling: subState counts down from the 5 that a jump leaves behind. At 4 the
                // fall frame advances, and at 0 speedY grows from 6 to 8. Falls that begin
                // elsewhere count from whatever subState held.
                case 6:
                {
                    this.player.subState--;
                    if ( this.player.subState == 4 )
                    {
                        this.player.advanceFrame();
                        return;
                    }
                    if ( this.player.subState == 0 )
                    {
                        this.player.speedY += 2;
                        return;
                    }
                    break;
                }
                // Crouching throw stance: the same pattern as state 2 shifted one frame, holding
                // at 2 and releasing the shot when frame 4 is seen.
                case 8:
                {
                    if ( frame < 2 )
                    {
                        this.player.advanceFrame();
                        return;
                    }
                    if ( frame == this.player.getSequenceLength() - 1 )
                    {
                        this.player.setFrameIndex( 2 );
                        return;
                    }
                    if ( frame > 2 )
                    {
                        this.player.advanceFrame();
                        if ( frame == 4 )
                        {
                            this.spawnExitBurst();
                            return;
                        }
                        break;
                    }
                    if ( frame == 2 && this.player.throwQueued )
                    {
                        if ( this.player.ammo > 0 )
                        {
                            handleSelectKey( 8 );
                            this.player.advanceFrame();
                        }
                        this.player.throwQueued = false;
                        return;
                    }
                    break;
                }
                // Climbing: updatePlayer is skipped in this state, so movement happens here.
                // Changes happen only at frame 0 so a climb cycle always completes. Moving with
                // positive speedY onto a spawnTileIds cell enters state 23; moving the other way
                // onto a switchTileIds cell enters state 15. A blocked head or a released key
                // stops the climb and leaves the player hanging (state 12).
                case 13:
                {
                    if ( this.climbKeyHeld )
                    {
                        if ( this.player.speedY > 0 )
                        {
                            if ( this.canClimbUp() && this.player.getFrameIndex() == 0 )
                            {
                                this.player.speedY = 0;
                                this.player.speedX = 0;
                                this.player.moveState = 23;
                                this.player.setSequence( PlayerSprite.backJumpSeq );
                                return;
                            }
                        }
                        else
                        {
                            if ( this.canClimbDown() && this.player.getFrameIndex() == 0 )
                            {
                                this.player.speedY = 0;
                                this.player.speedX = 0;
                                if ( this.player.direction == 3 )
                                {
                                    this.player.flipState = 0;
                                }
                                else
                                {
                                    this.player.flipState = 1;
                                }
                                this.player.moveState = 15;
                                this.player.setSequence( PlayerSprite.hangSeq );
                                return;
                            }
                            if ( this.isHeadBlocked() )
                            {
                                this.player.moveState = 12;
                                this.player.speedY = 0;
                                this.player.speedX = 0;
                            }
                        }
                    }
                    else if ( this.player.getFrameIndex() == 0 )
                    {
                        this.player.moveState = 12;
                        this.player.speedY = 0;
                        this.player.speedX = 0;
                        return;
                    }
                    if ( this.player.moveState == 13 )
                    {
                        if ( this.player.getFrameIndex() == this.player.getSequenceLength() - 1 )
                        {
                            // The climb cycle is mirrored at the end of each pass, so it
                            // alternates sides.
                            this.player.setFlip( ( this.player.getFlip() == 0 ) ? 1 : 0 );
                        }
                        this.player.advanceFrame();
                        this.player.translate( this.player.speedX, this.player.speedY );
                        // The camera follows the climb by the same vertical step.
                        this.cameraY += this.player.speedY;
                        return;
                    }
                    break;
                }
                // Steps through climbOffsets, then stands the player on the floor of the cell
                // below the current y. If the cell above holds a passableTileIds tile, where
                // canStandUp would fail, the player crouches instead.
                case 15:
                {
                    if ( frame < this.player.getSequenceLength() - 1 )
                    {
                        this.player.advanceFrame();
                        this.player.translate( PlayerSprite.climbOffsets[frame][0],
                                PlayerSprite.climbOffsets[frame][1] );
                        return;
                    }
                    final int groundY = this.player.getY() / 32 + 1 << 5;
                    final int newY = groundY
                            - ( -this.player.getFrameOffset( 0 )[1] + this.player.getFrameSize( 0 )[1] );
                    this.player.setPosition( this.player.getX(), newY );
                    this.player.moveState = 1;
                    this.player.setSequence( PlayerSprite.idleSeq );
                    if ( this.isSolidAt( this.player.getX() >> 5, ( newY >> 5 ) - 1 ) )
                    {
                        this.startFall();
                        return;
                    }
                    break;
                }
                // Steps through headOffsets, then moves 4 px down and leaves the player hanging.
                case 16:
                {
                    if ( frame < this.player.getSequenceLength() - 1 )
                    {
                        this.player.advanceFrame();
                        this.player.translate( PlayerSprite.headOffsets[frame][0],
                                PlayerSprite.headOffsets[frame][1] );
                        return;
                    }
                    this.player.translate( 0, 4 );
                    this.player.moveState = 12;
                    this.player.setSequence( PlayerSprite.fallSeq );
                    return;
                }
                // Steps through vaultOffsets (x mirrored for direction 4), then stands the player
                // up 9 px; the player crouches again without headroom, and landing on a coin or
                // spike cell is then checked.
                case 17:
                {
                    if ( this.player.direction == 3 )
                    {
                        if ( frame < this.player.getSequenceLength() - 1 )
                        {
                            this.player.advanceFrame();
                            this.player.translate( PlayerSprite.vaultOffsets[frame][0],
                                    PlayerSprite.vaultOffsets[frame][1] );
                            return;
                        }
                        this.stopFall();
                        if ( this.isSolidAt( this.player.getX() >> 5, ( this.player.getY() >> 5 ) - 1 ) )
                        {
                            this.startFall();
                        }
                        this.collectCoin();
                        this.checkSpikeTouch();
                        return;
                    }
                    if ( frame < this.player.getSequenceLength() - 1 )
                    {
                        this.player.advanceFrame();
                        this.player.translate( -PlayerSprite.vaultOffsets[frame][0],
                                PlayerSprite.vaultOffsets[frame][1] );
                        return;
                    }
                    this.stopFall();
                    if ( this.isSolidAt( this.player.getX() >> 5, ( this.player.getY() >> 5 ) - 1 ) )
                    {
                        this.startFall();
                    }
                    this.collectCoin();
                    this.checkSpikeTouch();
                    return;
                }
                // Death animation; on its last frame the failed result screen starts.
                case 18:
                {
                    if ( this.player.getFrameIndex() == this.player.getSequenceLength() - 1 )
                    {
                        this.setInputEnabled( false );
                        this.screenState = 3;
                        this.stateTimer = 0;
                        this.levelCleared = false;
                        return;
                    }
                    this.player.advanceFrame();
                    return;
                }
                // Lowering the weapon from the standing stance ends in idle; state 21 does the
                // same from the crouching stance and ends crouched.
                case 20:
                {
                    if ( this.player.getFrameIndex() < this.player.getSequenceLength() - 1 )
                    {
                        this.player.advanceFrame();
                        return;
                    }
                    this.player.moveState = 1;
                    this.player.setSequence( PlayerSprite.idleSeq );
                    return;
                }
                case 21:
                {
                    if ( this.player.getFrameIndex() < this.player.getSequenceLength() - 1 )
                    {
                        this.player.advanceFrame();
                        return;
                    }
                    this.player.moveState = 7;
                    this.player.setSequence( PlayerSprite.stillSeq );
                    return;
                }
                // Grab animation; at frame 2 the player is left hanging.
                case 22:
                {
                    if ( this.player.getFrameIndex() == 2 )
                    {
                        this.player.moveState = 12;
                        this.player.setSequence( PlayerSprite.fallSeq );
                        return;
                    }
                    this.player.advanceFrame();
                    return;
                }
                // At frame 2 stands the player on the floor of the cell holding y + 6. Example: y
                // 250 gives the cell of 256, row 8, so the floor line is 288.
                case 23:
                {
                    if ( this.player.getFrameIndex() == 2 )
                    {
                        final int climbY = ( this.player.getY() + 6 >> 5 ) + 1 << 5;
                        final int newY = climbY
                                - ( this.player.getFrameSize( 0 )[1] - this.player.getFrameOffset( 0 )[1] );
                        this.player.setPosition( this.player.getX(), newY );
                        this.player.moveState = 1;
                        this.player.setSequence( PlayerSprite.idleSeq );
                        return;
                    }
                    this.player.advanceFrame();
                    return;
                }
                // Lowering over an edge: steps through weaponOffsets (x mirrored for direction 4),
                // then leaves the player hanging from the ledge in state 9.
                case 24:
                {
                    if ( this.player.direction == 3 )
                    {
                        if ( frame < this.player.getSequenceLength() - 1 )
                        {
                            this.player.advanceFrame();
                            this.player.translate( PlayerSprite.weaponOffsets[frame][0],
                                    PlayerSprite.weaponOffsets[frame][1] );
                            return;
                        }
                        this.player.moveState = 9;
                        this.player.setSequence( PlayerSprite.deadSeq );
                        return;
                    }
                    if ( frame < this.player.getSequenceLength() - 1 )
                    {
                        this.player.advanceFrame();
                        this.player.translate( -PlayerSprite.weaponOffsets[frame][0],
                                PlayerSprite.weaponOffsets[frame][1] );
                        return;
                    }
                    this.player.moveState = 9;
                    this.player.setSequence( PlayerSprite.deadSeq );
                    return;
                }
                // Pull animation; at frame 4 the path switch in the cell above is marked through
                // tryFireAtTarget.
                case 25:
                {
                    if ( this.player.getFrameIndex() == this.player.getSequenceLength() - 1 )
                    {
                        this.player.moveState = 1;
                        this.player.setSequence( PlayerSprite.idleSeq );
                        return;
                    }
                    this.player.advanceFrame();
                    if ( this.player.getFrameIndex() == 4 )
                    {
                        this.tryFireAtTarget( this.tileCol, this.tileRow - 1 );
                        return;
                    }
                    break;
                }
                // Push animation; at frame 4 the door in the player's cell is opened.
                case 26:
                {
                    if ( this.player.getFrameIndex() == this.player.getSequenceLength() - 1 )
                    {
                        this.player.moveState = 1;
                        this.player.setSequence( PlayerSprite.idleSeq );
                        return;
                    }
                    this.player.advanceFrame();
                    if ( this.player.getFrameIndex() == 4 )
                    {
                        this.clearDoor( this.tileCol, this.tileRow );
                        return;
                    }
                    break;
                }
                // Punch: when the frame being left is 5, it damages the first living enemy within
                // reach, and the sound plays as frame 3 is left. The last frame returns to idle.
                case 28:
                {
                    if ( frame != this.player.getSequenceLength() - 1 )
                    {
                        this.player.advanceFrame();
                        if ( frame == 5 )
                        {
                            for ( int i = 0; i < this.enemies.length; i++ )
                            {
                                if ( this.enemies[i] != null && this.enemies[i].moveState != 9
                                        && this.isNearEnemy( i ) )
                                {
                                    this.releaseActor( i );
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        this.player.moveState = 1;
                        this.player.setSequence( PlayerSprite.idleSeq );
                    }
                    if ( frame == 3 )
                    {
                        GameMIDlet.instance.playSound( 4 );
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * True when enemy i is within 2 px behind to 30 px ahead of the player in the facing direction
     * and its lower row (rows[0] of getEnemyRows) equals the player's row.
     */
    final boolean isNearEnemy( final int i )
    {
        boolean near = false;
        if ( this.player.direction == 3 )
        {
            if ( this.enemies[i].x - this.player.x >= -2 && this.enemies[i].x - this.player.x <= 30 )
            {
                near = true;
            }
        }
        else if ( this.player.x - this.enemies[i].x >= -2 && this.player.x - this.enemies[i].x <= 30 )
        {
            near = true;
        }
        if ( near )
        {
            final int[] rows = this.getEnemyRows( i );
            if ( this.tileRow == rows[0] )
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Applies one point of punch damage. At 0 health the enemy plays its death spin; otherwise,
     * unless it is crouch-shooting (state 8), it turns to face the player, plays the hit reaction
     * (13), and starts a full alert for all enemies (flashing on, effectTimer 50).
     */
    final void releaseActor( final int i )
    {
        this.enemies[i].health--;
        if ( this.enemies[i].health <= 0 )
        {
            this.enemies[i].moveState = 9;
            this.enemies[i].setSequence( PlayerSprite.spinKickSeq );
            return;
        }
        if ( this.enemies[i].moveState != 8 )
        {
            this.enemies[i].direction = ( ( this.player.direction == 3 ) ? 4 : 3 );
            this.enemies[i].flipState = ( ( this.player.flipState == 0 ) ? 1 : 0 );
            this.enemies[i].moveState = 13;
            this.enemies[i].setSequence( PlayerSprite.slashSeq );
            PlayerSprite.flashing = true;
            PlayerSprite.effectTimer = 50;
            this.enemies[i].alerted = true;
        }
    }
    
    /**
     * Drops the player 9 px and puts it in the crouched state 7 through startHit.
     */
    final void startFall()
    {
        this.player.translate( 0, 9 );
        this.startHit( this.player.direction );
    }
    
    /**
     * Raises the player 9 px, undoing startFall's drop, and returns to idle.
     */
    final void stopFall()
    {
        this.player.translate( 0, -9 );
        this.player.moveState = 1;
        this.player.setSequence( PlayerSprite.idleSeq );
    }
    
    /**
     * Recomputes the player's cell, bounding box and foot columns; many checks read these fields,
     * so this runs at the start of every tick. Example with x 100, width 20 and x offset 8: facing
     * 3 gives left 92 and right 112, and facing 4 mirrors the offset to give left 100 - 12 = 88
     * and right 108.
     */
    final void updateCameraTargets()
    {
        this.tileCol = this.player.getX() >> 5;
        this.tileRow = this.player.getY() >> 5;
        if ( this.player.direction == 3 )
        {
            this.playerLeft = this.player.getX() - this.player.getFrameOffset( 0 )[0];
            this.playerRight = this.playerLeft + this.player.getFrameSize( 0 )[0];
        }
        else
        {
            this.playerLeft = this.player.getX()
                    - ( this.player.getFrameSize( 0 )[0] - this.player.getFrameOffset( 0 )[0] );
            this.playerRight = this.playerLeft + this.player.getFrameSize( 0 )[0];
        }
        // Height comes from a fixed frame for some states so that the animation does not shift the
        // box.
        final int activeIndex = this.activeFrameIndex();
        this.playerTop = this.player.getY() - this.player.getFrameOffset( activeIndex )[1];
        this.playerBottom = this.playerTop + this.player.getFrameSize( activeIndex )[1];
        this.rightFootCol = this.playerRight - 5 >> 5;
        this.leftFootCol = this.playerLeft + 5 >> 5;
    }
    
    /**
     * Frame whose size gives the player's vertical box: frame 0 while running or punching, frame 1
     * while jumping or falling, otherwise the current frame.
     */
    final int activeFrameIndex()
    {
        switch ( this.player.moveState )
        {
            case 4:
            {
                return 0;
            }
            case 5:
            {
                return 1;
            }
            case 6:
            {
                return 1;
            }
            case 28:
            {
                return 0;
            }
            default:
            {
                return this.player.currentFrame();
            }
        }
    }
    
    /**
     * While falling onto an enemy's head area, kills that enemy at once. It returns false in every
     * case, so updatePlayer goes on with the normal fall.
     */
    final boolean checkTrapCollision()
    {
        final int enemyIndex;
        if ( this.player.moveState == 6 && ( enemyIndex = this.findTrapAt() ) != -1 )
        {
            this.enemies[enemyIndex].moveState = 9;
            this.enemies[enemyIndex].setSequence( PlayerSprite.spinKickSeq );
            this.enemies[enemyIndex].setFrameIndex( 2 );
            this.enemies[enemyIndex].health = 0;
        }
        return false;
    }
    
    /**
     * First enemy whose x is between -10 and +14 px of the player's x, with the player's bottom
     * strictly between 49 and 40 px above the enemy's feet; -1 when none.
     */
    final int findTrapAt()
    {
        if ( this.enemies != null )
        {
            for ( int i = 0; i < this.enemies.length; ++i )
            {
                if ( this.enemies[i] != null && this.player.getX() > this.enemies[i].getX() - 10
                        && this.player.getX() < this.enemies[i].getX() + 14
                        && this.playerBottom < this.enemies[i].getY() - 40
                        && this.playerBottom > this.enemies[i].getY() - 49 )
                {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Movement and collision for one tick. The order is: jump timing, ledge grab, then for
     * non-standing states platform landing, stomp, floor landing, head bump, falling off the map
     * and vertical motion. After that come walking off an edge, crawling off an edge, horizontal
     * motion unless a wall or the map edge stops it, and finally energy.
     */
    final void updatePlayer()
    {
        if ( this.player.moveState == 5 )
        {
            // A jump rises at speedY -9 for four ticks (36 px), holds at the top for two ticks
            // while subState is 5, and then becomes a fall at speed 6.
            if ( this.player.subState < 5 )
            {
                this.player.subState++;
                if ( this.player.subState == 4 )
                {
                    this.player.advanceFrame();
                }
            }
            else
            {
                this.player.moveState = 6;
                this.player.speedY = 6;
                this.player.setSequence( PlayerSprite.stepSeq );
            }
        }
        if ( this.checkOnLadder() )
        {
            this.player.ready = false;
            return;
        }
        if ( !this.checkFallingOff() )
        {
            if ( this.checkPlatformCollision() )
            {
                this.player.ready = false;
                return;
            }
            if ( this.checkTrapCollision() )
            {
                return;
            }
            if ( this.checkWallBlocks() )
            {
                this.player.ready = false;
                this.collectCoin();
                this.checkSpikeTouch();
                return;
            }
            if ( this.checkHazardOnPlayer() )
            {
                return;
            }
            if ( this.checkOffMap() )
            {
                return;
            }
            // In jump and fall states, no vertical step is taken while subState is 5; that gives
            // the hold at the top of the jump.
            if ( this.player.moveState != 6 && this.player.moveState != 5 )
            {
                this.player.translate( 0, this.player.speedY );
            }
            else if ( this.player.subState != 5 )
            {
                this.player.translate( 0, this.player.speedY );
            }
        }
        if ( this.checkFallTrigger() )
        {
            return;
        }
        if ( this.checkExit() )
        {
            return;
        }
        // A side wall at the next position cancels horizontal motion this tick.
        if ( !this.isLedgeAhead() )
        {
            switch ( this.player.direction )
            {
                case 3:
                {
                    // At the map's edges the rest of the tick is skipped, including the energy
                    // update.
                    if ( this.playerRight > this.map.tiles.length << 5 )
                    {
                        return;
                    }
                    break;
                }
                case 4:
                {
                    if ( this.playerLeft <= 0 )
                    {
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
            this.player.translate( this.player.speedX, 0 );
        }
        // Energy refills by 1 per tick up to PlayerSprite.maxEnergy. It drains by 3 per tick only
        // in states 7, 21, 8 or 3 with a tile 24 or 224 below, and reaching 0 starts the death.
        // Early returns above skip the energy update on landing and bumping ticks.
        if ( this.checkFallingOff() )
        {
            this.collectCoin();
            this.checkSpikeTouch();
            if ( this.player.moveState != 7 && this.player.moveState != 21 && this.player.moveState != 8
                    && this.player.moveState != 3 )
            {
                if ( this.player.energy < PlayerSprite.maxEnergy )
                {
                    this.player.energy++;
                    this.dirty = true;
                    return;
                }
            }
            else if ( this.map.tileAt( this.tileCol, this.tileRow + 1 ) != 24
                    && this.map.tileAt( this.tileCol, this.tileRow + 1 ) != 224 )
            {
                if ( this.player.energy < PlayerSprite.maxEnergy )
                {
                    this.player.energy++;
                    this.dirty = true;
                    return;
                }
            }
            else
            {
                this.dirty = true;
                this.player.energy -= 3;
                if ( this.player.energy <= 0 )
                {
                    this.startDying();
                    return;
                }
            }
        }
        else if ( this.player.energy < PlayerSprite.maxEnergy )
        {
            this.player.energy++;
            this.dirty = true;
        }
    }
    
    /**
     * Falling below the last map row ends the level as failed.
     */
    final boolean checkOffMap()
    {
        if ( this.player.moveState == 6 && this.tileRow > this.map.tiles[0].length )
        {
            this.setInputEnabled( false );
            this.screenState = 3;
            this.stateTimer = 0;
            this.levelCleared = false;
            return true;
        }
        return false;
    }
    
    /**
     * Tests the cells at 3 px inside each side of the player on the player's row for spikes. A
     * touch costs one health unless the hurt timer runs, and the 2-tick blink that follows
     * prevents a hit on every tick. It returns true when touched or when the hit brought health to
     * 0.
     */
    final boolean checkSpikeTouch()
    {
        boolean touched = false;
        if ( this.hasSpriteAt( this.spikeSprites, this.playerLeft + 3 >> 5, this.tileRow ) )
        {
            touched = true;
        }
        else if ( this.hasSpriteAt( this.spikeSprites, this.playerRight - 3 >> 5, this.tileRow ) )
        {
            touched = true;
        }
        if ( touched && this.player.hurtTimer == -1 )
        {
            this.dirty = true;
            this.player.health--;
            if ( this.player.health <= 0 )
            {
                return true;
            }
            this.player.hurtTimer = 2;
        }
        return touched;
    }
    
    /**
     * Decides what a dead player does this tick: true keeps the animation switch running and false
     * skips it. Standing states start the death animation, jump and fall states continue, and
     * hanging or climbing states are dropped 27 px into a fall.
     */
    final boolean checkHazardStop()
    {
        if ( this.checkFallingOff() )
        {
            this.startDying();
            this.setInputEnabled( true );
            return true;
        }
        switch ( this.player.moveState )
        {
            case 5:
            case 6:
                return true;
            case 9:
            case 12:
            case 13:
            case 22:
            case 23:
                this.player.moveState = 6;
                this.player.translate( 0, 27 );
                this.player.speedY = 6;
                this.player.setSequence( PlayerSprite.stepSeq );
                this.player.setFrameIndex( 2 );
                return false;
            default:
                return true;
        }
    }
    
    /**
     * True when the cell holds a hazardTileIds tile and the cell above it is not tile 21.
     */
    final boolean isClimbTile( final int col, final int row )
    {
        int tile = this.map.tileAt( col, row );
        for ( int i = 0; i < this.hazardTileIds.length; i++ )
        {
            if ( this.hazardTileIds[i] == tile && this.map.tileAt( col, row - 1 ) != 21 )
            {
                return true;
            }
        }
        return false;
    }
    
    final boolean isLadderTile( final int col, final int row )
    {
        int tile = this.map.tileAt( col, row );
        for ( int i = 0; i < this.doorTileIds.length; i++ )
        {
            if ( this.doorTileIds[i] == tile )
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when a jumping or falling player can catch a ledge. The player must be in the side of
     * its cell it faces (within 18 px of the left edge for direction 4, more than 14 px in for
     * direction 3), the next cell must be a grabbable tile with no ground tile above it, the
     * player's top must be less than 4 px below the row's top, and no floor may lie directly under
     * the player.
     */
    final boolean canGrabLedge()
    {
        if ( ( this.player.moveState == 5 || this.player.moveState == 6 && this.player.getFrameIndex() != 2 )
                && this.tileRow > 0 )
        {
            int offset = this.player.x - ( this.tileCol << 5 );
            if ( this.player.direction == 4 && offset < 18 )
            {
                if ( this.isClimbTile( this.tileCol - 1, this.tileRow )
                        && !this.isGroundTile( this.tileCol - 1, this.tileRow - 1 )
                        && this.playerTop - ( this.tileRow << 5 ) < 4
                        && !this.isBlocksMovement( this.tileCol, this.tileRow + 1 ) )
                {
                    return true;
                }
            }
            else if ( this.player.direction == 3 && offset > 14 && this.isLadderTile( this.tileCol + 1, this.tileRow )
                    && !this.isGroundTile( this.tileCol + 1, this.tileRow - 1 )
                    && this.playerTop - ( this.tileRow << 5 ) < 4
                    && !this.isBlocksMovement( this.tileCol, this.tileRow + 1 ) )
            {
                return true;
            }
        }
        return false;
    }
    
    final boolean isGroundTile( final int col, final int row )
    {
        if ( col >= 0 && row >= 0 && col < this.map.tiles.length && row < this.map.tiles[0].length )
        {
            int tile = this.map.tileAt( col, row );
            for ( int i = 0; i < this.groundTileIds.length; i++ )
            {
                if ( tile == this.groundTileIds[i] )
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Catches a ledge when canGrabLedge allows it: hanging state 9 pinned 3 px from the wall side
     * of the cell and 21 px below its top, with all motion stopped.
     */
    final boolean checkOnLadder()
    {
        if ( this.player.health > 0 && this.canGrabLedge() )
        {
            if ( this.player.direction == 3 )
            {
                this.player.moveState = 9;
                this.player.setSequence( PlayerSprite.deadSeq );
                this.player.setPosition( ( this.tileCol << 5 ) + 29, ( this.tileRow << 5 ) + 21 );
            }
            else if ( this.player.direction == 4 )
            {
                this.player.moveState = 9;
                this.player.setSequence( PlayerSprite.deadSeq );
                this.player.setPosition( ( this.tileCol << 5 ) + 3, ( this.tileRow << 5 ) + 21 );
            }
            this.player.speedX = 0;
            this.player.speedY = 0;
            return true;
        }
        return false;
    }
    
    /**
     * Starts a fall when the player is in a standing state but is neither on floor nor riding a
     * platform, as when walking off an edge. The fall starts at speed 10 and on its second frame.
     */
    final boolean checkFallTrigger()
    {
        if ( this.isStandingOnGround() )
        {
            return false;
        }
        if ( this.isRidingPlatform() )
        {
            return false;
        }
        if ( this.checkFallingOff() )
        {
            this.player.onPlatform = false;
            this.player.moveState = 6;
            this.player.speedY = 10;
            this.player.setSequence( PlayerSprite.stepSeq );
            this.player.advanceFrame();
            return true;
        }
        return false;
    }
    
    final boolean isRidingPlatform()
    {
        return this.checkFallingOff() && this.player.onPlatform && this.isTouchingPlatform();
    }
    
    /**
     * True when the player stands on any mover of any platform.
     */
    final boolean isTouchingPlatform()
    {
        if ( this.platforms != null )
        {
            for ( int i = 0; i < this.platforms.length; i++ )
            {
                if ( this.platforms[i] != null )
                {
                    for ( int j = 0; j < this.platforms[i].movers.length; j++ )
                    {
                        if ( this.isOnPlatformSprite( this.platforms[i].movers[j] ) )
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * True in a standing state when either foot column has blocking floor below and the player's
     * bottom is within 1 px of the floor line.
     */
    final boolean isStandingOnGround()
    {
        return this.checkFallingOff() && !this.player.onPlatform
                && ( this.isBlocksMovement( this.rightFootCol, this.tileRow + 1 )
                        || this.isBlocksMovement( this.leftFootCol, this.tileRow + 1 ) )
                && this.playerBottom >= ( this.tileRow + 1 << 5 ) - 1 && this.playerBottom <= ( this.tileRow + 1 << 5 ) + 1;
    }
    
    /**
     * Predicts a wall at the next position: the rows spanned by the box (top + 2 to bottom - 1,
     * shifted by speedY) in the column the leading edge reaches after speedX. Example: right edge
     * 95 with speedX 8 tests column 103 >> 5 = 3.
     */
    final boolean isWallAhead()
    {
        int topRow = this.playerTop + 2 + this.player.speedY >> 5;
        int bottomRow = this.playerBottom - 1 + this.player.speedY >> 5;
        if ( this.player.direction == 3 )
        {
            int col = this.playerRight + this.player.speedX >> 5;
            for ( int row = topRow; row <= bottomRow; row++ )
            {
                if ( this.isLadderSupport( col, row ) )
                {
                    return true;
                }
            }
        }
        else if ( this.player.direction == 4 )
        {
            int col = this.playerLeft + this.player.speedX >> 5;
            for ( int row = topRow; row <= bottomRow; row++ )
            {
                if ( this.isClimbSupport( col, row ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    final boolean isLedgeAhead()
    {
        return this.player.speedX != 0 && this.isWallAhead();
    }
    
    /**
     * Ends a jump early when the cell at the head (top + 2) holds a passableTileIds tile; subState
     * 5 makes the fall start with the pause at the top.
     */
    final boolean checkHazardOnPlayer()
    {
        if ( this.player.moveState == 5 )
        {
            int row = this.playerTop + 2 >> 5;
            if ( this.isSolidAt( this.tileCol, row ) )
            {
                this.player.subState = 5;
                this.player.moveState = 6;
                this.player.speedY = 6;
                this.player.setSequence( PlayerSprite.stepSeq );
                return true;
            }
        }
        return false;
    }
    
    /**
     * Calls checkPlatformLanding.
     */
    final boolean checkPlatformCollision()
    {
        return this.checkPlatformLanding();
    }
    
    /**
     * Checks both movers of each platform and lands on the first one the falling player crosses.
     */
    final boolean checkPlatformLanding()
    {
        if ( this.platforms != null )
        {
            for ( int i = 0; i < this.platforms.length; i++ )
            {
                if ( this.platforms[i] != null )
                {
                    if ( this.landsOnPlatform( this.platforms[i].movers[0] ) )
                    {
                        this.landOnPlatform( this.platforms[i].movers[0] );
                        return true;
                    }
                    if ( this.landsOnPlatform( this.platforms[i].movers[1] ) )
                    {
                        this.landOnPlatform( this.platforms[i].movers[1] );
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Crawling off an edge turns into a crouch through handleJumpKey; returns true only then,
     * skipping horizontal motion this tick.
     */
    final boolean checkExit()
    {
        if ( this.isOffEdge() )
        {
            if ( this.player.moveState == 3 )
            {
                this.handleJumpKey( this.player.direction == 3 ? 5 : 2 );
            }
            return true;
        }
        return false;
    }
    
    /**
     * True while crawling when the cell under the leading edge does not block movement.
     */
    final boolean isOffEdge()
    {
        return this.player.moveState == 3
                && !this.isBlocksMovement( ( this.player.direction == 3 ? this.playerRight : this.playerLeft ) >> 5,
                        this.tileRow + 1 );
    }
    
    /**
     * Entering a coin's cell removes the coin, shows a flame there, and kills the player by
     * setting health to 0.
     */
    final void collectCoin()
    {
        int index;
        if ( ( index = this.findCoinIndex() ) != -1 )
        {
            this.spawnFlame( this.coinSprites[index].getX(), this.coinSprites[index].getY() );
            this.coinSprites[index] = null;
            this.player.health = 0;
        }
    }
    
    /**
     * Reuses the first hidden flame; with all three showing, nothing new appears.
     */
    final void spawnFlame( final int x, final int y )
    {
        for ( int i = 0; i < this.flameSprites.length; i++ )
        {
            if ( !this.flameSprites[i].isVisible() )
            {
                this.flameSprites[i].setVisible( true );
                this.flameSprites[i].frameIndex = 0;
                this.flameSprites[i].setPosition( x, y );
                return;
            }
        }
    }
    
    final int findCoinIndex()
    {
        if ( this.coinSprites != null )
        {
            for ( int i = 0; i < this.coinSprites.length; i++ )
            {
                if ( this.coinSprites[i] != null && this.tileCol == this.coinSprites[i].col
                        && this.tileRow == this.coinSprites[i].row )
                {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Lands a falling player on the floor of the next row when the bottom is within 12 px of that
     * row's line and either foot has blocking floor there. Example: bottom 118 gives row 4 and 128
     * - 118 = 10, so the player lands with its bottom at 128. A steered landing keeps moving as a
     * crawl or a run; otherwise the player stops.
     */
    final boolean checkWallBlocks()
    {
        int row;
        if ( this.player.moveState == 6 && ( ( row = ( this.playerBottom >> 5 ) + 1 ) << 5 ) - this.playerBottom < 12
                && ( this.isBlocksMovement( this.leftFootCol, row ) || this.isBlocksMovement( this.rightFootCol, row ) ) )
        {
            this.snapToRow( row );
            this.player.speedY = 0;
            if ( this.player.speedX != 0 && !this.player.ready )
            {
                if ( this.player.crawlHeld )
                {
                    this.startRespawn( this.player.direction );
                }
                else
                {
                    this.player.moveState = 4;
                    this.player.setSequence( PlayerSprite.turnSeq );
                    if ( this.player.direction == 4 )
                    {
                        this.player.speedX = -8;
                    }
                    else
                    {
                        this.player.speedX = 8;
                    }
                }
            }
            else
            {
                this.player.speedX = 0;
                this.player.moveState = 1;
                this.player.setSequence( PlayerSprite.idleSeq );
            }
            // A landing on a tile 24 or 224 also makes noise.
            this.checkFallingTile( this.tileCol, row );
            return true;
        }
        return false;
    }
    
    /**
     * True at the top row or inside tile 12.
     */
    final boolean isHeadBlocked()
    {
        if ( this.tileRow <= 0 )
        {
            return true;
        }
        if ( this.map.tileAt( this.tileCol, this.tileRow ) == 12 )
        {
            return true;
        }
        return false;
    }
    
    /**
     * When the landing row holds a tile 24 or 224, shows the splash and records the player's
     * position as noise for the enemies this tick.
     */
    final void checkFallingTile( final int col, final int row )
    {
        if ( this.fallingSprites != null )
        {
            for ( int i = 0; i < this.fallingSprites.length; i++ )
            {
                if ( col == this.fallingSprites[i].col && row - 1 == this.fallingSprites[i].row )
                {
                    this.goalSprite.setVisible( true );
                    this.goalSprite.frameIndex = 0;
                    this.goalSprite.setPosition( this.player.getX(), ( row << 5 ) - 24 );
                    this.saveTargetPos();
                    return;
                }
            }
        }
    }
    
    /**
     * Sets y so the player's bottom sits on the line at row * 32, as in placePlayerOnGround.
     */
    final void snapToRow( final int row )
    {
        int rowY = row * 32;
        int newY = rowY - ( this.player.getFrameSize( 0 )[1] - this.player.getFrameOffset( 0 )[1] );
        this.player.setPosition( this.player.getX(), newY );
    }
    
    /**
     * Membership test of moveState in actorStateIds.
     */
    final boolean checkFallingOff()
    {
        for ( int i = 0; i < this.actorStateIds.length; i++ )
        {
            if ( this.player.moveState == this.actorStateIds[i] )
            {
                return true;
            }
        }
        return false;
    }
    
    final boolean isInBounds( final int col, final int row )
    {
        if ( col < 0 )
        {
            return false;
        }
        if ( col >= this.map.tiles.length )
        {
            return false;
        }
        if ( row < 0 )
        {
            return false;
        }
        if ( row >= this.map.tiles[0].length )
        {
            return false;
        }
        return true;
    }
    
    /**
     * True for a climbableTileIds tile inside the map or for a trap cell; the trap test runs even
     * outside the map.
     */
    final boolean isClimbSupport( final int col, final int row )
    {
        boolean found = false;
        if ( this.isInBounds( col, row ) )
        {
            for ( int i = 0; i < this.climbableTileIds.length; i++ )
            {
                if ( this.map.tileAt( col, row ) == this.climbableTileIds[i] )
                {
                    found = true;
                    break;
                }
            }
        }
        if ( this.findTrapIndex( col, row ) != -1 )
        {
            return true;
        }
        return found;
    }
    
    /**
     * Same as isClimbSupport but with ladderTileIds.
     */
    final boolean isLadderSupport( final int col, final int row )
    {
        boolean found = false;
        if ( this.isInBounds( col, row ) )
        {
            for ( int i = 0; i < this.ladderTileIds.length; i++ )
            {
                if ( this.map.tileAt( col, row ) == this.ladderTileIds[i] )
                {
                    found = true;
                    break;
                }
            }
        }
        if ( this.findTrapIndex( col, row ) != -1 )
        {
            return true;
        }
        return found;
    }
    
    /**
     * True for a solidTileIds tile or a trap cell inside the map; cells outside the map never
     * block.
     */
    final boolean isBlocksMovement( final int col, final int row )
    {
        if ( this.isInBounds( col, row ) )
        {
            for ( int i = 0; i < this.solidTileIds.length; i++ )
            {
                if ( this.map.tileAt( col, row ) == this.solidTileIds[i] )
                {
                    return true;
                }
            }
            if ( this.findTrapIndex( col, row ) != -1 )
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Opens the first unshown message whose cell the player stands in; each message shows only
     * once.
     */
    final boolean checkMessageTrigger()
    {
        if ( this.messageTargets != null )
        {
            for ( int i = 0; i < this.messageTargets.length; i++ )
            {
                if ( !this.messageShown[i] && this.tileCol == this.messageTargets[i][0]
                        && this.tileRow == this.messageTargets[i][1] )
                {
                    this.messageShown[i] = true;
                    this.messageIndex = i;
                    return true;
                }
            }
        }
        return false;
    }
    
    private final void advanceAnimFrame()
    {
        if ( this.animFrame < 8 )
        {
            this.animFrame++;
            return;
        }
        this.animFrame = 0;
    }
    
    /**
     * Per-tick driver. In play it refreshes the player's box, then ends the level, opens a
     * message, or runs a normal tick (checkpoint, look-around scroll or physics, enemy movement,
     * hurt blink, repaint). The pause menu plays its opening and then stops updates. Every path
     * that does not return ends with tickState.
     */
    public final void update()
    {
        switch ( this.screenState )
        {
            case 1:
            {
                if ( PlayerSprite.flashing )
                {
                    this.advanceAnimFrame();
                }
                this.updateCameraTargets();
                if ( !this.isLevelComplete() )
                {
                    if ( !this.checkMessageTrigger() )
                    {
                        // Only the first unreached checkpoint can be reached next. Example: flags
                        // [true, false, false] test checkpoint 1 only; when all are reached the
                        // loop leaves next at 0.
                        int next = 0;
                        for ( int i = 0; i < this.checkpointReached.length; ++i )
                        {
                            if ( !this.checkpointReached[i] )
                            {
                                next = i;
                                break;
                            }
                        }
                        if ( this.tileCol == this.checkpoints[next][0] && this.tileRow == this.checkpoints[next][1] )
                        {
                            this.checkpointReached[next] = true;
                        }
                        if ( this.player.moveState == 27 )
                        {
                            // In look-around mode the camera moves instead of the player.
                            // Subtracting the delta from cameraTarget moves the view, up to 176 px
                            // either way from the saved value, and cameraY may move 72 px up or
                            // 250 px down.
                            if ( this.cameraDeltaX != 0 )
                            {
                                if ( this.cameraDeltaX < 0 )
                                {
                                    if ( this.cameraTarget < this.savedCameraTarget + 176 )
                                    {
                                        this.cameraTarget -= this.cameraDeltaX;
                                    }
                                }
                                else if ( this.cameraTarget > this.savedCameraTarget - 176 )
                                {
                                    this.cameraTarget -= this.cameraDeltaX;
                                }
                            }
                            if ( this.cameraDeltaY != 0 )
                            {
                                if ( this.cameraDeltaY < 0 )
                                {
                                    if ( this.cameraY > this.savedCameraY - 72 )
                                    {
                                        this.cameraY += this.cameraDeltaY;
                                    }
                                }
                                else if ( this.cameraY < this.savedCameraY + 250 )
                                {
                                    this.cameraY += this.cameraDeltaY;
                                }
                            }
                        }
                        else if ( this.player.moveState != 13 )
                        {
                            this.updatePlayer();
                        }
                        this.updateEnemies();
                        // The hurt timer blinks the player each tick until it reaches -1, then the
                        // player is shown again.
                        if ( this.player.hurtTimer >= 0 )
                        {
                            this.player.hurtTimer--;
                            this.player.setVisible( !this.player.isVisible() );
                            if ( this.player.hurtTimer == -1 )
                            {
                                this.player.setVisible( true );
                            }
                        }
                        // Repaint only what changed: the HUD and play area when dirty, from y 16
                        // when dirtyTop, and otherwise just the 176x176 play area.
                        if ( this.dirty )
                        {
                            this.canvas.repaint( 0, 0, 176, 192 );
                            this.dirty = false;
                            break;
                        }
                        if ( this.dirtyTop )
                        {
                            this.canvas.repaint( 0, 16, 176, 192 );
                            this.dirtyTop = false;
                            break;
                        }
                        this.canvas.repaint( 0, 16, 176, 176 );
                        break;
                    }
                    // A message stops the player's motion through chooseExitState, and keys are
                    // ignored until the box has opened.
                    this.screenState = 5;
                    this.stateTimer = 0;
                    this.chooseExitState();
                    this.setInputEnabled( false );
                    break;
                }
                // Levels before 7 go to the cleared result screen; level 7 rolls the credits with
                // a slower frame delay.
                if ( levelNumber < 7 )
                {
                    this.setInputEnabled( false );
                    this.screenState = 3;
                    this.stateTimer = 0;
                    this.levelCleared = true;
                    break;
                }
                this.canvas.setFrameDelay( 200 );
                this.screenState = 6;
                this.stateTimer = 0;
                this.creditLines = GameMIDlet.instance.creditLines;
                return;
            }
            case 2:
            {
                if ( this.fadeStep < 3 )
                {
                    ++this.fadeStep;
                    this.canvas.repaint();
                    return;
                }
                if ( this.fadeStep == 3 )
                {
                    ++this.fadeStep;
                    this.setUpdateEnabled( false );
                    this.canvas.repaint();
                }
                return;
            }
            case 5:
            {
                // With tickState's own step for state 5, stateTimer rises by two per tick until 4,
                // after which keys are taken again.
                if ( this.stateTimer < 4 )
                {
                    ++this.stateTimer;
                    break;
                }
                if ( !this.inputEnabled )
                {
                    this.setInputEnabled( true );
                }
                break;
            }
            default:
                break;
        }
        this.updateCameraTargets();
        this.tickState();
    }
    
    /**
     * Checks the level's goal from levelGoal; a health below 0 never counts as a finish, and level
     * 6 is never finished here.
     */
    final boolean isLevelComplete()
    {
        if ( this.player.health < 0 )
        {
            return false;
        }
        switch ( levelNumber )
        {
            case 1:
            {
                if ( this.tileCol >= this.levelGoal[0] )
                {
                    return true;
                }
                break;
            }
            case 2:
            {
                if ( this.tileCol >= this.levelGoal[0] )
                {
                    return true;
                }
                break;
            }
            case 3:
            {
                if ( this.tileCol == this.levelGoal[0] && this.tileRow == this.levelGoal[1] )
                {
                    return true;
                }
                break;
            }
            case 4:
            {
                if ( this.tileCol == this.levelGoal[0] && this.tileRow == this.levelGoal[1] )
                {
                    return true;
                }
                break;
            }
            case 5:
            {
                if ( this.tileCol == this.levelGoal[0] && this.tileRow == this.levelGoal[1] )
                {
                    return true;
                }
                break;
            }
            case 7:
            {
                if ( this.tileCol == this.levelGoal[0] && this.tileRow == this.levelGoal[1] )
                {
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }
    
    /**
     * Moves walking enemies (moveState 1) near the view by their speed unless the next cell is
     * blocked.
     */
    final void updateEnemies()
    {
        if ( this.enemies != null )
        {
            for ( int i = 0; i < this.enemies.length; ++i )
            {
                if ( this.enemies[i] != null && this.isInView( i ) && this.enemies[i].moveState == 1
                        && !this.isEnemyBlocked( i ) )
                {
                    this.enemies[i].translate( this.enemies[i].speedX, 0 );
                }
            }
        }
    }
    
    /**
     * Per-tick animation for the screen state. The title waits 15 ticks, then the opening reveal
     * runs for 7; play steps every sprite and collects pickups; the wipe runs 9 steps and then
     * waits for a key. The platform pan and the message box open and close their bands, and the
     * credits time out into the main menu.
     */
    public final void tickState()
    {
        switch ( this.screenState )
        {
            case -1:
            {
                if ( this.stateTimer < 15 )
                {
                    ++this.stateTimer;
                    return;
                }
                this.screenState = 0;
                this.stateTimer = 0;
                // The level's start sound plays as the reveal begins.
                GameMIDlet.instance.playSound( 0 );
                return;
            }
            case 0:
            {
                if ( this.stateTimer < 7 )
                {
                    ++this.stateTimer;
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    return;
                }
                this.screenState = 1;
                this.setInputEnabled( true );
                return;
            }
            case 1:
            {
                this.updatePlayerState();
                this.updateProjectile();
                this.updateEnemyAnims();
                for ( int i = 0; i < this.hitSparks.length; ++i )
                {
                    if ( this.hitSparks[i].isVisible() )
                    {
                        if ( this.hitSparks[i].frameIndex == this.hitSparks[i].sequence.length - 1 )
                        {
                            this.hitSparks[i].setVisible( false );
                        }
                        this.hitSparks[i].advance();
                    }
                }
                this.updateBullets();
                if ( this.fireballs != null )
                {
                    for ( int i = 0; i < this.fireballs.length; ++i )
                    {
                        if ( this.fireballs[i] != null )
                        {
                            // A fireball lives only while its owner exists and stays in moveState
                            // 4.
                            if ( this.enemies[this.fireballs[i].ownerIndex] != null
                                    && this.enemies[this.fireballs[i].ownerIndex].moveState == 4 )
                            {
                                this.fireballs[i].advance();
                            }
                            else if ( this.fireballs != null && this.fireballs[i] != null )
                            {
                                this.fireballs[i] = null;
                            }
                        }
                    }
                }
                if ( this.muzzleFlashSprite.isVisible() )
                {
                    if ( this.muzzleFlashSprite.frameIndex == this.muzzleFlashSprite.sequence.length - 1 )
                    {
                        this.muzzleFlashSprite.setVisible( false );
                    }
                    this.muzzleFlashSprite.advance();
                }
                this.updateInvulnerability();
                this.updateFallingSprites();
                this.releaseEnemyIdle();
                this.updateFlames();
                if ( this.pickups != null )
                {
                    for ( int i = 0; i < this.pickups.length; ++i )
                    {
                        if ( this.pickups[i] != null )
                        {
                            this.pickups[i].advance();
                        }
                    }
                }
                if ( this.pickups != null )
                {
                    for ( int i = 0; i < this.pickups.length; ++i )
                    {
                        // Entering a pickup's cell applies it and removes it for the rest of this
                        // life.
                        if ( this.pickups[i] != null && this.tileCol == this.pickups[i].col
                                && this.tileRow == this.pickups[i].row )
                        {
                            switch ( this.pickupKinds[i] )
                            {
                                case 0:
                                {
                                    this.player.ammo = 12;
                                    break;
                                }
                                case 1:
                                {
                                    this.player.health = 6;
                                    break;
                                }
                                default:
                                    break;
                            }
                            this.dirty = true;
                            this.pickups[i] = null;
                        }
                    }
                }
                this.advanceTimer();
                // scanStep sweeps 0 to 20 repeatedly while looking around.
                if ( this.player.moveState == 27 )
                {
                    if ( this.scanStep >= 20 )
                    {
                        this.scanStep = 0;
                        return;
                    }
                    ++this.scanStep;
                    return;
                }
                break;
            }
            case 3:
            {
                if ( this.stateTimer <= 8 )
                {
                    ++this.stateTimer;
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    return;
                }
                this.setUpdateEnabled( false );
                this.setInputEnabled( true );
                return;
            }
            case 4:
            {
                this.updateEnemyAnims();
                this.updateBullets();
                this.updateInvulnerability();
                this.advanceTimer();
                this.updateFallingSprites();
                this.releaseEnemyIdle();
                this.updateFlames();
                // The pan closes the letterbox bands in 4 ticks, holds 30 ticks on the platforms,
                // and opens them again in 4; updateIntroSpinInner then restores the camera.
                switch ( this.introPhase )
                {
                    case 0:
                    {
                        this.updateIntroSpinInner();
                        break;
                    }
                    case 1:
                    {
                        --this.introCounter;
                        if ( this.introCounter == 20 )
                        {
                            if ( this.platforms != null )
                            {
                                for ( int j = 0; j < this.platforms.length; ++j )
                                {
                                    this.platforms[j].animate = true;
                                }
                            }
                            break;
                        }
                        if ( this.introCounter <= 0 )
                        {
                            this.introPhase = 2;
                            this.introCounter = 4;
                        }
                        break;
                    }
                    case 2:
                    {
                        this.updateIntroSpinInner();
                        break;
                    }
                    default:
                        break;
                }
                this.canvas.repaint();
                return;
            }
            case 5:
            {
                if ( this.stateTimer < 4 )
                {
                    ++this.stateTimer;
                }
                this.canvas.repaint();
                return;
            }
            case 6:
            {
                this.canvas.repaint();
                if ( this.stateTimer < this.creditFrames )
                {
                    ++this.stateTimer;
                    return;
                }
                this.stateTimer = 0;
                this.setInputEnabled( false );
                this.creditLines = null;
                this.handleMenuKey( 99 );
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Draws the look-around overlay: two 1 px scan strips that sweep down with scanStep, a black
     * and green frame around the play area, four marks from uiImage, and a centre mark at (76,
     * 100).
     */
    final void drawHud( final Graphics graphics )
    {
        final int stripY = 44 + ( this.scanStep << 3 );
        graphics.setClip( 12, stripY, 74, 1 );
        graphics.drawImage( GameMIDlet.instance.spriteImage, -937, stripY - 48, 20 );
        graphics.setClip( 92, stripY, 74, 1 );
        graphics.drawImage( GameMIDlet.instance.spriteImage, -863, stripY - 48, 20 );
        graphics.setClip( 0, 0, 176, 208 );
        graphics.setColor( 0, 0, 0 );
        graphics.fillRect( 0, 16, 176, 5 );
        graphics.fillRect( 0, 16, 5, 187 );
        graphics.fillRect( 171, 16, 5, 187 );
        graphics.setColor( 0, 255, 0 );
        graphics.drawLine( 0, 21, 176, 21 );
        graphics.drawLine( 5, 16, 5, 187 );
        graphics.drawLine( 171, 16, 171, 187 );
        graphics.drawLine( 0, 191, 171, 191 );
        Entity.drawFrame( GameMIDlet.instance.uiImage, graphics, 169, 189, this.hudBarRect, this.hudBarSize, 0 );
        graphics.setClip( 0, 0, 176, 208 );
        Entity.drawFrame( GameMIDlet.instance.uiImage, graphics, 8, 189, this.hudBarRect, this.hudBarSize, 1 );
        graphics.setClip( 0, 0, 176, 208 );
        Entity.drawFrame( GameMIDlet.instance.uiImage, graphics, 169, 24, this.hudBarRect, this.hudBarSize, 2 );
        graphics.setClip( 0, 0, 176, 208 );
        Entity.drawFrame( GameMIDlet.instance.uiImage, graphics, 8, 24, this.hudBarRect, this.hudBarSize, 3 );
        graphics.setClip( 76, 100, 24, 18 );
        graphics.drawImage( GameMIDlet.instance.uiImage, -205, 85, 20 );
    }
    
    /**
     * A bullet lives only while its owner exists and stays in moveState 5.
     */
    final void updateBullets()
    {
        if ( this.bullets != null )
        {
            for ( int i = 0; i < this.bullets.length; ++i )
            {
                if ( this.bullets[i] != null )
                {
                    if ( this.enemies[this.bullets[i].ownerIndex] != null && this.enemies[this.bullets[i].ownerIndex].moveState == 5 )
                    {
                        this.bullets[i].advance();
                    }
                    else if ( this.bullets != null && this.bullets[i] != null )
                    {
                        this.bullets[i] = null;
                    }
                }
            }
        }
    }
    
    /**
     * Counts the shared alert timer down and ends the alert when it reaches 0.
     */
    final void updateInvulnerability()
    {
        if ( PlayerSprite.effectTimer > 0 )
        {
            PlayerSprite.effectTimer--;
        }
        if ( PlayerSprite.effectTimer == 0 )
        {
            PlayerSprite.flashing = false;
        }
    }
    
    /**
     * Runs the AI for enemies near the view and plays out death animations. lastHitPos is cleared
     * afterwards, so a noise recorded earlier in the tick is heard by all enemies this tick only.
     */
    final void updateEnemyAnims()
    {
        if ( this.enemies != null )
        {
            for ( int i = 0; i < this.enemies.length; ++i )
            {
                if ( this.enemies[i] != null && this.isInView( i ) )
                {
                    if ( this.enemies[i].health <= 0 )
                    {
                        updateDeadEnemy( i );
                    }
                    else
                    {
                        this.updateEnemy( i );
                    }
                }
            }
        }
        this.lastHitPos = null;
    }
    
    /**
     * Records the player's position as a noise for this tick.
     */
    final void saveTargetPos()
    {
        this.lastHitPos = new int[2];
        this.lastHitPos[0] = this.player.getX();
        this.lastHitPos[1] = this.player.getY();
    }
    
    /**
     * Returns -1 with no noise or an enemy out of view. Otherwise it returns the enemy's own
     * direction when the noise is behind it and the other direction when the noise is ahead, so
     * tryEnemyAttack flips exactly when it must turn.
     */
    final int getEnemyTurn( final int i )
    {
        if ( this.lastHitPos == null || !this.isInView( i ) )
        {
            return -1;
        }
        if ( this.enemies[i].direction == 3 )
        {
            if ( this.lastHitPos[0] < this.enemies[i].getX() )
            {
                return 3;
            }
            return 4;
        }
        else
        {
            if ( this.lastHitPos[0] > this.enemies[i].getX() )
            {
                return 4;
            }
            return 3;
        }
    }
    
    /**
     * Sends an enemy that heard a noise into the search state 12 for 30 ticks, stopped and facing
     * the noise; returns false when there was no noise to hear.
     */
    final boolean tryEnemyAttack( final int i )
    {
        final int turn;
        if ( ( turn = this.getEnemyTurn( i ) ) != -1 )
        {
            this.enemies[i].subState = 30;
            this.enemies[i].moveState = 12;
            this.enemies[i].setSequence( PlayerSprite.shieldSeq );
            this.enemies[i].speedX = 0;
            if ( turn == this.enemies[i].direction )
            {
                this.flipEnemy( i );
            }
            return true;
        }
        return false;
    }

	/**
	 * Reverses the enemy's facing and mirrors its sprite to match.
	 */
	final void flipEnemy( final int i )
	{
		if ( enemies[i].direction == 3 )
		{
			enemies[i].direction = 4;
			enemies[i].setFlip( 1 );
			return;
		}
		enemies[i].direction = 3;
		enemies[i].setFlip( 0 );
	}
	
	/**
	 * Ends a search: a role 1 enemy turns and pauses in state 2 with its pause almost over, and a
	 * role 2 enemy stands in state 3 and turns only when canEnemyStay allows.
	 */
	final void enemyIdleTurn( final int i )
	{
		if ( enemies[i].role == 1 )
		{
			enemies[i].subState = PlayerSprite.pauseTime - 2;
			flipEnemy( i );
			enemies[i].moveState = 2;
			return;
		}
		enemies[i].moveState = 3;
		if ( canEnemyStay( i ) )
		{
			flipEnemy( i );
		}
		enemies[i].subState = 0;
	}
	
	/**
	 * True when the cell behind the enemy at body height (40 px above its feet) is not a wall for
	 * the direction it would turn to, so a turn does not face straight into a wall.
	 */
	final boolean canEnemyStay( final int i )
	{
		if ( enemies[i].direction == 3 )
		{
			if ( isClimbSupport( ( enemies[i].getX() >> 5 ) - 1, ( enemies[i].getY() - 40 ) >> 5 ) )
			{
				return false;
			}
		}
		else if ( isLadderSupport( ( enemies[i].getX() >> 5 ) + 1, ( enemies[i].getY() - 40 ) >> 5 ) )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Enemy AI for one tick, with two modes. During an alert, alerted enemies walk, pause, aim and
	 * shoot, while others stand ready, scanning by turning every 20 ticks until they see the
	 * player. Otherwise enemies patrol, stand, search after noises, and raise the alert when they
	 * see the player.
	 */
	final void updateEnemy( final int i )
	{
		if ( PlayerSprite.flashing )
		{
			if ( enemies[i].alerted )
			{
				switch ( enemies[i].moveState )
				{
					// A walking enemy finishes its cycle, then turns and aims.
					case 1:
						if ( enemies[i].getFrameIndex() == enemies[i].getSequenceLength() - 1 )
						{
							flipEnemy( i );
							enemies[i].moveState = 6;
							enemies[i].setSequence( PlayerSprite.aimSeq );
							break;
						}
						enemies[i].advanceFrame();
						break;
					case 2:
						// After pausing, a pending walk goes first; failing that, about one time
						// in three the enemy walks on, and otherwise it turns toward the player
						// and aims.
						if ( enemies[i].subState == PlayerSprite.pauseTime - 4 )
						{
							if ( enemies[i].pendingWalk )
							{
								enemies[i].moveState = 1;
								enemies[i].setSequence( PlayerSprite.walkSeq );
								enemies[i].speedX = ( ( enemies[i].direction == 3 ) ? 3 : -3 );
								enemies[i].pendingWalk = false;
								break;
							}
							if ( nextRandom() % 3 == 0 )
							{
								enemies[i].moveState = 1;
								enemies[i].setSequence( PlayerSprite.walkSeq );
								enemies[i].speedX = ( ( enemies[i].direction == 3 ) ? 3 : -3 );
								break;
							}
							if ( enemies[i].direction != directionToPlayer( i ) )
							{
								flipEnemy( i );
							}
							enemies[i].moveState = 6;
							enemies[i].setSequence( PlayerSprite.aimSeq );
							break;
						}
						enemies[i].subState++;
						break;
					case 6:
						if ( enemies[i].getFrameIndex() == enemies[i].getSequenceLength() - 1 )
						{
							enemies[i].moveState = 7;
							enemies[i].setSequence( PlayerSprite.shootSeq );
							enemies[i].subState = 0;
							break;
						}
						enemies[i].advanceFrame();
						break;
					case 7:
						updateShooter( i );
						break;
					case 8:
						updateCrouchShooter( i );
						break;
					// After the hit reaction the enemy returns to its shooting stance.
					case 13:
						if ( enemies[i].currentFrame() != enemies[i].getSequenceLength() - 1 )
						{
							enemies[i].advanceFrame();
							break;
						}
						enemies[i].moveState = 7;
						enemies[i].setSequence( PlayerSprite.shootSeq );
						break;
					default:
						break;
				}
				return;
			}
			// An enemy not yet alerted takes the shooting stance first.
			if ( enemies[i].moveState != 7 )
			{
				enemies[i].moveState = 7;
				enemies[i].setSequence( PlayerSprite.shootSeq );
				enemies[i].subState = 0;
				return;
			}
			if ( canEnemyAttack( i ) )
			{
				enemies[i].alerted = true;
				enemies[i].subState = 0;
				return;
			}
			enemies[i].subState++;
			if ( enemies[i].subState >= 20 )
			{
				flipEnemy( i );
				enemies[i].subState = 0;
				return;
			}
		}
		else
		{
			switch ( enemies[i].moveState )
			{
				// Walking: seeing the player starts a pause and adds to the alert, a noise starts
				// a search, and a blocked path starts a pause.
				case 1:
					if ( canEnemyAttack( i ) )
					{
						enemies[i].moveState = 2;
						enemies[i].subState = 0;
						enemies[i].setSequence( PlayerSprite.shieldSeq );
						enemies[i].speedX = 0;
						raiseAlert( i );
						return;
					}
					if ( !tryEnemyAttack( i ) )
					{
						if ( isEnemyBlocked( i ) )
						{
							enemies[i].moveState = 2;
							enemies[i].subState = 0;
							enemies[i].setSequence( PlayerSprite.shieldSeq );
							enemies[i].speedX = 0;
							return;
						}
						enemies[i].advanceFrame();
						return;
					}
					break;
				// Pausing counts subState to pauseTime and turns once three ticks before the end.
				// It then tests both sides for a drop or wall: if both are blocked it stands in
				// state 3, otherwise it ends facing the way it faced when the test began and walks
				// at speed 3.
				case 2:
					if ( canEnemyAttack( i ) )
					{
						raiseAlert( i );
						return;
					}
					if ( !tryEnemyAttack( i ) )
					{
						if ( enemies[i].subState < PlayerSprite.pauseTime )
						{
							if ( enemies[i].subState == PlayerSprite.pauseTime - 3 )
							{
								flipEnemy( i );
							}
							enemies[i].subState++;
							return;
						}
						if ( isDropBlocked( i ) )
						{
							flipEnemy( i );
							if ( isDropBlocked( i ) )
							{
								flipEnemy( i );
								enemies[i].moveState = 3;
								enemies[i].setSequence( PlayerSprite.shieldSeq );
								return;
							}
							flipEnemy( i );
						}
						enemies[i].subState = 0;
						enemies[i].moveState = 1;
						enemies[i].setSequence( PlayerSprite.walkSeq );
						enemies[i].speedX = ( ( enemies[i].direction == 3 ) ? 3 : -3 );
						return;
					}
					break;
				// Standing: every 41 ticks it turns, if canEnemyStay allows.
				case 3:
					if ( canEnemyAttack( i ) )
					{
						raiseAlert( i );
						return;
					}
					if ( !tryEnemyAttack( i ) )
					{
						enemies[i].subState++;
						if ( enemies[i].subState > 40 )
						{
							enemies[i].subState = 0;
							if ( canEnemyStay( i ) )
							{
								flipEnemy( i );
								return;
							}
						}
					}
					break;
				case 4:
					if ( canEnemyAttack( i ) )
					{
						enemies[i].moveState = 2;
						enemies[i].subState = 0;
						enemies[i].setSequence( PlayerSprite.shieldSeq );
						enemies[i].speedX = 0;
						raiseAlert( i );
						return;
					}
					if ( !tryEnemyAttack( i ) )
					{
						enemies[i].advanceFrame();
						return;
					}
					break;
				// isEnemyRetreat returns false for every enemy, so this state goes on to
				// tryEnemyAttack and animation.
				case 5:
					if ( isEnemyRetreat( i ) )
					{
						enemies[i].moveState = 3;
						enemies[i].subState = 0;
						enemies[i].setSequence( PlayerSprite.shieldSeq );
						enemies[i].speedX = 0;
						raiseAlert( i );
						return;
					}
					if ( !tryEnemyAttack( i ) )
					{
						enemies[i].advanceFrame();
						return;
					}
					break;
				// Once the alert is over, a shooting enemy plays its cycle back to frame 0, clears
				// its alerted flag and lowers its weapon.
				case 7:
					if ( enemies[i].getFrameIndex() == 0 )
					{
						enemies[i].alerted = false;
						enemies[i].moveState = 11;
						enemies[i].setSequence( PlayerSprite.blockSeq );
						return;
					}
					enemies[i].advanceFrame();
					return;
				case 8:
					enemies[i].moveState = 7;
					enemies[i].setSequence( PlayerSprite.shootSeq );
					enemies[i].setFrameIndex( 7 );
					break;
				// After lowering the weapon, role 1 returns to patrol pausing and role 2 to
				// standing.
				case 11:
					if ( enemies[i].getFrameIndex() == enemies[i].getSequenceLength() - 1 )
					{
						if ( enemies[i].role == 1 )
						{
							enemies[i].moveState = 2;
						}
						else
						{
							enemies[i].moveState = 3;
						}
						enemies[i].setSequence( PlayerSprite.shieldSeq );
						enemies[i].subState = 0;
						return;
					}
					if ( !tryEnemyAttack( i ) )
					{
						enemies[i].advanceFrame();
						return;
					}
					break;
				// Searching: seeing the player ends the search with an alert; otherwise the
				// 30-tick countdown runs and ends with enemyIdleTurn.
				case 12:
					if ( canEnemyAttack( i ) )
					{
						if ( enemies[i].role == 2 )
						{
							enemies[i].moveState = 3;
						}
						else
						{
							enemies[i].moveState = 2;
						}
						enemies[i].subState = 0;
						enemies[i].setSequence( PlayerSprite.shieldSeq );
						enemies[i].speedX = 0;
						raiseAlert( i );
						return;
					}
					if ( !tryEnemyAttack( i ) )
					{
						enemies[i].subState--;
						if ( enemies[i].subState <= 0 )
						{
							enemyIdleTurn( i );
							return;
						}
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Direction 3 when the player's column is greater than the enemy's, otherwise 4, including the
	 * same column.
	 */
	final int directionToPlayer( final int i )
	{
		if ( player.getX() >> 5 > enemies[i].getX() >> 5 )
		{
			return 3;
		}
		return 4;
	}
	
	/**
	 * True once the alert timer has dropped below 30 of its 50 ticks.
	 */
	final boolean isAlertLow()
	{
		return PlayerSprite.effectTimer < 30;
	}
	
	/**
	 * Crouched shooter, deciding only at frame 0: it fires when the player shares its row, stands
	 * up to shoot when the player is on the upper row, and stands when the alert fades; when it
	 * cannot see, it turns to a player behind it. Other frames just advance.
	 */
	final void updateCrouchShooter( final int i )
	{
		if ( enemies[i].getFrameIndex() == 0 )
		{
			if ( canEnemyAttack( i ) )
			{
				if ( canHitLow( i ) )
				{
					PlayerSprite.effectTimer = 50;
					enemies[i].advanceFrame();
					fireAtPlayer( i );
					return;
				}
				if ( canHitHigh( i ) )
				{
					PlayerSprite.effectTimer = 50;
					enemies[i].moveState = 7;
					enemies[i].setSequence( PlayerSprite.shootSeq );
					enemies[i].setFrameIndex( 7 );
					return;
				}
				if ( isAlertLow() )
				{
					enemies[i].moveState = 7;
					enemies[i].setSequence( PlayerSprite.shootSeq );
					enemies[i].setFrameIndex( 7 );
					return;
				}
			}
			else if ( isPlayerBehind( i ) )
			{
				flipEnemy( i );
				return;
			}
		}
		else
		{
			enemies[i].advanceFrame();
		}
	}
	
	/**
	 * Shows the muzzle flash in front of the shooter's weapon (25 px ahead and 39 px up standing,
	 * 23 ahead and 25 up crouched) and the impact spark on the player. It costs one health unless
	 * the hurt timer runs; a killing shot turns input off and plays no sound.
	 */
	final void fireAtPlayer( final int i )
	{
		int burstX = 0;
		int burstY = 0;
		if ( enemies[i].moveState == 7 )
		{
			burstY = enemies[i].getY() - 39;
			if ( enemies[i].direction == 3 )
			{
				burstX = enemies[i].getX() + 25;
			}
			else
			{
				burstX = enemies[i].getX() - 25;
			}
		}
		else if ( enemies[i].moveState == 8 )
		{
			burstY = enemies[i].getY() - 25;
			if ( enemies[i].direction == 3 )
			{
				burstX = enemies[i].getX() + 23;
			}
			else
			{
				burstX = enemies[i].getX() - 23;
			}
		}
		muzzleFlashSprite.setPosition( burstX, burstY );
		muzzleFlashSprite.frameIndex = 0;
		if ( enemies[i].direction == 3 )
		{
			muzzleFlashSprite.flipState = 0;
		}
		else
		{
			muzzleFlashSprite.flipState = 1;
		}
		muzzleFlashSprite.setVisible( true );
		dirty = true;
		if ( muzzleFlashSprite.flipState == 1 )
		{
			showImpact( -1, 4 );
		}
		else
		{
			showImpact( -1, 3 );
		}
		if ( player.hurtTimer == -1 )
		{
			player.health--;
			if ( player.health <= 0 )
			{
				setInputEnabled( false );
				return;
			}
			// Three ticks of blinking keep the next shot from hitting at once.
			player.hurtTimer = 3;
		}
		GameMIDlet.instance.playSound( 3 );
	}
	
	/**
	 * True when the player is on the side the enemy faces away from.
	 */
	final boolean isPlayerBehind( final int i )
	{
		if ( enemies[i].direction == 3 )
		{
			if ( player.getX() < enemies[i].getX() )
			{
				return true;
			}
		}
		else if ( player.getX() > enemies[i].getX() )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Standing shooter, deciding only at frame 0: it fires when the player is on its upper row and
	 * crouches to shoot at the lower row. As the alert fades, a role 1 enemy sets off walking,
	 * trying the other side when blocked. When it cannot see, it turns to a player behind it, and
	 * at effectTimer 24 a role 1 enemy may turn and pause at random.
	 */
	final void updateShooter( final int i )
	{
		if ( enemies[i].getFrameIndex() == 0 )
		{
			if ( canEnemyAttack( i ) )
			{
				if ( canHitHigh( i ) )
				{
					PlayerSprite.effectTimer = 50;
					enemies[i].advanceFrame();
					fireAtPlayer( i );
					return;
				}
				if ( canHitLow( i ) )
				{
					PlayerSprite.effectTimer = 50;
					enemies[i].moveState = 8;
					enemies[i].setSequence( PlayerSprite.crouchShootSeq );
					enemies[i].setFrameIndex( 7 );
					return;
				}
				if ( enemies[i].role == 1 && isAlertLow() )
				{
					if ( !isEnemyBlocked( i ) )
					{
						enemies[i].pendingWalk = true;
						PlayerSprite.effectTimer = 50;
						enemies[i].moveState = 2;
						enemies[i].setSequence( PlayerSprite.shieldSeq );
						return;
					}
					flipEnemy( i );
					if ( !isEnemyBlocked( i ) )
					{
						enemies[i].pendingWalk = true;
						PlayerSprite.effectTimer = 50;
						enemies[i].moveState = 2;
						enemies[i].setSequence( PlayerSprite.shieldSeq );
						return;
					}
					flipEnemy( i );
					return;
				}
			}
			else
			{
				if ( isPlayerBehind( i ) )
				{
					flipEnemy( i );
					return;
				}
				if ( PlayerSprite.effectTimer == 24 && enemies[i].role == 1 && nextRandom() % 5 <= 1 )
				{
					flipEnemy( i );
					enemies[i].moveState = 2;
					enemies[i].setSequence( PlayerSprite.shieldSeq );
					return;
				}
			}
		}
		else
		{
			enemies[i].advanceFrame();
		}
	}
	
	/**
	 * True when the enemy's lower row is one of the player's rows and the player is more than 2 px
	 * beyond the enemy's x in the direction it faces.
	 */
	final boolean canHitLow( final int i )
	{
		int[] rows = getEnemyRows( i );
		int[] playerRows = getPlayerRows();
		if ( rows.length == 2 )
		{
			rows = new int[] { rows[0] };
		}
		for ( int j = 0; j < playerRows.length; j++ )
		{
			if ( rows[0] == playerRows[j] )
			{
				if ( enemies[i].direction == 3 )
				{
					if ( playerLeft - enemies[i].getX() > 2 )
					{
						return true;
					}
				}
				else if ( enemies[i].direction == 4 && enemies[i].getX() - 2 > playerRight )
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Like canHitLow but for the enemy's upper row (its only row when crouched), with a 2 px
	 * looser margin.
	 */
	final boolean canHitHigh( final int i )
	{
		int[] rows = getEnemyRows( i );
		int[] playerRows = getPlayerRows();
		if ( rows.length == 2 )
		{
			rows = new int[] { rows[1] };
		}
		for ( int j = 0; j < playerRows.length; j++ )
		{
			if ( rows[0] == playerRows[j] )
			{
				if ( enemies[i].direction == 3 )
				{
					if ( playerLeft - enemies[i].getX() > -2 )
					{
						return true;
					}
				}
				else if ( enemies[i].direction == 4 && enemies[i].getX() + 2 > playerRight )
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when any non-null sprite in the array occupies the cell; a null array holds none.
	 */
	final boolean hasSpriteAt( final AnimatedSprite[] sprites, final int col, final int row )
	{
		if ( sprites != null )
		{
			for ( int i = 0; i < sprites.length; i++ )
			{
				if ( sprites[i] != null && col == sprites[i].col && row == sprites[i].row )
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks the cell one column ahead of the enemy's cell: true when it has no floor, has a wall
	 * at either of the two rows above the floor, or holds a coin or spike. Example: feet at y 192
	 * give floor row (192 + 16) >> 5 = 6, and walls are tested on rows 5 and 4.
	 */
	final boolean isDropBlocked( final int i )
	{
		int row = enemies[i].getY() + 16 >> 5;
		if ( enemies[i].direction == 3 )
		{
			int col = 1 + ( enemies[i].getX() >> 5 );
			if ( !isBlocksMovement( col, row ) || isLadderSupport( col, row - 1 ) || isLadderSupport( col, row - 2 ) )
			{
				return true;
			}
			if ( hasSpriteAt( coinSprites, col, row - 1 ) )
			{
				return true;
			}
			if ( hasSpriteAt( spikeSprites, col, row - 1 ) )
			{
				return true;
			}
		}
		else
		{
			int col = ( enemies[i].getX() >> 5 ) - 1;
			if ( !isBlocksMovement( col, row ) || isClimbSupport( col, row - 1 ) || isClimbSupport( col, row - 2 ) )
			{
				return true;
			}
			if ( hasSpriteAt( coinSprites, col, row - 1 ) )
			{
				return true;
			}
			if ( hasSpriteAt( spikeSprites, col, row - 1 ) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Like isDropBlocked but for the column holding the point 16 px ahead of the enemy, the one it
	 * is about to enter while walking.
	 */
	final boolean isEnemyBlocked( final int i )
	{
		int row = enemies[i].getY() + 16 >> 5;
		if ( enemies[i].direction == 3 )
		{
			int col = enemies[i].getX() + 16 >> 5;
			if ( !isBlocksMovement( col, row ) || isLadderSupport( col, row - 1 ) || isLadderSupport( col, row - 2 ) )
			{
				return true;
			}
			if ( hasSpriteAt( coinSprites, col, row - 1 ) )
			{
				return true;
			}
			if ( hasSpriteAt( spikeSprites, col, row - 1 ) )
			{
				return true;
			}
		}
		else
		{
			int col = enemies[i].getX() - 16 >> 5;
			if ( !isBlocksMovement( col, row ) || isClimbSupport( col, row - 1 ) || isClimbSupport( col, row - 2 ) )
			{
				return true;
			}
			if ( hasSpriteAt( coinSprites, col, row - 1 ) )
			{
				return true;
			}
			if ( hasSpriteAt( spikeSprites, col, row - 1 ) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when the enemy faces the player within the view, look-around mode is not hiding the
	 * player, and one of its rows matches one of the player's rows with no wall on that row
	 * between them.
	 */
	final boolean canEnemyAttack( final int i )
	{
		if ( isPlayerInSight( i ) && isCameraFree() )
		{
			int[] rows = getEnemyRows( i );
			int[] playerRows = getPlayerRows();
			for ( int a = 0; a < rows.length; a++ )
			{
				for ( int b = 0; b < playerRows.length; b++ )
				{
					if ( rows[a] == playerRows[b] && !isLineBlocked( rows[a], i ) )
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * While looking around, a player outside the shifted view cannot be spotted.
	 */
	final boolean isCameraFree()
	{
		if ( player.moveState == 27 && ( player.x >= cameraMinX + 176 || player.x <= cameraMinX ) )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Tests every column from the nearer to the farther of the two, inclusive, for either kind of
	 * wall.
	 */
	final boolean isLineBlocked( final int row, final int i )
	{
		int enemyCol = enemies[i].getX() >> 5;
		int fromCol = tileCol > enemyCol ? enemyCol : tileCol;
		int toCol = fromCol == tileCol ? enemyCol : tileCol;
		for ( int col = fromCol; col <= toCol; col++ )
		{
			if ( isClimbSupport( col, row ) )
			{
				return true;
			}
			if ( isLadderSupport( col, row ) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Rows the enemy occupies: the row of the point 16 px above its feet and the row above it, or
	 * only the first row while crouched (state 8).
	 */
	final int[] getEnemyRows( final int i )
	{
		int row = enemies[i].getY() - 16 >> 5;
		int[] rows;
		if ( enemies[i].moveState != 8 )
		{
			rows = new int[2];
			rows[0] = row;
			rows[1] = row - 1;
		}
		else
		{
			rows = new int[1];
			rows[0] = row;
		}
		return rows;
	}
	
	/**
	 * Rows covered by the player's box, trimmed 4 px at each end. Example: top 100 and bottom 140
	 * give rows 104 >> 5 = 3 to 136 >> 5 = 4.
	 */
	final int[] getPlayerRows()
	{
		int firstRow = playerTop + 4 >> 5;
		int lastRow = playerBottom - 4 >> 5;
		int[] rows = new int[lastRow - firstRow + 1];
		for ( int i = 0; i < rows.length; i++ )
		{
			rows[i] = firstRow + i;
		}
		return rows;
	}
	
	/**
	 * True when the enemy is within the 176 px view around the player and faces the player.
	 */
	final boolean isPlayerInSight( final int i )
	{
		int viewLeft = player.getX() - cameraTarget;
		if ( enemies[i].getX() > viewLeft && enemies[i].getX() < viewLeft + 176 )
		{
			if ( enemies[i].direction == 3 )
			{
				if ( player.getX() > enemies[i].getX() )
				{
					return true;
				}
			}
			else if ( player.getX() < enemies[i].getX() )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds 20 to the shared alert timer, up to 50; reaching 50 starts a full alert with this enemy
	 * aiming. Example: 0 becomes 20, then 40, then is capped at 50 on the third call.
	 */
	final void raiseAlert( final int i )
	{
		if ( PlayerSprite.effectTimer < 50 )
		{
			PlayerSprite.effectTimer += 20;
		}
		if ( PlayerSprite.effectTimer >= 50 )
		{
			PlayerSprite.effectTimer = 50;
			PlayerSprite.flashing = true;
			enemies[i].alerted = true;
			enemies[i].moveState = 6;
			enemies[i].setSequence( PlayerSprite.aimSeq );
			GameMIDlet.instance.playSound( 2 );
		}
	}
	
	final boolean isEnemyRetreat( final int i )
	{
		return false;
	}
	
	/**
	 * Plays the death animation and removes the enemy on its last frame.
	 */
	final void updateDeadEnemy( final int i )
	{
		enemies[i].advanceFrame();
		if ( enemies[i].getFrameIndex() == enemies[i].getSequenceLength() - 1 )
		{
			enemies[i] = null;
		}
	}
	
	/**
	 * Wider than the screen: 88 px past each side of the view, 60 px above and 300 px below its
	 * top, so nearby enemies keep acting just off screen.
	 */
	final boolean isInView( final int i )
	{
		int viewLeft = player.getX() - cameraTarget;
		int viewTop = this.cameraY;
		if ( enemies[i].getX() > viewLeft - 88 && enemies[i].getX() < viewLeft + 264 && enemies[i].getY() > viewTop - 60
				&& enemies[i].getY() < viewTop + 300 )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Moves the platforms every second tick.
	 */
	final void advanceTimer()
	{
		if ( platformTick == 1 )
		{
			updatePlatforms();
			platformTick = 0;
			return;
		}
		platformTick++;
	}
	
	/**
	 * Only platforms marked to animate move; tryFireAtTarget marks them once every path switch is
	 * pulled.
	 */
	final void updatePlatforms()
	{
		if ( platforms != null )
		{
			for ( int i = 0; i < platforms.length; i++ )
			{
				if ( platforms[i] != null && platforms[i].animate )
				{
					updatePlatform( platforms[i] );
				}
			}
		}
	}
	
	final void updatePlatform( final SpriteLayer platform )
	{
		platform.update();
		movePlatform( platform );
	}
	
	/**
	 * Moves each mover one step and carries a player standing on it by the same amount. Straight
	 * stretches step by stepX or stepY; at an end the mover runs five ring steps, one of them (0,
	 * 0). On horizontal paths the turn shifts it 32 px up or down and on vertical ones 32 px left
	 * or right; then the heading and step sign flip.
	 */
	final void movePlatform( final SpriteLayer platform )
	{
		for ( int i = 0; i < platform.movers.length; i++ )
		{
			AnimatedSprite mover = platform.movers[i];
			switch ( platform.mode )
			{
				case 0:
				{
					if ( mover.turnStep == -1 )
					{
						if ( isOnPlatformSprite( mover ) )
						{
							player.translate( mover.stepX, 0 );
						}
						mover.x += mover.stepX;
						int col = mover.x >> 5;
						if ( mover.heading == 3 )
						{
							// Moving toward larger x, the turn starts once the mover is at least
							// 14 px into the end column and uses ring steps 6 to 10, which add up
							// to (0, 32).
							if ( col == platform.edges[1].col && mover.x - ( col << 5 ) >= 14 )
							{
								mover.turnStep = 5;
							}
							break;
						}
						// Moving back, it turns 18 px or less into the start column with steps 1
						// to 5, which add up to (0, -32).
						if ( col == platform.edges[0].col && mover.x - ( col << 5 ) <= 18 )
						{
							mover.turnStep = 0;
						}
						break;
					}
					mover.turnStep++;
					if ( isOnPlatformSprite( mover ) )
					{
						player.translate( ringOffsets[mover.turnStep - 1][0], ringOffsets[mover.turnStep - 1][1] );
					}
					mover.x += ringOffsets[mover.turnStep - 1][0];
					mover.y += ringOffsets[mover.turnStep - 1][1];
					if ( mover.turnStep != 5 && mover.turnStep != 10 )
					{
						break;
					}
					// Steps 5 and 10 end a turn.
					mover.turnStep = -1;
					mover.heading = mover.heading == 3 ? 4 : 3;
					mover.stepX *= -1;
					break;
				}
				case 1:
				{
					if ( mover.turnStep == -1 )
					{
						if ( isOnPlatformSprite( mover ) )
						{
							player.translate( 0, mover.stepY );
						}
						mover.y += mover.stepY;
						int row = mover.y >> 5;
						if ( mover.heading == 2 )
						{
							// Moving up, the turn begins within 5 px of the top row and its steps
							// add up to (32, 0); moving down, it begins 5 px into the bottom row
							// and adds up to (-32, 0).
							if ( row == platform.edges[0].row && mover.y - ( row << 5 ) <= 5 )
							{
								mover.turnStep = 0;
							}
							break;
						}
						if ( row == platform.edges[1].row && mover.y - ( row << 5 ) >= 5 )
						{
							mover.turnStep = 5;
						}
						break;
					}
					mover.turnStep++;
					if ( isOnPlatformSprite( mover ) )
					{
						player.translate( ringOffsetsReverse[mover.turnStep - 1][0],
								ringOffsetsReverse[mover.turnStep - 1][1] );
					}
					mover.x += ringOffsetsReverse[mover.turnStep - 1][0];
					mover.y += ringOffsetsReverse[mover.turnStep - 1][1];
					if ( mover.turnStep != 5 && mover.turnStep != 10 )
					{
						break;
					}
					mover.turnStep = -1;
					mover.heading = mover.heading == 1 ? 2 : 1;
					mover.stepY *= -1;
					break;
				}
				default:
					break;
			}
		}
	}
	
	/**
	 * True when the player stands on the mover's top (its y + 13) within 1 px and its x is within
	 * 16 px of the mover's centre. A dying player on a platform is held with a 12 px tolerance so
	 * the body is carried along.
	 */
	final boolean isOnPlatformSprite( final AnimatedSprite sprite )
	{
		if ( checkFallingOff() )
		{
			int left = sprite.x - 16;
			int right = sprite.x + 16;
			int top = sprite.y + 13;
			if ( playerBottom >= top - 1 && playerBottom <= top + 1 && player.getX() >= left && player.getX() <= right )
			{
				return true;
			}
		}
		else if ( player.moveState == 18 && player.onPlatform )
		{
			int left = sprite.x - 16;
			int right = sprite.x + 16;
			int top = sprite.y + 13;
			if ( playerBottom >= top - 12 && playerBottom <= top + 12 && player.getX() >= left && player.getX() <= right )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when a falling player within 16 px of the mover's centre is above its top now and would
	 * pass it within twice the fall speed. Example: top 200, bottom 190 and speedY 6 give 190 + 12
	 * = 202 > 200. onPlatform is cleared on every test while falling.
	 */
	final boolean landsOnPlatform( final AnimatedSprite sprite )
	{
		if ( player.moveState == 6 )
		{
			player.onPlatform = false;
			int left = sprite.x - 16;
			int right = sprite.x + 16;
			int top = sprite.y + 13;
			if ( player.getX() >= left && player.getX() <= right && playerBottom < top
					&& playerBottom + ( player.speedY << 1 ) > top )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets the player on the mover's top and, like checkWallBlocks, keeps a steered landing moving
	 * as a crawl or run and stops any other landing.
	 */
	final void landOnPlatform( final AnimatedSprite sprite )
	{
		int top = sprite.y + 13;
		int newY = top - ( player.getFrameSize( 0 )[1] - player.getFrameOffset( 0 )[1] );
		player.setPosition( player.getX(), newY );
		player.speedY = 0;
		if ( player.speedX != 0 && !player.ready )
		{
			if ( player.crawlHeld )
			{
				player.moveState = 3;
				player.setSequence( PlayerSprite.runSeq );
				if ( player.direction == 4 )
				{
					player.speedX = -4;
				}
				else
				{
					player.speedX = 4;
				}
			}
			else
			{
				player.moveState = 4;
				player.setSequence( PlayerSprite.turnSeq );
				if ( player.direction == 4 )
				{
					player.speedX = -8;
				}
				else
				{
					player.speedX = 8;
				}
			}
		}
		else
		{
			player.speedX = 0;
			player.moveState = 1;
			player.setSequence( PlayerSprite.idleSeq );
		}
		player.onPlatform = true;
	}
	
	/**
	 * Index of a trap occupying the cell, or -1.
	 */
	final int findTrapIndex( final int col, final int row )
	{
		if ( trapSprites != null )
		{
			for ( int i = 0; i < trapSprites.length; i++ )
			{
				if ( trapSprites[i] != null && col == trapSprites[i].col && row == trapSprites[i].row )
				{
					return i;
				}
			}
		}
		return -1;
	}
	
	final boolean isSpawnTile( final int col, final int row )
	{
		if ( isInBounds( col, row ) )
		{
			for ( int i = 0; i < spawnTileIds.length; i++ )
			{
				if ( map.tileAt( col, row ) == spawnTileIds[i] )
				{
					return true;
				}
			}
		}
		return false;
	}
	
	final boolean isSwitchTile( final int col, final int row )
	{
		if ( isInBounds( col, row ) )
		{
			for ( int i = 0; i < switchTileIds.length; i++ )
			{
				if ( map.tileAt( col, row ) == switchTileIds[i] )
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * When idle on a spawnTileIds cell with x between 8 and 22 px into it, snaps x to 18 px into
	 * the cell and reports success.
	 */
	final boolean snapToUpperHold()
	{
		boolean snapped = false;
		int offset;
		if ( player.moveState == 1 && isSpawnTile( tileCol, tileRow ) && ( offset = player.getX() % 32 ) > 7
				&& offset < 23 )
		{
			snapped = true;
			player.setPosition( ( tileCol << 5 ) + 18, player.getY() );
		}
		return snapped;
	}
	
	/**
	 * True when the cell holding the point 6 px above the player's y in its column is a
	 * spawnTileIds tile.
	 */
	final boolean canClimbUp()
	{
		int row = player.getY() - 6 >> 5;
		for ( int i = 0; i < spawnTileIds.length; i++ )
		{
			if ( map.tileAt( tileCol, row ) == spawnTileIds[i] )
			{
				return true;
			}
		}
		return false;
	}
	
	final boolean canClimbDown()
	{
		for ( int i = 0; i < switchTileIds.length; i++ )
		{
			if ( map.tileAt( tileCol, tileRow ) == switchTileIds[i] )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Like snapToUpperHold, but for an idle or crouched player above a switchTileIds tile.
	 */
	final boolean snapToLowerHold()
	{
		boolean snapped = false;
		int offset;
		if ( ( player.moveState == 1 || player.moveState == 7 ) && isSwitchTile( tileCol, tileRow + 1 )
				&& ( offset = player.getX() % 32 ) > 7 && offset < 23 )
		{
			snapped = true;
			player.setPosition( ( tileCol << 5 ) + 18, player.getY() );
		}
		return snapped;
	}
	
	/**
	 * False when the cell diagonally ahead and below has no floor and the player is already far
	 * into that side of its cell (past 10 px facing 3, under 22 px facing 4); used before starting
	 * a crawl.
	 */
	final boolean hasFooting()
	{
		int col = player.getX() >> 5;
		int row = player.getY() >> 5;
		int offset = player.getX() % 32;
		if ( player.direction == 4 )
		{
			if ( !isBlocksMovement( col - 1, row + 1 ) && offset < 22 )
			{
				return false;
			}
		}
		else if ( !isBlocksMovement( col + 1, row + 1 ) && offset > 10 )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Places the shot sprite in front of the player: 19 px ahead and 13 px up from a standing
	 * throw, or 20 px ahead and 6 px up from a crouch.
	 */
	final void spawnExitBurst()
	{
		int reach;
		int y;
		if ( player.moveState == 2 )
		{
			reach = 19;
			y = player.getY() - 13;
		}
		else
		{
			reach = 20;
			y = player.getY() - 6;
		}
		int x;
		if ( player.direction == 3 )
		{
			x = reach + player.getX();
		}
		else
		{
			x = player.getX() - reach;
		}
		shotSprite.setPosition( x, y );
		shotSprite.flipState = player.flipState;
		shotSprite.frameIndex = 0;
		shotSprite.setVisible( true );
		GameMIDlet.instance.playSound( 3 );
	}
	
	/**
	 * Draws the pause menu. While fadeStep is below 3 it draws a tiled band growing 10 px per step
	 * around y 104; after that the full panel from y 80 to 130 holds the five items 9 px apart,
	 * with the sound item showing its current setting and a mark when selected.
	 */
	private final void drawPauseMenu( final Graphics graphics )
	{
		graphics.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );
		graphics.setColor( 255, 255, 255 );
		if ( fadeStep < 3 )
		{
			graphics.drawLine( 0, 104 - fadeStep * 10, 176, 104 - fadeStep * 10 );
			graphics.drawLine( 0, 104 + fadeStep * 10, 176, 104 + fadeStep * 10 );
			int top = 104 - fadeStep * 10 + 1;
			int bottom = 104 + fadeStep * 10;
			int tileY = top;
			do
			{
				graphics.setClip( 0, top, 176, bottom - top );
				for ( int i = 0; i < 6; i++ )
				{
					graphics.drawImage( GameMIDlet.instance.wipeImages[3], i * 32, tileY, 20 );
				}
				tileY += 32;
			}
			while ( tileY <= bottom );
			return;
		}
		graphics.drawLine( 0, 79, 176, 79 );
		graphics.drawLine( 0, 131, 176, 131 );
		int tileY = 80;
		do
		{
			graphics.setClip( 0, 80, 176, 51 );
			for ( int i = 0; i < 6; i++ )
			{
				graphics.drawImage( GameMIDlet.instance.wipeImages[3], i * 32, tileY, 20 );
			}
			tileY += 32;
		}
		while ( tileY <= 131 );
		StringBuffer buffer = new StringBuffer();
		buffer.append( "sound:" );
		if ( GameMIDlet.instance.soundEnabled )
		{
			buffer.append( "on" );
		}
		else
		{
			buffer.append( "off" );
		}
		int itemY = 84;
		for ( int i = 0; i < 5; i++ )
		{
			if ( menuIndex == i )
			{
				if ( i == 2 )
				{
					GameMIDlet.drawText( graphics, GameMIDlet.instance.uiImage, buffer.toString(), 88, itemY, 0, 0,
							GameMIDlet.largeFont, 7, 1 );
					Entity.drawFrame( GameMIDlet.instance.uiImage, graphics, 120, itemY + 2, new short[] { 222, 22, 8, 4 },
							new short[] { 0, 0 }, 0 );
				}
				else
				{
					GameMIDlet.drawText( graphics, GameMIDlet.instance.uiImage, menuLabels[i], 88, itemY, 0, 0,
							GameMIDlet.largeFont, 7, 1 );
				}
			}
			else if ( i == 2 )
			{
				GameMIDlet.drawText( graphics, GameMIDlet.instance.uiImage, buffer.toString(), 88, itemY, 0, 7,
						GameMIDlet.largeFont, 7, 1 );
			}
			else
			{
				GameMIDlet.drawText( graphics, GameMIDlet.instance.uiImage, menuLabels[i], 88, itemY, 0, 7,
						GameMIDlet.largeFont, 7, 1 );
			}
			itemY += 9;
		}
	}
	
	/**
	 * Draws the current screen state. The title shows the zone number. The opening reveal draws
	 * the level with black bands that shrink 15 px per tick from y 106, and the credits first
	 * cover the level with wipe tiles, then scroll the lines up 2 px per tick between y 96 and
	 * 208.
	 */
	public final void paint( final Graphics graphics )
	{
		switch ( screenState )
		{
			case -1:
			{
				graphics.setColor( 0, 0, 0 );
				graphics.fillRect( 0, 0, 176, 208 );
				StringBuffer buffer = new StringBuffer( "Zone  " );
				buffer.append( levelNumber );
				GameMIDlet.drawText( graphics, GameMIDlet.instance.uiImage, buffer.toString(), 88, 86, 0, 0,
						GameMIDlet.largeFont, 7, 1 );
				return;
			}
			case 0:
			{
				drawGameView( graphics );
				int top = 106 - stateTimer * 15;
				graphics.setColor( 0, 0, 0 );
				graphics.setClip( 0, 0, 176, 208 );
				graphics.fillRect( 0, 0, 176, top );
				int bottom = 106 + stateTimer * 15;
				graphics.fillRect( 0, bottom, 176, 208 - bottom );
				return;
			}
			case 1:
				drawGameView( graphics );
				return;
			case 2:
				drawGameView( graphics );
				drawPauseMenu( graphics );
				return;
			case 3:
				drawWipe( graphics );
				return;
			case 4:
				drawGameView( graphics );
				return;
			case 5:
				drawGameView( graphics );
				drawMessageBox( graphics );
				return;
			case 6:
			{
				if ( stateTimer < 4 )
				{
					drawGameView( graphics );
					graphics.setClip( 0, 0, 176, 208 );
					for ( int i = 0; i < 6; i++ )
					{
						for ( int j = 0; j < 7; j++ )
						{
							graphics.drawImage( GameMIDlet.instance.wipeImages[stateTimer], i << 5, j << 5, 20 );
						}
					}
					break;
				}
				graphics.setColor( 0, 0, 0 );
				graphics.fillRect( 0, 0, 176, 208 );
				graphics.drawImage( GameMIDlet.instance.endingImage, 0, 32, 20 );
				// Scrolling stops when stateTimer reaches 106, at which point lineY starts at 202
				// - 204 = -2.
				int lineY = 202 - ( ( stateTimer > 106 ? 106 : stateTimer ) - 4 ) * 2;
				for ( int i = 0; i < creditLines.length; i++ )
				{
					if ( lineY > 96 && lineY < 208 )
					{
						// The second-to-last line uses the large font and 12 px of spacing, but
						// only while it is in the visible band.
						if ( i == creditLines.length - 2 )
						{
							GameMIDlet.drawText( graphics, GameMIDlet.instance.uiImage, creditLines[i], 8, lineY, 0, 0,
									GameMIDlet.largeFont, 7, 0 );
							lineY += 12;
							continue;
						}
						GameMIDlet.drawText( graphics, GameMIDlet.instance.uiImage, creditLines[i], 8, lineY, 0, 15,
								GameMIDlet.smallFont, 5, 0 );
					}
					lineY += 7;
				}
				graphics.fillRect( 0, 96, 176, 6 );
				graphics.fillRect( 0, 202, 176, 6 );
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Eases the camera; runs from drawGameView, so once per paint. It scrolls down at once to keep
	 * the player at most 123 px below the view's top, and scrolls up 8 px per frame when the
	 * player is higher with no vertical motion. cameraTarget moves 8 px per frame toward 54 or 122
	 * and snaps when within 8; from 122 turning to face 3 it goes 114, 106, and so on to 58, then
	 * snaps to 54.
	 */
	final void updateCameraPosition()
	{
		if ( screenState != 2 )
		{
			if ( player.getY() - cameraY > cameraLead )
			{
				cameraY = player.getY() - cameraLead;
			}
			else if ( player.getY() - cameraY < cameraLead && player.speedY == 0 )
			{
				cameraY -= 8;
				if ( player.getY() - cameraY > cameraLead )
				{
					cameraY = player.getY() - cameraLead;
				}
			}
			if ( player.direction == 3 )
			{
				if ( cameraTarget - cameraOffsetBase > 0 && cameraTarget - cameraOffsetBase < 8 )
				{
					cameraTarget = cameraOffsetBase;
					return;
				}
				if ( cameraTarget - cameraOffsetBase < 0 && cameraTarget - cameraOffsetBase > -8 )
				{
					cameraTarget = cameraOffsetBase;
					return;
				}
				if ( cameraTarget > cameraOffsetBase )
				{
					cameraTarget -= 8;
					return;
				}
				if ( cameraTarget < cameraOffsetBase )
				{
					cameraTarget += 8;
					return;
				}
			}
			else if ( player.direction == 4 )
			{
				if ( cameraTarget + cameraOffsetBase - 176 < 0 && cameraTarget + cameraOffsetBase - 176 > -8 )
				{
					cameraTarget = 176 - cameraOffsetBase;
					return;
				}
				if ( cameraTarget + cameraOffsetBase - 176 > 0 && cameraTarget + cameraOffsetBase - 176 < 8 )
				{
					cameraTarget = 176 - cameraOffsetBase;
					return;
				}
				if ( cameraTarget < 176 - cameraOffsetBase )
				{
					cameraTarget += 8;
					return;
				}
				if ( cameraTarget > 176 - cameraOffsetBase )
				{
					cameraTarget -= 8;
				}
			}
		}
	}
	
	/**
	 * Draws the level and the HUD. During the pan the saved pan view is used; otherwise the camera
	 * is eased (not in look-around mode) and clamped to the map. The HUD shows health 7 px per
	 * point, energy at energy/5 px (41 px when full), ammo 4 px per round (12 rounds give 47,
	 * matching the 47 px clip) and the armed indicator.
	 */
	final void drawGameView( final Graphics graphics )
	{
		graphics.setFont( Font.getFont( 0, 0, 8 ) );
		if ( screenState == 4 )
		{
			drawScene( graphics, pendingW, pendingH );
		}
		else
		{
			if ( player.moveState != 27 )
			{
				updateCameraPosition();
			}
			cameraMinX = player.getX() - cameraTarget;
			if ( cameraMinX < 0 )
			{
				cameraMinX = 0;
			}
			if ( cameraMinX + 176 > map.tiles.length << 5 )
			{
				cameraMinX = ( map.tiles.length << 5 ) - 176;
			}
			if ( cameraY < 0 )
			{
				cameraY = 0;
			}
			if ( cameraY + 176 > map.tiles[0].length << 5 )
			{
				cameraY = ( map.tiles[0].length << 5 ) - 176;
			}
			drawScene( graphics, cameraMinX, cameraY );
		}
		graphics.setColor( 0, 0, 0 );
		graphics.setClip( 0, 0, 176, 16 );
		graphics.fillRect( 0, 0, 176, 16 );
		graphics.setClip( 4, 3, 41, 4 );
		graphics.drawImage( GameMIDlet.instance.spriteImage, -992, -35, 20 );
		graphics.setClip( 4, 3, player.health * 7, 4 );
		graphics.drawImage( GameMIDlet.instance.spriteImage, -992, -39, 20 );
		if ( player.energy > 0 )
		{
			if ( player.energy == PlayerSprite.maxEnergy )
			{
				graphics.setClip( 4, 9, 41, 2 );
			}
			else
			{
				graphics.setClip( 4, 9, player.energy / 5, 2 );
			}
			graphics.drawImage( GameMIDlet.instance.spriteImage, -992, -37, 20 );
		}
		graphics.setClip( 66, 2, 47, 9 );
		graphics.drawImage( GameMIDlet.instance.spriteImage, -883, -28, 20 );
		int ammoWidth = player.ammo << 2;
		if ( player.ammo == 12 )
		{
			ammoWidth--;
		}
		graphics.setClip( 66, 2, ammoWidth, 9 );
		graphics.drawImage( GameMIDlet.instance.spriteImage, -883, -37, 20 );
		if ( armed )
		{
			graphics.setClip( 130, 5, 44, 5 );
			graphics.drawImage( GameMIDlet.instance.spriteImage, -820, -6, 20 );
		}
		else
		{
			graphics.setClip( 130, 5, 44, 5 );
			graphics.drawImage( GameMIDlet.instance.spriteImage, -820, -16, 20 );
		}
		if ( player.moveState == 27 )
		{
			drawHud( graphics );
		}
		graphics.setClip( 0, 0, 176, 208 );
		graphics.setColor( 0, 0, 0 );
		graphics.fillRect( 0, 192, 176, 17 );
		graphics.setClip( 6, 196, 12, 7 );
		graphics.drawImage( GameMIDlet.instance.spriteImage, -1022, 196, 20 );
		if ( screenState == 4 )
		{
			graphics.setClip( 0, 0, 176, 208 );
			// Letterbox bands for the pan: 8 px per introCounter step, and 32 px while holding on
			// the platforms.
			int band = introPhase == 1 ? 32 : introCounter << 3;
			graphics.setColor( 0, 0, 0 );
			graphics.fillRect( 0, 0, 176, band );
			graphics.fillRect( 0, 208 - band, 176, band );
			graphics.setColor( 255, 255, 255 );
			graphics.drawLine( 0, band, 176, band );
			graphics.drawLine( 0, 208 - band, 176, 208 - band );
		}
	}
	
	/**
	 * Publishes the view origin and the visible cell range to Entity before drawing. Example:
	 * viewX 100 makes columns 3 to (100 + 175) >> 5 = 8 visible.
	 */
	final void drawScene( final Graphics graphics, final int viewX, final int viewY )
	{
		graphics.setClip( 0, 32, 176, 176 );
		Entity.viewX = viewX;
		Entity.viewY = viewY;
		Entity.firstCol = viewX >> 5;
		Entity.firstRow = viewY >> 5;
		Entity.lastCol = viewX + 176 - 1 >> 5;
		Entity.lastRow = viewY + 176 - 1 >> 5;
		drawWorld( graphics, 0, 16 );
	}
	
	/**
	 * Draws the wipe in three parts: bands closing 16 px per step up to stateTimer 6, a black
	 * screen with a centre line at 7 and 8, then the result with green lines for a cleared level
	 * or red for a failed one and the matching banner and labels.
	 */
	final void drawWipe( final Graphics graphics )
	{
		graphics.setColor( 0, 0, 0 );
		graphics.setClip( 0, 0, 176, 208 );
		if ( stateTimer <= 6 )
		{
			int topHeight = stateTimer * 16;
			graphics.setColor( 0, 0, 0 );
			graphics.fillRect( 0, 0, 176, topHeight );
			graphics.setColor( 255, 255, 255 );
			graphics.drawLine( 0, topHeight, 176, topHeight );
			int bottomTop = 208 - stateTimer * 16;
			int bottomHeight = 208 - bottomTop;
			graphics.setColor( 0, 0, 0 );
			graphics.fillRect( 0, bottomTop, 176, bottomHeight );
			graphics.setColor( 255, 255, 255 );
			graphics.drawLine( 0, bottomTop, 176, bottomTop );
		}
		else if ( stateTimer <= 8 )
		{
			graphics.setColor( 0, 0, 0 );
			graphics.fillRect( 0, 0, 176, 208 );
			graphics.setColor( 25, 255, 255 );
			graphics.drawLine( 0, 104, 176, 104 );
		}
		else
		{
			graphics.setColor( 0, 0, 0 );
			graphics.fillRect( 0, 0, 176, 208 );
			if ( levelCleared )
			{
				graphics.setColor( 0, 255, 0 );
			}
			else
			{
				graphics.setColor( 255, 0, 0 );
			}
			graphics.drawLine( 0, 56, 176, 56 );
			graphics.drawLine( 0, 152, 176, 152 );
		}
		if ( stateTimer > 8 )
		{
			if ( !levelCleared )
			{
				Entity.drawFrame( GameMIDlet.instance.uiImage, graphics, 88, 96, failBannerRect, bannerOrigin, 0 );
				graphics.setClip( 5, 194, 43, 7 );
				graphics.drawImage( GameMIDlet.instance.uiImage, -150, 172, 20 );
				graphics.setClip( 150, 194, 21, 7 );
				graphics.drawImage( GameMIDlet.instance.uiImage, -50, 172, 20 );
				return;
			}
			Entity.drawFrame( GameMIDlet.instance.uiImage, graphics, 88, 96, clearBannerRect, bannerOrigin, 0 );
			graphics.setClip( 5, 194, 43, 7 );
			graphics.drawImage( GameMIDlet.instance.uiImage, -150, 164, 20 );
			graphics.setClip( 150, 194, 21, 7 );
			graphics.drawImage( GameMIDlet.instance.uiImage, -50, 164, 20 );
		}
	}
	
	/**
	 * Hanging (state 12): actions 1 and 6 start climbing up or down at 3 px per tick (up only
	 * without a blocked head), and 76 lets go into a fall.
	 */
	final void handleAirKey( final int gameAction )
	{
		switch ( gameAction )
		{
			case 1:
				if ( !isHeadBlocked() )
				{
					player.moveState = 13;
					climbKeyHeld = true;
					player.speedY = -3;
					return;
				}
				break;
			case 6:
				player.moveState = 13;
				climbKeyHeld = true;
				player.speedY = 3;
				return;
			case 76:
				player.moveState = 6;
				player.speedY = 6;
				player.setSequence( PlayerSprite.stepSeq );
				player.advanceFrame();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Standing idle (state 1) input. Action 1 grabs above, uses a switch or door, or jumps;
	 * actions 2 and 5 run or, with the crawl modifier, crawl; action 6 drops through a hold or
	 * crouches; action 8 throws when armed with ammo and punches otherwise; actions 147 and 148
	 * jump toward a fixed side.
	 */
	final void handleActorKey( final int gameAction )
	{
		switch ( gameAction )
		{
			case 1:
				if ( snapToUpperHold() )
				{
					player.moveState = 22;
					player.setSequence( PlayerSprite.grabSeq );
					return;
				}
				if ( tryUseSwitch() )
				{
					return;
				}
				player.onPlatform = false;
				player.moveState = 5;
				player.subState = 0;
				player.speedY = -9;
				player.setSequence( PlayerSprite.jumpSeq );
				return;
			case 2:
				if ( player.crawlHeld )
				{
					player.direction = 4;
					if ( hasFooting() )
					{
						startRespawn( player.direction );
						return;
					}
					break;
				}
				player.setFlip( 1 );
				player.direction = 4;
				player.moveState = 4;
				player.speedX = -8;
				player.setSequence( PlayerSprite.turnSeq );
				return;
			case 5:
				if ( player.crawlHeld )
				{
					player.direction = 3;
					if ( hasFooting() )
					{
						startRespawn( player.direction );
						return;
					}
					break;
				}
				player.direction = 3;
				player.setFlip( 0 );
				player.moveState = 4;
				player.speedX = 8;
				player.setSequence( PlayerSprite.turnSeq );
				return;
			case 6:
				if ( snapToLowerHold() )
				{
					player.moveState = 16;
					player.translate( 0, 9 );
					player.setSequence( PlayerSprite.dropSeq );
					return;
				}
				startFall();
				return;
			// With no ammo left the throw falls back to a punch by turning armed off and calling
			// again.
			case 8:
				if ( armed )
				{
					if ( player.ammo > 0 )
					{
						player.throwQueued = true;
						handleActorKey( 56 );
						return;
					}
					armed = false;
					dirty = true;
					handleActorKey( 8 );
					return;
				}
				player.moveState = 28;
				player.setSequence( PlayerSprite.punchSeq );
				break;
			case 56:
				if ( armed )
				{
					player.moveState = 2;
					player.setSequence( PlayerSprite.throwSeq );
					return;
				}
				break;
			case 76:
				handleActorKey( 1 );
				return;
			case 147:
				handleActorKey( 1 );
				// A fixed-direction jump sets ready, which blocks air steering and makes the
				// landing stop instead of run.
				if ( player.moveState == 5 )
				{
					player.direction = 3;
					player.flipState = 0;
					player.speedX = player.direction == 3 ? 7 : -7;
					player.ready = true;
					return;
				}
				break;
			case 148:
				handleActorKey( 1 );
				if ( player.moveState == 5 )
				{
					player.direction = 4;
					player.flipState = 1;
					player.speedX = player.direction == 3 ? 7 : -7;
					player.ready = true;
					return;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns to play and restarts updates.
	 */
	final void resumePlay()
	{
		screenState = 1;
		setUpdateEnabled( true );
	}
	
	/**
	 * Works only when the player is more than 8 px inside its cell on both sides. A closed door in
	 * the cell starts the push facing direction 3; an open door makes it return false so the
	 * caller jumps; tile 30 above starts the pull.
	 */
	final boolean tryUseSwitch()
	{
		if ( player.getX() - ( tileCol << 5 ) > 8 && ( tileCol << 5 ) + 32 - player.getX() > 8 )
		{
			if ( hasSpriteAt( doorSprites, tileCol, tileRow ) )
			{
				boolean closed = false;
				for ( int i = 0; i < doorSprites.length; i++ )
				{
					if ( doorSprites[i] != null && tileCol == doorSprites[i].col && tileRow == doorSprites[i].row
							&& doorSprites[i].flipState == 0 )
					{
						closed = true;
						break;
					}
				}
				if ( closed )
				{
					if ( player.direction == 4 )
					{
						player.direction = 3;
						player.setFlip( 0 );
					}
					player.setPosition( ( tileCol << 5 ) + 16, player.getY() );
					player.moveState = 26;
					player.setSequence( PlayerSprite.pushSeq );
					return true;
				}
				return false;
			}
			if ( map.tileAt( tileCol, tileRow - 1 ) == 30 )
			{
				player.setPosition( ( tileCol << 5 ) + 16, player.getY() );
				player.moveState = 25;
				player.setSequence( PlayerSprite.pullSeq );
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Releasing the facing direction while crawling (state 3) stops into a crouch.
	 */
	final void handleJumpKey( final int gameAction )
	{
		switch ( gameAction )
		{
			case 2:
				if ( player.direction == 4 )
				{
					standUp( player.direction );
					return;
				}
				break;
			case 5:
				if ( player.direction == 3 )
				{
					standUp( player.direction );
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Climbing (state 13) accepts only action 76, which lets go into a fall.
	 */
	final void handleHangingKey( final int gameAction )
	{
		switch ( gameAction )
		{
			case 76:
				handleAirKey( 76 );
				break;
			default:
				break;
		}
	}
	
	/**
	 * Releasing the key of the current climb direction stops climbing at the next frame 0.
	 */
	final void handleHangReleaseKey( final int gameAction )
	{
		switch ( gameAction )
		{
			case 1:
				if ( player.speedY < 0 )
				{
					climbKeyHeld = false;
					return;
				}
				break;
			case 6:
				if ( player.speedY > 0 )
				{
					climbKeyHeld = false;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * True unless the cell above holds a passableTileIds tile.
	 */
	final boolean canStandUp()
	{
		return !isSolidAt( tileCol, tileRow - 1 );
	}
	
	/**
	 * True when the cell's tile is in passableTileIds.
	 */
	final boolean isSolidAt( final int col, final int row )
	{
		for ( int i = 0; i < passableTileIds.length; i++ )
		{
			if ( map.tileAt( col, row ) == passableTileIds[i] )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Crouched (state 7) input: action 1 stands when there is room, actions 2 and 5 crawl, action
	 * 6 drops through a hold or lowers over an edge, and action 8 either takes the crouched throw
	 * stance when armed or stands and punches when there is room.
	 */
	final void handleStandKey( final int gameAction )
	{
		switch ( gameAction )
		{
			case 1:
				if ( canStandUp() )
				{
					stopFall();
					return;
				}
				break;
			case 2:
				crouchDown( 4 );
				return;
			case 5:
				crouchDown( 3 );
				return;
			case 6:
				if ( snapToLowerHold() )
				{
					player.moveState = 16;
					player.setSequence( PlayerSprite.dropSeq );
					return;
				}
				tryVault();
				return;
			case 8:
				if ( armed )
				{
					player.throwQueued = true;
					handleStandKey( 56 );
					return;
				}
				if ( canStandUp() )
				{
					stopFall();
					handleActorKey( 8 );
				}
				break;
			case 56:
				if ( armed )
				{
					player.moveState = 8;
					player.setSequence( PlayerSprite.crouchSeq );
					return;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Running (state 4): action 76 jumps and keeps the running speed.
	 */
	final void handleDownKey( final int gameAction )
	{
		switch ( gameAction )
		{
			case 76:
				player.onPlatform = false;
				player.moveState = 5;
				player.subState = 0;
				player.speedY = -9;
				player.setSequence( PlayerSprite.jumpSeq );
				break;
			default:
				break;
		}
	}
	
	/**
	 * Releasing the running direction stops the run.
	 */
	final void handleTurnKey( final int gameAction )
	{
		switch ( gameAction )
		{
			case 2:
				if ( player.direction == 4 )
				{
					player.speedX = 0;
					player.moveState = 1;
					player.setSequence( PlayerSprite.idleSeq );
					return;
				}
				break;
			case 5:
				if ( player.direction == 3 )
				{
					player.speedX = 0;
					player.moveState = 1;
					player.setSequence( PlayerSprite.idleSeq );
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Hanging from a ledge (state 9): action 1 climbs over. The away action turns and drops, and
	 * action 6 drops straight down, both moving the player 9 px off the wall. A drop with no floor
	 * two rows below starts earlier in the fall animation, at 25 or 34 px below the row's top.
	 */
	final void handleRightKey( final int gameAction )
	{
		switch ( gameAction )
		{
			case 1:
				player.moveState = 17;
				player.setSequence( PlayerSprite.climbOverSeq );
				return;
			case 2:
				if ( player.direction == 3 )
				{
					player.moveState = 6;
					player.speedY = 6;
					player.translate( -9, 0 );
					player.setSequence( PlayerSprite.stepSeq );
					player.direction = 4;
					player.setFlip( 1 );
					if ( !isBlocksMovement( tileCol, tileRow + 2 ) )
					{
						player.setPosition( player.getX(), ( tileRow << 5 ) + 25 );
						player.setFrameIndex( 1 );
						return;
					}
					player.setFrameIndex( 2 );
					return;
				}
				break;
			case 5:
				if ( player.direction == 4 )
				{
					player.moveState = 6;
					player.speedY = 6;
					player.translate( 9, 0 );
					player.setSequence( PlayerSprite.stepSeq );
					player.direction = 3;
					player.setFlip( 0 );
					if ( !isBlocksMovement( tileCol, tileRow + 2 ) )
					{
						player.setPosition( player.getX(), ( tileRow << 5 ) + 34 );
						player.setFrameIndex( 1 );
						return;
					}
					player.setFrameIndex( 2 );
				}
				break;
			case 6:
				player.moveState = 6;
				player.speedY = 6;
				if ( player.direction == 3 )
				{
					player.translate( -9, 0 );
				}
				else
				{
					player.translate( 9, 0 );
				}
				player.setSequence( PlayerSprite.stepSeq );
				if ( !isBlocksMovement( tileCol, tileRow + 2 ) )
				{
					player.setPosition( player.getX(), ( tileRow << 5 ) + 25 );
					player.setFrameIndex( 1 );
					return;
				}
				player.setFrameIndex( 2 );
				return;
			default:
				break;
		}
	}
	
	/**
	 * Steering in the air; the new speed lasts until the key is released.
	 */
	final void handleLeftKey( final int gameAction )
	{
		switch ( gameAction )
		{
			case 2:
				player.setFlip( 1 );
				player.speedX = -7;
				player.direction = 4;
				return;
			case 5:
				player.setFlip( 0 );
				player.speedX = 7;
				player.direction = 3;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Releasing a steering key stops only motion in that key's direction.
	 */
	final void handleMoveStopKey( final int gameAction )
	{
		switch ( gameAction )
		{
			case 2:
				if ( player.speedX < 0 )
				{
					player.speedX = 0;
					return;
				}
				break;
			case 5:
				if ( player.speedX > 0 )
				{
					player.speedX = 0;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Input in the throw stances (2 standing, 8 crouched). Action 1 rises from crouch (9 px up) or
	 * acts as from idle, and action 6 lowers from standing (9 px down). Action 8 spends a round
	 * and moves to the firing frame, action 56 lowers the weapon, and jumps from the standing
	 * stance go through handleActorKey.
	 */
	final void handleSelectKey( final int gameAction )
	{
		switch ( gameAction )
		{
			case 1:
				if ( player.moveState == 8 )
				{
					if ( canStandUp() )
					{
						player.moveState = 2;
						player.translate( 0, -9 );
						player.setSequence( PlayerSprite.throwSeq );
						player.setFrameIndex( 1 );
						return;
					}
					break;
				}
				handleActorKey( 1 );
				return;
			case 2:
				if ( player.moveState == 2 )
				{
					handleActorKey( 2 );
					return;
				}
				handleStandKey( 2 );
				return;
			case 5:
				if ( player.moveState == 2 )
				{
					handleActorKey( 5 );
					return;
				}
				handleStandKey( 5 );
				return;
			case 6:
				if ( player.moveState == 2 )
				{
					player.moveState = 8;
					player.translate( 0, 9 );
					player.setSequence( PlayerSprite.crouchSeq );
					player.setFrameIndex( 2 );
					return;
				}
				handleStandKey( 6 );
				return;
			case 8:
				if ( player.moveState == 8 && player.getFrameIndex() == 2 )
				{
					if ( player.ammo > 0 )
					{
						player.ammo--;
						player.setFrameIndex( 3 );
						dirty = true;
						return;
					}
					break;
				}
				if ( player.moveState == 2 && player.getFrameIndex() == 1 && player.ammo > 0 )
				{
					player.ammo--;
					player.setFrameIndex( 2 );
					dirty = true;
					return;
				}
				break;
			case 56:
				if ( player.moveState == 2 )
				{
					player.moveState = 20;
					player.setSequence( PlayerSprite.throwEndSeq );
					return;
				}
				if ( player.moveState == 8 )
				{
					player.moveState = 21;
					player.setSequence( PlayerSprite.crouchThrowEndSeq );
					return;
				}
				break;
			case 76:
				if ( player.moveState == 2 )
				{
					handleActorKey( 76 );
					return;
				}
				break;
			case 147:
				if ( player.moveState == 2 )
				{
					handleActorKey( 147 );
					return;
				}
				break;
			case 148:
				if ( player.moveState == 2 )
				{
					handleActorKey( 148 );
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Opens the pause menu when playing and drops the shared Entity.buffer.
	 */
	public final void release()
	{
		if ( screenState == 1 )
		{
			fadeStep = 0;
			screenState = 2;
			menuIndex = 0;
		}
		Entity.buffer = null;
	}
	
	/**
	 * Sets every level object to null so the next resetLevel builds the next level from scratch;
	 * checkpoints and messages are cleared by the caller.
	 */
	public final void clearLevel()
	{
		PlayerSprite.flashing = false;
		PlayerSprite.effectTimer = 0;
		map = null;
		fallingSprites = null;
		spikeSprites = null;
		doorSprites = null;
		doorTargets = null;
		flameSprites = null;
		platforms = null;
		pathTargets = null;
		bullets = null;
		fireballs = null;
		enemies = null;
		pickups = null;
		pickupKinds = null;
		trapSprites = null;
	}
	
	public final int nextRandom()
	{
		if ( random == null )
		{
			random = new Random();
		}
		return random.nextInt();
	}
	
	/**
	 * Steps the pan: phase 0 counts up to 4 and then holds for 30 ticks. Phase 2 counts down to 0
	 * and then restores the camera; pendingX held the player's screen x, so player x minus
	 * pendingX gives back the earlier cameraTarget.
	 */
	final void updateIntroSpinInner()
	{
		switch ( introPhase )
		{
			case 0:
				if ( introCounter < 4 )
				{
					introCounter++;
					return;
				}
				introPhase = 1;
				introCounter = 30;
				return;
			case 2:
				if ( introCounter > 0 )
				{
					introCounter--;
					return;
				}
				cameraTarget = player.getX() - pendingX;
				cameraY = pendingY;
				screenState = 1;
				setInputEnabled( true );
				break;
			default:
				break;
		}
	}
	
	/**
	 * Saves the camera to restore and the view to show during the pan, and restarts the pan at
	 * phase 0.
	 */
	final void setPendingView( final int x, final int y, final int viewX, final int viewY )
	{
		pendingX = x;
		this.pendingY = y;
		this.pendingW = viewX;
		this.pendingH = viewY;
		introPhase = 0;
		introCounter = 0;
	}
	
	/**
	 * Looks for a wall in the shot's row across the visible columns on the side it travels toward.
	 * A hit places the impact at the wall side of that cell and jumps to frame 5.
	 */
	final boolean checkProjectileHit()
	{
		int firstCol = shotSprite.getX() >> 5;
		int row = shotSprite.getY() >> 5;
		int lastCol = Entity.lastCol;
		if ( shotSprite.flipState == 1 )
		{
			lastCol = firstCol;
			firstCol = Entity.firstCol;
		}
		for ( int col = firstCol; col <= lastCol; col++ )
		{
			if ( shotSprite.flipState == 0 && isLadderSupport( col, row ) )
			{
				shotSprite.setPosition( ( col << 5 ) + 6, shotSprite.getY() );
				shotSprite.frameIndex = 5;
				return true;
			}
			if ( shotSprite.flipState == 1 && isClimbSupport( col, row ) )
			{
				shotSprite.setPosition( ( col << 5 ) + 28, shotSprite.getY() );
				shotSprite.frameIndex = 5;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Among living enemies in the line of fire, picks the one nearest in the facing direction: the
	 * smallest x when facing 3 and the largest when facing 4.
	 */
	final int findNearestActor()
	{
		int nearest = -1;
		for ( int i = 0; i < enemies.length; i++ )
		{
			if ( enemies[i] != null && enemies[i].health > 0 && isEnemyInLine( i ) )
			{
				if ( nearest != -1 )
				{
					if ( player.direction == 3 )
					{
						if ( enemies[i].x < enemies[nearest].x )
						{
							nearest = i;
						}
					}
					else if ( enemies[i].x > enemies[nearest].x )
					{
						nearest = i;
					}
				}
				else
				{
					nearest = i;
				}
			}
		}
		return nearest;
	}
	
	/**
	 * Hits the chosen enemy for 2 damage, or 1 when it is aiming or shooting during an alert, and
	 * hides the shot. The enemy dies at 0 health; otherwise, unless crouched, it turns toward the
	 * player and plays its hit reaction.
	 */
	final boolean hitTargetEnemy()
	{
		if ( enemies != null )
		{
			int target;
			if ( ( target = findNearestActor() ) != -1 )
			{
				shotSprite.setVisible( false );
				if ( enemies[target].moveState != 8 && enemies[target].moveState != 7 || !PlayerSprite.flashing )
				{
					enemies[target].health -= 2;
				}
				else
				{
					enemies[target].health--;
				}
				showImpact( target, shotSprite.flipState );
				if ( enemies[target].health <= 0 )
				{
					enemies[target].moveState = 9;
					enemies[target].setSequence( PlayerSprite.spinKickSeq );
				}
				else if ( enemies[target].moveState != 8 )
				{
					enemies[target].direction = player.direction == 3 ? 4 : 3;
					enemies[target].flipState = player.flipState == 0 ? 1 : 0;
					enemies[target].moveState = 13;
					enemies[target].setSequence( PlayerSprite.slashSeq );
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Shows an impact spark. Slot 0 marks a hit on the enemy at the shot's height; slot -1 maps to
	 * slot 1, a hit on the player, placed at the muzzle's height or 6 px below the player's top
	 * when the muzzle is higher.
	 */
	final void showImpact( final int enemyIndex, final int flip )
	{
		int slot = 0;
		if ( enemyIndex == -1 )
		{
			slot = 1;
		}
		if ( flip == 0 )
		{
			hitSparks[slot].flipState = 1;
		}
		else
		{
			hitSparks[slot].flipState = 0;
		}
		hitSparks[slot].frameIndex = 0;
		hitSparks[slot].setVisible( true );
		if ( slot == 0 )
		{
			hitSparks[slot].setPosition( enemies[enemyIndex].getX(), shotSprite.getY() );
			return;
		}
		if ( muzzleFlashSprite.getY() > playerTop )
		{
			hitSparks[slot].setPosition( player.getX(), muzzleFlashSprite.getY() );
			return;
		}
		hitSparks[slot].setPosition( player.getX(), playerTop + 6 );
	}
	
	/**
	 * True when the enemy is inside the view, ahead of the shot, occupies the shot's row, and no
	 * isLadderSupport wall lies in the columns between them.
	 */
	final boolean isEnemyInLine( final int i )
	{
		if ( enemies[i].getX() > Entity.viewX && enemies[i].getX() < Entity.viewX + 176 )
		{
			if ( shotSprite.flipState == 0 )
			{
				if ( enemies[i].getX() > shotSprite.getX() )
				{
					int row = shotSprite.getY() >> 5;
					int[] rows = getEnemyRows( i );
					for ( int r = 0; r < rows.length; r++ )
					{
						if ( rows[r] == row )
						{
							int fromCol = shotSprite.getX() >> 5;
							int toCol = enemies[i].getX() >> 5;
							for ( int col = fromCol; col < toCol; col++ )
							{
								if ( isLadderSupport( col, row ) )
								{
									return false;
								}
							}
							return true;
						}
					}
				}
			}
			else if ( enemies[i].getX() < shotSprite.getX() )
			{
				int row = shotSprite.getY() >> 5;
				int[] rows = getEnemyRows( i );
				for ( int r = 0; r < rows.length; r++ )
				{
					if ( rows[r] == row )
					{
						int fromCol = shotSprite.getX() >> 5;
						int toCol = enemies[i].getX() >> 5;
						for ( int col = fromCol; col > toCol; col-- )
						{
							if ( isLadderSupport( col, row ) )
							{
								return false;
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Runs the shot by frame: at 2 it tries to hit an enemy; at 4 it records noise and tries to
	 * hit a wall. Below 4 it advances; at 4 with no wall it vanishes; past 4 the impact plays out
	 * and ends.
	 */
	final void updateProjectile()
	{
		if ( shotSprite.isVisible() )
		{
			if ( shotSprite.frameIndex == 2 )
			{
				hitTargetEnemy();
			}
			else if ( shotSprite.frameIndex == 4 )
			{
				saveTargetPos();
				if ( checkProjectileHit() )
				{
					return;
				}
			}
			if ( shotSprite.frameIndex < 4 )
			{
				shotSprite.advance();
				return;
			}
			if ( shotSprite.frameIndex > 4 )
			{
				if ( shotSprite.frameIndex == shotSprite.sequence.length - 1 )
				{
					shotSprite.setVisible( false );
					return;
				}
				shotSprite.advance();
				return;
			}
			if ( shotSprite.frameIndex == 4 )
			{
				shotSprite.setVisible( false );
			}
		}
	}
	
	/**
	 * Lowers the player over an edge below. From the left half of its cell, with a wall tile
	 * beneath and open space down to the left, it starts the move with direction 3; the mirror
	 * case on the right uses direction 4. Tile 12 in the target cell stops it.
	 */
	final void tryVault()
	{
		if ( isLadderSupport( tileCol, tileRow + 1 ) && !isClimbSupport( tileCol - 1, tileRow )
				&& !isBlocksMovement( tileCol - 1, tileRow + 2 ) && player.getX() - ( tileCol << 5 ) <= 16
				&& map.tileAt( tileCol - 1, tileRow + 1 ) != 12 )
		{
			startVault( 3 );
			return;
		}
		if ( isClimbSupport( tileCol, tileRow + 1 ) && !isLadderSupport( tileCol + 1, tileRow )
				&& !isBlocksMovement( tileCol + 1, tileRow + 2 ) && player.getX() - ( tileCol << 5 ) > 16
				&& map.tileAt( tileCol + 1, tileRow + 1 ) != 12 )
		{
			startVault( 4 );
			return;
		}
	}
	
	/**
	 * Centres the player in its cell, sets the facing and starts the lowering animation (state
	 * 24).
	 */
	final void startVault( final int direction )
	{
		player.direction = direction;
		player.setPosition( ( tileCol << 5 ) + 16, player.getY() );
		player.moveState = 24;
		player.setSequence( PlayerSprite.vaultSeq );
		if ( direction == 3 )
		{
			player.setFlip( 0 );
			return;
		}
		player.setFlip( 1 );
	}
	
	/**
	 * Starts a crawl from a crouch, 4 px higher.
	 */
	final void crouchDown( final int direction )
	{
		startMove( direction );
		player.translate( 0, -4 );
	}
	
	/**
	 * Moves 4 px down and crouches in the current facing.
	 */
	final void standUp( final int direction )
	{
		player.translate( 0, 4 );
		startHit( player.direction );
	}
	
	/**
	 * Crouched and still (state 7) in the given facing; the speed set first is replaced by 0.
	 */
	final void startHit( final int direction )
	{
		player.direction = direction;
		player.speedX = player.direction == 3 ? 4 : -4;
		if ( direction == 4 )
		{
			player.setFlip( 1 );
		}
		else
		{
			player.setFlip( 0 );
		}
		player.speedX = 0;
		player.moveState = 7;
		player.setSequence( PlayerSprite.stillSeq );
	}
	
	/**
	 * Crawls (state 3) at 4 px per tick in the given facing.
	 */
	final void startMove( final int direction )
	{
		player.direction = direction;
		player.speedX = player.direction == 3 ? 4 : -4;
		if ( direction == 4 )
		{
			player.setFlip( 1 );
		}
		else
		{
			player.setFlip( 0 );
		}
		player.moveState = 3;
		player.setSequence( PlayerSprite.runSeq );
	}
	
	/**
	 * Drops 5 px and crawls; releasing the crawl modifier raises the player 5 px again.
	 */
	final void startRespawn( final int direction )
	{
		player.translate( 0, 5 );
		startMove( direction );
	}
	
	/**
	 * Same test as canStandUp.
	 */
	final boolean canJumpOver()
	{
		return canStandUp();
	}
	
	/**
	 * Appends [col, row, 0] to pathTargets, making 5 slots on first use and growing by 5 when
	 * full.
	 */
	final void addPath( final int col, final int row )
	{
		if ( this.pathTargets == null )
		{
			this.pathTargets = new int[5][];
			addPath( col, row );
			return;
		}
		int slot = -1;
		for ( int i = 0; i < this.pathTargets.length; i++ )
		{
			if ( this.pathTargets[i] == null )
			{
				slot = i;
				break;
			}
		}
		if ( slot == -1 )
		{
			int[][] old = this.pathTargets;
			this.pathTargets = null;
			this.pathTargets = new int[old.length + 5][];
			for ( int i = 0; i < old.length; i++ )
			{
				this.pathTargets[i] = old[i];
			}
			slot = old.length;
		}
		this.pathTargets[slot] = new int[3];
		this.pathTargets[slot][0] = col;
		this.pathTargets[slot][1] = row;
		this.pathTargets[slot][2] = 0;
	}
	
	/**
	 * Keeps the leading non-null entries in an exact-size array, or returns null when there are
	 * none.
	 */
	final int[][] trimPaths( int[][] paths )
	{
		if ( paths != null )
		{
			int count = 0;
			for ( int i = 0; i < paths.length && paths[i] != null; i++ )
			{
				count++;
			}
			if ( count != 0 )
			{
				int[][] trimmed = new int[count][];
				for ( int i = 0; i < count; i++ )
				{
					trimmed[i] = paths[i];
				}
				paths = trimmed;
			}
			else
			{
				paths = null;
			}
		}
		return paths;
	}
	
	/**
	 * Opens the closed door at the cell and sets its target map cell to tile 13, which
	 * isSwitchTile accepts.
	 */
	final void clearDoor( final int col, final int row )
	{
		if ( doorSprites != null )
		{
			for ( int i = 0; i < doorSprites.length; i++ )
			{
				if ( doorSprites[i] != null && col == doorSprites[i].col && row == doorSprites[i].row
						&& doorSprites[i].flipState == 0 )
				{
					doorSprites[i].flipState = 1;
					map.tiles[doorTargets[i][0]][doorTargets[i][1]] = 13;
					return;
				}
			}
		}
	}
	
	/**
	 * Marks the path switch at the cell as done and changes its tile to 28. When every switch is
	 * done, a level with platforms starts the pan to the first platform's start (view origin 64 px
	 * left of and 84 px above it), and level 6 is cleared.
	 */
	final void tryFireAtTarget( final int col, final int row )
	{
		boolean found = false;
		if ( pathTargets != null )
		{
			for ( int i = 0; i < pathTargets.length; i++ )
			{
				if ( pathTargets[i][0] == col && pathTargets[i][1] == row )
				{
					pathTargets[i][2] = 1;
					found = true;
					map.tiles[col][row] = 28;
					break;
				}
			}
		}
		if ( found )
		{
			boolean allDone = true;
			if ( pathTargets != null )
			{
				for ( int i = 0; i < pathTargets.length; i++ )
				{
					if ( pathTargets[i][2] == 0 )
					{
						allDone = false;
						break;
					}
				}
			}
			else
			{
				allDone = false;
			}
			if ( allDone )
			{
				if ( platforms != null )
				{
					for ( int i = 0; i < platforms.length; i++ )
					{
						platforms[i].animate = true;
					}
					setPendingView( player.getX() - cameraTarget, cameraY, ( platforms[0].edges[0].col << 5 ) - 64,
							( platforms[0].edges[0].row << 5 ) - 84 );
					screenState = 4;
					introPhase = 0;
					introCounter = 0;
					setInputEnabled( false );
					return;
				}
				if ( levelNumber == 6 )
				{
					setInputEnabled( false );
					screenState = 3;
					stateTimer = 0;
					levelCleared = true;
				}
			}
		}
	}
	
	/**
	 * Starts the death animation with input off. A standing player is set 2 px below its row's
	 * floor line; otherwise y takes the box's bottom.
	 */
	final void startDying()
	{
		if ( checkFallingOff() )
		{
			player.setPosition( player.getX(), ( tileRow + 1 << 5 ) + 2 );
		}
		else
		{
			player.setPosition( player.getX(), playerBottom );
		}
		player.speedX = 0;
		player.speedY = 0;
		player.moveState = 18;
		player.setSequence( PlayerSprite.deathSeq );
		setInputEnabled( false );
	}
	
	/**
	 * Draws the world back to front: map, traps, spikes, doors, platforms, enemies (not on the
	 * result screen) and muzzle flash, coins, player, flames, shot, sparks, fireballs, bullets,
	 * pickups, then floor sprites and splash. The origin is reset afterwards for the HUD.
	 */
	public final void drawWorld( final Graphics graphics, final int x, final int y )
	{
		Entity.setOrigin( x - Entity.viewX, y - Entity.viewY );
		map.paint( graphics );
		if ( trapSprites != null )
		{
			for ( int i = 0; i < trapSprites.length; i++ )
			{
				if ( trapSprites[i] != null )
				{
					trapSprites[i].paint( graphics );
				}
			}
		}
		if ( spikeSprites != null )
		{
			for ( int i = 0; i < spikeSprites.length; i++ )
			{
				spikeSprites[i].paint( graphics );
			}
		}
		if ( doorSprites != null )
		{
			for ( int i = 0; i < doorSprites.length; i++ )
			{
				doorSprites[i].paint( graphics );
			}
		}
		if ( platforms != null )
		{
			for ( int i = 0; i < platforms.length; i++ )
			{
				platforms[i].paint( graphics );
			}
		}
		if ( enemies != null && screenState != 3 )
		{
			for ( int i = 0; i < enemies.length; i++ )
			{
				if ( enemies[i] != null && isVisible( enemies[i] ) )
				{
					enemies[i].paint( graphics );
				}
			}
			if ( muzzleFlashSprite.isVisible() )
			{
				muzzleFlashSprite.paint( graphics );
			}
		}
		if ( coinSprites != null )
		{
			for ( int i = 0; i < coinSprites.length; i++ )
			{
				if ( coinSprites[i] != null )
				{
					coinSprites[i].paint( graphics );
				}
			}
		}
		if ( player.isVisible() )
		{
			player.paint( graphics );
		}
		if ( flameSprites != null )
		{
			for ( int i = 0; i < flameSprites.length; i++ )
			{
				if ( flameSprites[i].isVisible() )
				{
					flameSprites[i].paint( graphics );
				}
			}
		}
		if ( shotSprite.isVisible() )
		{
			shotSprite.paint( graphics );
		}
		if ( hitSparks[0].isVisible() )
		{
			hitSparks[0].paint( graphics );
		}
		if ( hitSparks[1].isVisible() )
		{
			hitSparks[1].paint( graphics );
		}
		if ( fireballs != null )
		{
			for ( int i = 0; i < fireballs.length; i++ )
			{
				if ( fireballs[i] != null )
				{
					fireballs[i].paint( graphics );
				}
			}
		}
		if ( bullets != null )
		{
			for ( int i = 0; i < bullets.length; i++ )
			{
				if ( bullets[i] != null )
				{
					bullets[i].paint( graphics );
				}
			}
		}
		if ( pickups != null )
		{
			for ( int i = 0; i < pickups.length; i++ )
			{
				if ( pickups[i] != null )
				{
					pickups[i].paint( graphics );
				}
			}
		}
		if ( fallingSprites != null )
		{
			for ( int i = 0; i < fallingSprites.length; i++ )
			{
				fallingSprites[i].paint( graphics );
			}
			if ( goalSprite.isVisible() )
			{
				goalSprite.paint( graphics );
			}
		}
		Entity.setOrigin( 0, 0 );
	}
	
	/**
	 * True when the actor is within 20 px of the view horizontally; vertical position is not
	 * tested.
	 */
	final boolean isVisible( final PlayerSprite actor )
	{
		if ( actor != null && actor.x + 20 > Entity.viewX && actor.x - 20 < Entity.viewX + 176 )
		{
			return true;
		}
		return false;
	}
    
}
