/*
 * Provides the base for full-screen menu screens that run a paint-driven phase machine and send
 * input to a list of action codes. Subclasses supply indexAt and hitTest to map a y position to a
 * list entry, and onDismissed for closing. Key or pointer input moves the cursor or calls
 * performAction, which either ends the screen (phase 6) or opens a Dialog through
 * view.setTransition. The dialog's result comes back through onResult, which reads the dialog kind
 * and the selected option. Input is accepted only in phases 2 and 3, and only while no dialog is
 * open or waiting.
 */
package unnamed;

import java.util.Vector;

public abstract class Screen extends GameScreenBase {
	private final GameMidlet app;
	/**
	 * Action code for each list entry, indexed by cursor.
	 */
	private int[] actions;
	/**
	 * Highlighted entry, or -1 when none; pointer devices start with none.
	 */
	public int cursor;
	/**
	 * Entry whose action is acted on in phase 6, saved because cursor may be reset in the
	 * meantime.
	 */
	private int savedCursor;
	/**
	 * Cursor move requested by the keys, applied by paint; -1 when none.
	 */
	private int pendingCursor = -1;
	/**
	 * Dialog currently handed to the view; onResult reads its kind and selection.
	 */
	private Dialog dialog;
	/**
	 * Dialog queued by the constructor; paint shows it once the screen is active in phase 2.
	 */
	private Dialog pendingDialog;
	/**
	 * Phase of the paint-driven machine: 0 and 1 start up, 2 and 3 take input, 4 and 5 lead to 6,
	 * which posts the result and moves to 7, where it stays.
	 */
	public int phase;
	private long phaseStart;

	/**
	 * Parallel arrays: the labels of the first-run dialog and the action code for each one.
	 */
	private String[] buttonLabels;
	private int[] buttonActions;
	private String[] menuLabels;
	private int[] menuActions;

	/**
	 * Marker posted with event 17; onMessage calls onDismissed when it receives this object.
	 */
	private static final Object closeToken = new Object();

	public Screen(
		GameCanvasView view, int[] actions
	) {
		super(view,
			240,
			400);
		app = view.controller;
		this.actions = actions;
		// Key-only devices start with the first entry highlighted; pointer devices start with
		// none.
		cursor = view.hasPointerEvents() ? -1 : 0;
		phase = 0;
		// Only the first screen created for the app sees ready false; it queues the opening dialog
		// unless recovery was requested.
		if (!app.ready) {
			app.ready = true;
			if (!app.recoveryRequested) {
				// When the store is open, a single OK with action 3 is offered; otherwise Accept
				// (action 0) and Exit (action 2).
				if (app.storeOpened) {
					buttonLabels = new String[] { "OK" };
					buttonActions = new int[] { 3 };
				} else {
					buttonLabels = new String[] { "Accept", "Exit" };
					buttonActions = new int[] { 0, 2 };
				}
				pendingDialog = Dialog.newDialog(
					view,
					Dialog.TYPE_DECISION,
					"Everyone knows what solitaire is about, right? Everyone couldn't be more wrong! Solitaire PRO will astound and surprise you from every angle like the Spanish Inquisition! No other Solitaire game has so many options to choose from, one could even say that with Solitaire PRO you'll truly learn what the game is really about. What do we have to offer? To start off, you can play both the Klondike and the FreeCell versions! Furthermore, you don't need to worry about finishing your game anymore - we have the so called \"proven games\" for that purpose. We have played them and we know they can be finished :) Thirdly, you can repeat previous moves endlessly, so don't worry about making mistakes. Fourthly, fifthly, sixthly... We can go on about the game forever, but that won't complete your solitaire, will it? But, but it's not nearly everything we have on offer! Know that your games don't just disappear into the ether when you finish them. Not only do you get satisfaction upon finishing a game, you also get bonus points! You can exchange the points later to earn additional reversals and thanks to that Solitaire PRO will NEVER EVER make you feel bored :)\n\nThe game plays out according to commonly known solitaire rules. The player is awarded points during the game. When the player successfully completes a session, the points he acquired are transferred to a common pool, which also unlocks additional options. After completing a game the player is also awarded \"credits\", which can be spent on card reversals and used again during the next games.\n\nSome of the game features available: unlimited Undo and Redo, tips, automatic game, \"proven game\" option, game ID support, options for convenience such as: turning the timer off or revealing single cards in Klondike Solitaire, an in-game shop with reversals and many more.\n\nControls: The application uses the touch screen. Move your finger across the screen to scroll through long texts and reveal hidden areas. Touch the buttons to perform actions (so called taps).\n\nGame version 1.1\nSolitaire PRO by Example Games Ltd.", buttonLabels
				);
			}
		}
	}

	/**
	 * Runs the action of the highlighted entry; callers make sure cursor is not -1.
	 */
	private void performAction() {
		savedCursor = cursor;
		switch (actions[cursor]) {
		// Action 0 skips straight to phase 6, where paint posts event 17 with closeToken.
		case 0:
			phase = 6;
			break;
		// Action 1 builds a menu dialog from parallel label and code lists; here it holds only
		// Close with code 3.
		case 1: {
			Vector labels = new Vector(9);
			Vector codes = new Vector(9);

			labels.addElement("Close");
			codes.addElement(new Integer(3));
	
			menuLabels =
				new String[labels.size()];
			menuActions =
				new int[menuLabels.length];
	
			for (int index = 0; index < menuLabels.length; ++index) {
				menuLabels[index] = (String) labels.elementAt(index);
				menuActions[index] =
					((Number) codes.elementAt(index)).intValue();
			}
	
			// preselect the "Close" entry
			int found = -1;
			int k;
			// Preselects the entry with code 3, falling back to the first entry.
			for (k = 0; k < menuActions.length; ++k) {
				if (menuActions[k] == 3) {
					found = k;
					break;
				}
			}
			if (found == -1 && menuActions.length > 0) {
				found = 0;
			}
			view.setTransition(dialog = Dialog.newDialog(
				view, Dialog.TYPE_MENU,
				"Everyone knows what solitaire is about, right? Everyone couldn't be more wrong! Solitaire PRO will astound and surprise you from every angle like the Spanish Inquisition! No other Solitaire game has so many options to choose from, one could even say that with Solitaire PRO you'll truly learn what the game is really about. What do we have to offer? To start off, you can play both the Klondike and the FreeCell versions! Furthermore, you don't need to worry about finishing your game anymore - we have the so called \"proven games\" for that purpose. We have played them and we know they can be finished :) Thirdly, you can repeat previous moves endlessly, so don't worry about making mistakes. Fourthly, fifthly, sixthly... We can go on about the game forever, but that won't complete your solitaire, will it? But, but it's not nearly everything we have on offer! Know that your games don't just disappear into the ether when you finish them. Not only do you get satisfaction upon finishing a game, you also get bonus points! You can exchange the points later to earn additional reversals and thanks to that Solitaire PRO will NEVER EVER make you feel bored :)\n\nThe game plays out according to commonly known solitaire rules. The player is awarded points during the game. When the player successfully completes a session, the points he acquired are transferred to a common pool, which also unlocks additional options. After completing a game the player is also awarded \"credits\", which can be spent on card reversals and used again during the next games.\n\nSome of the game features available: unlimited Undo and Redo, tips, automatic game, \"proven game\" option, game ID support, options for convenience such as: turning the timer off or revealing single cards in Klondike Solitaire, an in-game shop with reversals and many more.\n\nControls: The application uses the touch screen. Move your finger across the screen to scroll through long texts and reveal hidden areas. Touch the buttons to perform actions (so called taps).\n\nGame version 1.1\nSolitaire PRO by Example Games Ltd.",
				menuLabels, found != -1 ? found : 0));
			break;
		}
		// Action 4 asks for confirmation; choosing Yes (index 1) sets phase 6 in onResult, and
		// savedCursor still points at this action.
		case 4: {
			view.setTransition(dialog = Dialog.newDialog(
				view, Dialog.TYPE_QUIT, "Close the application?",
				new String[] { "No!", "Yes" }));
		}
		default:
			break;
		}
		// On pointer devices the highlight is cleared once the action has run.
		if (view.hasPointerEvents()) {
			cursor = -1;
		}
	}

	public abstract void onDismissed();

	/**
	 * Messages not handled by the base class are checked for closeToken, which ends the screen
	 * through onDismissed.
	 */
	public boolean onMessage(
		Object token
	) {
		if (!super.onMessage(token)) {
			if (token == closeToken) {
				onDismissed();
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Handles the dialog's result by its kind; dialog must be non-null here.
	 */
	public final void onResult(
		Object token
	) {
		switch (dialog.kind) {
		case Dialog.TYPE_DECISION:
			// Maps the chosen button to its action code: 0 or 3 opens the store, 2 posts event 10;
			// any other code leaves dialog unchanged, so it is set as the transition again.
			switch (buttonActions[dialog.getSelected()]) {
			case 0:
			case 3:
				// When openStore returns false, EMPTY_TRANSITION is used as a marker so the check
				// below skips setTransition.
				dialog = app.openStore()
					? null
					: GameCanvasView.EMPTY_TRANSITION;
				break;
			case 2:
				dialog = null;
				app.postEvent(10, null);
				break;
			};
			break;
		case Dialog.TYPE_MENU:
		default:
			dialog = null;
			break;
		// In the quit dialog index 1 is Yes, which leads through phase 6 to posting event 10.
		case Dialog.TYPE_QUIT:
			if (dialog.getSelected() == 1) {
				phase = 6;
			}
			dialog = null;
			break;
		}
		// The marker becomes null without a setTransition call; every other value, including null,
		// is passed to the view.
		if (dialog == GameCanvasView.EMPTY_TRANSITION) {
			dialog = null;
		} else {
			view.setTransition(dialog);
		}
	}

	/**
	 * Key navigation works only in phase 2 with no dialog shown or queued; false is always
	 * returned.
	 */
	public boolean onKey(
		int event, int key
	) {
		if (phase == 2 && dialog == null && pendingDialog == null) {
			switch (key) {
			case -2:
			case -1:
				// Event 1 is ignored for the direction keys.
				if (event == 1) {
					break;
				}
				// With nothing highlighted, key -2 picks the first entry and key -1 the last.
				if (cursor == -1) {
					cursor = key == -2
						? 0
						: actions.length - 1;
				} else {
					// Wraps around the list: with 3 entries and cursor 0, key -1 gives (3 + 0 - 1)
					// % 3 = 2; paint applies it.
					pendingCursor = (
						actions.length
							+ cursor
							+ (key == -2 ? 1 : -1)
					) % actions.length;
				}
				break;
			// Key -5 runs the highlighted entry on event 0.
			case -5:
				if (event == 0 && cursor != -1) {
					performAction();
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Pointer selection: a press highlights the entry under y, moving off it clears the highlight,
	 * and releasing on the same entry runs it; x is not used.
	 */
	public boolean onPointer(
		int event, int x, int y
	) {
		if (
			phase == 2 || phase == 3
		) {

			if (dialog == null && pendingDialog == null) {
				switch (event) {
					case 0:
						int index;
						if ((
							index = indexAt(y)
							) < 0 || index >= actions.length
						) {
							cursor = -1;
						} else {
							cursor = index;
						}
						break;
					case 1:
						if (cursor != -1) {
							if (hitTest(y, cursor)) {
							} else {
								cursor = -1;
							}
						}
						break;
					case 2:
						if (
							cursor != -1
								&& hitTest(y, cursor)) {
							performAction();
						}
						break;
				}
			}
		}
		return false;
	}

	public abstract int indexAt(int y);
	public abstract boolean hitTest(int y, int index);

	/**
	 * Advances the phase machine one step per frame and always returns false.
	 */
	public boolean paint() {
		int next = -1;

		label:
		{
		switch (phase) {
		// Phases 0 and 1 use no delay: phaseStart is now, so the fall-through sets next to 2 in
		// the same frame.
		case 0:
			phaseStart = now;
			next = 1;
		case 1:
			if (now >= phaseStart) { next = 2; };
			break label;

		case 2:
			// The queued dialog is shown only once the screen is active; it also blocks input from
			// then on.
			if (active && pendingDialog != null) {
				view.pendingTransition =
					dialog = pendingDialog;
				pendingDialog = null;
			}
			// A pending cursor move falls through into phase 3, where now equals phaseStart, so
			// the cursor moves in this same frame and the phase stays 2.
			if (pendingCursor != -1) {
				phaseStart = now;
				next = 3;
			} else break label;
		case 3:
			if (now >= phaseStart) { next = 2;
				cursor = pendingCursor;
				pendingCursor = -1; };
			break label;

		case 4:
			phaseStart = now;
			next = 5;
		case 5:
			if (now >= phaseStart) { next = 6; };
			break label;

		// Posts the result for the saved entry: action 0 sends event 17 with closeToken, and
		// action 4 (confirmed quit) sends event 10.
		case 6:
			switch (actions[savedCursor]) {
			case 0:
				app.postEvent(
					17, closeToken);
				break;
			case 4:
				app.postEvent(
					10,
					null);
				break;
			}
			next = 7;
			break label;

		// Phase 7 and any unknown phase do nothing, so the screen stays there.
		default:
			break label;
		}
		}

		// The phase changes only after the whole switch, so each frame sees one consistent phase.
		if (next != -1) {
			phase = next;
		}
		return false;
	}
}
