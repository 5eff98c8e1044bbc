import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * The game screen's loop runs while this is set; clearing it ends the thread after at most one
	 * more frame.
	 */
	static boolean running = true;
	static int timerMode;
	/**
	 * A resume time later than the last frame's time restarts the frame clock from it.
	 */
	static long resumeTime;
	static int[] tableValues;
	static int valueOffset;
	static int storedValue;
	private static boolean paused;
	/** Milliseconds a frame lasts, and the fixed step a frame advances by when timerMode is 0 */
	private static final int FRAME = 50;
	/** The game screen's fourth sprite turns the private parts' green into magenta */
	private static final short[] KEYS = {
			0x0F0, 0xF0F
	};
	Sprite[] sprites;

	/**
	 * The loader keeps the MIDlet it is given, so that showGame can reach its display.
	 */
	public GameCanvas(M midlet) {
		M.instance = midlet;
	}

	/**
	 * The game screen takes one sprite of each type and a fourth of type 0 with the key set, each
	 * with two animation columns, and starts an animation in each. It fills the whole screen, the
	 * 240x320 that Sprite clips to.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		sprites = new Sprite[4];
		for (int i = 0; i < sprites.length; i++) {
			Sprite s = (Sprite) Sprite.pool.take();
			s.type = i % 3;
			s.cols = 2;
			s.buildParts(null, (byte) 0, i == 3 ? KEYS : null);
			s.setIndex(i % 2);
			s.start();
			sprites[i] = s;
		}
	}

	/**
	 * As the loader: reads every sprite type and the value table "/v" (a count byte, that many
	 * ints, then valueOffset, storedValue and timerMode), then opens the game. As the game screen:
	 * advances every sprite by the clock time since the last frame when timerMode is 1 or more, or
	 * by a fixed step when it is 0, and repaints, until running is cleared.
	 */
	public final void run() {
		// Only the loader constructor leaves sprites null, so the same run method serves both
		// roles.
		if (sprites == null) {
			for (int i = 0; i < 3; i++) {
				Sprite.loadData(i);
			}
			try {
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/v"));
				// The count byte is unsigned, so the table holds 0 to 255 values.
				tableValues = new int[in.readUnsignedByte()];
				for (int i = 0; i < tableValues.length; i++) {
					tableValues[i] = in.readInt();
				}
				valueOffset = in.readInt();
				storedValue = in.readInt();
				timerMode = in.readInt();
				in.close();
			} catch (Exception e) {
			}
			M.showGame();
			return;
		}
		long last = System.currentTimeMillis();
		while (running) {
			if (!paused) {
				long now = System.currentTimeMillis();
				/* A resume starts the clock again at resumeTime, so the paused span is not added */
				if (resumeTime > last) {
					last = resumeTime;
				}
				for (int i = 0; i < sprites.length; i++) {
					// In timer mode the step is the real gap, a little over FRAME because of the
					// sleep and the drawing. In mode 0 it is always 50.
					sprites[i].advance(timerMode >= 1 ? now - last : FRAME);
				}
				// last does not move while paused, which is why the resume time has to reset it.
				last = now;
				repaint();
			}
			try {
				// The loop sleeps while paused too, so it never spins.
				Thread.sleep(FRAME);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		for (int i = 0; i < sprites.length; i++) {
			// Sprite x positions are 10, 68, 126 and 184, all on row 140.
			sprites[i].draw(g, 10 + 58 * i, 140);
		}
	}

	static final void pauseGame() {
		paused = true;
	}

	static final void resumeGame() {
		paused = false;
	}

	/** The value table entry at the given index */
	static final int lookupValue(int index) {
		return tableValues[index];
	}

	/**
	 * Flip bit 0 mirrors left to right and bit 1 turns the part upside down; both together are a
	 * half turn.
	 */
	static final int toTransform(int flip) {
		// Bits above the low two are ignored.
		switch (flip & 3) {
		case 1:
			return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		case 2:
			return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
		case 3:
			return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
		}
		return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
	}

	/**
	 * Each part with an index and no image yet gets image params[i][0] of its type, "/p<type>_<n>.png".
	 * Keys come in pairs of 0xRGB colours: every pixel of a key colour takes the colour after it.
	 */
	static final void loadPartImages(byte type, Image[] parts, short[] index, short[][] params, byte dirIdx, short[] keys) {
		int[] rgb = new int[keys == null ? 0 : keys.length];
		for (int k = 0; k < rgb.length; k++) {
			// Each 0xRGB nibble is doubled into 0xRRGGBB. For example, 0x0F0 becomes 0x00FF00 and
			// 0xF0F becomes 0xFF00FF.
			rgb[k] = (keys[k] & 0xF00) * 0x1100 | (keys[k] & 0xF0) * 0x110 | (keys[k] & 0xF) * 0x11;
		}
		for (int i = 0; i < parts.length; i++) {
			// Index -1 marks an unused part. A part that already has an image is left alone, so a
			// slot is loaded only once.
			if (index[i] == -1 || parts[i] != null) {
				continue;
			}
			try {
				Image img = Image.createImage("/p" + type + "_" + params[i][0] + ".png");
				if (rgb.length != 0) {
					int w = img.getWidth();
					int h = img.getHeight();
					int[] px = new int[w * h];
					img.getRGB(px, 0, w, 0, 0, w, h);
					for (int p = 0; p < px.length; p++) {
						// An odd trailing key has no partner and is ignored.
						for (int k = 0; k + 1 < rgb.length; k += 2) {
							// Alpha is masked off for the match and kept in the result.
							if ((px[p] & 0xFFFFFF) == rgb[k]) {
								px[p] = (px[p] & 0xFF000000) | rgb[k + 1];
								// The first matching pair wins, so a new colour is never matched
								// again by a later key.
								break;
							}
						}
					}
					img = Image.createRGBImage(px, w, h, true);
				}
				parts[i] = img;
			} catch (Exception e) {
			}
		}
	}
}
