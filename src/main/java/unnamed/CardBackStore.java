/*
 * Runs the card-back store and picker: it lists backs with their prices, lets the user scroll with
 * keys, taps or drags, and sells or selects backs. rebuildList fills visibleIndices from the mode
 * and the showAll filter, and selectedIndex always points into that array. paint draws a six-row
 * scrolled window from scrollY and plays the key-driven scroll animation. handleBuyDialog opens
 * and answers the buy dialog, whose button ids come back through onMenuCommand. Purchases change
 * gameState credits, animate the credit counter through pendingAction 2 and mark the back owned.
 * Mode 3 picks among owned backs instead of selling, and mode 4 halves prices.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import pl.calmetix.pasjans.M;

public final class CardBackStore extends ButtonScreen {

	/**
	 * The array index is the back id, which is also the frame index in the "backs" strip.
	 */
	private static final String[] backNames = new String[] {
		"Standard", "Flower 1", "Skull 1", "Respite", "Flower 2", "Flower 3",
		"Car", "Kitty", "Girl 1", "Girl 2", "Girl 3", "Girl 4", "Skull 2",
		"Dragon"
	};
	/**
	 * Base prices by back id; getPrice multiplies by 100 (and halves them in mode 4), and a 0
	 * entry makes the back owned from the start.
	 */
	private static final int[] backPrices = new int[] {
		0, 500, 500, 1000, 2500, 5000, 10000, 50000, 50000, 75000, 150000,
		175000, 200000, 200000
	};

	/**
	 * Price strings cached per back id so paint does not format numbers each frame.
	 */
	private String[] priceTexts;
	
	/**
	 * Mode 3 picks among owned backs, mode 4 halves prices, mode 2 returns to bonus screen 3 on
	 * exit, and the remaining modes return to the menu.
	 */
	private final int mode;
	private final int viewHeight, separatorHeight, rowHeight,
		cardWidth, cardHeight;
    private final int textX, rowY, nameY, priceY, priceLabelY;

    private final int rowX, dividerImageHeight;

    /**
     * scrollStep moves the list by one row; scrollSpan is both the step's distance base and the
     * animation's length in the time units that onKey and paint use.
     */
    private final int scrollStep, scrollSpan;
	/**
	 * Zero means no scroll animation is running; otherwise it is the time the current step ends.
	 */
	private long scrollAnimEnd = 0;
	private boolean scrollDown, dragged;
	/**
	 * Integer.MIN_VALUE in both means no touch is in progress on the list.
	 */
	private int scrollY, dragStartY = Integer.MIN_VALUE,
		dragY = Integer.MIN_VALUE;

	private TextItem hintLabel;
	private boolean showAll;
	
	public CardBackStore(final M canvas,
		final int mode) {
		super(canvas, 0, 0, 240, 400);

		this.mode = mode;
		
		cardBacksImage = M.loadImage("backs");
		selectionImage = M.loadImage("sel2");
		dividerImage = M.loadImage("div");
		shadowImage = M.loadImage("shd");

		priceFont = canvas.getFontBold();
		// The grey bold font is made once and kept in canvas.fonts[3], so later store screens
		// reuse it.
		if (null == canvas.fonts[3])
			canvas.fonts[3] =
				canvas.getFontBold()
					.recolor(0x999999);
		soldPriceFont = canvas.fonts[3];
		
		priceLabelFont = canvas.bodyFont;
		soldLabelFont = canvas.getFontGrey();
		nameFont = canvas.bodyFont;
		soldNameFont = canvas.getFontGrey();

		// The strip holds 15 frames side by side: the 14 backs plus frame 14, the covered back.
		cardWidth = cardBacksImage.getWidth() / 15;
		cardHeight = cardBacksImage.getHeight();
		separatorHeight = dividerImage.getHeight();
		// A row is a divider plus the selection image's height, so the highlight exactly fills the
		// space under a divider.
		rowHeight = separatorHeight + selectionImage.getHeight();
		
		// the list shows six rows at a time
		viewHeight = 6 * rowHeight;
		scrollStep = rowHeight;
		scrollSpan = viewHeight;

		// Shift binds looser than minus, so this is (240 - dividerWidth) / 2, which centers the
		// divider on the 240-wide screen.
		rowX = 240 - dividerImage.getWidth() >> 1;
		dividerImageHeight = dividerImage.getHeight();
		
		// Widget 0 is the credit display that CreditCounter animates; the other two are the
		// soft-key buttons.
		setItems(new MenuButton[] {
			new ButtonBuilder(canvas, 13, 27, null,
			M.loadImage("tcre"), M.loadImage("bn"))
			.build(canvas.getFontBold()), new MenuButton(canvas, 160,
				M.loadImage("bs1")), new MenuButton(canvas, 0,
				M.loadImage(3 == mode ? "bs3" : "bs2"))
		});
		initButtons();
		getWidget(0).value = getCredits();
		creditCounter = new CreditCounter(getWidget(0));
		
		textX = 7 + cardWidth + 3;
		// Centers the card in the row space below the divider; e.g. row 100, card 80, divider 4
		// gives (16 >> 1) + 4 = 12.
		rowY = (rowHeight - cardHeight - separatorHeight >> 1) + separatorHeight;
		// Mode 3 shows no price rows, so the name is centered on the card, and the hint text sits
		// just above the credit widget.
		if (3 == this.mode) {
			nameY = rowY + ((cardHeight - nameFont.imageHeight) >> 1);
			getWidget(0).addFlags(256);
			hintLabel = new TextItem(view, 22, getWidget(0).y - 2, 196, "Want more reversals? Check out the store!",
				canvas.bodyFont);
		}
		else
			nameY = rowY + 6;
		priceY = rowY + cardHeight - priceFont.imageHeight - 6;
		// Lines up the bottom of the smaller label with the price text plus a seventh of the label
		// height; e.g. price font 20 and label 14 give priceY + 6 + 2.
		priceLabelY = priceY + priceFont.imageHeight
			- priceLabelFont.imageHeight + (priceLabelFont.imageHeight / 7);

		priceTexts = new String[backNames.length];
		for (int i = 0; i < priceTexts.length; ++i) {
			priceTexts[i] = Integer.toString(getPrice(i));
			// Free backs (price 0) are marked owned on every store entry, so "Standard" is always
			// available.
			if (0 == backPrices[i])
				canvas.gameState.markOwned(i);
		}

		// Modes 2 and 3 open on the back currently in use; the rest pass -1, which with no list
		// yet starts at the first row.
		rebuildList(3 == this.mode || 2 == this.mode ? getSelectedBack() : -1);
		setTitle("store");
	}		
		
	public final void release() {
		shadowImage = null;
		dividerImage = null;
		selectionImage = null;
		cardBacksImage = null;
		soldNameFont = nameFont = null;
		soldPriceFont = priceFont = null;
		soldLabelFont = priceLabelFont = null;
		visibleIndices = null;
		for (int i = 0; i < priceTexts.length; ++i)
			priceTexts[i] = null;
		priceTexts = null;
		creditCounter = null;
		hintLabel = null;
		
		super.release();
	}

	final int getCardWidth() {
		return cardWidth;
	}

	final int getCardHeight() {
		return cardHeight;
	}
	
	/**
	 * The active back is kept per entry of gameState.columns, at the current index.
	 */
	private int getSelectedBack() {
		return canvas.gameState
			.columns[canvas.gameState.currentIndex].selectedBack;
	}
	
	/**
	 * Returns the change to scrollY that brings the selected row into the window. E.g. row 50,
	 * window 300, scrollY 0 and selection 7 give scrollTop 350 ≥ 300, so delta = 0 - (350 - 300 +
	 * 50) = -100, which shows rows 2 to 7. A positive delta scrolls up to a row above the window.
	 */
	private int getSnapDelta() {
		final int scrollTop = selectedIndex * rowHeight;
		final int scrollRealOffset = -scrollY;
		
		if (scrollTop < scrollRealOffset)
			return scrollRealOffset - scrollTop;
		else if (scrollRealOffset + viewHeight
			<= scrollTop)
			return scrollRealOffset
				- (scrollTop - viewHeight + rowHeight);
		else
			return 0;
	}
	
	private void snapToSelected() {
		final int delta;
		if (0 != (delta = getSnapDelta()))
			scrollY += delta;
	}
	
	private long getCredits() {
		return canvas.gameState.credits;
	}
	
	private void addCredits(final long count) {
		canvas.gameState.credits += count;
	}
	
	private int getListHeight() {
		if (null != visibleIndices)
			return visibleIndices.length * rowHeight;
		return 0;
	}
	
    /**
     * A negative target keeps the back that is selected now. The new selection is the last visible
     * back whose id is at most the target, so a back that the filter has hidden falls back to the
     * nearest earlier visible one, or to row 0.
     */
    private void rebuildList(int target) {		
		if (0 > target)
			target = (null == visibleIndices || selectedIndex
				>= visibleIndices.length) ? 0
				: visibleIndices[selectedIndex];
		selectedIndex = 0;

		int count = 0;
		for (int i = 0; i < backNames.length; ++i) {
			if (true == isVisibleItem(i))
				++count;
		}

		visibleIndices = new int[count];
		count = 0;
		for (int i = 0; i < backNames.length; ++i) {
			if (false == isVisibleItem(i))
				continue;
			if (i <= target)
				selectedIndex = count;
			visibleIndices[count++] = i;
		}

		// Scroll resets to the top and then jumps straight to the selection, with no animation.
		scrollY = 0;
		snapToSelected();
    }

	/**
	 * Mode 3 lists only owned backs; elsewhere, with showAll set, only backs not yet owned are
	 * listed, and otherwise all are.
	 */
	private boolean isVisibleItem(final int index) {
		if (3 == mode) {
			return canvas.gameState.isOwned(index);
		}
		else {
			if (true == showAll)
				return false == canvas.gameState.isOwned(index);
		}
		return true;
	}
	
	/**
	 * E.g. base 500 gives 50000 credits, or 25000 in mode 4.
	 */
	private int getPrice(final int id) {
		return ((4 == mode) ? (backPrices[id] >> 1) : backPrices[id]) * 100;
	}

	public final boolean paint() {
		// When the credit counter stops changing after a purchase, the pending state moves from 2
		// to 1.
		if (false == creditCounter.tick(now)
			&& true == isPending(2))
			pendingAction = 1;
		
        int scrollPos = scrollY;
        // The position shown during a step is scrollY plus a share of one row that grows with
        // time; scrollY itself is updated only when the step ends.
        if (0 != scrollAnimEnd) {
        	final int scrollMinPos = viewHeight - getListHeight();
        	if (now > scrollAnimEnd) {
        		scrollPos = scrollY
        			+ ((true == scrollDown) ? 1 : -1)
        			* scrollStep;
        		if (scrollPos < scrollMinPos)
        			scrollPos = scrollMinPos;
        		if (scrollPos > 0)
        			scrollPos = 0;
        		scrollAnimEnd = 0;
        		scrollY = scrollPos;
        	}
        	else {
	    		// The share is (elapsed / scrollSpan) of a row; e.g. span 300 with 150 left gives
	    		// half a row. scrollDown adds to scrollY, which brings earlier rows into view.
	    		scrollPos = scrollY
	    			+ ((true == scrollDown) ? 1 : -1)
	    			* scrollStep * (int)(scrollSpan - scrollAnimEnd + now)
	    			/ scrollSpan;
	    		// Reaching either end of the list ends the step at once by moving its end time to
	    		// now.
	    		if (scrollPos < scrollMinPos) {
	    			scrollPos = scrollMinPos;
	    			scrollAnimEnd = now;
	    		}
	    		else if (scrollPos > 0) {
	    			scrollPos = 0;
	    			scrollAnimEnd = now;
	    		}
        	}
        	// Flag 16384 asks for the list to be repainted even when the full screen is not being
        	// redrawn.
        	setFlag(16384, true);
        }

        if (true == visible) {
        	paintBackground();
			for (int i = 0; i < items.length; ++i)
				items[i].render(0, graphics);
			if (null != hintLabel) {
				hintLabel.visible = visible;
				hintLabel.render(0, graphics);
			}
        }

        // The list is drawn on every full repaint and whenever scrolling, dragging or a selection
        // change set flag 16384.
        if (true == visible || true == hasFlag(16384)) {
			int offset = -scrollPos;
			final int initialCursorY = 70;
			
			beginPaint();

			// The clip keeps rows inside the window that starts at y 70, plus half a divider above
			// it for the first divider.
			graphics.clipRect(0, initialCursorY - (dividerImageHeight >> 1),
				width, viewHeight + dividerImageHeight);

			paintBackground();

			// E.g. offset 120 and row 50 start at item 2 with y = 50, so its top 20 pixels are
			// clipped.
			int y = initialCursorY - offset % rowHeight;
			int firstItemIndex = offset / rowHeight;

			final int cursorIndex = selectedIndex;

			for (int i = firstItemIndex; i < visibleIndices.length; i++, y += rowHeight) {
				if (y >= initialCursorY + viewHeight)
					break;

				graphics.drawImage(dividerImage, rowX, y, 0x14);

				final int backId = visibleIndices[i];

				// buyAvailable holds whether the back is owned, and paint uses it to pick the sold
				// look.
				final boolean buyAvailable = canvas.gameState.isOwned(backId);
				// Unowned backs show their real image only after preview is unlocked (gameState
				// flag 65536).
				final boolean show = buyAvailable || canvas.gameState.hasFlag(
					65536);

				if (show) {
					graphics.drawRegion(cardBacksImage, cardWidth * backId,
						0, cardWidth, cardHeight, 0, textX - cardWidth - 3,
						rowY + y, 0x14);
				} else {
					// frame 14 is the covered back shown while the preview is locked
					graphics.drawRegion(cardBacksImage, 14 * cardWidth, 0,
						cardWidth, cardHeight, 0, textX - cardWidth - 3,
						rowY + y, 0x14);
				}

				BitmapFont nameFont, labelFont;
				// Outside mode 3, owned backs get a shadow over the card and grey text.
				if (true == buyAvailable && 3 != mode) {
					graphics.drawImage(shadowImage, textX - cardWidth - 3,
						rowY + y, 0x14);
					nameFont = this.soldNameFont;
					labelFont = this.soldLabelFont;
				} else {
					nameFont = this.nameFont;
					labelFont = this.priceLabelFont;
				}

		        nameFont.drawText(graphics, backNames[backId],
		        	textX, nameY + y, 0);
				// Mode 3 marks the active back at the right edge in place of a price; other modes
				// show a label and the price right-aligned at x 233.
				if (3 == mode) {
					if (getSelectedBack() == backId)
						nameFont.drawText(graphics, "<<<<",
							233, nameY + y, 1);
				}
				else {
					labelFont.drawText(graphics,
						buyAvailable ? "sold for:" : "price:",
						textX, priceLabelY + y, 0);

					((true == buyAvailable) ? this.soldPriceFont : this.priceFont).drawText(graphics,
						this.priceTexts[backId],
						233, priceY + y, 1);
				}

                // The highlight shows while a press on a row has not yet become a drag, or while
                // flag 1024 is set.
                if (cursorIndex == i
					&& ((Integer.MIN_VALUE != dragY && false == dragged)
					|| true == hasFlag(1024))) {
                    graphics.drawImage(selectionImage, rowX, y
						+ separatorHeight, 0x14);
                }
            }

            flushScreen();
			final int listHeight;
			// A scroll track appears only when the list is taller than the six-row window.
			if (viewHeight < (listHeight = getListHeight()))
				M.drawScrollTrack(graphics, listHeight, viewHeight, offset);
			setFlag(16384, false);
		}
		// While the counter animates, only the credit widget is redrawn, with flag 64 set just for
		// that render.
		if (true == isPending(2)) {
			if (true == creditCounter.changed) {
				creditCounter.widget.setFlag(64, true);
				creditCounter.widget.render(0, graphics);
				creditCounter.widget.setFlag(64, false);
			}
		}
		else if (true == isPending(1)
			&& true == hasFlag(1024)) {
			processPending();
		}
		endPaint();

        return false;
    }

	/**
	 * A finished message sets the pending state to 1. In mode 3, when returning to scene 103 or
	 * 104 and the owned backs add up to 0 credits, a dialog offers the store; its ids 2500 and
	 * 2501 come back through onMenuCommand.
	 */
	public final boolean onMessage(final Object message) {
		super.onMessage(message);
		if (message == finishedMessage) {
			pendingAction = 1;
			if (3 == mode && (103 == canvas.returnScene
				|| 104 == canvas.returnScene)) {
				long total = 0;
				for (int i = 0; i < backPrices.length; ++i) {
					if (false == canvas.gameState.isOwned(i))
						continue;
					total += getPrice(i);
				}
				if (0 >= total) {
					showDialog(2500, "Want more reversals? Check out the store!"
						+ "\n\nYou can acquire additional reversals with bonus images on them with credits earned by playing solitaire...",
							new String[] { "Go to store", "Next time" });
					return true;
				}
			}
			requestRedraw();
			return true;
		}
		return false;
	}
	
    /**
     * Keys -1 and -2 move the selection up and down, -6 and -7 run menu commands 2 and 1, and -5
     * opens the buy dialog.
     */
    public final boolean onKey(int keyType, int keyCode) {
    	final long time = toTime(canvas.getPlayTime());
    	
        if (true == super.onKey(keyType, keyCode)) {
	    	switch (keyCode) {
	    	case -2:
	    		// Key type 1 and a running scroll step are ignored. snapToSelected first brings
	    		// back a selection that a drag left off screen, so a new step only starts when the
	    		// moved selection is just past the window's edge.
	    		if (1 != keyType && 0 == scrollAnimEnd) {
	    			snapToSelected();
	    			boolean changed = false;
					if (selectedIndex < visibleIndices.length - 1) {
						++selectedIndex;
						changed = true;
					}
	                // scrollDown false lowers scrollY, moving the list up to show the next row.
	                if (true == changed && 0 != getSnapDelta()) {
	                	scrollDown = false;
	                	scrollAnimEnd = time + scrollSpan;
	            	}
	            }
	    		break;
	    		
	    	case -1:
	    		if (1 != keyType && 0 == scrollAnimEnd) {
		    		snapToSelected();
	    			boolean changed = false;
					if (selectedIndex > 0) {
						--selectedIndex;
						changed = true;
					}
	                if (true == changed && 0 != getSnapDelta()) {
	                	scrollDown = true;
	                	scrollAnimEnd = time + scrollSpan;
	            	}
	            }
	    		break;
	    		
    		case -6:
    			onMenuCommand(2);
    			break;
    			
    		case -7:
    			onMenuCommand(1);
    			break;

			case -5:
				handleBuyDialog(100);
				break;
    			
    		default:
    			break;
    		}
    		
    		requestRedraw();
	    }

    	return false;
    }

	/**
	 * An open dialog takes all pointer input, in coordinates relative to this screen; a release on
	 * an action runs dialogBase plus that action, and a release outside it closes it unless it is
	 * scrolling.
	 */
	public final boolean onPointer(final int type,
		final int x, final int y) {
		if (null != dialog) {
			if (true == dialog.onPointer(type, x - this.x, y - this.y)
				&& 2 == type) {
				onMenuCommand(dialogBase + dialog.getSelectedAction());
			} else if (2 == type
				&& false == dialog.isScrolling()
				&& false == dialog.contains(x - this.x, y - this.y))
				closeDialog();
		}
    	else if (true == super.onPointer(type, x, y)) {
			if (2 == type) {
				dragStartY = dragY = Integer.MIN_VALUE;
	    		onMenuCommand(getSelectedAction());
	    	}
    		
    		requestRedraw();
    	}
    	else if (Integer.MIN_VALUE != dragY) {
    		// A move scrolls by the finger's travel, kept between viewHeight - listHeight and 0;
    		// once the finger gets more than 12 pixels from the start point, the press counts as a
    		// drag.
    		if (1 == type) {	    		
	    		scrollY = Math.min(0, Math.max(viewHeight
	    			- getListHeight(), scrollY + y - dragY));
	    		dragY = y;
	    		if (12 < Math.abs(dragStartY - y))
	    			dragged = true;
    		}
    		else if (2 == type) {
    			// A release without a drag is a tap and opens the buy dialog for the row under it.
    			if (false == dragged)
    		    	handleBuyDialog(100);
    			else
    				dragged = false;
    			dragStartY = dragY = Integer.MIN_VALUE;
    		}
    		
    		setFlag(16384, true);
    	}
    	else if (0 == type) {
    		final int initialCursorY = 70;
    		int hitIndex = -1;
    		int snappedIndex = -1;
    		// Row from press point; e.g. y 170, scrollY -50 and row 50 give (170 + 50 - 70) / 50 =
    		// 3. A press below the last row starts no touch and keeps the selection.
    		if (initialCursorY <= y && y <= initialCursorY + viewHeight)
    			snappedIndex = hitIndex = (y - scrollY - initialCursorY)
    				/ rowHeight;
    		if (hitIndex >= visibleIndices.length)
    			hitIndex = -1;
            
            if (0 <= hitIndex) {
            	dragStartY = dragY = y;
	    		this.selectedIndex = snappedIndex;
		        setFlag(16384, true);
            }
    	}
    	else if (2 == type) {
    		requestRedraw();
    	}
    	
    	return false;
    }
    
    /**
     * Handles results of actions 8 to 11; a false proceed closes the dialog and changes nothing.
     */
    public final void onAction(final int action, final boolean proceed) {
		if (true == proceed) {
			switch (action) {
			case 8:
			case 9:
			case 10:
				// Codes 8 to 10 match the codes that handleBuyDialog passes to selectLevel. The
				// charge is added before the price is taken, and chargeAmount always covers the
				// shortfall, so credits do not go negative. The back bought is the one selected
				// now.
				addCredits(chargeAmount);
				pendingAction = 2;
				creditCounter.tick(getCredits(), toTime(canvas.getPlayTime()));
				
				final int id = visibleIndices[selectedIndex];
				addCredits(-getPrice(id));
				pendingAction = 2;
				creditCounter.tick(getCredits(), toTime(canvas.getPlayTime()));
				
				canvas.gameState.markOwned(id);
				
				break;

			// Code 11 matches the selectLevel(11) call made from dialog 2300, and sets the flag
			// that unlocks previews.
			case 11:
				canvas.gameState.addFlags(65536);
				break;
			}
			
			canvas.saveGame();
		}
		else {
			dismissDialog();
		}
		requestRedraw();
    }
    
    public final void onMenuCommand(final int id) {
		switch (id) {
		case 1:
			// Command 1 leaves the store to a target that depends on the mode; modes 3 and 4 post
			// event 11 with scene 103 plus the current index.
			switch (mode) {
			case 2:
				canvas.showBonus(3);
				break;

			case 3:
			case 4:
				canvas.postEvent(11,
					new Integer(103
						+ canvas.gameState.currentIndex));
				break;
			
			default:
				canvas.showMenu();
				break;
			}			
			break;

		case 2:
			if (3 == mode) {
				canvas.showBonus(2);
				break;
			}
			// The options dialog uses base 1000, so its three entries come back as 1000 (preview),
			// 1001 (filter) and 1002 (help).
			showDialog(1000, 1, new String[] { "Enable preview",
				(false == showAll) ? "Show available" : "Show all", "Help" },
					0, 0);
			// When preview is already unlocked, entry 0 gets focus flag 1 and the selection then
			// moves to entry 1.
			if (true == canvas.gameState.hasFlag(65536)) {
				dialog.setSelected(0);
				dialog.setFocusedFlag(1);
				dialog.setSelected(1);
			}
			dialog.showFocus();
			break;
			
		case 1002:
			closeDialog();
			showDialog(2000,
				"You can acquire additional reversals here."
				+ " You can pay with credits acquired while playing solitaire"
				+ " or with additional ones acquired through charging.\n\n"
				+ "OPTIONS\n\n"
				+ "~ Show available/all\n\n"
				+ "The reversals are shown in this order: available for purchase or all.\n\n"
				+ "~ Turn on the preview\n\n"
				+ "This option allows you to preview reversals before buying them.", Dialog.okLabels);
			break;

		// Toggling the filter rebuilds the list and keeps the same back selected when it is still
		// listed.
		case 1001:
			closeDialog();
			showAll = !showAll;
			rebuildList(-1);
			break;

		case 1000:
			setBlocked(true);
			showDialog(2300, null,
				"The reversal preview before buying option is enabled after unlocking the feature a single time. Press OK to unlock.");
			break;
			
		case 2000:			
		case 2501:
			dismissDialog();
			break;

		// The buy dialog uses base 2200, so its button indices come back here and go to
		// handleBuyDialog.
		case 2201:
		case 2202:
		case 2200:
			handleBuyDialog(id);
			break;

		case 2300:
			dismissDialog();
			canvas.selectLevel(11);
			break;

		case 2301:
			dismissDialog();
			break;
			
		case 2500:
			dismissDialog();
			canvas.showBonus(2);
			break;
			
		default:
			super.onMenuCommand(id);
			break;
		}
		requestRedraw();
    }

	/**
	 * Called with 100 to open the dialog for the selected back, or with 2200 plus a button index
	 * to act on the user's choice. In mode 3 it only sets the current column's back, and it does
	 * nothing for owned backs.
	 */
	private void handleBuyDialog(final int id) {
		final int index = visibleIndices[selectedIndex];

		if (3 == mode) {
			canvas.gameState.columns[canvas.gameState.currentIndex]
				.selectedBack = index;
			requestRedraw();
			return;
		}
		else if (true == canvas.gameState.isOwned(index)) {
			return;
		}

		final int chargeDisabled;
		if (4 == mode)
			chargeDisabled = 1;
		else
			chargeDisabled = 0;
		final int price = getPrice(index);
		final long credits = getCredits();
		
		// Picks the smallest charge pack that covers the shortfall; e.g. price 5,000,000 and
		// credits 1,200,000 leave 3,800,000, which gives 5,000,000 and code 9. A shortfall above
		// 50,000,000 offers no charge.
		int chargeCode = 0;
		chargeAmount = 0;
		if (0 < price - credits) {
			if (price - credits <= 1000000) {
				chargeAmount = 1000000;
				chargeCode = 8;
			}
			else if (price - credits <= 5000000) {
				chargeAmount = 5000000;
				chargeCode = 9;
			}
			else if (price - credits <= 50000000) {
				chargeAmount = 50000000;
				chargeCode = 10;
			}
		}
		// Buttons depend on whether the user can afford the back, can charge for it, and has not
		// yet unlocked preview; the content is a CardBackItem, drawn as frame 14 while preview is
		// locked, and a note about missing credits.
		if (100 == id) {
			final boolean isBuyAvailable = false == canvas.gameState.isOwned(index)
				&& price <= credits;
			final boolean isChargeAvailable = false == canvas.gameState.isOwned(index)
				&& 0 < chargeAmount;
			final boolean isPreviewAvailable = false == canvas.gameState.isOwned(index)
				&& false == canvas.gameState.hasFlag(65536);
			
			if (true == isBuyAvailable) {
				if (true == isPreviewAvailable)
					dialogButtons = new String[] { "Enable preview", "Buy", "Next time" };
				else
					dialogButtons = new String[] { "Buy", "Next time" };
			}
			else if (true == isChargeAvailable) {
				if (true == isPreviewAvailable)
					dialogButtons = new String[] { "Charge " + M.formatCount(chargeAmount), "Enable preview", "Next time" };
				else
					dialogButtons = new String[] { "Charge " + M.formatCount(chargeAmount), "Next time" };
			}
			else {
				if (true == isPreviewAvailable)
					dialogButtons = new String[] { "Enable preview", "Close" };
				else
					dialogButtons = new String[] { "Close" };
			}

			final int width = Dialog.defaultWidth();
			final boolean buyAvailable = canvas.gameState.isOwned(index);
			showOptions(2200, new GameScreenBase[] {
				new CardBackItem(this,
					view, width, cardBacksImage,
					(buyAvailable || canvas.gameState.hasFlag(
						65536)) ? index : 14,
					backNames[index], buyAvailable ? -1 : price,
					buyAvailable ? -1 : credits, canvas.bodyFont),
				new TextItem(view, 0, 0, width,
					((credits < price && false == buyAvailable) ? ("Not enough credits to buy a reversal."
					+ ((0 != chargeDisabled)
					|| (0 == chargeAmount) ? ""
					: "You can however gain more of them by pressing <Charge>."))
					: ""), canvas.bodyFont)
			}, dialogButtons);
		}
		else if (2200 <= id) {
			dismissDialog();
			
			// The choice indexes the button labels kept from the call that opened the dialog, so
			// the labels must survive until this point.
			final int choice = id - 2200;

			// The == test works because both sides are the same interned string literal; the
			// "Charge" label is built at runtime, so it is matched with startsWith.
			if (dialogButtons[choice] == "Buy") {
				addCredits(-price);
				pendingAction = 2;
				creditCounter.tick(getCredits(), toTime(canvas.getPlayTime()));

				canvas.gameState.markOwned(index);
			}
			else if (dialogButtons[choice] == "Enable preview") {
				showDialog(2300, null,
					"The reversal preview before buying option is enabled after unlocking the feature a single time. Press OK to unlock.");
			}
			else if (true == dialogButtons[choice].startsWith("Charge")) {
				canvas.selectLevel(chargeCode);
			}

			dialogButtons = null;
		}
	}

	/**
	 * Labels of the open buy dialog; they are set when it opens and cleared after a choice.
	 */
	private String[] dialogButtons;
	/**
	 * Charge pack chosen by the last handleBuyDialog call; onAction adds it on a successful
	 * charge.
	 */
	private long chargeAmount;
    private int selectedIndex;
    /**
     * Back ids currently listed, in id order; selectedIndex indexes this array.
     */
    private int[] visibleIndices;
    
    private Image cardBacksImage, shadowImage, selectionImage, dividerImage;
    private BitmapFont priceLabelFont, soldLabelFont, priceFont, soldPriceFont, nameFont, soldNameFont;
	private CreditCounter creditCounter;
}
