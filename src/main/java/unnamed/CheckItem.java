package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two-state checkbox list item.
 */
public final class CheckItem extends BaseItem {

	/**
	 * The check state of this checkbox.
	 */
	public boolean checked;

	private Image checkImage;

	private TextWrapper textLayout;

	public CheckItem(int id, String text, boolean checked, boolean enabled) {
		super(id);
		this.kind = -4;
		this.text = text;
		this.checked = checked;
		this.enabled = enabled;
		focusable = true;
		rebuild();
	}

	public CheckItem(int id, String text, boolean checked) {
		this(id, text, checked, true);
	}

	/**
	 * Redraws the checkbox image and recalculates the height of this item.
	 */
	void rebuild() {
		// Sprite sheet. The left half is the unchecked image and the right half the checked one; a
		// negative x shows the right half.
		Image fullImage = ImageUtil.loadImage("checkbox_onoff.png");
		int fullWidth = fullImage.getWidth() / 2;
		checkImage = Image
				.createImage(fullWidth, fullImage.getHeight());
		Graphics g = checkImage.getGraphics();
		g.setColor(enabled ? 0xffffff : 0xdfdfdf);
		g.fillRect(0, 0, checkImage.getHeight(), checkImage.getWidth());
		if (!checked)
			g.drawImage(fullImage, 0, 0, 20);
		else
			g.drawImage(fullImage, -fullWidth, 0, 20);
		textLayout = new TextWrapper(text, CommandScreen.smallFont);
		// Wrap width leaves 4 px margins on each side, a 2 px gap and the checkbox width.
		textLayout.wrap(width - 4 * 2
				- 2 - checkImage.getWidth());
		// Three wrapped lines with a 12 px font give 12*2+6 = 30.
		height = CommandScreen.smallFont.getHeight()
				* (textLayout.getLineCount() - 1) + 3 * 2;
	}

	public void paint(Graphics g, int x, int y, int width) {
		g.setColor(backgroundColor);
		g.fillRect(x, y, getWidth(), getHeight());
		g.setColor(foregroundColor);
		g.drawImage(checkImage, x + 4, y + 4, 20);
		g.setFont(CommandScreen.smallFont);
		// The wrapper's line cursor is consumed by each paint, so it is rewound first.
		textLayout.reset();
		int fontHeight = (int) CommandScreen.smallFont.getHeight();
		int px = 4 + checkImage.getHeight()
				+ 3 + x;
		int py = y + 4;
		while (textLayout.hasNextLine()) {
			g.drawString(textLayout.readLineFlat(), px, py, 20);
			py += fontHeight;
		}
	}

	public void paintFocus(Graphics g, int y) {
		int oldColor = g.getColor();
		g.setColor(focusColor);
		int width = getWidth() - 4
				* 2 + 1;
		int height = getHeight() - 4 + 1;
		int x = 4;
		g.drawRect(x, y + 4 - 1, width, height);
		g.drawRoundRect(x - 1, y + 4 - 2, width + 2, height + 2, 6, 6);
		g.setColor(oldColor);
	}

	/**
	 * Indicates whether this checkbox is checked or not.
	 * 
	 * @return true if this checkbox is checked; false otherwise.
	 */
	public boolean isChecked() {
		return checked;
	}

	public boolean handleKey(int action) {
		if (action == 8) {
			checked = !checked;
			// Rebuilds so the image matches the new state.
			rebuild();
		}
		// The listener hears every key, but only action 8 is consumed.
		if (super.listener != null)
			super.listener.onEvent(parent, this, action);
		return action == 8 ? true
				: false;
	}

}
