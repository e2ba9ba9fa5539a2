/*
 * Checks Menu on its own, driving it through handleKey and reading it back through selected and
 * update. The shared helper builds a three-slot menu in which only slots 0 and 2 get items, with
 * commands 11 and 12, and slot 1 stays empty. The hidden-items test fills its menu through the
 * screen's addLabelRow instead. The wrap check uses RideGame's font, so every test calls
 * Emulator.start before building anything.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Menu's rules that the menus, dialogs and link pages rest on. */
public class MenuTest {
    /**
     * Slot 1 is never set, so moving the focus has to step over it. The focus starts on slot 0.
     */
    private static Menu menu() {
        Emulator.start();
        Menu menu = new Menu();
        menu.init(1, 3, 0);
        menu.setItem(0, 0, "first", null, 11);
        menu.setItem(2, 0, "third", null, 12);
        menu.layout(176, 205, false);
        menu.setFocus(0);
        return menu;
    }

    @Test
    public void focusSkipsEmptySlotsAndWrapsAtBothEnds() {
        Menu menu = menu();
        // From slot 0, DOWN lands on 2 because slot 1 is empty. A second DOWN wraps from the last
        // slot back to 0, and UP from 0 wraps to 2.
        menu.handleKey(Emulator.DOWN, 0);
        assertEquals(2, menu.selected);
        menu.handleKey(Emulator.DOWN, 0);
        assertEquals(0, menu.selected);
        menu.handleKey(Emulator.UP, 0);
        assertEquals(2, menu.selected);
    }

    @Test
    public void activationReturnsTheItemsCommandOnceAndOtherSoftkeysTheirOwn() {
        Menu menu = menu();
        // Before any key, update returns null. After FIRE it yields {0, 11}, the command of
        // focused slot 0, and the next call is null again, so an activation is handed out once.
        assertNull(menu.update(50));
        menu.handleKey(Emulator.FIRE, 0);
        assertArrayEquals(new int[] {0, 11}, menu.update(50));
        assertNull(menu.update(50));
        // Key 5 with a second argument of 3 yields {0, 5}, its own command rather than the focused
        // item's.
        menu.handleKey(5, 3);
        assertArrayEquals(new int[] {0, 5}, menu.update(50));
    }

    @Test
    public void hiddenItemsAreLeftOutOfTheMenu() {
        Emulator.start();
        Menu menu = new Menu();
        menu.init(1, 5, 0);
        for (int item = 0; item < 5; item++) {
            // All five items go in through addLabelRow, each with its index as the last argument.
            Emulator.engine.screen.addLabelRow(9, menu, item, 0, "item", null, null, item);
        }
        menu.layout(176, 205, false);
        menu.setFocus(0);
        int[] seen = new int[5];
        // Five DOWN presses record which slot held the focus each time. Items 0 and 2 must be
        // visited, and 3 and 4 never.
        for (int i = 0; i < 5; i++) {
            seen[menu.selected]++;
            menu.handleKey(Emulator.DOWN, 0);
        }
        assertEquals(0, seen[3] + seen[4]);
        assertTrue(seen[0] > 0 && seen[2] > 0);
    }

    @Test
    public void wrapBreaksAtTheBackslashPairAndAtTheWidth() {
        Emulator.start();
        // The break marker is the two characters backslash and n, not a newline, which is why the
        // Java literal escapes the backslash.
        assertArrayEquals(new String[] {"one", "two"}, Menu.wrap("one\\ntwo", RideGame.font, 176));
        String[] lines = Menu.wrap("a long line of words that cannot fit", RideGame.font, 60);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++) {
            // A line may exceed 60 pixels only when it holds a single word, with no space to break
            // at.
            assertTrue(lines[i], RideGame.font.stringWidth(lines[i]) <= 60 || lines[i].indexOf(' ') == -1);
        }
    }
}
