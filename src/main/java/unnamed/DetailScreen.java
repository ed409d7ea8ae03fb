package unnamed;

/**
 * The details of one calendar item, a line each (time, location, subject, status, organizer,
 * body), shown over the calendar tabs; record is the item shown.
 */
public final class DetailScreen extends ItemListScreen {

	public Bookmark record;

	public DetailScreen(CalendarManager owner, TabScreen tabContainer) {
		super(tabContainer);
	}
}
