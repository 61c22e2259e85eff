/*
 * Runs the game's single full-screen canvas and the static state around it: display startup,
 * viewport and camera, a clipping stack, key input, the scene loop, a progress bar, animated
 * corner labels and strip-fade transitions. runScene drives each frame by calling updateInput and
 * updateFrame. It then calls repaintAndWait, which asks the host to call paint and spins until
 * paint clears repaintPending. Key handlers run on the host's event thread and set bits in
 * keysHeld, keysPressed and keysReleased under the canvas lock; updateInput moves them into the
 * previous-frame fields that pollKeys and the scene read. start must run first, because it creates
 * the instance and the arrays, and sets the defaults the other methods use.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Almost all state is static; the single instance exists to receive canvas callbacks and to paint,
 * and start creates it before any static method dereferences instance.
 */
public final class Screen extends GameCanvas implements CommandListener
{
    /**
     * Passing false to GameCanvas keeps the normal key events coming, so keyPressed and
     * keyReleased below are called for every key.
     */
    private Screen()
    {
        super( false );
    }

    public static final short[] EMPTY = new short[]
    {
        0, 0, 0, 0
    };

    /**
     * Null until the first start call, which uses null as its first-time test.
     */
    public static Screen instance = null;
    public static MIDlet midlet;

    /**
     * Midpoint of the viewport in pixels, recomputed by updateLayout.
     */
    public static int centerX;
    public static int centerY;

    /**
     * X offset of the viewport.
     */
    public static int viewX;
    /**
     * Y offset of the viewport.
     */
    public static int viewY;

    /**
     * The right edge of the viewport.
     */
    public static int viewEndX;
    /**
     * The bottom edge of the viewport.
     */
    public static int viewEndY;

    /**
     * Size of a particular clipping stack element.
     */
    private static final int CLIP_STACK_DEPTH = 4;
    /**
     * Current stack level.
     */
    private static int clipStackSize;
    /**
     * Stack for clipping data, CLIP_STACK_DEPTH ints per saved clip; grows as needed.
     */
    private static int[] clipStack;

    /**
     * Mirror of the clip last given to Graphics through setClipRect or intersectClip; clipRight
     * and clipBottom are kept equal to x plus width and y plus height so intersections can compare
     * edges directly.
     */
    public static int clipX;
    public static int clipY;
    public static int clipRight;
    public static int clipBottom;
    public static int clipWidth;
    public static int clipHeight;

    /**
     * Width of the viewport, equal to screen width.
     */
    public static int viewWidth;
    /**
     * Height of the viewport, equal to screen height.
     */
    public static int viewHeight;

    public static int screenWidth;
    public static int screenHeight;

    /**
     * Raw canvas size at the last layout; paint compares the live size with these to trigger
     * updateLayout after a resize.
     */
    public static int lastScreenWidth;
    public static int lastScreenHeight;

    /**
     * camX through camCenterY are in Sprite.toFixed units, because relayout passes converted view
     * values; scaledCamX through scaledCamBottom hold the same edges converted back with
     * Sprite.fromFixed for pixel drawing, and setCamera and scrollCamera keep both sets in step.
     */
    public static int camX;
    public static int camY;
    public static int camWidth;
    public static int camHeight;
    public static int camRight;
    public static int camBottom;
    public static int camCenterX;
    public static int camCenterY;
    public static int scaledCamX;
    public static int scaledCamY;
    public static int scaledCamRight;
    public static int scaledCamBottom;
    /**
     * When non-null, updateFrame moves the camera centre toward this sprite's centre every frame,
     * scaled by scrollSpeed and limited by the bound rectangle if clampCamera is set.
     */
    public static Sprite cameraTarget;
    public static boolean clampCamera;
    public static int scrollSpeed;
    /**
     * Bound rectangle copied from the sprite given to setCameraTarget; all zero after a null
     * target, which makes clamped scrolling a no-op.
     */
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    public static int boundWidth;
    public static int boundHeight;

    /**
     * Value of the progress bar if a progress operation is in progress, otherwise -1.
     */
    private static int progressValue;

    /**
     * The maximum for the progress bar, corresponding to a value of 100%.
     */
    private static int progressMax;

    /**
     * Scene run by runScene; runScene restores the previous value on exit, so nested runScene
     * calls return to the outer scene.
     */
    public static Sprite currentScene;

    /**
     * Filled only in capture mode armed by armKeyCapture, whereas lastKey records every pressed
     * code.
     */
    public static int lastKeyCode;

    /**
     * The keys currently being held.
     */
    private static int keysHeld;
    /**
     * Keys released since the last call to updateInput.
     */
    private static int keysReleased;
    /**
     * The keys that were pressed this frame.
     */
    private static int keysPressed;

    /**
     * Value of keysHeld at the last call to updateInput.
     */
    private static int keysHeldPrev;
    /**
     * The keys that were pressed at the last call to updateInput.
     */
    private static int keysPressedPrev;

    /**
     * frameTime seen by the previous updateInput, used to spot long gaps between input updates.
     */
    private static long lastInputTime;
    /**
     * 1 means the next press is stored in lastKeyCode instead of setting key bits; 0 means normal
     * handling.
     */
    private static int awaitingKeyCode = 0;
    public static int lastKey;

    /**
     * While non-null, positive key codes from presses are appended, up to the array length;
     * textLength counts the characters stored.
     */
    private static char[] textBuffer;
    private static int textLength;

    /**
     * Shown by the debug overlay while the key-0 bit is held.
     */
    public static Exception lastException = null;

    /**
     * Handshake flag: repaintAndWait sets it and spins, paint clears it on every exit path.
     */
    private static boolean repaintPending;

    /**
     * -1 when idle; a positive value counts down once per frame and is also the shake amplitude
     * used by drawScene.
     */
    private static int vibrateTimer;
    private static boolean paused;
    /**
     * True while the canvas is wider than tall; paint then shows a rotate message and updateFrame
     * skips the game update.
     */
    private static boolean wideLayout = false;
    /**
     * Set by hideNotify and cleared by showNotify; updateFrame does nothing while it is set.
     */
    private static boolean hidden;
    /**
     * When set and the view is inset from the screen, paint fills the whole screen once and clears
     * it.
     */
    public static boolean needsFullRepaint;
    /**
     * Colour for a single fill of the viewport on the next paint; paint resets it to -1 after
     * filling, and relayout sets it again.
     */
    public static int backgroundColor;

    /**
     * The start of the current frame.
     */
    public static long frameTime;

    /**
     * Number of frames updated.
     */
    public static int frameCount;

    /**
     * True if a transition is in progress.
     */
    private static boolean transitioning;

    /**
     * The orientation used by the last layout update.
     */
    private static byte orientation;

    /**
     * Incremented on every updateLayout call.
     */
    public static int redrawCount;

    /**
     * The main font sprite.
     */
    public static SpriteResource spriteFont = null;

    /**
     * Non-text icon sprite.
     */
    public static SpriteResource iconFont = null;

    /**
     * Decremented by 2 on each paint and reset to 0 by notifyScene.
     */
    public static int marqueeTick;
    /**
     * Either 0 or -1, flipping every four paints; drawArrowPair adds it to make arrows bob by one
     * pixel.
     */
    public static int arrowOffset;
    public static int paintCount;

    /**
     * Toggled by the star key only when debugEnabled is set; while on, pollKeys reports no keys.
     */
    public static boolean showDebug;

    public static boolean debugEnabled;

    public static boolean canPauseOnHide;

    public static Random random = new Random();

    /**
     * Button objects; addTouchButton and removeTouchButtons call trimToSize after each change so
     * the capacity equals the count.
     */
    public static Vector touchButtons = new Vector();
    public static int layoutX = 0;
    public static boolean layoutFlag = false;
    public static int layoutY = 0;
    /**
     * Results of computeSlot, read by setSlotItem straight after each call.
     */
    public static int slotX;
    public static int slotY;
    public static int slotBottom;
    public static int slotHeight;

    /**
     * Item per corner slot: a non-negative id is drawn as localized text, a negative id picks a
     * spriteFont frame, and -1 draws nothing.
     */
    public static int[] slotItems = { -1, -1 };
    private static int[] prevSlotItems = { -1, -1 };
    /**
     * Animation countdown per slot, reduced by 32 each frame by updateSlots; values above 256 mean
     * the old item is still leaving.
     */
    private static int[] slotTimers = { 0, 0 };
    private static int[] slotFromY = { 0, 0 };
    private static int[] slotToY = { 0, 0 };
    private static int[] slotStartY = { 0, 0 };
    private static int[] slotCurrentY = { 0, 0 };
    private static int[] slotItemX = { 0, 0 };
    private static int[] prevSlotItemX = { 0, 0 };

    /**
     * First call sets every default, shows the canvas and lays it out; later calls, including
     * those from showNotify, only clear input and make the canvas current again.
     */
    public static void start(MIDlet m)
    {
        if (instance == null)
        {
            midlet = m;
            viewWidth = viewHeight = 0;
            instance = new Screen();
            showDebug = false;
            debugEnabled = false;
            spriteFont = null;
            frameTime = System.currentTimeMillis();
            cameraTarget = null;
            clampCamera = true;
            scrollSpeed = 42;
            progressValue = -1;
            progressMax = 0;
            currentScene = null;
            textBuffer = null;
            textLength = 0;
            lastKey = 0;
            awaitingKeyCode = 0;
            lastKeyCode = 0;
            repaintPending = false;
            vibrateTimer = -1;
            Screen.paused = false;
            hidden = false;
            canPauseOnHide = false;
            needsFullRepaint = true;
            backgroundColor = 748215;
            transitioning = false;
            transitionAmount = -1;
            fadeFromColor = 748215;
            fadeToColor = 748215;
            fadeColor = 0;
            // One entry per strip; updateFadeStrips writes signed strip widths into it.
            fadeStrips = new int[FADE_STRIP_COUNT];
            marqueeTick = 0;
            arrowOffset = 0;
            paintCount = 0;
            orientation = -1;
            redrawCount = 0;
            clipStackSize = 0;
            // Twenty ints hold five saved clips before saveClip has to grow the array.
            clipStack = new int[20];

            instance.setFullScreenMode( true );
            Display.getDisplay( midlet ).setCurrent( instance );

            checkMoreGamesLink();

            // setCurrent can take effect later, so this spins until the display reports the
            // canvas, before updateLayout reads its size.
            while ( Display.getDisplay( midlet ).getCurrent() != instance )
            {
                Thread.yield();
            }

            ItemTable.types[5] = 0;
            updateLayout( 0 );

            ItemTable.types[2] = 0;

            relayout();

            // A null target zeroes the bounds and puts the camera at the origin, keeping the size
            // relayout just set.
            setCameraTarget( null, Graphics.TOP | Graphics.HCENTER );
            return;
        }

        // Clearing input here drops keys that were held while the canvas was not shown.
        clearInputs();

        needsFullRepaint = true;
        Display display = Display.getDisplay( midlet );

        if ( display.getCurrent() != Screen.instance )
        {
            display.setCurrent( instance );
        }
    }

    /**
     * Loads the font sprites from the "/all" resource.
     */
    public static void loadResources( int totalProgress ) throws IOException
    {
        // The fonts are entries 0 and 1 of the loaded table; totalProgress is passed to the loader
        // unchanged.
        ItemTable resources = ItemTable.load( "/all", null, false, totalProgress );

        spriteFont = resources.getSprite( 0 );
        iconFont = resources.getSprite( 1 );
    }

    /**
     * The viewport always covers the whole screen with its origin at 0,0; for a 240 by 320 canvas
     * centerX is 120 and centerY is 160.
     */
    public static void updateLayout( int oldOrientation )
    {
        orientation = 0;

        lastScreenWidth = screenWidth = Screen.instance.getWidth();
        lastScreenHeight = screenHeight = Screen.instance.getHeight();

        // rotated orientations swap the dimensions
        if ( orientation == 1 || orientation == 3 )
        {
            int temporary = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temporary;
        }

        viewWidth = screenWidth;
        viewHeight = screenHeight;
        viewX = ( screenWidth - viewWidth ) >> 1;
        viewY = ( screenHeight - viewHeight ) >> 1;

        viewX = 0;
        viewY = 0;

        viewEndX = viewX + viewWidth;
        viewEndY = viewY + viewHeight;
        centerX = ( viewX + viewEndX ) >> 1;
        centerY = ( viewY + viewEndY ) >> 1;

        // relayout and computeFadeStripHeight both read the new view size, so they must follow the
        // view assignments.
        relayout();
        computeFadeStripHeight();

        Screen.redrawCount++;
    }

    private static void relayout()
    {
        // Forces a full-screen fill and one viewport background fill on the next paint, then sizes
        // the camera to the view in fixed units and drops held keys.
        needsFullRepaint = true;
        backgroundColor = 748215;
        setCamera( Sprite.toFixed( viewX ), Sprite.toFixed( viewY ),
                Sprite.toFixed( viewWidth ), Sprite.toFixed( viewHeight ) );

        clearInputs();
    }

    /**
     * Sets the internal camera data.
     */
    private static void setCamera( int newCamX, int newCamY, int newCamWidth, int newCamHeight )
    {
        // Both derived edge sets are rebuilt here; the centres use integer halves of the size.
        camX = newCamX;
        camY = newCamY;
        camWidth = newCamWidth;
        camHeight = newCamHeight;
        camRight = newCamX + newCamWidth;
        camBottom = newCamY + newCamHeight;
        camCenterX = newCamX + ( newCamWidth / 2 );
        camCenterY = newCamY + ( newCamHeight / 2 );
        scaledCamX = Sprite.fromFixed( camX );
        scaledCamY = Sprite.fromFixed( camY );
        scaledCamRight = Sprite.fromFixed( camRight );
        scaledCamBottom = Sprite.fromFixed( camBottom );
    }

    /**
     * Scrolls by the indicated amount, constrained if clampScroll is true.
     */
    private static void scrollCamera( int scrollAmtX, int scrollAmtY, boolean clampScroll )
    {
        // With clamping, a bound narrower than or equal to the camera blocks scrolling on that
        // axis; otherwise the step is cut so the camera stays inside, for example boundLeft 0,
        // camX 100 and a step of -150 becomes -100.
        if ( clampScroll )
        {
            if ( boundWidth <= camWidth )
            {
                scrollAmtX = 0;
            }
            else
            {
                if ( scrollAmtX < boundLeft - camX )
                {
                    scrollAmtX = boundLeft - camX;
                }
                else if ( scrollAmtX > boundRight - camRight )
                {
                    scrollAmtX = boundRight - camRight;
                }
            }

            if ( boundHeight <= camHeight )
            {
                scrollAmtY = 0;
            }
            else
            {
                if ( scrollAmtY < boundTop - camY )
                {
                    scrollAmtY = boundTop - camY;
                }
                else if ( scrollAmtY > boundBottom - camBottom )
                {
                    scrollAmtY = boundBottom - camBottom;
                }
            }
        }

        // The pixel copies are recomputed only for an axis that actually moved.
        if ( scrollAmtX != 0 )
        {
            camX += scrollAmtX;
            camRight += scrollAmtX;
            camCenterX += scrollAmtX;
            scaledCamX = Sprite.fromFixed( camX );
            scaledCamRight = Sprite.fromFixed( camRight );
        }

        if ( scrollAmtY != 0 )
        {
            camY += scrollAmtY;
            camBottom += scrollAmtY;
            camCenterY += scrollAmtY;
            scaledCamY = Sprite.fromFixed( camY );
            scaledCamBottom = Sprite.fromFixed( camBottom );
        }
    }

    /**
     * Pauses the game if pausing on hide is enabled and the game is not
     * already in the menu.
     */
    public static void pauseGame()
    {
        // Acts only when pausing is allowed, a game owner exists and the pause menu is not already
        // up; it labels the two bottom slots with spriteFont frames 1 and 2 (ids -24 and -23 in
        // drawSlots) and saves the current screen state for later return.
        if ( canPauseOnHide && Sprite.owner != null && !WhackAMoleGame.inPauseMenu )
        {
            Sprite.owner.setFlag( 524288, true );
            WhackAMoleGame.inPauseMenu = true;
            setSlotItem( 0, -24 );
            setSlotItem( 1, -23 );
            WhackAMoleGame.savedState = WhackAMoleGame.screenState;
        }
    }

    private static void resetInputState()
    {
        // Called from showNotify after start, so input is cleared again and the paused flag is
        // reset.
        clearInputs();

        paused = false;
    }

    public final void hideNotify()
    {
        // Setting this canvas current while it is being shown makes the host queue a hideNotify
        // that arrives after the canvas is current again; it is still shown, so it stays running.
        if ( isShown() )
        {
            return;
        }

        hidden = true;

        pauseGame();
    }

    public final void showNotify()
    {
        hidden = false;

        // start makes the canvas current again and clears input each time it is shown.
        start( midlet );

        resetInputState();
    }

    /**
     * The bounds take the target sprite's own coordinates and size; a null target resets the
     * bounds and camera position instead.
     */
    public static void setCameraTarget( Sprite target, int align )
    {
        if ( target != null )
        {
            boundLeft = target.x;
            boundTop = target.y;
            boundWidth = target.getWidth();
            boundHeight = target.getHeight();
            boundRight = boundLeft + boundWidth;
            boundBottom = boundTop + boundHeight;

            alignCamera( align );
        }
        else
        {
            boundLeft = boundTop = boundWidth = boundHeight = boundRight = boundBottom = 0;
            setCamera( 0, 0, camWidth, camHeight );
        }
    }

    /**
     * Positions the camera relative to the camera bounds according
     * to the alignment value.
     */
    private static void alignCamera( int align )
    {
        // Bits 1, 8, 2 and 0x20 match Graphics.HCENTER, RIGHT, VCENTER and BOTTOM; without them
        // the camera takes the left and top edges. With HCENTER, boundLeft 0, boundWidth 1000 and
        // camWidth 400 give camX 0 + 500 - 200 = 300.
        int newCamX = boundLeft;
        if ( ( align & 1 ) != 0 )
        {
            newCamX = boundLeft + ( boundWidth >> 1 ) - ( camWidth >> 1 );
        }
        else if ( ( align & 8 ) != 0 )
        {
            newCamX = boundLeft + boundWidth - camWidth;
        }

        int newCamY = boundTop;
        if ( ( align & 2 ) != 0 )
        {
            newCamY = boundTop + ( boundHeight >> 1 ) - ( camHeight >> 1 );
        }
        else if ( ( align & 0x20 ) != 0 )
        {
            newCamY = boundTop + boundHeight - camHeight;
        }

        setCamera( newCamX, newCamY, camWidth, camHeight );

        // After aligning, the camera jumps straight to the follow target's centre, clamped like
        // normal scrolling.
        if ( cameraTarget != null )
        {
            scrollCamera( cameraTarget.getCenterX() - camCenterX, cameraTarget.getCenterY() - camCenterY, clampCamera );
        }
    }

    /**
     * Blocks the caller until the scene sets flag bit 1 or the timeout passes, running minUpdates
     * input and frame updates per loop followed by one paint.
     */
    public static void runScene( Sprite scene, int minWaitMillis, int minUpdates, int timeoutMillis )
    {
        Sprite oldScene = currentScene;
        long timeout = timeoutMillis;

        // A zero or negative timeout means the loop waits only on the scene's flag.
        if ( timeout > 0 )
        {
            timeout += System.currentTimeMillis();
        }

        currentScene = scene;

        // Clears bits 1 and 2 so a reused scene can run again; bit 1 ends the loop and bit 2 is
        // set on exit.
        scene.setFlag( 3, false );

        for ( ; ; )
        {
            if ( scene.hasAllFlags( 1 ) )
            {
                break;
            }

            frameTime = System.currentTimeMillis();

            if ( timeout > 0 && frameTime > timeout )
            {
                break;
            }

            // With minUpdates 0, no input or frame update happens and the loop only repaints.
            for ( int i = 0; i < minUpdates; i++ )
            {
                updateInput();
                updateFrame();
            }

            // The wait is what remains of minWaitMillis after the updates: 50 ms with 12 ms spent
            // waits 38 ms, while 60 ms spent still waits the 10 ms minimum inside repaintAndWait.
            repaintAndWait( true, minWaitMillis - ( System.currentTimeMillis() - frameTime ) );
        }

        scene.setFlag( 2, true );
        currentScene = oldScene;
    }

    /**
     * Negative amounts throw; zero returns without a repaint; the value is capped at progressMax,
     * but the requested amount is returned, not the capped one.
     */
    public static int advanceProgress( int advanceValue )
    {
        if ( advanceValue < 0 )
        {
            throw new IllegalArgumentException( "progress bogus" );
        }

        if ( advanceValue != 0 )
        {
            progressValue += advanceValue;

            if ( progressValue > progressMax )
            {
                progressValue = progressMax;
            }

            repaintAndWait( true, 0 );
        }

        return advanceValue;
    }

    /**
     * Sets the maximum to two thirds of the view width, rounded to the nearest multiple of
     * BAR_WIDTH: width 240 gives 160, width 140 gives 93, which is 80 with remainder 13, so it
     * rounds up to 96.
     */
    public static int resetProgress()
    {
        progressValue = 0;
        progressMax = ( viewWidth * 2 / 3 );

        int remainder = ( progressMax % BAR_WIDTH );

        progressMax -= remainder;

        if ( remainder > ( BAR_WIDTH / 2 ) )
        {
            progressMax += BAR_WIDTH;
        }

        return progressMax;
    }

    public static void endProgress( boolean hasFinished )
    {
        // Only when finishing an active bar is it filled to the maximum and held on screen for 100
        // ms; in every case progressValue returns to -1, which hides the bar.
        if ( hasFinished && progressValue >= 0 )
        {
            advanceProgress( progressMax - progressValue );
            try
            {
                Thread.sleep( 100L );
            }
            catch ( InterruptedException ex )
            {
            }
        }

        progressValue = -1;
    }

    /**
     * Limits the clipping rectangle to the indicated rect. The new clipping
     * rect is the intersection of the previous clipping rect and the new rect.
     */
    public static void intersectClip( Graphics g, int newClipX, int newClipY, int newClipWidth, int newClipHeight )
    {
        int newClipRight = newClipX + newClipWidth;
        int newClipBottom = newClipY + newClipHeight;

        if ( newClipX > clipX )
        {
            clipX = newClipX;
        }
        if ( newClipRight < clipRight )
        {
            clipRight = newClipRight;
        }

        clipWidth = clipRight - clipX;

        if ( newClipY > clipY )
        {
            clipY = newClipY;
        }
        if ( newClipBottom < clipBottom )
        {
            clipBottom = newClipBottom;
        }

        clipHeight = clipBottom - clipY;

        // An empty intersection becomes an all-zero rectangle, so later intersections stay empty.
        if ( clipWidth <= 0 || clipHeight <= 0 )
        {
            clipX = clipY = clipRight = clipBottom = clipWidth = clipHeight = 0;
        }

        g.setClip( clipX, clipY, clipWidth, clipHeight );
    }

    /**
     * Sets the clip to the new size, regardless of any previous clip.
     */
    public static void setClipRect( Graphics g, int x, int y, int width, int height )
    {
        // Overwrites the mirror fields and the Graphics clip together, which keeps the later
        // intersectClip and saveClip calls consistent.
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;

        g.setClip( clipX, clipY, clipWidth, clipHeight );
    }

    /**
     * Saves the current clip, then intersects the clip with the indicated rect. The previous clip
     * can be restored with restoreClip.
     */
    public static void pushClipRect( Graphics g, int x, int y, int width, int height )
    {
        // Pair with restoreClip(g, true) to undo the intersection and pop the saved entry.
        saveClip();

        intersectClip( g, x, y, width, height );
    }

    /**
     * Pushes the current clipping rect onto the clip stack.
     */
    public static void saveClip()
    {
        // Grows by exactly one entry when full, so the sixth save after the initial 20 ints grows
        // the array to 24.
        if ( clipStackSize == clipStack.length )
        {
            int[] oldStack = clipStack;
            int[] newStack = new int[clipStackSize + CLIP_STACK_DEPTH];
            System.arraycopy( oldStack, 0, newStack, 0, oldStack.length );
            clipStack = newStack;
        }

        clipStack[clipStackSize++] = clipX;
        clipStack[clipStackSize++] = clipY;
        clipStack[clipStackSize++] = clipWidth;
        clipStack[clipStackSize++] = clipHeight;
    }

    /**
     * Pops the clipping rect from the clip stack and sets the current clipping
     * rect accordingly.
     */
    public static void restoreClip( Graphics g, boolean setClip )
    {
        // Reads the top entry without a size check; a null Graphics skips reapplying, and setClip
        // false leaves the entry on the stack so the same clip can be reapplied later.
        if ( g != null )
        {
            int newClipHeight = clipStack[clipStackSize - 1];
            int newClipWidth = clipStack[clipStackSize - 2];
            int newClipY = clipStack[clipStackSize - 3];
            int newClipX = clipStack[clipStackSize - 4];
            setClipRect( g, newClipX, newClipY, newClipWidth, newClipHeight );
        }

        if ( setClip )
        {
            clipStackSize -= CLIP_STACK_DEPTH;
        }
    }

    /**
     * Uses the same code-to-bit mapping as keyPressed; the released bits are removed from keysHeld
     * only at the next updateInput, under the same lock.
     */
    public synchronized final void keyReleased( int keyCode )
    {
        int mask = 0;

        // These four codes map directly to bits 512 and 1024 and return at once, skipping the
        // game-action lookup.
        if ( keyCode == -6 )
        {
            mask = 512;
        }
        else if ( keyCode == -7 )
        {
            mask = 1024;
        }
        else if ( keyCode == -202 )
        {
            mask = 512;
        }
        else if ( keyCode == -203 )
        {
            mask = 1024;
        }

        if ( mask != 0 )
        {
            keysReleased |= mask;

            return;
        }

        // Key codes 48 to 57 are the digit characters, given bits 1048576 up to 536870912,
        // doubling per digit, the same bits keyCodeToMask gives KEY_NUM0 to KEY_NUM9.
        switch ( keyCode )
        {
            case 48:
            {
                mask = 1048576;

                break;
            }
            case 49:
            {
                mask = 2097152;

                break;
            }
            case 50:
            {
                mask = 4194304;

                break;
            }
            case 51:
            {
                mask = 8388608;

                break;
            }
            case 52:
            {
                mask = 16777216;

                break;
            }
            case 53:
            {
                mask = 33554432;

                break;
            }
            case 54:
            {
                mask = 67108864;

                break;
            }
            case 55:
            {
                mask = 134217728;

                break;
            }
            case 56:
            {
                mask = 268435456;

                break;
            }
            case 57:
            {
                mask = 536870912;

                break;
            }
        }

        if ( mask == 0 )
        {
            // Only keys without a digit bit are looked up by game action, giving UP 2, LEFT 4,
            // RIGHT 32, DOWN 64 and FIRE 256.
            switch ( getGameAction( keyCode ) )
            {
                case UP:
                {
                    mask = 2;

                    break;
                }
                case LEFT:
                {
                    mask = 4;

                    break;
                }
                case RIGHT:
                {
                    mask = 32;

                    break;
                }
                case DOWN:
                {
                    mask = 64;

                    break;
                }
                case FIRE:
                {
                    mask = 256;

                    break;
                }
            }
        }

        // As in keyPressed, keys without a game action get their bit from keyCodeToMask.
        if ( mask == 0 )
        {
            mask = keyCodeToMask( keyCode );
        }

        keysReleased |= mask;
    }

    /**
     * Runs on the host event thread; it is synchronized so its updates to the key fields cannot
     * interleave with updateInput.
     */
    public synchronized final void keyPressed( int keyCode )
    {
        int mask = 0;

        if ( keyCode == -6 )
        {
            mask = 512;
        }
        else if ( keyCode == -7 )
        {
            mask = 1024;
        }
        else if ( keyCode == -202 )
        {
            mask = 512;
        }
        else if ( keyCode == -203 )
        {
            mask = 1024;
        }

        if ( mask != 0 )
        {
            // In capture mode the code is stored for the caller and no key bit is set, so the game
            // does not see the press.
            if ( awaitingKeyCode == 1 ) // capture the next key code
            {
                lastKeyCode = keyCode;
                awaitingKeyCode = 0;
            }
            else
            {
                if ( textBuffer != null )
                {
                    appendTextChar( keyCode );
                }

                if ( mask == 0 )
                {
                    mask = keyCodeToMask( keyCode );
                }

                keysHeld |= mask;
                keysReleased &= ~mask;
                keysPressed |= mask;
            }

            lastKey = keyCode;

            return;
        }

        switch ( keyCode )
        {
            case 48:
            {
                mask = 1048576;

                break;
            }
            case 49:
            {
                mask = 2097152;

                break;
            }
            case 50:
            {
                mask = 4194304;

                break;
            }
            case 51:
            {
                mask = 8388608;

                break;
            }
            case 52:
            {
                mask = 16777216;

                break;
            }
            case 53:
            {
                mask = 33554432;

                break;
            }
            case 54:
            {
                mask = 67108864;

                break;
            }
            case 55:
            {
                mask = 134217728;

                break;
            }
            case 56:
            {
                mask = 268435456;

                break;
            }
            case 57:
            {
                mask = 536870912;

                break;
            }
        }

        if ( mask == 0 )
        {
            switch ( getGameAction( keyCode ) )
            {
                case UP:
                {
                    mask = 2;

                    break;
                }
                case LEFT:
                {
                    mask = 4;

                    break;
                }
                case RIGHT:
                {
                    mask = 32;

                    break;
                }
                case DOWN:
                {
                    mask = 64;

                    break;
                }
                case FIRE:
                {
                    mask = 256;

                    break;
                }
            }
        }

        // Same capture rule for every other key: the armed press fills lastKeyCode and skips the
        // held, pressed and released bits.
        if ( awaitingKeyCode == 1 ) // capture the next key code
        {
            lastKeyCode = keyCode;
            awaitingKeyCode = 0;
        }
        else
        {
            if ( textBuffer != null )
            {
                appendTextChar( keyCode );
            }

            if ( mask == 0 )
            {
                mask = keyCodeToMask( keyCode );
            }

            // Clearing the released bit lets a press that follows a release in the same window
            // cancel that release.
            keysHeld |= mask;
            keysReleased &= ~mask;
            keysPressed |= mask;
        }

        lastKey = keyCode;
    }

    public static void initTouchButtons()
    {
        // Five regions over the view: left and right side strips a fifth wide, a band near the top
        // and one near the bottom between them, and a strip across the top. With 240 by 320 the
        // left strip is 48 by 280 and the upper band is 144 by 80 at y 40; the key codes map
        // through keyCodeToMask to LEFT, RIGHT, UP, DOWN and FIRE bits.
        addTouchButton( 0, 0, viewWidth / 5, viewHeight - viewHeight / 8, -3, (byte) 2 );
        addTouchButton( viewWidth - viewWidth / 5, 0, viewWidth / 5, viewHeight - viewHeight / 8, -4, (byte) 2 );
        addTouchButton( viewWidth / 5, viewHeight / 8, viewWidth - ( viewWidth / 5 + viewWidth / 5 ), viewHeight / 4, -1, (byte) 2 );
        addTouchButton( viewWidth / 5, viewHeight - viewHeight / 8 - viewHeight / 4, viewWidth - ( viewWidth / 5 + viewWidth / 5 ), viewHeight / 4, -2, (byte) 2 );
        addTouchButton( viewWidth / 5, 0, viewWidth - ( viewWidth / 5 + viewWidth / 5 ), viewHeight / 8, -5, (byte) 2 );
    }

    /**
     * Removes every button from firstButton onward whose action equals kind: the recursion removes
     * later matches first, so the index found here is still valid when it is removed afterwards.
     */
    public static void removeTouchButtons( byte kind, int firstButton )
    {
        int index = -1;
        boolean removed = false;

        for ( int i = firstButton; ( i < touchButtons.size() ) && ( !removed ); i++ )
        {
            if ( ( (Button) touchButtons.elementAt( i ) ).action == kind )
            {
                System.out.println( "removing button:" + i );
                index = i;
                removed = true;
                System.out.println( "calling removeTouchButtons( " + kind + ", " + ( i + 1 ) );
                removeTouchButtons( kind, i + 1 );
            }
        }

        if ( removed )
        {
            touchButtons.removeElementAt( index );
            touchButtons.trimToSize();
        }
    }

    public static void addTouchButton( int x, int y, int w, int h, int keyCode, byte kind )
    {
        touchButtons.addElement( new Button( x, y, w, h, keyCode, kind ) );
        touchButtons.trimToSize();
    }

    public final void pointerPressed( int x, int y )
    {
    }

    public final void pointerReleased( int x, int y )
    {
    }

    public final void pointerDragged( int x, int y )
    {
    }

    public final void commandAction( Command cmd, Displayable displayable )
    {
    }

    /**
     * Covers the negative directional codes -1 to -5 with the same bits as the UP, DOWN, LEFT,
     * RIGHT and FIRE game actions, plus star 131072, pound 65536, and -8 and -11; any other code
     * returns 0 and adds no bit.
     */
    public static int keyCodeToMask( int keyCode )
    {
        int mask = 0;

        switch ( keyCode )
        {
            case -3:
            {
                mask = 4;

                break;
            }
            case -4:
            {
                mask = 32;

                break;
            }
            case -1:
            {
                mask = 2;

                break;
            }
            case -2:
            {
                mask = 64;

                break;
            }
            case -5:
            {
                mask = 256;

                break;
            }
            case -6:
            {
                mask = 512;

                break;
            }
            case -7:
            {
                mask = 1024;

                break;
            }
            case Canvas.KEY_NUM0:
            {
                mask = 1048576;

                break;
            }
            case Canvas.KEY_NUM1:
            {
                mask = 2097152;

                break;
            }
            case Canvas.KEY_NUM2:
            {
                mask = 4194304;

                break;
            }
            case Canvas.KEY_NUM3:
            {
                mask = 8388608;

                break;
            }
            case Canvas.KEY_NUM4:
            {
                mask = 16777216;

                break;
            }
            case Canvas.KEY_NUM5:
            {
                mask = 33554432;

                break;
            }
            case Canvas.KEY_NUM6:
            {
                mask = 67108864;

                break;
            }
            case Canvas.KEY_NUM7:
            {
                mask = 134217728;

                break;
            }
            case Canvas.KEY_NUM8:
            {
                mask = 268435456;

                break;
            }
            case Canvas.KEY_NUM9:
            {
                mask = 536870912;

                break;
            }
            case Canvas.KEY_STAR:
            {
                mask = 131072;

                break;
            }
            case Canvas.KEY_POUND:
            {
                mask = 65536;

                break;
            }
            case -8:
            {
                mask = 524288;

                break;
            }
            case -11:
            {
                mask = 262144;

                break;
            }
        }

        return mask;
    }

    /**
     * Disposes of the last key code, and says to acquire the next one.
     */
    public static void armKeyCapture()
    {
        // Clearing lastKeyCode lets a caller poll it for a non-zero value to know a key was
        // captured.
        lastKeyCode = 0;
        awaitingKeyCode = 1;
    }

    private static void appendTextChar( int keyCode )
    {
        // Non-positive codes are ignored, and characters beyond the buffer's capacity are dropped.
        if ( keyCode > 0 )
        {
            // Pound ends text entry by dropping the buffer and turning the debug overlay off.
            if ( keyCode == KEY_POUND ) // '#' ends text entry
            {
                showDebug = false;
                textBuffer = null;

                return;
            }

            if ( textLength < textBuffer.length )
            {
                textBuffer[ textLength ] = (char) keyCode;
                textLength++;
            }
        }
    }

    public static int pollKeys()
    {
        // Reports the keys pressed during the last completed input window, or none while the debug
        // overlay is shown.
        if ( showDebug )
        {
            return 0;
        }

        return keysPressedPrev;
    }

    /**
     * Discard any unprocessed key presses.
     */
    public static void clearPressedKeys()
    {
        // Clears both the window being filled and the one already published, so neither the next
        // nor the current frame sees these presses.
        keysPressed = 0;
        keysPressedPrev = 0;
    }

    private static void clearInputs()
    {
        keysHeld = keysReleased = keysPressed = keysHeldPrev = keysPressedPrev = 0;
    }

    private static void updateInput()
    {
        // Holds the canvas's lock, as the key handlers do, so a press or release that arrives
        // meanwhile is not lost.
        synchronized ( instance )
        {
            // The snapshot is taken before releases are applied, so a key pressed and released
            // within one window still shows in both previous-frame fields for that frame.
            keysHeldPrev = keysHeld;
            keysPressedPrev = keysPressed;
            keysHeld &= ~keysReleased;
            keysReleased = 0;
            keysPressed = 0;

            if ( keysHeld != 0 )
            {
                // A gap of more than 500 ms between input updates while any key is held drops all
                // key state, so held keys do not carry over a long stall.
                if ( frameTime - lastInputTime > 500L )
                {
                    clearInputs();
                }
            }

            lastInputTime = frameTime;
        }
    }

    public static int toScreenX( int x )
    {
        // Drops 8 fractional bits, subtracts the camera's left pixel and adds the view origin: x
        // 12800 with scaledCamX 20 and viewX 0 gives 50 - 20 = 30.
        return ( x >> 8 ) - scaledCamX + viewX;
    }

    public static int toScreenY( int y )
    {
        return ( y >> 8 ) - scaledCamY + viewY;
    }

    /**
     * Updates one frame of the game.
     */
    private static void updateFrame()
    {
        if ( hidden )
        {
            return;
        }

        // Slots animate even while the game is paused or in wide layout.
        updateSlots();

        if ( !paused )
        {
            // In a canvas wider than tall, only wideLayout is set; frame count, sound, scene,
            // vibration and camera advance only when it is not.
            if ( Screen.instance.getWidth() > Screen.instance.getHeight() )
            {
                wideLayout = true;
            }
            else
            {
                wideLayout = false;
                frameCount++;

                Sound.update();

                if ( currentScene != null )
                {
                    // During a fade the strips advance and the previous-frame keys are zeroed, so
                    // the scene sees no input.
                    if ( isTransitioning() )
                    {
                        updateFadeStrips();
                        keysHeldPrev = keysPressedPrev = 0;
                    }
                    else
                    {
                        transitionAmount = -1;
                    }

                    currentScene.update();

                    // When the scene has bit 16 and not bit 1, a press of FIRE (256), the 512 key
                    // or digit 5 sets bit 1, which ends runScene's loop.
                    if ( currentScene.hasFlagsExcept( 16, 1 ) )
                    {
                        if ( ( keysPressedPrev & 0x2000300 ) != 0 )
                        {
                            currentScene.setFlag( 1, true );
                        }
                    }
                }

                if ( vibrateTimer >= 0 )
                {
                    // Stops the vibration with vibrate(0) on the frame the counter drops below
                    // zero.
                    vibrateTimer--;

                    if ( vibrateTimer < 0 )
                    {
                        Display.getDisplay( midlet ).vibrate( 0 );
                    }
                }

                if ( cameraTarget != null )
                {
                    // Integer division runs before the multiply, so distances under 255 units give
                    // no step: a distance of 1000 moves 1000 / 255 = 3, times 42, which is 126
                    // units.
                    int scrollAmtX = cameraTarget.getCenterX() - camCenterX;

                    if ( scrollAmtX > 1 || scrollAmtX < -1 )
                    {
                        scrollAmtX = scrollAmtX / 255 * scrollSpeed;
                    }

                    int scrollAmtY = cameraTarget.getCenterY() - camCenterY;

                    if ( scrollAmtY > 1 || scrollAmtY < -1 )
                    {
                        scrollAmtY = scrollAmtY / 255 * scrollSpeed;
                    }

                    scrollCamera( scrollAmtX, scrollAmtY, clampCamera );
                }
            }
        }

        // Star toggles the overlay only when debugging is enabled, and otherwise forces it off.
        if ( ( keysPressedPrev & 0x20000 ) != 0 )
        {
            showDebug = ( debugEnabled ? !showDebug : false );
        }
    }

    private static void repaintAndWait( boolean clearScreen, long minWaitMillis )
    {
        // Only a true argument makes this wait for paint, and paint draws the scene only while the
        // flag is true.
        repaintPending = clearScreen;
        Screen.instance.repaint();

        // At least 10 ms of sleep gives the paint thread time to run.
        long waitTime = minWaitMillis > 10 ? minWaitMillis : 10;

        try
        {
            Thread.sleep( waitTime );
        }
        catch ( InterruptedException ex )
        {
        }

        // Spins until paint clears the flag; paint clears it on each exit path, including after an
        // exception.
        while ( repaintPending )
        {
            Thread.yield();
        }
    }

    private static boolean isRepainting()
    {
        return repaintPending;
    }

    public final void paint( Graphics g )
    {
        try
        {
            // Before the first layout, or without Graphics, there is nothing to draw, but the flag
            // is still released so the waiter does not spin forever.
            if ( viewWidth == 0 || viewHeight == 0 || g == null )
            {
                repaintPending = false;

                return;
            }

            // A changed canvas size redoes the layout before anything is drawn with stale view
            // values.
            if ( Screen.instance.getWidth() != lastScreenWidth
                    || Screen.instance.getHeight() != lastScreenHeight )
            {
                updateLayout( orientation );
            }

            marqueeTick -= 2;
            // paintCount 0 to 3 give offset 0, 4 to 7 give -1, and so on.
            arrowOffset = -( paintCount++ >> 2 & 1 );

            int offsetY = ( screenHeight - viewHeight ) / 2;
            int offsetX = ( screenWidth - viewWidth ) / 2;

            // The full-screen fill only happens when the view is inset from the screen, and it
            // uses the scene shade when a scene exists.
            if ( needsFullRepaint && ( offsetY > 0 || offsetX > 0 ) )
            {
                g.setColor( currentScene != null ? Sprite.getShade() : 0 );
                setClipRect( g, 0, 0, screenWidth, screenHeight );
                g.fillRect( 0, 0, screenWidth, screenHeight );
                needsFullRepaint = false;
            }

            setClipRect( g, viewX, viewY, viewWidth, viewHeight );

            if ( backgroundColor != -1 )
            {
                g.setColor( backgroundColor );
                g.fillRect( viewX, viewY, viewWidth, viewHeight );
                backgroundColor = -1;
            }

            if ( !transitioning )
            {
                if ( paused )
                {
                    g.setColor( 0 );
                    g.fillRect( viewX, viewY, viewWidth, viewHeight );
                    LocalizedText.drawText( g, 1, centerX,
                            centerY, true, 0 );
                    if ( progressValue >= 0 )
                    {
                        drawProgressBar( g, ( centerY + viewEndY ) >> 1,
                                progressValue );
                    }
                    else
                    {
                        drawSlots( g );
                    }
                }
                else
                {
                    // Rechecks the live size; while still wider than tall it blanks the view and,
                    // once a locale is loaded, draws the rotate message centred.
                    if ( wideLayout )
                    {
                        if ( Screen.instance.getWidth() <= Screen.instance.getHeight() )
                        {
                            wideLayout = false;
                        }
                        else
                        {
                            g.setColor( 0 );
                            g.fillRect( viewX, viewY, viewWidth, viewHeight );
                            if ( LocalizedText.isLocaleLoaded() )
                            {
                                LocalizedText.drawText( g,
                                        BOTTOM_ROTATE_TO_LANDSCAPE, centerX,
                                        centerY, true, 0 );
                            }

                            wideLayout = true;
                        }
                    }
                    else if ( progressValue >= 0 )
                    {
                        drawProgressBar( g, centerY, progressValue );
                    }
                    else
                    {
                        // The scene is drawn only during a repaintAndWait cycle and only before it
                        // has bit 1 or 2; bit 32 makes it clear to the shade colour first.
                        if ( isRepainting()
                                && currentScene != null
                                && !currentScene.hasAnyFlag( 3 ) )
                        {
                            if ( currentScene.hasAllFlags( 32 ) )
                            {
                                g.setColor( Sprite.getShade() );
                                g.fillRect( viewX, viewY, viewWidth, viewHeight );
                            }
                            drawScene( g, viewX, viewY, false );
                            currentScene.paintOverlay( g );
                            drawSlots( g );
                        }
                    }
                }

                if ( showDebug )
                {
                    // The exception lines appear only while the key-0 bit is held.
                    boolean showException =
                            ( ( lastException != null )
                            && ( ( keysHeld & 0x100000 ) != 0 ) );

                    int lineHeight = g.getFont().getHeight();

                    int screenLineCount = 5;
                    int screenRegionHeight = screenLineCount * lineHeight;

                    int rectY2 = centerY - ( screenRegionHeight >> 1 );

                    g.setColor( 0 );
                    g.fillRect( viewX, rectY2, viewWidth, screenRegionHeight );
                    g.setColor( 0xFFFFFF );

                    int y = rectY2;
                    g.drawString( "lg_8xxx_en_es_de_fr_it", 0, y, Graphics.TOP
                            | Graphics.LEFT );
                    y += lineHeight;

                    String keyText = "Key: " + lastKey;

                    // getKeyName throws IllegalArgumentException for codes with no key, so a
                    // failure still leaves the number shown.
                    try
                    {
                        keyText += " \"" + getKeyName( lastKey ) + "\"";
                    }
                    catch ( Exception e )
                    {
                    }

                    g.drawString( keyText, 0, y, Graphics.TOP | Graphics.LEFT );
                    y += lineHeight;

                    if ( textBuffer != null && textLength > 0 )
                    {
                        y += lineHeight;
                        g.drawChars( textBuffer, 0, textLength, 0, y,
                                Graphics.TOP | Graphics.LEFT );
                    }

                    if ( showException )
                    {
                        y += lineHeight;
                        g.drawString( lastException.getClass().getName(), 0, y,
                                Graphics.TOP | Graphics.LEFT );
                        y += lineHeight;
                        g.drawString( lastException.getMessage(), 0, y,
                                Graphics.TOP | Graphics.LEFT );
                    }
                }
            }

            // Fade strips draw over everything except the progress bar.
            if ( transitionAmount >= 0 && progressValue < 0 )
            {
                drawFadeStrips( g );
            }
        }
        catch ( Exception ex )
        {
            // A failure is printed and then shown in an alert, which blocks this thread for 10 s
            // inside showError.
            ex.printStackTrace();
            showError( ex.toString() );
        }

        repaintPending = false;
    }

    /**
     * Fills the current clip rectangle as recorded in the mirror fields, not the whole screen.
     */
    public static void fillBackground( Graphics g, int color )
    {
        g.setColor( color );
        g.fillRect( clipX, clipY, clipWidth, clipHeight );
    }

    /**
     * Step used by resetProgress to round the bar maximum.
     */
    private static final int BAR_WIDTH = 16;

    /**
     * With progressMax 160 the outer bar is 164 wide centred on centerX, and the white fill is
     * progressValue + 2 wide, so 2 pixels at zero.
     */
    private static void drawProgressBar( Graphics g, int y, int progressValue )
    {
        fillBackground( g, 748215 );

        int barWidth = progressMax + 4;
        int barX = centerX - ( barWidth >> 1 );

        g.setColor( 1546723 );
        g.fillRect( barX, y + 2, barWidth, 8 );
        g.setColor( 82320 );
        g.fillRect( barX + 1, y + 3, barWidth - 2, 6 );
        g.setColor( 16777215 );
        g.fillRect( barX + 1, y + 3, progressValue + 2, 6 );
    }

    private static void computeSlot( int slot, int x, int y, int offsetX, int offsetY )
    {
        // Maps slot 0 to the bottom-left position, 1 to bottom right, 2 to top left and anything
        // else to top right.
        boolean wide = lastScreenWidth > lastScreenHeight;

        // 0: bottom left, 1: bottom right, 2: top right, 3: top left
        int align;
        if ( slot == 0 )
        {
            align = 0;
        }
        else if ( slot == 1 )
        {
            align = 1;
        }
        else if ( slot == 2 )
        {
            align = 3;
        }
        else
        {
            align = 2;
        }

        // Bottom slots rest x pixels from the edge and just above the view's bottom, with
        // slotBottom at the bottom edge as the hidden start and end position.
        if ( align < 2 )
        {
            slotX = align == 1 ? viewEndX - offsetX - x : viewX + offsetX;
            slotY = viewEndY - offsetY - y;
            slotBottom = viewEndY;
            return;
        }

        // Top slots rest at the top offset, with slotBottom y pixels above the view as their
        // hidden position.
        slotX = align == 2 ? viewEndX - offsetX - x : viewX + offsetX;
        slotY = viewY + offsetY;
        slotBottom = viewY - y;
    }

    public static void setSlotItem( int slot, int itemId )
    {
        // Setting the same id again does nothing, so a running animation is not restarted.
        if ( slotItems[ slot ] != itemId )
        {
            prevSlotItems[ slot ] = slotItems[ slot ];
            // prevSlotItemX keeps the outgoing item's x, which drawSlots uses while the old item
            // slides away.
            prevSlotItemX[ slot ] = slotItemX[ slot ];
            slotItems[ slot ] = itemId;

            int layout = slot == 0 ? 0 : 1;

            // Text items are measured by their localized text size, sprite items by the spriteFont
            // frame width and height.
            if ( slotItems[ slot ] >= 0 )
            {
                computeSlot( layout,
                        LocalizedText.getTextWidth( slotItems[ slot ] ),
                        LocalizedText.getTextHeight( slotItems[ slot ] ), 0, 0 );
            }
            else
            {
                computeSlot( layout, spriteFont.frameSize[ 2 ],
                        spriteFont.frameSize[ 3 ], 0, 0 );
            }

            slotItemX[ slot ] = slotX;
            slotStartY[ slot ] = slotY;
            slotToY[ slot ] = slotBottom;

            // From an empty slot the timer starts at 288, so the first update gives 256 and the
            // item rises from its hidden position; replacing an item starts at 544, so the old one
            // first slides from its current y to hidden before the new one rises.
            if ( prevSlotItems[ slot ] == -1 )
            {
                slotCurrentY[ slot ] = slotBottom;
                slotFromY[ slot ] = slotBottom;
                slotTimers[ slot ] = 288;
            }
            else
            {
                slotFromY[ slot ] = slotCurrentY[ slot ];
                slotTimers[ slot ] = 544;
            }
        }
    }

    /**
     * True when no slot has a running timer, which callers can poll to wait for the labels to
     * settle.
     */
    public static boolean allSlotsIdle()
    {
        for ( int i = 0; i < slotItems.length; i++ )
        {
            if ( slotTimers[ i ] > 0 )
            {
                return false;
            }
        }

        return true;
    }

    private static void updateSlots()
    {
        for ( int i = 0; i < slotItems.length; i++ )
        {
            if ( slotTimers[ i ] > 0 )
            {
                // Each update takes 32 off the timer, floored at 0: 544 reaches 256 after nine
                // updates and 0 after seventeen.
                slotTimers[ i ] -= 32;

                if ( slotTimers[ i ] < 0 )
                {
                    slotTimers[ i ] = 0;
                }

                if ( slotTimers[ i ] > 256 )
                {
                    int time = slotTimers[ i ]
                            - 256;
                    // Above 256 the old item moves between slotFromY and slotToY using the time
                    // past 256, with 256 putting it fully at slotFromY.
                    int t = ( time == 256 ? 256
                            : Sprite.cubicScale( time ) );

                    // A zero weight snaps the old item to its hidden position and jumps the timer
                    // to 256, so the new item's phase starts next.
                    if ( t == 0 )
                    {
                        slotCurrentY[ i ] = slotToY[ i ];
                        slotTimers[ i ] = 256;
                    }
                    else
                    {
                        slotCurrentY[ i ] = ( slotFromY[ i ] * t + slotToY[ i ]
                                * ( 256 - t ) ) >> 8;
                    }
                }
                else
                {
                    int time = slotTimers[ i ];
                    // At or below 256 the new item moves from hidden (weight 256 puts it at
                    // slotToY) toward its resting slotStartY as the time falls.
                    int t = ( time == 256 ? 256
                            : Sprite.cubicScale( time ) );

                    slotCurrentY[ i ] = ( slotToY[ i ] * t + slotStartY[ i ]
                            * ( 256 - t ) ) >> 8;
                }
            }
        }
    }

    private static void clearSlots()
    {
        // Only the ids are reset; timers and positions stay as they are.
        for ( int i = 0; i < slotItems.length; i++ )
        {
            slotItems[ i ] = -1;
            prevSlotItems[ i ] = -1;
        }
    }

    public static void drawSlots( Graphics g )
    {
        for ( int i = 0; i < slotItems.length; i++ )
        {
            int slotItemId;
            int x;

            // While the timer is above 256 the outgoing item and its saved x are drawn, so the old
            // label finishes leaving before the new one shows.
            if ( slotTimers[ i ] > 256 )
            {
                slotItemId = prevSlotItems[ i ];
                x = prevSlotItemX[ i ];
            }
            else
            {
                slotItemId = slotItems[ i ];
                x = slotItemX[ i ];
            }

            if ( slotItemId >= 0 )
            {
                LocalizedText.drawText( g, slotItemId, x, slotCurrentY[ i ], false,
                        viewWidth >> 1 );
            }
            else
            {
                // Negative ids map to frames counted from -24: -24 gives frame index 0 and draws
                // frame 1, -23 draws frame 2; ids outside the font's frame range draw nothing.
                int frameIndex = slotItemId + 24;

                if ( frameIndex >= 0 && frameIndex < spriteFont.frameCount )
                {
                    spriteFont.drawFrame( g, x, slotCurrentY[ i ], frameIndex + 1, 0 );
                }
            }
        }
    }

    public static void loadSlotHeight()
    {
        // Needs spriteFont loaded, because it reads the frame height from it.
        slotHeight = spriteFont.frameSize[ 3 ];
    }

    public static void fillArrow( Graphics g, int dir, int x, int y, int size )
    {
        // Draws a filled triangle one column or row at a time, each 2 × size - 1 long and
        // shrinking by 2; size 3 gives lengths 5, 3 and 1.
        int last = size - 1;

        switch ( dir )
        {
            case 0:
            case 1:
            {
                // Directions 0 and 1 start with the longest column centred at y + size - 1 and
                // step right, so the point faces right.
                y += last;

                while ( size > 0 )
                {
                    g.fillRect( x, y - size + 1, 1, size * 2 - 1 );
                    size--;
                    x++;
                }

                break;
            }
            case 3:
            case 2:
            {
                // Directions 2 and 3 start at the right end and step left, so the point faces
                // left.
                x += last;
                y += last;

                while ( size >= 0 )
                {
                    g.fillRect( x, y - size + 1, 1, size * 2 - 1 );
                    size--;
                    x--;
                }

                break;
            }
            case 5:
            case 4:
            {
                // Directions 4 and 5 start with the longest row at the bottom and step up, so the
                // point faces up.
                x += last;
                y += last;

                while ( size > 0 )
                {
                    g.fillRect( x - size + 1, y, size * 2 - 1, 1 );
                    size--;
                    y--;
                }

                break;
            }
            case 6:
            case 7:
            {
                // Directions 6 and 7 start with the longest row at the top and step down, so the
                // point faces down.
                x += last;

                while ( size > 0 )
                {
                    g.fillRect( x - size + 1, y, size * 2 - 1, 1 );
                    size--;
                    y++;
                }

                break;
            }
        }
    }

    public static void drawArrowPair( Graphics g, int x, int y, int w, int h,
            boolean flip, boolean center, boolean vertical )
    {
        // Draws two frame-1 icons just outside the w by h box, above and below it or left and
        // right of it, with arrowOffset moving both by one pixel; center treats y or x as the
        // box's midpoint, and flip swaps the two transforms.
        if ( vertical )
        {
            if ( center )
            {
                y -= h >> 1;
            }
            x += ( w - iconFont.frameSize[ 2 ] ) >> 1;
            iconFont.drawFrame( g, x, y - arrowOffset - iconFont.frameSize[ 3 ],
                    1, flip ? 6 : 5 );
            iconFont.drawFrame( g, x, y + arrowOffset + h, 1,
                    flip ? 5 : 6 );
        }
        else
        {
            if ( center )
            {
                x -= w >> 1;
            }
            y += ( h - iconFont.frameSize[ 3 ] ) >> 1;
            iconFont.drawFrame( g, x - arrowOffset - iconFont.frameSize[ 2 ],
                    y, 1, flip ? 0 : 2 );
            iconFont.drawFrame( g, x + arrowOffset + w, y, 1,
                    flip ? 2 : 0 );
        }
    }

    public static void showError( String eMsg )
    {
        // Shows a modal alert that stays until dismissed, then blocks the calling thread for 10 s.
        Alert alert = new Alert( null, eMsg, null, AlertType.ERROR );

        alert.setTimeout( Alert.FOREVER );

        Display.getDisplay( midlet ).setCurrent( alert );

        try
        {
            Thread.sleep( 10000L );
        }
        catch ( InterruptedException ie )
        {
        }
    }

    public static void notifyScene( int event, int value, int progress )
    {
        // Forwards the event to the running scene, if any, and restarts the marquee counter.
        if ( currentScene != null )
        {
            currentScene.onEvent( event, value, progress );
        }

        marqueeTick = 0;
    }

    private static void computeFadeStripHeight()
    {
        // Rounds up by one pixel so twenty strips cover the view: a height of 320 gives 17, and 20
        // × 17 = 340.
        fadeStripHeight = ( viewHeight / FADE_STRIP_COUNT ) + 1;
    }

    /**
     * Twenty strips, each starting 5 units after the previous one, with the whole fade stepping 20
     * units per update.
     */
    private static final int FADE_STRIP_COUNT = 20;
    private static final int FADE_STRIP_PAUSE = 5;
    private static final int FADE_STRIP_SPEED = 20;

    /**
     * 256 plus the full strip stagger at the start of a fade, counting down to 0; -1 means no fade
     * is drawn.
     */
    private static int transitionAmount;
    private static int fadeStripHeight;
    private static int fadeFromColor;
    public static int fadeToColor;
    private static int fadeColor;
    private static int[] fadeStrips;

    public static boolean isTransitioning()
    {
        // Both 0 and -1 count as finished.
        if ( transitionAmount > 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Blocks while the strips count down from 356, which is 256 + 20 × 5, in steps of 20, which
     * takes 18 updates, with a 40 ms wait per repaint; with wait set it also keeps going until the
     * music stops.
     */
    public static void runTransition( boolean wait )
    {
        transitioning = true;
        transitionAmount = 256
                + ( fadeStrips.length * FADE_STRIP_PAUSE );

        if ( wait )
        {
            Sound.stopMusicWhenDone();
        }

        while ( isTransitioning() || ( wait && Sound.isMusicPlaying() ) )
        {
            if ( wait )
            {
                Sound.update();
            }

            updateFadeStrips();
            repaintAndWait( true, 40L );
        }

        // Resets to no fade and clears the slot ids, so labels from the previous screen are gone.
        transitionAmount = -1;
        transitioning = false;

        clearSlots();
    }

    public static void resetTransition()
    {
        // Arms a fade without blocking: updateFrame advances it during the following frames, and
        // because transitioning is false the strip sizes are not inverted.
        ItemTable.ensureRecords();

        transitioning = false;
        transitionAmount = 256
                + ( fadeStrips.length * FADE_STRIP_PAUSE );
    }

    private static void updateFadeStrips()
    {
        if ( transitionAmount > 0 )
        {
            // Each strip lags the previous by FADE_STRIP_PAUSE: at amount 336, strip 0 is capped
            // at 256 and strip 19 is 241; at amount 100, strip 0 is 100 and strip 19 is 5.
            transitionAmount -= FADE_STRIP_SPEED;

            if ( transitionAmount < 0 )
            {
                transitionAmount = 0;
            }

            for ( int i = 0; i < fadeStrips.length; i++ )
            {
                int color = transitionAmount - ( i * FADE_STRIP_PAUSE );

                if ( color > 256 )
                {
                    color = 256;
                }

                if ( color < 0 )
                {
                    color = 0;
                }

                if ( i == 0 )
                {
                    // Strip 0's value alone drives the blend between the two fade colours used for
                    // all strips.
                    fadeColor = Sprite.blendColor( fadeFromColor, fadeToColor, color );
                }

                if ( transitioning )
                {
                    // For runTransition the amount is inverted before sizing, so the strip widths
                    // change in the opposite direction to the resetTransition case.
                    color = 256 - color;
                }

                int size = ( Sprite.computeScale( color ) * viewWidth )
                        >> 8;

                // Even strips are stored as negative widths and drawn from the left edge, odd
                // strips from the right edge.
                if ( ( i & 1 ) == 0 )
                {
                    fadeStrips[ i ] = -size;
                }
                else
                {
                    fadeStrips[ i ] = size;
                }
            }
        }
    }

    private static void drawFadeStrips( Graphics g )
    {
        // Draws each strip in turn down the view, all in the current fade colour, using the sign
        // to pick the edge.
        if ( transitionAmount >= 0 || transitioning )
        {
            int y = viewY;

            g.setColor( fadeColor );

            for ( int i = 0; i < fadeStrips.length; i++ )
            {
                if ( fadeStrips[ i ] < 0 )
                {
                    g.fillRect( viewX, y, -fadeStrips[ i ], fadeStripHeight );
                }
                else
                {
                    g.fillRect( viewX + viewWidth - fadeStrips[ i ], y,
                            fadeStrips[ i ], fadeStripHeight );
                }

                y += fadeStripHeight;
            }
        }
    }

    private static void drawScene( Graphics g, int x, int y, boolean clearScreen )
    {
        // Draws only during a repaintAndWait cycle; the old clip is saved in locals and restored
        // afterwards instead of using the clip stack.
        if ( currentScene != null && isRepainting() )
        {
            int oldClipX;
            int oldClipY;
            int oldClipWidth;
            int oldClipHeight;

            oldClipX = clipX;
            oldClipY = clipY;
            oldClipWidth = clipWidth;
            oldClipHeight = clipHeight;

            // clip to the camera size
            int width = scaledCamRight - scaledCamX;
            int height = scaledCamBottom - scaledCamY;

            intersectClip( g, x, y, width, height );

            if ( clearScreen )
            {
                g.setColor( Sprite.getShade() );
                g.fillRect( x, y, width, height );
            }

            if ( vibrateTimer > 0 )
            {
                // Shake: the view origin is offset by a random amount within the vibrate counter
                // while the scene paints, then put back so later drawing is unshifted.
                int previousX = viewX;
                int previousY = viewY;

                int rx = Sprite.randomBetween( -vibrateTimer, vibrateTimer );
                int ry = Sprite.randomBetween( -vibrateTimer, vibrateTimer );

                viewX += rx;
                viewY += ry;
                currentScene.paint( g );
                viewX = previousX;
                viewY = previousY;
            }
            else
            {
                currentScene.paint( g );
            }

            setClipRect( g, oldClipX, oldClipY, oldClipWidth, oldClipHeight );
        }
    }

    public static boolean platformOpen( String uri )
    {
        if ( uri != null )
        {
            boolean handled = false;

            try
            {
                // A true result from platformRequest means the MIDlet must exit before the request
                // is handled, so the MIDlet then destroys itself and returns true.
                handled |= midlet.platformRequest( uri );
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }

            if ( handled )
            {
                midlet.notifyDestroyed();

                return true;
            }
        }

        return false;
    }
    /**
     * Text id of the rotate message drawn in wide layout.
     */
    private static final int BOTTOM_ROTATE_TO_LANDSCAPE = 80;

    // Sets a main menu entry if the "GetMoreGamesLink" app property is defined.
    private static void checkMoreGamesLink()
    {
        // Any Throwable from the property lookup or the menu table is swallowed, so startup
        // continues without the extra menu entry.
        try
        {
            if ( midlet.getAppProperty( "GetMoreGamesLink" ) != null )
            {
                InputListener.mainMenuIds[ 6 ] = 46;
            }
        }
        catch ( Throwable t )
        {
        }
    }
}
