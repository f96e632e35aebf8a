package com.rallavio.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.Random;

/** FileHelper, PGDate, ByteUtils and PGUtilLog as a caller uses them. */
public class LibFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copyMoveReadAndDeleteAFolder() throws Exception {
		byte[] data = new byte[100_000];
		new Random(1).nextBytes(data);
		File source = tmp.newFile("page.dat");
		Files.write(source.toPath(), data);
		String dir = tmp.getRoot() + "/backup";

		File copy = FileHelper.doFileCopy(source.getPath(), dir + "/sub/a.dat");
		assertArrayEquals(data, FileHelper.readFile(copy));
		File second = FileHelper.doFileCopy(source.getPath(), dir, "b.dat");
		assertArrayEquals(data, Files.readAllBytes(second.toPath()));
		// the helpers close every file they opened
		assertFalse(isOpen(source));
		assertFalse(isOpen(copy));
		Files.write(copy.toPath(), new byte[] {1});
		assertTrue(FileHelper.doMoveFile(second, copy));
		assertFalse(second.exists());
		assertArrayEquals(data, FileHelper.readFile(copy));

		FileHelper.deleteWithSub(dir);
		assertFalse(new File(dir).exists());
		assertTrue(source.exists());
		assertNull(FileHelper.readFile(copy));
		assertNull(FileHelper.doFileCopy(dir + "/none", dir + "/x"));
	}

	/** Whether this process holds a descriptor on the file (Linux lists them in /proc/self/fd). */
	static boolean isOpen(File file) throws IOException {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath())) return true;
			} catch (IOException closed) {
			}
		}
		return false;
	}

	@Test
	public void datesHexAndLogs() {
		GregorianCalendar time = new GregorianCalendar(2024, 0, 5, 14, 7, 9);
		time.set(GregorianCalendar.MILLISECOND, 42);
		assertEquals("2024-01-05_14:07:09", PGDate.getDate(PGDate.DATE_FORMAT_1, time.getTime()));
		assertEquals(" PM 02:07 2024-01-05", PGDate.getDate(PGDate.DATE_FORMAT_2, time.getTime()));
		assertEquals("240105", PGDate.getDate(PGDate.DATE_FORMAT_3, time.getTime()));
		assertEquals("14:07:09.042", PGDate.getDate(PGDate.DATE_FORMAT_4, time.getTime()));
		assertEquals(10, PGDate.getDate(PGDate.DATE_FORMAT_YY_MM_DD).length());

		assertEquals("0AFF80", ByteUtils.bytesToHex(new byte[] {0x0A, (byte) 0xFF, (byte) 0x80}));
		assertEquals("0AFF", ByteUtils.bytesToHex(new byte[] {0x0A, (byte) 0xFF, (byte) 0x80}, 2));
		assertEquals(240, ByteUtils.UNSIGNED16((byte) 0xF0));
		assertEquals(240, ByteUtils.UNSIGNED32((byte) 0xF0));

		// logging is switched off: nothing is formatted, printed or thrown
		PGUtilLog.d("%d pages", "not a number");
		PGUtilLog.e(new IllegalStateException("ignored"));
	}
}
