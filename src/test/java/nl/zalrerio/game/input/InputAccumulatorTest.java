/*
 * Exercises InputAccumulator's event batching: presses and releases collect in sets until
 * clearAll(), out-of-range codes are dropped, scrolling sums, and mouse position survives
 * clearing. A second test checks that a focus change empties pending events and raises a flag that
 * clearAll() resets.
 */
package nl.zalrerio.game.input;

import static org.junit.Assert.*;

import org.junit.Test;

public class InputAccumulatorTest {

	@Test
	public void accumulatesKeysAndMouseUntilCleared() {
		InputAccumulator input = new InputAccumulator(true);
		
		// A press and a release in one batch show in both sets.
		input.onKeyPressed(65);
		input.onKeyReleased(65);
		assertTrue(input.getKeysPressed().contains(65));
		assertTrue(input.getKeysReleased().contains(65));
		
		// A new press drops the pending release.
		input.onMouseReleased(1);
		input.onMousePressed(1);
		assertTrue(input.getMousePressed().contains(1));
		assertFalse(input.getMouseReleased().contains(1));
		
		// Codes outside a set's range are ignored.
		input.onKeyPressed(0x8000);
		input.onMousePressed(65);
		assertFalse(input.getKeysPressed().contains(0x8000));
		assertFalse(input.getMousePressed().contains(65));
		
		input.onMouseScrolled(1);
		input.onMouseScrolled(1);
		input.onMouseScrolled(-1);
		// Two scrolls of +1 and one of -1 sum to 1.
		assertEquals(1, input.getMouseScroll());
		
		input.onMouseMoved(10, 20);
		input.clearAll();
		assertFalse(input.getKeysPressed().contains(65));
		assertEquals(0, input.getMouseScroll());
		// clearAll() resets events and scroll but keeps the last mouse position.
		assertEquals(10, input.getMouseX());
		assertEquals(20, input.getMouseY());
	}
	
	@Test
	public void focusChangeClearsEventsAndSetsFlag() {
		InputAccumulator input = new InputAccumulator(true);
		input.onKeyPressed(65);
		input.onFocusChanged(false);
		assertTrue(input.hasFocusChanged());
		assertFalse(input.getKeysPressed().contains(65));
		
		input.clearAll();
		assertFalse(input.hasFocusChanged());
	}
	
}
