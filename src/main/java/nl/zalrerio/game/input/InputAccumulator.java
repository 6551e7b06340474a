/*
 * Gathers keyboard, mouse-button, scroll and focus events into sets and counters that a consumer
 * reads through the getters and resets with clearAll, so each read covers events since the last
 * clear. Updating and clearing are synchronized on the instance. A press removes the code from the
 * released set, so release-then-press shows only as pressed, while press-then-release shows in
 * both.
 */
package nl.zalrerio.game.input;

import nl.zalrerio.collections.DenseIntSet;

/**
 * Accumulates keyboard, mouse and focus input events.
 */
public class InputAccumulator {

	private boolean collectsMouseEvents, focusChanged;
	private int mouseX, mouseY, mouseScroll;
	private DenseIntSet keysPressed, keysReleased, mousePressed, mouseReleased;

	public InputAccumulator(boolean collectsMouseEvents) {
		this.collectsMouseEvents = collectsMouseEvents;

		// Codes outside these ranges fail the isInRange checks below and are dropped.
		keysPressed = new DenseIntSet(0, 0x7FFF);
		keysReleased = new DenseIntSet(0, 0x7FFF);
		mousePressed = new DenseIntSet(0, 64);
		mouseReleased = new DenseIntSet(0, 64);
	}

	//--- Updating ---
	public synchronized void onMouseMoved(int x, int y) {
		mouseX = x;
		mouseY = y;
	}

	public synchronized void onMousePressed(int button) {
		if (mousePressed.isInRange(button)) {
			mouseReleased.remove(button);
		}
		if (mousePressed.isInRange(button)) {
			mousePressed.add(button);
		}
	}

	public synchronized void onMouseReleased(int button) {
		if (mousePressed.isInRange(button)) {
			mouseReleased.add(button);
		}
	}

	public synchronized void onMouseScrolled(int wheelRotation) {
		// Rotations add up until cleared, e.g. 2 then -1 gives 1.
		mouseScroll += wheelRotation;
	}

	protected synchronized void onKeyPressed(int keycode) {
		if (keysReleased.isInRange(keycode)) {
			keysReleased.remove(keycode);
		}
		if (keysPressed.isInRange(keycode)) {
			keysPressed.add(keycode);
		}
	}

	protected synchronized void onKeyReleased(int keycode) {
		if (keysReleased.isInRange(keycode)) {
			keysReleased.add(keycode);
		}
	}

	public synchronized void onFocusChanged(boolean focussed) {
		// clearAll resets the flag, so it must run before the flag is set.
		clearAll();
		focusChanged = true;
	}

	//--- Clearing ---
	public synchronized void clearAll() {
		focusChanged = false;
		keysPressed.clear();
		keysReleased.clear();
		mousePressed.clear();
		mouseReleased.clear();
		// Mouse position is kept across clears.
		mouseScroll = 0;
	}

	//Getters
	public boolean hasMouseEvents() {
		return collectsMouseEvents;
	}

	public boolean hasFocusChanged() {
		return focusChanged;
	}

	/**
	 * Returns the field itself, so a later clearAll affects what the caller holds.
	 */
	public DenseIntSet getKeysPressed() {
		return keysPressed;
	}

	public DenseIntSet getKeysReleased() {
		return keysReleased;
	}

	public int getMouseX() {
		return mouseX;
	}

	public int getMouseY() {
		return mouseY;
	}

	public int getMouseScroll() {
		return mouseScroll;
	}

	public DenseIntSet getMousePressed() {
		return mousePressed;
	}

	public DenseIntSet getMouseReleased() {
		return mouseReleased;
	}

}
