import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The InputListener class implements operations for menu.
 */
public final class InputListener extends Sprite
{
	/**
	 * Indexes panelLengths/panelOffsets: 0 animation target, 1 animation start, 2 shown, 3 hidden.
	 */
	public int panelIndex;
	public int layoutVersion;
	public int contentEnd;
	public int currentLength;
	public int scrollOffset;
	public int contentLeft;
	public static int viewY;
	public int[] panelLengths;
	public int[] panelOffsets;
	public int[] scrollTargets;
	/**
	 * Counts down from 288 in steps of 32 per update while the panel slides.
	 */
	private int scrollAnimation;
	private int targetAnimation;
	private int itemSpacing;
	private int mainExtent;
	private int crossExtent;
	private int maxScroll;
	private int selectedIndex;
	private int scrollStep;
	public MenuItem[] items;
	private int headerTextId;
	private int leftCommand;
	private int rightCommand;
	private MenuItem pendingItem;
	private int result;
	public static Sprite overlayScreen;
	private static boolean showTitle;
	public static boolean backEnabled;
	public static boolean inGameLoop;
	private static SpriteResource[] frames;
	public static final int[] mainMenuIds;
	public static final int[] gameMenuItems;
	public static final int[] retryIds;
	public static final int[] extraIds;
	private static final int[] helpIds;
	private static final int[] settingsIds;
	private static final int[] scoreIds;
	public static final int[] languageIds;
	public static final int[] optionIds;
	public static final int[] reverseConfirmIds;
	private static int savedSelection;

	public InputListener()
	{
		this.panelIndex = 2;
		this.layoutVersion = 0;
		this.scrollAnimation = 0;
		this.targetAnimation = 0;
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
	 * frames[0] must be loaded before setItems lays out a menu without flag 4096, because layout
	 * reads its height.
	 */
	public static void loadMenu(final int baseDegrees) throws IOException
	{
		final ItemTable table = ItemTable.load("/menu", null, false, baseDegrees);
		InputListener.frames = new SpriteResource[5];
		table.copyInto(5, 0, InputListener.frames);
		Sound.loadSound(655371, table, 0);
		System.gc();
	}

	public static void unloadMenu()
	{
		InputListener.frames = null;
		Sound.unloadSound(655371, true);
		System.gc();
	}

	/**
	 * n3 replaces all previous flags. The selection is reset to none and layout runs at once.
	 */
	public final void setItems(final MenuItem[] items, final int headerId, final int n, final int n2, final int n3, final int itemSpacing)
	{
		this.clearFlags();
		this.setFlag(n3, true);
		this.items = items;
		this.headerTextId = headerId;
		this.leftCommand = n;
		this.rightCommand = n2;
		this.itemSpacing = itemSpacing;
		this.selectedIndex = -1;
		this.panelIndex = 2;
		this.layout();
	}

	private static int getContentWidth()
	{
		return Screen.viewWidth - 14;
	}

	private void layout()
	{
		// Remembers which screen redraw count this layout belongs to. runModal, runSelection and
		// update lay out again lazily when it changes.
		this.layoutVersion = Screen.redrawCount;
		Screen.loadSlotHeight();
		short topInset = 0;
		int bottomInset = 0;
		// Flag 4096 drops the header frame and the soft-key bar, giving the list the whole view
		// height. paintOverlay skips the header under the same flag.
		if (!this.hasAllFlags(4096))
		{
			topInset = InputListener.frames[0].frameSize[3];
			bottomInset = Screen.slotHeight;
		}
		final int n2 = Screen.viewHeight - topInset - bottomInset;
		if (this.hasAllFlags(32768))
		{
			for (int i = 0; i < items.length; i++)
				if (this.items[i] != null)
					this.items[i].layout(Screen.viewWidth);
			this.mainExtent = this.mainExtent(true);
			this.crossExtent = this.crossExtent(true);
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
			// Vertical content scrolls only by what exceeds the space between header and soft-key
			// bar. Flag 262144 disables scrolling entirely.
			this.maxScroll = this.crossExtent - n2;
			if (this.maxScroll <= 0 || this.hasAllFlags(262144))
				this.maxScroll = 0;
			this.contentLeft = Screen.viewY + topInset;
			// Content that fits is centred vertically. With 200 px available and 120 px of
			// content, it starts 40 px lower.
			if (this.maxScroll == 0)
				this.contentLeft += n2 - this.crossExtent >> 1;
			// One page is the visible height less the 8 px padding and one line of font 0, so a
			// line stays in view after paging.
			this.scrollStep = n2 - 8 - LocalizedText.lineHeights[0];
		}
		this.contentEnd = Screen.viewY + topInset + n2;
		this.scrollOffset = 0;
		final int[] panelLengths = this.panelLengths;
		final int[] panelLengths2 = this.panelLengths;
		this.panelLengths[0] = n2;
		// Slots 0 and 2 both get the full height. 2 is the shown state, and 0 is also the
		// animation target, so a pending blend ends at the new size.
		panelLengths2[2] = (panelLengths[2] = n2);
		this.panelLengths[3] = 0;
		// Panel 3 is the hidden state: zero length at the bottom edge, so moving toward it
		// collapses the menu downward.
		this.panelOffsets[2] = (this.panelOffsets[0] = Screen.viewY);
		this.panelOffsets[3] = Screen.viewEndY;
		this.scrollTargets[0] = this.scrollOffset;
		this.scrollAnimation = 0;
		this.targetAnimation = 0;
		// Re-applies the current panel and re-scrolls to the selection with the fresh sizes,
		// without animation.
		this.selectPanel(this.panelIndex);
		this.scrollToItem(this.selectedIndex, false);
		// Marks the layout current. onEvent lays out again whenever this flag is missing here or
		// on any item.
		this.setFlag(4194304, true);
	}

	/**
	 * Jumps straight to a panel with no animation.
	 */
	private void selectPanel(final int panelIndex)
	{
		this.currentLength = this.panelLengths[panelIndex];
		InputListener.viewY = this.panelOffsets[panelIndex];
		this.scrollAnimation = 0;
		this.panelIndex = panelIndex;
	}

	/**
	 * Slot 1 takes the current length and offset as the start and slot 0 the chosen panel as the
	 * target. update() blends between them from 288 down to 0.
	 */
	private void transitionToPanel(final int n)
	{
		this.panelLengths[1] = this.currentLength;
		this.panelLengths[0] = this.panelLengths[n];
		this.panelOffsets[1] = InputListener.viewY;
		this.panelOffsets[0] = this.panelOffsets[n];
		this.scrollAnimation = 288;
		this.panelIndex = n;
	}

	private void applyCommands(final boolean b)
	{
		// With flag 524288, a soft key whose command is -1 keeps whatever label it already had
		// instead of being cleared.
		final boolean b2 = this.hasAllFlags(524288);
		if (!b2 || this.leftCommand != -1)
			Screen.setSlotItem(0, -1);
		if (!b2 || this.rightCommand != -1)
			Screen.setSlotItem(1, -1);
		// 2228224 is 131072 | 2097152. The closing slide runs only if neither is set, and scene 40
		// is run to play it out.
		if (!this.hasAnyFlag(2228224))
		{
			this.transitionToPanel(3);
			this.setFlag(2097152, true);
			if (b)
				Screen.runScene(this, 40, 1, 0);
		}
		if (b && this.result != -1)
			Screen.clearPressedKeys();
	}

	public final void enterSubScreen(final int n, final boolean b, final boolean b2)
	{
		final boolean b3 = this.hasAllFlags(524288);
		if (b2 && (!b3 || this.leftCommand != -1))
			Screen.setSlotItem(0, -1);
		if (b2 && (!b3 || this.rightCommand != -1))
			Screen.setSlotItem(1, -1);
		// Closes with an animation only for menus with 262144 that are not already closing. Scene
		// n plays it with the overlay held under flag 64.
		if (!this.hasAllFlags(2097152) && this.hasAllFlags(262144))
		{
			this.transitionToPanel(3);
			this.setFlag(2097152, true);
			if (b)
				this.showOverlay(n);
		}
		if (b && this.result != -1)
			Screen.clearPressedKeys();
	}

	private void showOverlay(final int n)
	{
		// Sets flag 64 on the overlay for the duration of the scene and clears it only if it was
		// set here, so an existing 64 survives.
		final boolean b = InputListener.overlayScreen != null && !InputListener.overlayScreen.hasAllFlags(64);
		if (b)
			InputListener.overlayScreen.setFlag(64, true);
		Screen.runScene(this, n, 1, 0);
		if (b)
			InputListener.overlayScreen.setFlag(64, false);
	}

	public final int runModal(final int n, final boolean b)
	{
		this.result = -1;
		if (this.layoutVersion != Screen.redrawCount)
			this.layout();
		this.setFlag(2097152, false);
		// Only menus with 131072 slide open; others appear at once at the shown size.
		if (this.hasAllFlags(131072))
			this.transitionToPanel(2);
		else
			this.selectPanel(2);
		if (b)
		{
			Screen.clearPressedKeys();
			this.showOverlay(n);
		}
		return this.result;
	}

	private int runSelection(final boolean b, final int n)
	{
		this.result = -1;
		if (this.layoutVersion != Screen.redrawCount)
			this.layout();
		this.setFlag(2097152, false);
		this.transitionToPanel(2);
		if (b)
		{
			Screen.clearPressedKeys();
			Screen.runScene(this, 40, 1, n);
		}
		return this.result;
	}

	public final void setPendingItem(final MenuItem pendingItem, final int result)
	{
		this.pendingItem = pendingItem;
		this.result = result;
		this.setFlag(1, true);
	}

	private MenuItem getSelectedItem()
	{
		if (this.selectedIndex >= 0)
			return this.items[this.selectedIndex];
		return null;
	}

	/**
	 * The current item is unfocused first, so it loses focus even when n cannot take the
	 * selection. n must be below items.length.
	 */
	private void selectItem(final int n, final boolean b)
	{
		if (this.selectedIndex >= 0)
			this.items[this.selectedIndex].setFocused(false);
		if (n >= 0 && this.items[n] != null)
		{
			// a non-selectable item leaves the current selection index untouched
			if (this.items[n].hasAllFlags(8192))
			{
				this.items[n].setFocused(true);
				this.selectedIndex = n;
				this.scrollToItem(n, b);
			}
		}
		else
			this.selectedIndex = -1;
	}

	/**
	 * Sums widths (b true) or heights of the non-null items before n, with one spacing only
	 * between neighbours. Heights 20 and 30 with spacing 4 give 54. The gap after the last counted
	 * item is not included.
	 */
	private int measureItems(final int n, final boolean b)
	{
		int n2 = 0;
		for (int i = 0; i < n; i++)
		{
			if (this.items[i] != null)
			{
				if (n2 != 0)
					n2 += this.itemSpacing;
				n2 += (b ? this.items[i].width : this.items[i].height);
			}
		}
		return n2;
	}

	private int computeItemScroll(final int n)
	{
		int n2 = 0;
		if (this.items[n] != null)
		{
			final boolean b = this.hasAllFlags(32768);
			final int n3 = b ? Screen.viewWidth : (this.panelLengths[2] - 8);
			final int n4 = b ? this.items[n].width : this.items[n].height;
			final int measureItems = this.measureItems(n, b);
			// Leading edge of the item relative to the viewport, measured from the current scroll
			// target rather than the animated offset.
			final int n5 = this.scrollTargets[0] + measureItems;
			// Returns the change to scrollTargets[0] that brings item n into view, or 0 if it is
			// already visible. Centred mode always centres it. Otherwise an item past the far edge
			// is pulled back by its overshoot, and one above the top or larger than the viewport
			// is aligned to the leading edge.
			if (this.hasAllFlags(1048576))
			{
				// Example: viewport 100, item 20, spacing 4, n > 0 gives (80 >> 1) - 4 = 36 as the
				// wanted start.
				final int n6 = (n3 - n4 >> 1) - ((n == 0) ? 0 : this.itemSpacing);
				n2 = n6 - n5;
			}
			else if (n5 >= 0 && n4 <= n3)
			{
				if (n5 > n3 - n4)
					n2 = n3 - n4 - n5;
			}
			else
				n2 = -n5;
		}
		return n2;
	}

	private void scrollToItem(final int n, final boolean b)
	{
		if (n >= 0)
		{
			final int computeItemScroll = this.computeItemScroll(n);
			int n2 = this.scrollTargets[0];
			// A wrapping vertical menu (65536 without 32768) leaves the target where it is. A
			// non-wrapping menu clamps to [-maxScroll, 0].
			if (this.hasAllFlags(65536))
			{
				if (this.hasAllFlags(32768))
				{
					// On a wrapping strip the item can be reached either way round. The
					// alternative delta is one full strip length the other way, and the smaller
					// magnitude wins. With mainExtent 300 and a delta of -250, the alternative is
					// +50 and is used.
					final int n3 = (computeItemScroll < 0) ? (computeItemScroll + this.mainExtent) : (computeItemScroll - this.mainExtent);
					if (Math.abs(computeItemScroll) < Math.abs(n3))
						n2 += computeItemScroll;
					else
						n2 += n3;
					// Keeps the target within [-mainExtent, 0]. scrollOffset is shifted by the
					// same strip length so the glide from scrollTargets[1] stays visually
					// continuous. Example: a target of 20 becomes -280 and the offset drops by
					// 300.
					if (n2 < -this.mainExtent)
					{
						n2 += this.mainExtent;
						this.scrollOffset += this.mainExtent;
					}
					else if (n2 > 0)
					{
						n2 -= this.mainExtent;
						this.scrollOffset -= this.mainExtent;
					}
				}
			}
			else if ((n2 += computeItemScroll) < -this.maxScroll)
				n2 = -this.maxScroll;
			else if (n2 > 0)
				n2 = 0;
			this.scrollTargets[1] = this.scrollOffset;
			this.scrollTargets[0] = n2;
			if (b)
				this.targetAnimation = 288;
			else
				this.scrollOffset = n2;
		}
	}

	private void scrollBy(final int n)
	{
		if (this.maxScroll > 0)
		{
			int n2;
			if ((n2 = this.scrollTargets[0] + n) < -this.maxScroll)
				n2 = -this.maxScroll;
			if (n2 > 0)
				n2 = 0;
			this.scrollTargets[1] = this.scrollOffset;
			this.scrollTargets[0] = n2;
			// 144 gives a shorter glide than the 288 used for paging and item scrolls, and its
			// first frame already goes through cubicScale.
			this.targetAnimation = 144;
		}
	}

	private void scrollPage(final boolean b)
	{
		if (this.maxScroll > 0)
		{
			int n = this.scrollTargets[0];
			if (b)
			{
				if ((n -= this.scrollStep) < -this.maxScroll)
					n = -this.maxScroll;
			}
			else if ((n += this.scrollStep) > 0)
				n = 0;
			this.scrollTargets[1] = this.scrollOffset;
			this.scrollTargets[0] = n;
			this.targetAnimation = 288;
		}
	}

	/**
	 * Item-by-item movement for horizontal strips. Flag 128 wraps to the first or last selectable
	 * item; without it the selection stays put.
	 */
	private void moveSelection(boolean b)
	{
		if (b)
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
	 * Vertical movement that mixes paging with selection; see the checks below.
	 */
	private void moveSelectionStep(final boolean b)
	{
		if (b)
		{
			int i;
			for (i = this.selectedIndex + 1; i < this.items.length && (this.items[i] == null || !this.items[i].hasAllFlags(8192)); i++)
			{
			}
			if (i < this.items.length && this.items[i] != null)
			{
				final int computeItemScroll = this.computeItemScroll(i);
				// Unless the menu has flag 8192, an item more than a page away is approached by
				// paging, so long text in between can be read.
				if (!this.hasAllFlags(8192) && Math.abs(computeItemScroll) >= this.scrollStep)
				{
					this.scrollPage(b);
					return;
				}
				this.selectItem(i, true);
			}
			else
			{
				// At the last selectable item, paging continues to the bottom before wrapping with
				// flag 128.
				if (this.scrollTargets[0] > -this.maxScroll)
				{
					this.scrollPage(b);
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
				final int computeItemScroll2 = this.computeItemScroll(i);
				if (!this.hasAllFlags(8192) && Math.abs(computeItemScroll2) >= this.scrollStep)
				{
					this.scrollPage(b);
					return;
				}
				this.selectItem(i, true);
			}
			else
			{
				// Same at the top: page up until the offset reaches 0 before wrapping.
				if (this.scrollTargets[0] < 0)
				{
					this.scrollPage(b);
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
	 * b true: total width of the strip including spacing. b false: width of the widest item.
	 */
	private int mainExtent(final boolean b)
	{
		int n2 = 0;
		final int n = 0;
		for (int i = 0; i < items.length; i++)
		{
			if (this.items[i] != null)
			{
				final int n3 = this.items[i].width;
				if (b)
				{
					if (n2 != 0)
						n2 += this.itemSpacing;
					n2 += n3;
				}
				else if (n3 > n2)
					n2 = n3;
			}
		}
		return n2;
	}

	/**
	 * b true: height of the tallest item. b false: total stacked height including spacing.
	 */
	private int crossExtent(final boolean b)
	{
		int n2 = 0;
		for (int i = 0; i < items.length; i++)
		{
			if (this.items[i] != null)
			{
				final int n3 = this.items[i].height;
				if (b)
				{
					if (n3 > n2)
						n2 = n3;
				}
				else
				{
					if (n2 != 0)
						n2 += this.itemSpacing;
					n2 += n3;
				}
			}
		}
		return n2;
	}

	public final void update()
	{
		if (this.layoutVersion != Screen.redrawCount)
			this.layout();
		if (this.scrollAnimation > 0)
		{
			if ((this.scrollAnimation -= 32) < 0)
				this.scrollAnimation = 0;
			int n;
			// 288 minus the first 32-step lands exactly on 256, so the first frame shows the start
			// value unchanged without calling cubicScale. A run from 288 reaches 0 after nine
			// updates.
			if (this.scrollAnimation == 256)
				n = 256;
			else
				n = Sprite.cubicScale(this.scrollAnimation);
			if (n == 0)
				this.scrollAnimation = 0;
			// Blends from the start (slot 1) toward the target (slot 0) in 8-bit fixed point. With
			// start 100, target 0 and n = 128, the length is 100 * 128 >> 8 = 50. Once n hits 0
			// the target value is reached.
			if (this.currentLength != this.panelLengths[0])
				this.currentLength = (this.panelLengths[1] * n + this.panelLengths[0] * (256 - n) >> 8);
			if (InputListener.viewY != this.panelOffsets[0])
				InputListener.viewY = (this.panelOffsets[1] * n + this.panelOffsets[0] * (256 - n) >> 8);
		}
		if (this.targetAnimation > 0)
		{
			if ((this.targetAnimation -= 32) < 0)
				this.targetAnimation = 0;
			int n2;
			if (this.targetAnimation == 256)
				n2 = 256;
			else
				n2 = Sprite.cubicScale(this.targetAnimation);
			if (n2 == 0)
				this.targetAnimation = 0;
			// scrollTargets[1] is the offset when the glide began and [0] its destination, blended
			// the same way as the panel values.
			if (this.scrollOffset != this.scrollTargets[0])
				this.scrollOffset = (this.scrollTargets[1] * n2 + this.scrollTargets[0] * (256 - n2) >> 8);
		}
		// While closing (2097152), input is ignored. Once the panel animation finishes, flag 1 is
		// raised, the same flag setPendingItem raises.
		if (!this.hasAllFlags(2097152))
		{
			for (int i = 0; i < items.length; i++)
				if (this.items[i] != null)
					this.items[i].processInput(this);
			if ((this == Screen.currentScene))
			{
				int n3;
				if ((n3 = Screen.pollKeys()) != 0)
				{
					// Checked in order, so the left command wins over the right and both win over
					// navigation when several key bits arrive together.
					if ((n3 & 0x2000300) != 0x0)
					{
						if (this.leftCommand != -1)
							this.setPendingItem((this.selectedIndex < 0) ? null : this.items[this.selectedIndex], this.leftCommand);
					}
					else if ((n3 & 0x400) != 0x0)
					{
						if (this.rightCommand != -1)
							this.setPendingItem((this.selectedIndex < 0) ? null : this.items[this.selectedIndex], this.rightCommand);
					}
					else
					{
						final boolean b = this.hasAllFlags(32768);
						if ((n3 & 0x10000040) != 0x0)
						{
							if (!b)
								this.moveSelectionStep(true);
						}
						else if ((n3 & 0x400002) != 0x0)
						{
							if (!b)
								this.moveSelectionStep(false);
						}
						else if ((n3 & 0x4000020) != 0x0)
						{
							if (b)
								this.moveSelection(true);
							else if (this.hasAllFlags(8388608))
								this.setPendingItem((this.selectedIndex < 0) ? null : this.items[this.selectedIndex], -12);
						}
						else if ((n3 & 0x1000004) != 0x0)
						{
							if (b)
								this.moveSelection(false);
							else if (this.hasAllFlags(16777216))
								this.setPendingItem((this.selectedIndex < 0) ? null : this.items[this.selectedIndex], -13);
						}
					}
				}
				// Drag scrolling applies only to vertical menus, and the drag flag is consumed
				// only when it carries a non-zero distance.
				if (Screen.layoutFlag && !this.hasAllFlags(32768))
				{
					if (Screen.layoutFlag && Screen.layoutY != 0)
					{
						Screen.layoutFlag = false;
						this.scrollBy(Screen.layoutY);
					}
				}
				boolean hasBack = false;
				final boolean b2 = this.hasAllFlags(524288);
				int n4;
				// The selected item's own fire event overrides leftCommand on the left soft key;
				// -1 means the item has none.
				if (this.selectedIndex >= 0 && this.items[this.selectedIndex].getFireEvent() != -1)
					n4 = this.items[this.selectedIndex].getFireEvent();
				else
					n4 = this.leftCommand;
				if (!b2 || n4 != -1)
					Screen.setSlotItem(0, n4);
				hasBack |= (n4 == -23);
				int n5;
				if (this.selectedIndex >= 0 && this.items[this.selectedIndex].getAltEvent() != -1)
					n5 = this.items[this.selectedIndex].getAltEvent();
				else
					n5 = this.rightCommand;
				if (!b2 || n5 != -1)
					Screen.setSlotItem(1, n5);
				// When either soft key shows -23, key bit 0x40000 also triggers -23.
				if (hasBack |= (n5 == -23))
					if ((n3 & 0x40000) != 0x0)
						this.setPendingItem((this.selectedIndex < 0) ? null : this.items[this.selectedIndex], -23);
			}
		}
		else if (this.scrollAnimation == 0)
			this.setFlag(1, true);
	}

	private static void drawBackground(final Graphics graphics)
	{
		graphics.setColor(Screen.fadeToColor);
		graphics.fillRect(0, 0, Screen.viewWidth, Screen.viewHeight);
		if (InputListener.showTitle)
		{
			final String string = LocalizedText.getString(0);
			final int imageCount = InputListener.frames[1].getImageCount();
			int n = 0;
			// The title frame index depends on the first three characters of string 0 and on how
			// many images frames[1] holds. String 0 must have at least three characters.
			final char char1 = string.charAt(0);
			final char char2 = string.charAt(1);
			final char char3 = string.charAt(2);
			if (char1 == 'D' && char2 == 'e' && char3 == 'u')
			{
				if (imageCount == 7)
					n = 5;
				else if (imageCount == 6)
					n = 4;
				else
					n = 3;
			}
			else if (char1 == 'E' && char2 == 's' && char3 == 'p')
			{
				if (imageCount == 7)
					n = 4;
				else if (imageCount == 6)
					n = 3;
				else
					n = 2;
			}
			else if (char1 == 'F' && char2 == 'r' && char3 == 'a')
			{
				if (imageCount == 7)
					n = 6;
				else if (imageCount == 6)
					n = 5;
				else
					n = 4;
			}
			else if (char1 == 'I' && char2 == 't' && char3 == 'a')
			{
				if (imageCount == 7)
					n = 7;
				else if (imageCount == 6)
					n = 6;
				else
					n = 5;
			}
			else if (imageCount == 7)
				n = 2;
			else
				n = 1;
			Screen.pushClipRect(graphics, 0, InputListener.viewY, Screen.viewWidth, Screen.viewHeight);
			InputListener.frames[1].drawFrame(graphics, Screen.viewWidth - InputListener.frames[1].getFrameWidth(n) >> 1, (Screen.viewHeight >> 1) - InputListener.frames[1].getFrameHeight(n), n, 0);
			Screen.restoreClip(graphics, true);
		}
	}

	public final void paint(final Graphics graphics)
	{
		if (InputListener.overlayScreen != null && this.hasAllFlags(256))
			InputListener.overlayScreen.paint(graphics);
	}

	public final void paintOverlay(final Graphics graphics)
	{
		final int colorMask = Sprite.getColorMask();
		final int tint = Sprite.getTint();
		final boolean b = this.hasAllFlags(32768);
		final boolean b2 = InputListener.overlayScreen == null || !this.hasAllFlags(256);
		// The list's top edge tracks the panel length, so as the panel shrinks the content slides
		// toward contentEnd.
		final int n = this.contentEnd - this.currentLength;
		if (b2)
			drawBackground(graphics);
		if (!this.hasAllFlags(4096))
		{
			InputListener.frames[0].drawTiled(graphics, Screen.viewX, InputListener.viewY, 1, 0, 0, 1);
			if (b)
			{
				int n2 = Screen.viewX + this.scrollOffset;
				// A positive offset on a wrapping strip starts drawing one strip length further
				// left so the left edge is covered.
				if (this.scrollOffset > 0)
					n2 -= this.mainExtent;
				int n3 = 0;
				int n4 = 0;
				final int n5 = (InputListener.frames[0].frameSize[3] - this.crossExtent >> 1) + InputListener.viewY;
				final boolean b3 = this.hasAllFlags(65536);
				// With wrapping, the index restarts at 0 and the loop ends only when an item
				// begins past clipRight.
				for (int i = 0; i < items.length || b3; i++)
				{
					if (i == items.length)
						i = 0;
					if (this.items[i] != null)
					{
						final int width = this.items[i].width;
						// Records the edges of the item flagged 16384 so frame 0 tiles can be
						// drawn against its left and right sides.
						if (this.items[i].hasAllFlags(16384))
						{
							n3 = n2;
							n4 = n2 + width;
						}
						if (n2 + width > Screen.clipX)
						{
							if (n2 >= Screen.clipRight)
								break;
							int n6 = n2;
							if (this.items[i].hasAllFlags(1024))
								n6 += this.items[i].width >> 1;
							this.items[i].paintBounded(graphics, n6, n5, colorMask, tint);
						}
						n2 += width + this.itemSpacing;
					}
				}
				if (n3 > Screen.viewX)
					InputListener.frames[0].drawTiled(graphics, n3, InputListener.viewY, 2, 0, -20, 1);
				if (n4 < Screen.viewEndX)
					InputListener.frames[0].drawTiled(graphics, n4, InputListener.viewY, 2, 0, 20, 1);
			}
			else if (this.headerTextId != -1)
			{
				final int n7 = (InputListener.frames[0].frameSize[3] - LocalizedText.getTextHeight(this.headerTextId) >> 1) + InputListener.viewY;
				LocalizedText.drawText(graphics, this.headerTextId, Screen.centerX, n7, true, 0);
			}
		}
		if (b2 && InputListener.overlayScreen != null)
			InputListener.overlayScreen.paint(graphics);
		if (!b)
		{
			int n8 = Screen.centerX;
			int n9 = Screen.viewWidth;
			final int n10 = Screen.viewX + 4;
			if (this.maxScroll > 0)
			{
				// Reserves the 6 px scroll bar on the right and moves the centre 3 px left to
				// match.
				n8 -= 3;
				n9 -= 6;
				// The thumb is proportional to the visible fraction. With 200 px shown of 400, it
				// is 200 * 200 / 400 - 2 = 98 px, moving over 200 - 98 - 2 = 100 px as the offset
				// goes from 0 to -maxScroll.
				int n11 = this.currentLength * this.currentLength / this.crossExtent - 2;
				if (n11 <= 0)
					n11 = 1;
				final int n12 = this.currentLength - n11 - 2;
				final int n13 = -(this.scrollOffset * n12) / this.maxScroll;
				graphics.setColor(6186);
				graphics.fillRect(Screen.viewEndX - 6, n, 6, this.currentLength);
				graphics.setColor((Screen.layoutX == 0) ? 879526 : 1081800);
				graphics.fillRect(Screen.viewEndX - 5, n + n13 + 1, 4, n11);
			}
			final int contentLeft = this.contentLeft;
			Screen.pushClipRect(graphics, Screen.viewX, n, n9, this.currentLength);
			int n14 = this.scrollOffset + contentLeft + 4;
			graphics.setColor(colorMask);
			for (int j = 0; j < items.length; j++)
			{
				if (this.items[j] != null)
				{
					final int height = this.items[j].height;
					if (n14 + height > Screen.clipY)
					{
						if (n14 >= Screen.clipBottom)
							break;
						final int n15 = this.items[j].hasAllFlags(1024) ? n8 : n10;
						this.items[j].paintBounded(graphics, n15, n14, colorMask, tint);
					}
					n14 += height + this.itemSpacing;
				}
			}
			Screen.restoreClip(graphics, true);
		}
	}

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

	public final void onEvent(final int n, final int n2, final int n3)
	{
		// Lays out again if this menu or any item lost the fresh-layout flag. Event types 5 and 3
		// always force it.
		boolean b = !this.hasAllFlags(4194304);
		for (int i = 0; i < items.length; i++)
		{
			if (this.items[i] != null)
			{
				this.items[i].onEvent(n, n2, 0);
				b |= !this.items[i].hasAllFlags(4194304);
			}
		}
		if (n == 5)
			b = true;
		else if (n == 3)
			b = true;
		if (InputListener.overlayScreen != null && InputListener.overlayScreen != this)
			InputListener.overlayScreen.onEvent(n, n2, 0);
		if (b)
			this.layout();
		Screen.advanceProgress(n3);
	}

	private void showIdMenu(final int[] array, final int n, final int n2, final int n3)
	{
		// A negative id leaves a null gap, which is skipped in layout, paint and navigation. Flag
		// 0x2000 makes stepping go item by item without paging; 0x80 wraps.
		final MenuItem[] setItems = new MenuItem[array.length];
		for (int i = 0; i < array.length; ++i)
		{
			if (array[i] >= 0)
			{
				setItems[i] = new MenuItem();
				setItems[i].setStringItem(array[i], array[i], 9216);
				setItems[i].setEvents(-24, -1);
			}
			else
			{
				setItems[i] = null;
			}
		}
		this.setItems(setItems, n, -1, n2, n3 | 0x2000 | 0x80, 0);
		this.selectItem(0, false);
	}

	private static void dispatchCommand(final int n, final Sprite sprite, final int n2)
	{
		if (n == 4)
			showLevelSelect(sprite, n2);
		else if (n == 20)
			showSettings(sprite, n2);
		else if (n == 36)
		{
			System.out.println("show highscore: showScreen()");
			runScoresMenu(n2);
		}
		else if (n == 22)
			showAbout(sprite, n2);
	}

	private static void showLevelSelect(final Sprite sprite, final int n)
	{
		int n2 = 0;
		// Bit 0x40 of the flags selects which ItemTable flag bit (2 or 1) puts an entry in this
		// list.
		final int n3 = ((n & 0x40) != 0x0) ? 2 : 1;
		for (int i = 0; i < ItemTable.flags.length; ++i)
			if ((ItemTable.flags[i] & n3) != 0x0)
				++n2;
		int n4 = 0;
		// The fill pass must use the same test as the counting pass or the array is over- or
		// under-filled.
		final MenuItem[] array = new MenuItem[n2];
		for (int j = 0; j < ItemTable.specs.length; ++j)
		{
			if ((ItemTable.flags[j] & n3) != 0x0)
			{
				array[n4] = new MenuItem();
				if (ItemTable.specs[j] == null || ItemTable.specs[j][0] == -101)
				{
					array[n4].setStringItem(j, ItemTable.keys[j], 9216);
					array[n4].setEvents(-24, -1);
				}
				else
				{
					array[n4].loadItem(j, 9216);
				}
				++n4;
			}
		}
		final InputListener inputListener = new InputListener();
		inputListener.setItems(array, 4, -1, -23, n | 0x2000 | 0x80 | 0x100000, 4);
		InputListener.overlayScreen = sprite;
		int n5 = -1;
		int selectedIndex = 0;
		while (n5 == -1)
		{
			InputListener.inGameLoop = true;
			InputListener.backEnabled = true;
			inputListener.selectItem(selectedIndex, false);
			n5 = inputListener.runSelection(true, 0);
			selectedIndex = inputListener.selectedIndex;
			// A fired item is handled here and the loop shows the list again. Any other result
			// ends it.
			if (n5 == -24)
			{
				inputListener.applyCommands(true);
				final MenuItem pendingItem = inputListener.pendingItem;
				if (pendingItem.slotId == 4)
				{
					// The confirm menu returns 18 for the confirming choice; only then is the
					// table reinitialised.
					final int runCustomMenu = runCustomMenu(65550, InputListener.reverseConfirmIds, inputListener, n);
					if (runCustomMenu == 18)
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
					final int pickSlot = pickSlot(null, 0);
					if (pickSlot >= 0)
					{
						Screen.runTransition(false);
						try
						{
							LocalizedText.loadLocale(pickSlot, Screen.resetProgress());
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							// A locale load failure is not recoverable here and surfaces as an
							// unchecked exception.
							throw new RuntimeException(ex.getMessage());
						}
						ItemTable.setValue(3, pickSlot, 0, true, true);
						// The text changed, so item sizes must be measured again.
						inputListener.layout();
						Screen.endProgress(true);
						Screen.resetTransition();
					}
				}
				n5 = -1;
			}
		}
		inputListener.applyCommands(true);
	}

	private static void showAbout(final Sprite overlayScreen, final int n)
	{
		// Index 3 stays null and is skipped.
		final MenuItem[] items = new MenuItem[4];
		items[0] = new MenuItem();
		items[0].setStringItem(0, 23, 131072);
		final String appProperty = Screen.midlet.getAppProperty("MIDlet-Version");
		if (appProperty != null)
		{
			final LocalizedText localizedText = new LocalizedText();
			localizedText.ensureCapacity(LocalizedText.getStoredLength(24) + appProperty.length() + 1);
			localizedText.copyEntry(24, 0, false);
			// The version text is written one position after the copied entry's end.
			localizedText.writeString(appProperty, LocalizedText.cursor + 1, false);
			items[1] = new MenuItem();
			items[1].setCustomContent(0, localizedText, 131072);
		}
		else
			items[1] = null;
		items[2] = new MenuItem();
		items[2].setStringItem(0, 65561, 131072);
		final InputListener inputListener = new InputListener();
		InputListener.overlayScreen = overlayScreen;
		inputListener.setItems(items, 22, -1, -23, n, 2);
		inputListener.runSelection(true, 0);
		inputListener.applyCommands(true);
	}

	private static void showSettings(final Sprite overlayScreen, final int n)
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
		inputListener.setItems(items, 20, -1, -23, n, 2);
		inputListener.runSelection(true, 0);
		inputListener.applyCommands(true);
	}

	private static int showGameOverMenu(final int n)
	{
		boolean b = false;
		InputListener.backEnabled = false;
		InputListener.inGameLoop = false;
		MenuItem[] items = null;
		if (WhackAMoleGame.gameMode == 0)
		{
			int n2 = 0;
			items = new MenuItem[13];
			items[n2] = new MenuItem();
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
			int n2 = 0;
			items = new MenuItem[13];
			items[n2] = new MenuItem();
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
			int n2 = 0;
			items = new MenuItem[3];
			items[n2] = new MenuItem();
			items[0].setStringItem(0, 65603, 131072);
			items[0].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[1] = new MenuItem();
			items[1].setStringItem(0, 65612, 131072);
			items[1].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		}
		else if (WhackAMoleGame.gameMode == 3)
		{
			int n2 = 0;
			items = new MenuItem[4];
			items[n2] = new MenuItem();
			items[0].setStringItem(0, 65603, 131072);
			items[0].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
			items[1] = new MenuItem();
			items[1].setStringItem(0, 65611, 131072);
			items[1].setPadding(0, LocalizedText.getLineHeight(0), 0, 0);
		}
		final InputListener inputListener = new InputListener();
		inputListener.setItems(items, 78, -24, -23, n, 2);
		int runSelection;
		// Shown again until the selection returns a non-zero result.
		do
		{
			if ((runSelection = inputListener.runSelection(true, 0)) != 0)
				b = true;
		}
		while (!b);
		return runSelection;
	}

	private static int runIntroMenu(final int n)
	{
		final InputListener inputListener = new InputListener();
		inputListener.showIdMenu(InputListener.helpIds, 79, -23, n);
		int runSelection;
		do
		{
			InputListener.backEnabled = true;
			InputListener.inGameLoop = false;
			inputListener.selectItem(WhackAMoleGame.difficulty, false);
			if ((runSelection = inputListener.runSelection(true, 0)) == -24)
			{
				WhackAMoleGame.difficulty = inputListener.selectedIndex;
				// The inner menu's -24 passes up; any other result re-shows this menu.
				if ((runSelection = showGameOverMenu(n)) != -24)
					runSelection = 0;
			}
		}
		while (runSelection == 0);
		return runSelection;
	}

	private static int runScoresMenu(final int n)
	{
		InputListener.backEnabled = true;
		InputListener.inGameLoop = false;
		final InputListener inputListener = new InputListener();
		inputListener.showIdMenu(InputListener.scoreIds, 81, -23, n);
		int n2;
		do
		{
			inputListener.selectItem(WhackAMoleGame.frameIndex, false);
			if ((n2 = inputListener.runSelection(true, 0)) == -24)
			{
				WhackAMoleGame.showScoreboard(InputListener.overlayScreen, n, inputListener.selectedIndex);
				// Back from the table shows the mode list again.
				n2 = 0;
			}
		}
		while (n2 == 0);
		return n2;
	}

	public static int runCustomMenu(final int n, final int[] array, final Sprite sprite, final int n2)
	{
		InputListener.inGameLoop = false;
		InputListener.backEnabled = true;
		final MenuItem[] items = new MenuItem[array.length + 1];
		// Item 0 is the prompt and cannot be selected (1024 only). 9216 makes the choices
		// selectable and centred. Selection starts on the first choice, so the returned slotId is
		// always one of the given ids, provided the array is not empty.
		items[0] = new MenuItem(0, 4, 0, 0);
		items[0].setStringItem(0, n, 1024);
		for (int i = 0; i < array.length; ++i)
		{
			items[i + 1] = new MenuItem();
			items[i + 1].setStringItem(array[i], array[i], 9216);
		}
		final InputListener inputListener = new InputListener();
		InputListener.overlayScreen = sprite;
		inputListener.setItems(items, -1, -24, -1, n2 | 0x2000 | 0x80, 0);
		inputListener.selectItem(1, false);
		inputListener.runSelection(true, 0);
		inputListener.applyCommands(true);
		return inputListener.getSelectedItem().slotId;
	}

	public static int pickSlot(final Sprite overlay, final int n)
	{
		InputListener.inGameLoop = false;
		backEnabled = true;
		final int locale = LocalizedText.getLocale();
		int value = ItemTable.getValueAt(3);
		// A negative stored value is treated as entry 0.
		if (value < 0)
			value = 0;
		final MenuItem[] setItems = new MenuItem[LocalizedText.localeCount];
		for (int i = 0; i < LocalizedText.localeCount; ++i)
		{
			setItems[i] = new MenuItem();
			setItems[i].setCustomContent(i, LocalizedText.localeEntries[i], 9216);
		}
		final InputListener inputListener = new InputListener();
		// Back is offered only while the stored entry equals the current locale.
		inputListener.setItems(setItems, -1, -24, (value != locale) ? -1 : -23, n | 0x2000 | 0x80 | 0x100000, 2);
		InputListener.overlayScreen = overlay;
		inputListener.selectItem(value, false);
		int selectedIndex;
		if (inputListener.runSelection(true, 0) == -24)
			selectedIndex = inputListener.selectedIndex;
		else
			selectedIndex = value;
		inputListener.applyCommands(true);
		// -1 means the chosen entry equals the current locale, so nothing needs reloading.
		if (selectedIndex != locale)
			return selectedIndex;
		return -1;
	}

	private static void setMenuMode()
	{
		Sound.setMusic(655371, 256);
	}

	private static void clearMenuMode()
	{
		Sound.setMusic(-1, 256);
	}

	public static int runMainLoop() throws IOException
	{
		// Menu frames and music are loaded on first use, with a progress display.
		if (!hasFrames())
		{
			loadMenu(Screen.resetProgress());
			Screen.endProgress(true);
		}
		Screen.currentScene = null;
		final InputListener inputListener = new InputListener();
		setMenuMode();
		boolean b = true;
		int selectedId;
		int result;
		do
		{
			InputListener.showTitle = true;
			InputListener.backEnabled = false;
			InputListener.inGameLoop = false;
			// 3 is returned when the loop ends without a fired item.
			selectedId = 3;
			if (b)
			{
				int flags = 0;
				flags |= 0x100000;
				flags |= 0x8000;
				flags |= 0x10000;
				inputListener.showIdMenu(InputListener.mainMenuIds, -1, -22, flags);
				b = false;
			}
			// Restores the cursor position from the previous visit.
			inputListener.selectItem(InputListener.savedSelection, false);
			result = inputListener.runSelection(true, 0);
			inputListener.applyCommands(true);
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
					inputListener2.showIdMenu(InputListener.settingsIds, 28, -23, 0);
					int subResult;
					do
					{
						inputListener2.selectItem(WhackAMoleGame.gameMode, false);
						if ((subResult = inputListener2.runSelection(true, 0)) == -24)
						{
							WhackAMoleGame.gameMode = inputListener2.selectedIndex;
							if ((subResult = runIntroMenu(0)) != -24)
								subResult = 0;
						}
					}
					while (subResult == 0);
					// A game path that fired all the way through ends the main loop, returning 27.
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
					// Level select can reload the locale, so the main menu is rebuilt with fresh
					// text.
					if (selectedId == 4)
						b = true;
				}
			}
			if (result == -22)
			{
				InputListener.showTitle = false;
				clearMenuMode();
				// Ids are ordered 19, 18 and selection starts on the first, so the default choice
				// is not 18 and cancelling returns to the menu with music restarted.
				if (runCustomMenu(16, InputListener.reverseConfirmIds, null, 4096) != 18)
				{
					result = -24;
					setMenuMode();
				}
			}
		}
		while (result == -24);
		clearMenuMode();
		return selectedId;
	}

	private static boolean openMoreGames()
	{
		try
		{
			final String appProperty = Screen.midlet.getAppProperty("GetMoreGamesLink");
			// Any failure to open the link leaves the main menu showing.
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
		// -1 leaves an empty row between entries.
		mainMenuIds = new int[] { 27, 20, 4, 36, 22, -1, 3 };
		gameMenuItems = new int[] { 13, 4, 12 };
		retryIds = new int[] { 13, 12 };
		extraIds = new int[] { 5, 7 };
		helpIds = new int[] { 33, 34, 35 };
		settingsIds = new int[] { 47, 48, 49, 50 };
		scoreIds = new int[] { 47, 48, 49, 50 };
		final int[] confirmIds = new int[] { 13, 28 };
		languageIds = new int[] { 18, 19 };
		optionIds = new int[] { 10, 11 };
		reverseConfirmIds = new int[] { 19, 18 };
		savedSelection = 0;
	}
}
