/*
 * A form item that shows a wrapped label above a bordered value box and opens a separate screen to
 * edit the value. kind picks the editor: -2 keeps a minutes-since-midnight time in date and uses a
 * GMT time picker, -3 keeps a date and time in calendar and uses a date-time picker, and -5 opens
 * a text box or a rich text viewer. handleKey opens the editor, and commandAction copies the
 * result back through setMinutes, setDate2 or setValue, notifies the listener and returns to the
 * saved screen. setValue rewraps the text and resets the height that paint and paintFocus draw
 * within.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class InputField extends BaseItem implements CommandListener {

	private String label;
	private final int lineCount;
	private Displayable previousScreen;
	private boolean richText;
	private String inputMode;
	public int maxLength;
	private TextWrapper valueLines;
	private TextWrapper labelLines;
	private Calendar calendar;
	private Date date;
	private int inputType;
	/**
	 * Holds the label rows beyond the first plus the allowed value rows. paint draws at most
	 * maxRows - 1 value lines, and setValue caps the row count for the height at this.
	 */
	public int maxRows;
	private static final Command cancelCommand = new Command("Cancel",
			Command.BACK, 10);

	public InputField(int itemId, String label, String initialValue,
			int maxLines, int inputType, int itemType, boolean enabled) {
		super(itemId);
		maxLength = 20000;
		date = new Date();
		kind = itemType;
		this.inputType = inputType;
		this.enabled = enabled;
		focusable = true;
		lineCount = layoutLabel(label);
		maxRows = maxLines + lineCount;
		// A low 16-bit value of 2 is TextField.NUMERIC. The limit becomes one less than the digit
		// count of Integer.MAX_VALUE, 10 - 1 = 9, so any entry fits in an int.
		if ((inputType & 0xffff) == 2) {
			maxLength = String.valueOf(0x7fffffff).length() - 1;
		}
		setValue(initialValue);
	}

	public InputField(int itemId, String label, int minutesSinceMidnight,
			boolean enabled) {
		this(itemId, label, -2, 1, enabled);
		setMinutes(minutesSinceMidnight);
	}

	public InputField(int itemId, String label, Date initialTime, boolean enabled) {
		this(itemId, label, -3, 2, enabled);
		setDate2(initialTime);
	}

	/**
	 * Used by the time and date constructors. inputType stays 0 and kind takes the given code;
	 * only kind -3 gets a calendar, which setDate2 needs.
	 */
	private InputField(int itemId, String label, int inputType, int maxLines,
			boolean enabled) {
		super(itemId);
		maxLength = 20000;
		date = new Date();
		kind = inputType;
		if (kind == -3) {
			calendar = Calendar.getInstance(DateUtils.defaultZone());
		}
		this.label = label;
		this.enabled = enabled;
		focusable = true;
		lineCount = layoutLabel(this.label);
		maxRows = maxLines + lineCount;
	}

	public final void setRichText(boolean isRichText) {
		richText = isRichText;
	}

	public final void paint(Graphics g, int x, int y, int paddingTop) {
		g.setFont(CommandScreen.smallFont);

		int outerColor = 0xeefefe;
		
		g.setColor(outerColor);
		g.fillRoundRect(x, y, getWidth(), getHeight(), 6, 6);
		int lineHeight = font.getHeight();
		int borderTop = y + lineHeight * lineCount + 4 + 1;
		int borderHeight = getHeight() - lineHeight * lineCount - 4;

		int bgColor = enabled ? 0xFFFFFF : 0xDFDFDF;
		g.setColor(bgColor);
		g.fillRect(x + 4, borderTop, getWidth() - 8, borderHeight);

		g.setColor(0x000000);
		g.drawRect(x + 4, borderTop, getWidth() - 8 - 1, borderHeight - 2);
		labelLines.reset();
		String token;
		int labelX = x + 4;
		int labelY = y + 4;

		for (; labelLines.hasNextLine(); labelY += lineHeight) {
			token = labelLines.readLineFlat();
			g.drawString(token, labelX, labelY, 20);
			
		}

		valueLines.reset();
		int baseX = x + 4 + 2;
		int baseY = y + lineHeight * lineCount + 4 + 3;
		int line = 1;

		while (line < maxRows && valueLines.hasNextLine()) {
			token = valueLines.readLineFlat();
		
			// Bit 0x10000 is TextField.PASSWORD. Each character is drawn as '*', and a masked row
			// is never shortened.
			if ((inputType & 0x10000) == 0x10000) {
				String passToken = token;
				StringBuffer result = new StringBuffer();
				for (int i = 0; i < passToken.length(); i++) {
					result.append('*');
				}
				token = result.toString();
			
			} else if (line + 1 == maxRows && valueLines.hasNextLine()
					&& (valueLines.readLineFlat().length() != 0 || valueLines.hasNextLine())) {
				// On the last allowed row with more text after it, the row is trimmed, its last 5
				// characters are dropped and "..." is added. For example, "Hello world" becomes
				// "Hello ...", while 5 or fewer characters are kept whole. The check reads ahead
				// one line, which ends nothing early because the loop stops after this row.
				String line1 = token.trim();
				int len = line1.length();
				
				token = line1.substring(0, len > 5 ? len - 5 : len) + "...";

				
				
			}
			g.drawString(token, baseX, baseY, 20);
			line++;
			baseY += lineHeight;
		}
	}

	public final void paintFocus(Graphics g, int paddingTop) {
		int originalColor = g.getColor();
		int newColor = 0x6699;
		g.setColor(newColor);
		int borderY = paddingTop + font.getHeight() * lineCount + 4;
		int borderWidth = getWidth() - 8 + 1;
		int borderHeight = getHeight() - font.getHeight() * lineCount - 4;
		g.drawRect(4, borderY, borderWidth, borderHeight);
		g.drawRoundRect(4 - 1, borderY - 1, borderWidth + 2, borderHeight + 2,
				6, 6);
		g.setColor(originalColor);
	}

	public final String getLabel() {
		return label;
	}

	private int layoutLabel(String text) {
		label = text;
		labelLines = new TextWrapper(label, CommandScreen.smallFont);
		labelLines.wrap(width - 8 - 2);
		height = computeHeight(2);
		// Returns the label's extra rows. The height set here is a two-row value that lasts until
		// setValue runs.
		return labelLines.getLineCount() - 1;
	}

	public final int setValue(String val) {
		int oldHeight = getHeight();
		text = value = val;
		String initialValue = value;
		// Only the first 400 characters are wrapped and drawn; value and text keep the full
		// string.
		if (initialValue.length() > 400) {
			initialValue = initialValue.substring(0, 400);
		}

		valueLines = new TextWrapper(initialValue, CommandScreen.smallFont);
		valueLines.wrap(width - 8 - 2);
		// The row count is the label's extra rows plus at least one value row, capped at maxRows.
		// The method returns the height change in pixels.
		int lines = labelLines.getLineCount() - 1
				+ Math.max(valueLines.getLineCount() - 1, 1);
		if (lines > maxRows) {
			lines = maxRows;

		}
		height = computeHeight(lines);
		return getHeight() - oldHeight;
	}

	private static final int computeHeight(int lineCount) {
		int lineHeight = CommandScreen.smallFont.getHeight();
		int paddingTop = 4;
		int borderMargin = 2;
		// For example, a 12-pixel font and 3 rows give 8 + 36 + 2 = 46 pixels.
		return paddingTop * 2 + lineHeight * lineCount + borderMargin;
	}

	public final void setInputMode(String unicodeTextInputMode) {
		inputMode = unicodeTextInputMode;
	}

	public final void setActive(boolean enabled) {
		this.enabled = enabled;
	}

	private void setMinutes(int minutes) {
		// date holds the minutes as milliseconds from the epoch, which the GMT time picker shows
		// as that time of day. The text wraps into 0 to 1439, so -30 shows 23:30 and 1500 shows
		// 01:00.
		date.setTime(minutes * 60 * 1000L);
		int minutesWrapped = minutes;
		if (minutes >= 1440) {
			minutesWrapped %= 1440;
		} else if (minutesWrapped < 0) {
			minutesWrapped = minutesWrapped % 1440 + 1440;
		}
		int hours = minutesWrapped / 60;
		int mins = minutesWrapped % 60;
		String valuePadding = hours >= 10 ? "" : "0";

		String time = valuePadding + hours + ":" + (mins >= 10 ? "" : "0")
				+ mins;

		Log.info("" + minutes + " minutes is set to formatted time: " + time);
		setValue(time);
	}

	public final void setDate2(Date when) {
		// Requires calendar, which only kind -3 has. The text is the formatted time, a newline,
		// then the formatted date.
		calendar.setTime(when);
		DateFormatter ln = DateFormatter.getInstance();
		Date at = calendar.getTime();
		setValue(new StringBuffer().append(ln.formatTime(at, false))
				.append("\n").append(ln.formatDate(at)).toString());
	}

	public final boolean handleKey(int type) {
		// Type 8 opens the editor for this kind. The current screen is kept only when it is a
		// CommandScreen, so commandAction returns there. Kind -5 returns true without telling the
		// listener; other kinds and other types pass the type to the listener and return false.
		if (type == 8) {
			if (Z7Socrates.getPlatform().getCurrentDisplayable() instanceof CommandScreen) {
				previousScreen = Z7Socrates.getPlatform().getCurrentDisplayable();
			}

			if (kind == -2) {
				// DateField mode 2 is TIME, shown in GMT to match the epoch-based value in date.
				DateField clock = new DateField(label, 2,
						TimeZone.getTimeZone("GMT"));
				clock.setDate(date);
				Form clockForm = new Form("");
				clockForm.append(clock);
				Form dialog = clockForm;
				dialog.addCommand(CommandScreen.cmdOk);
				dialog.addCommand(cancelCommand);
				dialog.setCommandListener(this);
				Z7Socrates.setCurrent(dialog);
			} else if (kind == -3) {
				DateField datePicker = new DateField(label, 3,
						DateUtils.defaultZone());
				datePicker.setDate(calendar.getTime());
				Form datePickerForm = new Form("");
				datePickerForm.append(datePicker);
				Form dialog = datePickerForm;
				dialog.addCommand(CommandScreen.cmdOk);
				dialog.addCommand(cancelCommand);
				dialog.setCommandListener(this);
				Z7Socrates.setCurrent(dialog);
			} else if (kind == -5) {
				Object textDialog;
				if (richText) {
					TextViewer viewer = new TextViewer(true);
					String string = value;
					viewer.setText(string, false);
					viewer.setTitle("");
					viewer.addCommand(CommandScreen.cmdOk);
					viewer.setCommandListener(this);
					CommandScreen richViewer = viewer;
					textDialog = richViewer;
				} else {
					TextBox textBox = new TextBox(label, value, maxLength,
							inputType);
					if (inputMode != null) {
						Log.info((new StringBuffer())
								.append("Setting input mode to ")
								.append(inputMode).toString());
						textBox.setInitialInputMode(inputMode);
					}
					textBox.addCommand(CommandScreen.cmdOk);
					textBox.addCommand(cancelCommand);
					textBox.setCommandListener(this);
					Displayable dialog = textBox;
					textDialog = dialog;
				}
				Z7Socrates.setCurrent((Displayable) textDialog);
				return true;
			}
		}
		if (listener != null) {
			listener.onEvent(parent, this, type);
		}
		return false;
	}

	/**
	 * Returns the calendar's date and time only for kind -3. getDateValue returns the
	 * minutes-based date only for kind -2, and other kinds get null from both.
	 */
	public final Date getTimeValue() {
		if (kind == -3) {
			return calendar.getTime();
		} else {
			return null;
		}
	}

	public final Date getDateValue() {
		if (kind == -2) {
			return date;
		} else {
			return null;
		}
	}

	public void commandAction(Command pressedCommand, Displayable currScr) {
		// OK on the time picker updates only when the chosen value differs from date, and a text
		// box value is trimmed before setValue. A rich viewer is neither a Form nor a TextBox, so
		// only listener event -1 follows.
		if (pressedCommand == CommandScreen.cmdOk) {
			if (currScr instanceof Form) {
				Form date = (Form) currScr;
				if (kind == -2) {
					Date selected = ((DateField) date.get(0)).getDate();
					if (!this.date.equals(selected)) {
						setMinutes(UiUtil.minutesOfDay(selected));
					}
				} else if (kind == -3) {
					Date nid = ((DateField) date.get(0)).getDate();
					setDate2(nid);
				}
			} else if (currScr instanceof TextBox) {
				value = ((TextBox) currScr).getString();
				setValue(value.trim());
			}

			if (listener != null) {
				listener.onEvent(parent, this, -1);
			}
		}

		// OK and Cancel both return to the screen saved by handleKey.
		Z7Socrates.setCurrent(previousScreen);
	}

	public final int getInputType() {
		return inputType;
	}

}
