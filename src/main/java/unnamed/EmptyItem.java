/*
 * Inert screen that consumes no keys, draws nothing and ignores its constructor argument.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class EmptyItem extends CommandScreen {
	EmptyItem(TabScreen mainScreen) {
	}

	protected final boolean handleKey(int keyCode) {
		return false;
	}

	protected final void drawContent(Graphics graphics) {
	}
}
