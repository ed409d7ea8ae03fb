package unnamed;

/*
 *  A class which is just used to hold some stuff by reference.
 *  
 */
public final class Holder {

	Bundle bundle = null;

	public Holder() {
		// The default bundle is a new ArrayItemList, so bundle is null only when null is passed
		// in.
		this.bundle = new ArrayItemList();
	}
	
	public Holder(Bundle bundle) {
		this.bundle = bundle;
	}
}
