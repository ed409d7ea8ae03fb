/*
 * A single log viewer screen that LogBuffer notifies of new and cleared entries. open creates it
 * on first use, records the screen to return to, sets the Back and Delete commands, fits
 * visibleLines to the content height and starts on the last page. drawContent then draws from
 * topLine, with a vertical scroll bar and a horizontal position bar, while arrow keys move topLine
 * and hScroll within the text.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable view of LogBuffer entries; hScroll is zero or negative and moves the text left in
 * steps of 10.
 */
public final class LogScreen extends CommandScreen implements CommandListener {
	private static final Font logFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final int fontHeight = logFont.getHeight();

	private int hScroll;
	private static LogScreen instance;

	private Displayable previous;
	private int visibleLines;
	private int contentWidth;
	private int topLine;

	protected LogScreen() {
		contentWidth = super.getWidth();
		topLine = 0;
		hScroll = 0;
		previous = null;
		visibleLines = 5;
		LogBuffer.instance.setListener(this);
	}

	protected void drawContent(Graphics g) {
		g.setFont(logFont);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, super.getWidth(), getContentHeight());
		g.setColor(0x000000);

		int y = 2;
		int line = topLine;
		int maxXOffset = hScroll + 2;
		int count;
		// Reads the count and the lines under one lock on the line list, the same lock that
		// updateContentWidth takes.
		synchronized (LogBuffer.instance.getLines()) {
			count = LogBuffer.instance.getCount();
			// Draws up to visibleLines + 1 lines, since the break comes after the line for i ==
			// visibleLines. Each line steps down by fontHeight, and the first is drawn at 2 +
			// fontHeight.
			for (int i = 0; line < count; i++) {
				String msg = LogBuffer.instance.getLine(line++);
				y += fontHeight;
				g.drawString(msg, maxXOffset, y, Graphics.TOP | Graphics.LEFT);
				if (i >= visibleLines) {
					break;
				}
			}
		}

		UiUtil.drawScrollBar(g, count, visibleLines, topLine, 0,
				getContentHeight());
		// -hScroll is how far the text is shifted left, measured against the widest line in
		// contentWidth.
		UiUtil.drawProgressBar(g, contentWidth, super.getWidth(), -hScroll, 0,
				super.getWidth(), getContentHeight());
	}

	public void commandAction(Command c, Displayable d) {
		Log.info((new StringBuffer()).append("command:")
				.append(c.getLabel()).toString());

		if (c == CommandScreen.cmdBack) {
			Display.getDisplay(Z7Socrates.activeApp).setCurrent(previous);
			return;
		}
		if (c == CommandScreen.cmdDelete) {
			LogBuffer.instance.reset();
		}
	}

	public static void open() {
		if (instance == null) {
			instance = new LogScreen();
		}
		Display display = Display.getDisplay(Z7Socrates.activeApp);
		instance.setTitle("Log");
		instance.previous = display.getCurrent();
		instance.clearCommands();
		instance.addCommand(CommandScreen.cmdBack);
		instance.addCommand(CommandScreen.cmdDelete);
		instance.setCommandListener(instance);
		// Each line is given fontHeight + 2 pixels. For example, 100 pixels with a 12-pixel font
		// give 7 lines, and topLine starts so that the last 7 entries show.
		instance.visibleLines = instance.getContentHeight() / (fontHeight + 2);
		int top = LogBuffer.instance.getCount() - instance.visibleLines;
		instance.topLine = top >= 0 ? top : 0;
		instance.updateContentWidth();
		display.setCurrent(instance);
	}

	private void updateContentWidth() {
		contentWidth = super.getWidth();
		synchronized (LogBuffer.instance.getLines()) {
			for (int i = LogBuffer.instance.getCount() - 1; i >= 0; i--) {
				String msg = LogBuffer.instance.getLine(i);
				int msgWidth = logFont.stringWidth(msg);
				if (contentWidth < msgWidth) {
					contentWidth = msgWidth;
				}
			}
		}
	}

	public boolean handleKey(int keyCode) {
		if (getGameAction(keyCode) == DOWN) {
			if (topLine + visibleLines < LogBuffer.instance.getCount()) {
				topLine++;
				return true;
			}
		}
		if (getGameAction(keyCode) == UP) {
			if (topLine > 0) {
				topLine--;
				return true;
			}
		}
		if (getGameAction(keyCode) == LEFT) {
			if (hScroll < 0) {
				hScroll += 10;
				return true;
			}
		}
		if (getGameAction(keyCode) == RIGHT) {
			// Right scrolling stops once the visible right edge, -hScroll plus the screen width,
			// reaches contentWidth. Left scrolling stops at hScroll 0.
			if (-hScroll + super.getWidth() < contentWidth) {
				hScroll -= 10;
				return true;
			}
		}

		repaint();

		return false;
	}

	public void onCleared() {
		topLine = 0;
	}

	public void onEntryAdded(LogBuffer source) {
		// Advances the view one line per new entry while lines lie below the window, so an open
		// log follows its tail. It repaints only when this screen is the one shown.
		if (topLine + visibleLines < source.getCount()) {
			topLine++;
		}

		Display display = Display.getDisplay(Z7Socrates.activeApp);
		if ((display != null) && (display.getCurrent() == this)) {
			repaint();
		}
	}

}
