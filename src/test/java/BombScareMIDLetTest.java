/*
 * Runs the game on a headless emulator and drives OCanvas only through its key handler and the
 * midlet's command handler. The tests read and write the canvas's private fields by reflection to
 * check its state. layWall swaps the random board for a known column of mines, so later opens,
 * flags and wins are deterministic. The helpers build on each other: moveTo steps the cursor by
 * key presses, openAt adds Fire, and softKey finds a command by its type and dispatches it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game's jobs, played on MicroEmulator's headless 240x320 phone: the phone starts
 * BombScareMIDLet and the test presses its keys and soft keys.
 */
public class BombScareMIDLetTest {

	private BombScareMIDLet midlet;
	private OCanvas canvas;

	@Before
	public void startPhone() throws Exception {
		// The midlet class name is the last argument, after the options for the class loader and
		// the large device description.
		Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml", "BombScareMIDLet"});
		midlet = (BombScareMIDLet) MIDletBridge.getCurrentMIDlet();
		// The canvas need not be current as soon as main returns, so this polls up to 250 times at
		// 20 ms, about five seconds; canvas stays null if it never appears.
		for (int i = 0; i < 250 && canvas == null; i++) {
			Thread.sleep(20);
			canvas = (OCanvas) Display.getDisplay(midlet).getCurrent();
		}
	}

	/**
	 * Primitive fields come back boxed, which is why callers compare them with equals or with
	 * assertEquals against int literals.
	 */
	private Object get(String name) throws Exception {
		Field f = OCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	private int[][] visible() throws Exception {
		return (int[][]) get("visibleGrid");
	}

	private void press(int gameAction) {
		// The game action is mapped to the device's own key code first, so the tests do not depend
		// on the emulator's keypad layout.
		canvas.keyPressed(canvas.getKeyCode(gameAction));
	}

	private void moveTo(int col, int row) throws Exception {
		// Only RIGHT and DOWN are pressed, since the cursor wraps at the edges; ten presses reach
		// any column or row, and the cap ends the loop if the cursor stops moving.
		for (int i = 0; i < 10 && !get("cursorLocX").equals(col); i++) press(Canvas.RIGHT);
		for (int i = 0; i < 10 && !get("cursorLocY").equals(row); i++) press(Canvas.DOWN);
	}

	private void openAt(int col, int row) throws Exception {
		moveTo(col, row);
		press(Canvas.FIRE);
	}

	private Vector commands() throws Exception {
		// getCommands is not public, so it is read reflectively to get the soft keys in the order
		// they were added.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(canvas);
	}

	private void softKey(int commandType) throws Exception {
		// Every command of the given type is dispatched, and none is if no command has that type.
		for (Object c : commands())
			if (((Command) c).getCommandType() == commandType) midlet.commandAction((Command) c, canvas);
	}

	/* Leaves the menu and lays a wall of mines down column 5, counted by the canvas itself. */
	private int[][] layWall() throws Exception {
		press(Canvas.FIRE);
		int[][] mines = new int[10][10];
		// Cells are indexed [col][row] and 9 marks a mine, so all of column 5 is mined.
		for (int row = 0; row < 10; row++) mines[5][row] = 9;
		Field f = OCanvas.class.getDeclaredField("mineGrid");
		f.setAccessible(true);
		f.set(canvas, mines);
		// The array is shared with the canvas, so these counts land in its mineGrid too; for
		// example, (4,0) touches (5,0) and (5,1), giving 2.
		for (int col = 0; col < 10; col++)
			for (int row = 0; row < 10; row++)
				if (mines[col][row] != 9) mines[col][row] = count(col, row);
		return mines;
	}

	private int count(int col, int row) throws Exception {
		Method m = OCanvas.class.getDeclaredMethod("countAdjacentMines", int.class, int.class);
		m.setAccessible(true);
		return (Integer) m.invoke(canvas, col, row);
	}

	private int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so that pixels compare as plain 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	private Image paint() {
		// Paints into an off-screen mutable image of the canvas size, so pixels can be read
		// without the emulator's screen.
		Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(img.getGraphics());
		return img;
	}

	private void assertNewBoard(int[][] old) throws Exception {
		assertEquals("Menu", get("gameState"));
		assertEquals(10, get("flagCount"));
		assertEquals(0, get("cursorLocX"));
		assertEquals(0, get("cursorLocY"));
		int[][] mines = (int[][]) get("mineGrid");
		// This proves a fresh array was dealt; when old is null it passes trivially.
		assertNotSame(old, mines);
		int count = 0;
		for (int col = 0; col < 10; col++)
			for (int row = 0; row < 10; row++) {
				// -1 marks a hidden cell in visibleGrid.
				assertEquals(-1, visible()[col][row]);
				if (mines[col][row] == 9) count++;
			}
		assertEquals(10, count);
	}

	@Test
	public void startShowsMenuWithLogoAndSoftKeys() throws Exception {
		assertEquals("Menu", get("gameState"));
		Image img = paint();
		assertEquals(0x404040, pixel(img, canvas.getWidth() / 2, canvas.getHeight() / 2));
		int red = 0;
		// Scans a 15-pixel band, from 40 to 55 pixels below the centre, for pure red text.
		for (int y = canvas.getHeight() / 2 + 40; y < canvas.getHeight() / 2 + 55; y++)
			for (int x = 0; x < canvas.getWidth(); x++)
				if (pixel(img, x, y) == 0xFF0000) red++;
		assertTrue("Press Fire Key To Start in red", red > 0);
		assertEquals(2, commands().size());
		assertEquals("Restart", ((Command) commands().get(0)).getLabel());
		assertEquals("Exit", ((Command) commands().get(1)).getLabel());
	}

	@Test
	public void fireBeginsGameOnCentredHiddenBoard() throws Exception {
		// LEFT and GAME_A on the menu must leave the board untouched, which assertNewBoard checks.
		press(Canvas.LEFT);
		press(Canvas.GAME_A);
		assertNewBoard(null);
		press(Canvas.FIRE);
		assertEquals("Playing", get("gameState"));
		assertEquals(10, get("bombCount"));
		// With the board centred on the 240-pixel screen, gridX 20 leaves 200 pixels for the ten
		// columns.
		assertEquals(20, get("gridX"));
		Image img = paint();
		// The red cursor outline starts at the corner of cell (0,0), and the point 10 pixels in
		// lies on the grey of a hidden cell.
		assertEquals("cursor", 0xFF0000, pixel(img, 20, (Integer) get("gridY")));
		assertEquals("hidden cell", 0x808080, pixel(img, 30, (Integer) get("gridY") + 10));
	}

	@Test
	public void cursorMovesAndWrapsAtEveryEdge() throws Exception {
		press(Canvas.FIRE);
		// From column 0, LEFT wraps to 9; the two RIGHT presses then go 9 to 0 to 1.
		press(Canvas.LEFT);
		assertEquals(9, get("cursorLocX"));
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		assertEquals(1, get("cursorLocX"));
		press(Canvas.UP);
		assertEquals(9, get("cursorLocY"));
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		assertEquals(1, get("cursorLocY"));
	}

	@Test
	public void fireOpensCountAndEmptyAreaWithItsBorder() throws Exception {
		layWall();
		// A numbered cell opens alone, so its neighbour (4,1) stays hidden.
		openAt(4, 0);
		assertEquals(2, visible()[4][0]);
		assertEquals(-1, visible()[4][1]);
		// (0,0) touches no mine, so the flood fills columns 0 to 3 with 0 and stops at column 4,
		// which shows 3 beside three mines and 2 at rows 0 and 9.
		openAt(0, 0);
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 4; col++) assertEquals(0, visible()[col][row]);
			assertEquals(row == 0 || row == 9 ? 2 : 3, visible()[4][row]);
			for (int col = 5; col < 10; col++) assertEquals(-1, visible()[col][row]);
		}
	}

	@Test
	public void gameAFlagsAndUnflagsHiddenCellsOnly() throws Exception {
		layWall();
		moveTo(9, 0);
		press(Canvas.GAME_A);
		// 10 marks a flag, and each flag lowers flagCount by one from 10.
		assertEquals(10, visible()[9][0]);
		assertEquals(9, get("flagCount"));
		press(Canvas.GAME_A);
		assertEquals(-1, visible()[9][0]);
		assertEquals(10, get("flagCount"));
		openAt(0, 0);
		press(Canvas.GAME_A);
		assertEquals(0, visible()[0][0]);
		assertEquals(10, get("flagCount"));
	}

	@Test
	public void openingMineShowsAllMinesAndEndsGame() throws Exception {
		layWall();
		// After the game is lost, keys are ignored: the cursor stays at column 5 and no flag
		// covers the mine.
		openAt(5, 3);
		assertEquals("Game Over", get("gameState"));
		for (int row = 0; row < 10; row++) assertEquals(9, visible()[5][row]);
		press(Canvas.RIGHT);
		press(Canvas.GAME_A);
		assertEquals(5, get("cursorLocX"));
		assertEquals(9, visible()[5][3]);
	}

	@Test
	public void openingLastSafeCellWins() throws Exception {
		layWall();
		openAt(0, 0);
		assertEquals("Playing", get("gameState"));
		// (9,9) touches no mine, so the flood opens columns 6 to 9; with columns 0 to 4 already
		// open, all 90 safe cells are shown.
		openAt(9, 9);
		assertEquals("You Win!!!", get("gameState"));
		press(Canvas.LEFT);
		assertEquals(9, get("cursorLocX"));
	}

	@Test
	public void restartDealsNewBoardOnMenu() throws Exception {
		int[][] wall = layWall();
		openAt(0, 0);
		moveTo(9, 9);
		press(Canvas.GAME_A);
		softKey(Command.OK);
		assertNewBoard(wall);
	}

	@Test
	public void exitDestroysMidlet() throws Exception {
		softKey(Command.EXIT);
		// Once the midlet is destroyed, the bridge returns no context for it.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void pauseAndResumeDealsNewBoardWithSoftKeysOnce() throws Exception {
		int[][] wall = layWall();
		openAt(0, 0);
		// Pausing and then starting again, as the emulator would, must deal a fresh board without
		// adding the soft keys a second time.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertNewBoard(wall);
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
		assertEquals(2, commands().size());
	}

	@Test
	public void neighbourCountsAtCornerEdgeAndInside() throws Exception {
		press(Canvas.FIRE);
		int[][] mines = (int[][]) get("mineGrid");
		int[][] cells = {{0, 0}, {9, 9}, {0, 5}, {9, 5}, {5, 0}, {5, 9}, {5, 5}};
		for (int[] cell : cells) {
			// The grid is cleared for each cell under test; it is the canvas's own array, so
			// countAdjacentMines sees every write.
			for (int[] column : mines) java.util.Arrays.fill(column, 0);
			// Each neighbour on the board, mined one at a time, adds exactly one to the count.
			int placed = 0;
			for (int col = cell[0] - 1; col <= cell[0] + 1; col++)
				for (int row = cell[1] - 1; row <= cell[1] + 1; row++)
					if (col >= 0 && col < 10 && row >= 0 && row < 10 && (col != cell[0] || row != cell[1])) {
						mines[col][row] = 9;
						assertEquals(++placed, count(cell[0], cell[1]));
					}
		}
	}

	@Test
	public void flagKeepsCellShutStopsFloodAndBlocksWin() throws Exception {
		layWall();
		moveTo(7, 0);
		press(Canvas.GAME_A);
		// Fire on a flagged cell must leave it shut.
		press(Canvas.FIRE);
		assertEquals(10, visible()[7][0]);
		moveTo(6, 1);
		press(Canvas.GAME_A);
		// The flood from (9,9) opens cells around the flags but never the flags themselves, so
		// (8,0) opens as 0 and (6,0) shows 2.
		openAt(9, 9);
		assertEquals(10, visible()[7][0]);
		assertEquals(10, visible()[6][1]);
		assertEquals(8, get("flagCount"));
		assertEquals(0, visible()[8][0]);
		assertEquals(2, visible()[6][0]);
		// The left side opens too, but the two flagged safe cells stay shut, so the game does not
		// count as won.
		openAt(0, 0);
		assertEquals("Playing", get("gameState"));
	}
}
