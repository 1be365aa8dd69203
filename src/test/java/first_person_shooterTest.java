/*
 * Runs the sketch once in this JVM, finds it among the open frames, and hooks a pre method that
 * feeds queued input steps to it, one per frame, on its own thread. Tests build those steps
 * through act, click, key and shoot, which set the sketch's mouse and key fields directly and then
 * wait for the queue to drain. Each test starts from a fresh menu screen. The quit test instead
 * drives a second copy in a child process with a Robot.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// drives the running sketch through its input fields, frame by frame; needs a display and the stand-in sound card
public class first_person_shooterTest {

	static first_person_shooter game;
	/**
	 * the test thread fills this queue while the sketch thread drains it in pre, hence a
	 * concurrent queue.
	 */
	static final Queue<BooleanSupplier> steps = new ConcurrentLinkedQueue<>();

	// one input step per frame, on the sketch's own thread between frames, as Processing applies its events
	public static class Hand {
		public void pre(){
			// peek leaves a step queued while it returns false, so it is retried on the next
			// frame; only a step that returns true is removed.
			BooleanSupplier step = steps.peek();
			if(step != null && step.getAsBoolean()) steps.poll();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		first_person_shooter.main(new String[0]);
		// scans the content pane of every open frame for the sketch and polls for up to 20 s until
		// its screen has been set.
		waitFor(() -> {
			for(Frame f : Frame.getFrames()){
				for(Component c : ((JFrame)f).getContentPane().getComponents()){
					if(c instanceof first_person_shooter) game = (first_person_shooter)c;
				}
			}
			return game != null && game.screen != null;
		}, 20000);
		// no step runs before this registration, so act cannot be used until here.
		game.registerMethod("pre", new Hand());
		// out of the way of the window that the quit test starts
		game.frame.setLocation(0, 0);
	}

	@Before
	public void menu(){
		// the screen is swapped inside a step, so the change lands on the sketch thread between
		// frames, whatever the last test left behind.
		act(() -> { game.screen = game.new MenuScreen(); return true; });
	}

	static void waitFor(BooleanSupplier done, long ms){
		// polls every 5 ms and fails with "timed out" once ms have passed; a condition that is
		// already true returns at once.
		long end = System.currentTimeMillis() + ms;
		while(!done.getAsBoolean()){
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	// runs the steps, then waits for the frame after the last one
	static void act(BooleanSupplier... todo){
		// clearing drops any steps a timed-out test left queued.
		steps.clear();
		for(BooleanSupplier s : todo) steps.add(s);
		// the queue only empties on the frame after the last real step, so that step's effect has
		// passed through one frame; key, for example, takes press, release and one more frame.
		steps.add(() -> true);
		waitFor(steps::isEmpty, 5000);
	}

	static BooleanSupplier mouse(int x, int y, boolean pressed){
		return () -> { game.mouseX = x; game.mouseY = y; game.mousePressed = pressed; return true; };
	}

	static void click(int x, int y){
		// the press and the release fall on separate frames, so the sketch sees a pressed frame
		// followed by a released one.
		act(mouse(x, y, true), mouse(x, y, false));
	}

	static void click(first_person_shooter.Button b){
		click((int)b.bounds.getCenterX(), (int)b.bounds.getCenterY());
	}

	static final BooleanSupplier release = () -> { game.keyPressed = false; return true; };

	static void key(char k){
		act(() -> { game.key = k; game.keyPressed = true; return true; }, release);
	}

	static first_person_shooter.GameScreen play(){
		click(((first_person_shooter.MenuScreen)game.screen).buttons[0]);
		assertTrue(game.screen instanceof first_person_shooter.GameScreen);
		return (first_person_shooter.GameScreen)game.screen;
	}

	// past the countdown, a click loads the weapon
	static void load(first_person_shooter.GameScreen duel){
		// waits until the time elapsed since startTime exceeds countDown; any point works for the
		// loading click.
		waitFor(() -> game.millis() - duel.startTime > duel.countDown, 5000);
		click(10, 10);
		assertTrue(duel.weaponReady);
	}

	// puts either the crosshair or the mouse on the target, the other off it by the sway
	static boolean aim(first_person_shooter.GameScreen duel, boolean crosshair){
		// the sway that update() works out for this frame
		float sway = (float)Math.sin(game.frameCount/15f)*((15f-duel.levels[duel.levelIndex].difficulty)*8);
		// off lies 10 inside the target radius, on the same side as the sway.
		float side = Math.signum(sway), off = duel.targetRadius - 10;
		game.mouseX = (int)(game.width/2 + duel.targetX);
		// one point sits off from the centre and the other off plus |sway|, so at least 2 past the
		// radius when |sway| is 12 or more.
		game.mouseY = Math.round(game.height*2/5 + duel.targetY + (crosshair ? -off*side - sway : off*side));
		return Math.abs(sway) >= 12;
	}

	// presses the shown letter once the sway takes the other one off the target
	static void shoot(first_person_shooter.GameScreen duel, boolean crosshair){
		act(() -> {
			// returning false keeps the step queued, so aim is retried on the next frame with a
			// new frameCount.
			if(!aim(duel, crosshair)) return false;
			game.key = duel.fireKey;
			game.keyPressed = true;
			return true;
		}, release);
	}

	@Test
	public void startsOnTheMenuWithTheThemePlaying(){
		assertEquals(700, game.width);
		assertEquals(400, game.height);
		assertTrue(game.screen instanceof first_person_shooter.MenuScreen);
		assertTrue(game.theme.isPlaying());
	}

	@Test
	public void playStartsTheFirstDuel(){
		first_person_shooter.GameScreen duel = play();
		assertEquals(0, duel.levelIndex);
		assertEquals("Karatakatana", duel.levels[0].enemyName);
	}

	@Test
	public void soundButtonTogglesTheTheme(){
		first_person_shooter.Button sound = ((first_person_shooter.MenuScreen)game.screen).buttons[2];
		click(sound);
		assertFalse(game.theme.isPlaying());
		waitFor(() -> sound.text.equals("Sound: Off"), 2000);
		click(sound);
		assertTrue(game.theme.isPlaying());
		waitFor(() -> sound.text.equals("Sound: On"), 2000);
	}

	@Test
	public void donateWithoutABrowserSaysSo(){
		// System.out is captured to read the message and is restored in finally so later tests
		// print normally.
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true));
		try {
			click(((first_person_shooter.MenuScreen)game.screen).buttons[3]);
			waitFor(() -> seen.toString().contains("could not open bothar.ie in default browser."), 5000);
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void quitEndsTheGame() throws Exception {
		// a second JVM with the same classpath runs the sketch's main.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "first_person_shooter").inheritIO().start();
		try {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// the child's window is taken to be centred on the screen.
			int x = (screen.width - game.width)/2, y = (screen.height - game.height)/2;
			// the child's menu is laid out as the one on screen here
			first_person_shooter.Button quit = ((first_person_shooter.MenuScreen)game.screen).buttons[1];
			Robot robot = new Robot();
			// waits up to 20 s for the child's menu pixel at (30, 120) to show the expected
			// colour.
			waitFor(() -> robot.getPixelColor(x + 30, y + 120).equals(new Color(255, 255, 136)), 20000);
			robot.mouseMove(x + (int)quit.bounds.getCenterX(), y + (int)quit.bounds.getCenterY());
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			// holding for 150 ms lets the child's frames see the press.
			robot.delay(150);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			assertTrue(child.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, child.exitValue());
		} finally {
			// this also runs after a normal exit.
			child.destroyForcibly();
		}
	}

	@Test
	public void hitWithTheCrosshairOnTheTargetWinsTheDuel(){
		first_person_shooter.GameScreen duel = play();
		load(duel);
		shoot(duel, true);
		assertTrue(duel.playerFired);
		assertFalse(duel.enemyFired);
		waitFor(() -> duel.levelIndex == 1, 3000);
		assertEquals("Double-Oh-Pi", duel.levels[1].enemyName);
		assertEquals(75, duel.targetRadius, 0);
	}

	@Test
	public void enemyWinsOnTimeoutWrongLetterOrMiss(){
		// way 0 lets the clock run out, way 1 presses a wrong letter, and way 2 fires with the
		// mouse on the target but the crosshair off it.
		for(int way = 0; way < 3; way++){
			first_person_shooter.GameScreen duel = play();
			if(way == 1){
				// the letter after fireKey, wrapping so that 'z' gives 'a'; 'c' gives 'd'.
				key((char)('a' + (duel.fireKey - 'a' + 1)%26));
			} else if(way == 2){
				load(duel);
				shoot(duel, false);
				assertFalse(duel.playerFired);
			}
			waitFor(() -> duel.enemyFired, 10000);
			waitFor(() -> game.screen instanceof first_person_shooter.MenuScreen, 10000);
			// the menu that follows a loss shows level 0's icon object.
			assertSame(duel.levels[0].icon, ((first_person_shooter.MenuScreen)game.screen).fsm);
		}
	}

	@Test
	public void winningTheLastDuelReturnsToTheMenu(){
		first_person_shooter.GameScreen duel = play();
		// each '#' skips one level, so seven reach index 7, the last duel.
		for(int i = 0; i < 7; i++) key('#');
		assertEquals(7, duel.levelIndex);
		load(duel);
		shoot(duel, true);
		assertTrue(duel.playerFired);
		waitFor(() -> game.screen instanceof first_person_shooter.MenuScreen, 3000);
	}

	@Test
	public void debuggingKeysSkipTheLevelAndRestartItsClock(){
		first_person_shooter.GameScreen duel = play();
		key('#');
		assertEquals(1, duel.levelIndex);
		assertTrue(duel.startTime > game.millis());
		int before = game.millis();
		key('\'');
		// the quote key resets startTime to a time within this key step.
		assertTrue(duel.startTime >= before && duel.startTime <= game.millis());
	}
}
