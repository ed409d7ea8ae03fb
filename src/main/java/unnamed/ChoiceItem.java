package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Drop-down list item. Collapsed, it shows the chosen option with an arrow. FIRE expands it into a
 * scrolling list of visibleCount rows.
 */
public final class ChoiceItem extends BaseItem {

	public boolean expanded = false;
	public String[] options;

	public boolean centered;
	/**
	 * An open list that loses the selection closes on the highlighted option, which is then
	 * reported as chosen.
	 */
	public boolean autoSelect;
	/**
	 * While expanded this is the row inside the visible window, not the option index. The option
	 * index is selectedIndex + scrollOffset.
	 */
	private int selectedIndex = 0;
	private int scrollOffset = 0;
	private short visibleCount;
	private String label;
	private ItemListScreen listener = null;

	public ChoiceItem(String label, String[] options, int id,
			short visibleCount, int selectedIndex) {
		this(label, options, id, (short) 4, selectedIndex, true);
	}

	public ChoiceItem(String label, String options[], int id, short l,
			int selectedIndex,
			ItemListScreen listener) {
		this(label, options, id, (short) 4, selectedIndex, true);
		this.listener = listener;
	}

	public ChoiceItem(String label, String[] options, int id,
			short visibleCount, int selectedIndex, boolean enabled) {
		super(id);
		this.selectedIndex = selectedIndex;
		this.options = options;
		this.label = label;
		this.enabled = enabled;
		focusable = true;
		// Clamped so the list never has more rows than options. For example, 4 requested with 3
		// options gives 3.
		if (visibleCount > (short) options.length)
			visibleCount = (short) options.length;
		this.visibleCount = visibleCount;
		// expanded is still false here, so this sets the collapsed height: a value row, a label
		// row if present, and 6 px padding. With a 12 px font and a label that is 2*12+6 = 30.
		if (expanded)
			height = (label == null ? visibleCount : visibleCount + 1)
					* CommandScreen.smallFont.getHeight() + 3 * 2;
		else
			height = (label == null ? 1 : 2)
					* CommandScreen.smallFont.getHeight() + 3 * 2;
	}

	public void paint(Graphics g, int x, int y, int width) {
		int elemHeight = (int) CommandScreen.smallFont.getHeight();
		int itemWidth = getWidth();
		int bgColor = enabled ? 0xffffff
				: 0xdfdfdf;
		g.setFont(CommandScreen.smallFont);
		g.setColor(bgColor);
		g.fillRoundRect(x, y, itemWidth,
				getHeight(), 6, 6);
		g.setColor(0x000000);
		if (label != null) {
			int s = x + 4;
			int t = 20;
			if (centered) {
				s = x + (itemWidth >> 1);
				t = 17;
			}
			g.drawString(label, s, y + 4, t);
		}
		g.setColor(bgColor);
		g.fillRect(x + 4, y + 4 + (label == null ? 0 : elemHeight),
				itemWidth - 8,
				getHeight()
						- 4 - (label == null ? 0 : elemHeight));
		g.setColor(0x000000);
		g.drawRect(x + 4, y + 4 + (label == null ? 0 : elemHeight),
				itemWidth - 8 - 1,
				getHeight()
						- 4 - (label == null ? 0 : elemHeight) - 1);
		if (expanded) {
			// Each option is drawn at row i - scrollOffset. The row moves down by one when a label
			// takes the first row.
			for (int i = scrollOffset; i < visibleCount + scrollOffset; i++) {
				if (selectedIndex == i - scrollOffset) {
					g.setColor(0x6699);
					g.fillRect(x + 5, y + 4
							+ (label == null ? i - scrollOffset
									: i - scrollOffset + 1)
							* elemHeight + 1,
							itemWidth - 8 - 2, elemHeight);
					g.setColor(0x000000);
				}
				g.drawString(options[i], x + 3 + 4,
						y + 4
								+ (label == null ? i - scrollOffset
										: i - scrollOffset + 1)
								* elemHeight + 1, 20);
			}
			if (options.length > visibleCount) { // draw scroller
				int top = y + (label == null ? 4 : elemHeight + 4);
				int right = itemWidth - 4;
				int trackHeight = elemHeight * visibleCount;
				// The thumb is proportional to the visible share, with a 7 px minimum so it stays
				// visible. For example, 4 of 10 options at 12 px gives track 48 and thumb 48*4/10
				// = 19.
				int thumbHeight = trackHeight * visibleCount / options.length;
				// Continuing the example, scrollOffset 3 puts the thumb 48*3/10 = 14 px down the
				// track.
				int thumbPos = trackHeight * scrollOffset / options.length;
				if (thumbHeight < 7)
					thumbHeight = 7;
				g.setColor(0x9999ff);
				g.drawLine(right - 6 - 1, top, right - 6 - 1, trackHeight + top);
				g.setColor(0x1177aa);
				g.fillRoundRect(right - 6, top + thumbPos, 6, thumbHeight, 6, 6);
			}
		} else {

			// Shows the option at the full index, truncated to leave room for the arrow.
			g.drawString(UiUtil.truncate(
					options[selectedIndex + scrollOffset], this.width
							- elemHeight, font), x + 3 + 4, y
					+ (label == null ? 0 : elemHeight) + 4, 20);
			// drop-down arrow
			int x2 = itemWidth - 4
					- elemHeight - 8;
			int y2 = y + (label == null ? 0 : elemHeight) + 4
					+ elemHeight / 4 + 1;
			// The arrow is a triangle built from elemHeight/2+1 lines that shorten by two pixels
			// each row.
			for (int i = 0; i <= elemHeight / 2; i++)
				g.drawLine(x2 + i, y2 + i, x2 + elemHeight - i, y2 + i);
		}
	}

	public void paintFocus(Graphics g, int yOffset) {
		int oldColor = g.getColor();
		if (!expanded) {
			g.setColor(0x6699);
			g.drawRect(3 + 1, yOffset + 4
					+ (null == label ? 0 : font.getHeight())
					- 1, getWidth()
					- 8 + 1, getHeight() - 4
					- (null == label ? 0 : font.getHeight()) + 1);
			g.drawRoundRect(3, yOffset + 4
					+ (null == label ? 0 : font.getHeight())
					- 2, getWidth()
					- 8 + 3, getHeight() - 4
					- (null == label ? 0 : font.getHeight()) + 3, 6, 6);
		}
		g.setColor(oldColor);
	}

	public int getSelectedIndex() {
		return selectedIndex + scrollOffset;
	}

	public boolean handleKey(int action) {

		if (enabled) {
			boolean ownsAction = false;
			if (action == Canvas.FIRE) {
				expanded = !expanded;
				if (expanded)
					height = (label == null ? visibleCount : visibleCount + 1)
							* CommandScreen.smallFont.getHeight() + 3 * 2;
				else
					height = (label == null ? 1 : 2)
							* CommandScreen.smallFont.getHeight() + 3 * 2;
				// On each toggle a selection outside the window becomes the last visible row. For
				// example, visibleCount 4 and selectedIndex 6 give scrollOffset 3 and
				// selectedIndex 3.
				if (selectedIndex >= visibleCount) {
					scrollOffset = (selectedIndex - visibleCount + 1);
					selectedIndex = visibleCount - 1;
				}

				// Key repeat is on only while expanded, so a held key keeps scrolling the list.
				if (listener != null)
					((CommandScreen) listener).setKeyRepeatEnabled(expanded);
				ownsAction = true;
			} else if (expanded) {
				// DOWN moves the highlight to the last visible row, then scrolls the window. It
				// stops at the last option.
				if (action == Canvas.DOWN
						&& selectedIndex + scrollOffset < options.length - 1)
					if (selectedIndex >= visibleCount - 1)
						scrollOffset++;
					else
						selectedIndex++;

				if (action == Canvas.UP
						&& selectedIndex + scrollOffset > 0)
					if (selectedIndex > 0)
						selectedIndex--;
					else
						scrollOffset--;
				// While expanded every key is consumed and no item event is sent.
				return true;
			}
			if (super.listener != null)
				super.listener.onEvent(listener, this, action);
			// When collapsed, keys other than FIRE are passed to the item listener but not
			// consumed.
			return ownsAction;
		}
		return false;
	}

	protected void onSelectionChanged(boolean focused) {
		if (!focused && autoSelect && expanded) {
			handleKey(Canvas.FIRE);
		}
	}

	public String getOption(int idx) {
		return options[idx];
	}

}
