/*
 * Identifies a stored mail item by its native id, the folder it sits in, the sync map that refers
 * to it and its object type, and converts that identity to and from a byte stream. read and write
 * use the same field order, so a record written by one can be read back by the other. Equality and
 * hashing use only the folder and native id, so two identifiers that differ only in sync map or
 * type count as the same.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MailIdentifier extends BaseCommand {

    /**
     * The native mail id. This is either an Integer or another object.
     */
    public Object nativeId;

    /**
     * The z7 folder Id for the folder that the mail is currently in.
     */
    public int parentFolder = 0;

    /**
     * Id of the sync map the mail is referenced by.
     */
    public int syncMapId;

    /**
     * The object type for this identifier.
     */
    public short type;

    public MailIdentifier(Object nativeId, int parentFolder, int syncMapId,
                          short type) {
        this.nativeId = nativeId;
        this.parentFolder = parentFolder;
        this.syncMapId = syncMapId;
        this.type = type;
    }

    public MailIdentifier(int intId, int parentFolder, int syncMapId,
                          short type) {
        this(new Integer(intId), parentFolder, syncMapId, (short) 256);
    }

    /**
     * This constructor leaves parentFolder at 0, so it rejects type 256, for which a folder must
     * be supplied.
     */
    public MailIdentifier(Object nativeId, int syncMapId, short type) {
        if (type == 256) {
            throw new IllegalArgumentException("Folder has to be given for"
                + " MAIL object");
        }
        this.nativeId = nativeId;
        this.syncMapId = syncMapId;
        this.type = type;
    }

    public MailIdentifier() {
    }

    /**
     * Reads the fields in the order write emits them: serialized native id, folder int, sync map
     * int, type short. On any failure it returns READ_FAILED, and fields read before the failure
     * keep their new values.
     */
    public Z7Result read(InputStream in) {
        try {
            DataInputStream dataIn = new DataInputStream(in);
            nativeId = ObjectSerializer.readObject(dataIn);
            parentFolder = dataIn.readInt();
            syncMapId = dataIn.readInt();
            type = dataIn.readShort();
        } catch (IOException ioe) {
            return Z7Result.READ_FAILED;
        } catch (SettingsException e) {
            // the native id could not be read
            return Z7Result.READ_FAILED;
        }
        return Z7Result.NONE;
    }

    /**
     * Any IOException or serializer failure yields WRITE_FAILED, and bytes written before it may
     * already be in the stream.
     */
    public Z7Result write(OutputStream out) {
        try {
            DataOutputStream dataOut = new DataOutputStream(out);
            ObjectSerializer.writeObject(dataOut, nativeId);
            dataOut.writeInt(parentFolder);
            dataOut.writeInt(syncMapId);
            dataOut.writeShort(type);

        } catch (IOException ioe) {
            return Z7Result.WRITE_FAILED;
        } catch (SettingsException e) {
            // the native id could not be written
            return Z7Result.WRITE_FAILED;
        }
        return Z7Result.NONE;
    }

    public short getCommandType() {
        return 101;
    }

    public short getType() {
        return type;
    }

    /**
     * For an Integer id, packs the folder into the top 8 bits and the id's low 24 bits below it,
     * so folder 3 and id 0x12345678 give 0x03345678. Folders above 255 shift bits out, so
     * different folders can share a hash.
     */
    public int hashCode() {
        if (nativeId instanceof Integer) {
            return (parentFolder << 24)
                | (((Integer)nativeId).intValue() & 0xFFFFFF);
        } else {
            Log.debug("Default hashcode for Identifier type:" + type);
            return nativeId.hashCode();
        }
    }

    /**
     * Rejects contact identifiers (type 258). For any other type the native id must be an Integer,
     * or the cast throws ClassCastException.
     */
    public int getIntId2() {
        if (type == 258) {
            throw new IllegalArgumentException("getIntId() not allowed for"
                + " contacts");
        }
        return ((Integer)nativeId).intValue();
    }

    public boolean sameAs(BaseCommand other) {
        return equals(other);
    }

    /**
     * Compares only the folder and the native id, which are the fields hashCode uses.
     */
    public boolean equals(Object other) {
        if (other == null || !(other instanceof MailIdentifier)) {
            return false;
        } else {
            MailIdentifier o = (MailIdentifier)other;
            if (o.parentFolder == parentFolder && o.nativeId.equals(nativeId)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public String toString() {
        return "parent folder = " + parentFolder + " mail native id = "
            + nativeId + " sync map id:" + syncMapId + " content:"
            + type;
    }

    public String getNativeIdString() {
        return nativeId.toString();
    }
}
