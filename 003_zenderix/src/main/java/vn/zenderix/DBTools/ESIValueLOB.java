/*
 * Wraps a character (clob) or binary (blob) large object whose content is held in one of four
 * forms: a heap ByteBuffer for small inputs, a temporary file for larger ones, a live JDBC Clob or
 * Blob, or null in the shared empty constants. The loadLOB factories pick the form from the source
 * (stream, reader, byte array, encoded strings, result set column or JDBC object) and record
 * lobSize. writeOutLOB, getBlob, getClob and _toString then branch on the held form to copy or
 * render the content. free releases whichever form is held; within this class, temp files are
 * deleted only by free or by a failed load.
 */
package vn.zenderix.DBTools;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Collectors;

/**
 * The inherited value field holds null, a ByteBuffer, a Path, a Clob or a Blob, and the methods
 * below dispatch on that runtime type.
 */
public class ESIValueLOB extends ESIValue {
	/**
	 * Byte threshold of 32768: byte arrays and result-set LOBs at or under it stay in memory, and
	 * larger ones go to a temp file.
	 */
	public final static int MAX_BUFFERED_SIZE = 32 * 1024;
	/**
	 * 32 MiB (33554432); toString returns a message instead of the content above this size.
	 */
	public static final long MAX_CONVERTIABLE_TO_STRING_SIZE = 32 * 1024 * 1024;

	/**
	 * Not final, so code in this package can redirect it; the property is read once when the class
	 * loads.
	 */
	static Path tempDir = Paths.get(System.getProperty("java.io.tmpdir"));
	/**
	 * Shared empty instances with a null value and lobSize 0, returned for null or zero-length
	 * inputs; freeing them releases nothing.
	 */
	static final ESIValueLOB NULL_CLOB = new ESIValueLOB(true);
	static final ESIValueLOB NULL_BLOB = new ESIValueLOB(false);

	/**
	 * Size as reported by the source: bytes for buffers and temp files, but clob.length()
	 * characters for a held Clob.
	 */
	private final long lobSize;

	private ESIValueLOB(boolean isClob) {
		super(isClob ? "clob" : "blob", null);
		lobSize = 0;
	}

	private ESIValueLOB(boolean isClob, Path tempFile, long lobSize) {
		super(isClob ? "clob" : "blob", tempFile);
		this.lobSize = lobSize;
	}

	/**
	 * Taken from remaining() at construction; later position changes on buf do not update it.
	 */
	private ESIValueLOB(boolean isClob, ByteBuffer buf) {
		super(isClob ? "clob" : "blob", buf);
		lobSize = buf.remaining();
	}

	private ESIValueLOB(Clob clob) throws SQLException {
		super("clob", clob);
		lobSize = clob.length();
	}

	private ESIValueLOB(Blob blob) throws SQLException {
		super("blob", blob);
		lobSize = blob.length();
	}

	/**
	 * Example: a 40 MiB temp file gives the message branch, while a 100-byte buffer is formatted;
	 * a null value or zero size gives "".
	 */
	@Override
	public String toString() {
		if (lobSize <= MAX_CONVERTIABLE_TO_STRING_SIZE) {
			if (value == null)
				return "";
			if (lobSize == 0)
				return "";
			// Delegates to the inherited toString(format) with the type's default format.
			return toString(getDefaultFormat(type));
		} else
			return "ESIValueLOB[" + type + "]: lobSize=" + lobSize + " is too large to be cast to string.";
	}

	private static Path getTempFile(boolean isClob) throws IOException {
		// Creates a new, uniquely named empty file such as ESIValueLOB-<random>.blob in tempDir.
		return Files.createTempFile(tempDir, "ESIValueLOB-", "." + (isClob ? "clob" : "blob"));
	}

	/**
	 * Builds a JDBC LOB on the connection from the stream instead of a temp file. For clobs the
	 * stream is decoded as UTF-8 and closed when the copy ends; for blobs it is read to its end
	 * and left open.
	 */
	public static ESIValueLOB loadLOB(Connection conn, InputStream input, boolean isClob)
			throws IOException, SQLException, ESIException {
		if (isClob) {
			Clob clob = conn.createClob();
			copyToClob(input, clob);
			return new ESIValueLOB(clob);
		} else {
			Blob blob = conn.createBlob();
			copyToBlob(input, blob);
			return new ESIValueLOB(blob);
		}
	}

	/**
	 * Spools to a temp file whatever the stream's size; lobSize is the byte count Files.copy
	 * reports, and on failure the partial file is deleted before rethrowing.
	 */
	public static ESIValueLOB loadLOB(InputStream input, boolean isClob) throws IOException {
		Path value = getTempFile(isClob);
		try {
			// REPLACE_EXISTING is needed because createTempFile has already made the file.
			long lobSize = Files.copy(input, value, StandardCopyOption.REPLACE_EXISTING);
			return new ESIValueLOB(isClob, value, lobSize);
		} catch (IOException e) {
			Files.deleteIfExists(value);
			throw e;
		}
	}

	/**
	 * Characters are re-encoded as UTF-8 into a temp clob file, so lobSize counts bytes: 1000
	 * two-byte characters give lobSize 2000. The reader is not closed here.
	 */
	public static ESIValueLOB loadLOB(Reader reader) throws IOException {
		Path value = getTempFile(true);
		long lobSize = 0;
		try (BufferedWriter writer = Files.newBufferedWriter(value, StandardCharsets.UTF_8)) {
			CharBuffer buf = CharBuffer.allocate(4096);
			buf.clear();
			while (reader.read(buf) >= 0) {
				// Flip, write, mark consumed; compact then leaves the buffer empty and in write
				// mode for the next read.
				buf.flip();
				if (buf.hasRemaining()) {
					writer.write(buf.toString());
					buf.position(buf.limit());
				}
				buf.compact();
			}
		} catch (IOException e) {
			Files.deleteIfExists(value);
			throw e;
		}
		// Measured after try-with-resources has closed the writer, so the count includes flushed
		// data.
		lobSize = Files.size(value);
		return new ESIValueLOB(true, value, lobSize);
	}

	/**
	 * A zero-length Clob is not held; the shared NULL_CLOB is returned instead, so isNull()
	 * reports true for it.
	 */
	public static ESIValueLOB loadLOB(Clob clob) throws SQLException {
		if (clob == null || clob.length() == 0)
			return NULL_CLOB;
		else
			return new ESIValueLOB(clob);
	}

	public static ESIValueLOB loadLOB(Blob blob) throws SQLException {
		if (blob == null || blob.length() == 0)
			return NULL_BLOB;
		else
			return new ESIValueLOB(blob);
	}

	/**
	 * An empty array is not null, so it yields a buffer value with lobSize 0: isNull is false and
	 * isEmpty is true.
	 */
	public static ESIValueLOB loadLOB(byte[] buf, boolean isClob) throws IOException {
		if (buf == null)
			return isClob ? NULL_CLOB : NULL_BLOB;
		if (buf.length <= MAX_BUFFERED_SIZE) {
			// ByteBuffer.wrap shares the caller's array, so later writes to that array show
			// through in this value.
			return new ESIValueLOB(isClob, ByteBuffer.wrap(buf));
		} else {
			Path value = getTempFile(isClob);
			try {
				try (ByteArrayInputStream input = new ByteArrayInputStream(buf)) {
					long lobSize = Files.copy(input, value, StandardCopyOption.REPLACE_EXISTING);
					return new ESIValueLOB(isClob, value, lobSize);
				}
			} catch (IOException e) {
				Files.deleteIfExists(value);
				throw e;
			}
		}
	}

	/**
	 * Rebuilds a LOB from text pieces: clob pieces are joined and stored as UTF-8, and blob pieces
	 * are decoded by format, defaulting to hex. A null or empty array gives the shared empty
	 * constant.
	 */
	public static ESIValueLOB loadLOB(String[] input, String format, boolean isClob) throws IOException {
		if (input == null || input.length == 0) {
			return isClob ? NULL_CLOB : NULL_BLOB;
		} else if (isClob) {
			return loadLOB(Arrays.stream(input).collect(Collectors.joining()).getBytes(StandardCharsets.UTF_8), true);
		} else {
			if (format == null)
				format = "hex";
			switch (format) {
			case "hex":
			case "hexadecimal": {
				int size = 0;
				int i = 0;
				for (String s : input)
					size += Math.floorDiv(s.length() + 1, 2);
				byte[] buf = new byte[size];
				for (String s : input) {
					// hexToBytes returns the next free index, so the pieces are packed one after
					// another, and an odd-length piece still takes a whole last byte.
					i = hexToBytes(s, buf, i);
					// The count above is exact, so this break can fire only after the last piece.
					if (i >= buf.length)
						break;
				}
				return loadLOB(buf, false);
			}
			case "base64": 
			case "base64url": {
				Base64.Decoder decoder = null;
				switch (format) {
				case "base64":
					decoder = Base64.getDecoder();
					break;
				case "base64url":
					decoder = Base64.getUrlDecoder();
					break;
				}
				int size = 0;
				int i = 0;
				for (String s : input)
					size += Math.floorDiv(3 * s.length() + 2, 4);
				byte[] buf = new byte[size];
				for (String s : input) {
					// decode throws IllegalArgumentException on input that is not valid for the
					// chosen alphabet.
					byte[] bs = decoder.decode(s);
					// Clamped so a piece can never write past the estimated size.
					int len = Math.min(bs.length, buf.length - i);
					if (len == 0)
						continue;
					System.arraycopy(bs, 0, buf, i, len);
					i += len;
				}
				// Trimmed so that lobSize matches the bytes actually decoded.
				if (i < buf.length)
					return loadLOB(Arrays.copyOf(buf, i), false);
				else
					return loadLOB(buf, false);
			}
			default: {
				// Any other format maps each character to one byte as ISO-8859-1, so characters
				// above 0xFF become '?'.
				String s = Arrays.stream(input).collect(Collectors.joining());
				return loadLOB(s.getBytes(StandardCharsets.ISO_8859_1), false);
			}
			}
		}
	}

	/**
	 * SQL NULL gives the shared empty constant. LOBs of length 32768 or less are read fully into
	 * memory; larger ones are streamed into a temp file, and the JDBC object is then freed.
	 */
	public static ESIValueLOB loadLOB(ResultSet rs, int colIndex, boolean isClob) throws ESIException, SQLException {
		if (isClob) {
			Clob clob = rs.getClob(colIndex);
			if (!rs.wasNull() && clob != null) {
				long len = clob.length();
				if (len <= MAX_BUFFERED_SIZE) {
					try {
						// Clob length is in characters; the loop repeats because a single read may
						// fill the buffer only part way.
						CharBuffer cbuf = CharBuffer.allocate((int) len);
						try (Reader reader = clob.getCharacterStream()) {
							while (cbuf.hasRemaining() && 0 <= reader.read(cbuf))
								;
						}
						// UTF-8 can exceed the character count: 20000 two-byte characters give
						// 40000 bytes, above 32768, so loadLOB(byte[]) stores them in a temp file.
						byte[] buf = cbuf.toString().getBytes(StandardCharsets.UTF_8);
						return loadLOB(buf, true);
					} catch (IOException e) {
						throw new ESIException("col" + colIndex, "read Clob from ResultSet error", e);
					}
				} else {
					try (Reader reader = clob.getCharacterStream()) {
						return loadLOB(reader);
					} catch (IOException e) {
						throw new ESIException("col" + colIndex, "read Clob from ResultSet error", e);
					} finally {
						// Runs after loadLOB(reader) has copied the whole clob, and also on
						// failure.
						clob.free();
					}
				}
			}
		} else {
			Blob blob = rs.getBlob(colIndex);
			if (!rs.wasNull() && blob != null) {
				long len = blob.length();
				if (len <= MAX_BUFFERED_SIZE)
					try (InputStream input = blob.getBinaryStream()) {
						byte[] buf = new byte[(int) len];
						// readNBytes blocks until buf is filled or the stream ends.
						input.readNBytes(buf, 0, buf.length);
						return loadLOB(buf, false);
					} catch (IOException e) {
						throw new ESIException("col" + colIndex, "read ResultSet.Blob to buffer error", e);
					}
				else
					try (InputStream input = blob.getBinaryStream()) {
						return loadLOB(input, false);
					} catch (IOException e) {
						throw new ESIException("col" + colIndex,
								"read ResultSet.Blob to buffer to temp file error", e);
					} finally {
						blob.free();
					}
			}
		}
		// Reached for SQL NULL in either branch.
		return isClob ? NULL_CLOB : NULL_BLOB;
	}

	/**
	 * Same steps as the column-index overload, with the column name used in the error messages.
	 */
	public static ESIValueLOB loadLOB(ResultSet rs, String colName, boolean isClob) throws ESIException, SQLException {
		if (isClob) {
			Clob clob = rs.getClob(colName);
			if (!rs.wasNull() && clob != null) {
				long len = clob.length();
				if (len <= MAX_BUFFERED_SIZE) {
					try {
						CharBuffer cbuf = CharBuffer.allocate((int) len);
						try (Reader reader = clob.getCharacterStream()) {
							while (cbuf.hasRemaining() && 0 <= reader.read(cbuf))
								;
						}
						byte[] buf = cbuf.toString().getBytes(StandardCharsets.UTF_8);
						return loadLOB(buf, true);
					} catch (IOException e) {
						throw new ESIException(colName, "read Clob from ResultSet error", e);
					}
				} else {
					try (Reader reader = clob.getCharacterStream()) {
						return loadLOB(reader);
					} catch (IOException e) {
						throw new ESIException(colName, "read Clob from ResultSet error", e);
					} finally {
						clob.free();
					}
				}
			}
		} else {
			Blob blob = rs.getBlob(colName);
			if (!rs.wasNull() && blob != null) {
				long len = blob.length();
				if (len <= MAX_BUFFERED_SIZE)
					try (InputStream input = blob.getBinaryStream()) {
						byte[] buf = new byte[(int) len];
						input.readNBytes(buf, 0, buf.length);
						return loadLOB(buf, false);
					} catch (IOException e) {
						throw new ESIException(colName, "read ResultSet.Blob to buffer error", e);
					}
				else
					try (InputStream input = blob.getBinaryStream()) {
						return loadLOB(input, false);
					} catch (IOException e) {
						throw new ESIException(colName, "read ResultSet.Blob to buffer temp file error", e);
					} finally {
						blob.free();
					}
			}
		}
		return isClob ? NULL_CLOB : NULL_BLOB;
	}

	/**
	 * Copies the whole content to output and returns a count; a null value writes nothing and
	 * returns 0. Blob and Clob read errors are rethrown as IllegalArgumentException, and any other
	 * value type as IllegalStateException.
	 */
	public long writeOutLOB(OutputStream output) throws IOException, SQLException {
		if (value == null)
			return 0;
		if (value instanceof ByteBuffer) {
			// Writes the entire backing array, whatever the buffer's position.
			output.write(((ByteBuffer) value).array());
			return ((ByteBuffer) value).remaining();
		} else if (value instanceof Path) {
			// Files.copy returns the number of bytes written.
			return Files.copy((Path) value, output);
		} else if (value instanceof Blob) {
			try (InputStream in = ((Blob) value).getBinaryStream()) {
				long totalWrite = 0;
				byte[] buf = new byte[4096];
				while (true) {
					int nRead = in.read(buf);
					if (nRead < 0)
						return totalWrite;
					else if (nRead > 0) {
						output.write(buf, 0, nRead);
						totalWrite += nRead;
					}
				}
			} catch (IOException e) {
				throw new IllegalArgumentException("Blob writeOut error", e);
			}
		} else if (value instanceof Clob) {
			// Read in chunks, line breaks kept. The count is in UTF-8 bytes.
			try (BufferedReader reader = new BufferedReader(((Clob) value).getCharacterStream())) {
				char[] chars = new char[4096];
				String chunk;
				long totalWrite = 0;
				while ((chunk = readChunk(reader, chars)) != null) {
					byte[] buf = chunk.getBytes(StandardCharsets.UTF_8);
					output.write(buf);
					totalWrite += buf.length;
				}
				return totalWrite;
			} catch (IOException e) {
				throw new IllegalArgumentException("Clob writeOut error", e);
			}
		} else
			throw new IllegalStateException("Not correct value type");
	}

	/**
	 * Fills the free space of buffer from the start of the content and returns the number of bytes
	 * placed; content that does not fit is not written.
	 */
	public long writeOutLOB(ByteBuffer buffer) throws IOException, SQLException {
		if (value == null)
			return 0;
		if (value instanceof ByteBuffer) {
			// Example: a buffer with 100 bytes free and a value with 250 remaining gives len 100,
			// which takes the partial branch.
			int len = Math.min(buffer.remaining(), ((ByteBuffer) value).remaining());
			if (len == 0) {
				return 0;
			} else if (len < ((ByteBuffer) value).remaining()) {
				// Reads from the backing array by absolute index, so the stored buffer's position
				// is left unchanged.
				buffer.put(((ByteBuffer) value).array(), ((ByteBuffer) value).position(), len);
			} else {
				// This relative put advances the stored buffer's position to its limit, so a later
				// remaining() on it returns 0.
				buffer.put((ByteBuffer) value);
			}
			return len;
		} else if (value instanceof Path) {
			try (ReadableByteChannel inchan = Files.newByteChannel((Path) value)) {
				long totalRead = 0;
				// Stops when the buffer is full or the file ends.
				while (buffer.hasRemaining()) {
					int nRead = inchan.read(buffer);
					if (nRead < 0)
						break;
					else if (nRead > 0)
						totalRead += nRead;
				}
				return totalRead;
			}
		} else if (value instanceof Blob) {
			// Uses buffer.array(), so buffer must be a heap buffer with an accessible array; for a
			// direct buffer array() throws.
			try (InputStream in = ((Blob) value).getBinaryStream()) {
				long totalRead = 0;
				while (buffer.hasRemaining()) {
					// read into the free part of the buffer and advance its position
					int nRead = in.read(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
					if (nRead < 0)
						break;
					else if (nRead > 0) {
						buffer.position(buffer.position() + nRead);
						totalRead += nRead;
					}
				}
				return totalRead;
			} catch (IOException e) {
				throw new IllegalArgumentException("Blob writeOut error", e);
			}
		} else if (value instanceof Clob) {
			try (BufferedReader reader = new BufferedReader(((Clob) value).getCharacterStream())) {
				char[] chars = new char[4096];
				String chunk;
				long totalRead = 0;
				while ((chunk = readChunk(reader, chars)) != null) {
					// Once the buffer is full, the outer loop keeps reading chunks but copies
					// nothing more.
					byte[] strBuf = chunk.getBytes(StandardCharsets.UTF_8);
					while (buffer.hasRemaining()) {
						int len = Math.min(strBuf.length, buffer.remaining());
						if (len == 0) {
							break;
						} else if (len < strBuf.length) {
							// The rest of a chunk that does not fit is dropped; the buffer is then
							// full.
							buffer.put(strBuf, 0, len);
						} else {
							buffer.put(strBuf);
						}
						totalRead += len;
						// each chunk is copied once
						break;
					}
				}
				return totalRead;
			} catch (IOException e) {
				throw new IllegalArgumentException("Clob writeOut error", e);
			}
		} else
			throw new IllegalStateException("Not correct value type");
	}

	/**
	 * Reads the next chunk of text, line breaks included, or null at the end. A high surrogate
	 * that ends the chunk is read with its low half, so each chunk encodes whole.
	 */
	private static String readChunk(Reader reader, char[] chars) throws IOException {
		// One slot is left free so that a trailing high surrogate can receive its low half at
		// chars[n].
		int n = reader.read(chars, 0, chars.length - 1);
		if (n < 0)
			return null;
		// Example: a 4095-char read ending in the first half of an emoji reads one more char, for
		// 4096 in all.
		if (n > 0 && Character.isHighSurrogate(chars[n - 1])) {
			int c = reader.read();
			if (c >= 0)
				chars[n++] = (char) c;
		}
		return new String(chars, 0, n);
	}

	/**
	 * Releases the held content. Deletion or JDBC free errors only fail an assertion when
	 * assertions are enabled, and are otherwise dropped. Clearing a buffer resets its position and
	 * limit but keeps its bytes.
	 */
	@Override
	public void free() {
		if (value != null)
			if (value instanceof Path) {
				try {
					Files.deleteIfExists((Path) value);
				} catch (IOException e) {
					assert false : e.getMessage();
				}
			} else if (value instanceof ByteBuffer) {
				((ByteBuffer) value).clear();
			} else if (value instanceof Clob) {
				try {
					((Clob) value).free();
				} catch (SQLException e) {
					assert false : e.getMessage();
				}
			} else if (value instanceof Blob) {
				try {
					((Blob) value).free();
				} catch (SQLException e) {
					assert false : e.getMessage();
				}
			}
		super.free();
	}

	/**
	 * Returns the held Blob itself, not a copy. Buffer and file contents go into a new Blob from
	 * conn, written from position 1 because JDBC LOB positions start at 1.
	 */
	@Override
	public Blob getBlob(Connection conn) throws SQLException, ESIException {
		if (value == null)
			return null;
		if (value instanceof Blob)
			return (Blob) value;
		if (value instanceof Path || value instanceof ByteBuffer) {
			Blob blob = conn.createBlob();
			try (OutputStream out = blob.setBinaryStream(1)) {
				if (value instanceof ByteBuffer)
					out.write(((ByteBuffer) value).array(), ((ByteBuffer) value).position(),
							((ByteBuffer) value).limit());
				else
					Files.copy((Path) value, out);
			} catch (IOException e) {
				throw new ESIException("Blob write error", e);
			}
			return blob;
		} else
			throw new IllegalArgumentException("Not a path/blob/buffer object");
	}

	/**
	 * Returns the held Clob itself, not a copy; buffer and file contents are decoded as UTF-8 into
	 * a new Clob from conn.
	 */
	@Override
	public Clob getClob(Connection conn) throws SQLException, ESIException {
		if (value == null)
			return null;
		if (value instanceof Clob) {
			return (Clob) value;
		} else if (value instanceof Path || value instanceof ByteBuffer) {
			Clob clob = conn.createClob();
			copyToClob(value, clob);
			return clob;
		} else
			throw new IllegalArgumentException("Not a path/clob/buffer object");
	}

	/**
	 * Streams 4096-byte pieces into the blob from position 1 and leaves inputStream open; an
	 * IOException becomes an ESIException.
	 */
	private static void copyToBlob(InputStream inputStream, Blob blob) throws ESIException, SQLException {
		try (BufferedOutputStream out = new BufferedOutputStream(blob.setBinaryStream(1))) {
			byte[] buf = new byte[4096];
			while (true) {
				int nRead = inputStream.read(buf);
				if (nRead < 0)
					break;
				else if (nRead > 0)
					out.write(buf, 0, nRead);
			}
		} catch (IOException e) {
			throw new ESIException("Blob copy error", e);
		}
	}

	/**
	 * All three accepted sources are decoded as UTF-8. A buffer's whole backing array is decoded
	 * at once, while streams and files are copied in 4096-char pieces.
	 */
	private static void copyToClob(Object value, Clob clob) throws ESIException, SQLException {
		if (value instanceof ByteBuffer)
			try (BufferedWriter writer = new BufferedWriter(clob.setCharacterStream(1))) {
				writer.write(new String(((ByteBuffer) value).array(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new ESIException("Clob buffer copy error", e);
			}
		else if (value instanceof InputStream || value instanceof Path) {
			// Closing the reader also closes a wrapped InputStream.
			try (BufferedWriter writer = new BufferedWriter(clob.setCharacterStream(1));
					BufferedReader reader = value instanceof Path
							? Files.newBufferedReader((Path) value, StandardCharsets.UTF_8)
							: new BufferedReader(new InputStreamReader((InputStream) value, StandardCharsets.UTF_8))) {
				CharBuffer buf = CharBuffer.allocate(4096);
				buf.clear();
				while (reader.read(buf) >= 0) {
					buf.flip();
					if (buf.hasRemaining()) {
						writer.write(buf.toString());
						buf.position(buf.limit());
					}
					buf.compact();
				}
			} catch (IOException e) {
				throw new ESIException("Clob copy from input stream error", e);
			}
		} else
			throw new IllegalArgumentException("value not instance of ByteBuffer or InputStream or Path");
	}
	/**
	 * True when no content object is held, as in the shared empty constants; a zero-length buffer
	 * still counts as non-null.
	 */
	@Override
	public boolean isNull() {
		return value == null;
	}

	/**
	 * Exact complement of isTrue.
	 */
	@Override
	public boolean isEmpty() {
		return value == null || lobSize == 0;
	}

	@Override
	public boolean isTrue() {
		return value != null && lobSize != 0;
	}

	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Two uppercase digits per byte, high nibble first: byte -1 masks to 255 and gives "FF", and
	 * byte 10 gives "0A".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static byte[] hexToBytes(String hex) {
		// Rounds up for odd lengths: "ABC" gives 2 bytes, 0xAB then 0xC0.
		byte[] buff = new byte[Math.floorDiv(hex.length() + 1, 2)];
		hexToBytes(hex, buff, 0);
		return buff;
	}

	/**
	 * ORs nibbles into buf from pos, so the bytes from pos on must start at zero. It returns the
	 * index after the last byte touched, or buf.length if buf fills first. Non-hex characters
	 * count as 0.
	 */
	public static int hexToBytes(String hex, byte[] buf, int pos) {
		int i = pos;
		for (int j = 0; j < hex.length(); j++) {
			if (i >= buf.length)
				return i;
			int v = 0;
			char c = hex.charAt(j);
			if (c >= '0' && c <= '9')
				v = c - '0';
			else if (c >= 'A' && c <= 'F')
				v = c - 'A' + 10;
			else if (c >= 'a' && c <= 'f')
				v = c - 'a' + 10;
			// The parity is taken per string, so every string starts on a high nibble.
			if (j % 2 == 0)
				buf[i] |= v << 4;
			else
				buf[i++] |= v;
		}
		// an odd-length string leaves a half-filled byte at i
		return hex.length() % 2 == 0 ? i : i + 1;
	}

	/**
	 * Renders the held value; the data argument is not read, and a null format means hex. Clob
	 * content is returned as text whatever the format. Blob content is rendered as hex, base64,
	 * base64url, or ISO-8859-1 text for any other format. A held Clob or Blob gives null.
	 */
	@Override
	protected String _toString(Object data, String format) {
		if (format == null) {
			format = "hex";
		}
		if (value instanceof ByteBuffer) {
			if (isType("clob"))
				return new String(((ByteBuffer) value).array(), StandardCharsets.UTF_8);
			else
				switch (format) {
				case "hex":
				case "hexadecimal":
					// Converts the whole backing array, whatever the buffer's position.
					return bytesToHex(((ByteBuffer) value).array());
				case "base64":
					return Base64.getEncoder().encodeToString(((ByteBuffer) value).array());
				case "base64url":
					return Base64.getUrlEncoder().encodeToString(((ByteBuffer) value).array());
				default:
					return new String(((ByteBuffer) value).array(), StandardCharsets.ISO_8859_1);
				}
		} else if (value instanceof Path) {
			StringBuilder sb = new StringBuilder();
			Base64.Encoder encoder = null;
			boolean usingHexa = false;
			boolean usingClob = false;
			switch (format) {
			case "hex":
			case "hexadecimal":
				usingHexa = true;
				break;
			case "base64":
				encoder = Base64.getEncoder();
				break;
			case "base64url":
				encoder = Base64.getUrlEncoder();
				break;
			default:
				usingClob = true;
				break;
			}
			// Clob files are decoded as UTF-8 text, and blob files with any format other than hex or
			// base64 as ISO-8859-1, like buffers.
			if (isType("clob") || usingClob) {
				try (BufferedReader reader = Files.newBufferedReader((Path) value,
						isType("clob") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1)) {
					CharBuffer buf = CharBuffer.allocate(4096);
					buf.clear();
					while (reader.read(buf) >= 0) {
						buf.flip();
						if (buf.hasRemaining()) {
							sb.append(buf.toString());
							buf.position(buf.limit());
						}
						buf.compact();
					}
				} catch (IOException e) {
					throw new IllegalArgumentException("Clob temp file read error", e);
				}
			} else {
				try (InputStream in = Files.newInputStream((Path) value)) {
					// 3072 is a multiple of 3, so a full read encodes to 4096 base64 characters
					// with no padding.
					byte[] buf = new byte[3072];
					while (true) {
						int nRead = in.read(buf);
						if (nRead < 0)
							break;
						else if (nRead > 0) {
							if (usingHexa) {
								if (nRead == buf.length) {
									sb.append(bytesToHex(buf));
								} else {
									// A short read is copied out so that bytes left over from the
									// previous read are not encoded.
									sb.append(bytesToHex(Arrays.copyOf(buf, nRead)));
								}
							} else {
								sb.append(encoder.encodeToString(Arrays.copyOf(buf, nRead)));
							}
						}
					}
				} catch (IOException e) {
					throw new IllegalArgumentException("Blob temp file read error", e);
				}
			}
			return sb.toString();
		} else
			return null;
	}

	/**
	 * Returns the size recorded at creation; its unit depends on the held form, as described at
	 * the lobSize field.
	 */
	public long getLobSize() {
		return lobSize;
	}
}
