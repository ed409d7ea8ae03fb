/*
 * Static helpers that load images from the application's resources, with a cache keyed by the name
 * as given and a 10x10 placeholder returned whenever a load fails. Icons come from one sheet of
 * 16x16 tiles: drawIcon paints a frame through a lazily built sprite, and loadAccountImage cuts a
 * single tile out of it. Status values are also mapped to icon indices.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageUtil {

	// Placeholder for if we can't find the specified file.
	public static final Image placeholderImage = Image.createImage(10, 10);
	/**
	 * Keyed by the file name before the leading slash and the suffix are added; failed loads are
	 * stored as the placeholder, so a missing file is not tried again.
	 */
	public static final Hashtable imageCache = new Hashtable();

	/**
	 * Created on the first drawIcon call; when loading fails it stays null, so the next call tries
	 * again.
	 */
	private static Sprite iconSprite = null;

	public static final void drawIcon(Graphics g, int iconIndex, int x, int y) {
		if (iconSprite == null) {
			try {
				iconSprite = new Sprite(Image.createImage("/merged16x16.png"), 16, 16);
			}
			catch (IOException ioe) {
				Log.error("paintIcon", ioe);
				return;
			}
			catch (OutOfMemoryError oome) {
				Log.error("OOM@paintIcon", oome);
				return;
			}
		}

		// An out-of-range index draws nothing rather than letting setFrame throw.
		if (iconIndex >= iconSprite.getFrameSequenceLength() || iconIndex < 0) {
			return;
		}

		iconSprite.setPosition(x, y);
		iconSprite.setFrame(iconIndex);
		iconSprite.paint(g);
	}

	/**
	 * Statuses other than 1, 2, 4 and 5 all map to index 22.
	 */
	public static final int iconIndexForStatus(final int status) {
		switch (status) {
		case 1:
			return 19;
		case 2:
			return 20;
		case 4:
			return 18;
		case 5:
			return 21;
		default:
			return 22;
		}
	}

	/**
	 * The cache lookup ignores the suffix, so a cached name returns the same image whatever suffix
	 * is passed. For example, "icons/a" with suffix ".png" loads "/icons/a.png" and is cached
	 * under "icons/a". A null or empty name gets the placeholder, which is not cached.
	 */
	public static Image loadImage(final String fileName, final String suffix, final boolean cache) {
		if (fileName != null) {
			Image i = (Image) imageCache.get(fileName);
			if (i != null) {
				return i;
			}
		}

		// Note: createImage(String relativePath) - Notice the "/" - might have to adjust the string filename given.
		Image i = null;
		if (fileName != null && fileName.length() > 0) {
			String orig = fileName;
			String filename = fileName;
			try {
				if (filename.charAt(0) != '/') {
					filename = "/" + filename;
				}
				if (suffix.length() != 0) {
					filename += suffix;
				}
				i = Image.createImage(filename);
			}
			catch (IOException io) {
				Log.error("couldn't open image " + filename);
				i = placeholderImage;
			}
			if (cache) {
				imageCache.put(orig, i);
			}
		}
		// Still null only when the name was null or empty.
		if (i == null) {
			i = placeholderImage;
		}

		return i;
	}

	public static final Image loadImage(final String fileName) {
		return loadImage(fileName, "", true);
	}

	/**
	 * Cuts one 16x16 tile out of the icon sheet: with a sheet width of 160 there are 10 tiles per
	 * row, so id 23 gives x = 16 * 3 = 48 and y = 2 * 16 = 32. If the sheet loads but the crop
	 * throws, the whole sheet is returned; if the sheet fails to load, the placeholder is
	 * returned.
	 */
	public static final Image loadAccountImage(final String imagePath) {
		Image retVal = placeholderImage;
		try {
			retVal = Image.createImage("/merged16x16.png");
			int v = StringTable.getIconId(imagePath);
			retVal = Image.createImage(retVal, 16 * (v % (retVal.getWidth() / 16)), (v / (retVal.getWidth() / 16)) * 16, 16, 16, Sprite.TRANS_NONE);
		}
		catch (Exception e) {
			Log.error("account image getter", e);
		}

		return retVal;
	}

	/**
	 * Returns the String table index of the icon path for the image to show given the state of the application
	 */
	public static final int statusIconIndex(final byte endpointStatus, final byte connectorType, final byte[] syncStatus) {
		// Stays at the error icon for any endpoint status and connector type combination that the
		// switches below do not list.
		int retVal = StringTable.getIconId("error.png");

		// Display error if the sync is in error state
		for (int i = 0; i < syncStatus.length; i++) {
			// A single sync entry equal to 3 overrides everything else.
			if (syncStatus[i] == 3) {
				return StringTable.getIconId("error.png");
			}
		}

		// Connector types 0 and 1 map endpoint statuses 0 to 3 to the in-sync icon; any other type
		// maps 0 to 3 and 5 to the not-pushing icon.
		if (connectorType == 1 || connectorType == 0) {
			// Push enabled
			switch (endpointStatus) {
			case 0:
			case 1:
			case 2:
			case 3:
				retVal = StringTable.getIconId("inSync.png");
				break;
			}
		}
		else {
			// Sync only account
			switch (endpointStatus) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
				retVal = StringTable.getIconId("notPushing.png");
				break;
			}

		}

		return retVal;
	}

	private ImageUtil() {
		// prevent instantiation
	}

}
