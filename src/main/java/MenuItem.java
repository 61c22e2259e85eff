/*
 * A menu entry that is either a leaf (text, symbol, sprite, frame, drawn icon, option selector) or
 * a container of child MenuItems, chosen by the kind field. layout sizes the item from its content
 * plus padding and decorations and caches the result in width and height, which paintBounded and
 * the parent container then read, so layout must run before painting. processInput runs once per
 * tick: it eases the scroll offset, ticks animated content and turns polled keys into events for
 * an InputListener. Containers pass layout, input, focus, painting and onEvent down to their
 * children. Flag 0x400000 is set by layout and cleared by onEvent when an event makes the item
 * dirty.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem extends Sprite {
    public int width;
    public int height;

    /**
     * Selects how content, contentId and selectedIndex are read: 1 option selector and 8 popup use
     * an int[] of options, 2 a LocalizedText, 3 a text id, 6 a Sprite, 7 a MenuItem[] of children,
     * 9 one symbol, 10 a drawn icon, 11 a SpriteResource; 0 takes no space.
     */
    private int kind;
    private int contentId;
    private Object content;
    /**
     * Horizontal scroll of a container row: [0] current offset, [1] target, [2] start offset of an
     * animation, [3] remaining progress counting down from 0x100 to 0. focusChild and paintBounded
     * index it whenever flag 0x80000 is set, so it must be allocated then.
     */
    private int[] scrollState = null;
    /**
     * An event of -1 means none; processInput reports only events other than -1.
     */
    private int selectEvent = -1;
    private int altEvent = -1;
    /**
     * Key bits that report this item with event -2 even when it is not focused.
     */
    private int triggerMask = 0;
    private byte padLeft = 0;
    private byte padTop = 0;
    private byte padRight = 0;
    private byte padBottom = 0;
    /**
     * Holds the width last passed to layout, replaced by the unclipped content width when that is
     * wider; focusChild centres against it when the item does not overflow.
     */
    private int availHeight = 0;
    public int slotId;
    /**
     * Meaning depends on kind: the chosen option value for 1 and 8, the focused child index for 7
     * (negative means none), the frame for 11, and packed size and pulse bits for 10.
     */
    public int selectedIndex;

    public MenuItem() {
    }

    /**
     * Arguments follow setPadding's order: top, bottom, left, right.
     */
    public MenuItem(int top, int bottom, int left, int right) {
        setPadding(top, bottom, left, right);
    }

    /**
     * Builds an option item from ItemTable row index, using the row's key as label, its spec as
     * options and its stored value as the selection; the slot is the row index.
     */
    public final MenuItem loadItem(int index, int flags) {
        init(index, ItemTable.keys[index], ItemTable.specs[index], ItemTable.values[index], flags | 0x200000);
        return this;
    }

    public final MenuItem setStringItem(int slot, int textId, int flags) {
        // Clearing flags first keeps a reused item from carrying over focus, popup or layout
        // state.
        clearFlags();
        setFlag(flags, true);
        kind = 3;
        contentId = textId;
        content = null;
        selectedIndex = 0;
        slotId = slot;
        return this;
    }

    public final MenuItem setCustomContent(int slot, LocalizedText text, int flags) {
        clearFlags();
        setFlag(flags, true);
        kind = 2;
        contentId = 0;
        content = text;
        selectedIndex = 0;
        slotId = slot;
        return this;
    }

    /**
     * Flag 0x400 is always added, so option items paint centred on the x they are given. An
     * options array starting with -102 makes a popup with select event -24; anything else cycles
     * through values in place.
     */
    private void init(int slot, int textId, int[] options, int selection, int flags) {
        clearFlags();
        setFlag(flags | 0x400, true);
        content = options;
        contentId = textId;
        selectedIndex = selection;
        slotId = slot;
        if (options[0] == -102) {
            kind = 8;
            setEvents(-24, -1);
        } else {
            kind = 1;
        }
    }

    /**
     * Each value is cast to a byte, so inputs outside -128..127 wrap.
     */
    public final void setPadding(int top, int bottom, int left, int right) {
        padLeft = (byte) left;
        padTop = (byte) top;
        padRight = (byte) right;
        padBottom = (byte) bottom;
    }

    public final void setEvents(int select, int alt) {
        selectEvent = select;
        altEvent = alt;
    }

    /**
     * A container answers for its focused child, recursively. An open popup (flag 0x1000) returns
     * -1 so nothing fires while its choice is pending.
     */
    public final int getFireEvent() {
        if (kind == 7 && selectedIndex >= 0) {
            return ((MenuItem[]) content)[selectedIndex].getFireEvent();
        } else if (kind == 8 && hasAllFlags(0x1000)) {
            return -1;
        } else {
            return selectEvent;
        }
    }

    /**
     * Same delegation as getFireEvent; an open popup returns -22 instead of its own alt event.
     */
    public final int getAltEvent() {
        if (kind == 7 && selectedIndex >= 0) {
            return ((MenuItem[]) content)[selectedIndex].getAltEvent();
        } else if (kind == 8 && hasAllFlags(0x1000)) {
            return -22;
        } else {
            return altEvent;
        }
    }

    /**
     * Example for a kind 3 text 50 wide with padLeft 2, padRight 2, no decorations and available
     * 40: width becomes 54, which overflows, so availHeight keeps 54, width is clipped to 40, flag
     * 0x8000 is set and the marquee restarts.
     */
    public final void layout(int available) {
        int i = 0;
        availHeight = available;
        // Either flag 0x4000 (set by setFocused) or 0x2000 reserves two icon-font frame widths for
        // the arrows on each side.
        if (hasAnyFlag(0x6000)) {
            i = Screen.iconFont.frameSize[2] << 1;
        }
        int rightDecoWidth = 0;
        // Room for the quote-character braces that paintBounded draws at both inner edges.
        if (hasAllFlags(0x800000)) {
            rightDecoWidth = LocalizedText.getCharWidth(LocalizedText.indexOfChar('"', 0), 0) << 1;
        }
        // Width left for wrapping text after arrows, braces and horizontal padding.
        int remaining = available - (i + rightDecoWidth + (padLeft + padRight));
        if (kind == 0) {
            width = 0;
            height = 0;
        } else if (kind == 10) {
            // selectedIndex packs the icon size (low 16 bits) and the pulse range (bits 16-23)
            int iconType = contentId;
            int pulseRange = selectedIndex >>> 16 & 0xff;
            int iconSize = selectedIndex & 0xffff;
            // Types 0 to 3 are widened by the pulse range and 2*size-1 tall; other types swap the
            // axes. Example: size 5, range 3 gives 8 wide and 9 tall for type 0.
            if (iconType == 0 || iconType == 1 || iconType == 3 || iconType == 2) {
                width = iconSize + pulseRange;
                height = (iconSize << 1) - 1;
            } else {
                width = (iconSize << 1) - 1;
                height = iconSize + pulseRange;
            }
        } else if (kind == 1 || kind == 8) {
            int widest = 0;
            int tallest = 0;
            // The label is set up with width 0 before it is measured.
            LocalizedText.setText(contentId, 0, 0);
            widest = LocalizedText.getTextWidth(contentId);
            int[] sel = (int[]) content;
            if (kind == 1) {
                LocalizedText previous = null;
                // Every option's view is built, each from the previous one, so the widest value
                // sets the width and the item does not resize as the value cycles.
                for (int j = 0; j < sel.length; j++) {
                    LocalizedText v = ItemTable.buildView(sel, j, previous);
                    previous = v;
                    int h = v.getMaxWidth() + i;
                    if (h > widest) {
                        widest = h;
                    }
                }
            } else if (kind == 8) {
                // A popup measures only the view of its current value.
                int h = ItemTable.getView(slotId).getMaxWidth() + i;
                if (h > widest) {
                    widest = h;
                }
            }
            // Label height plus one line for the value.
            tallest = LocalizedText.getTextHeight(contentId) + LocalizedText.lineHeights[0];
            width = widest;
            height = tallest;
            // Arrow room is already in each option width, so i is zeroed to keep the final sum
            // from adding it twice.
            i = 0;
        } else if (kind == 3) {
            LocalizedText.setText(contentId, 0, remaining);
            width = LocalizedText.getTextWidth(contentId);
            height = LocalizedText.getTextHeight(contentId);
        } else if (kind == 2) {
            LocalizedText text = (LocalizedText) content;
            text.setFont(0, remaining);
            width = text.getMaxWidth();
            height = text.getTotalHeight();
        } else if (kind == 9) {
            width = LocalizedText.getCharWidth(contentId, 0);
            height = LocalizedText.lineHeights[0];
        } else if (kind == 6) {
            Sprite sprite = (Sprite) content;
            width = sprite.getBaseWidth();
            height = sprite.getBaseHeight();
        } else if (kind == 11) {
            SpriteResource res = (SpriteResource) content;
            width = res.frameSize[2];
            height = res.frameSize[3];
        } else if (kind == 7) {
            int longestRow = 0;
            int combinedHeight = 0;
            int slidingWindow = 0;
            MenuItem[] children = (MenuItem[]) content;
            // Flag 0x10000 lays children in a row; otherwise they stack.
            boolean horizontal = hasAllFlags(0x10000);
            // Without flag 0x80000 each child in a row gets only the width left after the children
            // before it; with it every child gets the full track so the row can scroll.
            boolean wrap = !hasAllFlags(0x80000);
            int trackWidth = available - padLeft;
            for (int k = 0; k < children.length; k++) {
                if (children[k] != null) {
                    MenuItem child = children[k];
                    child.layout(trackWidth);
                    int childHeight = child.height, childWidth = child.width;
                    if (horizontal) {
                        if (childHeight > combinedHeight) {
                            combinedHeight = childHeight;
                        }
                        slidingWindow += childWidth;
                        if (wrap) {
                            trackWidth -= childWidth;
                        }
                    } else {
                        if (childWidth > longestRow) {
                            longestRow = childWidth;
                        }
                        combinedHeight += childHeight;
                    }
                }
            }
            // A row is as wide as its children together and as tall as the tallest; a stack is as
            // wide as its widest child and as tall as all of them.
            width = horizontal ? slidingWindow : longestRow;
            height = combinedHeight;
            // Children already include their own decorations.
            i = 0;
        }
        width += i + rightDecoWidth + (padLeft + padRight);
        height += padTop + padBottom;
        // Flag 0x20000 stretches the item to fill the available width.
        if (hasAllFlags(0x20000) && available > width) {
            width = available;
        }
        boolean overflow = width > available;
        if (overflow) {
            availHeight = width;
            width = available;
            Screen.marqueeTick = 0;
        }
        setFlag(0x8000, overflow);
        // Marks the cached size as current; onEvent clears this bit when content changes.
        setFlag(0x400000, true);
        // Re-focusing without animation recomputes the scroll target from the new child widths.
        if (kind == 7 && hasAllFlags(0x90000) && selectedIndex >= 0) {
            focusChild(selectedIndex, false);
        }
    }

    public final int getBaseWidth() {
        return width;
    }

    public final int getBaseHeight() {
        return height;
    }

    /**
     * Left edge of child count within the row: the summed widths of the children before it,
     * skipping nulls.
     */
    private int widthUpTo(int count) {
        int sum = 0;
        MenuItem[] children = (MenuItem[]) content;
        for (int i = 0; i < count; i++) {
            if (children[i] != null) {
                sum += children[i].width;
            }
        }
        return sum;
    }

    /**
     * Moves the focus flag from the old child to idx. For a scrolling row the target offset aligns
     * the child's left edge with the row start, or centres it with flag 0x100000. Example: widths
     * 30, 40, 50, selecting 2 in a 60-wide overflowing row gives -70, plus (60-50)>>1 = 5, so -65.
     * Animating starts from the current offset at progress 0x100; otherwise the offset jumps to
     * the target.
     */
    private void focusChild(int idx, boolean animate) {
        MenuItem[] c = (MenuItem[]) content;
        if (selectedIndex >= 0) {
            c[selectedIndex].setFocused(false);
        }
        c[idx].setFocused(true);
        selectedIndex = idx;
        if (hasAllFlags(0x80000)) {
            scrollState[1] = -widthUpTo(selectedIndex);
            if (hasAllFlags(0x100000)) {
                int containerW = hasAllFlags(0x8000) ? width : availHeight;
                scrollState[1] += containerW - c[selectedIndex].width >> 1;
            }
            if (animate) {
                scrollState[2] = scrollState[0];
                scrollState[3] = 0x100;
            } else {
                scrollState[0] = scrollState[1];
                scrollState[3] = 0;
            }
        }
    }

    /**
     * Focus passes down to the focused child so nested containers show it too.
     */
    public final void setFocused(boolean focused) {
        setFlag(0x4000, focused);
        if (kind == 7 && selectedIndex >= 0) {
            ((MenuItem[]) content)[selectedIndex].setFocused(focused);
        }
    }

    public final void processInput(InputListener listener) {
        // ease the scroll offset from its start (index 2) to its target (index 1)
        if (scrollState != null && scrollState[3] > 0) {
            // Stepping 0x20 per tick finishes an animation started at 0x100 in 8 ticks.
            scrollState[3] -= 0x20;
            if (scrollState[3] < 0) {
                scrollState[3] = 0;
            }
            int progress = scrollState[3] == 0x100 ? 0x100 : Sprite.cubicScale(scrollState[3]);
            if (progress == 0) {
                scrollState[3] = 0;
            }
            if (scrollState[0] != scrollState[1]) {
                // Blend in 8-bit fixed point: progress 256 gives the start offset, 0 gives the
                // target.
                scrollState[0] = scrollState[2] * progress + scrollState[1] * (0x100 - progress) >> 8;
            }
        }
        // Children are ticked before this item reacts to keys.
        if (kind == 7) {
            MenuItem[] c = (MenuItem[]) content;
            for (int i = 0; i < c.length; i++) {
                if (c[i] != null) {
                    MenuItem child = c[i];
                    child.processInput(listener);
                }
            }
        } else if (kind == 6) {
            ((Sprite) content).update();
        } else if (kind == 2) {
            ((LocalizedText) content).updateEmbeds();
        } else if (kind == 3 && LocalizedText.isCached(contentId)) {
            LocalizedText.getInstance(contentId).updateEmbeds();
        }
        // Keys are polled here and the same bits drive both the trigger mask and focused handling.
        int keys = Screen.pollKeys();
        if (triggerMask != 0 && (keys & triggerMask) != 0) {
            listener.setPendingItem(this, -2);
        }
        // Only the focused item handles navigation and selection.
        if (!hasAllFlags(0x4000)) {
            return;
        }
        if (keys != 0) {
            // Bits 0x2000300 select, 0x400 is the alt action, and 0x5000024 steps the value,
            // backward when any of 0x1000004 is set.
            if ((keys & 0x2000300) != 0) {
                if (kind == 8) {
                    // Selecting a popup marks it open and closes the menu; the choice is read back
                    // later from Screen.lastKeyCode.
                    setFlag(0x1000, true);
                    Screen.armKeyCapture();
                } else if (selectEvent != -1 && listener != null) {
                    listener.setPendingItem(this, selectEvent);
                }
            } else if ((keys & 0x400) != 0) {
                if (altEvent != -1 && listener != null) {
                    listener.setPendingItem(this, altEvent);
                }
            } else if ((keys & 0x5000024) != 0) {
                boolean backward = (keys & 0x1000004) != 0;
                if (kind == 1) {
                    int[] opts = (int[]) content;
                    // The stepped value is also written back to the ItemTable slot.
                    selectedIndex = ItemTable.stepValue(opts, selectedIndex, backward);
                    ItemTable.setValue(slotId, selectedIndex, 0, false, true);
                } else if (kind == 7 && hasAllFlags(0x10000)) {
                    MenuItem[] children = (MenuItem[]) content;
                    // Scans around the children, wrapping at either end, until it finds one with
                    // flag 0x2000, meets a null entry or comes back to the start.
                    int tries = selectedIndex;
                    do {
                        if (backward) {
                            --tries;
                            if (tries < 0) {
                                tries = children.length - 1;
                            }
                        } else {
                            ++tries;
                            if (tries >= children.length) {
                                tries = 0;
                            }
                        }
                    } while (tries != selectedIndex && children[tries] != null && !children[tries].hasAllFlags(0x2000));
                    if (tries != selectedIndex) {
                        focusChild(tries, true);
                    }
                }
            }
        } else if (hasAllFlags(0x1000) && Screen.lastKeyCode != 0) {
            if (ItemTable.isValidValue(ItemTable.specs[slotId], Screen.lastKeyCode)) {
                selectedIndex = Screen.lastKeyCode;
                ItemTable.setValue(slotId, Screen.lastKeyCode, 0, false, true);
            } else if ((Screen.keyCodeToMask(Screen.lastKeyCode) & 0x400) == 0) {
                Screen.armKeyCapture();
                return;
            }
            setFlag(0x1000, false);
        }
    }

    public final void paintAt(Graphics g, int x, int y) {
        // Uses the current Sprite colour mask and tint.
        paintBounded(g, x, y, Sprite.getColorMask(), Sprite.getTint());
    }

    public final void paintBounded(Graphics g, int x, int y, int col, int tint) {
        boolean centered = hasAllFlags(0x400);
        if (centered) {
            // Flag 0x400 means x is the item's centre, so it is shifted to the left edge.
            x -= width >> 1;
        }
        int px = x;
        int py = y;
        int pw = width;
        int ph = height;
        // px, py, pw and ph become the box inside the padding.
        py += padTop;
        px += padLeft;
        ph -= padTop;
        ph -= padBottom;
        pw -= padLeft;
        pw -= padRight;
        // Braces sit at both inner edges, and the box shrinks between them.
        if (hasAllFlags(0x800000)) {
            int braceChar = LocalizedText.indexOfChar('"', 0);
            int braceW = LocalizedText.getCharWidth(braceChar, 0);
            LocalizedText.drawSymbol(g, braceChar, 0, px, py);
            LocalizedText.drawSymbol(g, braceChar, 0, px + pw - braceW, py);
            pw -= braceW << 1;
            px += braceW;
        }
        boolean focused = hasAllFlags(0x4000);
        if (kind == 7) {
            MenuItem[] c = (MenuItem[]) content;
            boolean horizontal = hasAllFlags(0x10000);
            // The scroll offset shifts the whole row; no clip is set here.
            if (horizontal && hasAllFlags(0x80000)) {
                px += scrollState[0];
            }
            for (int i = 0; i < c.length; i++) {
                if (c[i] != null) {
                    MenuItem child = c[i];
                    int cw = child.width, ch = child.height;
                    if (horizontal) {
                        int vOff = 0;
                        // A child with flag 0x80 is centred vertically; otherwise container flag
                        // 0x100 aligns it to the bottom.
                        if (child.hasAllFlags(0x80)) {
                            vOff = ph - ch >> 1;
                        } else if (hasAllFlags(0x100)) {
                            vOff = ph - ch;
                        }
                        c[i].paintBounded(g, px, py + vOff, col, tint);
                        px += cw;
                    } else {
                        int hOff = 0;
                        // A child with flag 0x400 receives the box centre, which it treats as its
                        // own centre; otherwise container flag 0x200 aligns it right.
                        if (child.hasAllFlags(0x400)) {
                            hOff = pw >> 1;
                        } else if (hasAllFlags(0x200)) {
                            hOff = pw - cw;
                        }
                        c[i].paintBounded(g, px + hOff, py, col, tint);
                        py += ch;
                    }
                }
            }
        } else if (kind == 1 || kind == 8) {
            // The label is centred over the box and the value is drawn beneath it.
            int cx = px + (pw >> 1);
            LocalizedText.drawText(g, contentId, cx, py, true, pw);
            int hdrH = LocalizedText.getTextHeight(contentId);
            py += hdrH;
            // When a popup is both open and focused (0x1000 and 0x4000), only the arrow pair is
            // drawn where the value would be.
            if (kind == 8 && hasAllFlags(0x5000)) {
                Screen.drawArrowPair(g, cx, py, 0, hdrH, true, true, false);
            } else {
                LocalizedText lt = ItemTable.getView(slotId);
                if (focused) {
                    // Arrow room is taken out, and the arrows then hug the value if it is
                    // narrower.
                    pw -= Screen.iconFont.frameSize[2] << 1;
                    int lw = lt.getMaxWidth();
                    int lh = lt.getTotalHeight();
                    if (lw < pw) {
                        pw = lw;
                    }
                    Screen.drawArrowPair(g, cx, py, pw, lh, kind == 8, true, false);
                }
                lt.drawBlock(g, cx, py, true, pw);
            }
        } else {
            // Left-aligned content is indented one icon-font frame width when arrow room was
            // reserved in layout.
            boolean decoPadded = hasAnyFlag(0x6000);
            if (centered) {
                px += pw >> 1;
            } else if (decoPadded) {
                px += Screen.iconFont.frameSize[2];
            }
            int innerW = pw;
            // innerW is the width the arrows frame; focused items narrow it to the content.
            if (focused) {
                innerW -= Screen.iconFont.frameSize[2] << 1;
            }
            if (kind == 9) {
                int charW = LocalizedText.getCharWidth(contentId, 0);
                if (focused && charW < innerW) {
                    innerW = charW;
                }
                if (centered) {
                    px -= charW >> 1;
                }
                LocalizedText.drawSymbol(g, contentId, 0, px, py);
            } else if (kind == 3) {
                if (focused) {
                    int tw = LocalizedText.getTextWidth(contentId);
                    if (tw < innerW) {
                        innerW = tw;
                    }
                } else {
                    // Text that is not focused may run into the right padding.
                    innerW += padRight;
                }
                LocalizedText.drawText(g, contentId, px, py, centered, innerW);
            } else if (kind == 2) {
                LocalizedText lt = (LocalizedText) content;
                if (focused) {
                    int cw = lt.getMaxWidth();
                    if (cw < innerW) {
                        innerW = cw;
                    }
                } else {
                    innerW += padRight;
                }
                lt.drawBlock(g, px, py, centered, innerW);
            } else if (kind == 6) {
                Sprite s = (Sprite) content;
                s.paintAt(g, centered ? px - (s.getBaseWidth() >> 1) : px, py);
            } else if (kind == 11) {
                SpriteResource sr = (SpriteResource) content;
                sr.drawFrame(g, centered ? px - (sr.frameSize[2] >> 1) : px, py, selectedIndex, 0);
            } else if (kind == 10) {
                // selectedIndex packs size (bits 0-15), pulse range (16-23), pulse step (24-30) and direction (31)
                int iconType = contentId;
                int pulseRange = selectedIndex >>> 16 & 0xff;
                int pulseStep = selectedIndex >>> 24 & 0x7f;
                int pulseDir = selectedIndex >>> 31 & 1;
                int iconSize = selectedIndex & 0xffff;
                int drawX = px;
                // The step bounces between 0 and the range, one per paint, and is stored back into
                // bits 24 to 31. Example with range 4: 1, 2, 3, 4, then 3, 2, 1, 0, then up again.
                if (pulseDir == 0) {
                    ++pulseStep;
                    if (pulseStep >= pulseRange) {
                        pulseDir = 1;
                    }
                } else {
                    --pulseStep;
                    if (pulseStep <= 0) {
                        pulseDir = 0;
                    }
                }
                selectedIndex &= 0xffffff;
                selectedIndex |= pulseStep << 24 | pulseDir << 31;
                int iconW;
                if (iconType == 0 || iconType == 1 || iconType == 3 || iconType == 2) {
                    iconW = iconSize + pulseRange;
                    // Types 0 to 3 move sideways by the step; other types stay put.
                    drawX += pulseStep;
                } else {
                    iconW = (iconSize << 1) - 1;
                }
                int drawX2 = drawX;
                if (centered) {
                    drawX2 -= iconW >> 1;
                }
                g.setColor(col);
                Screen.fillArrow(g, iconType, drawX2, py, iconSize);
            }
            if (focused) {
                // Flag 0x40000 passes false as the drawArrowPair argument that it otherwise sets.
                boolean showArrows = !hasAllFlags(0x40000);
                Screen.drawArrowPair(g, px, py, innerW, ph, showArrows, centered, false);
            }
        }
    }

    /**
     * Children receive each event with progress 0, and any dirty child makes this item dirty.
     * Event 3 dirties every text and option item. An event equal to slotId stores value as the
     * selection, and for a popup also dirties it. A dirty item has flag 0x400000 cleared, so its
     * cached size needs a new layout.
     */
    public final void onEvent(int event, int value, int progress) {
        boolean dirty = !hasAllFlags(0x400000);
        if (kind == 7) {
            MenuItem[] c = (MenuItem[]) content;
            for (int i = 0; i < c.length; i++) {
                if (c[i] != null) {
                    MenuItem child = c[i];
                    child.onEvent(event, value, 0);
                    dirty |= !child.hasAllFlags(0x400000);
                }
            }
        }
        if (event == 3 && (kind == 1 || kind == 8 || kind == 3)) {
            dirty = true;
        } else if (event == slotId && (kind == 1 || kind == 8)) {
            selectedIndex = value;
            if (kind == 8) {
                dirty = true;
            }
        }
        setFlag(0x400000, !dirty);
        Screen.advanceProgress(progress);
    }
}
