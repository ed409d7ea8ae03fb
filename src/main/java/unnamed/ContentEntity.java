package unnamed;

/**
 * Adds nothing to ConfigBlock; one constructor builds it from a Record.
 */
public final class ContentEntity extends ConfigBlock {

	public ContentEntity() {
	}

	public ContentEntity(Record record) {
		super(record);
	}

}
