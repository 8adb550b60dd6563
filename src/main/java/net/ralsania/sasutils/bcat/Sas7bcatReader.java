package net.ralsania.sasutils.bcat;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.sasutils.PositionAwareInputStream;

import org.apache.commons.io.input.RandomAccessFileInputStream;

/**
 * Java converter for SAS7BCAT catalog files (value labels).
 * 
 * <p>
 * Extracts value labels from SAS7BCAT files and stores them in a nested
 * structure.
 * </p>
 */
public class Sas7bcatReader {

	/** Binary signature of a SAS7BCAT file. */
	private static final byte[] SAS7BCAT_MAGIC = { 0, 0, 0, 0, 0, 0, 0, 0, // These 32 bytes are the magic number (signature) of the file
			0, 0, 0, 0, (byte) 0xc2, (byte) 0xea, (byte) 0x81, 0x63, (byte) 0xb3, 0x14, 0x11, (byte) 0xcf, (byte) 0xbd, (byte) 0x92, 0x08, 0x00,
			0x09, (byte) 0xc7, 0x31, (byte) 0x8c, 0x18, 0x1f, 0x10, 0x11 };

	/** Binary signature of a SAS7BDAT file. */
	private static final byte[] SAS7BDAT_MAGIC = { 0, 0, 0, 0, 0, 0, 0, 0, // These 32 bytes are the magic number (signature) of the file
			0, 0, 0, 0, (byte) 0xc2, (byte) 0xea, (byte) 0x81, 0x60, (byte) 0xb3, 0x14, 0x11, (byte) 0xcf, (byte) 0xbd, (byte) 0x92, 0x08, 0x00,
			0x09, (byte) 0xc7, 0x31, (byte) 0x8c, 0x18, 0x1f, 0x10, 0x11 };

	/** Marker value for 4-byte alignment and the 64-bit layout. */
	private static final int SAS_ALIGNMENT_OFFSET_4 = 0x33;

	/** Endianness of a SAS7BCAT file. */
	private static final int SAS_ENDIAN_BIG = 0x00;
	private static final int SAS_ENDIAN_LITTLE = 0x01;

	/** Useful blocks of a SAS7BCAT file. */
	private static final int SAS_CATALOG_FIRST_INDEX_PAGE = 1;
	private static final int SAS_CATALOG_USELESS_PAGES = 3;

	private static final String CHARSET_WINDOWS_1252 = "windows-1252";
	private static final String CHARSET_X_WINDOWS_949 = "x-windows-949";

	/**
	 * Charset table, which maps SAS encoding ID to Java encoding name.
	 */
	private static final Map<Integer, String> CHARSET_TABLE = new LinkedHashMap<>();

	static {
		// Codes 0, 62 and 204 map to windows-1252, which is also the fallback for codes not listed
		// here.
		CHARSET_TABLE.put(0, CHARSET_WINDOWS_1252); // 英語
		CHARSET_TABLE.put(20, "UTF-8"); // UTF-8 のコードページ
		CHARSET_TABLE.put(28, "US-ASCII"); // テキスト・エンコーディングなし (アスキー)
		CHARSET_TABLE.put(29, "ISO-8859-1"); // Latin1
		CHARSET_TABLE.put(30, "ISO-8859-2"); // Latin2
		CHARSET_TABLE.put(31, "ISO-8859-3"); // Latin3
		CHARSET_TABLE.put(32, "ISO-8859-4"); // Latin4
		CHARSET_TABLE.put(33, "ISO-8859-5"); // キリル文字
		CHARSET_TABLE.put(34, "ISO-8859-6"); // アラビア語
		CHARSET_TABLE.put(35, "ISO-8859-7"); // ギリシャ語
		CHARSET_TABLE.put(36, "ISO-8859-8"); // ヘブライ語
		CHARSET_TABLE.put(37, "ISO-8859-9"); // Latin5
		CHARSET_TABLE.put(40, "ISO-8859-15"); // ラテン 9
		CHARSET_TABLE.put(41, "IBM437"); // テキスト・エンコーディング (OEM-US)
		CHARSET_TABLE.put(42, "IBM850"); // テキスト・エンコーディング (OEM-W Ex-Europe)
		CHARSET_TABLE.put(43, "IBM852"); // テキスト・エンコーディング (OEM/Latin2)
		CHARSET_TABLE.put(45, "IBM858"); // テキスト・エンコーディング (OEM-W Europe)
		CHARSET_TABLE.put(49, "IBM866"); // テキスト・エンコーディング (キリル系 DOS)
		CHARSET_TABLE.put(51, "x-IBM874"); // タイ語
		CHARSET_TABLE.put(60, "windows-1250"); // Windows Central Europe
		CHARSET_TABLE.put(61, "windows-1251"); // キリル文字
		CHARSET_TABLE.put(62, CHARSET_WINDOWS_1252); // Latin1
		CHARSET_TABLE.put(63, "windows-1253"); // ギリシャ語
		CHARSET_TABLE.put(64, "windows-1254"); // Latin5
		CHARSET_TABLE.put(65, "windows-1255"); // ヘブライ語
		CHARSET_TABLE.put(66, "windows-1256"); // アラビア語
		CHARSET_TABLE.put(67, "windows-1257"); // エストニア語、リトアニア語、ラトビア語など
		CHARSET_TABLE.put(68, "windows-1258"); // ベトナム語
		CHARSET_TABLE.put(69, "x-MacRoman"); // 英語 (Mac)
		CHARSET_TABLE.put(118, "Big5"); // Big5 のコードページ
		CHARSET_TABLE.put(123, "Big5"); // Big5 のコードページ
		CHARSET_TABLE.put(125, "GB18030"); // GB18030 のコードページ
		CHARSET_TABLE.put(126, "GBK"); // GBK のコードページ
		CHARSET_TABLE.put(134, "EUC-JP"); // EUC 日本語テキスト・エンコーディング
		CHARSET_TABLE.put(136, CHARSET_X_WINDOWS_949); // 朝鮮語のコードページ
		CHARSET_TABLE.put(138, "Shift_JIS"); // 日本語のコードページ
		CHARSET_TABLE.put(140, "EUC-KR"); // 朝鮮語のコードページ
		CHARSET_TABLE.put(141, CHARSET_X_WINDOWS_949); // 朝鮮語のコードページ
		CHARSET_TABLE.put(142, CHARSET_X_WINDOWS_949); // 朝鮮語のコードページ
		CHARSET_TABLE.put(167, "ISO-2022-JP"); // ISO-2022-JP
		CHARSET_TABLE.put(168, "ISO-2022-KR"); // ISO-2022-KR
		CHARSET_TABLE.put(204, CHARSET_WINDOWS_1252);
		CHARSET_TABLE.put(205, "GB18030"); // GB18030 のコードページ
	}

	// ファイル・メタデータ
	/** 64bit 対応かどうか。32bit はページ数やインデックスのポインタが 32bit の無符号整数になっているのに対し、64bit は 64bit になっている。 */
	private boolean u64;
	/** アライメント調整値（0 または 4 byte）。 */
	private int pad1;
	/** エンディアンについては、ファイルによってリトル・エンディアンかビッグ・エンディアンになっているので注意。 */
	private boolean littleEndian;
	/** ヘッダー・サイズ。最低でも 1024byte。 */
	private long headerSize;
	/** ページ・サイズ。ファイルを固定長に分割したサイズ。 */
	private long pageSize;
	/** ページ枚数。 */
	private long pageCount;
	/** 文字列の解読に使う文字セット。 */
	private Charset charset;
	/**
	 * These are the stride of one XLSR record and the offset of its type byte, both set in read.
	 */
	private long xlsrSize;
	private long xlsrOOffset;

	// XLSR ページ・ポインター
	/**
	 * XLSR から取得したブロック・ポインターを格納するためのリスト。
	 * 上位 32bit がページ番号、下位がページ内の位置。
	 */
	private final List<Long> blockPointers = new ArrayList<>();

	// 値ラベルのマップ
	/** 値ラベルを保持するマップ */
	private final Map<String, Map<String, String>> valueLabelSets = new LinkedHashMap<>();

	/** ヘッダーの共通（32bit） サイズ */
	private static final int HEADER_START_SIZE = 164;

	/**
	 * Each call uses a fresh reader. The result maps each set name to its value-to-label map, in
	 * the order first read.
	 */
	public static Map<String, Map<String, String>> parse(Path path) throws IOException {
		Sas7bcatReader parser = new Sas7bcatReader();
		parser.read(path);
		return parser.valueLabelSets;
	}

	private void read(Path path) throws IOException {
		// The true flag makes closing the stream also close the RandomAccessFile.
		try (InputStream in = new RandomAccessFileInputStream(new RandomAccessFile(path.toFile(), "r"), true)) {
			PositionAwareInputStream raf = new PositionAwareInputStream(in);
			// ヘッダーの解析
			readHeader(raf);

			// XLSR のバイト数・サイズを 32bit・16bit 用に設定
			xlsrSize = 212 + pad1;
			long xlsrOffset = 856 + 2 * pad1;
			xlsrOOffset = 50 + pad1;

			// 64bit の場合はオフセットとサイズを拡張する
			if (u64) {
				xlsrOffset += 144;
				xlsrSize += 72;
				xlsrOOffset += 24;
			}

			// 初めて出現する XLSR が出現するページ番号
			byte[] page = new byte[(int) pageSize];
			// Index pages count from 0 here, so page 1 starts one page after the header.
			raf.seek(headerSize + (SAS_CATALOG_FIRST_INDEX_PAGE * pageSize));
			readFully(raf, page);
			augmentIndex(page, (int) xlsrOffset, (int) (pageSize - xlsrOffset));

			// それに続く XLSR を順番に読み込むが、ヘッダーが XLSR になっていないものは除外する
			int pageHeaderSize = u64 ? 32 : 16;
			// Pages below 3 are not scanned here. Page 1 was already read above at its own offset.
			for (long i = SAS_CATALOG_USELESS_PAGES; i < pageCount; i++) {
				raf.seek(headerSize + (i * pageSize));
				readFully(raf, page);
				// On later pages "XLSR" follows the page header directly. That header is 16 bytes
				// in the 32-bit layout and 32 bytes in the 64-bit layout.
				if (page.length >= pageHeaderSize + 4 && matchBytes(page, pageHeaderSize, "XLSR")) {
					augmentIndex(page, pageHeaderSize, (int) (pageSize - pageHeaderSize));
				}
			}

			// 取得したエントリーを昇順にして重複を除外
			sortAndDedup();

			// 各ブロック・ポインターを読み込み、値ラベルを解析。
			for (long bp : blockPointers) {
				// Reverses the packing done in augmentIndex. The position was read as 16 bits, so
				// masking with 0xffff loses nothing.
				int startPage = (int) (bp >>> 32); // 上位 32bit
				int startPagePos = (int) (bp & 0x0000ffffL); // 下位 16bit
				int bufferLen = blockSize(raf, startPage, startPagePos);
				if (bufferLen <= 0) {
					continue;
				}
				byte[] buffer = new byte[bufferLen];
				readBlock(raf, buffer, startPage, startPagePos);
				parseBlock(buffer);
			}
		}
	}

	/**
	 * ヘッダーの解析。SAS Magic Number・エンディアン・ページ・サイズ・ページ数
	 * 
	 * @param raf 入力ストリーム
	 * @throws IOException
	 */
	private void readHeader(PositionAwareInputStream raf) throws IOException {
		byte[] headerStartBytes = new byte[HEADER_START_SIZE];
		readFully(raf, headerStartBytes);

		// マジックナンバーを読み込み、既知のものと合致するものかを判断。合致しない場合は、処理を中断
		byte[] magic = Arrays.copyOfRange(headerStartBytes, 0, 32);
		if (!Arrays.equals(magic, SAS7BCAT_MAGIC) && !Arrays.equals(magic, SAS7BDAT_MAGIC)) {
			throw new IOException("Not a valid SAS7BCAT file (bad magic number)");
		}

		// The same 0x33 value selects the 64-bit layout at byte 32 and the 4-byte padding at byte
		// 35.
		int u64Marker = headerStartBytes[32] & 0xFF;
		int alignFlag = headerStartBytes[35] & 0xFF;
		int endian = headerStartBytes[37] & 0xFF;
		int encodingCode = headerStartBytes[70] & 0xFF;

		if (alignFlag == SAS_ALIGNMENT_OFFSET_4) {
			pad1 = 4;
		}

		u64 = (u64Marker == SAS_ALIGNMENT_OFFSET_4);

		// Endian
		switch (endian) {
			case SAS_ENDIAN_LITTLE:
				littleEndian = true;
				break;
			case SAS_ENDIAN_BIG:
				littleEndian = false;
				break;
			default:
				throw new IOException("Unknown endianness: " + endian);
		}

		// エンコーディングを Charset に変換
		String charsetName = CHARSET_TABLE.getOrDefault(encodingCode, CHARSET_WINDOWS_1252);
		try {
			charset = Charset.forName(charsetName);
		} catch (Exception e) {
			charset = StandardCharsets.ISO_8859_1; // 未対応の文字セットは ISO-8859-1 で代替
		}

		// タイムスタンプ・データ（各 8 byte）を読み飛ばす
		raf.seek(HEADER_START_SIZE + pad1);
		byte[] crTime = new byte[8];
		byte[] moTime = new byte[8];
		byte[] crTimeDiff = new byte[8];
		byte[] moTimeDiff = new byte[8];
		readFully(raf, crTime);
		readFully(raf, moTime);
		readFully(raf, crTimeDiff);
		readFully(raf, moTimeDiff);

		// ヘッダー・サイズ・ページ・サイズ（各 32bit）
		byte[] buf = new byte[8];
		readFully(raf, buf);
		headerSize = readUint32(buf, 0);
		pageSize = readUint32(buf, 4);

		// ヘッダー・サイズとページ・サイズのバイト長としては妥当か
		if (headerSize < 1024 || pageSize < 1024) {
			throw new IOException("Invalid header_size or page_size");
		}
		if (headerSize > 16 * 1024 * 1024 || pageSize > 16 * 1024 * 1024) {
			throw new IOException("Header or page size too large");
		}

		// ページ数。
		if (u64) {
			byte[] buf8 = new byte[8];
			readFully(raf, buf8);
			pageCount = readUint64(buf8, 0);
		} else {
			byte[] buf4 = new byte[4];
			readFully(raf, buf4);
			pageCount = readUint32(buf4, 0);
		}
		if (pageCount > 16 * 1024 * 1024) {
			throw new IOException("Page count too large: " + pageCount);
		}

		// ヘッダーの末尾にシークして終了
		raf.seek(headerSize);
	}

	/**
	 * XLSRを読み込み、ブロック・ポインタを取り出す。
	 * 
	 * @param page データ・セクター
	 * @param offset オフセット
	 * @param len データ・セクターの長さ
	 */
	private void augmentIndex(byte[] page, int offset, int len) {
		// Steps one whole record (xlsrSize bytes) at a time, and only while a full record fits. If
		// "XLSR" is not at pos, it retries once 8 bytes further on. A second miss ends the scan of
		// this page.
		for (int pos = offset; pos + xlsrSize <= offset + len; pos += xlsrSize) {
			if (!matchBytes(page, pos, "XLSR")) {
				pos += 8;
			}
			if (pos + xlsrSize > offset + len || !matchBytes(page, pos, "XLSR")) {
				break;
			}

			// インデックス O 形式。PageNumber ＆ データ・セクターポインタで成る
			if (pos + (int) xlsrOOffset < page.length && page[pos + (int) xlsrOOffset] == 0x4f) {
				long pageNum;
				int pagePos;
				if (u64) {
					pageNum = readUint64(page, pos + 8);
					pagePos = readUint16(page, pos + 16);
				} else {
					pageNum = readUint32(page, pos + 4);
					pagePos = readUint16(page, pos + 8);
				}
				// Puts the page number in the upper 32 bits and the in-page position in the lower
				// bits, so sorting orders pointers by page, then by position. For example, page 5
				// at position 0x100 gives 0x0000000500000100.
				blockPointers.add(pageNum << 32 | pagePos);
			}
		}
	}

	/**
	 * インデックス・エントリから重複しているポインターを排除
	 */
	private void sortAndDedup() {
		// The sort also fixes the order in which blocks are read: by page, then by position.
		// Without removing duplicates, the same block would be parsed twice into one map.
		Collections.sort(blockPointers);
		if (blockPointers.size() <= 1) {
			return;
		}
		List<Long> deduped = new ArrayList<>();
		deduped.add(blockPointers.get(0));
		for (int i = 1; i < blockPointers.size(); i++) {
			// Uses equals because the list holds boxed Longs, and == would compare object
			// identity.
			if (!blockPointers.get(i).equals(blockPointers.get(i - 1))) {
				deduped.add(blockPointers.get(i));
			}
		}
		blockPointers.clear();
		blockPointers.addAll(deduped);
	}

	/**
	 * Calculate total size of a block in the data sector
	 *
	 * @param raf InputStream of the file
	 * @param startPage The first page to be read
	 * @param startPagePos The data sector (position) to be read from the page
	 * @return The size of a block
	 * @throws IOException if there is an issue with the stream
	 */
	private int blockSize(PositionAwareInputStream raf, int startPage, int startPagePos) throws IOException {
		int nextPage = startPage;
		int nextPagePos = startPagePos;
		int linkCount = 0;
		int bufferLen = 0;
		int chainLinkHeaderLen = u64 ? 32 : 16;

		// 異常な（範囲外の）ページが出現した場合に、無限ループとならないようにする措置
		while (nextPage > 0 && nextPagePos > 0 && nextPage <= pageCount && linkCount++ < pageCount) {
			// Chain-link page numbers count from 1 after the header, unlike the index page seek in
			// read. For example, page 1 at position 40 seeks to headerSize + 40.
			long seekPos = headerSize + (nextPage - 1) * pageSize + nextPagePos;
			raf.seek(seekPos);

			byte[] chainLink = new byte[chainLinkHeaderLen];
			readFully(raf, chainLink);

			int chainLinkLen;
			if (u64) {
				nextPage = (int) readUint32(chainLink, 0);
				nextPagePos = readUint16(chainLink, 8);
				chainLinkLen = readUint16(chainLink, 10);
			} else {
				nextPage = (int) readUint32(chainLink, 0);
				nextPagePos = readUint16(chainLink, 4);
				chainLinkLen = readUint16(chainLink, 6);
			}

			bufferLen += chainLinkLen;
		}
		return bufferLen;
	}

	/**
	 * Extract a complete block from the set of data sectors. The block is stored
	 * in chain links, which need to be reassembled in sequence
	 *
	 * @param raf InputStream of the file
	 * @param buffer Storage space dependent on buffer_len bytes
	 * @param startPage The first page to be read
	 * @param startPagePos The data sector (position) to be read from the page
	 * @throws IOException if there is an issue with the stream
	 */
	private void readBlock(PositionAwareInputStream raf, byte[] buffer, int startPage, int startPagePos) throws IOException {
		int nextPage = startPage;
		int nextPagePos = startPagePos;
		int linkCount = 0;
		int bufferOffset = 0;
		int chainLinkHeaderLen = u64 ? 32 : 16;

		// 異常な（範囲外の）ページが出現した場合に、無限ループとならないようにする措置
		while (nextPage > 0 && nextPagePos > 0 && nextPage <= pageCount && linkCount++ < pageCount) {
			long seekPos = headerSize + (nextPage - 1) * pageSize + nextPagePos;
			raf.seek(seekPos);

			byte[] chainLink = new byte[chainLinkHeaderLen];
			readFully(raf, chainLink);

			int chainLinkLen;
			if (u64) {
				nextPage = (int) readUint32(chainLink, 0);
				nextPagePos = readUint16(chainLink, 8);
				chainLinkLen = readUint16(chainLink, 10);
			} else {
				nextPage = (int) readUint32(chainLink, 0);
				nextPagePos = readUint16(chainLink, 4);
				chainLinkLen = readUint16(chainLink, 6);
			}

			if (bufferOffset + chainLinkLen > buffer.length) {
				throw new IOException("Chain link data exceeds buffer size");
			}

			// The stream sits right after the link header, so the link's data is read from that
			// point.
			readFully(raf, buffer, bufferOffset, chainLinkLen);
			bufferOffset += chainLinkLen;
		}
	}

	/**
	 * ブロックから値ラベルを読み込み、マップに格納する。
	 * 
	 * @param data ブロック（内部のデータ）
	 */
	private void parseBlock(byte[] data) {
		int dataSize = data.length;
		// The payload starts at 106 in the 32-bit layout and at 138 in the 64-bit layout. For
		// example, a 32-bit block with flag 0x0008 and a long name starts at 106 + 20 + 32 = 158.
		int payloadOffset = 0x6a;
		if (dataSize < payloadOffset) {
			return;
		}

		int flags = readUint16(data, 2);

		// フラグによって値ラベルおよびラベル名のデータの位置が変動する
		int pad = (flags & 0x0008) != 0 ? 4 : 0;

		// ラベル件数（容量・使用数）
		long labelCountCapacity;
		long labelCountUsed;
		if (u64) {
			labelCountCapacity = readUint64(data, 0x2a + pad);
			labelCountUsed = readUint64(data, 0x32 + pad);
			payloadOffset += 32;
		} else {
			labelCountCapacity = readUint32(data, 0x26 + pad);
			labelCountUsed = readUint32(data, 0x2a + pad);
		}

		String name = readString(data, 0x08, 8);

		// From here on, pad shifts the payload rather than the counts, so 4 becomes 20.
		if (pad != 0) {
			pad += 16;
		}

		// 長い名称（32 byte）が格納されている場合はそちらを使う
		if (((flags & 0x0080) != 0 && !u64) || ((flags & 0x0020) != 0 && u64)) {
			if (dataSize < payloadOffset + pad + 32) {
				return;
			}
			name = readString(data, payloadOffset + pad, 32);
			pad += 32;
		}

		// 名称が "@" で始まるものは対象外
		if (name.startsWith("@")) {
			return;
		}

		// バイト長が足りない場合は処理を中断する。
		if (dataSize < payloadOffset + pad) {
			return;
		}

		// Bounds the count by the bytes left before it sizes the offset array in parseValueLabels.
		if (labelCountUsed <= 0 || labelCountUsed > dataSize - payloadOffset - pad) {
			return;
		}

		// 値ラベルを解析する
		parseValueLabels(data, payloadOffset + pad, dataSize - payloadOffset - pad, (int) labelCountUsed, (int) labelCountCapacity, name);
	}

	/**
	 * ブロックから値ラベルを取り出す。
	 * 
	 * @param data 対象データ
	 * @param valueStart 値ラベルの開始位置
	 * @param valueLabelsLen 値ラベルのバイト数
	 * @param labelCountUsed 有効な値ラベルの件数
	 * @param labelCountCapacity 値ラベルの件数（格納数）
	 * @param name ラベル名
	 */
	private void parseValueLabels(byte[] data, int valueStart, int valueLabelsLen, int labelCountUsed, int labelCountCapacity, String name) {
		boolean isString = name.startsWith("$");
		int[] valueOffset = new int[labelCountUsed];

		// labels pointers
		int lbp1 = valueStart;
		// Walks every capacity entry, used or not, because unused entries still take up space
		// before the label section. Each entry is 6 + entryLen bytes. For used entries, the uint32
		// at +10+pad1 names the entry's label slot, so values end up in label order. A slot out of
		// range abandons the whole set, and a slot no entry names keeps offset 0, the first entry.
		for (int i = 0; i < labelCountCapacity; i++) {
			if (lbp1 + 4 - valueStart > valueLabelsLen) {
				return;
			}

			int entryLen = readUint16(data, lbp1 + 2);
			if (entryLen < 0) {
				return;
			}

			if (i < labelCountUsed) {
				if (lbp1 + 10 + pad1 + 4 - valueStart > valueLabelsLen) {
					return;
				}
				long labelPos = readUint32(data, lbp1 + 10 + pad1);
				if (labelPos >= labelCountUsed) {
					return;
				}
				valueOffset[(int) labelPos] = lbp1 - valueStart;
			}

			lbp1 += 6 + entryLen;
		}

		// label offsets
		int lbp2 = lbp1;

		// Blocks with the same name merge into one map, and a repeated value keeps the last label
		// read.
		Map<String, String> labelMap = valueLabelSets.computeIfAbsent(name, k -> new LinkedHashMap<>());

		for (int i = 0; i < labelCountUsed && i < labelCountCapacity; i++) {
			int vp = valueStart + valueOffset[i];
			if (vp + 30 - valueStart > valueLabelsLen || lbp2 + 10 - valueStart > valueLabelsLen) {
				return;
			}

			// value-part
			String valueStr;
			if (isString) {
				// A string value is the last 16 bytes of its entry. For example, a length field of
				// 26 gives a 32-byte entry with the text at vp + 16.
				int valueEntryLen = 6 + readUint16(data, vp + 2);
				int strStart = vp + valueEntryLen - 16;
				if (strStart < 0 || strStart + 16 > data.length) {
					return;
				}
				valueStr = readString(data, strStart, 16);
			} else {
				if (vp + 30 > data.length) {
					return;
				}
				// Read big-endian whatever the file's byte order.
				long rawBits = readUint64BigEndian(data, vp + 22);
				double dval = decodeNumericValue(rawBits);
				if (Double.isNaN(dval)) {
					char tag = decodeTag(rawBits);
					valueStr = tag != '\0' ? ("." + tag) : ".";
				} else if (dval == Math.floor(dval) && !Double.isInfinite(dval) && Math.abs(dval) < 1e15) {
					valueStr = String.valueOf((long) dval);
				} else {
					valueStr = String.valueOf(dval);
				}
			}

			// label-part
			int labelLen = readUint16(data, lbp2 + 8);
			if (lbp2 + 10 - valueStart > valueLabelsLen) {
				return;
			}

			// A label length that runs past the value region is cut to the bytes left, and never
			// below 0.
			int available = (valueStart + valueLabelsLen) - (lbp2 + 10);
			if (labelLen > available) {
				labelLen = Math.max(0, available);
			}

			String label;
			if (lbp2 + 10 + labelLen <= data.length) {
				label = readString(data, lbp2 + 10, labelLen);
			} else {
				label = "";
			}

			labelMap.put(valueStr, label);
			// Each label is a 10-byte header with its length at +8, then the text, then one more
			// byte. For example, a length of 5 moves lbp2 on by 16.
			lbp2 += 10 + labelLen + 1;
		}
	}

	/**
	 * Decodes an 8-byte big-endian raw value. A raw value whose top byte is zero
	 * and whose lower 48 bits are all set, or which is a NaN, is a missing value.
	 * A positive value is restored by inverting all bits; otherwise the value is
	 * negated.
	 * 
	 * @param rawBits raw value bits
	 * @return decoded value, or NaN for a missing value
	 */
	private double decodeNumericValue(long rawBits) {
		if ((rawBits | 0x00ff000000000000L) == 0x00ffffffffffffffL) {
			return Double.NaN;
		}
		double dval = Double.longBitsToDouble(rawBits);
		if (Double.isNaN(dval)) {
			return Double.NaN;
		}
		if (dval > 0) {
			dval = Double.longBitsToDouble(~rawBits);
		} else {
			dval = -dval;
		}
		return dval;
	}

	/**
	 * The tag byte is bits 40 to 47. 0 gives '_', and 2 to 27 give 'A' to 'Z'. An ASCII '_' or
	 * capital letter stands for itself, and any other byte yields no tag.
	 */
	private char decodeTag(long rawBits) {
		int tagByte = (int) ((rawBits >>> 40) & 0xFF);
		if (tagByte == 0) {
			return '_';
		}
		if (tagByte >= 2 && tagByte < 28) {
			return (char) ('A' + tagByte - 2);
		}
		if (tagByte == '_' || (tagByte >= 'A' && tagByte <= 'Z')) {
			return (char) tagByte;
		}
		return '\0';
	}

	/**
	 * All these read helpers use the file's byte order. They return 0 when the field runs past the
	 * array instead of throwing, and a 0 page or position then ends a chain walk.
	 */
	private int readUint16(byte[] data, int offset) {
		if (offset + 2 > data.length) {
			return 0;
		}
		ByteBuffer bb = ByteBuffer.wrap(data, offset, 2);
		bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		return bb.getShort() & 0xFFFF;
	}

	private long readUint32(byte[] data, int offset) {
		if (offset + 4 > data.length) {
			return 0;
		}
		ByteBuffer bb = ByteBuffer.wrap(data, offset, 4);
		bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		return bb.getInt() & 0xFFFFFFFFL;
	}

	private long readUint64(byte[] data, int offset) {
		if (offset + 8 > data.length) {
			return 0;
		}
		ByteBuffer bb = ByteBuffer.wrap(data, offset, 8);
		bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		return bb.getLong();
	}

	private long readUint64BigEndian(byte[] data, int offset) {
		if (offset + 8 > data.length) {
			return 0;
		}
		ByteBuffer bb = ByteBuffer.wrap(data, offset, 8);
		bb.order(ByteOrder.BIG_ENDIAN);
		return bb.getLong();
	}

	/**
	 * The length is cut to the bytes present, and trailing spaces and NULs are trimmed after
	 * decoding.
	 */
	private String readString(byte[] data, int offset, int length) {
		if (offset + length > data.length) {
			length = Math.max(0, data.length - offset);
		}
		String s = new String(data, offset, length, charset);
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) {
			end--;
		}
		return s.substring(0, end);
	}

	private boolean matchBytes(byte[] data, int offset, String magic) {
		byte[] expected = magic.getBytes(StandardCharsets.US_ASCII);
		if (offset + expected.length > data.length) {
			return false;
		}
		for (int i = 0; i < expected.length; i++) {
			if (data[offset + i] != expected[i]) {
				return false;
			}
		}
		return true;
	}

	private void readFully(InputStream raf, byte[] buf) throws IOException {
		readFully(raf, buf, 0, buf.length);
	}

	private void readFully(InputStream raf, byte[] buf, int offset, int length) throws IOException {
		// readNBytes keeps reading until it has length bytes or reaches end of stream, so a short
		// count means the file ended early.
		if (raf.readNBytes(buf, offset, length) < length) {
			throw new IOException("Unexpected end of file");
		}
	}
}
