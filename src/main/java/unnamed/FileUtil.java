package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Helpers over the phone's file system (JSR-75 FileConnection). Paths are file:/// URLs with '/'
 * between folders; fileSeparator is the one the phone shows to the user.
 */
public final class FileUtil {

	public static final char fileSeparator = separator();

	public static final boolean unixSeparator = fileSeparator == '/';

	private static char separator() {
		String s = System.getProperty("file.separator");
		return s != null && s.length() > 0 ? s.charAt(0) : '/';
	}

	/**
	 * Creates the folder at the URL (which ends with '/'); true when it exists afterwards.
	 */
	public static boolean createFolder(String url) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
			if (!fc.exists()) {
				fc.mkdir();
			}
			return fc.exists();
		} catch (Exception e) {
			Log.error("Cannot create folder " + url, e);
			return false;
		} finally {
			close(fc);
		}
	}

	public static boolean exists(String url) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			return fc.exists();
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * The name itself when no file of that name is in the folder, else the first free
	 * "base(n).ext" counting n from 1.
	 */
	public static String getAvailableName(String directory, String name) {
		if (!exists(directory + name)) {
			return name;
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int n = 1;; n++) {
			String candidate = base + "(" + n + ")" + ext;
			if (!exists(directory + candidate)) {
				return candidate;
			}
		}
	}

	public static boolean isImageFile(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif")
				|| n.endsWith(".bmp");
	}

	/**
	 * An audio or video file by its extension, as the media player knows them.
	 */
	public static boolean isMediaFile(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 && MediaPlayerScreen.buildMimeTable().containsKey(name.substring(dot).toLowerCase());
	}

	public static byte[] readFile(String url) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
		try {
			InputStream in = fc.openInputStream();
			try {
				byte[] data = new byte[(int) fc.fileSize()];
				int off = 0;
				int n;
				while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
					off += n;
				}
				return data;
			} finally {
				in.close();
			}
		} finally {
			fc.close();
		}
	}

	/**
	 * Empties the log file named by the log_path property.
	 */
	public static void reset() {
		String path = PlatformInfo.logPath;
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(path.startsWith("file:") ? path : "file:///" + path,
					Connector.READ_WRITE);
			if (fc.exists()) {
				fc.truncate(0);
			}
		} catch (Exception e) {
			Log.error("Cannot reset " + path, e);
		} finally {
			close(fc);
		}
	}

	private static void close(FileConnection fc) {
		if (fc != null) {
			try {
				fc.close();
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}
}
