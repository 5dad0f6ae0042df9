/*
 * Builds raw frame files, compresses them into .vmk files with DCTHB's own writer calls, then
 * decompresses them through main and through the directory methods, and compares the resulting
 * .vmr files with their sources. writeVmk returns a pixel tolerance derived from the quantization
 * table and the largest gain, and assertFrame applies it to every pixel. The tests cover the
 * folder counters and printed status, the -keep and -k options, the hGSI layout where frames go
 * into gaps inside the header, and the 2x2 averaging done by loadThisFile.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Decompression of .vmk files written through DCTHB's own writer calls, compared with their
 * sources: the header byte for byte, the pixels within the quantization error.
 */
public class DCTHBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both sizes are multiples of 8, so the blocks tile each frame exactly: 8 by 6, or 48 blocks.
	 */
	static final int W = 64, H = 48;
	/**
	 * Size of each gap after an hGSI header segment; one 16-bit frame takes only W*H*2 = 6144
	 * bytes of it.
	 */
	static final int GAP = 512 * 1024;

	/** A smooth picture, 1000 grey levels apart from one frame to the next. */
	static short[][] frames(int count, int depth) {
		short[][] f = new short[count][W * H];
		for (int n = 0; n < count; n++)
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++)
					f[n][x + y * W] = (short) (depth == 8 ? 30 + 2 * x + y + 30 * n : 1000 + 1000 * n + 3 * x + 2 * y + (x * y) % 7);
		return f;
	}

	static byte[] header(int size) {
		byte[] h = new byte[size];
		// The byte value depends on the position, so a header byte copied to the wrong place shows
		// up in assertRange.
		for (int i = 0; i < size; i++) h[i] = (byte) (i * 7 + 3);
		return h;
	}

	/** The raw file that loadThisFile reads: the header, then the frames back to back. */
	static File writeRaw(File f, byte[] header, short[][] frames, int depth, boolean bigEndian) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(header);
		for (short[] fr : frames)
			for (short v : fr) {
				// ByteArrayOutputStream.write keeps only the low 8 bits, so v gives the low byte
				// and v >> 8 the high byte. Example: 1000 (0x03E8) in little endian is E8 then 03.
				if (depth == 8) o.write(v);
				else if (bigEndian) { o.write(v >> 8); o.write(v); }
				else { o.write(v); o.write(v >> 8); }
			}
		Files.write(f.toPath(), o.toByteArray());
		return f;
	}

	static final double[][] COS = new double[8][8];
	static {
		for (int x = 0; x < 8; x++)
			for (int u = 0; u < 8; u++) COS[x][u] = Math.cos((2 * x + 1) * u * Math.PI / 16);
	}

	static double c(int k) { return k == 0 ? Math.sqrt(0.5) : 1; }

	/** The forward orthonormal 2-D DCT-II of a block m[x][y]. */
	static float[][] forwardDCT(float[][] m) {
		float[][] F = new float[8][8];
		for (int u = 0; u < 8; u++)
			for (int v = 0; v < 8; v++) {
				double s = 0;
				for (int x = 0; x < 8; x++)
					for (int y = 0; y < 8; y++) s += m[x][y] * COS[x][u] * COS[y][v];
				// The c(u)c(v)/4 factor makes this the inverse of DCT.IDCT with a scaled table: a
				// block of all 100 sums to 6400, and 6400 * 0.125 gives a DC of 800.
				F[u][v] = (float) (c(u) * c(v) / 4 * s);
			}
		return F;
	}

	/**
	 * Compresses the raw file's frames into vmk and returns the largest pixel error that the
	 * quantization allows.
	 */
	static int writeVmk(File raw, File vmk, int headerLength, int depth, boolean bigEndian, int count, boolean auto, dicomFile ti) throws Exception {
		DCTHB w = new DCTHB(auto ? 1000 : 200);
		short[] img = new short[W * H];
		// loadThisFile fills this array, and ComputeGain and getBlockInMatrixFloat read it, so it
		// is set before the first load.
		w.setImageBuffer(img);
		w.NumberOfFrames = count;
		w.outFile = w.createOutFile(vmk.getPath());
		int maxCoef = 1;
		for (int f = 0; f < count; f++) {
			w.loadThisFile(raw.getPath(), W, H, depth, headerLength, bigEndian, f, false);
			// The compressed header is written once, after the first frame is loaded; ti carries
			// the hGSI offsets in the GSI test.
			if (f == 0) w.writeCompressedHeader(ti);
			w.initVariables();
			// Each frame starts with this marker, and one more marker closes the file after the
			// last frame.
			w.outFile.writeBytes("!vmk");
			// The gain is held at 1 or more, and maxCoef keeps the largest gain of all frames for
			// the error bound.
			int coef = Math.max(1, w.ComputeGain(img));
			maxCoef = Math.max(maxCoef, coef);
			// DC values are encoded relative to the previous block's quantized DC, starting again
			// from 0 in each frame.
			int prevDC = 0;
			for (int y = 0; y < H; y += 8)
				for (int x = 0; x < W; x += 8) {
					float[][] F = forwardDCT(w.getBlockInMatrixFloat(x + y * W, img));
					int[] q;
					// The auto path scales quantization by the gain; the other path uses neither
					// the gain nor the *2 methods.
					if (auto) { q = w.quantizeBlock2(F, coef); w.encodeStrip2(q, prevDC, coef); }
					else { q = w.quantizeBlock(F); w.encodeStrip(q, prevDC); }
					prevDC = q[0];
				}
			w.flushBuffer(false);
		}
		w.outFile.writeBytes("!vmk");
		w.outFile.close();
		double bound = 1;
		for (int u = 0; u < 8; u++)
			for (int v = 0; v < 8; v++) bound += c(u) * c(v) / 4 * w.quantum[u][v] * (u + v > 0 ? maxCoef : 1) / 2;
		return (int) Math.ceil(bound);
	}

	static void assertFrame(short[] expected, byte[] file, int offset, int depth, boolean bigEndian, int tolerance) {
		for (int i = 0; i < W * H; i++) {
			int v;
			// 8-bit pixels are read unsigned.
			if (depth == 8) v = file[offset + i] & 0xff;
			else {
				int a = file[offset + 2 * i], b = file[offset + 2 * i + 1];
				// The low byte is masked and the high byte keeps its sign, so the cast yields
				// signed 16 bits; E8 03 in little endian gives 1000.
				v = (short) (bigEndian ? (a << 8) | (b & 0xff) : (b << 8) | (a & 0xff));
			}
			assertTrue("pixel " + i + ": " + v + " for " + expected[i], Math.abs(v - expected[i]) <= tolerance);
		}
	}

	static void assertRange(byte[] expected, byte[] actual, int from, int to) {
		for (int i = from; i < to; i++) assertEquals("byte " + i, expected[i], actual[i]);
	}

	/** The stored header, then each frame within the tolerance; nothing else. */
	static void assertDecompressed(File vmr, byte[] header, short[][] frames, int depth, boolean bigEndian, int tol) throws Exception {
		byte[] out = Files.readAllBytes(vmr.toPath());
		int frameSize = W * H * depth / 8;
		// An exact length means nothing was written beyond the header and the frames.
		assertEquals(header.length + frames.length * frameSize, out.length);
		assertRange(header, out, 0, header.length);
		for (int f = 0; f < frames.length; f++)
			assertFrame(frames[f], out, header.length + f * frameSize, depth, bigEndian, tol);
	}

	static String runMain(String... args) {
		PrintStream console = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// The printed status is captured, and System.out is restored in the finally block even if
		// main throws.
		System.setOut(new PrintStream(text));
		try { DCTHB.main(args); } finally { System.setOut(console); }
		return text.toString();
	}

	@Test
	public void programDecompressesEveryVmkUnderTheFolder() throws Exception {
		File root = tmp.newFolder("root");
		File sub = new File(root, "sub");
		sub.mkdir();
		Files.write(new File(root, "notes.txt").toPath(), "not compressed".getBytes());
		// named .vmk but without the magic: no output, and the original stays
		File plain = new File(root, "plain.vmk");
		Files.write(plain.toPath(), "not compressed".getBytes());
		byte[] header = header(300);
		short[][] frames = frames(3, 16);
		File raw = writeRaw(tmp.newFile("a.raw"), header, frames, 16, false);
		File vmk = new File(sub, "a.vmk");
		// writeVmk writes into sub, so the program has to descend one folder level to find a.vmk.
		int tol = writeVmk(raw, vmk, header.length, 16, false, 3, true, new dicomFile());

		String printed = runMain(root.getPath());
		assertDecompressed(new File(sub, "a.vmk.vmr"), header, frames, 16, false, tol);
		assertFalse(vmk.exists());
		assertTrue(plain.exists());
		assertFalse(new File(root, "plain.vmk.vmr").exists());
		assertTrue(printed.trim().endsWith("** End of program **"));
		// Found counts the sub folder and three files; the two files named .vmk are processed, and
		// plain.vmk is rejected for lacking the magic.
		assertTrue(printed.contains("End of Recursive Decompression, found : 1 folders,  3 files,  processed: 2 files,  rejected (not mvk): 1 files"));

		// The first run deleted a.vmk, so it is written again before the -keep run.
		writeVmk(raw, vmk, header.length, 16, false, 3, true, new dicomFile());
		runMain(root.getPath(), "-keep");
		assertTrue(vmk.exists());
		assertDecompressed(new File(sub, "a.vmk.vmr"), header, frames, 16, false, tol);
	}

	@Test
	public void programReadsVersionOneFilesWithoutBlockFactors() throws Exception {
		File root = tmp.newFolder("v1");
		byte[] header = header(128);
		short[][] frames = frames(2, 8);
		File raw = writeRaw(tmp.newFile("b.raw"), header, frames, 8, true);
		File vmk = new File(root, "b.vmk");
		// This uses the non-auto writer path with 8-bit, big-endian frames; the short option -k
		// also leaves the source in place.
		int tol = writeVmk(raw, vmk, header.length, 8, true, 2, false, new dicomFile());

		runMain(root.getPath(), "-k");
		assertTrue(vmk.exists());
		assertDecompressed(new File(root, "b.vmk.vmr"), header, frames, 8, true, tol);
	}

	@Test
	public void callerDecompressesGsiFileThenPlainFileIntoItsLabel() throws Exception {
		// hGSI: four segments, each followed by a 512 KiB gap, then the rest of the header
		int[] lengths = { 1000, 200, 300, 400, 500 };
		// The header is four gaps plus 2400 segment bytes, which is 2099552 bytes.
		int size = 4 * GAP;
		for (int l : lengths) size += l;
		byte[] gsiHeader = header(size);
		int[] gaps = new int[4];
		int at = 0;
		for (int i = 0; i < 4; i++) {
			at += lengths[i];
			// gaps[i] is where the i-th gap starts: 1000, 525488, 1050076, 1574764.
			gaps[i] = at;
			// The gaps are zeroed, and the bytes after each decompressed frame must still compare
			// equal to these zeros.
			Arrays.fill(gsiHeader, at, at + GAP, (byte) 0);
			at += GAP;
		}
		dicomFile ti = new dicomFile();
		// These offsets reach writeCompressedHeader through ti's thisImageFile fields.
		ti.thisImageFile.MD1supportdata = gaps[0];
		ti.thisImageFile.MD2supportdata = gaps[1];
		ti.thisImageFile.NM1data = gaps[2];
		ti.thisImageFile.NM2data = gaps[3];
		ti.thisImageFile.PixelDataOffset = size;
		File gsiFolder = tmp.newFolder("gsi");
		short[][] segments = frames(5, 16);
		File gsiRaw = writeRaw(tmp.newFile("g.raw"), gsiHeader, segments, 16, false);
		// Frame 0 goes to PixelDataOffset at the end of the header; frames 1 to 4 go into the gaps
		// in order, as checked below.
		int gsiTol = writeVmk(gsiRaw, new File(gsiFolder, "g.vmk"), size, 16, false, 5, true, ti);

		File plainFolder = tmp.newFolder("plain");
		byte[] header = header(200);
		short[][] frames = frames(3, 16);
		File raw = writeRaw(tmp.newFile("p.raw"), header, frames, 16, true);
		int tol = writeVmk(raw, new File(plainFolder, "p.vmk"), header.length, 16, true, 3, true, new dicomFile());

		DCTHB d = new DCTHB(1000);
		JLabel label = new JLabel();
		d.setMessageBar(label);
		d.loadAndDecompressThisDirectory(gsiFolder.getPath());
		byte[] out = Files.readAllBytes(new File(gsiFolder, "g.vmk.vmr").toPath());
		// Only one frame follows the header; the other four are written inside it.
		assertEquals(size + W * H * 2, out.length);
		assertFrame(segments[0], out, size, 16, false, gsiTol);
		int from = 0;
		for (int i = 0; i < 4; i++) {
			assertRange(gsiHeader, out, from, gaps[i]);
			assertFrame(segments[i + 1], out, gaps[i], 16, false, gsiTol);
			// The next compared range starts just after the frame that was written into the gap.
			from = gaps[i] + W * H * 2;
		}
		assertRange(gsiHeader, out, from, size);

		// The same DCTHB object is reused for a big-endian plain file; unlike main without
		// options, this call leaves the source in place.
		d.loadAndDecompressThisDirectory(plainFolder.getPath());
		assertDecompressed(new File(plainFolder, "p.vmk.vmr"), header, frames, 16, true, tol);
		assertTrue(new File(plainFolder, "p.vmk").exists());

		// The recursive walk reports progress on the label; its counts then include p.vmk and the
		// p.vmk.vmr written by the earlier call.
		d.loadAndDecompressThisDirectoryRecursively(plainFolder.getPath(), false);
		assertTrue(label.getText().contains("Decompressing :" + plainFolder.getPath() + "/p.vmk"));
		d.showFinalDecompressionStatus();
		assertTrue(label.getText().startsWith("End of Recursive Decompression, found : 0 folders,  2 files,  processed: 1 files"));
	}

	@Test
	public void loadThisFileHalvesEightBitAndSixteenBitFramesInEitherByteOrder() throws Exception {
		// a 4x4 frame; each output pixel is the mean of a 2x2 block, rounded toward minus infinity
		short[][] frame = { { 100, 200, 300, 400, 500, 600, 700, 800, -5, -8, 12, 16, 20, 24, 28, 32 } };
		for (boolean bigEndian : new boolean[] { false, true }) {
			File raw = writeRaw(tmp.newFile(), header(10), frame, 16, bigEndian);
			DCTHB w = new DCTHB(200);
			short[] img = new short[4];
			w.setImageBuffer(img);
			// The return value is the frame's size in bytes (4*4*2 = 32), and the image shrinks to
			// 2x2. Example: 100, 200, 500 and 600 average to 350, and -5, -8, 20 and 24 give 7.75,
			// stored as 7.
			assertEquals(32, w.loadThisFile(raw.getPath(), 4, 4, 16, 10, bigEndian, 0, true));
			assertEquals(2, w.getWW());
			assertEquals(2, w.getHH());
			assertArrayEquals(new short[] { 350, 550, 7, 22 }, img);
		}
		short[][] frame8 = { { 10, 20, 30, 40, 50, 60, 70, 80, 1, 2, 3, 4, 5, 6, 7, 9, 99, 99, 99, 99 } };
		File raw = writeRaw(tmp.newFile(), header(10), frame8, 8, false);
		DCTHB w = new DCTHB(200);
		short[] img = { -1, -1, -1, -1 };
		w.setImageBuffer(img);
		// With 5 rows the fifth row of 99s is left out of the halved image; 1, 2, 5 and 6 average
		// to 3.5, stored as 3.
		assertEquals(20, w.loadThisFile(raw.getPath(), 4, 5, 8, 10, false, 0, true));
		assertArrayEquals(new short[] { 35, 55, 3, 5 }, img);
	}
}
