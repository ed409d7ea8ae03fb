package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FileUtilTest {

	@Test
	public void aDownloadOverAnExistingNameTakesTheFirstFreeNumberedName() throws Exception {
		HeadlessDevice.start();
		// MicroEmulator's file system: the phone's root "card" is this folder.
		File phone = Files.createTempDirectory("phone").toFile();
		File card = new File(phone, "card");
		card.mkdir();
		Map config = new HashMap();
		config.put("fsRoot", phone.getAbsolutePath() + File.separator);
		config.put("fsSingle", "card");
		new org.microemu.cldc.file.FileSystem().registerImplementation(config);
		String dir = "file:///card/";

		assertEquals("report.pdf", FileUtil.getAvailableName(dir, "report.pdf"));
		new File(card, "report.pdf").createNewFile();
		assertEquals("report(1).pdf", FileUtil.getAvailableName(dir, "report.pdf"));
		new File(card, "report(1).pdf").createNewFile();
		assertEquals("report(2).pdf", FileUtil.getAvailableName(dir, "report.pdf"));
	}
}
