/*
 * Holds one resource record in public fields: identifier, content type, provisioning id, locale,
 * modification date and raw bytes.
 */
package unnamed;

import java.util.Date;

public final class Resource {
	public String resourceUid;
	public String contentType;
	public String provisioningId;
	public String locale;
	public Date lastModified;
	public byte data[];

	public Resource() {
		resourceUid = null;
		contentType = null;
		provisioningId = null;
		locale = null;
		lastModified = null;
		data = null;
	}

	/**
	 * Stores the given references directly, including the data array, so later changes to that
	 * array show through this object.
	 */
	public Resource(String resourceUid, String contentType,
			String provisioningId, String locale, Date lastModified, byte[] data) {
		this.resourceUid = resourceUid;
		this.contentType = contentType;
		this.provisioningId = provisioningId;
		this.locale = locale;
		this.lastModified = lastModified;
		this.data = data;
	}

	/**
	 * Reports data.length, or null when data is null, as after the empty constructor.
	 */
	public final String toString() {
		// Other null fields print as the word null through StringBuffer.append.
		return (new StringBuffer()).append("Z7Resource: resourceUid=")
				.append(resourceUid).append(" contentType=").append(
				contentType).append(" provisioningId=").append(provisioningId)
				.append(" locale=").append(locale).append(" lastModified=")
				.append(lastModified).append(" data.length=").append(
				data == null ? "null" : String.valueOf(data.length)).toString();
	}

}
