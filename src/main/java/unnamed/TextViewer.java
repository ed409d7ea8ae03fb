/*
 * Shows wrapped, scrollable text and, when links are enabled, highlights spans collected by
 * PhoneNumbers and lets keys select and open them. setText and appendText wrap the characters with
 * a TextWrapper and reset the link state. paintLines draws one page from the wrapper's top line,
 * and handleKey turns keys into link selection or scrolling. Spans are [type, start, end]
 * character offsets into the flattened text, so scroll keeps linkOffset and linkIndex in step with
 * the top line. Phone and URL links open a confirm dialog whose answer handleCommand routes, using
 * extraHeight as the pending action.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextViewer extends CommandScreen implements AttachmentSource {

	public TextWrapper cursor;
	public Font textFont;
	public int linesPerPage;
	private char[] textChars;
	/**
	 * Set once painting reaches the last line; blocks further downward scrolling until an upward
	 * scroll or initLinks clears it.
	 */
	private boolean atEnd;
	public int step = 1;

	private boolean linkMode;

	private PhoneNumbers linkLayout;
	private int linkCount;
	/**
	 * Counts the characters in all lines above the top visible line; together with charsDrawn, the
	 * end offset of the last paint, it bounds the range that isLinkVisible tests.
	 */
	private int linkOffset;
	private int charsDrawn;
	private int linkIndex;
	private int currentLink;
	private int selectedLink = -1;
	private int savedPosition;

	TextBox phoneBox;
	TextBox urlBox;
	private CommandListener promptListener;

	public TextViewer(boolean fixedFont) {
		textFont = smallFont;

		if (fixedFont) {
			linesPerPage = this.getContentHeight() / (textFont.getHeight() + 2);
			this.setKeyRepeatEnabled(true);
		} else {
			textFont = smallFont;
			textChars = new char[5 * 1024];
		}
	}

	public final synchronized void setText(String text, boolean enableLinks) {
		Log.info("TextViewer initialized with static text of length " + text.length());
		CommandScreen.setInputLocked(true);
		textChars = text.toCharArray();
		cursor = new TextWrapper(textChars, 0, textFont);

		// Wraps to the width less 8 pixels, e.g. 168 on a 176-pixel screen.
		cursor.wrap(this.getWidth() - 2 - 6);
		initLinks(enableLinks);
		CommandScreen.setInputLocked(false);
	}

	public final synchronized void appendText(String text, boolean enableLinks) {
		CommandScreen.setInputLocked(true);

		cursor.rewrapLast(this.getWidth() - 2 - 6, text);
		cursor.setLineIndex(0);

		initLinks(enableLinks);
		CommandScreen.setInputLocked(false);
	}

	private synchronized void initLinks(boolean enableLinks) {
		atEnd = false;
		linkMode = enableLinks;
		linkOffset = 0;
		linkIndex = 0;
		selectedLink = -1;

		if (linkMode) {
			linkLayout = new PhoneNumbers();
			linkLayout.collect(cursor);
			linkCount = linkLayout.count();
		}

		// linkOffset was just zeroed, so scrolling forward to the saved line rebuilds it and
		// linkIndex, which restores the spot saved by a type 8 link.
		if (savedPosition > 0) {
			scroll(savedPosition);
		}
	}

	protected void drawContent(Graphics g) {

		// light background
		g.setColor(0x00EEFEFE);
		g.fillRect(0, 0, this.getWidth(), getContentHeight());

		// black text
		g.setColor(0x00000000);
		int lineHeight = textFont.getHeight() + 2;
		g.setFont(this.textFont);

		linesPerPage = this.getContentHeight() / lineHeight;

		int y = 0;
		paintLines(g, y, lineHeight, getContentHeight());
	}

	public final synchronized void paintLines(Graphics g, int y, int lineHeight,
			int limit) {
		int startY = y;

		cursor.startLine = cursor.lineIndex;

		if (linkMode) {
			charsDrawn = linkOffset;
			currentLink = linkIndex;
		}

		// This is equivalent to y < limit, so a partly visible last line is still drawn: with
		// limit 100 and line height 14, lines start at 0 through 98, eight in all.
		for (; cursor.hasNextLine() && y + lineHeight < limit + lineHeight; y += lineHeight) {
			String c = cursor.readLineFlat();
			if (!linkMode || currentLink >= linkCount) {
				g.drawString(c, 3, y, Graphics.LEFT | Graphics.TOP);
				if (linkMode) {
					charsDrawn += c.length();
				}
				continue;
			}

			int x = 3;
			for (;;) {
				if (currentLink >= linkCount) {
					g.drawString(c, x, y, Graphics.LEFT | Graphics.TOP);
					charsDrawn += c.length();
					break;
				}

				int linkStart = -1;
				int linkEnd;
				int endChars = charsDrawn + c.length();
				int[] curSpan = linkLayout.getSpan(currentLink);
				// A span starts at column 0 if it began before this line, or inside the line if
				// its start falls before the line's end; otherwise the line is plain. E.g.
				// charsDrawn 40, a 20-char line and span 45–52 give linkStart 5 and linkEnd 12,
				// and the rest of the line follows with charsDrawn 52.
				if (charsDrawn >= curSpan[1]) {
					linkStart = 0;
				}
				if (charsDrawn < curSpan[1] && endChars > curSpan[1]) {
					linkStart = curSpan[1] - charsDrawn;
				}

				if (linkStart != -1) {
					int oldColor = g.getColor();
					Font oldFont = g.getFont();

					boolean selected = (currentLink == selectedLink);

					// A span ending past this line runs to the line's end and continues on the
					// next line; otherwise it ends here and the walk moves on to the next link.
					if (endChars < curSpan[2]) {
						linkEnd = c.length();
					} else {
						linkEnd = curSpan[2] - charsDrawn;

						// advance link index
						currentLink++;
					}

					if (linkStart > 0) {
						String leftPart = c.substring(0, linkStart);
						charsDrawn += leftPart.length();
						g.drawString(leftPart, x, y, Graphics.LEFT
								| Graphics.TOP);
						x += g.getFont().stringWidth(leftPart);
					}

					// Links are drawn in blue with the inherited font field, and x advances by
					// that font's width before the previous font is restored.
					g.setFont(font);
					String linkText = c.substring(linkStart, linkEnd);
					charsDrawn += linkText.length();
					g.setColor(0x000000FF);
					g.drawString(linkText, x, y, Graphics.LEFT | Graphics.TOP);
					if (selected) {
						int oldStroke = g.getStrokeStyle();
						g.setStrokeStyle(Graphics.DOTTED);
						g.drawRect(x -1, y, font.stringWidth(linkText), font.getHeight());
						g.setStrokeStyle(oldStroke);
					}

					g.setColor(oldColor);
					x += g.getFont().stringWidth(linkText);
					g.setFont(oldFont);

					if (linkEnd < c.length()) {
						c = c.substring(linkEnd);
					} else {
						break;
					}
				} else {
					g.drawString(c, x, y, Graphics.LEFT | Graphics.TOP);
					charsDrawn += c.length();
					break;
				}
			}
		}

		// When the last drawn line overflows the limit, the cursor steps back one line so that
		// line does not count as shown when atEnd is decided below.
		if (cursor.getLineCount() > linesPerPage && y > limit) {
			cursor.back();
		}

		if (!cursor.hasNextLine()) {
			atEnd = true;
		}

		cursor.reset();

		if (cursor.getLineCount() > linesPerPage) {
			UiUtil.drawScrollBar(g, cursor.getLineCount(), linesPerPage, cursor
					.getLineIndex(), startY, limit);
		}
	}

	/**
	 * Up and down move by direction lines and left and right jump four lines; e.g. key 3 with step
	 * 3 gives -3.
	 */
	public static int scrollDelta(int gameAction, int direction) {
		if (gameAction == Canvas.DOWN)
			return direction;
		if (gameAction == Canvas.UP)
			return -direction;
		if (gameAction == Canvas.RIGHT)
			return 4;
		if (gameAction == Canvas.LEFT)
			return -4;
		return 0;
	}

	/**
	 * Subclass hook; returning true consumes the key. It is asked before link navigation when
	 * nothing is selected, and again before scrolling.
	 */
	protected boolean handleKeyPress(int keyCode) {
		return false;
	}

	protected final boolean handleKey(int keyCode) {
		int gameAction = getGameAction(keyCode);
		int d;

		if (keyCode == KEY_NUM3) {
			gameAction = UP;
			d = scrollDelta(gameAction, step);
		} else if (keyCode == KEY_NUM9) {
			gameAction = DOWN;
			d = scrollDelta(gameAction, step);
		} else {
			d = scrollDelta(gameAction, 1);
		}

		if (linkMode) {
			if (d > 0) {
				if (selectedLink == -1 && handleKeyPress(keyCode)) {
					return true;
				}
				
				// Down selects the next link only when it was visible in the last paint; otherwise
				// the key falls through to scrolling.
				if (selectedLink < linkCount - 1) {
					if (isLinkVisible(selectedLink + 1)) {
						selectedLink++;
						UiController.flushSink();
						return true;
					}
				}
			} else if (d < 0) {
				// Up from link 0 clears the selection to -1; from a later link it moves back only
				// when the previous link is visible.
				if (selectedLink == 0 || selectedLink > 0
						&& isLinkVisible(selectedLink - 1)) {
					selectedLink--;
					UiController.flushSink();					
					return true;
				}
			} else if (gameAction == FIRE) {
				// Does nothing with no selection, since isLinkVisible rejects -1. Type 1 opens a
				// mail composer, types 3 and 4 store 102 or 101 and ask for confirmation, and type
				// 8 saves the top line.
				if (isLinkVisible(selectedLink)) {
					int[] link = linkLayout.getSpan(selectedLink);
					int type = link[0];
						
					// compose mail to the link's address
					if (link[0] == 1) {
						MessageComposer composer = new MessageComposer(null, 
								ClientCore.getDataStore().getActiveAccount().getDataStore().getMailDataStore());
						composer.selectById(1);
						String recipient = linkLayout.extract(link);

						if (recipient.startsWith("mailto:")) {
							recipient = recipient.substring(7);
						}

						composer.appendRecipients(new String[] { recipient });
						
			            Z7Socrates.setCurrent(composer);
					} else {
						switch (type) {
						case 3:
							this.extraHeight = 102;
							CommandScreen.showDialog("Edit number before calling?",
									32, this);
							break;
						case 4:
							this.extraHeight = 101;
							CommandScreen.showDialog("Edit URL?",
									32, this);
							break;
						case 8:
							savedPosition = cursor.getLineIndex();
							onScrollStep(FIRE);

							break;
						}
					}
				}
			}
		}

		if (handleKeyPress(keyCode)) {
			return true;
		}
	
		if (d == 0 || !scroll(d)) {
			return false;
		}

		UiController.flushSink();
		return true;
	}

	private synchronized void resetAtEnd() {
		atEnd = false;
	}

	private boolean scroll(int d) {
		synchronized (this) {
			if (cursor == null) {
				return false;
			}
		}

		int counter = 0;
		if (d > 0) {
			if (atEnd) {
				return false;
			}

			synchronized (cursor) {
				for (; counter < d && cursor.hasNextLine()
						&& cursor.getLineCount() > cursor.getLineIndex()
								+ linesPerPage; counter++) {
					if (linkMode) {
						// Reading the line advances the cursor and adds its length to linkOffset;
						// links ending before the new offset are passed over.
						linkOffset += cursor.readLineFlat().length();
						while (linkIndex < linkCount
								&& linkLayout.getSpan(linkIndex)[2] < linkOffset) {
							linkIndex++;
						}
					} else {
						cursor.advance();
					}
				}
			}
		} else {
			resetAtEnd();
			synchronized (cursor) {
				int start = d;
				for (; d < 0 && cursor.hasPrevLine(); d++) {
					if (linkMode) {
						linkOffset -= cursor.previousLine().length();
						while (linkIndex > 0
								&& linkLayout.getSpan(linkIndex - 1)[2] > linkOffset) {
							linkIndex--;
						}
					} else {
						cursor.back();
					}
				}

				// number of lines moved back
				counter = d - start;
			}
		}

		if (counter != 0) {
			return true;
		}

		return false;
	}

	private boolean isLinkVisible(int link) {
		if (link < 0) {
			return false;
		}
		int[] selection = linkLayout.getSpan(link);

		// A link counts as visible when its start or end offset lies in the range drawn last, from
		// linkOffset up to charsDrawn.
		return isInRange(selection[1]) || isInRange(selection[2]);
	}

	private boolean isInRange(int c) {
		return c >= linkOffset && c < charsDrawn;
	}

	protected void onScrollStep(int gameAction) {		
	}

	
	public void handleCommand(Command cmd, InfoDialog sender) {
		Log.info("Command:" + cmd.getLabel() + " " + sender.title);

		// The primary command opens a reused phone or URL editor for pending action 102 or 101, or
		// shuts the client down for 103; the other command calls or browses directly.
		if (cmd == sender.primaryCommand) {
			int[] link = linkLayout.getSpan(selectedLink);
			String text = linkLayout.extract(link);
			
			switch (this.extraHeight) {
			case 102:
				if (phoneBox == null) {
					phoneBox = new TextBox("Edit Phone", ContactUtil
							.digitsOnly(text), 20000, TextField.PHONENUMBER);
					phoneBox.addCommand(cmdCall);
					phoneBox.addCommand(cmdExit);
					ensureCommandListener();
					phoneBox.setCommandListener(promptListener);
				} else {
					phoneBox.setString(ContactUtil.digitsOnly(text));
				}
				CommandScreen.dismissDialog(sender);
				Z7Socrates.setCurrent(phoneBox);
				break;
			case 101:
				if (urlBox == null) {
					urlBox = new TextBox("Edit URL", text, 20000, TextField.URL);
					urlBox.addCommand(cmdGoUrl);
					urlBox.addCommand(cmdExit);
					ensureCommandListener();
					urlBox.setCommandListener(promptListener);
				} else {
					urlBox.setString(text);
				}
				CommandScreen.dismissDialog(sender);
				Z7Socrates.setCurrent(urlBox);
				break;
			case 103:
				ClientCore.shutdown(false);
			}
			
			this.extraHeight = 0;
		} else {
			CommandScreen.clearDialogs();
			
			int[] link = linkLayout.getSpan(selectedLink);
			String text = linkLayout.extract(link);
			
			switch (this.extraHeight) {
			case 102:
				UiUtil.callPhone(text);
				break;
			case 101:
				if (UiUtil.openBrowser(text, this)) {
					// When openBrowser returns true, 103 stays pending, so the next primary
					// command shuts the client down.
					this.extraHeight = 103;
					return;
				}
				break;
			}
			
			this.extraHeight = 0;
		}
	}

	private void ensureCommandListener() {
		if (this.promptListener == null){
			this.promptListener = new TextViewerCommandListener(this);
		}
	}


}
