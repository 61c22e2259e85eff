/*
 * Builds, lays out, animates and paints scrolling menus, and runs them as modal scenes for the
 * game's front end. A caller fills an instance through setItems, often via showIdMenu or one of
 * the static flows, then calls runSelection or runModal. Those hand the instance to
 * Screen.runScene and afterwards return whatever result setPendingItem stored, which update does
 * when it turns key presses into commands. update also blends the panel's length and position and
 * the scroll offset toward their targets. The loaded frames, overlayScreen, panelY, savedSelection
 * and the navigation flags are static and shared by every instance. loadMenu must therefore have
 * filled frames before any layout or paint that reads them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The InputListener class implements operations for menu.
 */
public final class InputListener extends Sprite
{
	/**
	 * Current panel slot. Slot 0 is the animation target, 1 the animation start, 2 the open state
	 * and 3 the closed state.
	 */
	public int panelIndex;
	/**
	 * Screen.redrawCount at the last layout; update, runModal and runSelection lay out again when
	 * it differs.
	 */
	public int layoutVersion;
	/**
	 * Bottom edge of the list area. The list is drawn from contentEnd - currentLength, so a
	 * shrinking currentLength moves its top edge down.
	 */
	public int contentEnd;
	/**
	 * Animated list height, blended from panelLengths[1] toward panelLengths[0].
	 */
	public int currentLength;
	/**
	 * Current scroll position, from -maxScroll up to 0 (negative moves content up or left). With
	 * wrapping it can be shifted by a whole strip.
	 */
	public int scrollOffset;
	/**
	 * Y of the first vertical item; centred in the list area when nothing scrolls.
	 */
	public int contentTop;
	/**
	 * Animated y of the header bar, shared by all instances and also used as the title clip top.
	 */
	public static int panelY;
	public int[] panelLengths;
	public int[] panelOffsets;
	/**
	 * Slot 0 is the scroll target and slot 1 the offset the scroll animation starts from.
	 */
	public int[] scrollTargets;
	/**
	 * Countdown set to 288 and lowered by 32 per update; non-zero means the panel is still
	 * blending.
	 */
	private int panelAnimation;
	/**
	 * Scroll countdown, set to 288 (nine updates) or 144 (five updates).
	 */
	private int scrollAnimation;
	private int itemSpacing;
	private int mainExtent;
	private int crossExtent;
	/**
	 * Largest scroll distance; 0 means the content fits or scrolling is disabled by flag 262144.
	 */
	private int maxScroll;
	/**
	 * Index into items of the focused entry, or -1 for none.
	 */
	private int selectedIndex;
	/**
	 * Distance one page scroll moves in vertical lists; 0 in horizontal ones.
	 */
	private int scrollStep;
	public MenuItem[] items;
	private int headerTextId;
	/**
	 * Result codes offered on the two soft-key slots; -1 means no command.
	 */
	private int leftCommand;
	private int rightCommand;
	/**
	 * Item and result recorded by setPendingItem; callers read them after the scene returns.
	 */
	private MenuItem pendingItem;
	private int result;
	/**
	 * Sprite painted together with the menu; the static flows replace it before running each menu.
	 */
	public static Sprite overlayScreen;
	private static boolean showTitle;
	public static boolean backEnabled;
	public static boolean inGameLoop;
	/**
	 * Five resources taken from the "/menu" table. Index 0 is the header bar and index 1 holds the
	 * title images.
	 */
	private static SpriteResource[] frames;
	public static final int[] mainMenuIds;
	public static final int[] gameMenuItems;
	public static final int[] retryIds;
	public static final int[] pauseOptionIds;
	private static final int[] difficultyIds;
	private static final int[] modeIds;
	private static final int[] scoreIds;
	public static final int[] yesNoIds;
	public static final int[] onOffIds;
	public static final int[] noYesIds;
	/**
	 * Main-menu selection kept across passes of runMainMenu's loop.
	 */
	private static int savedSelection;

	public InputListener()
	{
		// Starts on the open panel with no items, so setItems must run before layout, update or
		// paint, since each of these walks items.
		this.panelIndex = 2;
		this.layoutVersion = 0;
		this.panelAnimation = 0;
		this.scrollAnimation = 0;
		this.itemSpacing = 0;
		this.mainExtent = 0;
		this.crossExtent = 0;
		this.maxScroll = 0;
		this.scrollStep = 0;
		this.items = null;
		this.headerTextId = -1;
		this.leftCommand = -1;
		this.rightCommand = -1;
		this.pendingItem = null;
		this.result = -1;
		this.panelLengths = new int[4];
		this.panelOffsets = new int[4];
		this.scrollTargets = new int[2];
		System.gc();
	}

	private static boolean hasFrames()
	{
		if (InputListener.frames != null)
			return true;
		else
			return false;
	}

	/**
	 * Loads the "/menu" table with the caller's progress value. It copies its first five resources
	 * into frames and registers sound 655371, the id startMenuMusic plays.
	 */
	public static void loadMenu(final int totalProgress) throws IOException
	{
		final ItemTable table = ItemTable.load("/menu", null, false, totalProgress);
		InputListener.frames = new SpriteResource[5];
		table.copyInto(5, 0, InputListener.frames);
		Sound.loadSound(655371, table, 0);
		System.gc();
	}

	/**
	 * Drops the frames and sound 655371; layout and painting read frames[0] unless flag 4096 is
	 * set, so they need loadMenu again first.
	 */
	public static void unloadMenu()
	{
		InputListener.frames = null;
		Sound.unloadSound(655371, true);
		System.gc();
	}

	/**
	 * flags replaces all previous flags. The selection is reset to none and layout runs at once.
	 */
	public final void setItems(final MenuItem[] items, final int headerId, final int leftCommand, final int rightCommand, final int flags, final int itemSpacing)
	{
		this.clearFlags();
		this.setFlag(flags, true);
		this.items = items;
		this.headerTextId = headerId;
		this.leftCommand = leftCommand;
		this.rightCommand = rightCommand;
		this.itemSpacing = itemSpacing;
		// Clearing the selection before layout makes layout's scrollToItem a no-op, so the list
		// starts at offset 0.
		this.selectedIndex = -1;
		this.panelIndex = 2;
		this.layout();
	}

	private static int getContentWidth()
	{
		// Width given to vertical items; a 176 wide view lays items out to 162.
		return Screen.viewWidth - 14;
	}

	/**
	 * Recomputes sizes, scroll limits and panel slots from the current screen. The list area
	 * excludes the header bar and soft-key slot unless flag 4096 is set. Flag 32768 selects a
	 * horizontal strip as wide as all items; otherwise items stack vertically with 8 pixels of
	 * padding. Scroll and panel animations are reset, and the current panel is applied without
	 * animation. Flag 4194304 is set at the end, and onEvent checks it to decide whether to lay
	 * out again.
	 */
	private void layout()
	{
		this.layoutVersion = Screen.redrawCount;
		Screen.loadSlotHeight();
		short topInset = 0;
		int bottomInset = 0;
		if (!this.hasAllFlags(4096))
		{
			// frames[0].frameSize[3] is used as the header height here and in paintOverlay, which
			// is why frames must be loaded.
			topInset = InputListener.frames[0].frameSize[3];
			bottomInset = Screen.slotHeight;
		}
		final int listHeight = Screen.viewHeight - topInset - bottomInset;
		if (this.hasAllFlags(32768))
		{
			for (int i = 0; i < items.length; i++)
				if (this.items[i] != null)
					this.items[i].layout(Screen.viewWidth);
			this.mainExtent = this.mainExtent(true);
			this.crossExtent = this.crossExtent(true);
			// A 300 wide strip in a 176 wide view can scroll 124 pixels; a narrower strip gets 0.
			this.maxScroll = this.mainExtent - Screen.viewWidth;
			if (this.maxScroll <= 0)
				this.maxScroll = 0;
			this.scrollStep = 0;
		}
		else
		{
			final int contentWidth = getContentWidth();
			if (this.headerTextId >= 0)
				LocalizedText.setText(this.headerTextId, 0, 0);
			for (int i = 0; i < items.length; i++)
				if (this.items[i] != null)
					this.items[i].layout(contentWidth);
			this.crossExtent = this.crossExtent(false) + 8;
			this.mainExtent = this.mainExtent(false) + 8;
			this.maxScroll = this.crossExtent - listHeight;
			if (this.maxScroll <= 0 || this.hasAllFlags(262144))
				this.maxScroll = 0;
			this.contentTop = Screen.viewY + topInset;
			if (this.maxScroll == 0)
				this.contentTop += listHeight - this.crossExtent >> 1;
			// One page leaves a line of overlap: list 200, line height 16 gives a step of 176.
			this.scrollStep = listHeight - 8 - LocalizedText.lineHeights[0];
		}
		this.contentEnd = Screen.viewY + topInset + listHeight;
		this.scrollOffset = 0;
		this.panelLengths[0] = listHeight;
		this.panelLengths[2] = listHeight;
		this.panelLengths[3] = 0;
		// Open (slot 2) and initial target (slot 0) share the top of the view; the closed state
		// (slot 3) has zero length at the view's bottom edge.
		this.panelOffsets[2] = (this.panelOffsets[0] = Screen.viewY);
		this.panelOffsets[3] = Screen.viewEndY;
		// Target and offset both start at 0, so nothing animates until a selection or scroll
		// changes the target.
		this.scrollTargets[0] = this.scrollOffset;
		this.panelAnimation = 0;
		this.scrollAnimation = 0;
		// Re-applies whichever panel was current so a relayout during open or close keeps the menu
		// in that state.
		this.selectPanel(this.panelIndex);
		this.scrollToItem(this.selectedIndex, false);
		this.setFlag(4194304, true);
	}

	private void selectPanel(final int panelIndex)
	{
		// Snaps straight to the stored slot values with no animation.
		this.currentLength = this.panelLengths[panelIndex];
		InputListener.panelY = this.panelOffsets[panelIndex];
		this.panelAnimation = 0;
		this.panelIndex = panelIndex;
	}

	/**
	 * Freezes the current length and panelY into slot 1 and copies the target slot into slot 0.
	 * update then blends from one to the other over 288 countdown units.
	 */
	private void transitionToPanel(final int target)
	{
		this.panelLengths[1] = this.currentLength;
		this.panelLengths[0] = this.panelLengths[target];
		this.panelOffsets[1] = InputListener.panelY;
		this.panelOffsets[0] = this.panelOffsets[target];
		this.panelAnimation = 288;
		this.panelIndex = target;
	}

	private void close(final boolean wait)
	{
		// With flag 524288 a slot is cleared only for a side that has a command, so labels set by
		// others stay visible.
		final boolean keepLabels = this.hasAllFlags(524288);
		if (!keepLabels || this.leftCommand != -1)
			Screen.setSlotItem(0, -1);
		if (!keepLabels || this.rightCommand != -1)
			Screen.setSlotItem(1, -1);
		// 2228224 is flags 2097152 and 131072 together. The closing animation runs only if the
		// menu is not already closing and lacks 131072.
		if (!this.hasAnyFlag(2228224))
		{
			this.transitionToPanel(3);
			this.setFlag(2097152, true);
			if (wait)
				Screen.runScene(this, 40, 1, 0);
		}
		// Pressed keys are cleared only when a result was chosen.
		if (wait && this.result != -1)
			Screen.clearPressedKeys();
	}

	public final void closeWithOverlay(final int frameMillis, final boolean wait, final boolean clearSoftKeys)
	{
		final boolean keepLabels = this.hasAllFlags(524288);
		// With clearSoftKeys false both slots are left alone.
		if (clearSoftKeys && (!keepLabels || this.leftCommand != -1))
			Screen.setSlotItem(0, -1);
		if (clearSoftKeys && (!keepLabels || this.rightCommand != -1))
			Screen.setSlotItem(1, -1);
		// Closes with an animation only for menus with 262144 that are not already closing. The
		// scene plays it with the overlay held under flag 64.
		if (!this.hasAllFlags(2097152) && this.hasAllFlags(262144))
		{
			this.transitionToPanel(3);
			this.setFlag(2097152, true);
			if (wait)
				this.showOverlay(frameMillis);
		}
		if (wait && this.result != -1)
			Screen.clearPressedKeys();
	}

	private void showOverlay(final int frameMillis)
	{
		// Flag 64 is set on the overlay only if it was clear, and restored afterwards, so a flag
		// 64 set elsewhere survives the scene.
		final boolean flagSetHere = InputListener.overlayScreen != null && !InputListener.overlayScreen.hasAllFlags(64);
		if (flagSetHere)
			InputListener.overlayScreen.setFlag(64, true);
		Screen.runScene(this, frameMillis, 1, 0);
		if (flagSetHere)
			InputListener.overlayScreen.setFlag(64, false);
	}

	/**
	 * Opens the menu, animating in under flag 131072 and snapping open otherwise. With wait it
	 * runs the scene through showOverlay and returns the stored result; without wait it returns
	 * -1.
	 */
	public final int runModal(final int frameMillis, final boolean wait)
	{
		this.result = -1;
		if (this.layoutVersion != Screen.redrawCount)
			this.layout();
		// Clearing the closing flag lets update handle input again.
		this.setFlag(2097152, false);
		if (this.hasAllFlags(131072))
			this.transitionToPanel(2);
		else
			this.selectPanel(2);
		if (wait)
		{
			Screen.clearPressedKeys();
			this.showOverlay(frameMillis);
		}
		return this.result;
	}

	/**
	 * Like runModal but always animates the panel in from its current state, and runs a 40 ms
	 * scene with the given timeout.
	 */
	private int runSelection(final boolean wait, final int timeoutMillis)
	{
		this.result = -1;
		if (this.layoutVersion != Screen.redrawCount)
			this.layout();
		this.setFlag(2097152, false);
		this.transitionToPanel(2);
		if (wait)
		{
			Screen.clearPressedKeys();
			Screen.runScene(this, 40, 1, timeoutMillis);
		}
		return this.result;
	}

	/**
	 * Stores the outcome and sets flag 1, which update also sets when a close animation ends.
	 */
	public final void setPendingItem(final MenuItem pendingItem, final int result)
	{
		this.pendingItem = pendingItem;
		this.result = result;
		this.setFlag(1, true);
	}

	private MenuItem getSelectedItem()
	{
		// Returns null when nothing is selected.
		if (this.selectedIndex >= 0)
			return this.items[this.selectedIndex];
		return null;
	}

	/**
	 * The current item is unfocused first, so it loses focus even when index cannot take the
	 * selection. index must be below items.length.
	 */
	private void selectItem(final int index, final boolean animate)
	{
		if (this.selectedIndex >= 0)
			this.items[this.selectedIndex].setFocused(false);
		if (index >= 0 && this.items[index] != null)
		{
			// a non-selectable item leaves the current selection index untouched
			if (this.items[index].hasAllFlags(8192))
			{
				this.items[index].setFocused(true);
				this.selectedIndex = index;
				this.scrollToItem(index, animate);
			}
		}
		else
			this.selectedIndex = -1;
	}

	/**
	 * Sums widths (widths set) or heights of the non-null items before count, with one spacing
	 * only between neighbours. Heights 20 and 30 with spacing 4 give 54. The gap after the last
	 * counted item is not included.
	 */
	private int measureItems(final int count, final boolean widths)
	{
		int sum = 0;
		for (int i = 0; i < count; i++)
		{
			if (this.items[i] != null)
			{
				if (sum != 0)
					sum += this.itemSpacing;
				sum += (widths ? this.items[i].width : this.items[i].height);
			}
		}
		return sum;
	}

	/**
	 * Uses the target scroll rather than the animated offset, so repeated moves during an
	 * animation add up correctly.
	 */
	private int computeItemScroll(final int index)
	{
		int delta = 0;
		if (this.items[index] != null)
		{
			final boolean horizontal = this.hasAllFlags(32768);
			// Vertical lists use the open panel length minus the 8 pixels of padding; horizontal
			// ones the full view width.
			final int viewSize = horizontal ? Screen.viewWidth : (this.panelLengths[2] - 8);
			final int itemSize = horizontal ? this.items[index].width : this.items[index].height;
			final int before = this.measureItems(index, horizontal);
			final int itemStart = this.scrollTargets[0] + before;
			// Returns the change to scrollTargets[0] that brings item index into view, or 0 if it is
			// already visible. Centred mode always centres it. Otherwise an item past the far edge
			// is pulled back by its overshoot, and one above the top or larger than the viewport
			// is aligned to the leading edge.
			if (this.hasAllFlags(1048576))
			{
				// Example: viewport 100, item 20, spacing 4, index > 0 gives (80 >> 1) - 4 = 36 as the
				// wanted start.
				final int wantedStart = (viewSize - itemSize >> 1) - ((index == 0) ? 0 : this.itemSpacing);
				delta = wantedStart - itemStart;
			}
			else if (itemStart >= 0 && itemSize <= viewSize)
			{
				// Non-centred example: viewport 100, item 20 starting at 90 exceeds 80, so delta
				// is 80 - 90 = -10.
				if (itemStart > viewSize - itemSize)
					delta = viewSize - itemSize - itemStart;
			}
			else
				delta = -itemStart;
		}
		return delta;
	}

	private void scrollToItem(final int index, final boolean animate)
	{
		if (index >= 0)
		{
			final int delta = this.computeItemScroll(index);
			int target = this.scrollTargets[0];
			// Flag 65536 with a horizontal strip wraps around. The shorter way is taken: strip 300
			// and delta -250 give otherWay 50, so the target moves +50.
			if (this.hasAllFlags(65536))
			{
				if (this.hasAllFlags(32768))
				{
					final int otherWay = (delta < 0) ? (delta + this.mainExtent) : (delta - this.mainExtent);
					if (Math.abs(delta) < Math.abs(otherWay))
						target += delta;
					else
						target += otherWay;
					// Keeps the wrapped target within one strip of 0. Target and offset shift
					// together, so the blend between them is unchanged.
					if (target < -this.mainExtent)
					{
						target += this.mainExtent;
						this.scrollOffset += this.mainExtent;
					}
					else if (target > 0)
					{
						target -= this.mainExtent;
						this.scrollOffset -= this.mainExtent;
					}
				}
			}
			else if ((target += delta) < -this.maxScroll)
				target = -this.maxScroll;
			else if (target > 0)
				target = 0;
			// The current offset becomes the animation start, so a new move begins from wherever
			// the previous one had reached.
			this.scrollTargets[1] = this.scrollOffset;
			this.scrollTargets[0] = target;
			if (animate)
				this.scrollAnimation = 288;
			else
				this.scrollOffset = target;
		}
	}

	/**
	 * Moves the scroll target by a raw distance, clamped to the range, with the shorter 144
	 * countdown; does nothing when the content fits.
	 */
	private void scrollBy(final int distance)
	{
		if (this.maxScroll > 0)
		{
			int target;
			if ((target = this.scrollTargets[0] + distance) < -this.maxScroll)
				target = -this.maxScroll;
			if (target > 0)
				target = 0;
			this.scrollTargets[1] = this.scrollOffset;
			this.scrollTargets[0] = target;
			this.scrollAnimation = 144;
		}
	}

	/**
	 * Forward lowers the target by one page and backward raises it, clamped to -maxScroll..0;
	 * example: step 176, target -100, maxScroll 200 forward gives -200.
	 */
	private void scrollPage(final boolean forward)
	{
		if (this.maxScroll > 0)
		{
			int target = this.scrollTargets[0];
			if (forward)
			{
				if ((target -= this.scrollStep) < -this.maxScroll)
					target = -this.maxScroll;
			}
			else if ((target += this.scrollStep) > 0)
				target = 0;
			this.scrollTargets[1] = this.scrollOffset;
			this.scrollTargets[0] = target;
			this.scrollAnimation = 288;
		}
	}

	/**
	 * Moves focus to the next or previous selectable item (non-null with 8192), used for
	 * horizontal strips. At either end it wraps to the first or last selectable item only with
	 * flag 128, otherwise leaves the selection alone.
	 */
	private void moveSelection(boolean forward)
	{
		if (forward)
		{
			int i;
			for (i = this.selectedIndex + 1; i < this.items.length && (this.items[i] == null || !this.items[i].hasAllFlags(8192)); i++)
			{
			}
			if (i >= this.items.length || this.items[i] == null)
			{
				if (this.hasAllFlags(128))
				{
					int n;
					for (n = 0; n < this.items.length && (this.items[n] == null || !this.items[n].hasAllFlags(8192)); n++)
					{
					}
					if (n < this.items.length && this.items[n] != null)
						this.selectItem(n, true);
				}
				return;
			}
			this.selectItem(i, true);
		}
		else
		{
			int i;
			for (i = this.selectedIndex - 1; i >= 0 && (this.items[i] == null || !this.items[i].hasAllFlags(8192)); i--)
			{
			}
			if (i >= 0 && this.items[i] != null)
			{
				this.selectItem(i, true);
				return;
			}
			if (this.hasAllFlags(128))
			{
				int n;
				for (n = this.items.length - 1; n >= 0 && (this.items[n] == null || !this.items[n].hasAllFlags(8192)); n--)
				{
				}
				if (n >= 0 && this.items[n] != null)
					this.selectItem(n, true);
			}
		}
	}

	/**
	 * Vertical counterpart of moveSelection that pages through long content. Unless the menu has
	 * flag 8192, a target item a page step or more away is not selected; the list scrolls one page
	 * toward it instead. Past the last selectable item the list first scrolls out its remaining
	 * pages. Only then, with flag 128, does focus wrap to the other end.
	 */
	private void moveSelectionStep(final boolean forward)
	{
		if (forward)
		{
			int i;
			for (i = this.selectedIndex + 1; i < this.items.length && (this.items[i] == null || !this.items[i].hasAllFlags(8192)); i++)
			{
			}
			if (i < this.items.length && this.items[i] != null)
			{
				final int delta = this.computeItemScroll(i);
				// Example: scrollStep 176 and an item needing delta -200 scroll one page instead
				// of jumping.
				if (!this.hasAllFlags(8192) && Math.abs(delta) >= this.scrollStep)
				{
					this.scrollPage(forward);
					return;
				}
				this.selectItem(i, true);
			}
			else
			{
				if (this.scrollTargets[0] > -this.maxScroll)
				{
					this.scrollPage(forward);
					return;
				}
				if (this.hasAllFlags(128))
				{
					int n;
					for (n = 0; n < this.items.length && (this.items[n] == null || !this.items[n].hasAllFlags(8192)); n++)
					{
					}
					if (n < this.items.length && this.items[n] != null)
						this.selectItem(n, true);
				}
			}
		}
		else
		{
			int i;
			for (i = this.selectedIndex - 1; i >= 0 && (this.items[i] == null || !this.items[i].hasAllFlags(8192)); i--)
			{
			}
			if (i >= 0 && this.items[i] != null)
			{
				final int delta = this.computeItemScroll(i);
				if (!this.hasAllFlags(8192) && Math.abs(delta) >= this.scrollStep)
				{
					this.scrollPage(forward);
					return;
				}
				this.selectItem(i, true);
			}
			else
			{
				// Backward mirror: scroll up while the target is below 0 before wrapping to the
				// last item.
				if (this.scrollTargets[0] < 0)
				{
					this.scrollPage(forward);
					return;
				}
				if (this.hasAllFlags(128))
				{
					int n2;
					for (n2 = this.items.length - 1; n2 >= 0 && (this.items[n2] == null || !this.items[n2].hasAllFlags(8192)); n2--)
					{
					}
					if (n2 >= 0 && this.items[n2] != null)
						this.selectItem(n2, true);
				}
			}
		}
	}

	/**
	 * horizontal: total width of the strip including spacing. Otherwise: width of the widest item.
	 */
	private int mainExtent(final boolean horizontal)
	{
		int extent = 0;
		for (int i = 0; i < items.length; i++)
		{
			if (this.items[i] != null)
			{
				final int width = this.items[i].width;
				if (horizontal)
				{
					if (extent != 0)
						extent += this.itemSpacing;
					extent += width;
				}
				else if (width > extent)
					extent = width;
			}
		}
		return extent;
	}

	/**
	 * horizontal: height of the tallest item. Otherwise: total stacked height including spacing.
	 */
	private int crossExtent(final boolean horizontal)
	{
		int extent = 0;
		for (int i = 0; i < items.length; i++)
		{
			if (this.items[i] != null)
			{
				final int height = this.items[i].height;
				if (horizontal)
				{
					if (height > extent)
						extent = height;
				}
				else
				{
					if (extent != 0)
						extent += this.itemSpacing;
					extent += height;
				}
			}
		}
		return extent;
	}

	/**
	 * Advances one frame: lays out again if the screen was redrawn, steps both animations and,
	 * while not closing, handles input. Once closing (flag 2097152) it only waits for the panel
	 * blend to finish, then sets flag 1.
	 */
	public final void update()
	{
		if (this.layoutVersion != Screen.redrawCount)
			this.layout();
		if (this.panelAnimation > 0)
		{
			// From 288 the first step lands on 256, which uses the start value exactly; later
			// values go through Sprite.cubicScale until the blend reaches 0.
			if ((this.panelAnimation -= 32) < 0)
				this.panelAnimation = 0;
			int panelBlend;
			if (this.panelAnimation == 256)
				panelBlend = 256;
			else
				panelBlend = Sprite.cubicScale(this.panelAnimation);
			if (panelBlend == 0)
				this.panelAnimation = 0;
			// Blends from the start (slot 1) toward the target (slot 0) in 8-bit fixed point. With
			// start 100, target 0 and panelBlend = 128, the length is 100 * 128 >> 8 = 50. Once it
			// hits 0 the target value is reached.
			if (this.currentLength != this.panelLengths[0])
				this.currentLength = (this.panelLengths[1] * panelBlend + this.panelLengths[0] * (256 - panelBlend) >> 8);
			if (InputListener.panelY != this.panelOffsets[0])
				InputListener.panelY = (this.panelOffsets[1] * panelBlend + this.panelOffsets[0] * (256 - panelBlend) >> 8);
		}
		if (this.scrollAnimation > 0)
		{
			if ((this.scrollAnimation -= 32) < 0)
				this.scrollAnimation = 0;
			int scrollBlend;
			if (this.scrollAnimation == 256)
				scrollBlend = 256;
			else
				scrollBlend = Sprite.cubicScale(this.scrollAnimation);
			if (scrollBlend == 0)
				this.scrollAnimation = 0;
			// Same fixed-point blend as the panel: start in scrollTargets[1], target in
			// scrollTargets[0].
			if (this.scrollOffset != this.scrollTargets[0])
				this.scrollOffset = (this.scrollTargets[1] * scrollBlend + this.scrollTargets[0] * (256 - scrollBlend) >> 8);
		}
		if (!this.hasAllFlags(2097152))
		{
			// Items see input before the key mapping below, and only while the menu is not
			// closing.
			for (int i = 0; i < items.length; i++)
				if (this.items[i] != null)
					this.items[i].processInput(this);
			// Keys are handled only when this menu is the scene Screen is running.
			if ((this == Screen.currentScene))
			{
				int keys;
				if ((keys = Screen.pollKeys()) != 0)
				{
					// The first matching mask wins. Masks 0x2000300 and 0x400 fire the left and
					// right commands with the selected item or null.
					if ((keys & 0x2000300) != 0x0)
					{
						if (this.leftCommand != -1)
							this.setPendingItem((this.selectedIndex < 0) ? null : this.items[this.selectedIndex], this.leftCommand);
					}
					else if ((keys & 0x400) != 0x0)
					{
						if (this.rightCommand != -1)
							this.setPendingItem((this.selectedIndex < 0) ? null : this.items[this.selectedIndex], this.rightCommand);
					}
					else
					{
						final boolean horizontal = this.hasAllFlags(32768);
						// The next two masks step vertical lists forward and back. The last two
						// move through horizontal strips, or in vertical lists give -12 or -13
						// when flag 8388608 or 16777216 is set.
						if ((keys & 0x10000040) != 0x0)
						{
							if (!horizontal)
								this.moveSelectionStep(true);
						}
						else if ((keys & 0x400002) != 0x0)
						{
							if (!horizontal)
								this.moveSelectionStep(false);
						}
						else if ((keys & 0x4000020) != 0x0)
						{
							if (horizontal)
								this.moveSelection(true);
							else if (this.hasAllFlags(8388608))
								this.setPendingItem((this.selectedIndex < 0) ? null : this.items[this.selectedIndex], -12);
						}
						else if ((keys & 0x1000004) != 0x0)
						{
							if (horizontal)
								this.moveSelection(false);
							else if (this.hasAllFlags(16777216))
								this.setPendingItem((this.selectedIndex < 0) ? null : this.items[this.selectedIndex], -13);
						}
					}
				}
				// A pending Screen.layoutY scrolls vertical lists by that amount; clearing
				// layoutFlag consumes it so it applies once.
				if (Screen.layoutFlag && !this.hasAllFlags(32768))
				{
					if (Screen.layoutFlag && Screen.layoutY != 0)
					{
						Screen.layoutFlag = false;
						this.scrollBy(Screen.layoutY);
					}
				}
				boolean hasBack = false;
				final boolean keepLabels = this.hasAllFlags(524288);
				int leftEvent;
				// The selected item's own events override the menu commands for each soft key;
				// with flag 524288 a -1 leaves the slot's current label.
				if (this.selectedIndex >= 0 && this.items[this.selectedIndex].getFireEvent() != -1)
					leftEvent = this.items[this.selectedIndex].getFireEvent();
				else
					leftEvent = this.leftCommand;
				if (!keepLabels || leftEvent != -1)
					Screen.setSlotItem(0, leftEvent);
				hasBack |= (leftEvent == -23);
				int rightEvent;
				if (this.selectedIndex >= 0 && this.items[this.selectedIndex].getAltEvent() != -1)
					rightEvent = this.items[this.selectedIndex].getAltEvent();
				else
					rightEvent = this.rightCommand;
				if (!keepLabels || rightEvent != -1)
					Screen.setSlotItem(1, rightEvent);
				// When either slot shows -23, mask 0x40000 also produces -23.
				if (hasBack |= (rightEvent == -23))
					if ((keys & 0x40000) != 0x0)
						this.setPendingItem((this.selectedIndex < 0) ? null : this.items[this.selectedIndex], -23);
			}
		}
		else if (this.panelAnimation == 0)
			this.setFlag(1, true);
	}

	/**
	 * Fills the view with Screen.fadeToColor. With showTitle it draws a title frame from
	 * frames[1], chosen from the first three characters of string 0 and the image count (7, 6 or
	 * other). It therefore needs string 0 to have at least three characters.
	 */
	private static void drawBackground(final Graphics graphics)
	{
		graphics.setColor(Screen.fadeToColor);
		graphics.fillRect(0, 0, Screen.viewWidth, Screen.viewHeight);
		if (InputListener.showTitle)
		{
			final String string = LocalizedText.getString(0);
			final int imageCount = InputListener.frames[1].getImageCount();
			int titleFrame = 0;
			final char char1 = string.charAt(0);
			final char char2 = string.charAt(1);
			final char char3 = string.charAt(2);
			if (char1 == 'D' && char2 == 'e' && char3 == 'u')
			{
				if (imageCount == 7)
					titleFrame = 5;
				else if (imageCount == 6)
					titleFrame = 4;
				else
					titleFrame = 3;
			}
			else if (char1 == 'E' && char2 == 's' && char3 == 'p')
			{
				if (imageCount == 7)
					titleFrame = 4;
				else if (imageCount == 6)
					titleFrame = 3;
				else
					titleFrame = 2;
			}
			else if (char1 == 'F' && char2 == 'r' && char3 == 'a')
			{
				if (imageCount == 7)
					titleFrame = 6;
				else if (imageCount == 6)
					titleFrame = 5;
				else
					titleFrame = 4;
			}
			else if (char1 == 'I' && char2 == 't' && char3 == 'a')
			{
				if (imageCount == 7)
					titleFrame = 7;
				else if (imageCount == 6)
					titleFrame = 6;
				else
					titleFrame = 5;
			}
			else if (imageCount == 7)
				titleFrame = 2;
			else
				titleFrame = 1;
			// The title is clipped to start at panelY, so the moving header bar covers it; it is
			// centred horizontally with its bottom at mid-screen.
			Screen.pushClipRect(graphics, 0, InputListener.panelY, Screen.viewWidth, Screen.viewHeight);
			InputListener.frames[1].drawFrame(graphics, Screen.viewWidth - InputListener.frames[1].getFrameWidth(titleFrame) >> 1, (Screen.viewHeight >> 1) - InputListener.frames[1].getFrameHeight(titleFrame), titleFrame, 0);
			Screen.restoreClip(graphics, true);
		}
	}

	public final void paint(final Graphics graphics)
	{
		// Under flag 256 the overlay is drawn here, and paintOverlay then skips the backdrop and
		// its second overlay paint.
		if (InputListener.overlayScreen != null && this.hasAllFlags(256))
			InputListener.overlayScreen.paint(graphics);
	}

	/**
	 * Paint order: backdrop and title, header bar with its strip or header text, the overlay, then
	 * the vertical list with its scrollbar. Without flag 256 the overlay sits between header and
	 * list.
	 */
	public final void paintOverlay(final Graphics graphics)
	{
		final int colorMask = Sprite.getColorMask();
		final int tint = Sprite.getTint();
		final boolean horizontal = this.hasAllFlags(32768);
		final boolean drawBackdrop = InputListener.overlayScreen == null || !this.hasAllFlags(256);
		final int top = this.contentEnd - this.currentLength;
		if (drawBackdrop)
			drawBackground(graphics);
		if (!this.hasAllFlags(4096))
		{
			InputListener.frames[0].drawTiled(graphics, Screen.viewX, InputListener.panelY, 1, 0, 0, 1);
			if (horizontal)
			{
				// A positive offset only occurs after wrapping, so drawing starts one strip
				// earlier to fill the left edge.
				int x = Screen.viewX + this.scrollOffset;
				if (this.scrollOffset > 0)
					x -= this.mainExtent;
				int focusLeft = 0;
				int focusRight = 0;
				final int rowY = (InputListener.frames[0].frameSize[3] - this.crossExtent >> 1) + InputListener.panelY;
				final boolean wraps = this.hasAllFlags(65536);
				// With wrapping the loop restarts at index 0 and ends only at the break once x
				// passes the clip's right edge.
				for (int i = 0; i < items.length || wraps; i++)
				{
					if (i == items.length)
						i = 0;
					if (this.items[i] != null)
					{
						final int width = this.items[i].width;
						// Flag 16384 marks the item whose edges get frame 2 of frames[0], drawn 20
						// pixels outside each edge while inside the view.
						if (this.items[i].hasAllFlags(16384))
						{
							focusLeft = x;
							focusRight = x + width;
						}
						if (x + width > Screen.clipX)
						{
							if (x >= Screen.clipRight)
								break;
							int drawX = x;
							// Items with flag 1024 are drawn from their centre: half their width
							// in the strip, or centerX in the vertical list.
							if (this.items[i].hasAllFlags(1024))
								drawX += this.items[i].width >> 1;
							this.items[i].paintBounded(graphics, drawX, rowY, colorMask, tint);
						}
						x += width + this.itemSpacing;
					}
				}
				if (focusLeft > Screen.viewX)
					InputListener.frames[0].drawTiled(graphics, focusLeft, InputListener.panelY, 2, 0, -20, 1);
				if (focusRight < Screen.viewEndX)
					InputListener.frames[0].drawTiled(graphics, focusRight, InputListener.panelY, 2, 0, 20, 1);
			}
			else if (this.headerTextId != -1)
			{
				final int headerY = (InputListener.frames[0].frameSize[3] - LocalizedText.getTextHeight(this.headerTextId) >> 1) + InputListener.panelY;
				LocalizedText.drawText(graphics, this.headerTextId, Screen.centerX, headerY, true, 0);
			}
		}
		if (drawBackdrop && InputListener.overlayScreen != null)
			InputListener.overlayScreen.paint(graphics);
		if (!horizontal)
		{
			int centerX = Screen.centerX;
			int listWidth = Screen.viewWidth;
			final int leftX = Screen.viewX + 4;
			if (this.maxScroll > 0)
			{
				centerX -= 3;
				listWidth -= 6;
				// Thumb size is proportional to the visible share: length 200 and content 400 give
				// 200 * 200 / 400 - 2 = 98.
				int thumbHeight = this.currentLength * this.currentLength / this.crossExtent - 2;
				if (thumbHeight <= 0)
					thumbHeight = 1;
				final int thumbTravel = this.currentLength - thumbHeight - 2;
				// Offset -100 of maxScroll 200 with travel 200 - 98 - 2 = 100 places the thumb 50
				// pixels down.
				final int thumbOffset = -(this.scrollOffset * thumbTravel) / this.maxScroll;
				graphics.setColor(6186);
				graphics.fillRect(Screen.viewEndX - 6, top, 6, this.currentLength);
				// The thumb colour depends on whether Screen.layoutX is 0.
				graphics.setColor((Screen.layoutX == 0) ? 879526 : 1081800);
				graphics.fillRect(Screen.viewEndX - 5, top + thumbOffset + 1, 4, thumbHeight);
			}
			Screen.pushClipRect(graphics, Screen.viewX, top, listWidth, this.currentLength);
			// Items start 4 pixels below contentTop; the clip rectangle decides which ones are
			// drawn, and drawing stops at the first item below the clip.
			int y = this.scrollOffset + this.contentTop + 4;
			graphics.setColor(colorMask);
			for (int j = 0; j < items.length; j++)
			{
				if (this.items[j] != null)
				{
					final int height = this.items[j].height;
					if (y + height > Screen.clipY)
					{
						if (y >= Screen.clipBottom)
							break;
						final int drawX = this.items[j].hasAllFlags(1024) ? centerX : leftX;
						this.items[j].paintBounded(graphics, drawX, y, colorMask, tint);
					}
					y += height + this.itemSpacing;
				}
			}
			Screen.restoreClip(graphics, true);
		}
	}

	/**
	 * Size is taken from the overlay; without one it is 0.
	 */
	public final int getWidth()
	{
		if (InputListener.overlayScreen != null)
			return InputListener.overlayScreen.getWidth();
		return 0;
	}

	public final int getHeight()
	{
		if (InputListener.overlayScreen != null)
			return InputListener.overlayScreen.getHeight();
		return 0;
	}

	/**
	 * Forwards an event to every item and to the overlay (never to itself). It lays out again when
	 * events 3 or 5 arrive or when this menu or any item lacks flag 4194304. The progress value is
	 * passed to Screen afterwards.
	 */
	public final void onEvent(final int event, final int value, final int progress)
	{
		boolean relayout = !this.hasAllFlags(4194304);
		for (int i = 0; i < items.length; i++)
		{
			if (this.items[i] != null)
			{
				this.items[i].onEvent(event, value, 0);
				relayout |= !this.items[i].hasAllFlags(4194304);
			}
		}
		if (event == 5)
			relayout = true;
		else if (event == 3)
			relayout = true;
		if (InputListener.overlayScreen != null && InputListener.overlayScreen != this)
			InputListener.overlayScreen.onEvent(event, value, 0);
		if (relayout)
			this.layout();
		Screen.advanceProgress(progress);
	}

	/**
	 * Turns a table of text ids into a list where each id is both slot id and text and fires -24.
	 * A negative id leaves an empty gap. Flags 8192 and 128 are added, and the first item is
	 * selected.
	 */
	private void showIdMenu(final int[] ids, final int headerId, final int rightCommand, final int flags)
	{
		final MenuItem[] menuItems = new MenuItem[ids.length];
		for (int i = 0; i < ids.length; ++i)
		{
			if (ids[i] >= 0)
			{
				menuItems[i] = new MenuItem();
				menuItems[i].setStringItem(ids[i], ids[i], 9216);
				menuItems[i].setEvents(-24, -1);
			}
			else
			{
				menuItems[i] = null;
			}
		}
		this.setItems(menuItems, headerId, -1, rightCommand, flags | 0x2000 | 0x80, 0);
		this.selectItem(0, false);
	}

	/**
	 * Starts the flow for ids 4, 20, 36 and 22; any other id does nothing.
	 */
	private static void dispatchCommand(final int id, final Sprite overlay, final int flags)
	{
		if (id == 4)
			showOptions(overlay, flags);
		else if (id == 20)
			showHelp(overlay, flags);
		else if (id == 36)
		{
			System.out.println("show highscore: showScreen()");
			runScoresMenu(flags);
		}
		else if (id == 22)
			showAbout(overlay, flags);
	}

	/**
	 * Lists every ItemTable entry carrying the chosen bit, which is 2 under flag 0x40 and 1
	 * otherwise. The first loop only counts them to size the array.
	 */
	private static void showOptions(final Sprite overlay, final int flags)
	{
		int count = 0;
		final int listBit = ((flags & 0x40) != 0x0) ? 2 : 1;
		for (int i = 0; i < ItemTable.flags.length; ++i)
			if ((ItemTable.flags[i] & listBit) != 0x0)
				++count;
		int next = 0;
		final MenuItem[] menuItems = new MenuItem[count];
		for (int j = 0; j < ItemTable.specs.length; ++j)
		{
			if ((ItemTable.flags[j] & listBit) != 0x0)
			{
				menuItems[next] = new MenuItem();
				// Entries without a spec, or whose spec starts with -101, become plain text items
				// firing -24; others load their own item type.
				if (ItemTable.specs[j] == null || ItemTable.specs[j][0] == -101)
				{
					menuItems[next].setStringItem(j, ItemTable.keys[j], 9216);
					menuItems[next].setEvents(-24, -1);
				}
				else
				{
					menuItems[next].loadItem(j, 9216);
				}
				++next;
			}
		}
		final InputListener inputListener = new InputListener();
		inputListener.setItems(menuItems, 4, -1, -23, flags | 0x2000 | 0x80 | 0x100000, 4);
		InputListener.overlayScreen = overlay;
		int result = -1;
		int selectedIndex = 0;
		// Each pass reselects the last position. Handled -24 results are reset to -1 so the list
		// reopens; any other result, such as the -23 back command, ends the loop.
		while (result == -1)
		{
			InputListener.inGameLoop = true;
			InputListener.backEnabled = true;
			inputListener.selectItem(selectedIndex, false);
			result = inputListener.runSelection(true, 0);
			selectedIndex = inputListener.selectedIndex;
			if (result == -24)
			{
				// The list closes before a sub-dialog and runSelection animates it back in on the
				// next pass.
				inputListener.close(true);
				final MenuItem pendingItem = inputListener.pendingItem;
				if (pendingItem.slotId == 4)
				{
					final int answer = runCustomMenu(65550, InputListener.noYesIds, inputListener, flags);
					// Only answer 18 from the second-choice position of noYesIds reinitializes the
					// table, then lays the list out again with the new values.
					if (answer == 18)
					{
						Screen.runTransition(false);
						ItemTable.initialize(Screen.resetProgress());
						inputListener.layout();
						Screen.endProgress(true);
						Screen.resetTransition();
					}
				}
				else if (pendingItem.slotId == 3)
				{
					final int language = pickLanguage(null, 0);
					if (language >= 0)
					{
						Screen.runTransition(false);
						try
						{
							LocalizedText.loadLocale(language, Screen.resetProgress());
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							// A locale load failure is rethrown unchecked, so this flow cannot
							// continue with a half-loaded locale.
							throw new RuntimeException(ex.getMessage());
						}
						// The picked locale is stored as ItemTable value 3, which pickLanguage
						// reads as the current choice.
						ItemTable.setValue(3, language, 0, true, true);
						inputListener.layout();
						Screen.endProgress(true);
						Screen.resetTransition();
					}
				}
				result = -1;
			}
		}
		inputListener.close(true);
	}

	/**
	 * Read-only page built from fixed texts and the version property. Without flag 8192 nothing is
	 * selectable, so only the back command closes it.
	 */
	private static void showAbout(final Sprite overlayScreen, final int flags)
	{
		final MenuItem[] items = new MenuItem[4];
		items[0] = new MenuItem();
		items[0].setStringItem(0, 23, 131072);
		final String version = Screen.midlet.getAppProperty("MIDlet-Version");
		if (version != null)
		{
			final LocalizedText localizedText = new LocalizedText();
			// Capacity covers stored text 24, the version and one separator; the version is
			// written one position past the copied text's cursor.
			localizedText.ensureCapacity(LocalizedText.getStoredLength(24) + version.length() + 1);
			localizedText.copyEntry(24, 0, false);
			localizedText.writeString(version, LocalizedText.cursor + 1, false);
			items[1] = new MenuItem();
			items[1].setCustomContent(0, localizedText, 131072);
		}
		else
			items[1] = null;
		items[2] = new MenuItem();
		items[2].setStringItem(0, 65561, 131072);
		final InputListener inputListener = new InputListener();
		InputListener.overlayScreen = overlayScreen;
		inputListener.setItems(items, 22, -1, -23, flags, 2);
		inputListener.runSelection(true, 0);
		inputListener.close(true);
	}

	/**
	 * Read-only page of text blocks, each padded by one line height, closed with the -23 soft key.
	 */
	private static void showHelp(final Sprite overlayScreen, final int flags)
	{
		InputListener.backEnabled = false;
		InputListener.inGameLoop = false;
		final MenuItem[] items = new MenuItem[12];
		items[0] = new MenuItem();
		items[0].setStringItem(0, 65603, 131072);
		items[0].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		items[1] = new MenuItem();
		items[1].setStringItem(0, 65604, 131072);
		items[1].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		items[2] = new MenuItem();
		items[2].setStringItem(0, 65605, 131072);
		items[2].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		items[3] = new MenuItem();
		items[3].setStringItem(0, 65606, 131072);
		items[3].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		items[4] = new MenuItem();
		items[4].setStringItem(0, 65607, 131072);
		items[4].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		items[5] = new MenuItem();
		items[5].setStringItem(0, 65608, 131072);
		items[5].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		items[6] = new MenuItem();
		items[6].setStringItem(0, 65610, 131072);
		items[6].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		items[7] = new MenuItem();
		items[7].setStringItem(0, 65609, 131072);
		items[7].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		items[8] = new MenuItem();
		items[8].setStringItem(0, 65613, 131072);
		items[8].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		items[9] = new MenuItem();
		items[9].setStringItem(0, 65612, 131072);
		items[9].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		items[10] = new MenuItem();
		items[10].setStringItem(0, 65611, 131072);
		items[10].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		final InputListener inputListener = new InputListener();
		InputListener.overlayScreen = overlayScreen;
		inputListener.setItems(items, 20, -1, -23, flags, 2);
		inputListener.runSelection(true, 0);
		inputListener.close(true);
	}

	/**
	 * Shows the text blocks for the current WhackAMoleGame.gameMode and repeats until runSelection
	 * returns a non-zero result. The left soft key gives -24 and the right one -23, which the
	 * caller reads as confirm or back.
	 */
	private static int showInstructions(final int flags)
	{
		boolean done = false;
		InputListener.backEnabled = false;
		InputListener.inGameLoop = false;
		MenuItem[] items = null;
		if (WhackAMoleGame.gameMode == 0)
		{
			items = new MenuItem[13];
			items[0] = new MenuItem();
			items[0].setStringItem(0, 65603, 131072);
			items[0].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[1] = new MenuItem();
			items[1].setStringItem(0, 65604, 131072);
			items[1].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[2] = new MenuItem();
			items[2].setStringItem(0, 65605, 131072);
			items[2].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[3] = new MenuItem();
			items[3].setStringItem(0, 65606, 131072);
			items[3].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[4] = new MenuItem();
			items[4].setStringItem(0, 65607, 131072);
			items[4].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[5] = new MenuItem();
			items[5].setStringItem(0, 65608, 131072);
			items[5].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[6] = new MenuItem();
			items[6].setStringItem(0, 65609, 131072);
			items[6].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		}
		else if (WhackAMoleGame.gameMode == 1)
		{
			items = new MenuItem[13];
			items[0] = new MenuItem();
			items[0].setStringItem(0, 65603, 131072);
			items[0].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[1] = new MenuItem();
			items[1].setStringItem(0, 65604, 131072);
			items[1].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[2] = new MenuItem();
			items[2].setStringItem(0, 65605, 131072);
			items[2].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[3] = new MenuItem();
			items[3].setStringItem(0, 65606, 131072);
			items[3].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[4] = new MenuItem();
			items[4].setStringItem(0, 65607, 131072);
			items[4].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[5] = new MenuItem();
			items[5].setStringItem(0, 65608, 131072);
			items[5].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[6] = new MenuItem();
			items[6].setStringItem(0, 65613, 131072);
			items[6].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		}
		else if (WhackAMoleGame.gameMode == 2)
		{
			items = new MenuItem[3];
			items[0] = new MenuItem();
			items[0].setStringItem(0, 65603, 131072);
			items[0].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[1] = new MenuItem();
			items[1].setStringItem(0, 65612, 131072);
			items[1].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		}
		else if (WhackAMoleGame.gameMode == 3)
		{
			items = new MenuItem[4];
			items[0] = new MenuItem();
			items[0].setStringItem(0, 65603, 131072);
			items[0].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[1] = new MenuItem();
			items[1].setStringItem(0, 65611, 131072);
			items[1].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		}
		final InputListener inputListener = new InputListener();
		inputListener.setItems(items, 78, -24, -23, flags, 2);
		int result;
		do
		{
			if ((result = inputListener.runSelection(true, 0)) != 0)
				done = true;
		}
		while (!done);
		return result;
	}

	/**
	 * Preselects the stored difficulty. On -24 it stores the new index and shows the instructions,
	 * returning -24 when they are confirmed; any other answer becomes 0 and reopens this menu. The
	 * -23 back command returns directly.
	 */
	private static int runDifficultyMenu(final int flags)
	{
		final InputListener inputListener = new InputListener();
		inputListener.showIdMenu(InputListener.difficultyIds, 79, -23, flags);
		int result;
		do
		{
			InputListener.backEnabled = true;
			InputListener.inGameLoop = false;
			inputListener.selectItem(WhackAMoleGame.difficulty, false);
			if ((result = inputListener.runSelection(true, 0)) == -24)
			{
				WhackAMoleGame.difficulty = inputListener.selectedIndex;
				if ((result = showInstructions(flags)) != -24)
					result = 0;
			}
		}
		while (result == 0);
		return result;
	}

	private static int runScoresMenu(final int flags)
	{
		InputListener.backEnabled = true;
		InputListener.inGameLoop = false;
		final InputListener inputListener = new InputListener();
		// The right soft key gives -23, the only result that ends the loop.
		inputListener.showIdMenu(InputListener.scoreIds, 81, -23, flags);
		int result;
		do
		{
			inputListener.selectItem(WhackAMoleGame.frameIndex, false);
			if ((result = inputListener.runSelection(true, 0)) == -24)
			{
				WhackAMoleGame.showScoreboard(InputListener.overlayScreen, flags, inputListener.selectedIndex);
				// Back from the table shows the mode list again.
				result = 0;
			}
		}
		while (result == 0);
		return result;
	}

	/**
	 * Shows a prompt with choices and returns the chosen id. The left soft key gives -24 and there
	 * is no right command.
	 */
	public static int runCustomMenu(final int promptId, final int[] choiceIds, final Sprite overlay, final int flags)
	{
		InputListener.inGameLoop = false;
		InputListener.backEnabled = true;
		final MenuItem[] items = new MenuItem[choiceIds.length + 1];
		// Item 0 is the prompt and cannot be selected (1024 only). 9216 makes the choices
		// selectable and centred. Selection starts on the first choice, so the returned slotId is
		// always one of the given ids, provided choiceIds is not empty.
		items[0] = new MenuItem(0, 4, 0, 0);
		items[0].setStringItem(0, promptId, 1024);
		for (int i = 0; i < choiceIds.length; ++i)
		{
			items[i + 1] = new MenuItem();
			items[i + 1].setStringItem(choiceIds[i], choiceIds[i], 9216);
		}
		final InputListener inputListener = new InputListener();
		InputListener.overlayScreen = overlay;
		inputListener.setItems(items, -1, -24, -1, flags | 0x2000 | 0x80, 0);
		inputListener.selectItem(1, false);
		inputListener.runSelection(true, 0);
		inputListener.close(true);
		return inputListener.getSelectedItem().slotId;
	}

	/**
	 * Offers every locale, starting on stored value 3 (clamped to 0). Back (-23) is only offered
	 * when the stored value equals the active locale. Returns the new index, or -1 when the choice
	 * is unchanged or cancelled.
	 */
	public static int pickLanguage(final Sprite overlay, final int flags)
	{
		InputListener.inGameLoop = false;
		backEnabled = true;
		final int locale = LocalizedText.getLocale();
		int value = ItemTable.getValueAt(3);
		if (value < 0)
			value = 0;
		final MenuItem[] menuItems = new MenuItem[LocalizedText.localeCount];
		for (int i = 0; i < LocalizedText.localeCount; ++i)
		{
			menuItems[i] = new MenuItem();
			menuItems[i].setCustomContent(i, LocalizedText.localeEntries[i], 9216);
		}
		final InputListener inputListener = new InputListener();
		inputListener.setItems(menuItems, -1, -24, (value != locale) ? -1 : -23, flags | 0x2000 | 0x80 | 0x100000, 2);
		InputListener.overlayScreen = overlay;
		inputListener.selectItem(value, false);
		int selectedIndex;
		if (inputListener.runSelection(true, 0) == -24)
			selectedIndex = inputListener.selectedIndex;
		else
			selectedIndex = value;
		inputListener.close(true);
		if (selectedIndex != locale)
			return selectedIndex;
		return -1;
	}

	/**
	 * Plays sound 655371, registered by loadMenu.
	 */
	private static void startMenuMusic()
	{
		Sound.setMusic(655371, 256);
	}

	private static void stopMenuMusic()
	{
		Sound.setMusic(-1, 256);
	}

	/**
	 * Runs the main menu until a choice leaves it, loading frames first when needed. The loop
	 * repeats while result is -24. Choice 27 leads through the mode and difficulty menus; when
	 * they return -24 the loop ends and 27 is returned. Choice 3 or the right soft key (-22) asks
	 * for confirmation, and answer 18 ends the loop returning 3. Choice 46 ends it if
	 * openMoreGames succeeds. Other choices run their flow and come back here.
	 */
	public static int runMainMenu() throws IOException
	{
		if (!hasFrames())
		{
			loadMenu(Screen.resetProgress());
			Screen.endProgress(true);
		}
		Screen.currentScene = null;
		final InputListener inputListener = new InputListener();
		startMenuMusic();
		boolean rebuild = true;
		int selectedId;
		int result;
		do
		{
			InputListener.showTitle = true;
			InputListener.backEnabled = false;
			InputListener.inGameLoop = false;
			// Reset each pass, so leaving through the -22 soft key also returns 3.
			selectedId = 3;
			if (rebuild)
			{
				// A horizontal (0x8000), wrapping (0x10000) and centred (0x100000) strip with -22
				// on the right soft key.
				int flags = 0;
				flags |= 0x100000;
				flags |= 0x8000;
				flags |= 0x10000;
				inputListener.showIdMenu(InputListener.mainMenuIds, -1, -22, flags);
				rebuild = false;
			}
			inputListener.selectItem(InputListener.savedSelection, false);
			result = inputListener.runSelection(true, 0);
			inputListener.close(true);
			// Stored before the result is handled so the next pass reopens on the same entry.
			InputListener.savedSelection = inputListener.selectedIndex;
			if (result == -24)
			{
				InputListener.showTitle = false;
				selectedId = inputListener.getSelectedItem().slotId;
				if (selectedId == 27)
				{
					InputListener.backEnabled = true;
					InputListener.inGameLoop = false;
					final InputListener inputListener2 = new InputListener();
					inputListener2.showIdMenu(InputListener.modeIds, 28, -23, 0);
					int subResult;
					do
					{
						inputListener2.selectItem(WhackAMoleGame.gameMode, false);
						if ((subResult = inputListener2.runSelection(true, 0)) == -24)
						{
							WhackAMoleGame.gameMode = inputListener2.selectedIndex;
							if ((subResult = runDifficultyMenu(0)) != -24)
								subResult = 0;
						}
					}
					while (subResult == 0);
					// A -23 back from the mode menu leaves result at -24, which returns to the
					// main menu.
					if (subResult == -24)
						result = -1;
				}
				else if (selectedId == 3)
					result = -22;
				else if (selectedId == 46)
				{
					if (openMoreGames())
						result = -1;
				}
				else
				{
					dispatchCommand(selectedId, null, 0);
					if (selectedId == 4)
						rebuild = true;
				}
			}
			if (result == -22)
			{
				InputListener.showTitle = false;
				stopMenuMusic();
				// Music stops before the confirmation. Any answer other than 18 restarts it and
				// keeps the loop going.
				if (runCustomMenu(16, InputListener.noYesIds, null, 4096) != 18)
				{
					result = -24;
					startMenuMusic();
				}
			}
		}
		while (result == -24);
		stopMenuMusic();
		return selectedId;
	}

	/**
	 * Opens the URL from the GetMoreGamesLink property. A missing property, a refused open or any
	 * Throwable gives false.
	 */
	private static boolean openMoreGames()
	{
		try
		{
			final String appProperty = Screen.midlet.getAppProperty("GetMoreGamesLink");
			if (appProperty == null || !Screen.platformOpen(appProperty))
				return false;
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	static
	{
		inGameLoop = false;
		frames = null;
		// Id tables used to build menus; the -1 in mainMenuIds leaves an empty gap, which
		// showIdMenu turns into a null item.
		mainMenuIds = new int[] { 27, 20, 4, 36, 22, -1, 3 };
		gameMenuItems = new int[] { 13, 4, 12 };
		retryIds = new int[] { 13, 12 };
		pauseOptionIds = new int[] { 5, 7 };
		difficultyIds = new int[] { 33, 34, 35 };
		modeIds = new int[] { 47, 48, 49, 50 };
		scoreIds = new int[] { 47, 48, 49, 50 };
		yesNoIds = new int[] { 18, 19 };
		onOffIds = new int[] { 10, 11 };
		noYesIds = new int[] { 19, 18 };
		savedSelection = 0;
	}
}
