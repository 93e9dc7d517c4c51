/*
 * Checks that createCommand with an id already in the set joins the new phrase and display string
 * to the old ones with a bar. It also checks that a null description keeps the first description,
 * and that enabling an unknown id throws IllegalStateException.
 */
package com.ixnotec.speechanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandSetTest {

	@Test
	public void repeatedIdMergesPhrasesAndUnknownIdCannotBeEnabled() {
		CommandSet set = new CommandSet("charts", "Chart commands");
		set.createCommand("open", "open", "Open", "Opens a chart");
		set.createCommand("open", "start", "Start", null);

		CommandSet.Command command = set.commands.get("open");
		assertEquals("open|start", command.phrase);
		assertEquals("Open|Start", command.displayString);
		assertEquals("Opens a chart", command.description);
		assertThrows(IllegalStateException.class, () -> set.enableCommand("close", false));
	}
}
