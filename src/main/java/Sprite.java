/*
 * Animated sprites built from image parts, with their data in static tables per sprite type (three
 * types) and instances held in a static Pool. loadData reads a type's part groups and animations
 * from a resource, and buildParts fills an instance's parts from image caches, shared slot 0 or a
 * per-key slot, through GameCanvas.loadPartImages. setIndex picks an animation, updateFrame builds
 * its list of shown tags, advance steps frames by elapsed time, and draw culls against the screen
 * and draws the frame's parts. loadData for a type has to run before setIndex, advance or draw.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends Node {
	public int type;
	int row;
	int col;
	int frameIndex;
	public int flags;
	int elapsed;
	byte cols;
	private byte[] curFrame;
	/**
	 * Left and top are written by draw; width and height come from the animation header.
	 */
	public short[] box = new short[4];
	private byte[] visible;
	byte filterCount;
	byte[] filter;
	Image[] parts;
	/**
	 * Screen rectangle as x, y, width, height, used by draw to cull.
	 */
	private static short[] clip = {
			0, 0, 240, 320
	};
	static byte[][][] groups;
	static byte[][][][] frames;
	static Image[][][] images;
	static short[][][] imageKeys;
	static byte[][] imageRefs;
	static byte[] totalParts;
	static byte[][][] partInfo;
	/**
	 * Building this pool creates Sprites, so the static tables are allocated during class setup.
	 */
	static Pool pool = new Pool(new Sprite(), 10);

	public Sprite() {
		if (groups == null) {
			groups = new byte[3][][];
			frames = new byte[3][][][];
			images = new Image[3][5][];
			imageKeys = new short[3][5][];
			imageRefs = new byte[3][5];
			totalParts = new byte[3];
			partInfo = new byte[3][][];
		}
	}

	public final Node newNode() {
		return new Sprite();
	}

	final void loadBoxSize() {
		box[2] = (short) ((frames[type][row * cols + col][0][2]) & 255);
		box[3] = (short) ((frames[type][row * cols + col][0][3]) & 255);
	}

	/**
	 * Each group is a count of shared parts followed by byte pairs, one pair per part. Parts whose
	 * index within the group is below that count live in cache slot 0; the rest live in the slot
	 * chosen for keys. With no keys the shared slot 0 is used for both.
	 */
	final void buildParts(byte[] keyArray, byte dirIdx, short[] keys) {
		byte paletteIdx = (byte) type;
		int totalParts = Sprite.totalParts[paletteIdx] & 0xFF;
		parts = new Image[totalParts];

		/* Take the next free image slot for this key set; slot 0 holds the shared parts, -1 means none is left */
		int slotIdx = 0;
		// Slot 0 is skipped and the type has five slots, so at most four key sets get their own
		// slot.
		if (keys != null && keys.length != 0) {
			boolean slotFound = false;
			while (!slotFound) {
				slotIdx++;
				if (slotIdx == imageKeys[paletteIdx].length) {
					slotIdx = -1;
					slotFound = true;
				} else if (imageKeys[paletteIdx][slotIdx] == null) {
					imageKeys[paletteIdx][slotIdx] = new short[keys.length];
					images[paletteIdx][slotIdx] = new Image[totalParts];
					for (int sk = 0; sk < keys.length; sk++) {
						imageKeys[paletteIdx][slotIdx][sk] = keys[sk];
					}
					slotFound = true;
				}
			}
		}
		if (slotIdx != -1) {
			imageRefs[paletteIdx][slotIdx]++;
			if (images[paletteIdx][slotIdx] == null) {
				images[paletteIdx][slotIdx] = new Image[totalParts];
			}
		}
		if (images[paletteIdx][0] == null) {
			images[paletteIdx][0] = new Image[totalParts];
		}
		if (partInfo[type] == null) {
			partInfo[paletteIdx] = new byte[totalParts][3];
		}

		short partIndex[] = new short[totalParts];
		short partParams[][] = new short[totalParts][4];
		int sk = 0;
		while (sk < totalParts) {
			partIndex[sk] = -1;
			sk++;
		}

		/* Groups 1..n-1 are handled first, group 0 last */
		byte absOrder[] = new byte[groups[paletteIdx].length - 1];
		sk = 0;
		while (sk < absOrder.length) {
			absOrder[sk] = (byte) (sk + 1);
			sk++;
		}
		sk = 0;
		while (sk <= absOrder.length) {
			int dirOff = 0;
			if (sk != absOrder.length) {
				dirOff = absOrder[sk];
			}
			/* First part index of this group */
			short partIdx = 0;
			int j = 0;
			while (j < dirOff) {
				partIdx += ((groups[paletteIdx][j].length - 1) / 2);
				j++;
			}
			int i = 1;
			while (i < groups[paletteIdx][dirOff].length - 1) {

				partIndex[partIdx] = partIdx;
				partParams[partIdx][0] = (short) (groups[paletteIdx][dirOff][i] & 0xFF);
				partParams[partIdx][1] = (short) (groups[paletteIdx][dirOff][i + 1] & 0xFF);

                /* Get part transform */
				partInfo[paletteIdx][partIdx][0] = (byte) GameCanvas.toTransform(partParams[partIdx][1]);

				partParams[partIdx][2] = 255;
				partParams[partIdx][3] = 255;

				// Example: with a shared count of 2, the pair at i = 5 has index 2 and is not
				// shared.
				if ((groups[paletteIdx][dirOff][0] & 0xFF) > (i - 1) / 2) {
					parts[partIdx] = images[paletteIdx][0][partIdx];
				} else {
					if (slotIdx != -1) {
						parts[partIdx] = images[paletteIdx][slotIdx][partIdx];
					}
				}

				partIdx++;
				i += 2;
			}
			sk++;
		}

		// The second pass below copies parts back into the caches, so whatever this call leaves in
		// parts becomes the cached image.
		GameCanvas.loadPartImages(paletteIdx, parts, partIndex, partParams, (byte) -1, keys);

		sk = 0;
		while (sk <= absOrder.length)

		{
			int dirOff = 0;
			if (sk != absOrder.length) {
				dirOff = absOrder[sk];
			}

			/* First part index of this group */
			short currentPart = 0;
			int j = 0;
			while (j < dirOff) {
				currentPart += ((groups[paletteIdx][j].length - 1) / 2);
				j++;
			}

			int k = 0;
			while (k < (groups[paletteIdx][dirOff][0] & 0xFF)) {
				images[paletteIdx][0][currentPart] = parts[currentPart];

                /* If part exists, get its width and height */
				if (parts[currentPart] != null) {
					// Sizes are kept as bytes and read back with & 255, so widths and heights up
					// to 255 survive.
					partInfo[paletteIdx][currentPart][1] = ((byte) (parts[currentPart].getWidth()));
					partInfo[paletteIdx][currentPart][2] = ((byte) (parts[currentPart].getHeight()));
				}
				currentPart++;
				k++;
			}

			if (slotIdx != -1) {
				k = groups[paletteIdx][dirOff][0] & 0xFF;
				while (k < ((groups[paletteIdx][dirOff].length - 1) / 2)) {
					images[paletteIdx][slotIdx][currentPart] = parts[currentPart];

                    /* If part exists, get its width and height */
					if (parts[currentPart] != null) {
						partInfo[paletteIdx][currentPart][1] = ((byte) (parts[currentPart].getWidth()));
						partInfo[paletteIdx][currentPart][2] = ((byte) (parts[currentPart].getHeight()));
					}

					currentPart++;
					k++;
				}
			}
			sk++;
		}

	}

	/**
	 * Reads resource "/s" plus the type: group count, then per group a part count and 1 + 2 times
	 * that many bytes; then animation count, and per animation four header bytes (x and y offsets,
	 * width, height), a tag list, a frame count and frames. Each frame is a short duration plus
	 * three bytes per tag (part, x, y).
	 */
	static final void loadData(int paletteIdx) {
		try {
			DataInputStream dIStream = new DataInputStream(Class.forName("M").getResourceAsStream("/s" + paletteIdx));

            /* Part list */
			byte totalParts = 0;
			int numPartLists = dIStream.readUnsignedByte();
			groups[paletteIdx] = new byte[numPartLists][];
			for (int i = 0; i < (groups[paletteIdx].length); i++) {
				int numPartsInList = dIStream.readUnsignedByte();
				totalParts += numPartsInList;

				groups[paletteIdx][i] = new byte[1 + (numPartsInList * 2)];
				for (int j = 0; j < groups[paletteIdx][i].length; j++) {
					groups[paletteIdx][i][j] = dIStream.readByte();
				}
			}
			Sprite.totalParts[paletteIdx] = totalParts;

            /* Animations */
			int numAnims = dIStream.readUnsignedByte();
			frames[paletteIdx] = new byte[numAnims][][];

            /* Loop though animations */
			for (int i = 0; i < frames[paletteIdx].length; i++) {
				byte sizeAndPivot[] = new byte[4];
				for (int j = 0; j < sizeAndPivot.length; j++) {
					sizeAndPivot[j] = dIStream.readByte();
				}

				byte tags[] = new byte[dIStream.readUnsignedByte()];
				for (int j = 0; j < tags.length; j++) {
					tags[j] = dIStream.readByte();
				}

				int numFrames = dIStream.readUnsignedByte();
				frames[paletteIdx][i] = new byte[2 + numFrames][];

				frames[paletteIdx][i][0] = sizeAndPivot;
				frames[paletteIdx][i][1] = tags;

				int size = 1 + (tags.length * 3);
				byte[][] anim = frames[paletteIdx][i];
				for (int j = 2; j < anim.length; j++) {
					anim[j] = new byte[size];

					// Durations are divided by 10 and read back with & 255, so 250 becomes 25 and
					// values up to 2559 round-trip.
					anim[j][0] = ((byte) (dIStream.readShort() / 10));

					for (int k = 1; k < anim[j].length; k++) {
						anim[j][k] = dIStream.readByte();
					}
				}
			}
			dIStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true when at least one frame step happened. Time still accumulates while bits 1 and
	 * 32 are both clear, so a sprite that becomes visible again catches up at once.
	 */
	public final boolean advance(long inc) {
		if ((flags & 4) == 0) {
			return false;
		}

		elapsed += inc;
		if ((flags & 1) == 0 && (flags & 32) == 0) {
			return false;
		}
		boolean changed = false;
		// Example: duration byte 5 means 50 units; elapsed 120 gives two steps and leaves 20.
		for (; elapsed > 10 * (curFrame[0] & 255); changed = true) {
			frameIndex++;
			elapsed = elapsed - (10 * (curFrame[0] & 255));


			// Two header rows precede the frames, so length minus 2 is the frame count.
			if (frameIndex == frames[type][row * cols + col].length - 2) {

                /* If end animation mode */
				if ((flags & 8) != 0) {
					// With stop-at-end set, bits 4 and 8 are cleared, which stops later advance
					// calls.
					flags = (flags & -5) & -9;
					elapsed = 0;
				}
				/* Wrap to the first frame */
				frameIndex = 0;
			}

			curFrame = frames[type][row * cols + col][2 + frameIndex];
		}
		return changed;
	}

	public final void draw(Graphics g, int x, int y) {
		loadBoxSize();

		int left = x + frames[type][row * cols + col][0][0];
		int top = y + frames[type][row * cols + col][0][1];

        /* Clear flag bits 1 and 2 */
		flags &= -2;
		flags &= -3;

        /* Skip the sprite if it is off the screen */
		if (left + box[2] <= clip[0] || top + box[3] <= clip[1] ||
				left >= clip[0] + clip[2] || top >= clip[1] + clip[3]) {
			return;
		}

        /* Set visibility flag */
		flags |= 1;

		box[0] = (short) (left);
		box[1] = (short) (top);

		int count = 0;

		/* Loop through active parts */
		while (count < visible.length)

		{
			// Each frame holds three bytes per tag, starting at offset 1; part 255 means nothing
			// is drawn for that tag.
			int iPart = (curFrame[1 + (visible[count] * 3)] & 255);
			/* If part is valid */
			if (iPart != 255) {
				Image img = parts[iPart];
				int trans = (partInfo[type][iPart][0] & 255);
				int xx = (curFrame[2 + (3 * visible[count])]);
				int yy = (curFrame[3 + (3 * visible[count])]);

				// Parts are placed relative to x and y, not the header offsets; anchor 20 is TOP |
				// LEFT.
				g.drawRegion(img, 0, 0,
						(partInfo[type][iPart][1] & 255),
						(partInfo[type][iPart][2] & 255),
						trans,
						x + xx,
						y + yy,
						20);
			}
			count++;
		}
	}

	public final boolean isActive() {
		return (flags & 4) != 0;
	}

	/**
	 * Example: cols 4 and index 9 give row 2, col 1, which maps back to animation 9. cols must be
	 * non-zero.
	 */
	public final void setIndex(int index) {
		col = (byte) (index % cols);
		row = (byte) (index / cols);

		frameIndex = 0;
		elapsed = 0;

		updateFrame();
		loadBoxSize();
	}

	/**
	 * Acts only when the stored value matches the table lookup; bits 4, 8 and 32 make the sprite
	 * play once to the end, stepping even off screen.
	 */
	public final void reset() {
		if (GameCanvas.storedValue != GameCanvas.lookupValue(GameCanvas.tableValues[14]) - GameCanvas.valueOffset) return;

		flags |= 12;
		flags |= 32;
		frameIndex = 0;
		elapsed = 0;
	}

	/**
	 * Clearing bit 8 makes the animation loop instead of stopping at its end.
	 */
	public final void start() {
		flags |= 4;
		flags &= -9;
		elapsed = 0;
		frameIndex = 0;
	}

	public final void stop() {
		flags &= -5;
	}

	public final void clearFilter(byte[] filter) {
		// With a zero count, updateFrame keeps only untagged parts.
		filterCount = 0;

		updateFrame();
	}

	/**
	 * Tag 0 is always shown; other tags only if they equal one of the first filterCount filter
	 * bytes. Example: tags {0, 3, 5} with filter {5} gives visible {0, 2}.
	 */
	final void updateFrame() {
		int frameIdx = row * cols + col;

		curFrame = frames[type][frameIdx][2 + frameIndex];

		byte[] tags = frames[type][frameIdx][1];
		byte[] shown = new byte[tags.length];
		int count = 0;

		byte i = 0;
		while (i < tags.length) {
			if (tags[i] != 0) {
                /* Check each filter entry */
				int iFilter = 0;
				while (iFilter < filterCount) {
                    /* If this part matches the filter, add it and exit this loop */
					if (tags[i] == filter[iFilter]) {
						shown[count++] = i;
						// Ends the scan after the first match, so a tag is added once even if the
						// filter repeats it.
						iFilter = filterCount;
					}
					iFilter++;
				}
			} else {
				shown[count++] = i;
			}
			i++;
		}

        /* Build final list of visible parts */
		visible = new byte[count];
		System.arraycopy(shown, 0, visible, 0, count);
	}

}
