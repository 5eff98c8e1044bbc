import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Start, pause, resume and exit: M run by MicroEmulator's headless host, in that order */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * The host can start only once per JVM, and both test classes call this.
	 */
	private static boolean started;

	/** Starts M once in the headless host in this JVM and waits for the game screen */
	@BeforeClass
	public static void startGame() throws Exception {
		if (!started) {
			started = true;
			// The system class loader lets the tests see the same static fields as the running
			// game.
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "M"});
		}
		// This waits at most 100 x 50 ms, five seconds.
		for (int i = 0; i < 100 && M.canvas == null; i++) {
			Thread.sleep(50);
		}
	}

	/** Whether the sprite's frame changes within the given milliseconds */
	private static boolean changes(Sprite s, int ms) throws InterruptedException {
		int frame = s.frameIndex;
		// This polls every 10 ms, for ms / 10 checks.
		for (int i = 0; i < ms / 10; i++) {
			Thread.sleep(10);
			if (s.frameIndex != frame) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void test1StartLoadsEveryTypeAndShowsTheGame() throws Exception {
		for (int t = 0; t < 3; t++) {
			assertEquals(3, Sprite.totalParts[t]);
			assertEquals(2, Sprite.frames[t].length);
		}
		assertNotNull(GameCanvas.tableValues);
		assertSame(M.canvas, Display.getDisplay(M.instance).getCurrent());
		assertTrue(changes(M.canvas.sprites[0], 1000));
	}

	@Test
	public void test2PauseStopsAndStartResumes() throws Exception {
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		Sprite s = M.canvas.sprites[1];
		host.pauseApp();
		// This lets a frame already in progress finish.
		Thread.sleep(100);
		int frame = s.frameIndex;
		// Zeroing elapsed makes any step taken while paused show up.
		s.elapsed = 0;
		assertFalse(changes(s, 600));
		assertEquals(0, s.elapsed);
		host.startApp();
		assertSame(M.canvas, Display.getDisplay(M.instance).getCurrent());
		assertTrue(GameCanvas.resumeTime > 0);
		/* The paused span is not added: the first step after the resume is a short one */
		for (int i = 0; i < 100 && s.elapsed == 0; i++) {
			Thread.sleep(5);
		}
		assertEquals(frame, s.frameIndex);
		// The pause lasted at least 600 ms. A step under 100 ms shows that span was left out.
		assertTrue(s.elapsed < 100);
		assertTrue(changes(s, 1000));
		// In mode 0, a resume is expected to leave resumeTime at 0.
		GameCanvas.timerMode = 0;
		host.pauseApp();
		host.startApp();
		GameCanvas.timerMode = 1;
		assertEquals(0, GameCanvas.resumeTime);
		assertTrue(changes(s, 1000));
	}

	@Test
	public void test3DestroyEndsGameThread() throws Exception {
		Field field = M.class.getDeclaredField("gameThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(null);
		MIDletBridge.getMIDletAccess().destroyApp(true);
		// Destroying must end the loop within a second.
		thread.join(1000);
		assertFalse(thread.isAlive());
	}
}
