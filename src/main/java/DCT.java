/**
 * 8x8 inverse of the orthonormal 2-D DCT-II (the JPEG convention: the DC coefficient is 8 times
 * the block's mean). The first index of the coefficients and of the output is the same axis.
 */
public final class DCT {

	/**
	 * cos((2x+1)u*pi/16), indexed [x][u].
	 */
	static final float[][] cosine = new float[8][8];
	static {
		for (int x = 0; x < 8; x++)
			for (int u = 0; u < 8; u++)
				cosine[x][u] = (float) Math.cos((2 * x + 1) * u * Math.PI / 16);
	}

	/**
	 * Folds the constant factors c(u)c(v)/4 into table, with c(0) = 1/sqrt(2) and c(k) = 1
	 * otherwise. Example: a table of ones gets 1/8 at (0,0) and 1/4 away from row and column 0.
	 */
	public void scaleQuantizationTable(float[][] table) {
		for (int u = 0; u < 8; u++)
			for (int v = 0; v < 8; v++)
				table[u][v] *= (u == 0 ? Math.sqrt(0.5) : 1) * (v == 0 ? Math.sqrt(0.5) : 1) / 4;
	}

	/**
	 * out[x][y] = sum over u, v of table[u][v] * F[u][v] * cos((2x+1)u*pi/16) * cos((2y+1)v*pi/16),
	 * with table prepared by scaleQuantizationTable. Example: F[0][0] = 800 and all other
	 * coefficients 0 give 100 in all 64 outputs.
	 */
	public void IDCT(float[][] F, float[][] table, float[][] out) {
		float[][] rows = new float[8][8]; // rows[u][y]: the sums over v
		for (int u = 0; u < 8; u++)
			for (int y = 0; y < 8; y++) {
				float s = 0;
				for (int v = 0; v < 8; v++) s += F[u][v] * table[u][v] * cosine[y][v];
				rows[u][y] = s;
			}
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++) {
				float s = 0;
				for (int u = 0; u < 8; u++) s += rows[u][y] * cosine[x][u];
				out[x][y] = s;
			}
	}
}
