package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The change stamp of a synchronised item: the value a sync map keeps to tell whether the item
 * changed since it was last synchronised.
 */
public interface ChangeKey {

	/**
	 * The stamp as text; two stamps are the same when their texts are equal.
	 */
	String getKey();

	boolean sameAs(ChangeKey other);

	Z7Result readFrom(InputStream in);

	Z7Result writeTo(OutputStream out);
}
