/*
 * Checks the sprite engine against the resources M loads at start-up: data tables, part image
 * sharing and recolouring, index splitting, frame timing, drawing, filters and the node pool. The
 * BeforeClass step reuses GameTest.startGame, so the loading is done once per JVM, whichever test
 * class runs first. The helpers build sprites the way the game screen does and read back colours
 * drawn onto a white image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sprite engine on the shipped /s0../s2, part images and value table, once M has loaded them */
public class SpriteTest {
	/**
	 * A pixel still WHITE after a draw means nothing was drawn there.
	 */
	private static final int WHITE = 0xFFFFFF;

	@BeforeClass
	public static void startGame() throws Exception {
		GameTest.startGame();
	}

	/** A sprite from the pool as the game screen makes it: two animation columns, index 0 */
	private static Sprite sprite(int type, short[] keys) {
		Sprite s = (Sprite) Sprite.pool.take();
		s.type = type;
		s.cols = 2;
		s.buildParts(null, (byte) 0, keys);
		s.setIndex(0);
		return s;
	}

	/**
	 * The alpha byte is masked off, so colours compare as plain 0xRRGGBB.
	 */
	private static int rgb(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The colour at (x, y) after the sprite is drawn at (dx, 0) on white */
	private static int pixel(Sprite s, int dx, int x, int y) {
		Image image = Image.createImage(60, 60);
		Graphics g = image.getGraphics();
		g.setColor(WHITE);
		g.fillRect(0, 0, 60, 60);
		s.draw(g, dx, 0);
		return rgb(image, x, y);
	}

	@Test
	public void loadDataFillsGroupsAndFramesAndSkipsAMissingResource() {
		assertArrayEquals(new byte[] {0, 1, 0, 2, 1}, Sprite.groups[0][1]);
		assertArrayEquals(new byte[] {0, 0, 1}, Sprite.frames[0][1][1]);
		assertEquals(4, Sprite.frames[0][1].length);
		assertEquals(30, Sprite.frames[0][1][2][0]);
		assertEquals(1, Sprite.frames[0][1][2][4]);
		byte[][] groups = Sprite.groups[0];
		// Type 3 has no resource, and loading it must leave type 0's groups array untouched.
		Sprite.loadData(3);
		assertSame(groups, Sprite.groups[0]);
	}

	@Test
	public void buildPartsSharesSlotZeroRecoloursPrivateSlotsAndRunsOut() {
		short[] keys = {0x0F0, 0xF0F};
		Sprite plain = sprite(2, null);
		Sprite keyed = sprite(2, keys);
		// Slot 0 is shared by every sprite of a type, so no key set reaches part 0.
		assertSame(Sprite.images[2][0][0], keyed.parts[0]);
		assertEquals(0x00FF00, rgb(plain.parts[1], 0, 0));
		// The key pair 0x0F0, 0xF0F expands to 0x00FF00 and 0xFF00FF, so green becomes magenta.
		assertEquals(0xFF00FF, rgb(keyed.parts[1], 0, 0));
		assertSame(Sprite.images[2][1][1], keyed.parts[1]);
		// keyed took slot 1, and these three take slots 2 to 4.
		for (int i = 0; i < 3; i++) {
			sprite(2, keys);
		}
		/* Slots 1 to 4 are taken: the next key set's private parts are set in no slot */
		Sprite late = sprite(2, keys);
		for (int slot = 1; slot < 5; slot++) {
			assertNotSame(late.parts[1], Sprite.images[2][slot][1]);
		}
	}

	@Test
	public void setIndexSplitsTheIndexByCols() {
		Sprite s = sprite(0, null);
		s.cols = 1;
		// row is index / cols and col is index % cols: 1 / 1 = 1 and 1 % 1 = 0.
		s.setIndex(1);
		assertEquals(1, s.row);
		assertEquals(0, s.col);
	}

	@Test
	public void advanceChangesFramesOnlyWhenDrawnOrFlag32AndStopsAtTheEndInEndMode() {
		Sprite s = sprite(0, null);
		assertFalse(s.advance(500));
		s.start();
		assertTrue(s.isActive());
		// Bit 0 is clear because the sprite has not been drawn, so 250 ms moves no frame.
		assertFalse(s.advance(250));
		assertEquals(0, s.frameIndex);
		s.flags |= 1;
		// Once bit 0 is set, the 250 ms already held is enough, and a step of 0 moves to frame 1.
		assertTrue(s.advance(0));
		assertEquals(1, s.frameIndex);
		assertFalse(s.advance(10));
		s.stop();
		assertFalse(s.isActive());
		s.flags &= -2;
		s.reset();
		assertTrue(s.isActive());
		// reset sets bit 32, which lets frames change without a draw; 450 ms runs to the end,
		// where end mode stops the sprite.
		assertTrue(s.advance(450));
		assertFalse(s.isActive());
		assertEquals(0, s.frameIndex);
	}

	@Test
	public void resetActsOnlyWhenTheStoredValueMatches() {
		Sprite s = sprite(0, null);
		int stored = GameCanvas.storedValue;
		GameCanvas.storedValue = stored + 1;
		s.reset();
		// The value is put back before the next check, so a mismatch leaves the flags as they
		// were.
		GameCanvas.storedValue = stored;
		assertFalse(s.isActive());
		s.reset();
		assertEquals(4 | 8 | 32, s.flags);
	}

	@Test
	public void drawCullsOffTheClipAndDrawsPartsWithTheirTransform() {
		Sprite s = sprite(0, null);
		// At x 240, the clip's right edge, the sprite is culled and bit 0 stays clear.
		assertEquals(WHITE, pixel(s, 240, 1, 1));
		assertEquals(0, s.flags & 1);
		assertEquals(0xFF0000, pixel(s, 0, 1, 1));
		assertEquals(0x00FF00, pixel(s, 0, 17, 5));
		assertEquals(1, s.flags & 1);
		/* Part 2 is mirrored: its left half, black here, is drawn on the right */
		int[] half = new int[64];
		for (int i = 0; i < 64; i++) {
			half[i] = i % 8 < 4 ? 0xFF000000 : 0xFFFFFF00;
		}
		s.parts[2] = Image.createRGBImage(half, 8, 8, true);
		s.filter = new byte[] {1};
		s.filterCount = 1;
		// updateFrame must run after filter changes to make the tagged part visible.
		s.updateFrame();
		assertEquals(0xFFFF00, pixel(s, 0, 5, 29));
		assertEquals(0, pixel(s, 0, 10, 29));
	}

	@Test
	public void filterShowsTaggedPartsOnlyWhenTheirTagIsCounted() {
		Sprite s = sprite(0, null);
		assertEquals(WHITE, pixel(s, 0, 5, 29));
		s.filter = new byte[] {2, 1};
		s.filterCount = 1;
		s.updateFrame();
		// Only the first filterCount entries count, so with a count of 1 tag 1 is not counted.
		assertEquals(WHITE, pixel(s, 0, 5, 29));
		s.filterCount = 2;
		s.updateFrame();
		assertEquals(0x0000FF, pixel(s, 0, 5, 29));
		s.clearFilter(s.filter);
		assertEquals(WHITE, pixel(s, 0, 5, 29));
	}

	@Test
	public void poolTakeHandsOutDistinctNodesAndAddsMoreWhenEmpty() {
		Pool pool = new Pool(new Sprite(), 10);
		Set taken = new HashSet();
		// Eleven takes from a pool of ten force it to grow, and every node must still be new and
		// never the head.
		for (int i = 0; i < 11; i++) {
			Node node = pool.take();
			assertNotSame(pool.head, node);
			assertTrue(taken.add(node));
		}
		assertNotSame(pool.head, pool.head.next);
	}
}
