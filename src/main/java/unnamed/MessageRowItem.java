package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * List row that draws one entry's time range, summary and location.
 */
final class MessageRowItem extends BaseItem {


	private final AgendaDisplay folder;

	private int rowIndex;

	public MessageRowItem(AgendaDisplay folder, int index) {
		super(folder.getContentWidth() + 1);
		this.folder = folder;
		this.rowIndex = index;
		// Height is zero when the folder has no source. Otherwise there is one title-font line and
		// two body-font lines.
		int rowHeight = folder.getSource() == null ? 0 : AgendaDisplay.getTitleFontHeight() + AgendaDisplay.getBodyFontHeight() * 2;
		setHeight(rowHeight);
		setFocusable(true);
	}

	public boolean handleKey(int action) {
		// Only action 8 is forwarded and consumed; every other key falls through.
		if (action == 8 && super.listener != null) {
			super.listener.onEvent(folder, this, action);
			return true;
		}
		return false;
	}

	/**
	 * Called by parents of this Component to indicate whether this Component has
	 * focus or not.
	 * 
	 * @param focused
	 *            whether this Component has focus or not
	 */
	protected void onSelectionChanged(boolean focused) {
		// Gaining focus stores this row as the source position. The scroll is refreshed on both
		// gain and loss.
		if (focused)
			AgendaDisplay.sourceOf(folder).position = rowIndex;
		AgendaDisplay.refreshScroll(folder);
	}

	private static void setClipWidth(Graphics g, int width) {
		g.setClip(g.getClipX(), g.getClipY(), width, g.getClipHeight());
	}

	public void paint(Graphics g, int x, int y, int width) {
		Cursor weekData = folder.getSource();
		if (weekData == null)
			return;
		// The clip is narrowed to the item width so scrolled text stays inside the row. It is
		// restored at the end.
		int oldClipWidth = g.getClipWidth();
		setClipWidth(g, getWidth());
		boolean isSelected = rowIndex == ((ItemListScreen) folder)
				.getSelectedIndex();
		int yp = y;
		Vector items = weekData.list;
		Bookmark bookmark = (Bookmark) items.elementAt(rowIndex);
		StringBuffer dateBuffer = new StringBuffer();
		AgendaDisplay.formatTimeRange(bookmark, DateUtils.defaultZone(),
				dateBuffer);
		String date = dateBuffer.toString();
		String summary = bookmark.getString(1055745, null);
		int bgColor = isSelected ? 0x999999 : 0xeefefe;
		int fgColor = isSelected ? 0xffffff : 0x000000;
		g.setColor(bgColor);
		g.fillRect(x, y, getWidth(),
				getHeight() + 1);
		g.setColor(fgColor);
		g.setFont(AgendaDisplay.getTitleFont());
		int dateX = x;
		if (date != null)
			g.drawString(date, dateX, yp, 20);
		yp += AgendaDisplay.getTitleFontHeight();
		g.setFont(AgendaDisplay.getBodyFont());
		// A null or empty summary is shown as a placeholder.
		if (DateUtils.isEmpty(summary))
			summary = "<No Subject>";
		int xOffset = 0;
		if (isSelected) {
			g.setColor(0x1177aa);
			if (AgendaDisplay.isTitleTooWide(folder)) {
				int diff = g.getFont().stringWidth(summary)
						- g.getClipWidth() + 2;
				// Marquee offset. It cycles through 0..diff+19 and is held at diff for the last 19
				// steps as a pause. For example, with diff 50 it runs 0..50, stays at 50 for
				// 51..69, then restarts.
				xOffset = AgendaDisplay.textScrollOffset % (diff + 20);
				if (xOffset > diff)
					xOffset = diff;
			}
		}
		g.drawString(summary, dateX - xOffset, yp, 20);
		yp += AgendaDisplay.getBodyFontHeight();
		String location = bookmark.getString(1055748, null);
		if (location != null) {
			int scrollOffset;
			xOffset = scrollOffset = 0;
			if (isSelected) {
				g.setColor(0xffffff);
				if (AgendaDisplay.isDetailTooWide(folder)) {
					scrollOffset = g.getFont().stringWidth(location)
							- g.getClipWidth() + 2;
					xOffset = AgendaDisplay.textScrollOffset
							% (scrollOffset + 20);
					if (xOffset > scrollOffset)
						xOffset = scrollOffset;
				}
			}
			g.drawString(location, dateX - xOffset, yp, 20);
		}
		yp += AgendaDisplay.getBodyFontHeight();
		g.setColor(0x4d4d4d);
		yp += 2;
		// Separator line 2 px below the last text line.
		g.drawLine(dateX, yp, getWidth(), yp);
		setClipWidth(g, oldClipWidth);
	}

}
