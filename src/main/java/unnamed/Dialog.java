/*
 * Shows a modal dialog: a vertical stack of content items with an optional one-line option
 * selector below them. The selector supports scrolling and animated option switching. The static
 * create factory loads the shared frame, button and arrow images once. It sizes the dialog,
 * shrinking it when the content is short, and centres it in a 240 by 400 area. The key and pointer
 * handlers mostly just record intent, either a pending scroll or a pending option index, and paint
 * advances those animations by the frame time, committing the final offset or selection when they
 * finish. renderFrame separately paints the nine-patch frame over a copy of the view's back
 * buffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Dialog extends GameScreenBase {

	/**
	 * Distance one key-driven scroll step moves the items; paint spreads it over 200 ms.
	 */
	private static final int SCROLL_PIXELS = 50;

	public static final String[] okLabels = { "OK" };
	public static final String[] yesNoLabels = { "Yes", "No" };
	public static final String[] okNextLabels = { "OK", "Next time" };
	public static final String[] okCancel = { "OK", "Cancel" };

	public static final int TYPE_INFO = 0;
	public static final int TYPE_DECISION = 1;
	public static final int TYPE_MENU = 4;
	public static final int TYPE_QUIT = 5;
	/**
	 * Dialog type chosen by the caller; Screen.onResult switches on it to decide what the chosen
	 * option means.
	 */
	public final int kind;

	private final GameScreenBase[] items;
	private final String[] options;
	/**
	 * Height of the visible item area; together with totalItemHeight it bounds scrollOffset to the
	 * range from contentHeight - totalItemHeight up to 0.
	 */
	private final int contentHeight;
	private final int totalItemHeight;
	private final int clipWidth;
	private final int innerWidth;
	private final boolean hasScrollBar;
	private final int[] optionWidths;
	/**
	 * Index of the option currently shown in the button; it changes only when paint finishes a
	 * width animation.
	 */
	private int selectedIndex;

	private volatile boolean buttonPressed;
	/**
	 * Option being animated to, or -1 when none; the key handlers set it and paint commits it into
	 * selectedIndex.
	 */
	private volatile int pendingIndex = -1;
	/**
	 * Time the button width animation ends, or 0 while no animation has started.
	 */
	private long animEnd = 0L;
	private boolean blinkState;
	/**
	 * End time of the current 500 ms arrow blink phase, or 0 until the first paint with more than
	 * one option.
	 */
	private long blinkTime;

	/**
	 * Guards scrollOffset, scrollEnd and scrollUp, which both the input handlers and paint read
	 * and write.
	 */
	private Object lock = new Object();
	/**
	 * Current vertical shift of the items: 0 shows the top, contentHeight - totalItemHeight shows
	 * the bottom.
	 */
	private int scrollOffset;
	/**
	 * Time a key-driven scroll step finishes, or 0 when no step is running; a new step starts only
	 * at 0.
	 */
	private long scrollEnd = 0L;
	private boolean scrollUp;

	/**
	 * The static images and sizes below are loaded once by create and shared by every dialog.
	 */
	private static Image[] frameTiles;

	/**
	 * ARGB pixels of the button image, read as three equal-width parts: left cap, middle tile,
	 * right cap.
	 */
	private static int[] buttonPixels;
	private static int buttonPartWidth;
	private static int buttonHeight;

	private static Image arrowsImage;
	private static int arrowWidth;
	private static int arrowHeight;
	private static int[][] palette;

	private final BitmapFont font;
	/**
	 * Last pointer y while dragging the content, or Integer.MIN_VALUE when no drag is active.
	 */
	private int dragStartY = Integer.MIN_VALUE;
	private static int borderWidth;
	private static int tileStep;

	private final int lineHeight;
	private final int listHeight;
	private final int textY;
	private int arrowY;
	/**
	 * Easing table indexed by blink progress; values are scaled so that 1024 moves the arrows 15
	 * pixels.
	 */
	public static int[] blinkCurve;

	private Dialog(
		GameCanvasView view, int kind, int ox, int oy, int dw, int dh,
		int contentH, boolean hasThumb, String[] opts, int selected,
		BitmapFont optionFont, GameScreenBase[] outputItems, int totalH
	) {
		super(view, ox, oy, dw, dh);
		this.kind = kind;
		contentHeight = contentH;
		// Width inside the left and right frame borders; for example 216 - 2 * 8 = 200 when the
		// border is 8 pixels.
		innerWidth = dw - (borderWidth << 1);
		clipWidth = innerWidth;
		hasScrollBar = hasThumb;
		items = outputItems;
		totalItemHeight = totalH;

		// Without options nothing more is needed: selectedIndex stays 0 and paint skips the whole
		// option row.
		if (opts == null || opts.length <= 0) {
			options = null;
			optionWidths = null;
			font = null;
			lineHeight = 0;
			listHeight = 0;
			textY = 0;
			return;
		}

		options = opts;
		optionWidths = new int[opts.length];
		selectedIndex = selected;
		font = optionFont;
		lineHeight = font.imageHeight;
		// Centres the text vertically in the button; the option row is 8 pixels taller than the
		// button, and arrowY centres the arrows in that row.
		textY = ((buttonHeight - lineHeight) >> 1);
		listHeight = buttonHeight + 8;
		arrowY = ((listHeight - arrowHeight) >> 1);
		// Widths are measured once here, then reused for hit testing, centring and the width
		// animation.
		for (int i = optionWidths.length; --i >= 0;) {
			optionWidths[i] = font.measureWidth(opts[i]);
		}
		if (opts.length > 1) {
			blinkTime = 0L;
		}
	}

	// -1 selects the default size
	private static int widthOrDefault(int width) {
		if (width != -1) {
			return width;
		}
		return 216;
	}

	/**
	 * Content width of a default-size dialog: with an 8-pixel border this is 216 - 16 - 8 = 192;
	 * borderWidth stays 0 until create has loaded the frame.
	 */
	public static int defaultWidth() {
		return widthOrDefault(-1) - (borderWidth << 1) - 8;
	}

	public static Dialog create(
		GameCanvasView view, int kind, int w, int h, GameScreenBase[] items,
		String[] options, int selected
	) {
		// Shared images load only on the first call; later dialogs reuse the static fields.
		if (frameTiles == null) {
			frameTiles = GameMidlet.makeNinePatch(GameMidlet.loadImage("dc"));
			borderWidth = frameTiles[0].getWidth();
			tileStep = borderWidth << 1;
		}
		if (buttonPixels == null) {
			Image atlas = GameMidlet.loadImage("db");
			int atlasWidth = atlas.getWidth();
			// The button image holds three parts side by side, so each part is a third of its
			// width.
			buttonPartWidth = atlasWidth / 3;
			buttonHeight = atlas.getHeight();
			buttonPixels = new int[atlasWidth * buttonHeight];
			atlas.getRGB(buttonPixels, 0, atlasWidth, 0, 0,
				atlasWidth, buttonHeight);
		}
		if (arrowsImage == null) {
			arrowsImage = GameMidlet.loadImage("da");
			arrowWidth = arrowsImage.getWidth();
			arrowHeight = arrowsImage.getHeight();
		}
		// Unlike the images, the colour buffers are rebuilt on every call.
		palette = GameMidlet.createColorBuffers();
		// With no view, only the shared assets are loaded and an empty placeholder dialog is
		// returned.
		if (view == null) {
			return new Dialog(
				null, kind, 0, 0, 0, 0, 0, false, null, 0, null, null, 0);
		}

		int dialogWidth = widthOrDefault(w);
		int dialogHeight = h == -1 ? 360 : h;

		int totalItemHeight = 0;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				totalItemHeight += (items[i] == null) ? 0 : items[i].height;
			}
		}

		BitmapFont font = view.controller.largeFont;
		// Space for the items is the height minus both borders, a 4-pixel top gap and either the
		// option row or 4 more pixels; for example 360 - 16 - 4 - 32 = 308 with an 8-pixel border
		// and a 24-pixel button.
		int contentHeight = dialogHeight - (borderWidth << 1) - 4
			- (options != null ? buttonHeight + 8 : 4);
		int overflow = contentHeight - totalItemHeight;
		// shrink the dialog when the content is shorter than the available space
		if (overflow > 0) {
			// Example: 308 available and 200 needed gives overflow 108, so the dialog shrinks from
			// 360 to 252 and contentHeight to 200.
			dialogHeight -= overflow;
			contentHeight -= overflow;
		}

		// Centres the dialog, for example ((240 - 216) >> 1, (400 - 252) >> 1) = (12, 74); a
		// negative overflow means the items don't fit, so a scroll bar is shown.
		return new Dialog(
			view, kind, 240 - dialogWidth >> 1, 400 - dialogHeight >> 1,
			dialogWidth, dialogHeight, contentHeight, overflow < 0, options,
			selected, font,
			items == null ? new GameScreenBase[0] : items, totalItemHeight
		);
	}

	private static Dialog createTextDialog(
		GameCanvasView view, int kind, String text, String[] options,
		int selected
	) {
		// Wraps the text in a single TextItem as wide as a default dialog, then lets create size
		// it with the default width and height.
		BitmapFont font = view.controller.bodyFont;
		int contentWidth = defaultWidth();
		GameScreenBase[] items = text != null
			? new GameScreenBase[] {
				new TextItem(
					view, 0, 0, contentWidth, text, font)
			}
			: null;
		return Dialog.create(
			view, kind, -1, -1, items, options, selected);
	}

	public static Dialog newDialog(
		GameCanvasView view, int kind, String text, String[] options,
		int selected
	) {
		return Dialog.createTextDialog(
			view, kind, text, options, selected);
	}

	public static Dialog newDialog(
		GameCanvasView view, int kind, String text, String[] options
	) {
		return Dialog.createTextDialog(view, kind, text, options, 0);
	}

	public static Dialog newMessage(
		GameCanvasView view, String text
	) {
		return Dialog.createTextDialog(
			view, TYPE_INFO, text, null, 0);
	}

	/**
	 * While a switch animation runs, this reports the target option, so a confirm during the
	 * animation uses the new choice.
	 */
	public final int getSelected() {
		return pendingIndex != -1 ? pendingIndex : selectedIndex;
	}

	/**
	 * Key handler that only records what should change; paint does the animation, and false is
	 * always returned.
	 */
	public final boolean onKey(
		int event, int key
	) {
		switch (key) {
			// Key -5 with event 0 confirms by posting event 18 to the controller, but only when
			// there are options to choose from.
			case -5 -> {
				if (event == 0 && options != null) {
					view.controller.postEvent(18, null);
				}
			}
			// Key -4 moves to the next option, wrapping to the first; the change waits in
			// pendingIndex until paint's width animation commits it.
			case -4 -> {
				if (event != 1) {
					if (options != null) {
						repaintToken = new Object();
						pendingIndex = (selectedIndex + 1) % options.length;
					}
				}
			}
			// Key -3 moves to the previous option; adding options.length keeps the remainder
			// non-negative, so with 2 options and index 0 it gives (2 + 0 - 1) % 2 = 1.
			case -3 -> {
				if (event != 1) {
					if (options != null) {
						repaintToken = new Object();
						pendingIndex = (
							options.length + selectedIndex - 1
						) % options.length;
					}
				}
			}
			// Key -2 starts a downward step only when the items are not at the bottom and no step
			// is running; paint moves the offset over the next 200 ms.
			case -2 -> {
				if (event != 1) {
					synchronized (lock) {
						if (
							scrollOffset > contentHeight - totalItemHeight
								&& scrollEnd == 0L
						) {
							repaintToken = new Object();
							scrollUp = false;
							scrollEnd = 200L + view.controller.getPlayTime();
						}
					}
				}
			}
			// Key -1 starts an upward step only when the items are not already at the top (offset
			// 0) and no step is running.
			case -1 -> {
				if (event != 1) {
					synchronized (lock) {
						if (
							scrollOffset < 0 &&
							scrollEnd == 0L
						) {
							repaintToken = new Object();
							scrollUp = true;
							scrollEnd = 200L + view.controller.getPlayTime();
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Pointer handler using event 0 to press, 1 to drag and 2 to release; coordinates are made
	 * relative to the inside of the frame.
	 */
	public final boolean onPointer(int event, int x, int y) {
		final int relX = x - borderWidth;
		final int relY = y - borderWidth;
		// Input is ignored while an option switch is still animating.
		if (
			pendingIndex != -1
		) {
			return false;
		}

		// During a drag, event 1 scrolls by the pointer's movement, event 2 ends the drag, and any
		// other event is dropped.
		if (dragStartY != Integer.MIN_VALUE) {
			if (event == 1) {
				final int oldOffset = scrollOffset;
				synchronized (lock) {
					// Clamps to the scroll range: with contentHeight 200 and totalItemHeight 500
					// the range is -300..0, so an offset of -100 dragged down by 30 becomes -70.
					scrollOffset = Math.min(
						0,
						Math.max(
							contentHeight - totalItemHeight,
							scrollOffset + relY - dragStartY));
					if (oldOffset != scrollOffset) {
						repaintToken = new Object();
					}
				}
				dragStartY = relY;
			} else if (event == 2) {
				repaintToken = new Object();
				dragStartY = Integer.MIN_VALUE;
			} else {
				return false;
			}
		} else {
			// A press inside the item area starts a drag only when the items are taller than the
			// area.
			if (relX >= 0 && relX < width && relY >= 0 && relY < contentHeight) {
				if (event == 0 && contentHeight < totalItemHeight) {
					dragStartY = relY;
				}
			} else if (options != null) {
				// Otherwise the pointer is tested against the option row directly below the item
				// area.
				final int listRelY = relY - contentHeight;
				if (
					relX >= 0 && relX < innerWidth &&
					listRelY >= 0 && listRelY < listHeight
				) {
					// taps left or right of the option button switch the option
					int pad = innerWidth
						- (optionWidths[selectedIndex] + 16 + 20) >> 1;
					// Example: innerWidth 200 and a 60-pixel option give pad (200 - 96) >> 1 = 52,
					// so a release left of 52 selects the previous option and one right of 148
					// selects the next.
					if (relX < pad) {
						if (event == 2) {
							onKey(0, -3);
						}
					} else if (relX > innerWidth - pad) {
						if (event == 2) {
							onKey(0, -4);
						}
					} else if (event == 0) {
						// A press on the button arms it; only a release while it is still armed
						// confirms, by posting event 18.
						repaintToken = new Object();
						buttonPressed = true;
					} else if (buttonPressed && event == 2) {
						repaintToken = new Object();
						buttonPressed = false;
						view.controller.postEvent(18,
							null);

					}
				}
			}
		}
		// Any release disarms the button, so a press that ends outside the button never confirms
		// later.
		if (event == 2) {
			buttonPressed = false;
		}
		return false;
	}

	/**
	 * Draws the background, the scrolled items, the scroll bar and the option row, advancing the
	 * scroll and width animations by now. Returns true while an animation runs or an item stays
	 * visible after rendering.
	 */
	public final boolean paint() {
		beginPaint();

		boolean dirty = false;

		// A visible dialog repaints its whole area from the transition image; otherwise only the
		// changing parts are redrawn.
		if (visible) {
			graphics.setClip(0, 0, width, height);
			graphics.drawImage(view.transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// Moves the origin inside the frame plus the 4-pixel top gap, and clips drawing to the
		// item area.
		graphics.translate(borderWidth, borderWidth + 4);
		graphics.setClip(0, 0, clipWidth, contentHeight);

		int offset;
		synchronized (lock) {
			// A running key scroll moves the drawn offset 50 pixels over 200 ms, but scrollOffset
			// itself changes only when the step ends.
			if (scrollEnd != 0L) {
				dirty = true;
				// Once the step's time has passed, the full 50-pixel move is applied, clamped to
				// the scroll range, and the step is cleared.
				if (now > scrollEnd) {
					offset = scrollOffset + (scrollUp ? 1 : -1) * SCROLL_PIXELS;
					if (offset < contentHeight - totalItemHeight) {
						offset = contentHeight - totalItemHeight;
					}
					if (offset > 0) {
						offset = 0;
					}
					scrollEnd = 0L;
					scrollOffset = offset;
				} else {
					// Linear progress: the step started at scrollEnd - 200, so 100 ms in gives 1 *
					// 50 * 100 / 200 = 25 pixels.
					offset = scrollOffset + (scrollUp ? 1 : -1) * SCROLL_PIXELS
						* (int) (200L - scrollEnd + now) / 200;
					// On reaching a scroll limit early, scrollEnd is set to now, so a later frame
					// ends the step with the clamped offset.
					if (offset < contentHeight - totalItemHeight) {
						offset = contentHeight - totalItemHeight;
						scrollEnd = now;
					} else if (offset > 0) {
						offset = 0;
						scrollEnd = now;
					}
				}
			} else {
				offset = scrollOffset;
			}
		}
		if (visible) {
			// Items are stacked by their heights starting at the scroll offset, while the
			// visibility test uses each item's y.
			int itemOffset = offset;
			graphics.translate(4, 0);
			for (int i = 0, n = items.length; i < n; i++) {
				final GameScreenBase item = items[i];
				if (
					offset + item.y + item.height > 0
					&& offset + item.y < contentHeight) {
					graphics.translate(0, itemOffset);
					// The flag is set before rendering and read back afterwards; an item that
					// leaves it true keeps the dialog repainting.
					item.visible = true;
					item.render(context, graphics);
					dirty |= item.visible;
					graphics.translate(0, -itemOffset);
				}
				itemOffset += item.height;
			}
			graphics.translate(-4, 0);
			// The bar uses -offset as its position and sits 5 pixels from the clip's right edge;
			// its last argument is 2 while dragging and 1 otherwise.
			if (hasScrollBar) {
				GameMidlet.drawScrollBar(
					graphics,
					totalItemHeight,
					contentHeight, -offset, clipWidth - 4 - 1,
					palette,
					dragStartY != Integer.MIN_VALUE ? 2 : 1);
			}
		}
		// Moves the origin below the item area and clips to the option row.
		graphics.translate(0, contentHeight);
		if (options != null) {
			graphics.setClip(
				0, 0,
				innerWidth,
				listHeight);

			int textWidth = optionWidths[selectedIndex];
			if (visible) {
				int next = pendingIndex;
				// animate the button width towards the newly selected option
				if (next != -1) {
					dirty = true;
					// The first frame after a switch only starts the 200 ms timer and still shows
					// the old width.
					if (animEnd == 0L) {
						animEnd = now + 200L;
						textWidth = optionWidths[selectedIndex];
					} else {
						if (now <= animEnd) {
							int remainingTime = (int) (animEnd - now);
							// Interpolates from the old width to the new one: old 60, new 100 and
							// 50 ms left give (60 * 50 + 100 * 150) / 200 = 90.
							textWidth = (
								optionWidths[selectedIndex] * remainingTime +
								optionWidths[next] * (200 - remainingTime)
							) / 200;
						} else {
							// After 200 ms the new option is committed and the selector accepts
							// input again.
							pendingIndex = -1;
							selectedIndex = next;
							animEnd = 0L;
							textWidth = optionWidths[selectedIndex];
						}
					}
				} else {
					textWidth = optionWidths[selectedIndex];
				}
			}
			// Left edge of the centred button, which has 8 pixels of padding on each side of the
			// text: (200 - (60 + 16)) >> 1 = 62.
			int arrowsX = innerWidth - (textWidth + 16) >> 1;
			if (options.length > 1) {
				// The arrows move in 500 ms phases, and blinkState flips each phase; skipped
				// phases are caught up in steps of 500.
				if (blinkTime == 0L) {
					blinkTime = now + 500L;
				} else if (blinkTime <= now) {
					do {
						blinkState = !blinkState;
						blinkTime += 500L;
					} while (blinkTime <= now);
				} else {
					// If blinkTime lies more than one phase ahead of now, it is stepped back, so
					// blinkTime - now always ends up between 1 and 500.
					while (blinkTime > now + 500L) {
						blinkState = !blinkState;
						blinkTime -= 500L;
					}
				}

				// Maps the remaining phase time to a curve index from 0 to length - 1; blinkState
				// reverses the direction so the arrows move out and back.
				final int blinkTimer = (blinkCurve.length - 1) * (int) (blinkTime - now) / 500;
				// Arrow offset in pixels: 15 times the curve value over 1024.
				int ticks = 15 * blinkCurve[blinkState ? blinkCurve.length - 1 - blinkTimer : blinkTimer] >> 10;

				// restore the background behind the moving arrows
				if (!visible) {
					// Each restored strip is 15 + arrowWidth wide, enough to cover any arrow
					// position; the source is shifted by the frame and item-area translation.
					int arrowsX1 = arrowsX - (arrowWidth << 1) - 15;
					arrowsX1 = Math.max(-borderWidth, arrowsX1);
					graphics.drawRegion(
						view.transitionImage,
						borderWidth + arrowsX1, 4 + borderWidth + contentHeight + arrowY,
						15 + arrowWidth, arrowHeight,
						Sprite.TRANS_NONE, arrowsX1, arrowY,
						20);

					int arrowsX2 = arrowsX + textWidth + 16 + arrowWidth;
					arrowsX2 = Math.min(width - (15 + arrowWidth) - borderWidth, arrowsX2);
					graphics.drawRegion(
						view.transitionImage,
						borderWidth + arrowsX2, 4 + borderWidth + contentHeight + arrowY,
						15 + arrowWidth, arrowHeight,
						Sprite.TRANS_NONE, arrowsX2, arrowY,
						20);
				}
				// The left arrow moves further left and the mirrored right arrow further right as
				// ticks grows.
				int arrowsX1 = arrowsX - (arrowWidth << 1) - ticks;
				graphics.drawRegion(arrowsImage, 0, 0, arrowWidth, arrowHeight,
					Sprite.TRANS_NONE, arrowsX1, arrowY, 20);

				int arrowsX2 = arrowsX + textWidth + 16 + arrowWidth + ticks;
				graphics.drawRegion(arrowsImage, 0, 0, arrowWidth, arrowHeight,
					Sprite.TRANS_MIRROR, arrowsX2, arrowY, 20);
			}

			if (visible) {
				// Draws the left and right caps from the first and last thirds of the button
				// pixels, with the right cap ending at the button's edge.
				WidgetRow.drawPixels(graphics, buttonPixels, 0,
					buttonPartWidth * 3, arrowsX, 4,
					buttonPartWidth, buttonHeight, true);
				WidgetRow.drawPixels(graphics, buttonPixels, buttonPartWidth << 1,
					buttonPartWidth * 3, arrowsX + textWidth + 16
						- buttonPartWidth, 4,
					buttonPartWidth, buttonHeight, true);
				// The middle part is tiled across the gap between the caps; the clip trims the
				// last tile.
				graphics.setClip(arrowsX + buttonPartWidth, 4,
					(textWidth + 16) - (buttonPartWidth << 1), listHeight);
				for (int chunkX = 0; chunkX < (textWidth + 16) - (buttonPartWidth << 1); chunkX += buttonPartWidth) {
					WidgetRow.drawPixels(graphics, buttonPixels, buttonPartWidth, buttonPartWidth * 3,
						arrowsX + buttonPartWidth + chunkX, 4, buttonPartWidth, buttonHeight, true);
				}
				// The clip follows the possibly animating width, while the text stays centred at
				// its final position, so the label is revealed or hidden as the width changes.
				graphics.setClip(arrowsX + 8, 4 + textY, textWidth, lineHeight);
				font.drawText(graphics, options[selectedIndex],
					innerWidth - optionWidths[selectedIndex] >> 1,
					4 + textY, 0);
			}
		}
		graphics.translate(-borderWidth, -(borderWidth + contentHeight));
		endPaint();
		// Reports whether the caller should keep repainting.
		return dirty;
	}

	/**
	 * Renders the dialog's frame into dst, creating a new image only when dst is null or smaller
	 * than the dialog.
	 */
	public static Image renderFrame(
		Dialog dialog, Image dst
	) {
		if (dst == null || dst.getWidth() < dialog.width || dst.getHeight() < dialog.height) {
			dst = Image.createImage(dialog.width, dialog.height);
		}
		Graphics resultGraphics = dst.getGraphics();
		resultGraphics.setClip(0, 0, dialog.width, dialog.height);
		// Copies the part of the view's back buffer that lies under the dialog, so the frame is
		// drawn over what was on screen.
		resultGraphics.drawImage(dialog.view.backBuffer, -dialog.x, -dialog.y,
			Graphics.TOP | Graphics.LEFT);

		int x, lx, rx;
		int y, ty, by;

		// lx and ty are where the right and bottom border strips start; rx and by are the lengths
		// of the edges between the corners.
		lx = dialog.width - borderWidth;
		ty = dialog.height - borderWidth;
		rx = dialog.width - tileStep;
		by = dialog.height - tileStep;

		// nine-patch frame: corners, edges, then the tiled centre
		Graphics graphics = dst.getGraphics();
		graphics.drawImage(frameTiles[0], 0, 0, 20);
		graphics.drawImage(frameTiles[2], lx, 0, 20);
		graphics.drawImage(frameTiles[6], 0, dialog.height - borderWidth, 20);
		graphics.drawImage(frameTiles[8], lx, dialog.height - borderWidth, 20);
		// Each edge is tiled in steps of twice the border width and clipped between the corners;
		// with width 216 and border 8 the top tiles start at 8, 24, ... 200 inside the clip
		// 8..208.
		graphics.setClip(borderWidth, 0, rx, borderWidth);
		for (x = borderWidth; x < lx; x += tileStep) {
			graphics.drawImage(frameTiles[1], x, 0, 20);
		}
		graphics.setClip(borderWidth, ty, rx, borderWidth);
		for (x = borderWidth; x < lx; x += tileStep) {
			graphics.drawImage(frameTiles[7], x, ty, 20);
		}
		graphics.setClip(0, borderWidth, borderWidth, by);
		for (y = borderWidth; y < ty; y += tileStep) {
			graphics.drawImage(frameTiles[3], 0, y, 20);
		}
		graphics.setClip(lx, borderWidth, borderWidth, by);
		for (y = borderWidth; y < ty; y += tileStep) {
			graphics.drawImage(frameTiles[5], lx, y, 20);
		}
		// The centre tile fills the interior in the same steps, clipped to the inner rectangle.
		graphics.setClip(borderWidth, borderWidth, rx, by);
		for (x = borderWidth; x < lx; x += tileStep) {
			for (y = borderWidth; y < ty; y += tileStep) {
				graphics.drawImage(frameTiles[4], x, y, 20);
			}
		}
		return dst;
	}
}
