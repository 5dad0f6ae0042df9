/*
 * Builds DICOM byte streams by hand, with little-endian elements in explicit or implicit VR,
 * optionally preceded by a preamble, DICM and a meta group. It writes them to temporary files and
 * checks what dicomFile.openAndloadDICOMFile returns, along with the image parameters, the image
 * detail text and report rows found through row. The data set includes a one-item sequence, a
 * private creator and element, a double, a long text and pixel data, so it exercises VR handling,
 * dictionary names and the "? Tag" rows for tags the dictionary lacks.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DICOM headers built here, parsed by dicomFile with the dictionaries packed beside the classes.
 */
public class dicomFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Transfer syntax UIDs written into (0002,0010).
	 */
	static final String EXPLICIT_LE = "1.2.840.10008.1.2.1", IMPLICIT_LE = "1.2.840.10008.1.2";

	static void le(ByteArrayOutputStream o, long v, int bytes) {
		// Writes the low `bytes` bytes of v, least significant first; 0x1234 with 2 gives 34 12.
		for (int i = 0; i < bytes; i++) o.write((int) (v >> (8 * i)));
	}

	/** One element, little endian; a text value is padded to even length. */
	static void el(ByteArrayOutputStream o, int group, int element, String vr, Object value, boolean explicit) {
		byte[] v;
		if (value instanceof byte[]) v = (byte[]) value;
		else if (value instanceof Integer) { ByteArrayOutputStream b = new ByteArrayOutputStream(); le(b, (Integer) value, 2); v = b.toByteArray(); }
		else {
			String s = (String) value;
			// Odd-length UI values are padded with NUL and other text with a space, so "Follow-up"
			// comes back as "Follow-up " with a trailing space.
			if (s.length() % 2 == 1) s += vr.equals("UI") ? "\0" : " ";
			v = s.getBytes();
		}
		le(o, group, 2);
		le(o, element, 2);
		// Implicit VR stores the tag and a 4-byte length, with no VR.
		if (!explicit) le(o, v.length, 4);
		else if (vr.equals("OB") || vr.equals("OW") || vr.equals("SQ") || vr.equals("UT")) { o.writeBytes(vr.getBytes()); le(o, 0, 2); le(o, v.length, 4); }
		else { o.writeBytes(vr.getBytes()); le(o, v.length, 2); }
		o.writeBytes(v);
	}

	/**
	 * Groups 0008 to 7FE0 of a 4x3 CT image: a private creator, a one-item sequence, a double, a
	 * long text, pixel data.
	 */
	static byte[] dataSet(boolean explicit) {
		return dataSet(explicit, 1, -2000);
	}

	static byte[] dataSet(boolean explicit, int pixelRepresentation, int pixelPaddingValue) {
		ByteArrayOutputStream item = new ByteArrayOutputStream();
		el(item, 0x0008, 0x1150, "UI", "1.2.840.10008.5.1.4.1.1.2", explicit);
		el(item, 0x0008, 0x1155, "UI", "1.2.3.4.5", explicit);
		ByteArrayOutputStream sq = new ByteArrayOutputStream();
		// An item tag with a defined length; neither the item nor the sequence uses delimitation
		// elements.
		le(sq, 0xFFFE, 2); le(sq, 0xE000, 2); le(sq, item.size(), 4);
		sq.writeBytes(item.toByteArray());

		ByteArrayOutputStream o = new ByteArrayOutputStream();
		el(o, 0x0008, 0x0016, "UI", "1.2.840.10008.5.1.4.1.1.2", explicit);
		el(o, 0x0008, 0x0020, "DA", "20261217", explicit);
		el(o, 0x0008, 0x0060, "CS", "CT", explicit);
		el(o, 0x0008, 0x1140, "SQ", sq.toByteArray(), explicit);
		// A private creator in group 0009 reserves block 10, and (0009,1001) lies in that block.
		el(o, 0x0009, 0x0010, "LO", "ACME 1.0", explicit);
		el(o, 0x0009, 0x1001, "LO", "private", explicit);
		el(o, 0x0010, 0x0010, "PN", "Doe^John", explicit);
		el(o, 0x0010, 0x0020, "LO", "12345", explicit);
		ByteArrayOutputStream fd = new ByteArrayOutputStream();
		le(fd, Double.doubleToLongBits(2.5), 8);
		el(o, 0x0018, 0x9328, "FD", fd.toByteArray(), explicit);
		el(o, 0x0020, 0x0010, "SH", "4711", explicit);
		el(o, 0x0020, 0x0011, "IS", "3", explicit);
		el(o, 0x0020, 0x0012, "IS", "1", explicit);
		el(o, 0x0020, 0x0013, "IS", "12", explicit);
		el(o, 0x0028, 0x0002, "US", 1, explicit);
		el(o, 0x0028, 0x0004, "CS", "MONOCHROME2", explicit);
		el(o, 0x0028, 0x0010, "US", 3, explicit);
		el(o, 0x0028, 0x0011, "US", 4, explicit);
		el(o, 0x0028, 0x0100, "US", 16, explicit);
		el(o, 0x0028, 0x0101, "US", 12, explicit);
		el(o, 0x0028, 0x0102, "US", 11, explicit);
		el(o, 0x0028, 0x0103, "US", pixelRepresentation, explicit);
		// The padding VR follows the pixel representation: SS for signed, US for unsigned.
		el(o, 0x0028, 0x0120, pixelRepresentation == 1 ? "SS" : "US", pixelPaddingValue, explicit);
		el(o, 0x0028, 0x1052, "DS", "-1024", explicit);
		el(o, 0x0028, 0x1053, "DS", "1", explicit);
		el(o, 0x0032, 0x1066, "UT", "Follow-up", explicit);
		// The 24 zero bytes are the 4x3 image at 2 bytes a pixel, and as the last element they put
		// the pixel data at length minus 24.
		el(o, 0x7FE0, 0x0010, "OW", new byte[24], explicit);
		return o.toByteArray();
	}

	/** Preamble, DICM and an explicit little endian meta group naming the transfer syntax. */
	static File part10(File f, String syntax, byte[] dataSet) throws Exception {
		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		el(meta, 0x0002, 0x0001, "OB", new byte[] { 0, 1 }, true);
		el(meta, 0x0002, 0x0002, "UI", "1.2.840.10008.5.1.4.1.1.2", true);
		el(meta, 0x0002, 0x0010, "UI", syntax, true);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[128]);
		o.writeBytes("DICM".getBytes());
		ByteArrayOutputStream length = new ByteArrayOutputStream();
		le(length, meta.size(), 4);
		// The group length value counts the rest of the meta group; it is passed as raw bytes so
		// el writes all 4 of them.
		el(o, 0x0002, 0x0000, "UL", length.toByteArray(), true);
		o.writeBytes(meta.toByteArray());
		o.writeBytes(dataSet);
		Files.write(f.toPath(), o.toByteArray());
		return f;
	}

	static String row(dicomFile d, String item) {
		// Returns the first row whose item name matches, or null if none of the first NField rows
		// matches.
		for (int i = 0; i < d.NField; i++) if (item.equals(d.HReportItem[i])) return d.HReportValue[i];
		return null;
	}

	@Test
	public void parsesExplicitLittleEndianFileWithMetaHeader() throws Exception {
		File f = part10(tmp.newFile("ct.dcm"), EXPLICIT_LE, dataSet(true));
		dicomFile d = new dicomFile();
		// A parsed DICOM file returns 1; a directory returns -1 and a non-DICOM file 0, as the
		// next test shows.
		assertEquals(1, d.openAndloadDICOMFile(f.getPath(), false));
		dicomFile.DicomDisplayStructure p = d.getImageParameters();
		assertEquals(3, p.Rows);
		assertEquals(4, p.Columns);
		assertEquals(16, p.BitsAllocated);
		assertEquals(1, p.PixelRepresentation);
		assertEquals(-2000, p.PixelPaddingValue);
		assertEquals(-1024, p.RescaleIntercept);
		assertEquals(f.length() - 24, p.PixelDataOffset);
		assertEquals("Ex  4711  Ser   3  Acq   1  Im  12", d.getImageDetail());
		assertEquals("Explicit VR Little Endian (1.2.840.10008.1.2.1)", row(d, "TransferSyntaxUID"));
		assertEquals("CT Image Storage (1.2.840.10008.5.1.4.1.1.2)", row(d, "SOPClassUID"));
		// The patient name and ID rows show this marker text in place of the stored values.
		assertEquals(" *** Private Field ***", row(d, "PatientsName"));
		assertEquals(" *** Private Field ***", row(d, "PatientID"));
		assertEquals("ACME 1.0", row(d, "PrivateCreator"));
		assertEquals("", row(d, "Item"));
		assertEquals("1.2.3.4.5", row(d, "ReferencedSOPInstanceUID"));
		assertEquals("< Sequence End", row(d, "ReferencedImageSequence: End"));
		assertEquals("20261217", row(d, "StudyDate"));
		// A tag the dictionary lacks gets a "? Tag" row, yet its FD value is still decoded as 2.5.
		assertEquals("2.5", row(d, "? Tag:(0018,9328)"));
		assertEquals("Follow-up ", row(d, "? Tag:(0032,1066)"));
	}

	@Test
	public void parsesImplicitVrAndBareDataSetsAndRejectsOthers() throws Exception {
		// the dictionary's "xs" is resolved for each file: unsigned, then signed
		dicomFile mr = new dicomFile(), d = new dicomFile();
		File unsigned = part10(tmp.newFile("mr.dcm"), IMPLICIT_LE, dataSet(false, 0, 40000));
		assertEquals(1, mr.openAndloadDICOMFile(unsigned.getPath(), false));
		// Read as unsigned, the padding stays 40000; read as signed, the same bytes would give
		// -25536.
		assertEquals("40000", row(mr, "PixelPaddingValue"));
		File implicit = part10(tmp.newFile("implicit.dcm"), IMPLICIT_LE, dataSet(false));
		assertEquals(1, d.openAndloadDICOMFile(implicit.getPath(), false));
		assertEquals(-2000, d.getImageParameters().PixelPaddingValue);
		assertEquals("-2000", row(d, "PixelPaddingValue"));
		assertEquals(3, d.getImageParameters().Rows);
		assertEquals(4, d.getImageParameters().Columns);
		assertEquals(implicit.length() - 24, d.getImageParameters().PixelDataOffset);
		assertEquals("Implicit VR Little Endian (1.2.840.10008.1.2)", row(d, "TransferSyntaxUID"));
		assertEquals("1.2.3.4.5", row(d, "ReferencedSOPInstanceUID"));

		File bare = tmp.newFile("bare.dcm");
		byte[] set = dataSet(false);
		Files.write(bare.toPath(), set);
		// A bare data set, without preamble or meta group, still loads and only adds a warning
		// row; d now holds this file's values.
		assertEquals(1, d.openAndloadDICOMFile(bare.getPath(), false));
		assertEquals("?? *** MISSING META FILE HEADER ***", row(d, "?? *** WARNING ***"));
		assertEquals(set.length - 24, d.getImageParameters().PixelDataOffset);
		assertEquals("Ex  4711  Ser   3  Acq   1  Im  12", d.getImageDetail());

		// A directory gives -1, and a text file without a DICOM structure gives 0.
		assertEquals(-1, d.openAndloadDICOMFile(tmp.getRoot().getPath(), false));
		File text = tmp.newFile("notes.txt");
		Files.write(text.toPath(), "plain text, not DICOM".getBytes());
		assertEquals(0, d.openAndloadDICOMFile(text.getPath(), false));
	}
}
