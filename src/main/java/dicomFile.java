/*
 * Reads a DICOM file header element by element, builds a text report in four parallel arrays, and
 * gathers the image geometry and pixel format into a DicomDisplayStructure. Two tab-separated
 * dictionaries, one for tags and one for UIDs, are loaded once into static hashtables by the first
 * constructor call. getDicomField resolves every parsed tag against them, including repeating
 * groups and private tags. openAndloadDICOMFile detects the layout and byte order, walks the
 * elements and tracks sequence nesting, then on success publishes the parameters in thisImageFile
 * for getImageParameters, getImageDetail and showImageParameters. Each load also overwrites
 * instance fields such as flag_swap, depth, rescale and pixel_size.
 */
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;


public class dicomFile {

	/**
	 * Tag dictionary shared by every instance, keyed by the first column of each dictionary line.
	 * Lookups use the "(GGGG,EEEE)" upper-case hex text built by composeDicomTag, so only entries
	 * written in that form are hit directly.
	 */
	static Hashtable DicomDico;
	/**
	 * UID dictionary shared by every instance, keyed by the UID string; each value keeps the name
	 * column with its first four characters removed.
	 */
	static Hashtable UIDdico;


	/**
	 * Gates showInfoField: while false, the per-field trace messages of a load are not printed.
	 */
	boolean flag_showInfoField=false;

	int RescaleIntercept=0;
	/**
	 * Set only when openAndloadDICOMFile runs with flag_VolumeRadio, as an offset derived from the
	 * pixel representation and the rescale intercept; Addedrescale is 800 for signed pixels and 0
	 * for unsigned ones.
	 */
	int rescale=0;
	int Addedrescale=0;
	int BasicRescale=1024;

	/**
	 * BitsAllocated of the last file whose header was parsed, copied on both the normal and the
	 * error path.
	 */
	int depth=0;
	/**
	 * Set to 1 when the photometric interpretation starts with "RGB" or the data is lossy JPEG; no
	 * path in this class sets it back to 0.
	 */
	int image_type=0;

	/**
	 * Row spacing taken from the first PixelSpacing value, or 1 when that value is missing or
	 * zero; flag_pixelSizeDefined becomes true only for a nonzero spacing.
	 */
	float pixel_size=1;
	boolean flag_pixelSizeDefined=false;

	int lutW;
	int lutL;
	boolean flag_useDicomLUTParameters=false;

	/**
	 * Byte order for pixel data: true means the pixels are to be read as big endian, as printed by
	 * showImageParameters.
	 */
	boolean flag_swap=false;
	
	/**
	 * Byte order for the header: when true, each 8-byte element header goes through swapDicomSet
	 * and every multi-byte value is assembled high byte first.
	 */
	boolean flag_swapDicomSet=false;

	/**
	 * Offsets from the image centre to the patient position, computed only for axial-like
	 * orientations when spacing and position are both known.
	 */
	float XreconOffset;
	float YreconOffset;


	/**
	 * When true, the first 200 report rows are printed to the console after parsing; rows past
	 * NField print as null.
	 */
	boolean flagDumpAllFields=false;

	/**
	 * One dictionary row, holding the five tab-separated columns in file order: tag, VR, name, VM
	 * and version.
	 */
	class DicomDicStructure {
		String Tag;
		String VR;
		String Name;
		String VM;
		String Version;
	};

	/**
	 * One UID dictionary row: display name and UID string.
	 */
	class UIDdicStructure {
		String Name;
		String UID;
	};


	/**
	 * Parameters gathered from one file. Offsets are byte positions from the start of the file,
	 * and zero means the element was not seen. SamplesPerPixel, RescaleSlope and NumberOfFrames
	 * default to 1 and the photometric interpretation defaults to MONOCHROME1, so files that omit
	 * those elements still get usable values.
	 */
	public class DicomDisplayStructure {
		/**
		 * File position of the first pixel byte; the load treats 0 as "no pixel data" and returns
		 * without publishing these parameters.
		 */
		int PixelDataOffset;
		int PixelDataOffsetIcon;
		int Rows;
		int RowsIcon;
		/**
		 * File position of the 2-byte Rows value, found as the file pointer after reading it minus
		 * 2; ColumnsOffset is computed the same way.
		 */
		int RowsOffset;
		int ColumnsOffset;
		int Columns;
		int ColumnsIcon;
		int Planes;
		int SamplesPerPixel=1;
		int PixelPaddingValue;
		int BitsAllocated;
		int BitsAllocatedIcon;
		int BitsStored;
		int BitsStoredIcon;
		int HighBit;
		int HighBitIcon;
		int PixelRepresentation;
		int PlanarConfiguration;
		int RescaleIntercept;
		/**
		 * Integer slope: the decimal string is parsed as a float and truncated, and a result of 0
		 * (for example from "0.5") is replaced by 1.
		 */
		int RescaleSlope=1;
		int NumberOfFrames=1;

		String PhotometricInterpretation="MONOCHROME1";
		/**
		 * Concatenation of the study, series, acquisition and image numbers from group 0020, built
		 * in file order.
		 */
		String imageDetail="";
		float PixelSpacing;

		int WindowCenter;
		int WindowWidth;

		/**
		 * File positions of the values of large elements whose dictionary names start with
		 * MD1supportdata, MD2supportdata, NM1data or NM2data, recorded while those values are
		 * skipped.
		 */
		int MD1supportdata;
		int MD2supportdata;
		int NM1data;
		int NM2data;

		int currentImageDisplayed;

		float ImagePositionPatientX;
		float ImagePositionPatientY; 

		float ImageOrientationPatientX;
		float ImageOrientationPatientY; 


		float SliceLocation;
		float DistanceSourceToPatient;
		float GantryDetectorTilt;
		String PatientPosition="";
		String ManufacturersModelName="";

		int []frameOffsetTable;

		/**
		 * True when the LossyImageCompression value parses to a nonzero integer; this changes how
		 * skipped data is reported and, with a JPEG transfer syntax, ends the load early.
		 */
		boolean lossyImageCompression=false;

	};

	/**
	 * Capacity of the four report arrays; row i of HReportTag, HReportVR, HReportItem and
	 * HReportValue together form one line of the report.
	 */
	final int NFieldMax=16384;
	String[] HReportItem  = new String[NFieldMax];	
	String[] HReportValue = new String[NFieldMax];	
	String[] HReportTag   = new String[NFieldMax];	
	String[] HReportVR    = new String[NFieldMax];	

	/**
	 * Number of report rows filled, reset to 0 at the start of each recognised file and used as
	 * the write index by every report step.
	 */
	int NField=0;
	/**
	 * When true, every decoded element is reported; when false, only even groups below 0028 that
	 * are neither group lengths nor UIDs are reported.
	 */
	boolean flag_showAllDicomFields=true;
	/**
	 * Allows values of private elements with element numbers above 1000 to be decoded, and enables
	 * the rows for skipped blocks and empty elements.
	 */
	boolean flag_showPrivateDicomFields=true;

	int DataSet;
	int DataLast;


	/**
	 * Parameters of the last file loaded without error and with pixel data; starts as an empty
	 * structure so getImageParameters has something to return before any load.
	 */
	DicomDisplayStructure thisImageFile;


	/**
	 * The static tables are filled only while still null, so the first instance pays the reading
	 * cost and later instances share the tables. A dictionary that failed to load stays a created
	 * but partial table and is not retried.
	 */
	public dicomFile() {

		System.out.println("dicomFile");

		if (DicomDico==null) {
			DicomDico=new Hashtable();
			loadDicomDictionary();
		}
		if (UIDdico==null) {
			UIDdico=new Hashtable();
			loadUIDdictionary();
		}
		thisImageFile=new DicomDisplayStructure();
	}





	/**
	 * Local time as "yyyy/MM/dd HH:mm:ss", used to stamp dictionary error messages.
	 */
	static String getCurrentDateAndTime () {
		Date dt = new Date();

		String dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(dt);
		return dateTime;
	}


	/**
	 * Resolves a "(GGGG,EEEE)" tag in four steps: exact match; repeating group, where
	 * "(5012,3000)" becomes "(5000-50ff,3000)"; a synthesized UL GroupLength entry for element
	 * 0000; and repeating element, where "(5012,3000)" becomes "(5012,3000-30ff)". Anything else
	 * gets a new placeholder with VR "??" and version "Error". The result can be the shared
	 * dictionary object, so writing to it changes the dictionary entry. Input shorter than 11
	 * characters throws from substring.
	 */
	public final DicomDicStructure getDicomField(String Tag) {
		DicomDicStructure DicomField=(DicomDicStructure)DicomDico.get(Tag);
		if (DicomField!=null) {
			return DicomField;
		}
		// repeating group entry, e.g. (50xx,eeee)
		String tag="("+Tag.substring(1,3);
		tag+="00-";
		tag+=Tag.substring(1,3);
		tag+="ff";
		tag+=Tag.substring(5,11);
		DicomField=(DicomDicStructure)DicomDico.get(tag);
		if (DicomField!=null) {
			// The shared repeating-group entry is relabelled with the requested tag so the report
			// shows the concrete group rather than the range.
			DicomField.Tag=Tag;
			return DicomField;
		}

		if (Tag.endsWith(",0000)")) {

			DicomField=new DicomDicStructure();
			DicomField.Tag=Tag;
			DicomField.VR="UL";
			DicomField.Name="GroupLength";
			DicomField.VM="1";
			DicomField.Version="";
			return DicomField;


		}

		// repeating element entry, e.g. (gggg,xx00-xxff)
		tag=Tag.substring(0,8);
		tag+="00-";
		tag+=Tag.substring(6,8);
		tag+="ff)";
		DicomField=(DicomDicStructure)DicomDico.get(tag);
		if (DicomField==null) {
			DicomField=new DicomDicStructure();
			DicomField.Tag=Tag;
			DicomField.VR="??";
			DicomField.Name="? Tag:"+Tag;
			DicomField.VM="1";
			DicomField.Version="Error";
			return DicomField;
		}
		return DicomField;
	}


	final String inspectUID(String UID) {

		boolean flag_illegalCharacter=false;
		boolean flag_doubleDot=false;

		if (UID.startsWith("1.2.840.10008.")) {
			UIDdicStructure regItem=(UIDdicStructure)UIDdico.get(UID);
			if (regItem!=null) {
				return regItem.Name+" ("+UID+")";
			}
		}


		String ErrorMessage="";
		// Bytes come from the platform charset, and the scans below index them by the string's
		// character count.
		byte []tabUID=UID.getBytes();


		for (int i=0;i<UID.length();i++) {

			// Bytes other than digits and '.' reject the UID; a last space is left to the padding check.
			if ((tabUID[i]>0x39)||(tabUID[i]<0x30)) {
				if ((tabUID[i]!=0x2e) && ((tabUID[i]!=0x20) || (i<UID.length()-1))) {
					if (!flag_illegalCharacter) {
						flag_illegalCharacter=true;
						ErrorMessage+="illegal character '"+(char)tabUID[i]+"' at #"+i+" in: ";
						ErrorMessage="?? UID rejection: "+ErrorMessage+UID;
						return ErrorMessage;
					}
				}
			}
		}

		// A dot followed directly by another dot marks an empty component, as in "1..2".
		for (int i=0;i<(UID.length()-3);i++) {
			if(tabUID[i]==0x2e) {
				if (tabUID[i+1]==0x2e) {
					if (!flag_doubleDot) {
						flag_doubleDot=true;
						ErrorMessage+="empty component in: ";
						ErrorMessage="?? UID rejection: "+ErrorMessage+UID;
						return ErrorMessage;
					}
				}
			}
		}

		for (int i=0;i<(UID.length()-3);i++) {
			if(tabUID[i]==0x2e) {
				// A component may be "0" alone, so ".0." passes, but ".05" is rejected because the
				// byte after the zero is not a dot.
				if (tabUID[i+1]==0x30) {
					if (tabUID[i+2]!=0x2e) {
						if (!flag_doubleDot) {
							flag_doubleDot=true;
							ErrorMessage+="component starting with '0' (0x30) in: ";
							ErrorMessage="?? UID rejection: "+ErrorMessage+UID;
							return ErrorMessage;
						}
					}
				}
			}
		}

		if (UID.endsWith(" ")) {
			ErrorMessage+="padded with space (20h) in: ";
			ErrorMessage="?? UID rejection: "+ErrorMessage+UID;
			return ErrorMessage;
		}

		if (UID.startsWith("1.2.840.10008.")){
			return "?? UID structure OK but not found in dictionary: "+UID;
		}
		return UID;
	}

	/**
	 * Reorders an 8-byte element header read in big-endian order so the little-endian decoding in
	 * the parser works. The group and element bytes are swapped pairwise: on-disk 00 28 becomes 28
	 * 00, which the parser reads as 0x0028. Without VR (flag_VR false), bytes 4 to 7 are a 4-byte
	 * length and are fully reversed. With explicit VR, bytes 4 and 5 are the VR letters and stay
	 * put, and only the 2-byte length in bytes 6 and 7 is swapped.
	 */
	final byte[] swapDicomSet(byte[] buffer, boolean flag_VR) {
		byte []swapped=new byte[8];

		swapped[0]=buffer[1];
		swapped[1]=buffer[0];
		swapped[2]=buffer[3];
		swapped[3]=buffer[2];

		if (!flag_VR) {
			swapped[4]=buffer[7];
			swapped[5]=buffer[6];
			swapped[6]=buffer[5];
			swapped[7]=buffer[4];
		}
		else {
			swapped[4]=buffer[4];
			swapped[5]=buffer[5];
			swapped[6]=buffer[7];
			swapped[7]=buffer[6];
		}

		return swapped;
	}

	
	
	
	/**
	 * Formats a group and element as "(GGGG,EEEE)" in upper-case hex, left-padded with zeros to
	 * four digits; group 0x28 and element 0x10 give "(0028,0010)". Callers pass 16-bit values, so
	 * no part exceeds four digits.
	 */
	final String composeDicomTag(int Group, int Element) {

		String HexGroup = Integer.toHexString(Group);
		String HexElement = Integer.toHexString(Element);


		String HexGroup4zero = HexGroup.toUpperCase();
		String HexElement4zero = HexElement.toUpperCase();

		if (Group == 0)
			HexGroup4zero = "0000";
		else if (HexGroup4zero.length() == 1)
			HexGroup4zero = "000" + HexGroup4zero;
			else if (HexGroup4zero.length() == 2)
				HexGroup4zero = "00" + HexGroup4zero;
				else if (HexGroup4zero.length() == 3)
					HexGroup4zero = "0" + HexGroup4zero;


		if (Element == 0)
			HexElement4zero = "0000";
		else if (HexElement4zero.length() == 1)
			HexElement4zero = "000" + HexElement4zero;
			else if (HexElement4zero.length() == 2)
				HexElement4zero = "00" + HexElement4zero;
				else if (HexElement4zero.length() == 3)
					HexElement4zero = "0" + HexElement4zero;


		return "("+HexGroup4zero+","+HexElement4zero+")";
	}


	/**
	 * Reads two bytes high byte first. On the first bytes of a file, group 0008 stored little
	 * endian (08 00) reads as 0x0800, and stored big endian (00 08) reads as 8; the format
	 * detection relies on this.
	 */
	final int getandSwapShortFieldFromArray(byte[] array, int pos) {

		int SwappedByte;

		SwappedByte =  (((array[pos++] & 0xff) << 8)
				+(array[pos] & 0xff));

		return SwappedByte;
	}


	/**
	 * Decodes the bytes with the platform charset and cuts at the first NUL, which removes NUL
	 * padding; trailing spaces are kept.
	 */
	final String getandPurgeStringFieldFromArray(byte[] array, int pos, int length){

		String SubString = new String(array, pos, length);

		for (int z = 0; z < SubString.length(); z++) {
			if (SubString.charAt(z) == '\0') {
				return SubString.substring(0, z);
			}
		}

		return SubString;
	}


	/**
	 * Accepts eight characters that are all digits, or ten characters of digits and dots, and
	 * returns them unchanged. Any other length, including an empty string, returns an "Abnornal
	 * date length" message, and a bad character returns a "?? Date rejection" message naming its
	 * position.
	 */
	final String inspectDicomDate(String date) {

		int datelength=date.length();

		String ErrorMessage="";
		byte []tabDate;

		if (datelength==8) {
			tabDate=date.getBytes();

			for (int i=0;i<datelength;i++) {
				if ((tabDate[i]<0x30)||(tabDate[i]>0x39)) {
					ErrorMessage+="illegal character '"+(char)tabDate[i]+"' at #"+i+" in: ";
					ErrorMessage="?? Date rejection: "+ErrorMessage+date;
					return ErrorMessage;
				}
			}

			return date;

		}

		if (datelength==10) {
			tabDate=date.getBytes();

			for (int i=0;i<datelength;i++) {
				if (((tabDate[i]<0x30)||(tabDate[i]>0x39))) {
					if (tabDate[i]!=0x2e) {
						ErrorMessage+="illegal character '"+(char)tabDate[i]+"' at #"+i+" in: ";
						ErrorMessage="?? Date rejection: "+ErrorMessage+date;
						return ErrorMessage;
					}
				}
			}
			return date;
		}

		else return "?? Abnornal date length: "+date;

	}

	/**
	 * Case-insensitive containment test that compares every window of the search length. A null
	 * argument gives false, and an empty search string matches any non-null text because the
	 * window at position 0 is empty.
	 */
	boolean containsSubString(String testString,String searchString) {
		if (testString==null) return false;
		if (searchString==null) return false;

		String testString2=testString.toLowerCase();
		String searchString2=searchString.toLowerCase();

		int testStringLength=testString2.length();
		int searchStringLength=searchString2.length();

		if (testStringLength<searchStringLength) return false;

		for (int i=0;i<(testStringLength-searchStringLength+1);i++) {
			if (testString2.substring(i,i+searchStringLength).startsWith(searchString2)) return true;
		}
		return false;
	}



	/**
	 * Parses the dictionary resource bytes returned by AppliFrame.jar. Lines split on CR and LF,
	 * which also drops blank lines; lines starting with '#' are skipped, and the rest split on
	 * tabs into five columns. A line with fewer than five tokens throws inside the inner loop,
	 * which reports the line count and stores nothing because put comes last. A later duplicate
	 * tag replaces the earlier one.
	 */
	public void loadDicomDictionary() {
		System.out.print("Reading Dicom data dictionary ...");

		try {
			byte []source=AppliFrame.jar.getResource("dictionary/dicom.dic");
			// The table is cleared first, so a repeated call replaces rather than merges the
			// contents.
			DicomDico.clear();
			String text = new String(source);
			StringTokenizer st1 = new StringTokenizer(text, "\n\r");

			int linecount=0;

			while(st1.hasMoreTokens()) {
				// Counts non-empty lines only, because the tokenizer never returns blank lines;
				// error messages give this count, not the physical line number.
				linecount++;
				String oneline=st1.nextToken();

				if (!oneline.startsWith("#")) {

					StringTokenizer st2 = new StringTokenizer(oneline, "	");

					// Loops while tokens remain, so a line with ten columns yields two entries.
					while (st2.hasMoreTokens()) {
						try {
							DicomDicStructure DicomField=new DicomDicStructure();
							DicomField.Tag=st2.nextToken();
							DicomField.VR=st2.nextToken();
							DicomField.Name=st2.nextToken();
							DicomField.VM=st2.nextToken();
							DicomField.Version=st2.nextToken();
							DicomDico.put(DicomField.Tag, DicomField);
						}
						catch (Exception e5) {
							showInfoRed(e5+"at line #: "+linecount);
						}
					}
				}
			}
		}
		catch (Exception e9) {		
			Toolkit.getDefaultToolkit().beep();

			showInfoRed("*** Missing or wrong Dicom dictionary ***\n");
			showInfoRed(getCurrentDateAndTime()+" *** Abnormal End ***\n");

			showInfoRed("(Dico error) ");
		}




		showInfo("size: "+DicomDico.size()+" elements\n");

	}



	/**
	 * Same line handling as loadDicomDictionary, but with two tab-separated columns: a name whose
	 * first four characters are dropped, and the UID used as the key. A name shorter than four
	 * characters throws and is reported for that line only.
	 */
	public void loadUIDdictionary() {
		System.out.print("Reading UID Dicom dictionary ...");

		try {
			byte []source=AppliFrame.jar.getResource("dictionary/UID.dic");
			UIDdico.clear();
			String text = new String(source);
			StringTokenizer st1 = new StringTokenizer(text, "\n\r");

			int linecount=0;

			while(st1.hasMoreTokens()) {
				linecount++;
				String oneline=st1.nextToken();

				if (!oneline.startsWith("#")) {

					StringTokenizer st2 = new StringTokenizer(oneline, "	");

					while (st2.hasMoreTokens()) {
						try {
							UIDdicStructure UIDField=new UIDdicStructure();

							String wholeName=st2.nextToken();
							UIDField.Name=wholeName.substring(4);
							UIDField.UID=st2.nextToken();
							UIDdico.put(UIDField.UID, UIDField);
						}
						catch (Exception e5) {
							showInfoRed(e5+"at line #: "+linecount);
						}
					}
				}


			}
		}
		catch (Exception e9) {		
			Toolkit.getDefaultToolkit().beep();

			showInfoRed("*** Missing or wrong UID Dicom dictionary ***\n");
			showInfoRed(getCurrentDateAndTime()+" *** Abnormal End ***\n");

			showInfoRed("(Dico error) ");
		}




		showInfo("size: "+UIDdico.size()+" elements\n\n");

	}



	/**
	 * Parses one file and returns -1 for a directory, 0 when the file is neither DICM-tagged nor
	 * starting with group 0008 in either byte order, and 1 in every other case, including missing
	 * pixel data and exceptions. A missing file also returns 1, through the catch. Report rows and
	 * imageParameters are filled while the elements are walked. thisImageFile is replaced only
	 * when pixel data, rows and columns were all found and no exception occurred.
	 */
	int openAndloadDICOMFile(String filename, boolean flag_VolumeRadio) {
		long t0 = System.currentTimeMillis();
		flag_swapDicomSet=false;

		RandomAccessFile source=null;
		// A fresh structure per call, so values from an earlier file cannot leak into this one.
		DicomDisplayStructure imageParameters= new DicomDisplayStructure();
		imageParameters.ManufacturersModelName="";

		boolean flag_VRExplicit = true;

		boolean flag_iconImage = false;

		// "NOT" until the meta header's transfer syntax UID is read; then that UID until the first
		// group 0008 element applies it and sets "OK". Without a meta header it is "OK" from the
		// start.
		String transferSyntax="NOT";
		String syntaxCheck = "NOT";

		int fieldLength=0;


		try {

			File myDicomFile = new File(filename);
			if (myDicomFile.isDirectory()) {


				return -1;

			}

			source = new RandomAccessFile(myDicomFile,"r");


			source.seek(0);


			byte []prefixBytes=new byte[4];
			byte []firstBytes=new byte[4];

			source.read(firstBytes,0, 4);
			// The "DICM" marker of a file with a preamble sits after 128 bytes, and reading it
			// leaves the pointer at 132, where parsing then continues.
			source.seek(128);
			source.read(prefixBytes,0, 4);

			String firstText = new String (firstBytes);
			String prefix  = new String (prefixBytes);

			int firstGroup=getandSwapShortFieldFromArray(firstBytes, 0);

			// without meta header the data set starts with group 0008, little or big endian
			if (firstText.equals("DICM") || prefix.equals("DICM") || (firstGroup==(0x0800))||(firstGroup==(8))) {
				System.out.println("DICOM file type identified");

				// counts consecutive empty tags
				int cycle=0;
				final int maxcycle=16384;


				NField=0;
				HReportTag[NField]="";
				HReportVR[NField]="";
				HReportItem[NField]="Filename";
				HReportValue[NField++]=filename;

				// A file starting with "DICM" has no preamble, so parsing begins right after the
				// four marker bytes.
				if (firstText.equals("DICM") ) {
					source.seek(4);
				}


				else if( firstGroup==(0x0800)) {


					source.seek(0);
					transferSyntax="OK";

					flag_swapDicomSet=false;
					flag_VRExplicit=false;
					flag_swap=false;

					HReportTag[NField]="";
					HReportVR[NField]="";
					HReportItem[NField]="?? *** WARNING ***";
					HReportValue[NField++]="?? *** MISSING META FILE HEADER ***";


					// Reads the first element once to guess the VR encoding: if its bytes 4 and 5
					// equal the dictionary VR for that tag, the file is taken as explicit VR;
					// otherwise it is taken as implicit. The block ends early through the labelled
					// break either way.
					curseurTagVR: {
						byte []fieldarray8=new byte[8];
						source.read(fieldarray8,0, 8);

						int k=0;


						if (flag_swapDicomSet) fieldarray8=swapDicomSet(fieldarray8,true);

						int Group=((fieldarray8[k+1]&0xff)<< 8) + (fieldarray8[k]&0xff); k+=2;
						int Element =((fieldarray8[k+1]&0xff)<< 8) +(fieldarray8[k]&0xff); k+=2;


						String fileVR = new String (fieldarray8,4,2);
						System.out.println(fileVR);

						String Tag=composeDicomTag(Group, Element);

						DicomDicStructure Field=getDicomField(Tag);

						// the first tag's VR tells explicit from implicit VR
						if (Field.VR.equals(fileVR)) {
							flag_VRExplicit=true;
							HReportTag[NField]="";
							HReportVR[NField]="";
							HReportItem[NField]="!! Evaluated Transfer Syntax";
							HReportValue[NField++]="!! Explicit VR Little Endian: The pixel rendering can be wrong, use the LE/BE button";
							break curseurTagVR;
						}
						else {
							HReportTag[NField]="";
							HReportVR[NField]="";
							HReportItem[NField]="!! Evaluated Transfer Syntax";
							HReportValue[NField++]="!! Implicit VR Little Endian: The pixel rendering can be wrong, use the LE/BE button";
							break curseurTagVR;
						}
					}

					// Rewinds so the main loop parses that first element again with the chosen
					// settings.
					source.seek(0);
				}


				else if( firstGroup==(8)) {

					source.seek(0);

					transferSyntax="OK";

					// Group 0008 read big endian: header and pixels are both marked for byte
					// swapping.
					flag_swapDicomSet=true;
					flag_VRExplicit=false;
					flag_swap=true;


					HReportTag[NField]="";
					HReportVR[NField]="";
					HReportItem[NField]="?? *** WARNING ***";
					HReportValue[NField++]="?? *** MISSING META FILE HEADER ***";


					curseurTagVR: {
						byte []fieldarray8=new byte[8];
						source.read(fieldarray8,0, 8);

						int k=0;

						// Swapped with the VR flag set, so bytes 4 and 5 keep their order and can
						// still be compared as VR letters.
						if (flag_swapDicomSet) fieldarray8=swapDicomSet(fieldarray8,true);

						int Group=((fieldarray8[k+1]&0xff)<< 8) + (fieldarray8[k]&0xff); k+=2;
						int Element =((fieldarray8[k+1]&0xff)<< 8) +(fieldarray8[k]&0xff); k+=2;


						String fileVR = new String (fieldarray8,4,2);
						System.out.println(fileVR);

						String Tag=composeDicomTag(Group, Element);

						DicomDicStructure Field=getDicomField(Tag);

						if (Field.VR.equals(fileVR)) {
							flag_VRExplicit=true;
							HReportTag[NField]="";
							HReportVR[NField]="";
							HReportItem[NField]="!! Evaluated Transfer Syntax";
							HReportValue[NField++]="!! Explicit VR Big Endian: The pixel rendering can be wrong, use the LE/BE button";
							break curseurTagVR;
						}
						else {
							HReportTag[NField]="";
							HReportVR[NField]="";
							HReportItem[NField]="!! Evaluated Transfer Syntax";
							HReportValue[NField++]="!! Implicit VR Big Endian: The pixel rendering can be wrong, use the LE/BE button";
							break curseurTagVR;
						}
					}

					source.seek(0);

				}


				// end offsets and names of the open sequences, index 0 unused
				final int LImax=64;
				// A stack indexed by the nesting depth Limit; each defined-length sequence pushes
				// the file position where its value ends. Nesting deeper than 63 levels indexes
				// past the array and ends the parse through the outer catch.
				long []SQLimitOffset=new long[LImax];
				int Limit=0;

				String[] SQITEMname=new String[LImax];

				String daValue = "";

				// Text of the latest PrivateCreator value read in an odd group, appended to the
				// tag when looking up high private elements.
				String privateCreator="";
				// Each pass reads one 8-byte header. Because the buffer is new and zero-filled, a
				// read at end of file leaves tag (0000,0000), which adds no report row and feeds
				// the empty-tag counter that stops the loop.
				for (int fieldCount=0;fieldCount<maxcycle;fieldCount++) {
					byte []fieldarray8=new byte[8];
					source.read(fieldarray8,0, 8);

					int IconBound=0;


					try {
						long fp=source.getFilePointer();
						// The pointer is already past this header. Example: a sequence whose value
						// runs from 500 to 620; a header read at 620 leaves the pointer at 628,
						// past 620, so an end row with one '<' per open level is written and the
						// level is popped. At most one level closes per element.
						if ((Limit>0)&&(fp>SQLimitOffset[Limit])) {
							HReportTag[NField]="";
							HReportVR[NField]="na";
							HReportItem[NField]=SQITEMname[Limit]+": End";
							HReportValue[NField]="";
							for (int t=0;t<Limit;t++) HReportValue[NField]+="<";

							HReportValue[NField++]+=" Sequence End";

							SQLimitOffset[Limit]=0;
							Limit--;

						}
					}
					catch (IOException e) {
						System.out.println(e);				
					}



					// Uses the current VR mode, so the 2-byte or 4-byte length bytes are reordered
					// in the layout that mode implies.
					if (flag_swapDicomSet) fieldarray8=swapDicomSet(fieldarray8,flag_VRExplicit);

					int k=0;
					// Little-endian decode: bytes 28 00 10 00 give group 0x0028 and element
					// 0x0010.
					int Group=((fieldarray8[k+1]&0xff)<< 8) + (fieldarray8[k]&0xff); k+=2;
					int Element =((fieldarray8[k+1]&0xff)<< 8) +(fieldarray8[k]&0xff); k+=2;


					// In implicit files these two bytes belong to the length; they are replaced by
					// the dictionary VR further down.
					String fileVR = new String (fieldarray8,4,2);




					String Tag=composeDicomTag(Group, Element);


					DicomDicStructure Field=null; 

					if (Group%2==0) {
						Field=getDicomField(Tag);
					}



					// private groups
					else {
						// Private element 0000 is the group length, elements 0010 to 00FF reserve
						// blocks for private creators, and the remaining numbers are looked up
						// with the creator text appended. A combined key without a dictionary
						// entry goes through getDicomField's fallbacks. Assigning Tag relabels the
						// shared dictionary entry with the current tag before it is reported.
						if (Element==0) {
							Field=getDicomField("(0009-o-ffff,0000)");
							Field.Tag=Tag;
						}
						else if (Element==0x0001) {
							Field=getDicomField("(0009-o-ffff,0001)");
							Field.Tag=Tag;
						}

						else if ((Element>=0x0010)&&(Element<=0x00ff)) {
							Field=getDicomField("(0009-o-ffff,0010-u-00ff)");
							Field.Tag=Tag;
						}

						else {
							Field=getDicomField(Tag+privateCreator.trim());
							Field.Tag=Tag;
						}

					}





					// A meta-header group length without "UL" in its VR position means the meta
					// header itself is implicit, so the length is read from all four bytes.
					if (Group==0x002) if (Element==0x000) if (!fileVR.equals("UL")) flag_VRExplicit=false;


					// the transfer syntax read in the meta header applies from group 0008 on
					if (
							Group==0x0008 ||Group==0x800){

						// Nothing to apply yet ("NOT") or already applied ("OK").
						if ((transferSyntax.equals("NOT")|| (transferSyntax.equals("OK")))) {
						}
						else {

							// Explicit VR big endian: this element's header was decoded as little
							// endian, so it reads as group 0x0800, which is why that group value
							// is accepted above. The header is swapped now and group, element,
							// tag, field and VR are decoded again, so 00 08 00 05 becomes
							// (0008,0005).
							if (transferSyntax.equals("1.2.840.10008.1.2.2")) {
								flag_swapDicomSet=true;
								flag_VRExplicit=true;
								flag_swap=true;
								long fpp = source.getFilePointer();
								fpp -= 8;
								showInfoField(fpp+"**transfer Syntax used **");
								transferSyntax="OK";


								if (flag_swapDicomSet) fieldarray8=swapDicomSet(fieldarray8,flag_VRExplicit);

								int k2=0;
								Group=((fieldarray8[k2+1]&0xff)<< 8) + (fieldarray8[k2]&0xff); k2+=2;
								Element =((fieldarray8[k2+1]&0xff)<< 8) +(fieldarray8[k2]&0xff); k2+=2;

								Tag=composeDicomTag(Group, Element);
								Field=getDicomField(Tag);

								fileVR = new String (fieldarray8,4,2);


							}


							else if (transferSyntax.equals("1.2.840.10008.1.2.1")) {
								flag_swapDicomSet=false;
								flag_VRExplicit=true;
								flag_swap=false;
								long fpp = source.getFilePointer();
								fpp-=8;
								System.out.println(fpp+"**transfer Syntax used **");
								transferSyntax="OK";
							}

							else if (transferSyntax.equals("1.2.840.10008.1.2")) {
								flag_swapDicomSet=false;
								flag_VRExplicit=false;
								flag_swap=false;
								long fpp = source.getFilePointer();
								fpp-=8;
								System.out.println(fpp+"**transfer Syntax used **");
								transferSyntax="OK";
							}

							else if (transferSyntax.equals("1.2.840.113619.5.2")) {
								flag_swapDicomSet=false;
								flag_VRExplicit=false;
								flag_swap=true;
								long fpp = source.getFilePointer();
								fpp-=8;
								System.out.println(fpp+"**transfer Syntax used **");
								transferSyntax="OK";
							}

						}
					}

					if (flag_VRExplicit ) {


						// Explicit VR keeps a 2-byte length in bytes 6 and 7; bytes 0A 00 give 10.
						fieldLength =((fieldarray8[k+3]&0xff)<< 8) + (fieldarray8[k+2]&0xff); 


						// An explicit "UN" element in an odd group whose dictionary VR is neither
						// OB nor SQ takes the dictionary VR. Its real 4-byte length follows the
						// two reserved bytes, so four more bytes are read into the header buffer
						// and assembled in the header byte order.
						if ((fileVR.equals("UN"))&&(!Field.VR.equals("OB"))&&(!Field.VR.equals("SQ"))&&(Group%2!=0)) {
							fileVR=Field.VR;
							source.read(fieldarray8,4, 4);

							if (!flag_swapDicomSet) fieldLength=((fieldarray8[7]&0xff)<< 24) +((fieldarray8[6]&0xff)<< 16) +((fieldarray8[5]&0xff)<< 8) + (fieldarray8[4]&0xff);
							else fieldLength=((fieldarray8[4]&0xff)<< 24) +((fieldarray8[5]&0xff)<< 16) +((fieldarray8[6]&0xff)<< 8) + (fieldarray8[7]&0xff);
						}
					}


					else {


						fileVR=Field.VR;


						// Implicit VR: bytes 4 to 7 are one little-endian length, and FF FF FF FF
						// gives -1, the undefined length.
						fieldLength =((fieldarray8[k+3]&0xff)<< 24) +((fieldarray8[k+2]&0xff)<< 16) +((fieldarray8[k+1]&0xff)<< 8) + (fieldarray8[k]&0xff); 


					}


					// The pointer sits after the 8-byte header. Explicit OB and OW pixel data
					// still has 2 reserved bytes and a 4-byte length before the pixels, so 4 is
					// added: a header at 1000 gives pixels at 1012. flag_iconImage is cleared
					// afterwards, so later Rows, Columns and Bits elements go to the main image
					// fields.
					if (Field.Name.equals( "PixelData")) {
						long offset = source.getFilePointer();
						if (flag_VRExplicit) offset += 4;
						if ((flag_iconImage)&&(offset<IconBound)) {
							System.out.println(Field.Tag + " PixelDataIcon found at # :" + offset);
							imageParameters.PixelDataOffsetIcon=(int)offset;
						} else {
							System.out.println(Field.Tag + " PixelData found at # :" + offset);
							imageParameters.PixelDataOffset=(int)offset;
						}
						flag_iconImage = false;

					} 
					else if (Field.Name.equals( "IconImageSequence")) flag_iconImage=true;


					if (flag_showAllDicomFields) {
						// Entries whose dictionary VR is "na" get a row with an empty value; the
						// generic branch below reads no value for them when their length is
						// undefined.
						if (Field.VR.equals("na")) {
							HReportTag[NField]=Field.Tag;
							HReportVR[NField]=Field.VR;
							HReportItem[NField]=Field.Name;
							HReportValue[NField++]="";
						}
					}


					// A "UN" that was not mapped above: explicit files read the 4-byte length now,
					// while implicit files reuse bytes 4 to 7 already in the buffer. An undefined
					// length skips nothing, so the contents are parsed as the following elements.
					// A defined length is checked against the remaining file size before the value
					// is read and shown as text.
					if (fileVR.equals("UN")) {

						if (flag_VRExplicit) {
							source.read(fieldarray8,4, 4);
						}

						if (!flag_swapDicomSet) fieldLength=((fieldarray8[7]&0xff)<< 24) +((fieldarray8[6]&0xff)<< 16) +((fieldarray8[5]&0xff)<< 8) + (fieldarray8[4]&0xff);
						else fieldLength=((fieldarray8[4]&0xff)<< 24) +((fieldarray8[5]&0xff)<< 16) +((fieldarray8[6]&0xff)<< 8) + (fieldarray8[7]&0xff);

						HReportTag[NField]=Field.Tag;
						HReportVR[NField]=Field.VR;
						HReportItem[NField]=Field.Name;

						if (fieldLength==0xffffffff) {
							HReportValue[NField++]="undefined length";
						}
						else {
							if ((fieldLength<0) || (fieldLength>source.length()-source.getFilePointer())) {
								throw new IOException("Field length out of file bounds: "+fieldLength);
							}
							byte[]fieldarraybuf =new byte[fieldLength];
							source.read(fieldarraybuf,0, fieldLength);
							daValue=getandPurgeStringFieldFromArray(fieldarraybuf,0,fieldLength);
							HReportValue[NField++]="**Unknown VR** = "+daValue;
						}
					}

					else if ((fileVR.equals("OB")) || (fileVR.equals("OW")) || (fileVR.equals("SQ"))|| (fileVR.equals("UN"))|| (fileVR.equals("UT"))) {

						// these VRs carry a 4 byte length after 2 reserved bytes
						if (flag_VRExplicit && (!Field.VR.equals("UN"))) {
							source.read(fieldarray8, 4, 4);
						}

						if (!flag_swapDicomSet) fieldLength = ((fieldarray8[7] & 0xff) << 24)
								+ ((fieldarray8[6] & 0xff) << 16) + ((fieldarray8[5] & 0xff) << 8) + (fieldarray8[4] & 0xff);
						else fieldLength = ((fieldarray8[4] & 0xff) << 24) + ((fieldarray8[5] & 0xff) << 16)
								+ ((fieldarray8[6] & 0xff) << 8) + (fieldarray8[7] & 0xff);

						HReportTag[NField] = Field.Tag;
						HReportVR[NField] = Field.VR;
						HReportItem[NField] = Field.Name;

						// An undefined length skips nothing and pushes no end offset, so the items
						// that follow are parsed and reported as ordinary elements.
						if (fieldLength == -1) {
							HReportValue[NField++] = "undefined length";
						}

						else if (fileVR.equals("SQ") && (fieldLength>8)) {

							try {
								Limit++;
								SQLimitOffset[Limit] = source.getFilePointer() + fieldLength;

								HReportValue[NField] = "";
								for (int t = 0; t < Limit; t++)
									HReportValue[NField] += ">";

								HReportValue[NField++] += " Sequence: " + Integer.toString(fieldLength) + " bytes";
								SQITEMname[Limit] = Field.Name;



							} catch (IOException e) {
								System.out.println(e);
							}
						}
						else if (fileVR.equals("UT") &&  fieldLength<10240){
							byte[]fieldarraybuf =new byte[fieldLength];
							source.read(fieldarraybuf,0, fieldLength);
							daValue=new String (fieldarraybuf);
							if (fieldLength==0) daValue = "no data";
							HReportValue[NField++]=	daValue;
						}
						else {
							// Bulk values are skipped unread, and their start position is kept for
							// the named support-data elements and shown in the report. A sequence
							// of 1 to 8 bytes also lands here and is marked with an "Unusable
							// Sequence Length" note.
							long offset = 0;
							try {
								offset = source.getFilePointer();
							} catch (IOException e) {
								System.out.println(e);
							}


							source.skipBytes(fieldLength);

							if (Field.Name.startsWith("MD1supportdata"))
								imageParameters.MD1supportdata = (int) offset;
							else if (Field.Name.startsWith("MD2supportdata"))
								imageParameters.MD2supportdata = (int) offset;
							else if (Field.Name.startsWith("NM1data"))
								imageParameters.NM1data = (int) offset;
							else if (Field.Name.startsWith("NM2data"))
								imageParameters.NM2data = (int) offset;



							if (flag_showAllDicomFields) {
								if (imageParameters.lossyImageCompression){
									HReportValue[NField++]="Skipping encoded data (" + fieldLength + " bytes)";
								}
								else {
									daValue="";
									if (fileVR.equals("SQ")) {
										if (fieldLength!=0) daValue="!! Unusable Sequence Length: "+fieldLength+" , ";
									}
									HReportValue[NField++]=daValue+"Skipping: " + fieldLength + " bytes at #" + offset + "(d)";
								}
							}
						}

					}


					else {

						// Odd groups always enter; even groups need a defined length and a VR
						// other than "na". Even elements that fail this test get no row here.
						if ((Group % 2 != 0) || ((fieldLength != -1) && (!Field.VR.equals("na")))) {

							// Values of at most 256 bytes are decoded. Longer values, zero-length
							// values, and private elements above 1000 while private fields are
							// hidden go to the skip branch below.
							if ((fieldLength <= 256) && ((Group % 2 == 0) || (Element <= 1000) || flag_showPrivateDicomFields) && (fieldLength != 0)) {

								byte[]fieldarraybuf = new byte[fieldLength];


								source.read(fieldarraybuf,0, fieldLength);



								daValue="";

								// "xs": US or SS depending on the pixel representation
								if (Field.VR.equals("xs")) {
									// resolved on a copy, so the shared dictionary entry keeps "xs"
									DicomDicStructure own=new DicomDicStructure();
									own.Tag=Field.Tag; own.Name=Field.Name; own.VM=Field.VM; own.Version=Field.Version;
									Field=own;
									if (imageParameters.PixelRepresentation == 1) Field.VR = "SS";
									else Field.VR = "US";
								}

								if ((Group % 2 != 0) && Field.Name.equals("PrivateCreator")) {
									// Raw bytes with their padding; the text is trimmed where it
									// is appended to private tags.
									privateCreator = new String(fieldarraybuf);
								}


								// Multi-byte numbers are assembled in the header byte order from
								// the first bytes only, so a multi-valued element shows just its
								// first value. Bytes 00 00 80 3F give bits 0x3F800000, which is
								// 1.0.
								if (fileVR.equals("FL") || Field.VR.equals("FL")) {
									int container2;

									if (!flag_swapDicomSet)	{
										container2 = 	((fieldarraybuf[3]& 0xff)<< 24) +
												((fieldarraybuf[2]& 0xff)<< 16) +
												((fieldarraybuf[1]& 0xff)<< 8) + 
												(fieldarraybuf[0]& 0xff); 
									}
									else 
										container2 = 	((fieldarraybuf[0]& 0xff)<< 24) +
										((fieldarraybuf[1]& 0xff)<< 16) +
										((fieldarraybuf[2]& 0xff)<< 8) + 
										(fieldarraybuf[3]& 0xff); 

									daValue=String.valueOf(Float.intBitsToFloat(container2));

								}


								else if (fileVR.equals("FD") || Field.VR.equals("FD")) {
									long container2;

									if (!flag_swapDicomSet)	{
										container2 =  	(((long)(fieldarraybuf[7]& 0xff)) << 56) +
												(((long)(fieldarraybuf[6]& 0xff)) << 48) +
												(((long)(fieldarraybuf[5]& 0xff)) << 40)	+
												(((long)(fieldarraybuf[4]& 0xff)) << 32)+
												(((long)(fieldarraybuf[3]& 0xff)) << 24) +
												((fieldarraybuf[2]& 0xff)<< 16) +
												((fieldarraybuf[1]& 0xff)<< 8) + 
												(fieldarraybuf[0]& 0xff); 
									}
									else 
										container2 =  	(((long)(fieldarraybuf[0]& 0xff)) << 56) +
										(((long)(fieldarraybuf[1]& 0xff)) << 48) +
										(((long)(fieldarraybuf[2]& 0xff)) << 40)	+
										(((long)(fieldarraybuf[3]& 0xff)) << 32)+
										(((long)(fieldarraybuf[4]& 0xff)) << 24) +
										((fieldarraybuf[5]& 0xff)<< 16) +
										((fieldarraybuf[6]& 0xff)<< 8) + 
										(fieldarraybuf[7]& 0xff); 

									daValue=String.valueOf(Double.longBitsToDouble(container2));

									// For a field whose name contains "Time", the double is also
									// read as milliseconds since the epoch and shown formatted
									// beside the raw number.
									if (containsSubString (Field.Name,"Time")) {
										Date dt2 = new Date();
										dt2.setTime((long)Double.longBitsToDouble(container2));
										String dateTime2 = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss").format(dt2);
										daValue+= "  ("+dateTime2+")";
									}


								}


								else if (fileVR.equals("SL") || Field.VR.equals("SL")) {
									int container1;
									if (flag_swapDicomSet) container1 =((fieldarraybuf[0]&0xff)<< 24) +((fieldarraybuf[1]&0xff)<< 16) +((fieldarraybuf[2]&0xff)<< 8) + (fieldarraybuf[3]&0xff); 
									else container1 =((fieldarraybuf[3]&0xff)<< 24) +((fieldarraybuf[2]&0xff)<< 16) +((fieldarraybuf[1]&0xff)<< 8) + (fieldarraybuf[0]&0xff); 
									daValue=  String.valueOf(container1);

									// Only the codes 0 to 10 get a width suffix; any other value
									// is shown as the bare number.
									if (Field.Name.equals("Macro Rows Width at ISO Center")) {
										switch (container1) {
										case 0: daValue += " = Closed"; break;
										case 1: daValue += " = 1.25"; break;
										case 2: daValue += " = 2.50"; break;
										case 3: daValue += " = 3.75"; break;
										case 4: daValue += " = 5.00"; break;
										case 5: daValue += " = 6.25"; break;
										case 6: daValue += " = 7.50"; break;
										case 7: daValue += " = 8.75"; break;
										case 8: daValue += " = 10.00"; break;
										case 9: daValue += " = 0.625"; break;
										case 10: daValue += " = 1.875"; break;
										}
									}
								}

								else if (fileVR.equals("SS") || Field.VR.equals("SS")) {
									short container1;

									// The cast on the high byte keeps the sign: little-endian FF
									// FF gives (short)(-256 + 255), which is -1.
									if (flag_swapDicomSet) 
										container1=  (short) (((short)fieldarraybuf[0]<< 8) + 
												(fieldarraybuf[1]& 0xff)); 

									else {
										container1=  (short) (((short)fieldarraybuf[1]<< 8) + 
												(fieldarraybuf[0]& 0xff)); 
									}
									daValue=	String.valueOf(container1); 

									if (Field.Name.equals(  "PixelPaddingValue")) {
										imageParameters.PixelPaddingValue = container1;

									}
								}

								else if ((fileVR.equals("UL"))||(Field.VR.equals("UL"))||(Field.VR.equals("up"))) {
									int container1;
									if (flag_swapDicomSet) container1 =((fieldarraybuf[0]&0xff)<< 24) +((fieldarraybuf[1]&0xff)<< 16) +((fieldarraybuf[2]&0xff)<< 8) + (fieldarraybuf[3]&0xff); 
									else container1 =((fieldarraybuf[3]&0xff)<< 24) +((fieldarraybuf[2]&0xff)<< 16) +((fieldarraybuf[1]&0xff)<< 8) + (fieldarraybuf[0]&0xff); 
									daValue=  String.valueOf(container1);
								}

								else if (Field.VR.equals("AT"))	{
									// An attribute tag value holds a group and an element of 16
									// bits each, shown in the same "(GGGG,EEEE)" form as the
									// report tags.
									int v1,v2;
									if (flag_swapDicomSet) {
										v1=	((fieldarraybuf[0]& 0xff)<< 8) + 
												(fieldarraybuf[1]& 0xff); 
										v2=	((fieldarraybuf[2]& 0xff)<< 8) + 
												(fieldarraybuf[3]& 0xff);
									}
									else {
										v1=	((fieldarraybuf[1]& 0xff)<< 8) + 
												(fieldarraybuf[0]& 0xff); 
										v2=	((fieldarraybuf[3]& 0xff)<< 8) + 
												(fieldarraybuf[2]& 0xff);
									}
									daValue=composeDicomTag(v1,v2);
								}

								else if (fileVR.equals("DA") || Field.VR.equals("DA")) {
									daValue=getandPurgeStringFieldFromArray(fieldarraybuf,0,fieldLength);
									daValue=inspectDicomDate(daValue);

								}


								else if (fileVR.equals("US") || Field.VR.equals("US")) {

									int container1;

									// Bytes 00 02 give 512 in little-endian order and 2 when the
									// header is swapped.
									if (flag_swapDicomSet) {
										container1 = ((fieldarraybuf[0]& 0xff)<< 8) + (fieldarraybuf[1]& 0xff); 
									}
									else {
										container1 = ((fieldarraybuf[1]& 0xff)<< 8) + (fieldarraybuf[0]& 0xff); 
									}
									daValue = String.valueOf(container1); 

									if (Field.Name.equals("Rows")) {
										if (!flag_iconImage) {
											showInfoField(Field.Tag+" Rows = "+container1);
											imageParameters.Rows=container1;
											// The pointer is just past the 2-byte value, so
											// subtracting 2 gives the file position of the value.
											long fpp=source.getFilePointer()-2;
											showInfoField("Rows at #"+fpp);
											imageParameters.RowsOffset=(int)fpp;
										}
										else {
											showInfoField(Field.Tag+" RowsIcon = "+container1);
											imageParameters.RowsIcon=container1;
										}
									}
									else if (Field.Name.equals("Columns")) {
										if (!flag_iconImage) {
											showInfoField(Field.Tag+" Columns = "+container1);
											imageParameters.Columns=container1;
											long fpp=source.getFilePointer()-2;
											showInfoField("Columns at #"+fpp);
											imageParameters.ColumnsOffset=(int)fpp;
										}
										else {
											showInfoField(Field.Tag+" ColumnsIcon = "+container1);
											imageParameters.ColumnsIcon=container1;
										}
									}
									else if (Field.Name.equals("SamplesPerPixel") && !flag_iconImage) {
										showInfoField(Field.Tag+" Samples Per Pixels = "+container1);
										imageParameters.SamplesPerPixel=container1;
									}
									else if (Field.Name.equals("BitsAllocated")) {
										if (!flag_iconImage) {
											showInfoField(Field.Tag+" Bits Allocated = "+container1);
											imageParameters.BitsAllocated=container1;
										}
										else {
											showInfoField(Field.Tag+" Bits AllocatedIcon = "+container1);
											imageParameters.BitsAllocatedIcon=container1;
										}
									}
									else if (Field.Name.equals("BitsStored")) {
										if (!flag_iconImage) {
											showInfoField(Field.Tag+" Bits Stored = "+container1);
											imageParameters.BitsStored=container1;
										}
										else {
											showInfoField(Field.Tag+" Bits StoredIcon = "+container1);
											imageParameters.BitsStoredIcon=container1;
										}
									}
									else if (Field.Name.equals("HighBit")) {
										if (!flag_iconImage) {
											showInfoField(Field.Tag+" High Bit = "+container1);
											imageParameters.HighBit=container1;
										}
										else {
											showInfoField(Field.Tag+" High BitIcon = "+container1);
											imageParameters.HighBitIcon=container1;
										}
									}
									else if (Field.Name.equals("PixelRepresentation") && !flag_iconImage) {
										showInfoField(Field.Tag+" Pixel Representation = "+container1);
										imageParameters.PixelRepresentation=container1;
									}
									else if (Field.Name.equals("PlanarConfiguration") && !flag_iconImage) {
										showInfoField(Field.Tag+" Planar Configuration = "+container1);
										imageParameters.PlanarConfiguration=container1;
									}

								}

								else {

									// All remaining VRs are shown as text cut at the first NUL.
									daValue=getandPurgeStringFieldFromArray(fieldarraybuf,0,fieldLength);



									
									if ((Group==0x002)&&(Element==0x0010))	{
										// Stored for use at the first group 0008 element; NUL
										// padding has already been cut, which lets the UID
										// comparisons there match exactly.
										transferSyntax=daValue;
										showInfoField("Transfer Syntax UID found");
									}
									
									
									
									else if (((Field.Name.equals("PatientsName")||(Field.Name.equals(	"PatientID"))))&&!syntaxCheck.startsWith("1.2.840.10008.1.3.10")) {
										// Patient name and ID values are replaced by a placeholder
										// in the report and in the parameters.
										daValue=" *** Private Field ***";
									}

									else {
										if (  (Field.Name.equals(  "PatientPosition")) ) {
											imageParameters.PatientPosition=daValue;
										}

										else if (Field.Name.equals("ManufacturerModelName")) {
											imageParameters.ManufacturersModelName=daValue;
										}

										else if (  (Field.Name.equals(  "PhotometricInterpretation")) ) {

											showInfoField(Field.Tag+" Photometric Interpretation = "+daValue);
											imageParameters.PhotometricInterpretation=daValue;
										}
										else if (  (Field.Name.equals(  "RescaleIntercept")) ) {
											showInfoField(Field.Tag+" Rescale Intercept = "+daValue);
											// Parsed as a float and truncated: "-1024.0" gives
											// -1024 and "1.5" gives 1. A value that does not parse
											// throws NumberFormatException, which aborts the whole
											// load through the outer catch.
											imageParameters.RescaleIntercept=(int)Float.parseFloat(daValue);
										}

										else if (  (Field.Name.equals(  "RescaleSlope"))) 
										{
											showInfoField(Field.Tag+" Rescale Slope = "+daValue);
											imageParameters.RescaleSlope = (int)Float.parseFloat(daValue);
											if (imageParameters.RescaleSlope==0) imageParameters.RescaleSlope=1;
										}

										else if (  (Field.Name.equals(  "LossyImageCompression"))) 
										{
											daValue = daValue.trim();

											try {

												// "01" gives true and "00" gives false; text that is
												// not an integer only prints an error and leaves the
												// flag unchanged.
												if (Integer.parseInt(daValue)!=0) {
													imageParameters.lossyImageCompression=true;
												}
											}
											catch (Exception e5) {
												showInfoRed(" **** error in String to Integer conversion ****");
											}
										}



										else if (  (Field.Name.equals(  "NumberOfFrames"))) 
										{
											showInfoField(Field.Tag+" Number Of Frames = "+daValue);
											daValue = daValue.trim();

											try {
												imageParameters.NumberOfFrames = Integer.parseInt(daValue);


											}
											catch (Exception e5) {
												showInfoRed(" **** error in String to Integer conversion ****");
											}
										}

										else if (  (Field.Name.equals(  "WindowCenter"))) 
										{

											showInfoField(Field.Tag+" Window Center = "+daValue);

											// Only the first of several backslash-separated values
											// is used: "40\80" gives a center of 40.
											daValue = new StringTokenizer(daValue,"\\").nextToken().trim();


											imageParameters.WindowCenter = (int)Float.parseFloat(daValue);

										}

										else if (  (Field.Name.equals( "WindowWidth"))) 
										{

											showInfoField(Field.Tag+" Window Width = "+daValue);

											daValue = new StringTokenizer(daValue,"\\").nextToken().trim();
											imageParameters.WindowWidth = (int)Float.parseFloat(daValue);
										}

										else if (  (Field.Name.equals(  "PixelSpacing"))) {


											// Only the first value, the row spacing, is kept:
											// "0.5\0.6" gives 0.5.
											StringTokenizer stPS = new StringTokenizer(daValue,"\\");
											String Value;
											Value = stPS.nextToken();
											imageParameters.PixelSpacing = Float.parseFloat(Value);
											showInfoField(Field.Tag+" Pixel Size = "+imageParameters.PixelSpacing);



										}

										else if (  (Field.Name.equals( "DistanceSourceToPatient"))) {
											imageParameters.DistanceSourceToPatient=Float.parseFloat(daValue);
											showInfoField(Field.Tag+" Distance Source To Patient = "+imageParameters.DistanceSourceToPatient);
										}


										else if (  (Field.Name.equals(  "SliceLocation"))) {
											imageParameters.SliceLocation=Float.parseFloat(daValue);
											showInfoField(Field.Tag+" Slice Location = "+imageParameters.SliceLocation);
										}

										else if (  (Field.Name.equals(  "GantryDetectorTilt"))) {
											imageParameters.GantryDetectorTilt=Float.parseFloat(daValue);
											showInfoField(Field.Tag+(" Gantry Detector Tilt = "+imageParameters.GantryDetectorTilt));
										}

										else if (  (Field.Name.equals(  "ImagePositionPatient"))) 
										{
											// Only X and Y are kept; a value with fewer than two
											// components throws from nextToken and ends the load
											// through the outer catch.
											StringTokenizer stPS = new StringTokenizer(daValue,"\\");
											String Value;
											Value = stPS.nextToken();

											imageParameters.ImagePositionPatientX = Float.parseFloat(Value);

											Value = stPS.nextToken();
											imageParameters.ImagePositionPatientY = Float.parseFloat(Value);

										}


										else if (  (Field.Name.equals(  "ImageOrientationPatient"))) 
										{

											// Keeps only the x and y cosines of the row direction,
											// the first two of the six values.
											StringTokenizer stPS = new StringTokenizer(daValue,"\\");
											String Value;
											Value = stPS.nextToken();

											imageParameters.ImageOrientationPatientX = Float.parseFloat(Value);

											Value = stPS.nextToken();
											imageParameters.ImageOrientationPatientY = Float.parseFloat(Value);


										}


										// study, series, acquisition and image numbers
										else if (Tag.startsWith("(0020,00")) {

											// Element 0010 restarts the string, while 0011 to 0013
											// append to it, so the result depends on file order.
											if (Tag.endsWith("10)")) {
												imageParameters.imageDetail="Ex "+Util.format(daValue.trim(),5);

											}
											else if (Tag.endsWith("11)")) {
												imageParameters.imageDetail+="  Ser "+Util.format(daValue.trim(),3);
											}
											else if (Tag.endsWith("12)")) {
												imageParameters.imageDetail+="  Acq "+Util.format(daValue.trim(),3);
											}

											else if (Tag.endsWith("13)")) {
												imageParameters.imageDetail+="  Im "+Util.format(daValue.trim(),3);
											}
										}



									}
								}





								if (flag_showAllDicomFields) {



									HReportTag[NField]=Field.Tag;
									HReportVR[NField]=Field.VR;
									HReportItem[NField]=Field.Name;
									// In the full report, UID values are replaced by inspectUID's
									// display text, which may be a rejection message.
									if (Field.VR.equals("UI")) daValue=inspectUID(daValue);
									if (flag_iconImage) HReportItem[NField] += " (Icon)";
									HReportValue[NField++]=daValue;

								}

								else {




									// Group is decimal here, so only even groups 0x0008 to 0x0027
									// are listed: (0010,0010) in group 16 is kept, and (0028,0010)
									// in group 40 is not.
									if ( Field.Name.endsWith( "GroupLength")
											||Field.Name.endsWith( "UID")
											||Group>=40 || Group < 8 || Group % 2 != 0){
									}

									else {
										HReportTag[NField]=Field.Tag;
										HReportVR[NField]=Field.VR;
										HReportItem[NField]=Field.Name;
										if (flag_iconImage) HReportItem[NField] += " (Icon)";
										HReportValue[NField++]=daValue;
									}
								}



								daValue = "";

							}

							else {

								long offset = 0;
								try {
									offset = source.getFilePointer();
								} catch (IOException e) {
									System.out.println(e);
								}

								// Skipped content is reported only while private display is on: a
								// block row for a positive length, or "There's no data" for an
								// empty non-zero tag. The tag (0000,0000) adds nothing.
								source.skipBytes(fieldLength);

								if (fieldLength > 0 && flag_showPrivateDicomFields) {
									HReportTag[NField] = Field.Tag;
									HReportVR[NField] = Field.VR;
									HReportItem[NField] = "*** Block ***";

									HReportValue[NField++] = "Skipping: " + Integer.toString(fieldLength) + " bytes at #" + offset
											+ "(d)";
								}
								else if (Group + Element > 0 && flag_showPrivateDicomFields) {
									HReportTag[NField] = Field.Tag;
									HReportVR[NField] = Field.VR;
									HReportItem[NField] = Field.Name;
									HReportValue[NField++] = "There's no data";
								}
							}

						}


					}

					// stop after more than two consecutive empty tags
					if ((Group+Element)==0) {
						if (++cycle>2) {
							// Setting the counter to the maximum ends the for loop at its next
							// test.
							fieldCount = maxcycle; 


						}
					} else cycle = 0;



				}




				try {
					// After the loop, one still-open sequence is closed if the position four bytes
					// ahead is past its recorded end.
					long fp1=source.getFilePointer()+4;
					if ((Limit>0)&&(fp1>SQLimitOffset[Limit])) {
						HReportTag[NField]="";
						HReportVR[NField]="na";
						HReportItem[NField]=SQITEMname[Limit]+": End";
						HReportValue[NField]="";
						for (int t=0;t<Limit;t++) HReportValue[NField]+="<";

						HReportValue[NField++]+=" Sequence End";

						SQLimitOffset[Limit]=0;
						Limit--;

					}
				}
				catch (IOException e) {
					showInfoRed(	e.toString());

				}



				if (flagDumpAllFields) {
					for (int t=0;t<200;t++) System.out.println(HReportTag[t]+"\t"+HReportVR[t]+"\t"+HReportItem[t]+"\t"+HReportValue[t]);
				}

				if ((syntaxCheck.startsWith("1.2.840.10008.1.3.10")) && flag_VolumeRadio) {
					try {source.close();}
					catch (Exception e) {showInfoRed(	e.toString());}
					return	1;
				}




				// Without pixel data, rows or columns the method returns 1 and leaves
				// thisImageFile as it was, so getImageParameters still returns the previous file's
				// parameters. The wait loop makes the reported time at least 1 ms.
				if ((imageParameters.PixelDataOffset == 0) ||  (imageParameters.Columns == 0) || (imageParameters.Rows == 0)) {
					long t1 = System.currentTimeMillis();
					while (t1 <= t0) 	{
						t1 = System.currentTimeMillis();
					}
					showInfoRed(	filename+" :***** DICOM Pixel Data not found *****"+",  Time for parsing "+NField+" fields (ms): "+(t1-t0));


					try { source.close(); }
					catch (Exception e) {
						showInfoRed(	e.toString());
					}


					return 1;
				}


				if (flag_VolumeRadio) {
					// Signed pixels: rescale is 1824 plus the intercept, so an intercept of -1024
					// gives 800, equal to Addedrescale. Unsigned pixels: 1024 plus the intercept,
					// so -1024 gives 0.
					if (imageParameters.PixelRepresentation == 1) {
						if (imageParameters.RescaleIntercept == 0 ) {
							rescale = 1824;
							Addedrescale = 800;
						} 
						else {
							rescale = imageParameters.RescaleIntercept + 1824; 
							Addedrescale = 800;
						} 
					} 
					else {
						rescale = 1024 + imageParameters.RescaleIntercept;
						Addedrescale = 0; 
					}
				}


				depth = imageParameters.BitsAllocated;


				pixel_size = imageParameters.PixelSpacing;


				if (pixel_size != 0.0) {
					flag_pixelSizeDefined=true; 
				} 
				else pixel_size = 1;

				// Computed only when spacing is known and both position coordinates are nonzero;
				// otherwise the offsets keep their values from an earlier load.
				if (flag_pixelSizeDefined && imageParameters.ImagePositionPatientX != 0 && imageParameters.ImagePositionPatientY != 0) { 

					double cosTilt;
					cosTilt= (float)Math.cos(imageParameters.GantryDetectorTilt/180.0f*Math.PI);

					if (Math.rint(imageParameters.ImageOrientationPatientX) ==1.0 && (imageParameters.ImageOrientationPatientY == 0)) {
						// Half the image width minus the patient position, negated. Spacing 0.5,
						// 512 columns and X -128 give -(128 - 128) = 0. Rows 512, no tilt and Y
						// -100 give -(128 - 100) = -28. The row term is scaled by the cosine of
						// the gantry tilt.
						XreconOffset=(-(pixel_size*imageParameters.Columns/2+imageParameters.ImagePositionPatientX));
						YreconOffset=(-(pixel_size*imageParameters.Rows/2*(float)cosTilt+imageParameters.ImagePositionPatientY));
					}

					else if (Math.rint(imageParameters.ImageOrientationPatientX)==-1.0 && (imageParameters.ImageOrientationPatientY == 0)) {
						XreconOffset=((pixel_size*imageParameters.Columns/2-imageParameters.ImagePositionPatientX));
						YreconOffset=((pixel_size*imageParameters.Rows/2*(float)cosTilt-imageParameters.ImagePositionPatientY));
					}


				}


				long t1 = System.currentTimeMillis();
				while (t1 <= t0) 	{
					t1 = System.currentTimeMillis();
				}
				// Published before the JPEG check below, so a lossy JPEG file still updates
				// thisImageFile.
				thisImageFile=imageParameters;

				long t10 = t0;

				if (imageParameters.PhotometricInterpretation.startsWith("RGB")) {
					image_type = 1;
				}
				

				// Transfer syntaxes in the 1.2.840.10008.1.2.4 JPEG family that are flagged lossy
				// end the load here, after marking the image type.
				if (transferSyntax.startsWith("1.2.840.10008.1.2.4")&& imageParameters.lossyImageCompression) {
					showInfoField("Dicom lossy jpeg compression");
					image_type = 1;

						
					try { source.close(); }
					catch (Exception e) {
						showInfoRed(	e.toString());
					}

					return 1;
				}
	

				if (imageParameters.WindowCenter !=0 || imageParameters.WindowWidth != 0) {
					showInfoField(" WW&Wl present");



					if (lutW !=imageParameters.WindowWidth || lutL!=imageParameters.WindowCenter) {	


								showInfoField(" using Dicom WW & WL");

								if (imageParameters.RescaleSlope==0) imageParameters.RescaleSlope=1;


							}
				}


				if (flag_VolumeRadio && !syntaxCheck.startsWith("1.2.840.10008.1.3.10")) {
					t10 = System.currentTimeMillis();
					while (t10 <= t1) 	{
						t10 = System.currentTimeMillis();
					}
				}

				showInfoField(filename+" :DICOM Image loaded in (ms): "+(t10-t0)+"  Time for parsing "+NField+" fields (ms): "+(t1-t0));

				try { source.close(); }
				catch (Exception e) {
					showInfoRed(	e.toString());
				}

				return 1;


			}


		}

		catch (Exception e) {

			// Any exception during parsing lands here. The fields below are derived from whatever
			// was parsed before the failure, and thisImageFile is not replaced. For unsigned
			// pixels this path sets rescale to 1024 without adding the intercept.
			showInfoRed(filename+" : ******* Error during DICOM header parsing or EOF ******");

			if (flag_VolumeRadio) {
				if (imageParameters.PixelRepresentation == 1 ) {
					if (imageParameters.RescaleIntercept == 0 ) {
						rescale = 1824;
						Addedrescale = 800;
					} 
					else {
						rescale = imageParameters.RescaleIntercept + 1824; 
						Addedrescale = 800;
					} 
				} else {
					rescale = 1024;
					Addedrescale = 0; 
				}
			}

			depth = imageParameters.BitsAllocated;


			pixel_size = imageParameters.PixelSpacing;


			if (pixel_size != 0.0) flag_pixelSizeDefined=true; 
			else pixel_size = 1;


			if (imageParameters.WindowCenter !=0 || imageParameters.WindowWidth != 0) {
				showInfoRed(" WW&Wl present");

				if (lutW !=imageParameters.WindowWidth || lutL!=imageParameters.WindowCenter) {	
					showInfoField(" using Dicom WW & WL");
				}
			}


			if (imageParameters.PhotometricInterpretation.startsWith("RGB")) {
				image_type = 1;
			}

			try { if (source!=null) source.close(); }
			catch (IOException e1) {
				showInfoRed(e1.toString());
			}

			return 1;

		}
		// Reached only when the file was not recognised as DICOM.
		try { source.close(); }
		catch (Exception e) {
			showInfoRed(e.toString());
		}

		return 0;



	}





	/**
	 * Prints only while flag_showInfoField is true.
	 */
	void showInfoField(String myString) {
		if (flag_showInfoField) System.out.println(myString);
	}

	void showInfo(String myString) {
		System.out.println(myString);
	}
	/**
	 * Same console output as showInfo; there is no separate channel for error messages.
	 */
	void showInfoRed(String myString) {
		System.out.println(myString);
	}

	/**
	 * Returns the group 0020 identity string of the last published file, or an empty string before
	 * any successful load.
	 */
	String getImageDetail(){
		return getImageParameters().imageDetail;
	}

	DicomDisplayStructure getImageParameters(){
		return thisImageFile;
	}

	/**
	 * Prints the last published parameters. The support-data offsets are printed only when the
	 * MD1supportdata offset is nonzero. The two byte-order lines reflect the flags of the most
	 * recent load attempt, which may differ from the published parameters after a failed load.
	 */
	void showImageParameters(){
		DicomDisplayStructure imageParameters = getImageParameters();
		System.out.println("PixelDataOffset: "+imageParameters.PixelDataOffset);
		System.out.println("Rows: "+imageParameters.Rows);
		System.out.println("Columns: "+imageParameters.Columns);
		System.out.println("Planes: "+imageParameters.Planes);
		System.out.println("SamplesPerPixel: "+imageParameters.SamplesPerPixel);
		System.out.println("BitsAllocated: "+imageParameters.BitsAllocated);
		System.out.println("BitsStored: "+imageParameters.BitsStored);
		System.out.println("PixelPaddingValue: "+imageParameters.PixelPaddingValue);
		System.out.println("RescaleIntercept: "+imageParameters.RescaleIntercept);
		System.out.println("PixelRepresentation: "+imageParameters.PixelRepresentation);
		System.out.println("PlanarConfiguration: "+imageParameters.PlanarConfiguration);
		System.out.println("PhotometricInterpretation: "+imageParameters.PhotometricInterpretation);
		System.out.println("NumberOfFrames: "+imageParameters.NumberOfFrames);
		System.out.println("Image Identity: "+imageParameters.imageDetail);
		if (imageParameters.MD1supportdata !=0 ) {
			System.out.println("MD1supportdata offset:\t"+imageParameters.MD1supportdata);
			System.out.println("MD2supportdata offset:\t"+imageParameters.MD2supportdata);
			System.out.println("NM1data offset:\t\t"+imageParameters.NM1data);
			System.out.println("NM1data offset:\t\t"+imageParameters.NM2data);
		}

		if (flag_swapDicomSet) System.out.println("Big Endian for Header Syntax");
		else System.out.println("Little Endian for Header Syntax ");

		if (flag_swap) System.out.println("Big Endian for Pixels");
		else System.out.println("Little Endian for Pixels");

	}


}
