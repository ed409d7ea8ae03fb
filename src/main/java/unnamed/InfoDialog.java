/*
 * Builds a rounded blue message box as an off-screen Image, with wrapped title and message text,
 * an optional icon or animated logo, a scroll bar and an optional "Don't show again" check box.
 * The type is a single bit value that picks the icon and the primary and secondary commands. Key
 * presses scroll the text or toggle the check box and then re-render. Commands go through
 * dispatchCommand to an attached listener or to the default handleCommand, which can exit, open
 * help, ask for an unlock PIN or open account setup. Dismissed types are kept as a bitmask in
 * Preferences.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public final class InfoDialog implements AttachmentSource, BoolValue, CommandListener {

	/**
	 * Set to 95% of the current screen width, rounded down to an even number; for example, 240
	 * gives 228.
	 */
	private int width; // dialog width

	/**
	 * Caps how many wrapped lines fit in the buffer; any text beyond this is reached by scrolling.
	 */
	private int maxLines; // visible lines on screen

	private Image buffer;

	private Graphics graphics;

	/**
	 * Index of the first wrapped line drawn; handleKey keeps it between 0 and lineCount -
	 * maxLines.
	 */
	private int scroll = 0;

	/**
	 * Counts the wrapped text lines plus the check box height expressed in whole font lines.
	 */
	private int lineCount;

	private boolean animated;

	private boolean hasCheckBox;

	private CheckItem checkBox;

	private AttachmentSource listener;

	private String message = ""; //$NON-NLS-1$

	private int actionId;

	public String title;

	/**
	 * Shared by every dialog and loaded once in the static initializer, so all animated dialogs
	 * advance the same frame counter.
	 */
	private static Sprite logoSprite;

	private TimerTask animTask = null;

	private Object userData;

	public int targetId = 0;

	private Displayable previousDisplay;

	public int type;

	public Command primaryCommand;

	public Command secondaryCommand;

	public InfoDialog(String title, int type) {
		// Only types below 32 get the check box, which covers the question types 1 to 16.
		this(title, type, false, 0, type < 32);
	}

	public InfoDialog(String title, int type, ResultCode res) {
		// Always builds a type 256 dialog, with Cancel only, animation and no check box, whatever
		// type is passed.
		this(title, 256, false, 0, false);
		this.userData = null;
	}

	public InfoDialog(String title, int type, int actionId) {
		// A nonzero actionId forces animation and is kept so that Cancel can look up the matching
		// task.
		this(title, 256, actionId != 0, actionId, false);
	}

	private InfoDialog(String title, int type, boolean forceAnim, int actionId, boolean hasCheckBox) {
		this.title = title;
		this.type = type;
		// Animated dialogs draw the logo sprite in place of a static icon.
		this.animated = forceAnim || type == 128 || type == 256;
		this.hasCheckBox = hasCheckBox;

		switch (type) {
			case 128:
				primaryCommand = CommandScreen.cmdHide;
			break;
			case 256:
				secondaryCommand = CommandScreen.cmdCancel;
			break;
			// Type 4096 sets Help and then falls through to 512, so it ends up with both Ok and
			// Help.
			case 4096:
				secondaryCommand = CommandScreen.cmdHelp;
				// falls through
			case 512:
				primaryCommand = CommandScreen.cmdOk;
			break;
			case 2048:
				primaryCommand = CommandScreen.cmdOk;
				secondaryCommand = CommandScreen.cmdCancel;
			break;
			case 8192:
			case 16384:
				secondaryCommand = CommandScreen.cmdExit;
			break;
			case 32768:
				primaryCommand = CommandScreen.cmdUnlock;
				secondaryCommand = null;
			break;
		}

		// Types up to 64 always end up with Yes and No, overriding anything the switch set.
		if (type <= 64) {
			primaryCommand = CommandScreen.cmdYes;
			secondaryCommand = CommandScreen.cmdNo;
		}

		this.actionId = actionId;

		Z7Socrates.getPlatform();
		Displayable current = ScreenController.getCurrentDisplayable();
		width = (current.getWidth() * 95) / 100;
		// Clearing bit 0 makes the width even; 229 becomes 228.
		width &= 0xfffe; // make width even
		if (current instanceof CommandScreen) {
			// For example, a content height of 300 and a font height of 20 give 285 / 20 = 14
			// lines.
			maxLines = ((((CommandScreen) current).getContentHeight() * 95) / 100) / CommandScreen.font.getHeight();
		} else {
			// For example, a height of 320 with a lineHeight of 20 gives 280 * 90 / 100 = 252, and
			// with a font height of 20 that is 12 lines.
			maxLines = (((current.getHeight() - (CommandScreen.lineHeight << 1)) * 90) / 100) / CommandScreen.font.getHeight();
		}

		if (this.hasCheckBox && checkBox == null) {
			checkBox = new CheckItem(width - 10, "Don't show again", false); //$NON-NLS-1$
			checkBox.backgroundColor = 0x32659A;
			checkBox.foregroundColor = 0xffffff;
		}
		// Building the buffer now means getImage has an image before any message or key arrives.
		render(false);
	}

	public final void setCommands(Command primary, Command second) {
		this.primaryCommand = primary;
		this.secondaryCommand = second;
	}

	public final void setUserData(Object obj) {
		this.userData = obj;
	}

	public final Object getUserData() {
		return this.userData;
	}

	/**
	 * Synchronized so an animation-only repaint and a full rebuild never interleave their use of
	 * buffer and graphics.
	 */
	final synchronized void render(boolean animOnly) {
		try {

			// This fast path only erases the sprite area with the background colour and paints the
			// next frame, so it needs a buffer left by an earlier full render.
			if (animOnly && buffer != null) {
				if (logoSprite != null) {
					graphics.setColor(0x32659A);
					graphics.fillRect(logoSprite.getX(), logoSprite.getY(), logoSprite.getWidth(), logoSprite.getHeight());

					if (logoSprite != null) {
						logoSprite.nextFrame();
						logoSprite.paint(graphics);
					}
				}
				return;
			}

			String iconName = null;
			Image icon = null;
			switch (type) {
			case 128:
			case 256:
				iconName = ""; //$NON-NLS-1$
				break;

			case 1:
			case 2:
			case 4:
			case 8:
			case 16:
			case 32:
			case 64:
				iconName = "questionmark.png"; //$NON-NLS-1$
				break;

			case 512:
				iconName = null;
				break;

			case 2048:
			case 4096:
			case 8192:
			case 16384:
				iconName = "exclamationpoint.png"; //$NON-NLS-1$
				break;
			}

			int imgWidth = 0;
			// An empty name, used by the animated types, reserves the logo width; null reserves no
			// icon space.
			if (iconName != null && iconName.length() > 0) {
				icon = ImageUtil.loadImage(iconName);
				imgWidth = icon.getWidth();
			} else {
				if (iconName != null) {
					imgWidth = logoSprite.getWidth();
				}
			}
			
			TextWrapper textWrapper = new TextWrapper(title
			        + (message.length() > 0 ? " " : "") + message, CommandScreen.font); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Leaves room for the icon, 12 px of margins and 4 px of slack; width 228 with a 32 px
			// icon gives 180.
			textWrapper.wrap(width - imgWidth - 12 - 4);
			
			lineCount = textWrapper.getLineCount();
			
			if (checkBox != null)
				lineCount += checkBox.getHeight() / CommandScreen.font.getHeight();
			
			// The buffer holds the visible lines plus two spare font lines and 4 px; 14 lines at
			// 20 px give 280 + 40 + 4 = 324.
			int allLinesHeight = (lineCount < maxLines ? lineCount : maxLines)
					* CommandScreen.font.getHeight();

			buffer = Image.createImage(width, allLinesHeight + (CommandScreen.font.getHeight() * 2) + 4);
			
			graphics = buffer.getGraphics();

			// Background
			graphics.setColor(0x32659A);
			graphics.fillRoundRect(0, 0, buffer.getWidth(), buffer.getHeight(),
					10, 10);
			
			graphics.setColor(0xffffff);
			graphics.setFont(CommandScreen.font);

			int textX = 6;
			if (icon != null) {
				// Draw dialog icon
				graphics.drawImage(icon, 6, 10, Graphics.LEFT | Graphics.TOP);
				textX = icon.getWidth() + 12;
			} else if ((type == 128 || type == 256) && logoSprite != null) {
				logoSprite.setRefPixelPosition(6, 10);
				logoSprite.paint(graphics);
				logoSprite.nextFrame();
				textX = logoSprite.getWidth() + 12;
			}

			// Scroll to current line
			for (int j = 0; j < scroll; j++) {
				textWrapper.readLineFlat();
			}

			String line = null;
			// Drawing starts at row 1, leaving the first font line as a top margin. Lines past the
			// buffer bottom are clipped by the Image.
			int i = 1;
			while (textWrapper.hasNextLine()) {
				line = textWrapper.readLineFlat();
				graphics.drawString(line, textX, 2 + (i++ * CommandScreen.font.getHeight()),Graphics.TOP | Graphics.LEFT);
			}

			if (checkBox != null) {
				int y = graphics.getTranslateY() + 2 + i * CommandScreen.font.getHeight();
				new Rectangle(0, y, buffer.getWidth(), checkBox.getHeight());

				// The check box is placed on the row after the last text line drawn.
				checkBox.paint(graphics, 2, 2 + (i * CommandScreen.font.getHeight()), Graphics.LEFT | Graphics.TOP);
			}

			// Cover around rectangle
			graphics.drawRoundRect(1, 1, buffer.getWidth() - 3,
					buffer.getHeight() - 3, 9, 9);

			graphics.setFont(CommandScreen.font);

			// The scroll bar appears only when the text overflows the visible lines.
			if (lineCount > maxLines) {
				UiUtil.drawScrollBar(graphics, lineCount, maxLines, scroll, 2,
						buffer.getHeight() - 4);
			}

		} catch (Throwable t) {
			// Failures such as running out of memory in createImage are only logged; the fields
			// set earlier in this call keep their new values.
			System.gc();
			Log.warn("InfoDialog.init", t); //$NON-NLS-1$
		}
	}

	static {
		if (logoSprite == null) {
			Image logoImage = ImageUtil.loadImage("7logoanim.png", "", false); //$NON-NLS-1$ //$NON-NLS-2$

			// The frames are square, with a side equal to the image height, so a horizontal strip
			// of N frames yields N sprite frames.
			logoSprite = new Sprite(logoImage, logoImage.getHeight(), logoImage
					.getHeight());
		}

	}

	public final boolean isDontShowAgainChecked() {
		if (checkBox != null)
			return this.checkBox.checked;

		return false;
	}

	public final void setMessage(String message) {
		this.message = message;
		render(false);
	}

	public final void handleKey(int keyCode) {
		Z7Socrates.getPlatform();
		Displayable current = ScreenController.getCurrentDisplayable();
		// Scrolling needs a CommandScreen because getGameAction is taken from it.
		if (!(current instanceof CommandScreen)) {
			Log.error("Not a CommandCanvas with dialog"); //$NON-NLS-1$
			return;
		}

		CommandScreen ctx = (CommandScreen) current;

		// DOWN scrolls only while lines remain below the window; with 20 lines and 14 visible,
		// scroll stops at 6.
		if (ctx.getGameAction(keyCode) == Canvas.DOWN
				&& lineCount > maxLines + scroll) {
			scroll++;
		} else if (ctx.getGameAction(keyCode) == Canvas.UP && scroll > 0) {
			scroll--;
		} else if (ctx.getGameAction(keyCode) == Canvas.FIRE
				&& checkBox != null) {
			checkBox.checked = !checkBox.checked;
			checkBox.rebuild();
		}

		render(false);
		// Pushes the re-rendered image out to the display.
		UiController.flushSink();
	}

	final Image getImage() {
		// The first call for an animated dialog starts a 300 ms periodic task; stopAnimation
		// clears animTask so that a later call starts a new one.
		if (animated && animTask == null) {
			animTask = new PlayerTimerTask(2, this);
			ClientCore.scheduleTaskPeriodic(animTask, 0L, 300L);
		}

		return buffer;
	}

	// Attachment source handler
	public final void setListener(AttachmentSource listener) {
		this.listener = listener;
	}

	public final void dispatchCommand(Command c) {
		// Only this dialog's own two commands reach the listener; any other command falls back to
		// the default handler.
		if (listener != null && (primaryCommand == c || secondaryCommand == c)) {
			listener.handleCommand(c, this);
			return;
		}

		handleCommand(c, this);
	}

	public final void showDialog() {
		Z7Socrates.getPlatform();
		Displayable current = ScreenController.getCurrentDisplayable();

		// handleCommand calls this last to hand the dialog to CommandScreen.dismissDialog.
		if (current instanceof CommandScreen) {
			CommandScreen.dismissDialog(this);
		}
	}

	public final void stopAnimation() {
		if (animTask != null) {
			try {
				animTask.cancel();
			} catch (Exception e) {
				Log.verbose("InfoDialog.removeNotify", e); //$NON-NLS-1$
			}
			animTask = null;
		}
	}

	public final int getActionId() {
		return actionId;
	}

	public final void commandAction(Command command, Displayable currentScreen) {
		// Callback from the PIN TextBox created in handleCommand; it restores the screen that was
		// showing before checking the PIN.
		Z7Socrates.setCurrent(previousDisplay);
		
		String text = ((TextBox)currentScreen).getString();
		
		Object [] value = new Object[1];
		Preferences.getInstance().fillAttributes(new AttributeKey((short) 0, 0, -2), value, new short[1]);

		// A match with the stored PIN preference clears the lock and dismisses the lock dialog; a
		// mismatch only logs code 4096.
		if (text.equals((String)value[0])){
			// Unlock success
			CommandScreen.appLocked = false;
			CommandScreen.dismissDialog(CommandScreen.lockDialog);
		} else {
			UiController.log(4096, "Pin does not match");
		}
	}

	public final void saveDismissed() {
		Object[] value = new Object[1];
		short[] dismissed;
		int currVal = 0;
		
		AttributeKey key = new AttributeKey((short) 0, 0, -1);
		Preferences.getInstance().fillAttributes(key, value, dismissed = new short[1]);
		// ORs this type's bit into the stored mask; stored 4 with type 2 saves 6.
		currVal = ((Integer) value[0]).intValue();
		Integer newVal = new Integer(currVal | type);
		Preferences.getInstance().fillAttributesDefault(key, newVal, (short)0);
		Preferences.getInstance().commitPendingSettings();
	}
	
	public final boolean shouldShow() {
		boolean shouldShow = true;
		Object[] value = new Object[1];
		short[] dismissed;
		int currVal = 0;
		
		Preferences.getInstance().fillAttributes(new AttributeKey((short) 0, 0, -1), value, dismissed = new short[1]);
		currVal = ((Integer) value[0]).intValue();
		
		// Because types are single bits, a mask of 6 hides types 2 and 4 but not type 1.
		if ((currVal & type) != 0) {
			shouldShow = false;
		}
		
		return shouldShow;
	}

	public final void handleCommand(Command command, InfoDialog dialog) {
		Log.info("Using default dialog listener, c=" + (command != null ? command.getLabel() : "null")); //$NON-NLS-1$ //$NON-NLS-2$
		if (dialog.primaryCommand != command && dialog.secondaryCommand != command) {
			Log.error("Wrong command to dialog " + command.getLabel()); //$NON-NLS-1$
		}
						
		// "Don't show again" is recorded only when Yes is chosen on a question-type dialog.
		if (command == CommandScreen.cmdYes && dialog.type < 32 && dialog.isDontShowAgainChecked())
			saveDismissed();
		
		if (command == CommandScreen.cmdHelp) {
			UiUtil.openHelp("help"); //$NON-NLS-1$
		} else if (command == CommandScreen.cmdCancel) {
			if (dialog.actionId != 0) {
				TaskScheduler.getTask(dialog.actionId);
			}
		} else if (command == CommandScreen.cmdExit || ((command == dialog.primaryCommand || command == CommandScreen.cmdYes) && dialog.type == 1)) {
			ClientCore.shutdown(true);
			
		} else	if (command == CommandScreen.cmdUnlock) {
			
			TextBox unlockBox = new TextBox("Enter Pin", "", 10, TextField.PASSWORD);
			unlockBox.addCommand(CommandScreen.cmdOk);
			unlockBox.setCommandListener(this);
			
			Z7Socrates.getPlatform();
			previousDisplay = ScreenController.getCurrentDisplayable();
			Z7Socrates.setCurrent(unlockBox);
			
			// While the app stays locked, the method returns early so the lock dialog remains
			// until the PIN check dismisses it.
			if (CommandScreen.appLocked) {
				return;
			}
		} else if (command == dialog.primaryCommand && type == 2048) {
			// Opens setup for the account given by targetId.
			Account account = ClientCore.getStore().getAccount(targetId);
			
			Z7Socrates.setCurrent(new AccountSetupScreen(account.address, account));
		}
		
		dialog.showDialog();
	}
	
	public final boolean equals(Object o) {
		boolean ret;
		
		ret = false;
		if (o instanceof InfoDialog) {
			// Dialogs are equal when their titles match, whatever their type or message.
			ret = ((InfoDialog)o).title.equals(this.title);
		}
		
		return ret;
	}
}
