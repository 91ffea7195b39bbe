/*
 * Runs a falling-blocks colour game in which droplets of three stacked tiles fall down a 12 by 20
 * grid, and runs of three equal tiles are cleared before the remaining tiles compact downward. The
 * model is the field array, the falling droplet (drop plus position, with its visible tiles also
 * written into field) and the next preview. A background thread started by start() steps the
 * droplet each frame through updateState and stepDown, while sideMove, rotate and drop() arrive
 * from input. Drawing goes to an offscreen bitmap through fieldCanvas, which updateFrontBuffer
 * copies to the surface. surfaceChanged must run before any drawing, since it creates that bitmap,
 * the tiles and all layout rectangles.
 */
package de.melnorix.games.android.colors;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * this class represents the state of the game. moves of the pieces and score estimation are delegated to the instance.
 * <p/>
 * the real game loop is delegated to the instance of this class as well
 */

public class GameEngine implements SurfaceHolder.Callback {

    /**
     * Grid size in tiles; field is indexed [row][column], so it holds HEIGHT rows of WIDTH
     * columns.
     */
    public static final int WIDTH = 12;
    public static final int HEIGHT = 20;
    /**
     * Step delay at level 1 in milliseconds; initLevel lowers it by 45 for each level.
     */
    private static final long INITAL_FRAME_DELAY = 500;
    /**
     * initDroplet raises the level when amountDroplets reaches this count, and drawLevelBar scales
     * its fill against it.
     */
    public static final int AMOUNT_DROPLETS_TO_ADVANCE = 80;
    /**
     * Values for state; the game thread loops only while state is RUNNING, so any other value ends
     * the loop after its current frame.
     */
    public static final int RUNNING = 1;
    public static final int PAUSED = 2;
    public static final int STOP = 0;
    public static final int GAME_OVER = 3;

    /**
     * Milliseconds between automatic steps, set by initLevel.
     */
    long frameDelay = INITAL_FRAME_DELAY;

    Activity activity;

    // the field is 12 droplets wide and 20 droplets high

    int state = STOP;
    int currentFrame;


    /**
     * 0 is empty and 1 to 6 index tiles; the falling droplet's tiles inside the grid are stored
     * here too, so drawField shows it without separate drawing.
     */
    int field[][] = new int[HEIGHT][WIDTH];
    /**
     * Marks (1) for the cells the current doCleanup pass will clear; reset at the start of every
     * pass.
     */
    private int[][] cleanupData = new int[HEIGHT][WIDTH];

    private final Paint backgroundPaint = new Paint();


    /**
     * Offscreen image of the whole screen, sized in surfaceChanged.
     */
    private Bitmap fieldBitmap;
    Canvas fieldCanvas;
    /**
     * Tile bitmaps indexed by field value, index 0 being the empty tile.
     */
    private Bitmap[] tiles;
    SurfaceHolder holder;
    private int height;
    private int width;

    // score
    long points = 0;
    int level = 1;

    // droplet moving down the field
    int[] drop;

    View view;

    // prediction of next droplet
    int[] preview;
    // origin of falling droplet
    Point position;
    // held by the game thread's step and by moves, so they never change the droplet at once;
    // position can't serve, as each new droplet replaces it
    private final Object lock = new Object();

    // size of field bitmap, pixels
    Point fieldSize;

    // size of single tile, pixels

    private Point tileSize;

    // upper left corner of level field
    Point fieldOrigin;

    private RectF fieldBorderRect;
    private Point previewOrigin;
    private Point previewSize;

    private RectF previewBorderRect;
    Paint whiteBorder;
    Paint labelPaint;
    Paint scorePaint;

    private String scoreLabelText;
    private Point scoreLabelOrigin;
    private Point pointsLabelOrigin;
    private RectF pointsLabelRect;
    private Point gameOverLabel;
    private String gameOverString;
    private Point firstPauseLabel;
    private String firstPausedString;
    private Point secondPauseLabel;
    private String secondPausedString;
    private Point levelLabelOrigin;
    private RectF levelLabelRect;

    private Paint blankPaint;
    private Paint levelBarPaint;
    private RectF levelBarRect;
    private RectF levelBarBorderRect;

    /**
     * Set by drop() on the input side and cleared by the game thread in updateState once the fast
     * fall has landed.
     */
    private boolean doDrop;

    /**
     * Droplets spawned since the current level began, counted by initDroplet.
     */
    int amountDroplets;
    long timeNow;
    /**
     * When the next step is due, in milliseconds; updateGameState sets it on every frame.
     */
    long lastFrameTime;

    /**
     * Only sets up paints and the model; surfaceChanged, reached through the callback registered
     * below, builds the bitmap and layout, so start must not run before it.
     */
    public GameEngine(Activity activity, SurfaceHolder holder, View view) {
        this.activity = activity;
        this.holder = holder;
        this.view = view;

        whiteBorder = new Paint();
        whiteBorder.setColor(0xffffffff);
        whiteBorder.setStrokeWidth(1);
        whiteBorder.setStrokeJoin(Paint.Join.ROUND);
        whiteBorder.setStyle(Paint.Style.STROKE);

        labelPaint = new Paint();
        labelPaint.setColor(0xffffffff);

        labelPaint.setAntiAlias(true);

        labelPaint.setTextSize(25);
        labelPaint.setTypeface(Typeface.SANS_SERIF);
        labelPaint.setTextAlign(Paint.Align.LEFT);

        scorePaint = new Paint(labelPaint);
        scorePaint.setColor(0xffe8db46);

        holder.addCallback(this);

        blankPaint = new Paint();
        blankPaint.setColor(0xff000000);
        blankPaint.setStyle(Paint.Style.FILL);

        levelBarPaint = new Paint();
        levelBarPaint.setColor(0xffe8db46);
        levelBarPaint.setStyle(Paint.Style.FILL);

        // newGame reaches no drawing here: the cleared field avoids game over and a droplet count
        // of 1 stays under the level threshold, so fieldCanvas, still null, is not touched.
        newGame();
    }

    // simulate game loop and process user input
    public void updateGameState() {
        // Runs on the game thread created by start and returns once state leaves RUNNING.
        lastFrameTime = System.currentTimeMillis();

        long timeToSleep;

        // game loop, runs while the game is running
        while (state == RUNNING) {
            currentFrame++;
            // how much time is left between frames
            timeNow = System.currentTimeMillis();
            // The sleep is measured from when the next step was due. For example, lastFrameTime
            // 1000, frameDelay 500 and now 1200 give a 300 ms sleep, and lastFrameTime then
            // becomes 1500; with now at 1600 the sleep is skipped and lastFrameTime becomes 1600 +
            // 500.
            timeToSleep = (lastFrameTime + frameDelay) - timeNow;

            // A step may spawn a new droplet or end the game; the frame is then copied to screen.
            updateState();
            updateFrontBuffer();

            if (timeToSleep > 0) {
                try {
                    Thread.sleep(timeToSleep);
                } catch (Exception ex) {
                    ;
                }
            } else {
                lastFrameTime = timeNow;
                timeToSleep = frameDelay;
            }
            lastFrameTime = timeNow + timeToSleep;
            Thread.yield();
        }

    }

    private void updateState() {
        // The lock is held for the whole step, fast fall included, so sideMove and rotate wait
        // until the droplet has landed.
        synchronized (lock) {

            // The fast fall steps down every 20 ms until stepDown reports landing. By then the
            // landing has already run cleanup and spawned the next droplet, so the regular step
            // after it moves the new droplet one row.
            if (doDrop) {
                // allow droplet to drop quickly
                while (stepDown()) {
                    updateFrontBuffer();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                }
                lastFrameTime = System.currentTimeMillis();
                doDrop = false;
            }
            stepDown();
        }
    }

    /**
     * Ends the loop through state and repaints everything, so drawPause shows the game-over text;
     * the copy to screen follows in stepDown.
     */
    public void gameOver() {
        state = GAME_OVER;
        displayField();
    }

    /**
     * Moves the droplet one row and returns true if the cell under its bottom tile is inside the
     * grid and empty. Otherwise the droplet lands in place: its tiles already sit in field, so
     * cleanup, spawning from the preview and redrawing the side panels follow, and false is
     * returned.
     */
    private boolean stepDown() {
        if (position.y + 1 < HEIGHT && field[position.y + 1][position.x] == 0) {
            position.y++;
            drawDroplet();
            return true;
        } else {
            doHaptic();

            doCleanup();
            initDroplet();
            drawLevel();
            drawLevelBar();
            drawPreview();
            // redraw scene with updated field

            updateFrontBuffer();
            return false;
        }
    }

    public void doHaptic() {
        // Long-press vibration on landings and clears, requested with both ignore flags so it
        // plays even where the view or system setting has haptics off.
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }

    private void drawDroplet() {
        // Writes the droplet into field and paints it, also blanking the cell three above the
        // bottom, where the top tile sat before a one-row step. Example: y = 5 blanks row 2 and
        // puts drop[0], drop[1] and drop[2] in rows 3, 4 and 5; at y = 0 only drop[2] lies inside
        // the grid.
        int x = fieldOrigin.x + position.x * tileSize.x;
        // clear top part
        if (position.y > 2) {
            field[position.y - 3][position.x] = 0;
            fieldCanvas.drawBitmap(tiles[0], x, fieldOrigin.y + (position.y - 3) * tileSize.y, backgroundPaint);
        }

        if (position.y > 1) {
            field[position.y - 2][position.x] = drop[0];
            fieldCanvas.drawBitmap(tiles[drop[0]], x, fieldOrigin.y + (position.y - 2) * tileSize.y, backgroundPaint);
        }

        if (position.y > 0) {
            field[position.y - 1][position.x] = drop[1];
            fieldCanvas.drawBitmap(tiles[drop[1]], x, fieldOrigin.y + (position.y - 1) * tileSize.y, backgroundPaint);
        }
        field[position.y][position.x] = drop[2];
        fieldCanvas.drawBitmap(tiles[drop[2]], x, fieldOrigin.y + position.y * tileSize.y, backgroundPaint);
    }

    private void hideDroplet() {
        // Blanks the up to three cells the droplet covers, so sideMove can redraw it one column
        // over without leaving tiles behind.
        int x = fieldOrigin.x + position.x * tileSize.x;
        if (position.y > 1) {
            field[position.y - 2][position.x] = 0;
            fieldCanvas.drawBitmap(tiles[0], x, fieldOrigin.y + (position.y - 2) * tileSize.y, backgroundPaint);
        }

        if (position.y > 0) {
            field[position.y - 1][position.x] = 0;
            fieldCanvas.drawBitmap(tiles[0], x, fieldOrigin.y + (position.y - 1) * tileSize.y, backgroundPaint);
        }
        field[position.y][position.x] = 0;
        fieldCanvas.drawBitmap(tiles[0], x, fieldOrigin.y + position.y * tileSize.y, backgroundPaint);
    }

    public void sideMove(float dirX) {
        if (state != RUNNING) {
            return;
        }

        synchronized (lock) {

            // dirX above zero moves right; anything else, zero included, moves left.
            int newXPosition = position.x + ((dirX > 0) ? 1 : -1);
            // out of field - return immediately
            if (newXPosition < 0 || newXPosition >= WIDTH) {
                return;
            }
            // if upper parts of droplet are not free, do not move
            if ((position.y >= 2 && field[position.y - 2][newXPosition] != 0)
                    || position.y >= 1 && field[position.y - 1][newXPosition] != 0
                    || field[position.y][newXPosition] != 0
                    ) {
                return;
            }
            // clear current position
            hideDroplet();
            position.x = newXPosition;

            drawDroplet();
            lastFrameTime = System.currentTimeMillis();
            updateFrontBuffer();
        }
    }

    public void rotate() {
        if (state != RUNNING) {
            return;

        }
        synchronized (lock) {
            // switch portions of droplet
            int x = drop[0];
            drop[0] = drop[1];
            drop[1] = drop[2];
            drop[2] = x;
            // refresh droplet on field
            drawDroplet();
            updateFrontBuffer();
        }
    }

    public void start() {
        // A finished game needs newGame, which resets state to STOP, before start works again.
        // Each call starts a new game thread, and pause and stop wait on the latest one.
        if (state != STOP && state != PAUSED) {
            return;
        }

        state = RUNNING;
        displayField();

        gameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                updateGameState();
            }
        });
        gameThread.start();
    }

    public void displayField() {
        // clear screen completely

        fieldCanvas.drawRect(new RectF(0, 0, width, height), blankPaint);

        drawField();
        drawPreview();
        drawPoints();
        drawLevel();
        drawLevelBar();
        drawPause();
    }

    public void pause() {
        if (state != RUNNING) {
            return;
        }

        state = PAUSED;
        try {
            // Blocks the caller until the game thread has finished its current frame, including
            // that frame's sleep of up to frameDelay, so the repaint below cannot interleave with
            // a game step.
            gameThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        displayField();
        updateFrontBuffer();
    }

    private void initDroplet() {
        // Promotes the preview to the falling droplet at the top of column 6 and rolls a new
        // preview. A filled spawn cell means the stack reached the top and ends the game;
        // otherwise only the bottom tile is placed, as the other two are still above the grid.
        this.drop = preview;
        this.preview = nextPreview();
        position = new Point(WIDTH / 2, 0);
        // check if field is full that is if gameover
        if (field[position.y][position.x] != 0) {
            gameOver();
        } else {
            field[position.y][position.x] = drop[2];
            amountDroplets++;
            // On the 80th droplet the level rises and initLevel resets the count to 0; the bar
            // area is blanked because drawLevelBar only adds fill and never shrinks it.
            if (amountDroplets >= AMOUNT_DROPLETS_TO_ADVANCE) {
                initLevel(level + 1);
                fieldCanvas.drawRect(levelBarRect, blankPaint);
            }
        }
    }

    public void newGame() {
        // Resets level, score and grid and leaves state at STOP; start must be called to play.
        initLevel(1);

        points = 0;
        for (int i = 0; i < HEIGHT; i++) {
            for (int j = 0; j < WIDTH; j++) {
                field[i][j] = 0;
            }
        }
        state = STOP;

        drop = nextPreview();

        // The preview must exist before initDroplet, which moves it into drop and rolls a fresh
        // one.
        preview = nextPreview();
        initDroplet();
    }

    public void initLevel(int newLevel) {
        level = newLevel;
        // Fall delay in milliseconds: level 1 gives 500, level 5 gives 320, level 12 gives 5. From
        // level 13 on it stays at 5, as a delay below zero would leave the loop never sleeping.
        frameDelay = Math.max(5, INITAL_FRAME_DELAY - (newLevel - 1) * 45);
        // Restarts the level bar from empty.
        amountDroplets = 0;
    }


    private void drawField() {
        // draw all tiles
        for (int i = 0; i < HEIGHT; i++) {
            for (int j = 0; j < WIDTH; j++) {
                // Each cell is painted from tiles by its field value; the 1-pixel white border is
                // drawn afterwards.
                fieldCanvas.drawBitmap(tiles[field[i][j]], fieldOrigin.x + tileSize.x * j, fieldOrigin.y + tileSize.y * i, backgroundPaint);
            }
        }
        fieldCanvas.drawRect(fieldBorderRect, whiteBorder);

    }

    private void drawPreview() {
        for (int i = 0; i < 3; i++) {
            fieldCanvas.drawBitmap(tiles[preview[i]], previewOrigin.x, previewOrigin.y + tileSize.y * i, backgroundPaint);
        }
        fieldCanvas.drawRect(previewBorderRect, whiteBorder);

    }

    private void drawPoints() {
        // The old number is blanked first, since text drawn over text would pile up; drawLevel
        // does the same for the level.
        fieldCanvas.drawRect(pointsLabelRect, blankPaint);
        fieldCanvas.drawText(scoreLabelText, scoreLabelOrigin.x, scoreLabelOrigin.y, labelPaint);
        fieldCanvas.drawText("" + points, pointsLabelOrigin.x, pointsLabelOrigin.y, scorePaint);

    }

    private void drawLevel() {
        fieldCanvas.drawRect(levelLabelRect, blankPaint);

        fieldCanvas.drawText("" + level, levelLabelOrigin.x, levelLabelOrigin.y, labelPaint);
    }

    private void drawPause() {
        // STOP and PAUSED both show the two-line paused message, GAME_OVER shows its own text, and
        // RUNNING shows nothing.
        switch (state) {
            case STOP:
            case PAUSED:
                fieldCanvas.drawText(firstPausedString, firstPauseLabel.x, firstPauseLabel.y, labelPaint);
                fieldCanvas.drawText(secondPausedString, secondPauseLabel.x, secondPauseLabel.y, labelPaint);
                break;
            case GAME_OVER:
                fieldCanvas.drawText(gameOverString, gameOverLabel.x, gameOverLabel.y, labelPaint);

                break;
            default:
                break;
        }
    }

    private void drawLevelBar() {
        // The fill rises from the bar's bottom in proportion to progress: 20 of 80 droplets on a
        // 400-pixel bar fill the lowest 100 pixels.
        float levelBarHeight = amountDroplets / (float) AMOUNT_DROPLETS_TO_ADVANCE * levelBarRect.height();
        RectF levelBarFillRect = new RectF(levelBarRect.left, levelBarRect.bottom - levelBarHeight, levelBarRect.right, levelBarRect.bottom);
        fieldCanvas.drawRect(levelBarFillRect, levelBarPaint);
        fieldCanvas.drawRect(levelBarBorderRect, whiteBorder);

    }

    // pause the game and quit
    public void stop() throws InterruptedException {
        // Waits at most one second for the game thread; unlike pause it does nothing unless the
        // game is running, and it does not repaint.
        if (state == RUNNING) {
            state = STOP;
            gameThread.join(1000);
        }
    }

    int[] nextPreview() {
        // Math.random in [0, 1) times 6 is rounded up: 0.42 gives 2.52 and then 3, so results span
        // 1 to 6, with 0 only for a random value of exactly 0.
        return new int[]{
                (int) Math.ceil(Math.random() * 6)
                , (int) Math.ceil(Math.random() * 6)
                , (int) Math.ceil(Math.random() * 6)
        };
    }

    public void doCleanup() {

        // Repeats passes until one finds nothing, so runs formed by compaction are cleared too.
        // Each pass marks runs of three, clears and shows them for 100 ms, compacts every column
        // downward and scores. A pass that finds nothing still redraws, waits 100 ms and compacts
        // before the loop ends.
        boolean doCleanup = true;
        int amountCleared = 0;

        while (doCleanup) {

            doCleanup = false;
            for (int i = 0; i < WIDTH; i++) {
                for (int j = 0; j < HEIGHT; j++) {
                    cleanupData[j][i] = 0;
                }
            }


            // Each interior cell is tested as the middle of a run in all four directions; longer
            // runs are caught as overlapping triples, and each cell is marked only once.
            for (int i = 1; i < WIDTH - 1; i++) {
                for (int j = 1; j < HEIGHT - 1; j++) {
                    if (field[j][i] == 0) {
                        continue;
                    }
                    // check for 3 in a row from top to bottom
                    if (field[j][i] == field[j - 1][i] && field[j][i] == field[j + 1][i]) {
                        cleanupData[j][i] = 1;
                        cleanupData[j - 1][i] = 1;
                        cleanupData[j + 1][i] = 1;
                    }
                    // check for 3 in a row from left to right
                    if (field[j][i] == field[j][i + 1] && field[j][i] == field[j][i - 1]) {
                        cleanupData[j][i] = 1;
                        cleanupData[j][i + 1] = 1;
                        cleanupData[j][i - 1] = 1;
                    }
                    // check for 3 in a row from upper left to bottom right
                    if (field[j][i] == field[j - 1][i - 1] && field[j][i] == field[j + 1][i + 1]) {
                        cleanupData[j][i] = 1;
                        cleanupData[j - 1][i - 1] = 1;
                        cleanupData[j + 1][i + 1] = 1;
                    }
                    // check for 3 in a row from upper right to bottom left
                    if (field[j][i] == field[j - 1][i + 1] && field[j][i] == field[j + 1][i - 1]) {
                        cleanupData[j][i] = 1;
                        cleanupData[j + 1][i - 1] = 1;
                        cleanupData[j - 1][i + 1] = 1;
                    }
                }
            }
            // left side
            for (int j = 1; j < HEIGHT - 1; j++) {
                if (field[j][0] != 0 && field[j][0] == field[j - 1][0] && field[j][0] == field[j + 1][0]) {
                    cleanupData[j][0] = 1;
                    cleanupData[j + 1][0] = 1;
                    cleanupData[j - 1][0] = 1;
                }
                // right side
                if (field[j][WIDTH - 1] != 0 && field[j][WIDTH - 1] == field[j - 1][WIDTH - 1] && field[j][WIDTH - 1] == field[j + 1][WIDTH - 1]) {
                    cleanupData[j][WIDTH - 1] = 1;
                    cleanupData[j + 1][WIDTH - 1] = 1;
                    cleanupData[j - 1][WIDTH - 1] = 1;
                }
            }
            // botton side
            for (int i = 1; i < WIDTH - 1; i++) {
                if (field[HEIGHT - 1][i] != 0 && field[HEIGHT - 1][i] == field[HEIGHT - 1][i - 1] && field[HEIGHT - 1][i] == field[HEIGHT - 1][i + 1]) {
                    cleanupData[HEIGHT - 1][i] = 1;
                    cleanupData[HEIGHT - 1][i - 1] = 1;
                    cleanupData[HEIGHT - 1][i + 1] = 1;
                }

            }
            // check if somth to cleanup found
            for (int i = 0; i < HEIGHT; i++) {
                for (int j = 0; j < WIDTH; j++) {
                    if (cleanupData[i][j] == 1) {
                        doCleanup = true;
                        amountCleared++;
                        field[i][j] = 0;
                    }
                }
            }

            drawField();
            // redraw scene with updated field

            updateFrontBuffer();

            // ------------   blink
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                ;
            }

            //------------ move field downwards ----------------

            for (int i = 0; i < WIDTH; i++) {
                // free field from top to bottom
                int z = HEIGHT - 1;
                // z is the lowest free destination row; each filled cell found scanning upward
                // moves to z, which then rises by one. Example: rows 19 and 17 empty with 18 and
                // 16 filled moves row 18 to 19 and row 16 to 18.
                for (int j = HEIGHT - 1; j >= 0; j--) {
                    if (field[j][i] != 0) {
                        // if we have a non empty field
                        if (z != j) {
                            // and destination index is different than source index - move it
                            field[z][i] = field[j][i];
                            field[j][i] = 0;
                        }
                        z--;
                    }
                }
            }
            if (amountCleared > 0) {
                // Each scoring pass adds level times 5 plus 5 per cleared cell: 3 tiles at level 2
                // give 10 + 15 = 25, and a second pass in a chain scores again with the level
                // bonus.
                points += level * 5 + amountCleared * 5;
                amountCleared = 0;
                doHaptic();
            }
            drawField();
            drawPoints();
            updateFrontBuffer();
            lastFrameTime = System.currentTimeMillis();
        }
    }

    public void updateFrontBuffer() {
        Canvas c = null;
        try {
            // The canvas is posted in finally, so the surface is released even if drawing throws,
            // but only when a canvas was actually locked.
            c = holder.lockCanvas(null);
            c.drawBitmap(fieldBitmap, 0, 0, backgroundPaint);
        } finally {
            if (c != null) {
                holder.unlockCanvasAndPost(c);
            }
        }

    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {


        // Rebuilds the bitmap, tiles and every layout position for the new size, then repaints.
        // The field takes three quarters of the width with a 3:5 shape matching 12 by 20 tiles; at
        // width 480 that is 360 by 600 pixels with 30-pixel tiles, one tile in from the left and
        // ending at the screen's bottom.
        this.width = width;
        this.height = height;
        this.holder = surfaceHolder;
        fieldBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        fieldCanvas = new Canvas(fieldBitmap);


        int fw = width * 3 / 4;
        int fh = fw * 5 / 3;
        fieldSize = new Point(fw, fh);
        // extract size of single field element

        tileSize = new Point(fw / WIDTH, fh / HEIGHT);

        fieldOrigin = new Point(tileSize.x, height - fh - 1);


        fieldBorderRect = new RectF(fieldOrigin.x - 1, fieldOrigin.y - 1, fieldOrigin.x + fieldSize.x, fieldOrigin.y + fieldSize.y);

        // The preview column sits one tile to the right of the field and is one tile wide and
        // three tall; at width 480 it starts at x 420.
        previewOrigin = new Point(fieldOrigin.x + fieldSize.x + tileSize.x, fieldOrigin.y);
        previewSize = new Point(tileSize.x, tileSize.y * 3);
        previewBorderRect = new RectF(previewOrigin.x - 1, previewOrigin.y - 1, previewOrigin.x + previewSize.x, previewOrigin.y + previewSize.y);

        // load images for tiled
        tiles = new Bitmap[7];
        // Order matters, because the array index equals the field value.
        tiles[0] = createTile(R.drawable.blank);
        tiles[1] = createTile(R.drawable.red);
        tiles[2] = createTile(R.drawable.green);
        tiles[3] = createTile(R.drawable.blue);
        tiles[4] = createTile(R.drawable.cyan);
        tiles[5] = createTile(R.drawable.magenta);
        tiles[6] = createTile(R.drawable.yellow);

        scoreLabelText = activity.getResources().getString(R.string.scoreLabel);
        scoreLabelOrigin = new Point(tileSize.x, fieldOrigin.y - 5);
        // The points follow the label, 5 pixels past its measured width. pointsLabelRect spans
        // from the font's ascent to just above the field and out to the screen's right edge, which
        // is the area drawPoints blanks.
        pointsLabelOrigin = new Point(((int) labelPaint.measureText(scoreLabelText)) + scoreLabelOrigin.x + 5, fieldOrigin.y - 5);
        pointsLabelRect = new RectF(pointsLabelOrigin.x, pointsLabelOrigin.y + labelPaint.getFontMetricsInt().top, width, fieldOrigin.y - 2);

        firstPausedString = activity.getResources().getString(R.string.paused);
        // Both paused lines are centred across the field. The first baseline is placed so its
        // descent ends at fh/2, and the second, using the negative top metric, starts there, so
        // the two lines stack around that height.
        firstPauseLabel = new Point(fieldOrigin.x + (fieldSize.x - (int) labelPaint.measureText(firstPausedString)) / 2, fh / 2 - labelPaint.getFontMetricsInt().bottom);

        secondPausedString = activity.getResources().getString(R.string.paused2);
        secondPauseLabel = new Point(fieldOrigin.x + (fieldSize.x - (int) labelPaint.measureText(secondPausedString)) / 2, fh / 2 - labelPaint.getFontMetricsInt().top);

        levelLabelOrigin = new Point(previewOrigin.x, previewOrigin.y + previewSize.y - labelPaint.getFontMetricsInt().top + 5);
        levelLabelRect = new RectF(levelLabelOrigin.x, previewOrigin.y + previewSize.y + 5, width, levelLabelOrigin.y + labelPaint.getFontMetricsInt().bottom);

        gameOverString = activity.getResources().getString(R.string.game_over);
        gameOverLabel = new Point(fieldOrigin.x + (fieldSize.x - (int) labelPaint.measureText(gameOverString)) / 2, fh / 2 - labelPaint.getFontMetricsInt().bottom);

        // The level bar runs from just below the level label to the field's bottom edge, one tile
        // wide, with a 1-pixel border outside it.
        Point levelBarOrigin = new Point(previewOrigin.x, levelLabelOrigin.y + labelPaint.getFontMetricsInt().bottom + 1);
        levelBarRect = new RectF(levelBarOrigin.x, levelBarOrigin.y, levelBarOrigin.x + tileSize.x, fieldOrigin.y + fieldSize.y - 1);
        levelBarBorderRect = new RectF(levelBarRect.left - 1, levelBarRect.top - 1, levelBarRect.right + 1, levelBarRect.bottom + 1);

        displayField();
        updateFrontBuffer();
    }

    /**
     * creates the tile image from a drawable resource
     *
     * @param resource drawable resource id
     * @return tile bitmap
     */
    private Bitmap createTile(int resource) {
        // Renders the drawable once into a tile-sized bitmap, so each frame only copies bitmaps.
        Drawable tile = activity.getResources().getDrawable(resource);
        Bitmap bitmap = Bitmap.createBitmap(tileSize.y, tileSize.x, Bitmap.Config.RGB_565);

        Canvas cancvas = new Canvas(bitmap);

        tile.setBounds(0, 0, tileSize.x, tileSize.y);
        tile.draw(cancvas);
        return bitmap;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    public void togglePause() {
        // GAME_OVER is ignored here; newGame must reset the state first.
        if (state == RUNNING) {
            pause();
        } else
        if (state == STOP || state == PAUSED) {
            start();
        }
    }

    /**
     * request droplet to drop (downwards)
     */
    public void drop() {
        // Returns at once; the game thread performs the fall at its next step.
        this.doDrop = true;
    }

    public int getAmountDroplets() {
        return amountDroplets;
    }

    public void setAmountDroplets(int amountDroplets) {
        this.amountDroplets = amountDroplets;
    }

    public int[][] getField() {
        // Returns the live grid, not a copy, so changes made through it alter the game directly.
        return field;
    }

    public void setField(int[][] field) {
        // A replacement must be HEIGHT rows of WIDTH columns, because every loop indexes by those
        // constants.
        this.field = field;
    }

    public int[] getDrop() {
        return drop;
    }

    public void setDrop(int[] drop) {
        this.drop = drop;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getPoints() {
        return points;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        // Moves only the reference to the droplet's bottom cell; the droplet's tiles already in
        // field stay where they are.
        this.position = position;
    }

    public int[] getPreview() {
        return preview;
    }

    public void setPreview(int[] preview) {
        this.preview = preview;
    }

    /**
     * Set by each start(); pause and stop join this thread.
     */
    Thread gameThread;
}
