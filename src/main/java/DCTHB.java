/*
 * Decompresses files whose pixel data is stored as quantized 8x8 transform blocks, and also holds
 * the encoding-side helpers that produce that bit stream. Loading reads a fixed header
 * (dimensions, depth, byte order, quantization table), then either one primary header block or
 * five segments laid out with 512K gaps, keeps the remaining bytes in arrayByteToDecode and
 * indexes frame segments by a four-byte marker. Each segment is bit-decoded into 64 zigzag-ordered
 * coefficients per block, dequantized, inverse-transformed into imgbuf, then clamped and appended
 * to a .vmr file after the primary header. Nearly all state lives in shared instance fields, so
 * the calls must run in the order load, write header, decode and append each frame, then close;
 * the file counters are static and shared by all instances.
 */
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.swing.JLabel;

public final class DCTHB {
	
	// custom params
	boolean verbose = false;
	/**
	 * When true, most progress printing is suppressed; verbose separately gates the pixel
	 * min/max/average printout in showStats(short[]).
	 */
	boolean superSilent = true;
	RTprogressBar pbar = null;
	// -----------------------------------------------------------------------------------------------------
	int N = 8;
	int NN = N*N;
	int Quality = 25;
	/**
	 * When true, every block in the stream starts with a 4-bit factor read into sigmaCoef; set by
	 * init(1000) and replaced by the header version on load.
	 */
	boolean qualityAuto = false;
	/**
	 * WW is also the row stride of imgbuf and of every block copy, so a block at offset o takes
	 * rows o, o+WW, and so on.
	 */
	int WW = 512;
	int HH = 512;
	int frameDepth = 16;
	int BitsStored = 16;
	int frameSize = 0;
	/**
	 * Upper clamp for output pixels; the header derives it from BitsStored, and the raw readers
	 * use whatever value is current when they run.
	 */
	short maxValue=32767;
	short PixelPaddingValue=0;
	short RescaleIntercept=0;

	int NumberOfFrames=0;
	String PhotometricInterpretation;
	int PixelRepresentation;
	int SamplesPerPixel=1;
	int primaryHeaderSize;
	byte[] primaryHeader;
	String loadedFileName="";
	
	/**
	 * Entry i holds the two indices of the i-th coefficient in scan order, walking anti-diagonals
	 * alternately, so entry 0 is the DC term and entry 63 is (7,7).
	 */
	int [][] 	zigZag = new int[NN][2];
	/**
	 * Per-coefficient divisor built by init and overwritten by the table stored in a compressed
	 * file's header.
	 */
	int [][] 	quantum = new int[N][N];
	
	DCT myDCT= new  DCT();
	/**
	 * All-ones table handed to the DCT object, first for scaling in init and then to every IDCT
	 * call.
	 */
	float [][] 	quant= new float [N][N];
	
	/**
	 * Byte offsets of each marker found in arrayByteToDecode; segment k runs from gapMarker[k]+4
	 * to gapMarker[k+1], and unused slots stay 0.
	 */
	int [] gapMarker;
	int nextGap;
	
	int overflow = 0;
	int zeroCounter = 0;
	int zeroSequenceCounter = 0;
	boolean flag_cutPixelData = false;
	/**
	 * Coefficients of the block being decoded, indexed by decodedByteCounter % NN, so it is
	 * refilled in place for every block.
	 */
	int [] outArray= new int[NN];
	/**
	 * DC value of the previous block; DC terms are coded as differences, so this is added back
	 * when a block completes.
	 */
	int previousH0=0;
	/**
	 * stats[c] counts coded values that needed c bits; showStats overwrites slot 0 with the
	 * zero-run count.
	 */
	int stats[]=new int[20];
	
	boolean BigEndian;
	boolean TSBigEndian;
	boolean flag_shrink = false;

	int HeaderVersion = 0;
	int zeroEnd = 0;
    /**
     * Prefix code for each bit-count class c: prefix[c] is written in prefixLength[c] bits before
     * the c value bits, e.g. c=3 gives 5 in 3 bits (101), which decode0toMax reads as 10 then 1.
     */
    int prefixLength []= {6,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,10,10,10};
    int prefix []={0,1,4,5,12,13,28,29,60,61,124,125,252,253,508,509,1020,1021,1022,1023,1023};

    /**
     * Bytes emitted for the current frame; initVariables adds it into totaloutedByteCounter before
     * resetting it.
     */
    int outedByteCounter=0;
    int decodedByteCounter=0;
    int totaloutedByteCounter=0;
    /**
     * Pending output bits are kept left-aligned below bit 24 of bufferPutBuffer, and bufferPutBits
     * counts them (0 to 7 between calls).
     */
    int bufferPutBits;
	int bufferPutBuffer;
	/**
	 * Staging buffer for encoded bytes, written to outFile in whole 1024-byte chunks by
	 * putNextByte.
	 */
	byte []arrayByte= new byte[1024];
	byte arrayByteToDecode[];
	/**
	 * Reader cursor: inByte is the byte being consumed, bitMask its current bit from 128 down to
	 * 1, and currentByte indexes the next byte; currentByte is also the write index of arrayByte.
	 */
	short inByte;
	int bitMask;
	int currentByte;
	
	/**
	 * Multiplier applied to AC divisors only; 1 unless a version 2 stream supplies a per-block
	 * value of 1 to 16.
	 */
	int sigmaCoef=1;
	/**
	 * Output-file positions where the four extra segments are written; MD1offset of 0 marks a file
	 * with a single primary header block.
	 */
	int MD1offset=0;
	int MD2offset=0;
	int NM1offset=0;
	int NM2offset=0;
	
	JLabel messageBar = null;
	// Files
	RandomAccessFile outFile;
	/**
	 * Decoded or loaded frame, row-major with stride WW; must hold at least WW*HH values.
	 */
	short imgbuf[];

public   DCTHB(int quality) {
	
		// clearStats resets the static file counters, so constructing an instance zeroes totals
		// that other instances share.
		clearStats();
		initZigZag();
		init(quality);
	}

private void init(int quality) {
	// 1000 is a mode value: tables use quality 200 and per-block factors are switched on; anything
	// below 1 is raised to 1.
	if (quality == 1000) { quality = 200; qualityAuto = true; }
	if (quality < 1) { quality = 1; }
	
	overflow = 0;
for (int v = 0; v < N; v++) 
	    for (int u = 0; u < N; u++)
	    {	int q = Math.round((1 + u + v)*(100f/quality));
	    	if (q < 1) { q = 1;} // minimum is 1
	    	quantum[u][v] = q;
	    }		
for (int y = 0; y < N; y++) 
		for (int x = 0; x < N; x++) 
		{	
	       quant[y][x]=1.0f;
		}
    	
myDCT.scaleQuantizationTable(quant);  
}

/**
 * Prints a 64-entry strip as eight tab-separated rows of eight, for debugging.
 */
public void showStripInMatrix(int[] s) {
	int indice = 0;
	System.out.println();
	for (int y = 0; y < N; y++) {
		System.out.println();
		for (int x = 0; x < N; x++) {
			System.out.print("\t" + s[indice++]);
		}
	}
	System.out.println();
}

public void showStrip(int[] s) {
	System.out.println();
	for (int indice = 0; indice < NN; indice++) {
		System.out.println(indice + "\t" + s[indice]);
	}
	System.out.println();
}

/**
 * Blocks are indexed [column][row], so printing m[y][x] with x in the outer loop shows one image
 * row per printed line.
 */
public void showMatrix(int[][] m) {
	for (int x=0;x<N;x++) {System.out.println();
	for (int y=0;y<N;y++) 
	{System.out.print ("\t"+m[y][x]);
	}
	}System.out.println();
}

private void initZigZag(){
			    zigZag[0][0]=0;zigZag[0][1]=0;	 
			    zigZag[1][0]=0;zigZag[1][1]=1;	 
			    zigZag[2][0]=1;zigZag[2][1]=0;	 
			    zigZag[3][0]=2;zigZag[3][1]=0;	 
			    zigZag[4][0]=1;zigZag[4][1]=1;	 
			    zigZag[5][0]=0;zigZag[5][1]=2;	 
			    zigZag[6][0]=0;zigZag[6][1]=3;	 
			    zigZag[7][0]=1;zigZag[7][1]=2;	 
			    zigZag[8][0]=2;zigZag[8][1]=1;	 
			    zigZag[9][0]=3;zigZag[9][1]=0;	 
			    zigZag[10][0]=4;zigZag[10][1]=0;	 
			    zigZag[11][0]=3;zigZag[11][1]=1;	 
			    zigZag[12][0]=2;zigZag[12][1]=2;	 
			    zigZag[13][0]=1;zigZag[13][1]=3;	 
			    zigZag[14][0]=0;zigZag[14][1]=4;	 
			    zigZag[15][0]=0;zigZag[15][1]=5;	 
			    zigZag[16][0]=1;zigZag[16][1]=4;	 
			    zigZag[17][0]=2;zigZag[17][1]=3;	 
			    zigZag[18][0]=3;zigZag[18][1]=2;	 
			    zigZag[19][0]=4;zigZag[19][1]=1;	 
			    zigZag[20][0]=5;zigZag[20][1]=0;	 
			    zigZag[21][0]=6;zigZag[21][1]=0;	 
			    zigZag[22][0]=5;zigZag[22][1]=1;	 
			    zigZag[23][0]=4;zigZag[23][1]=2;	 
			    zigZag[24][0]=3;zigZag[24][1]=3;	 
			    zigZag[25][0]=2;zigZag[25][1]=4;	 
			    zigZag[26][0]=1;zigZag[26][1]=5;	 
			    zigZag[27][0]=0;zigZag[27][1]=6;	 
			    zigZag[28][0]=0;zigZag[28][1]=7;	 
			    zigZag[29][0]=1;zigZag[29][1]=6;	 
			    zigZag[30][0]=2;zigZag[30][1]=5;	 
			    zigZag[31][0]=3;zigZag[31][1]=4;	 
			    zigZag[32][0]=4;zigZag[32][1]=3;	 
			    zigZag[33][0]=5;zigZag[33][1]=2;	 
			    zigZag[34][0]=6;zigZag[34][1]=1;	 
			    zigZag[35][0]=7;zigZag[35][1]=0;	 
			    zigZag[36][0]=7;zigZag[36][1]=1;	 
			    zigZag[37][0]=6;zigZag[37][1]=2;	 
			    zigZag[38][0]=5;zigZag[38][1]=3;	 
			    zigZag[39][0]=4;zigZag[39][1]=4;	 
			    zigZag[40][0]=3;zigZag[40][1]=5;	 
			    zigZag[41][0]=2;zigZag[41][1]=6;	 
			    zigZag[42][0]=1;zigZag[42][1]=7;	 
			    zigZag[43][0]=2;zigZag[43][1]=7;	 
			    zigZag[44][0]=3;zigZag[44][1]=6;	 
			    zigZag[45][0]=4;zigZag[45][1]=5;	 
			    zigZag[46][0]=5;zigZag[46][1]=4;	 
			    zigZag[47][0]=6;zigZag[47][1]=3;	 
			    zigZag[48][0]=7;zigZag[48][1]=2;	 
			    zigZag[49][0]=7;zigZag[49][1]=3;	 
			    zigZag[50][0]=6;zigZag[50][1]=4;	 
			    zigZag[51][0]=5;zigZag[51][1]=5;	 
			    zigZag[52][0]=4;zigZag[52][1]=6;	 
			    zigZag[53][0]=3;zigZag[53][1]=7;	 
			    zigZag[54][0]=4;zigZag[54][1]=7;	 
			    zigZag[55][0]=5;zigZag[55][1]=6;	 
			    zigZag[56][0]=6;zigZag[56][1]=5;	 
			    zigZag[57][0]=7;zigZag[57][1]=4;	 
			    zigZag[58][0]=7;zigZag[58][1]=5;	 
			    zigZag[59][0]=6;zigZag[59][1]=6;	 
			    zigZag[60][0]=5;zigZag[60][1]=7;	 
			    zigZag[61][0]=6;zigZag[61][1]=7;	 
			    zigZag[62][0]=7;zigZag[62][1]=6;	 
			    zigZag[63][0]=7;zigZag[63][1]=7;	 
}

/**
 * m is in scan order; the DC term uses quantum[0][0] alone while AC terms also use sigmaCoef, e.g.
 * m[1]=-2, quantum[0][1]=1, sigmaCoef=3 gives image[0][1]=-6.
 */
public float[][] dequantizeImage(int[] m) {
	  float[][] image=new	float[N][N];
	  int n = 1;
      image[0][0] = m[0] * quantum[0][0];
      for (int i = 1; i < NN; i++) 
      {
           int x= zigZag[i][0];
           int y= zigZag[i][1];
           float a = m[n++] * (quantum[x][y] * sigmaCoef);
           image[x][y] = a;
      }
      return image;
	}

/**
 * Divides each coefficient by its divisor and rounds, emitting the results in scan order; no
 * factor is applied, matching sigmaCoef of 1 on decode.
 */
public int[] quantizeBlock(float[][] m) {
	
	int[] s = new int[NN];
	int indice = 0;
	for (int i = 0; i < NN; i++) {
			int x= zigZag[i][0];
		    int y= zigZag[i][1];
		    float a = m[x][y] / quantum[x][y];
			s[indice++] = Math.round(a); 
	}
	return s;
}

/**
 * Same as quantizeBlock, but coef divides the AC terms only, which dequantizeImage undoes when
 * sigmaCoef equals coef.
 */
public int[] quantizeBlock2(float[][] m, int coef) {
	
	int[] s = new int[NN];
	int n=1;
	
	s[0] = Math.round(m[0][0] / quantum[0][0]);
	
	for (int i = 1; i < NN; i++) {
			int x= zigZag[i][0];
		    int y= zigZag[i][1];
		    float a = m[x][y] / (quantum[x][y]*coef);
			s[n++] = Math.round(a); 
	}
	
	return s;
}

String getCurrentDateAndTime(){
	    Date now = new Date();
	    return  now.toString();
}

/**
 * Rounds half away from zero to three decimals by adding ±0.0005 and truncating: 1.23456 becomes
 * 1235.06, then 1235, then 1.235.
 */
static final float cutTo3Digits(float a){
	float e=0.0005f; if (a<0.0f) e=-e;
	return ((int) ((a+e)*1000))/1000f;
}

static final float cutTo2Digits(float a){
	float e=0.005f; if (a<0.0f) e=-e;
	return ((int) ((a+e)*100))/100f;
}

/**
 * Copies an 8x8 area starting at offset o into m[x][y]; o must leave room for o+7*WW+8 values in
 * input.
 */
final int[][] getBlockInMatrix(int o,short[] input) {
	
	int[][] m = new int[N][N]; // NxN array
	int l;
	
	for (int y = 0; y < N; y++) 
	{
	     // Saving the row start lets the next row begin WW values later, whatever o advanced to.
	     l=o;
	     m[0][y] = input[o++];
	     m[1][y] = input[o++];
	     m[2][y] = input[o++];
	     m[3][y] = input[o++];
	     m[4][y] = input[o++];
	     m[5][y] = input[o++];
	     m[6][y] = input[o++];
	     m[7][y] = input[o++];
	     o=l+WW;
	}
	return m;
}

final float[][] getBlockInMatrixFloat(int o,short[] input) {
	
	float[][] m = new float[N][N]; // NxN array
	int l;
	
	for (int y = 0; y < N; y++) 
	{
	     l=o;
	     m[0][y] = input[o++];
	     m[1][y] = input[o++];
	     m[2][y] = input[o++];
	     m[3][y] = input[o++];
	     m[4][y] = input[o++];
	     m[5][y] = input[o++];
	     m[6][y] = input[o++];
	     m[7][y] = input[o++];
	     o=l+WW;
	}
	return m;
}

/**
 * Copies 64 consecutive values from offset o, as a flat run rather than an 8x8 area.
 */
int[] getStrip(int o, short[] input) {
	int[] s = new int[NN];

	for (int i = 0; i < NN; i++) {
		s[i] = input[o + i];
	}
return s;
}

/**
 * Inverse of getBlockInMatrix; the short cast keeps only the low 16 bits of each value.
 */
void putBlockInMatrix(int o,int[][] m, short[] input) {

	int l;
	for (int y = 0; y < N; y++) 
	{ 	l=o;
        for (int x = 0; x < N; x++) 
        input[o++] = (short) m[x][y];
        o=l+WW;
	}	
}

/**
 * Rounds each float before the cast, so 12.5 becomes 13 and -12.5 becomes -12.
 */
void putBlockInMatrix(int o,float[][] m, short[] input) {
	int l;
	for (int y = 0; y < N; y++) 
	{ 	l=o;
        for (int x = 0; x < N; x++) 
        input[o++] = (short) Math.round(m[x][y]);
        o=l+WW;
	}
}

/**
 * With checking on, zeros are counted and values outside ±32765 add to overflow before the 16-bit
 * cast.
 */
void putStrip(int o, int[] s, short[] input, boolean flag_checkOverflow) {
	if (flag_checkOverflow) {
		for (int i = 0; i < NN; i++) {
			int a = s[i];
			if (a == 0) {
				zeroCounter++;

			} else if (a < -32765 || a > 32765) {
				overflow++;
			}

			input[o + i] = (short) a;
		}
	} else

		for (int i = 0; i < NN; i++) {
			input[o + i] = (short) s[i];
		}
}

public void showImageParameters() {
	if (superSilent) return;
	System.out.println("Version/Mode     : "+HeaderVersion);
	System.out.println("Image width : "+ WW);
	System.out.println("Image heigth: "+ HH);
	System.out.println("Image depth : " + frameDepth);
	System.out.println("Bits stored : " + BitsStored);
	System.out.println("Samples per pixel : " + SamplesPerPixel);
	System.out.println("Pixel Padding Value : " + PixelPaddingValue);
	System.out.println("Rescale Intercept : " + RescaleIntercept);
	System.out.println("Max value : " + maxValue); 
	System.out.println("Number of Frames : " + NumberOfFrames);
	String endian="Little Endian";
	if (BigEndian)endian="Big Endian";
	if (frameDepth > 8) System.out.println("Byte ordering: "+endian);
	System.out.println("Primary header size: " + primaryHeaderSize);
}

/**
 * Bits to whole kilobytes: 16384 bits is 2048 bytes, which gives 2.
 */
int convBitToKByte(int a){
	return (((a)/8)/1024);
}

public void showStats() {
	
	System.out.println("\nNumber of zero Values: "    + zeroCounter);
	System.out.println(  "Number of zero Strings: "   + zeroSequenceCounter);
	System.out.println(  "Ratio Pixel/zero Values: "  + cutTo3Digits(100.0f*zeroCounter/(WW*HH*NumberOfFrames)) + "%");
	long outtedbytesLength=0;
	long pixelLength=(WW*HH) / NN;
	// Slot 0 never counts coded values, so it is reused to report zero runs.
	stats[0]=zeroSequenceCounter;
	System.out.println();
	System.out.println("bit\tquant\tlength\tused");
	System.out.println("---------------------------------");	
	for (int i=0;i<stats.length;i++)
	{
		int o=stats[i];
		// x counts value bits and y adds the prefix bits, e.g. 100 values of class 3 give x=300
		// and y=100*(3+3)=600.
		int x=o*i;		
		int y=o*(i+prefixLength[i]);
		System.out.println(""+i+"\t"+convBitToKByte(o)+"k\t "+  convBitToKByte(x)+"k\t "+ convBitToKByte(y)+"k");
		pixelLength+=y;
		outtedbytesLength+=x;
	}
	
	
	System.out.println("\nTotal to encode: "	+convBitToKByte((int)outtedbytesLength+zeroCounter) +"k");					
	System.out.println(  "Total encoded  : "	+pixelLength/8/1024+ "k");	
	if (overflow>0)System.out.println(" *** Number of overflowed Values: " + overflow+" ***");
	// With shrinking, only a quarter of the pixels were loaded, so sizes are divided by 4.
	int shrink=1;
	if (flag_shrink) 
		{shrink=4;
    	 System.out.println("\nMagnification factor:1/"+shrink); 
	    } // as we only processes 4th of the image
	System.out.println(  "Number of Pixels: "+WW*HH/1024+"k");
	System.out.println(  "Primary Frame size: "+frameSize/shrink/1024+"k");
	System.out.println(  "Primary Image File Size: " + frameSize/shrink/1024 + "K");
	System.out.println(    "Encoded File Size: " + totaloutedByteCounter / 1024 + "K");
	// frameSize*NumberOfFrames is an int product computed before the float conversion.
	System.out.print(    "Compression Ratio: " + cutTo2Digits((float) (frameSize*NumberOfFrames/shrink) / (float) totaloutedByteCounter));
	if (flag_shrink)System.out.println(" ("+cutTo2Digits((float) frameSize / (float) totaloutedByteCounter)+")");
	else System.out.println();
	System.out.println(  "Bit per Pixel used: " + cutTo3Digits((float) (totaloutedByteCounter*8) / (WW * HH*NumberOfFrames)));
	System.out.println(  "Saved Bytes: " + totaloutedByteCounter + " (" + (totaloutedByteCounter / 1024) + "k)");
	System.out.println(  "*** End of compression ***\n");
}

void showSavedLength() {
	System.out.println(    "Saved Length: " + totaloutedByteCounter / 1024 + "k");
}

/**
 * First finds the trailing zeros: scanning stops at index 1, so the count is 0 to 63 and fits the
 * 6 bits after the 1-bit flag that readZeroEnd reads back.
 */
final void encodeStrip(int v[], int prevDC) {

		int indexImage = NN-1;
		int prefnb = 0;
		while ((indexImage > 0) && (v[indexImage] == 0)) {
			indexImage--;
			prefnb++;
		}
		if (prefnb > 0) {
			bufferData(1, 1);
			bufferData(prefnb, 6);
			zeroCounter+=prefnb;
			zeroSequenceCounter++;
		}
		else	 bufferData(0, 1);
		prefnb=0;
		// The DC term is coded as its difference from prevDC; a zero difference opens a zero run
		// instead of a value.
		int val = v[0] - prevDC;
		int mag = Math.abs(val);
		if (mag == 0)prefnb++; else encodeAC(mag, val) ;
		
	    // Only up to the last non-zero coefficient; the trailing zeros are already covered by the
	    // flag.
	    for (int i = 1; i < indexImage + 1; i++) 
	       {
		    val = v[i];
	        mag = Math.abs(val);
		    if (mag == 0) 
		          {prefnb++;
		            // A run holds at most 8 zeros (3 bits for run-1), so a ninth zero emits a full
		            // run of 8 and restarts the count at 1.
		            if (prefnb > 8) 
		              { bufferData(7, 5);
	                       prefnb = 1; 
		                   zeroCounter+=8;zeroSequenceCounter++;
		               }
		          }
		    else 
			      { if (prefnb > 0) 
	                   { bufferData(prefnb-1, 5);
	                     zeroCounter+=prefnb; zeroSequenceCounter++;
	                   }	
				    prefnb = 0; 
		            encodeAC(mag, val);
			      }
		       }
		if (prefnb > 0) 
		   {bufferData(prefnb - 1, 5); zeroCounter+=prefnb; zeroSequenceCounter++;}
	
}

final void encodeStrip2(int v[], int prevDC, int qfactor) {
	    
		// Decoder reads these 4 bits plus 1 as sigmaCoef, so qfactor must be 1 to 16.
		bufferData(qfactor-1, 4); //Q Factor

	    int indexImage = NN-1;
		int prefnb = 0;
		while ((indexImage > 0) && (v[indexImage] == 0)) {
			indexImage--;
			prefnb++;
		}
		if (prefnb > 0) {
			bufferData(1, 1);
			bufferData(prefnb, 6);
			zeroCounter+=prefnb;
			zeroSequenceCounter++;
		}
		else	 bufferData(0, 1);
		prefnb=0;
		int val = v[0] - prevDC;
		int mag = Math.abs(val);
		if (mag == 0)prefnb++; else encodeAC(mag, val) ;
		
	    for (int i = 1; i < indexImage + 1; i++) 
	       {
		    val   = v[i];
	        mag = Math.abs(val);
		    if (mag == 0) 
		          {prefnb++;
		            if (prefnb > 8) 
		              { bufferData(7, 5);
	                       prefnb = 1; 
		                   zeroCounter+=8;zeroSequenceCounter++;
		               }
		          }
		    else 
			      { if (prefnb > 0) 
	                   { bufferData(prefnb-1, 5);
	                     zeroCounter+=prefnb; zeroSequenceCounter++;
	                   }	
				    prefnb = 0; 
		            encodeAC(mag, val);
			      }
		       }
		if (prefnb > 0) 
		   {bufferData(prefnb - 1, 5); zeroCounter+=prefnb; zeroSequenceCounter++;}
		
	}
	
/**
 * Writes val in bits bits: off=2^(bits-1); a positive val becomes val-off (top bit 0), a negative
 * one val+off-1 in two's complement (top bit 1); e.g. bits 3, val -5 gives -2, written as 110.
 */
final void encodeData(int val, int bits) {
int off = 1 << (bits - 1); if (val > 0) bufferData(val - off,bits);
else bufferData(val + off - 1,bits);
}

final void encodeAC(int mag, int val) {
// c is the bit length of mag: 5 (101) gives 3, 1 gives 1.
int i = mag, c = 1;
while ((i >>= 1) != 0) c++;
bufferData(prefix[c],prefixLength[c]);
encodeData(val, c);
stats[c]++;

if (c>19) 
	overflow++; // too many bits for the encoding
}

/**
 * Writes all whole bytes still pending, then one last byte with its unused low bits zero; the bit
 * buffer fields are left for initVariables to reset.
 */
void flushBuffer(boolean closing) {
	int o=bufferPutBuffer;
	int b=bufferPutBits;
	while (b>= 8) {
	    int c=(o >> 16) & 0x0FF;
		outedByteCounter++;
		putNextByte((byte)c);
		o=o<< 8;
		b-=8;
	}
	if (b > 0) {
		int c=(o >> 16) & 0x0FF;
		outedByteCounter++;
		putNextByte((byte)c);
	}
	flushBytesAndCloseFile(closing);
}

/**
 * Full chunks go straight to outFile; a write failure is printed and the chunk is dropped.
 */
final void putNextByte(byte b) {
arrayByte[currentByte++]= b;
if (currentByte==arrayByte.length) {currentByte=0;
try {
	outFile.write(arrayByte);
					  } catch ( Exception e ){ System.out.println(e);}
									}

}

/**
 * Writes the partly filled staging buffer; currentByte is not reset here.
 */
void flushBytesAndCloseFile(boolean closing) {
	try {
		     outFile.write(arrayByte,0,currentByte);
		     if (closing) 
		     	   {if (!superSilent)System.out.println("closing file");
		     		outFile.close();
		     	   }
		} catch ( Exception e ){ System.out.println(e);}
}

/**
 * Records where each four-byte marker begins, up to 1024 of them; the array holds one extra zero
 * byte, so a marker in the file's last four bytes starts at length-5 and is still found.
 */
final void lookForGap() {
	gapMarker=null; nextGap=0; int o=0; gapMarker=new int[1024];
	int maxl = arrayByteToDecode.length-4;
	for (int i=0;i<maxl;i++) {
		if (       (arrayByteToDecode[i]  ==33) 
		        && (arrayByteToDecode[i+1]==118) 
		        && (arrayByteToDecode[i+2]==109) 
		        && (arrayByteToDecode[i+3]==107))  
		{ 
	     if (o<gapMarker.length) gapMarker[o++]=i;
		}
	}
}

final short getNextByte() {
// Sign extension does not matter, since getNextBit only tests bits 128 down to 1.
return (short)(arrayByteToDecode[currentByte++]);
}

final int getNextBit() {
		// Bits are read most significant first; a zero mask, as set before each frame, forces the
		// next byte to load.
		bitMask=bitMask>> 1;
		if (bitMask==0) {bitMask=128; inByte=getNextByte();}
		if ((inByte & bitMask)!=0){return 1;} else return 0;
}

void decodeCompressedBuffer(int frameIndex) {
 if (!superSilent) {System.out.print("\nDecoding frame #: "+frameIndex+" "); }
 long lstart = System.currentTimeMillis();
 decodeData(frameIndex);
 long lstop = System.currentTimeMillis();
  if (!superSilent) {System.out.print(" (" + (lstop - lstart) + "ms) \t");}

 // Prints pixel statistics only when both superSilent is off and verbose is on.
 if (!superSilent)showStats(imgbuf);
}

void readZeroEnd() {
	this.zeroEnd=readNbit(6);
}

void decodeData(int frameIndex) {
	
	// initVariables resets currentByte and the bit cursor, so each frame reads from its own marker
	// rather than where the last frame stopped.
	initVariables();
	sigmaCoef=1;

	// A segment needs a following marker; with no later marker its end slot stays 0 and the loop
	// body never runs.
	if (gapMarker==null || frameIndex<0 || frameIndex+1>=gapMarker.length) return;
	// Adding 4 skips the marker bytes themselves.
	currentByte=gapMarker[frameIndex]+4;
	int endgap=gapMarker[frameIndex+1];
	bitMask=0;
	// The DC difference chain restarts at 0 for every segment.
	previousH0=0;
	
	// Once the segment's last byte is loaded, the codes still waiting in it complete the block.
	while (currentByte<endgap || (decodedByteCounter%NN)!=0)
	{
		// At each block boundary the stream carries the optional 4-bit factor, then a 1-bit flag
		// and, if set, the 6-bit trailing-zero count.
		if ((decodedByteCounter%NN)==0) 			
		{
		    if ( qualityAuto )sigmaCoef=readNbit(4)+1;
			
		    int endvalueFlag=readNbit(1);
			   if (endvalueFlag==1) 
			               {
			                readZeroEnd(); 
			               }
		}
		
		decode0toMax();
	}
}

final int readNbit(int n) {
	int a=0;
	// Builds the value most significant bit first: bits 1, 0, 1 give 5.
	for (int i=0;i<n;i++)   a = (a << 1) + getNextBit();
	return a;
}

final int readSignedNumber(int c)  {
  	int a = 0;
    int sign = getNextBit(); 
    if (sign == 1) sign = -sign;
    int off = 1 << (c - 1);
    // the sign bit is shifted along with the magnitude bits
    a = sign;
    for (int i=1;i<c;i++) 
   		{a = (a << 1) + getNextBit();}
   	
   	// Example c=3: bits 001 give a=1 and return 5; bits 110 give a=-1, then -1, then -2, and
   	// return -2-4+1=-5, matching encodeData.
   	if (a>=0)return a + off;
   	else     return a - off+1;
}

final void putDecodedByte(int a) {
// zeroEnd fills the rest of the block as soon as only zeroEnd slots remain, e.g. zeroEnd 60
// triggers after the 4th value and brings the count to 64.
outArray[decodedByteCounter++ % NN]=a;
if ((zeroEnd!=0)  && ((decodedByteCounter%NN==NN-zeroEnd))) {
	for (int i=0;i<zeroEnd;i++) outArray[decodedByteCounter++ % NN]=0;
	zeroEnd=0;
}

	if (decodedByteCounter%NN==0) {
		  	// Adding previousH0 turns the coded DC difference back into an absolute value for this
		  	// and the next block.
		  	outArray[0]+=previousH0;
		    previousH0=outArray[0];
			int limit=(WW/N)*N;
			// With k the block number, l = 8*(k mod WW/8) + (k div WW/8)*8*WW; for WW=512 and k=65
			// that is 8+4096, row 8 and column 8.
			int l=(decodedByteCounter-NN)/N % limit + ((decodedByteCounter-NN)/(limit*N))*N*WW;
			float[][] depacked=new float [N][N];
			myDCT.IDCT(dequantizeImage(outArray), quant, depacked);
			// Blocks that would run past imgbuf are decoded but not stored.
			if (l>=0 && (long)l+(long)(N-1)*WW+N<=imgbuf.length)
				putBlockInMatrix(l,depacked,imgbuf);
	}
	
}

final void decode0toMax() {
	
	// Prefix tree: 00 is a zero run, 01 a 1-bit value, 10 then one bit picks 2 or 3 bits, and each
	// further 11 opens the next group up to 11 11 11 11 xx for 16 to 19 bits.
	switch (readNbit(2)){
		
		case 0:  { decodeZero(); } break;
		case 1:  { putDecodedByte(readSignedNumber(1)); } break;
		case 2: { 
                   if (getNextBit()==0)
                      putDecodedByte(readSignedNumber(2));
                   else
              	      putDecodedByte(readSignedNumber(3));
		        } break;
		case 3:{ 
             switch (readNbit(2)){
		           case 0: putDecodedByte(readSignedNumber( 4)); break;
		           case 1: putDecodedByte(readSignedNumber( 5)); break;
		   case 2: if (getNextBit()==0)
			            putDecodedByte(readSignedNumber(6));
			        else
			            putDecodedByte(readSignedNumber(7));
			   break;
 	
		   case 3: { switch(readNbit(2)) {
			   case 0: putDecodedByte(readSignedNumber(8));break;
			   case 1: putDecodedByte(readSignedNumber(9));break;
			   case 2: if (getNextBit()==0)
				        	putDecodedByte(readSignedNumber(10));
				       else
             	            putDecodedByte(readSignedNumber(11));break;
			   case 3: switch(readNbit(2)) {
					   case 0: putDecodedByte(readSignedNumber(12));break;
					   case 1: putDecodedByte(readSignedNumber(13));break;
					   case 2: if (getNextBit()==0) 
	                         putDecodedByte(readSignedNumber(14));
                           else
		                 putDecodedByte(readSignedNumber(15));break;
					   case 3: switch(readNbit(2)) {
							   case 0: putDecodedByte(readSignedNumber(16));break;
							   case 1: putDecodedByte(readSignedNumber(17));break;
							   case 2: putDecodedByte(readSignedNumber(18));break;
	                           case 3: putDecodedByte(readSignedNumber(19));break;
					       }
			         }
	   	        } 
			   }// end of case 3
		  }
		} 
	}
	}

final void decodeZero(){
	// p from 0 to 7 yields p+1 zeros, since the loop starts at -1.
	int p = readNbit(3);
	for (int i=-1;i<p;i++) putDecodedByte(0);
}

final void bufferData(int b, int prec) {
	int d = b;
	int s=bufferPutBits;
	// Keeps only the low prec bits, so a negative value is stored as its two's complement in prec
	// bits.
	int value = d & ((1 << prec) - 1);
	s += prec;
	// Places the new bits right after those pending in the 24-bit window, then emits bits 16 to 23
	// as bytes; e.g. 5 in 3 bits then 60 in 6 bits emits 10111110 and leaves one 0 bit pending.
	d=value << (24 - s);
	int o=d | bufferPutBuffer;
	// The window holds 24 bits and up to 7 bits may already be pending, so prec beyond 17 would
	// not fit inside it.
	while (s >= 8) {
	    int c=(o >> 16) & 0x0FF;
		outedByteCounter++;
		putNextByte((byte)c);
		// Shifting left moves the emitted byte above bit 23, where the 0xFF mask ignores it from
		// then on.
		o=o<< 8;
		s-=8;
	}
	bufferPutBuffer = o;
	bufferPutBits = s;
}

void prepSequence(short[] photo, int height, int sequence) {

// Frames are taken as WW*height values each; the local frameSize below hides the field.
int nbOfTotalFrame=photo.length/(WW*height);
System.out.println("totalFrame:"+nbOfTotalFrame);
// Throws ArithmeticException when photo holds less than one frame of WW*height values.
int frameSize=photo.length/nbOfTotalFrame;
System.out.println("frameSize:"+frameSize);
int quart=(nbOfTotalFrame)/sequence;
System.out.println("nb of Sequence:"+quart);

int ref=0;
int sub=0;
for (int q=0;q<quart;q++) {
	// Each group of sequence frames keeps its first frame and replaces every later frame with
	// first minus itself, e.g. with 3: f1 becomes f0-f1 and f2 becomes f0-f2; frames past the last
	// full group are left as they are.
	ref=(q*frameSize)*sequence;
	sub=ref+frameSize;
	for (int i=0;i<sequence-1;i++)
	{
		// oref restarts at the reference frame for each later frame, while sub keeps advancing
		// through the group.
		int oref=ref;
		System.out.println("Ref:"+ref+"\tsub:"+sub);
		for (int t=0;t<frameSize;t++) {
		photo[sub]=(short)(photo[oref++]-photo[sub++]);
	}
	}
}
}

/**
 * Finds the value range of each 4x4 quadrant and of the centre 4x4 (indices 2 to 5) and returns
 * the smallest, but only if it is strictly smallest: ranges 10, 4, 4, 9, 6 give 0.
 */
float getGradient2(float[][] m){
		float qLow=1000000;
		float qHigh=-1000000;
		float q2Low=1000000;
		float q2High=-1000000;
		float q3Low=1000000;
		float q3High=-1000000;
		float q4Low=1000000;
		float q4High=-1000000;
		float qmLow=1000000;
		float qmHigh=-1000000;
		
		for (int y=0;y<N/2;y++){
			for (int x=0;x<N/2;x++)
			{
				float s=m[y][x];
				// Any padding value in the block makes the whole result 0.
				if(s==PixelPaddingValue) return 0;
				 if (s<qLow)       qLow=s;
				 if (s>qHigh) qHigh=s;
							
			}
		}
		for (int y=N/2;y<N;y++){
			for (int x=0;x<N/2;x++)
			{
				float s=m[y][x];
				if(s==PixelPaddingValue) return 0;
				if (s<q2Low)       q2Low=s;
				if (s>q2High) q2High=s;
			}
		}
		for (int y=0;y<N/2;y++){
			for (int x=N/2;x<N;x++)
			{
				float s=m[y][x];
				if(s==PixelPaddingValue) return 0;
				if (s<q3Low)       q3Low=s;
				if (s>q3High) q3High=s;
			}
		}
		for (int y=N/2;y<N;y++){
			for (int x=N/2;x<N;x++)
			{	
				float s=m[y][x];
				if(s==PixelPaddingValue) return 0;
				if (s<q4Low)       q4Low=s;
				if (s>q4High) q4High=s;
			}
		}
		for (int y=N/4;y<N-N/4;y++){
			for (int x=N/4;x<N-N/4;x++)
			{
				float s=m[y][x];
				if(s==PixelPaddingValue) return 0;
				if (s<qmLow)       qmLow=s;
				if (s>qmHigh) qmHigh=s;
			}
		}
		qLow= qHigh-qLow;
		q2Low=q2High-q2Low;
		q3Low=q3High-q3Low;
		q4Low=q4High-q4Low;
		qmLow=qmHigh-qmLow;
		if ((qLow<q2Low)&&(qLow<q3Low)&&(qLow<q4Low)&&(qLow<qmLow))return qLow;
		else if ((q2Low<qLow)&&(q2Low<q3Low)&&(q2Low<q4Low)&&(q2Low<qmLow))return q2Low;
		else if ((q3Low<qLow)&&(q3Low<q2Low)&&(q3Low<q4Low)&&(q3Low<qmLow))return q3Low;
		else if ((q4Low<qLow)&&(q4Low<q2Low)&&(q4Low<q3Low)&&(q4Low<qmLow))return q4Low;
		else if ((qmLow<qLow)&&(qmLow<q2Low)&&(qmLow<q3Low)&&(qmLow<q4Low))return qmLow;
		
		else return 0;
}

/**
 * Range of the whole block, or 0 if any pixel equals the padding value.
 */
float getGradient(float[][] m){
		float qLow=1000000;
		float qHigh=-1000000;

		for (int y=0;y<N;y++){
			for (int x=0;x<N;x++)
			{
				float s=m[y][x];
				if(s==PixelPaddingValue) return 0;
				 if (s<qLow)       qLow=s;
				 if (s>qHigh) qHigh=s;
							
			}
		}
		
		return qHigh-qLow;
	}

/**
 * Sums |coefficient| times divisor over indices 1 to 7 on both axes (49 terms) but divides by 64.
 */
float getStripPower(float[][] m){
	float r=0;
	for (int y=1;y<N;y++){
		for (int x=1;x<N;x++)
		{
		   r+= Math.abs(m[y][x])* quantum[y][x];
		}
	}
	return r/NN; 
}

/**
 * Population standard deviation: the mean first, then the root of the mean squared deviation.
 */
float getStripSD(float[][] m) {
float sd=0;
float e=0;
float m1=0;

for (int y=0;y<N;y++){
	for (int x=0;x<N;x++)
	{
	   e+= m[y][x];
	}
}
m1=e/NN;
e=0;
sd=0;

for (int y=0;y<N;y++){
	for (int x=0;x<N;x++)
	{
	   e =m[y][x]- m1;	   
	   sd+=e*e;
	}
}
sd=(float)Math.sqrt(sd/NN); // SD

return sd;
}


/**
 * Visits only whole blocks; each block's score is its getGradient2 result divided by 4 and
 * truncated, e.g. 37 gives 9.
 */
public int ComputeGain(short[] photo) {
	int max = HH/N*N;
	int x1 = WW/N*N;
	int c0=0;
	int s0=0;
	for (int l=0;l<max;l+=N)
	{
		for (int c=0;c<x1;c+=N)
		{
			int b=(int)(getGradient2(getBlockInMatrixFloat(c+l*WW,photo))/4);
			// Caps scores at 16 to match the 4-bit factor range; a score of 0, from flat or padded
			// blocks, is left out of the average.
			if (b<=1 && b!=0) b=1;
			if (b>15) b=16;
			if (b>0){c0++;s0+=b;}
		}
	}
	// Integer mean of the non-zero scores, or 0 when no block scored.
	if (c0>0) s0= s0/c0;
	return s0;
}

byte[] getPrimary_header() {
	return primaryHeader;
}

/**
 * Writes the optional header, then HH rows of WW 16-bit values in the current byte order,
 * unclamped.
 */
void saveBuffer(String fileName, short[] img, boolean addHeader) {
	if (!superSilent)System.out.print("\nSaving image buffer");
    if (fileName!="") {
    	try{
    		File toSave=new File(fileName);
    		if (toSave.exists()){
    			toSave.delete();
    			if (!superSilent)System.out.println("\nDeleting file: "+fileName);
    		}
    		RandomAccessFile   addHeaderFile = new RandomAccessFile(toSave,"rw");
    		addHeaderFile.seek(0);
    		if (addHeader)
    		     {addHeaderFile.write(primaryHeader);
    		     }
    		int i=0;
    		byte[] tab16bit = new byte[WW+WW];
    		for (int y = 0; y < HH; y++) {
    			int s=0;
    			 for (int x = 0; x < WW; x++) 
    		      {
    		    	      short v=img[i];
    		    	        byte lsb=(byte) (v & 0x0FF) ;
    		    	        byte msb=(byte) ((v>>8) & 0x0FF);
    		    	        if (BigEndian){tab16bit[s++]=msb; tab16bit[s++]=lsb;}
    		    	        else {tab16bit[s++]=lsb; tab16bit[s++]=msb;}
    		    	        i++;
    		    	       }
    			 addHeaderFile.write(tab16bit);
    		}
    		addHeaderFile.close();
    	} catch ( Exception except ){ System.out.println(except);}
    }	
	if (!superSilent)System.out.print("\nSaving end");
}

/**
 * Returns the file open and positioned just after the primary header, or null if creation failed;
 * the caller must close it with closeDecompressedFile.
 */
RandomAccessFile writeDecompressedHeader(String fileName) {
	if (!superSilent)System.out.print("\nSaving primary header: "+primaryHeader.length+" bytes");
    RandomAccessFile   outFile=null;
	if (fileName!="") {
    	try{
    		File decompressedFile=new File(fileName);
    		if (decompressedFile.exists()){
    			decompressedFile.delete();
    			if (!superSilent)System.out.println("\nDeleting file: "+fileName);
    		}
    		outFile = new RandomAccessFile(decompressedFile,"rw");
    		outFile.seek(0);
    		
    		outFile.write(primaryHeader);
    		
    	} catch ( Exception except ){ System.out.println(except); try {if (outFile!=null) outFile.close();} catch (Exception e){System.out.println(e);} outFile=null;}
    	
    }
	return outFile;
}

/**
 * Writes any extra segments first, since addGSIdata seeks within this still-open file; a null file
 * ends in a caught exception that is printed.
 */
void closeDecompressedFile(RandomAccessFile file) {
	addGSIdata(file);
	try {file.close();} catch (Exception except ){System.out.println(except);}
}

/**
 * Appends at the current file pointer; 16-bit data is clamped to [PixelPaddingValue, maxValue] and
 * 8-bit data to 0 to 255, e.g. BitsStored 12 caps values at 4095.
 */
void addDecompressedImage(RandomAccessFile decompressedFile) {
	try{ 
		int i=0;
		
		if (frameDepth>8){
    		String endian="LE";
    		if (BigEndian)endian="BE";
    		if (!superSilent)System.out.print("Saving16, "+endian+"  at offset: "+decompressedFile.getFilePointer());
    		byte[] tab16bit = new byte[WW+WW];
    		for (int y = 0; y < HH; y++) {
    			int s=0;
    			 for (int x = 0; x < WW; x++) 
    		      { 	  
    		    	      short v=imgbuf[i];
    		    	      if (v<PixelPaddingValue)v=PixelPaddingValue; else
    		    	      if (v>maxValue)v=maxValue;
    		    	        byte lsb=(byte) (v & 0x0FF) ;
    		    	        byte msb=(byte) ((v>>8) & 0x0FF);
    		    	        if (BigEndian){tab16bit[s++]=msb; tab16bit[s++]=lsb;}
    		    	        else         {tab16bit[s++]=lsb; tab16bit[s++]=msb;}
    		    	        i++;
    		    	       }
    		 decompressedFile.write(tab16bit);    			 
    		}		
		} else {
    			if (!superSilent)System.out.print("Saving 8");
    			byte[] tab8bit = new byte[WW];
    			for (int y = 0; y < HH; y++) {
    				int s=0;
    				 for (int x = 0; x < WW; x++) 
    			      { 	  short v=imgbuf[i];
    			    	      if (v<0)v=0; else
    			    	      if (v>255)v=255;
    			    	        tab8bit[s++]=(byte) v;
    			    	        i++;
    			    	       }
    			 decompressedFile.write(tab8bit);    			 
    			}
		}
	    			
	} catch (Exception e){System.out.println(e);}
	if (!superSilent)System.out.print(" end");
}

/**
 * One-shot version that writes header and image together; its 16-bit lower clamp is 0 rather than
 * the padding value.
 */
void saveDecompressedImage(String decompressedFileName) {
	System.out.print("\nSaving primary header and image buffer");
    if (decompressedFileName!="") {
    	try{
    		File decompressedFile=new File(decompressedFileName);
    		if (decompressedFile.exists()){
    			decompressedFile.delete();
    			if (!superSilent)System.out.println("\nDeleting file: "+decompressedFileName);
    		}
    		RandomAccessFile   outFile = new RandomAccessFile(decompressedFile,"rw");
    		outFile.seek(0);
    		
    		outFile.write(primaryHeader);
    		int i=0;
    		if (frameDepth>8){
        		String endian="Little Endian";
        		if (BigEndian)endian="Big Endian";
        		System.out.print("\nSaving data 16 bit, byte ordering: "+endian);
        		byte[] tab16bit = new byte[WW+WW];
        		for (int y = 0; y < HH; y++) {
        			int s=0;
        			 for (int x = 0; x < WW; x++) 
        		      { 	  short v=imgbuf[i];
        		    	      if (v<0)v=0; else
        		    	      if (v>maxValue)v=maxValue;
        		    	        byte lsb=(byte) (v & 0x0FF) ;
        		    	        byte msb=(byte) ((v>>8) & 0x0FF);
        		    	        if (BigEndian){tab16bit[s++]=msb; tab16bit[s++]=lsb;}
        		    	        else         {tab16bit[s++]=lsb; tab16bit[s++]=msb;}
        		    	        i++;
        		    	       }
        		 outFile.write(tab16bit);    			 
        		}
    		} else {
        			if (!superSilent)System.out.print("\nSaving data 8 bit");
        			byte[] tab8bit = new byte[WW];
        			for (int y = 0; y < HH; y++) {
        				int s=0;
        				 for (int x = 0; x < WW; x++) 
        			      { 	  short v=imgbuf[i];
        			    	      if (v<0)v=0; else
        			    	      if (v>255)v=255;
        			    	        tab8bit[s++]=(byte) v;
        			    	        i++;
        			    	       }
        			 outFile.write(tab8bit);    			 
        			}
    		}
    		outFile.close();
    	} catch ( Exception except ){ System.out.println(except);}
    }	
	if (!superSilent)System.out.print("\nSaving end");
}

/**
 * Field order must match writeCompressedHeader. The fixed part is 168 bytes: magic, version,
 * sizes, six shorts, byte order, table id, count, 64 table entries, and the 4-byte tag. An
 * exception, or a tag other than hdr: and hGSI, goes to the caller, leaving the fields read so far.
 */
public void readCompressedHeader(RandomAccessFile fileToParse) throws IOException {
	
    if (fileToParse==null){System.out.println("\nCould not read compressed header");return;}
	if (!superSilent)System.out.println("*** Parsing compressed header ***");
	
		byte magicNumber[] = new byte[4];
		
		fileToParse.read(magicNumber);
								
		// The version read here also sets qualityAuto, whatever the constructor chose.
		HeaderVersion= fileToParse.readShort();
		// Version 2 files carry a 4-bit factor per block, version 1 files do not.
		qualityAuto=(HeaderVersion==2);
		int w=fileToParse.readInt();
		int h=fileToParse.readInt();
		// The product check stops an int overflow in the WW*HH buffer allocations.
		if (w<=0 || h<=0 || (long)w*h>Integer.MAX_VALUE)
			throw new IOException("Invalid image dimensions: "+w+"x"+h);
		WW=w;
		HH=h;
		frameDepth=fileToParse.readShort();
		BitsStored =fileToParse.readShort();
		// BitsStored 12 gives 4095; BitsStored 16 gives 65535, which turns negative as a short and
		// becomes 32767.
		maxValue = (short)((1<<BitsStored)-1); if (maxValue<0)maxValue=32767;
		PixelPaddingValue= fileToParse.readShort();
		RescaleIntercept = fileToParse.readShort();
		SamplesPerPixel=    fileToParse.readShort();
		NumberOfFrames=     fileToParse.readShort();
		
		byte tb[]=new byte[4];
		fileToParse.read(tb);
		String bh=new String(tb);
		if (bh.startsWith("BE")) BigEndian=true; else BigEndian=false;
		fileToParse.skipBytes(4); // quantization table identifier
		fileToParse.readShort(); // number of table entries
		// Read in the same [y][x] order that writeCompressedHeader writes.
		for (int y = 0; y < N; y++) 
		    for (int x = 0; x < N; x++)
		    	{ quantum[y][x]=fileToParse.readShort();
 	}	
		byte b[]=new byte[4];
		fileToParse.read(b);
		String s=new String(b);
		if (!superSilent) System.out.println("hdr = " + s);
		if (s.equals("hdr:")) {
		MD1offset=0; // not a hGSI file
		int headerSize=fileToParse.readInt();
		// The size must fit in what remains of the file before the array is allocated.
		if (headerSize<0 || headerSize>fileToParse.length()-fileToParse.getFilePointer())
			throw new IOException("Invalid primary header size: "+headerSize);
		primaryHeaderSize=headerSize;
		primaryHeader = new byte[primaryHeaderSize];
		fileToParse.read(primaryHeader);
		} else if (s.equals("hGSI")) {
			
			
			int md1length=  fileToParse.readInt();
			int md2length=  fileToParse.readInt();
			int nm1length= 	fileToParse.readInt();
			int nm2length= 	fileToParse.readInt();
			int pixelength=	fileToParse.readInt();
			
			if (!superSilent){ 
			System.out.println("segment header 1: "+md1length);
			System.out.println("segment header 2: "+md2length);
			System.out.println("segment header 3: "+nm1length);
			System.out.println("segment header 4: "+nm2length);
			System.out.println("segment header 5: "+pixelength);
			}
	
			// Each offset marks the end of a segment in the rebuilt header, where a 512K gap
			// begins: md1 1000 and md2 200 give MD1offset 1000 and MD2offset
			// 1000+524288+200=525488.
			MD1offset=md1length;
			MD2offset=MD1offset+524288+md2length;
			NM1offset=MD2offset+524288+nm1length;
			NM2offset=NM1offset+524288+nm2length;
			
			// here the offsets are not at 512k boundaries
			if (!superSilent){ 
			System.out.println("MD1offset: "+MD1offset);
			System.out.println("MD2offset: "+MD2offset);
			System.out.println("NM1offset: "+NM1offset);
			System.out.println("NM2offset: "+NM2offset);
			}
			// now we get the DICOM header
			int primaryLength=	fileToParse.readInt();
			long remaining = fileToParse.length()-fileToParse.getFilePointer();
			long segmentsLength = (long)md1length+md2length+nm1length+nm2length+pixelength;
			if (md1length<0 || md2length<0 || nm1length<0 || nm2length<0 || pixelength<0 || primaryLength<0
					|| segmentsLength>primaryLength || primaryLength>remaining
					|| (long)primaryLength+(512*1024)*4L>Integer.MAX_VALUE)
				throw new IOException("Invalid segment header lengths");
			// The stored length leaves out the four 512K gaps, which are added back here and stay
			// zero until addGSIdata fills them in the output file.
			primaryHeaderSize = primaryLength + (512*1024) * 4;
		
			primaryHeader = new byte[primaryHeaderSize];
			if (!superSilent)	System.out.println("primaryHeaderSize: "+primaryHeaderSize);
			// Each segment is read in after the previous one plus a 512K gap, matching the offsets
			// computed above.
			fileToParse.read(primaryHeader,0,md1length);
			fileToParse.read(primaryHeader,md1length+(512*1024),md2length);
			fileToParse.read(primaryHeader,md1length+(512*1024)+md2length+(512*1024),nm1length);
			fileToParse.read(primaryHeader,md1length+(512*1024)+md2length+(512*1024)+nm1length+(512*1024),nm2length);
			fileToParse.read(primaryHeader,md1length+(512*1024)+md2length+(512*1024)+nm1length+(512*1024)+nm2length+(512*1024),pixelength);
			
		} else {
			throw new IOException("**** the hdr is wrong: "+s);
		}
		
}

/**
 * Writes the fields in the order readCompressedHeader expects; with hGSI, the offsets from the
 * image parameters are positions in primaryHeader, and each length subtracts the 512K gap before
 * it.
 */
public void writeCompressedHeader(dicomFile ti) {
    if (outFile==null){System.out.println("\nCould not write compressed file header");return;}
	if (!superSilent)System.out.println("\nWriting compressed file header");
	
try {

	outFile.writeBytes("!vmk");
	// Version 2 tells the reader that every block carries a 4-bit factor.
	if (!qualityAuto)outFile.writeShort(1);	else  outFile.writeShort(2);
	outFile.writeInt(WW);
	outFile.writeInt(HH);
	outFile.writeShort(frameDepth);
	outFile.writeShort(BitsStored);
	outFile.writeShort(PixelPaddingValue);
	outFile.writeShort(RescaleIntercept);
	outFile.writeShort(SamplesPerPixel);
	outFile.writeShort(NumberOfFrames);
	if (BigEndian)outFile.writeBytes("BE  "); else outFile.writeBytes("LE  ");
	outFile.writeBytes("qtm:"); // identifier for the Quantization table
	outFile.writeShort(NN);
	// writing the Quant table	
	for (int y = 0; y < N; y++) 
	   for (int x=0;x<N;x++)
			{ 
	   outFile.writeShort(quantum[y][x]);
			}	
	dicomFile.DicomDisplayStructure dr=ti.getImageParameters();
	if 	(dr.MD1supportdata==0) 
		{ outFile.writeBytes("hdr:");
		  outFile.writeInt(primaryHeaderSize);
          outFile.write(this.primaryHeader);
		} else {
        // writing the Primary Header
			
          outFile.writeBytes("hGSI");

          int md1length= (dr.MD1supportdata);
		  int md2length= (dr.MD2supportdata-dr.MD1supportdata-(512*1024));
		  int nm1length= (dr.NM1data-dr.MD2supportdata-(512*1024));
		  int nm2length= (dr.NM2data-dr.NM1data-(512*1024));
		  int pixelength= (dr.PixelDataOffset-dr.NM2data-(512*1024));
		  
		  if (!superSilent)System.out.println("GSI header");
		  outFile.writeInt(md1length);
		  outFile.writeInt(md2length);
		  outFile.writeInt(nm1length);
		  outFile.writeInt(nm2length);
		  outFile.writeInt(pixelength);
		  // The four gaps are left out here and added back by readCompressedHeader.
		  outFile.writeInt(primaryHeaderSize-(512*1024)*4); // the remaining dicom header is not aligned to the boundary, just store the length
	      
	      if (!superSilent)System.out.println("offset: "+ 0 + " length: "+md1length);
		  outFile.write(this.primaryHeader,0,md1length);

		  if (!superSilent)System.out.println("offset: "+ (dr.MD1supportdata+(512*1024)) + " length: "+md2length);
		  outFile.write(this.primaryHeader,dr.MD1supportdata+(512*1024),md2length);

		  if (!superSilent)System.out.println("offset: "+ (dr.MD2supportdata+(512*1024)) + " length: "+nm1length);
		  outFile.write(this.primaryHeader,dr.MD2supportdata+(512*1024),nm1length);

		  if (!superSilent)System.out.println("offset: "+ (dr.NM1data+(512*1024))+ " length: "+nm2length);
		  outFile.write(this.primaryHeader,dr.NM1data+(512*1024),nm2length);

		  if (!superSilent)System.out.println("offset: "+ (dr.NM2data+(512*1024))+ " length: "+pixelength);
		  outFile.write(this.primaryHeader,dr.NM2data+(512*1024),pixelength);

	}
	
	} catch ( Exception e ){ System.out.println(e);}
}
			
/**
 * Deletes any existing file and returns a fresh read-write handle, or null on failure; it does not
 * set the outFile field.
 */
public RandomAccessFile createOutFile(String outputFileName) {
    	// first we check if the outFile already exits
		File outputFile=new File(outputFileName);
		if (outputFile.exists()) 
		                        {
			                     outputFile.delete();
			                     if (!superSilent)System.out.println("\nDeleting file: "+outputFileName);
		                        }
		RandomAccessFile o=null;
		System.out.println("Creating file: "+outputFileName);
		
		try {
    	       o=new RandomAccessFile(outputFile,"rw");
		} catch ( Exception e ){System.out.println(e);}
		return o;
}

public int getRescaleIntercept() {
	return RescaleIntercept;
}

public int getPixelRepresentation() {
	return PixelRepresentation;
}

public int getNumberOfFrames() {
	return NumberOfFrames;
}

public int getHH() {
	return HH;
}

public int getWW() {
	return WW;
}

/**
 * Stores the caller's array itself, so decoded frames land in it if its length equals WW*HH.
 */
public void setImageBuffer(short[] buffer) {
	imgbuf=buffer;
}

/**
 * Returns -1 when the first four bytes are not the magic, or when loading fails; the exception is
 * then printed.
 */
public int loadThisCompressedFile(String filename, boolean showLoadedCompressedFile) {
		File fileToLoad = new File(filename);
		System.out.println("\nLoading compressed file: "+filename+" Size: "+fileToLoad.length()/1024+"k");
		if (!fileToLoad.exists()){System.out.println("\nCould not find the compressed file: "+filename);}
    	try (RandomAccessFile fileToParse = new RandomAccessFile(fileToLoad, "r")) {
        	// test of first bytes
    		byte b[]=new byte[4];
    		fileToParse.read(b);
    		String s=new String(b);
    		if (!superSilent)System.out.println(s);
    		if (!s.equals ("!vmk")) 
    		{
    		return -1;
    		}
    			else
    			{
    			 loadedFileName=filename; 
    			 // Rewinds so readCompressedHeader reads the magic again as part of its fixed
    			 // layout.
    			 fileToParse.seek(0);
    			 readCompressedHeader(fileToParse);
    			 showImageParameters();
    			 // One byte larger than the rest of the file, so the array ends with one zero
    			 // byte.
    			 long encodedLength = fileToParse.length()-fileToParse.getFilePointer()+1;
    			 if (!superSilent)System.out.println("\nEncoded bytes length: "+encodedLength+" ("+encodedLength/1024+"k)");
    			 arrayByteToDecode=null;
    			 arrayByteToDecode= new byte[(int)encodedLength];
    			 currentByte=(int)encodedLength;
    			 fileToParse.read(arrayByteToDecode);
    			 // Must run after the payload is read, since decoding starts from these marker
    			 // offsets.
    			 lookForGap();			 
    			 if (showLoadedCompressedFile) {
    				 // check if big allocation is needed and proceed only if it is necessary
    				 if (imgbuf==null || imgbuf.length!=WW*HH) {
    					 imgbuf=null;
    					 imgbuf = new  short[WW*HH];
    				 }			
    		      }
    		}
    	} catch (Exception e){System.out.println(e); return -1;}
		return NumberOfFrames;
}

/**
 * Stores the low 16 bits of HH and WW at the given header offsets in the header's byte order, e.g.
 * HH=300 (0x012C) as 2C 01 little-endian.
 */
void adaptPrimaryHeader(int HHoffset, int WWoffset) {
	if (!TSBigEndian)
	 {primaryHeader[HHoffset]=(byte)(HH & 0x0FF);      primaryHeader[HHoffset+1]=(byte)((HH & 0x0FF00)>>8);
	  primaryHeader[WWoffset]=(byte)(WW & 0x0FF);      primaryHeader[WWoffset+1]=(byte)((WW & 0x0FF00)>>8);
	 } else
		{primaryHeader[HHoffset+1]=(byte)(HH & 0x0FF);      primaryHeader[HHoffset]=(byte)((HH & 0x0FF00)>>8);
		 primaryHeader[WWoffset+1]=(byte)(WW & 0x0FF);      primaryHeader[WWoffset]=(byte)((WW & 0x0FF00)>>8);
		}
	}

/**
 * Must run before each frame is encoded or decoded, because currentByte and the bit fields are
 * shared between both paths.
 */
public void initVariables() {
	zeroEnd=0;
	totaloutedByteCounter=totaloutedByteCounter + outedByteCounter;
	outedByteCounter=0;
	decodedByteCounter=0;
	bufferPutBits=0;
	bufferPutBuffer=0;
	inByte=0;
	bitMask=0;
	currentByte=0;
}

public void setMessageBar(JLabel progMessageBar) {
	messageBar=progMessageBar;
	
}       

	/**
	 * Resets counters that are static, so every instance sees the same totals.
	 */
	void clearStats() {
		numberOfFoundFiles=0;
		numberOfProcessedFiles=0;
		numberOfUnusableFiles=0;
		numberOfFolders=0;
		numberOfCompressedFiles=0;
		numberOfFailureWhileCompressing=0;
	}

	 static int numberOfFoundFiles=0; // file found
	 static int numberOfProcessedFiles=0; // file processed
	 static int numberOfUnusableFiles=0; // file which endswith may not be worth processed anymore
	 static int numberOfFolders=0; // folders 
	 static int numberOfCompressedFiles=0;
	 static int numberOfFailureWhileCompressing=0;


/**
 * Depth-first walk: folders recurse, and files are decoded only if the name contains .vmk but not
 * .vmr, so outputs from earlier runs are skipped.
 */
public void loadAndDecompressThisDirectoryRecursively(String folderToLoad, boolean deleteOriginal) {
	File folderTest = new File(folderToLoad);
    RandomAccessFile output=null;
    if (!folderTest.isDirectory())return;
	String[] files = folderTest.list();
	for (int i = 0; i < files.length; i++) {
		String ft = folderToLoad+"/"+files[i];
		folderTest=new File(ft);
		if (folderTest.isDirectory()) 
		                  { numberOfFolders++;
		                    loadAndDecompressThisDirectoryRecursively(ft,deleteOriginal);
		                  }
		 else 
		      { numberOfFoundFiles++;
			    if (ft.contains(".vmk") && !ft.contains(".vmr"))
			    {
			    numberOfProcessedFiles++;
			    
		        if (messageBar==null)
		          	System.out.println("to be decompressed: "+ft);
		        if (messageBar!=null)
		            messageBar.setText("  #"+numberOfFoundFiles+" Decompressing :"+ft);
		        
		        int frameCount=loadThisCompressedFile(ft,true);
		        if (frameCount<0) continue; // not loaded: no output, the original stays
		        output=writeDecompressedHeader(ft+".vmr");
		        // Files with extra segments decode only segment 0 as the image; segments 1 to 4
		        // are written by closeDecompressedFile.
		        if (MD1offset!=0){
		        	decodeCompressedBuffer(0);
		   		 	addDecompressedImage(output);
		        } else {
		        		// Otherwise each frame's segment is decoded and appended in turn after the
		        		// header.
		        		for (int f = 0; f < frameCount; f++) {
		        		decodeCompressedBuffer(f);
		        		addDecompressedImage(output);
		 		 	 }     
		        	   }
		        closeDecompressedFile(output);
		        if (deleteOriginal) {
		        	File outputPath=new File(ft+".vmr");
		        	// The original is deleted once its output file exists and its header was written.
		        	if (outputPath.exists() && output!=null) {File originalPath=new File(ft);originalPath.delete();}
		        }
			    } else   
				  numberOfUnusableFiles++;
	   }
		  
	}
}

/**
 * Flat variant: only names ending in .vmk, no counters and no deletion.
 */
public void loadAndDecompressThisDirectory(String folderToLoad) {
	File folderTest = new File(folderToLoad);
   	if (!folderTest.isDirectory())return;
   	String[] files = folderTest.list();
   	for (int i = 0; i < files.length; i++) {
		    RandomAccessFile output;
   		    String ft = folderToLoad+"/"+files[i];
   			
	        if (ft.endsWith(".vmk"))
           		{ 
        		 
	    		 int frameCount=loadThisCompressedFile(ft,true);
	    		 if (frameCount<0) continue;
    		     output=writeDecompressedHeader(ft+".vmr");
	    		 if (MD1offset!=0){
	    		 	decodeCompressedBuffer(0);
		   		 	addDecompressedImage(output);
	    		 }
	    		 else { for (int f = 0; f < frameCount; f++) {
     		 		 decodeCompressedBuffer(f);
     		 		 addDecompressedImage(output);
     		 	 }  
		    	}
		    	 closeDecompressedFile(output);
           		} 
	   }
}

public void setProgressBar(RTprogressBar progressB) {
	pbar=progressB;
}

/**
 * Loads one raw frame into imgbuf: with shrink, WW and HH are halved and 2x2 blocks averaged;
 * returns the unshrunk frame size in bytes.
 */
public int loadThisFile(String filename, int x, int y, int frameDepth, int headerLength, boolean bigendian, int frameNum, boolean shrink) {
		System.out.println("\nLoading: "+filename+" Frame#: "+frameNum);
		int offset;
		// initializing the classes variables
		WW=x;
		HH=y;
		flag_shrink=shrink;
		if (flag_shrink) {
			WW=WW/2;
		    HH=HH/2;
		}
		BigEndian=bigendian;
		// reading the primary header
		primaryHeader=null;
		primaryHeaderSize=headerLength;
		primaryHeader=new byte[primaryHeaderSize];
		
		
		if (imgbuf==null || imgbuf.length!=WW*HH) {
			 imgbuf=null;
			 imgbuf = new  short[WW*HH];
		}			
		
		File f=new File(filename);

		frameSize=x*y*frameDepth/8;
		this.frameDepth=frameDepth;
	    // With no header length given for frame 0, the file is taken to hold one frame after the
	    // header, e.g. 525312 bytes for 512x512x16 leaves a 1024-byte header.
	    if ((headerLength==0) && (frameNum==0)) {
	    	headerLength=(int)f.length()-frameSize;
	    	primaryHeaderSize=headerLength;
	    	primaryHeader=new byte[primaryHeaderSize];
	    }
		offset=headerLength+frameSize*frameNum;
		
       try (RandomAccessFile   file = new RandomAccessFile(f,"r")) {
            // The header is read from the file start before seeking to the frame.
            file.read(primaryHeader);
            file.seek(offset);
          
			if (!flag_shrink){
				// maxValue is not set here, so the readers clamp with whatever value is current.
				if (frameDepth==8 )     		{read8bit(       file,WW,HH);} else 
		        if (bigendian)				{read16bitBEImage(   file,WW,HH);} else
		        							{read16bitLEImage(   file,WW,HH);}
			}
			else {
				// each output pixel is the average of a 2x2 block
				if (frameDepth==8 )     		{read8bit(       file,x,y); } else 
		        if (bigendian)			        {read16bitBEHugeImage(   file,x,y);} else
		        							{read16bitLEHugeImage(   file,x,y);}
			}
         } catch ( Exception e ){System.out.println(e);}
       return frameSize; //returns frameSize
       } // End load

/**
 * Reads y rows of x bytes as unsigned values 0 to 255.
 */
void read8bit(RandomAccessFile   file,int x, int y) {
	System.out.println(""+WW+"x"+HH+"x"+8+"bit");
	byte[] tab8bit = new byte[x];
	int o=0;
	for (int i = 0; i < y; i++) {
		try{
			file.read(tab8bit);
	} catch ( Exception e ){System.out.println(e);}
	
	for (int l = 0; l < x; l++) 
     { 	  int p=tab8bit[l] & 0x0FF;
	        if (!flag_shrink) imgbuf[o++]=(short)p;
	        // shrunk: the 2x2 block is summed into its pixel, then divided by 4; odd last rows and columns are dropped
	        else if ((i/2<HH) && (l/2<WW)) {
	        	o=(i/2)*WW+l/2;
	        	// Each 2x2 sum stays within 4*255, well inside a short.
	        	if ((i%2==0) && (l%2==0)) imgbuf[o]=0;
	        	imgbuf[o]+=p;
	        	if ((i%2==1) && (l%2==1)) imgbuf[o]>>=2;
	        }
	       }

	}
}

/**
 * Reads two rows per pass and averages each 2x2 block of big-endian samples; x and y are trimmed
 * to even only after the row buffers are sized, so reads stay aligned to full rows.
 */
void read16bitBEHugeImage(RandomAccessFile   file,int x, int y) {
	if (!superSilent) System.out.print("read16BEHuge");
	
	byte[] tab16bit1 = new byte[x+x];
	byte[] tab16bit2 = new byte[x+x];
	int s;
	byte top0,top1,top2;
	byte bottom0,bottom1,bottom2;
	y=y-(y%2);
	x=x-(x%2);
	if (!superSilent) System.out.print(" "+x+","+y+" ...");
	int c=0;
	for (int i = 0; i < y; i=i+2) {
		try{
			file.read(tab16bit1);
			file.read(tab16bit2);
	} catch ( Exception e ){System.out.println(e);}
		s=0;
       for (int l = 0; l < x; l=l+2){ 
             top0 = tab16bit1[s];
             bottom0 = tab16bit2[s++];
             top1 = tab16bit1[s];
             bottom1 = tab16bit2[s++];
             top2 = tab16bit1[s];
             bottom2 = tab16bit2[s++];
             
             // average of the 2x2 block, high byte first
             int p1= (short)((top0<<8) | (top1 & 0x0FF)) + (short)((bottom0<<8) | (bottom1 & 0x0FF))
                   + (short)((top2<<8) | (tab16bit1[s] & 0x0FF)) + (short)((bottom2<<8) | (tab16bit2[s++] & 0x0FF));
             // The arithmetic shift rounds toward negative infinity, so a sum of -5 becomes -2.
             p1= p1>>2;
             
    // Clamped to ±maxValue before the cast back to short.
    if (p1<-maxValue)p1=-maxValue; else
	if (p1>maxValue) p1=maxValue;
	imgbuf[c++]=(short)(p1);
		} 
			   
	} // end y
// end 16 bit Image
}

/**
 * Same as the big-endian version, with low byte first in each sample.
 */
void read16bitLEHugeImage(RandomAccessFile   file,int x, int y) {
	if (!superSilent) System.out.print("read16LEHuge");
	
	byte[] tab16bit1 = new byte[x+x];
	byte[] tab16bit2 = new byte[x+x];
	int s;
	byte top0,top1,top2;
	byte bottom0,bottom1,bottom2;
	y=y-(y%2);
	x=x-(x%2);
	if (!superSilent) System.out.print(" "+x+","+y+" ...");
	int c=0;
	for (int i = 0; i < y; i=i+2) {
		try{
			file.read(tab16bit1);
			file.read(tab16bit2);
	} catch ( Exception e ){System.out.println(e);}
		s=0;
       for (int l = 0; l < x; l=l+2){ 
             top0 = tab16bit1[s];
             bottom0 = tab16bit2[s++];
             top1 = tab16bit1[s];
             bottom1 = tab16bit2[s++];
             top2 = tab16bit1[s];
             bottom2 = tab16bit2[s++];
             
             // average of the 2x2 block, low byte first
             int p1= (short)((top1<<8) | (top0 & 0x0FF)) + (short)((bottom1<<8) | (bottom0 & 0x0FF))
                   + (short)((tab16bit1[s]<<8) | (top2 & 0x0FF)) + (short)((tab16bit2[s++]<<8) | (bottom2 & 0x0FF));
             p1= p1>>2;
    if (p1<-maxValue)p1=-maxValue; else
	if (p1>maxValue) p1=maxValue;
	imgbuf[c++]=(short)(p1);
		} 
			   
	} // end y
  if (!superSilent) System.out.println("end");	
// end 16 bit Image
}

void read16bitBEImage(RandomAccessFile   file,int x, int y) {
	if (!superSilent) System.out.print("\nread16bBE");
	byte[] tab16bit = new byte[x+x];
	if (!superSilent) System.out.print(" "+x+","+y+" ...");
	int c=0;
	for (int i = 0; i < y; i++) 
	{
	  try{
		file.read(tab16bit);
	} catch ( Exception e ){System.out.println(e);}
	
   int s=0;
    for (int l = 0; l < x; l++) 
     {  
         // concatenate lsb and msb information
         byte msb= tab16bit[s++];
         byte lsb= tab16bit[s++];
         // The signed msb gives samples from -32768 to 32767 before clamping.
         int p=(msb<<8) | (lsb & 0x0FF);
         if (p<-maxValue)p=-maxValue; else
         	if (p>maxValue) p=maxValue;
        	imgbuf[c++]=(short)(p);
	       }
		   }
   if (!superSilent) System.out.println("end");	
// end 16 bit Image
}

void read16bitLEImage(RandomAccessFile   file,int x, int y) {
		if (!superSilent) System.out.print("read16LE");
		byte[] tab16bit = new byte[x+x];
		if (!superSilent) System.out.print(" "+x+","+y+" ...");
		int c=0;
		for (int i = 0; i < y; i++) 
		{
		  try{
			file.read(tab16bit);
		} catch ( Exception e ){System.out.println(e);}
		
	   int s=0;
        for (int l = 0; l < x; l++) 
         {  
             // concatenate lsb and msb information
             byte lsb= tab16bit[s++];
             byte msb= tab16bit[s++];
             // Low byte first; the masked lsb keeps its sign from spreading into the high byte.
             int p=(msb<<8) | (lsb & 0x0FF);
             if (p<-maxValue)p=-maxValue; else
            	 if (p>maxValue) p=maxValue;
            	 imgbuf[c++]=(short)(p);
           }	
		} 
		if (!superSilent) System.out.println("end");
		showStats(imgbuf);
		// end 16 bit Image
	}

/**
 * An empty array divides by zero in float arithmetic and prints NaN for the average.
 */
void showStats(short[] photo) {
	if (!verbose) return;
	float min=100000000;
	float max=-100000000;
	double mn=0;
	for (int idx=0;idx<photo.length;idx++){
		float v=photo[idx];
		if (v<min) min=v;
		if (v>max) max=v;
		mn+=v;
	}
	mn=mn/photo.length;	
	System.out.println("min: "+min+"  max: "+max+"  avg: "+(float)mn);
}

/**
 * Decodes segments 1 to 4 into imgbuf one at a time, each written at its gap in the output, so
 * every decode must come before its seek and write; all four use the main image's WW and HH.
 */
void addGSIdata(RandomAccessFile   decompressedOutputFile) {
	if (MD1offset==0) return;

	try{
	        decodeCompressedBuffer(1);
			decompressedOutputFile.seek(MD1offset);
			addDecompressedImage(decompressedOutputFile);
			decodeCompressedBuffer(2);
			decompressedOutputFile.seek(MD2offset);
			addDecompressedImage(decompressedOutputFile);
			decodeCompressedBuffer(3);
			decompressedOutputFile.seek(NM1offset);
			addDecompressedImage(decompressedOutputFile);
			decodeCompressedBuffer(4);
			decompressedOutputFile.seek(NM2offset);
			addDecompressedImage(decompressedOutputFile);
	} catch (Exception e) {
		System.out.println(e);
	}
	
}

void showFinalCompressionStatus() {
		String status="End of Recursive Compression, found : "+numberOfFolders+" folders,  "
		                                                     +numberOfFoundFiles+" files,  "
		                           							 +"processed: " +numberOfProcessedFiles+" files,  "
		                           							 +"rejected (vmk,vmr): "+numberOfUnusableFiles+" files,  "
		                           							 +"compressed: " +numberOfCompressedFiles+" files,  "
		                           							 +"compression failures: "+numberOfFailureWhileCompressing;
		if (messageBar!=null)
		                messageBar.setText(status); 
		 else           
			 	        System.out.println(status);
	}

void showFinalDecompressionStatus() {
	String status="End of Recursive Decompression, found : "+numberOfFolders+" folders,  "
	                                                        +numberOfFoundFiles+" files,  "
	                       							        +"processed: " +numberOfProcessedFiles+" files,  "
	                       							        +"rejected (not mvk): "+numberOfUnusableFiles+" files";
	if (messageBar!=null)
	                messageBar.setText(status); 
	 else           
		 	        System.out.println(status);
	}

/**
 * Without a console nothing is shown and the method returns at once; the message is used as a
 * format string.
 */
public static void waitForEnter(String message) { 
    Console c = System.console(); 
    if (c != null) { 
        // printf-like arguments 
        if (message != null) 
            c.format(message); 
        c.readLine();
        
    } 
} 

public static void main(String[] args) {
	
	// say hello
	System.out.println("**** VMK Fast Decompressor V1.0_00 ****");
	System.out.println("Property of Jane Example  [jane@vendor.example]");
	System.out.println("\n**** WARNING ! ****");
	System.out.println("Licensee will not reverse engineer, decompile, disassemble or otherwise attempt");
	System.out.println("to derive the source code, techniques, processes, algorithms, know-how or other");
	System.out.println("information from the binary code portions");
	waitForEnter("\nPress ENTER to proceed OR Press <Ctrl c> to exit");
	// 1000 selects automatic per-block factors, though each loaded header sets this again.
	DCTHB decompressor=new DCTHB(1000);	
	boolean deleteOriginals=true;
	if (args==null || args .length<1) {System.out.println("*** Must have at least 1 argument, here is the syntaxe : [java -jar VMD.jar folderPathToCompress]");
	return;}
	
	File folder=new File(args[0]);
	if (!folder.isDirectory()) {System.out.println("*** Error, need a Folder Name ***"); return;} 
		// parameters check
	if (args . length>1) 
							      {if ((args[1]!=null)&&(args[1]!=""))
						             {if (args[1].contains("-keep")) deleteOriginals=false;
		                              if (args[1].equals("-k")) deleteOriginals=false;
						             }
						          }
				// now we can process the decompression of the directory
	System.out.println("Decompressing recursively the Folder: ["+args[0]+"]"+" (delete the originals = "+deleteOriginals+")");
	// Counters are static, so the status printed next covers the whole recursive run.
	decompressor.loadAndDecompressThisDirectoryRecursively(args[0],deleteOriginals);
	decompressor.showFinalDecompressionStatus();
	// say goodbye
	System.out.print("\n** End of program **"); 
}   
}
