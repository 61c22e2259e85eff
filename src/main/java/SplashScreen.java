/*
 * Plays the splash animation one frame at a time. update runs once per tick: it slides each frame
 * in by raising scrollOffset, holds it for 40 ticks, then slides it out and moves to the next
 * frame. paintOverlay draws the current frame in 21 strips whose offsets come from scrollOffset,
 * so the frame appears to sweep in strip by strip. After the last frame, flag 0x80 is set and
 * update waits until all screen slots are idle before setting flag 1. loadSplash must run first,
 * because both methods read animation.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Sprite {
    private SpriteResource animation = null;
    private int frameIndex = 1;
    private int holdTicks = 40;
    private int scrollOffset = 0;
    private int flipCount = 0;

    public final void loadSplash(int loadFlags) throws IOException {
        animation = ItemTable.load("/splash", null, false, loadFlags).getSprite(1);
        System.gc();
    }

    public final void paintOverlay(Graphics g) {
        Screen.fillBackground(g, 0xffffff);
        g.setColor(Screen.backgroundColor);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        if (frameIndex > animation.frameCount) {
            return;
        }
        short[] geo = new short[4];
        if (frameIndex == 1) {
            // The first frame is treated as half again as wide for centring and slide distance;
            // width 100 becomes 150.
            geo[2] = (short) (animation.getFrameWidth(frameIndex) * 3 / 2);
        } else {
            geo[2] = (short) animation.getFrameWidth(frameIndex);
        }
        geo[3] = (short) animation.getFrameHeight(frameIndex);
        int prevY = 0;
        // Strip height in 8.8 fixed point, so strip edges are placed with sub-pixel steps.
        int stripH = (geo[3] << 8) / 21;
        int drawY = Screen.viewY + (Screen.screenHeight - geo[3] >> 1);
        int drawX = Screen.viewX + (Screen.screenWidth - geo[2] >> 1);
        Screen.saveClip();
        // draw the frame in 21 horizontal strips, each sliding in with its own delay
        for (int i = 0; i < 21; ++i) {
            // Each strip lags the one above by 4 offset units, clamped to 0..256.
            int horizOff = scrollOffset - i * 4;
            if (horizOff < 0) {
                horizOff = 0;
            }
            if (horizOff > 256) {
                horizOff = 256;
            }
            int dx = (256 - cubicScale(horizOff)) * geo[2] >> 7;
            // An odd flipCount mirrors the slide direction.
            if ((flipCount & 1) != 0) {
                dx = -dx;
            }
            int drawY2 = drawY + (stripH * (i + 1) >> 8);
            // Each clip covers from the previous strip edge to this one plus 3 pixels; the first
            // starts at y 0.
            g.setClip(Screen.viewX, prevY, Screen.screenWidth, drawY2 - prevY + 3);
            prevY = drawY2;
            animation.drawFrame(g, drawX + dx, drawY, frameIndex, 0);
        }
        Screen.restoreClip(g, true);
    }

    public final void update() {
        if (Screen.isTransitioning()) {
            return;
        }
        if (hasAllFlags(0x80)) {
            Screen.setSlotItem(0, -1);
            if (Screen.allSlotsIdle()) {
                setFlag(1, true);
            }
            return;
        }
        --holdTicks;
        if (holdTicks <= 0) {
            // holdTicks reaches exactly 0 once per frame: the flip direction changes, and on the
            // last frame slot 0 is released early.
            if (holdTicks == 0) {
                ++flipCount;
                if (frameIndex == animation.frameCount) {
                    Screen.setSlotItem(0, -1);
                }
            }
            if (scrollOffset <= 0) {
                ++frameIndex;
                if (frameIndex > animation.frameCount) {
                    setFlag(0x80, true);
                } else {
                    holdTicks = 40;
                }
                return;
            }
            scrollOffset -= 16;
            if (scrollOffset < -84) {
                scrollOffset = -84;
            }
        } else {
            scrollOffset += 16;
            // 340 is 256 plus the 84 units of strip delay, enough for every strip to reach 256.
            if (scrollOffset > 340) {
                scrollOffset = 340;
            }
        }
    }
}
