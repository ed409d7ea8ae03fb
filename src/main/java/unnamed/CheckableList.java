package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List item in radio (1), check (2) or dropdown (3) mode; checked is the caller's array and is
 * changed in place.
 */
public class CheckableList extends BaseItem {

	private String[] items;
	private String[] values;

	private boolean[] checked;

	private boolean twoColumn;
	// 1 = radio list, 2 = check list, 3 = dropdown
	private int selectionMode;

	private int focusIndex = -1;
	private int previousIndex = 0;
	private int lastCheckedIndex = -1;
	private String title;

	private static final Font font = CommandScreen.smallFont;

	public CheckableList(final String title, final String[] items, final boolean[] selected, final int id, final int selectionMode) {
		super(id);
		this.items = items;
		this.checked = selected;
		this.selectionMode = selectionMode;

		focusable = true;

		// The title is drawn as the first row of the list
		this.title = title;

		// One row per item plus one for the title, with 6 pixels of padding above and below.
		height = (this.items.length + (this.title == null ? 0 : 1)) * font.getHeight() + 12;

		// See if we should set the lastCheckedIndex because this is a radio list
		if (selectionMode == 1 || selectionMode == 3) {
			// Scans from the end, so when several entries are set the lowest index wins.
			for (int i = selected.length - 1; i >= 0; i--) {
				if (selected[i]) {
					if (selectionMode == 3) {
						focusIndex = previousIndex = i;
					}
					else {
						lastCheckedIndex = i;
					}
					break;
				}
			}
		}
	}

	public CheckableList(final String title, final String[] items, final String[] values, final boolean[] selected, final int id, final int selectionMode) {
		// The two-column form always uses radio mode; its selectionMode argument is not used.
		this(title, items, selected, id, 1);
		this.values = values;
		twoColumn = true;
	}

	public CheckableList(final String[] items, final boolean[] selected, final int id, final int selectionMode) {
		this(null, items, selected, id, selectionMode);
	}

	public final void paint(Graphics g, int xOffset, int yOffset, int width) {
		Image buttonImage = null;
		Image buttonTemp = null;
		Graphics tempGraphics = null;
		int maxButtonWidth = 0;
		int fieldHeight = 0;

		// Get images
		if (selectionMode == 1 || selectionMode == 2) {
			buttonImage = ImageUtil.loadImage((selectionMode == 1 ? "radiobutton_onoff.png" : "checkbox_onoff.png"));
		}

		g.setColor(0xEEFEFE);

		g.fillRoundRect(xOffset, yOffset, getWidth(), getHeight(), 6, 6);

		if (buttonImage != null) {
			// Buffer that shows one half (on or off) of the button image
			buttonTemp = Image.createImage(buttonImage.getWidth() / 2, buttonImage.getHeight());
			tempGraphics = buttonTemp.getGraphics();
			tempGraphics.setColor(enabled ? 0xFFFFFF : 0xDFDFDF);
			tempGraphics.fillRect(0, 0, buttonTemp.getWidth(), buttonTemp.getHeight());

			maxButtonWidth = buttonTemp.getWidth();
		}

		int currY = yOffset + 6;

		// Set Text Colour
		g.setColor(foregroundColor);
		g.setFont(font);
		fieldHeight = font.getHeight();

		// Paint the title
		if (title != null) {
			g.drawString(title + ":", xOffset + 4, yOffset + 4, Graphics.TOP | Graphics.LEFT);
			currY += fieldHeight;
		}

		for (int i = 0; i < items.length; i++) {
			// Determine if we are focused or not so we set list highlight
			if (i == focusIndex) {
				g.setColor(0x006699);
				g.fillRect(xOffset + 4, currY, this.width - 6, fieldHeight);
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(foregroundColor);
			}

			if (buttonImage != null) {
				// Shifting the image left by half its width places the checked half in the buffer;
				// the buffer is refilled after each row so the halves do not mix.
				tempGraphics.drawImage(buttonImage, (checked[i] ? -buttonImage.getWidth() / 2 : 0), 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(buttonTemp, xOffset + 6, currY + (fieldHeight - buttonTemp.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				tempGraphics.fillRect(0, 0, buttonTemp.getWidth(), buttonTemp.getHeight());
			}

			// Draw the text item, if we are in two column mode, get the second string
			drawItem(g, i, xOffset + maxButtonWidth + 4 + 6, currY, Graphics.TOP | Graphics.LEFT, getWidth() - 4 - 4 - 4 - maxButtonWidth);
			currY += fieldHeight;
		}
	}

	public void drawItem(final Graphics g, final int index, final int x, final int y, final int align, final int boxWidth) {
		// Handle two column
		if (twoColumn) {
			final String secondCol = " " + (values[index]);
			// The value column is right-aligned to boxWidth, and the label is cut to fit the space
			// left.
			final int colWidth = boxWidth - font.stringWidth(secondCol);
			final int currentTextWidth = font.stringWidth(items[index]);

			// Set col 1 to truncated or normal
			String temp = items[index];
			if (currentTextWidth > colWidth) {
				temp = truncateText(items[index], colWidth);
			}

			g.drawString(temp, x, y, align);
			g.drawString(secondCol, x + colWidth, y, align);
		}
		else {
			g.drawString(UiUtil.truncate(items[index], width - x - 6, g.getFont()), x, y, align);
		}
	}

	/**
	 * A pretty specific method for file-string truncation
	 */
	private static String truncateText(final String originalString, final int maxWidth) {
		// Puts ".." before the extension and drops characters from the name until the text fits,
		// so "report.pdf" can become "rep...pdf".
		final int index = originalString.lastIndexOf('.');
		final char[] c = originalString.toCharArray();

		if (index == -1) {
			int c_length = c.length;
			// The string needs at least two characters, and two before any '.', or the array index
			// goes negative.
			c[c_length - 1] = c[c_length - 2] = '.';
			while (font.charsWidth(c, 0, c_length) > maxWidth) {
				c_length--;
				c[c_length - 1] = c[c_length - 2] = '.';
			}
			return new String(c, 0, c_length);
		}
		else {
			// DO EXTENSION PARSING

			char[] ext = new char[originalString.length() - index];
			System.arraycopy(c, index, ext, 0, ext.length);

			int nPos = index;
			c[nPos - 1] = c[nPos - 2] = '.';

			// The extension is copied in again after each shift left, so it always follows the
			// dots.
			while (font.charsWidth(c, 0, nPos + ext.length) > maxWidth) {
				nPos--;
				c[nPos - 1] = c[nPos - 2] = '.';
				System.arraycopy(ext, 0, c, nPos, ext.length);
			}
			return new String(c, 0, nPos + ext.length);
		}
	}

	public final void paintFocus(final Graphics g, final int yOffset) {
		final int current = g.getColor();
		g.setColor(0x006699);
		g.drawRect(4, yOffset + 4 - 1, getWidth() - 8 + 1, getHeight() - 4 - 1);
		g.drawRoundRect(3, yOffset + 4 - 2, getWidth() - 8 + 3, getHeight() - 4 + 1, 6, 6);
		g.setColor(current);
	}

	/**
	 * Code 8 toggles or selects, 6 moves down and 1 moves up; at either end the key returns false,
	 * the listener is not called, and the key is left to the container.
	 */
	public final boolean handleKey(final int code) {
		boolean reDraw = false;
		if (code == 8) {
			if (focusIndex < 0) {
				// Nothing is focused yet, so there is nothing to toggle or select.
			}
			else if (selectionMode == 1) {
				if (lastCheckedIndex >= 0) {
					checked[lastCheckedIndex] = false;
				}
				// In radio mode focusIndex must be 0 or more here, or this write fails.
				checked[lastCheckedIndex = focusIndex] = true;
				reDraw = true;
			}
			else {
				// Check the selects area
				if (selectionMode != 3) {
					// In check mode each item toggles by itself; dropdown mode only moves focus.
					checked[focusIndex] = !checked[focusIndex];
					reDraw = true;
				}
			}
		} else if (code == 6) {
			if (focusIndex >= items.length - 1) {
				return false;
			}
			previousIndex = focusIndex;
			focusIndex++;
			reDraw = true;
		} else if (code == 1) {
			if (focusIndex <= 0) {
				return false;
			}
			previousIndex = focusIndex;
			focusIndex--;
			reDraw = true;
		}

		if (super.listener != null) {
			super.listener.onEvent(parent, this, code);
		}

		return reDraw;
	}

	public final boolean[] getChecked() {
		return checked;
	}

	/**
	 * Returns null, not an empty array, when nothing is checked.
	 */
	public final String[] getCheckedItems() {
		Vector checkedItems = new Vector(items.length);
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				checkedItems.addElement(items[i]);
			}
		}

		final int itemsCount = checkedItems.size();
		if (itemsCount < 1) {
			return null;
		}
		String[] results = new String[itemsCount];
		for (int i = 0; i < itemsCount; i++) {
			results[i] = (String) checkedItems.elementAt(i);
		}

		return results;
	}

	/**
	 * Used for getting the index of what the UI currently reflects.. for items which have selection made.
	 */
	public final int getSelectedIndex() {
		if (selectionMode == 1) {
			if (lastCheckedIndex < 0) {
				return -1;
			}
			return lastCheckedIndex;
		}
		else if (selectionMode == 3) {
			return this.focusIndex;
		}

		// Regular list
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				return i;
			}
		}

		return -1;
	}

	public final int[] getCheckedIndices() {
		Vector checkedIndices = new Vector();
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				checkedIndices.addElement(new Integer(i));
			}
		}

		int[] itemArray = new int[checkedIndices.size()];
		for (int i = 0; i < itemArray.length; i++) {
			itemArray[i] = ((Integer) (checkedIndices.elementAt(i))).intValue();
		}

		return itemArray;
	}

	/**
	 * In radio mode the previous check is cleared first; i must be below items.length here, or the
	 * write fails.
	 */
	public final void setSelectedIndex(int i) {
		if (selectionMode == 1) {
			if (lastCheckedIndex >= 0) {
				checked[lastCheckedIndex] = false;
			}
		}
		else if (selectionMode == 3) {
			if (i < items.length) {
				previousIndex = focusIndex = i;
			}
		}

		if (i >= 0) {
			checked[lastCheckedIndex = i] = true;
		}
		else {
			lastCheckedIndex = -1;
			if (i < items.length) {
				previousIndex = focusIndex = i;
			}
		}
	}

	public final int getFocusIndex() {
		return focusIndex;
	}

	public final void reset(final int xOffset) {
		previousIndex = focusIndex = 0;
	}

	public final String getFocusedItem() {
		return items[focusIndex];
	}

	public final String getSelectedItem() {
		final int i = getSelectedIndex();
		if (i == -1) {
			return null;
		}
		return items[i];
	}

	/**
	 * Returns the offset to scroll the currently displayed portion to. It doesn't take into account usage for yOffset
	 *
	 * @param bottomOffset The testing offset of the bottom of the canvas
	 * @param topOffset The testing offset of the top of the canvas
	 * @param y The testing y value of the current noticeable portion of the canvas
	 * @param viewableHeight The rendered height of the screen minus menu and toolbar
	 * @return The yOffset to scroll to in order position our current item the way we want
	 */
	public final int computeScroll(int bottomOffset, int topOffset, int y, int viewableHeight) {
		final int fieldHeight = font.getHeight();
		// Top of the focused row: 6 pixels of padding, plus the title row, plus one row per item
		// before it.
		int currentY = y + 6 + (title != null ? fieldHeight : 0) + (focusIndex * fieldHeight);
		int currentHeight = font.getHeight();

		// If the whole thing is visible, display it in it's entirety.
		if (isWithin(y, height, topOffset, viewableHeight)) {
			return topOffset;
		}
		// Check if the whole list is visible from the bottom offset.
		else if (isWithin(y, height, bottomOffset, viewableHeight)) {
			return bottomOffset;
		}
		else {
			// If the whole list fits in the viewable height, scroll just far enough to show it.
			int viewport = viewableHeight - height;
			if (viewport >= 0) {
				if (viewport >= 4) {
					viewport -= 4;
				}
				return (y > viewport ? y - viewport : 0);
			}
			// The list doesn't fit, but the focused item is entirely visible from one of the offsets.
			else if (isWithin(currentY, currentHeight, topOffset, viewableHeight)) {
				return topOffset;
			}
			else if (isWithin(currentY, currentHeight, bottomOffset, viewableHeight)) {
				return bottomOffset;
			}

			// We now assume it's NOT entirely visible. Neither the top nor the bottom are visible. How do we scroll towards it?

			// If we have selected the last one when it doesn't fit entirely on the screen
			if (focusIndex == items.length - 1) {
				// Show from the last item to the end of the list
				return y + height + 4 - viewableHeight;
			}
			if (focusIndex == 0) {
				return y;
			}

			// When scrolling down, put the focused item at the top of the screen.
			if (focusIndex >= previousIndex) {
				return currentY;
			}

			// We assume bottom scrolling
			if ((viewableHeight - (currentY + currentHeight)) < 0) {
				return (currentY + currentHeight) - viewableHeight;
			}
			return 0;
		}
	}

	/**
	 * A helper for the computeScroll() method.
	 *
	 * @returns boolean Whether the coordinate in parameter are within the testing parameters.
	 */
	private static boolean isWithin(final int currentY, final int currentHeight, final int topOffset, final int bottomOffset) {
		// True when the span from currentY to currentY + currentHeight lies
		// between topOffset and topOffset + bottomOffset.
		if (currentY >= topOffset && (currentY + currentHeight) <= (topOffset + bottomOffset)) {
			return true;
		}

		return false;
	}

	protected final void initSelection(boolean isTouchSupported) {
		// On touch devices focus starts on the first item; otherwise nothing is focused until a
		// key moves it.
		previousIndex = focusIndex = (isTouchSupported && items.length > 0 ? 0 : -1);
	}
}
