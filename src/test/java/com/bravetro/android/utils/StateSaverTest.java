/*
 * Checks StateSaver's round trip through a Bundle. Fields marked @SaveState, including private
 * ones declared in a superclass and a volatile one, are written by saveState and set on a new
 * instance by restoreState. Unmarked fields are neither saved nor overwritten.
 */
package com.bravetro.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StateSaverTest {
	static class Screen {
		@SaveState private boolean reconnectPending;
		@SaveState private volatile boolean disconnecting;
		int unsaved;
	}

	static class SubScreen extends Screen {
		@SaveState private String label;
		@SaveState private int count;
	}

	@Test
	public void savedFieldsComeBackInAFreshInstanceAndOthersStay() throws Exception {
		SubScreen before = new SubScreen();
		((Screen) before).reconnectPending = true;
		((Screen) before).disconnecting = true;
		before.label = "kept";
		before.count = 7;
		before.unsaved = 5;
		Bundle state = new Bundle();
		StateSaver.saveState(before, state);

		SubScreen after = new SubScreen();
		// This differs from the saved 5, so restore leaving it at 9 shows that unmarked fields are
		// skipped.
		after.unsaved = 9;
		StateSaver.restoreState(after, state);
		assertTrue(((Screen) after).reconnectPending);
		assertTrue(((Screen) after).disconnecting);
		assertEquals("kept", after.label);
		assertEquals(7, after.count);
		assertEquals(9, after.unsaved);

		// An empty bundle (first start) leaves every field as it is.
		SubScreen fresh = new SubScreen();
		StateSaver.restoreState(fresh, new Bundle());
		assertFalse(((Screen) fresh).reconnectPending);
		assertEquals(0, fresh.count);
	}
}
