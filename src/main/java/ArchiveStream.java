import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * An abstraction of the {@link java.io.InputStream} object which restricts
 * reading to valid boundaries.
 * </p>
 */
public final class ArchiveStream extends InputStream {
	private DataInputStream input;

	private StringIntRecord[] entries;
	private int readCount = 0, entrySize = 0;

	/**
	 * <p>
	 * Constructs an ArchiveStream for reading AJPKs.
	 * </p>
	 * 
	 * @param input
	 *            The InputStream to read from.
	 * @throws IOException
	 *             errors during creation
	 */
	public ArchiveStream(InputStream input) throws IOException {
		this.input = new DataInputStream(input);
		readHeader();
		// Until an entry is opened, reads are limited to the first entry's length.
		entrySize = entries[0].length;
	}

	/**
	 * <p>
	 * Moves the stream to the first entry whose name starts with the given
	 * name. If no such entry is found the stream is left unchanged.
	 * </p>
	 * 
	 * @param name
	 *            Name prefix (case sensitive) of the entry to read.
	 * @return Size of the entry if entry was found, -1 if the entry wasn't
	 *         found.
	 * @throws IOException
	 *             errors during read
	 */
	public final int openEntry(String name) throws IOException {
		StringIntRecord entry;
		if ((entry = findEntry(name)) != null) {
			entrySize = entry.length;
			// Each entry's offset counts from the end of the header, so
			// skipping it from just after the header lands on the entry. This only works once,
			// before anything has been read.
			input.skipBytes(entry.offset);
			return entrySize;
		}
		return -1;
	}

	public final int read() throws IOException {
		// The counter is never reset, so the limit applies to the total bytes read through this
		// stream.
		if (readCount++ < entrySize) return input.read();
		return -1;
	}

	/**
	 * <p>
	 * Closes the internal input stream.
	 * </p>
	 * 
	 * @throws IOException
	 *             errors during stream close
	 */
	public final void close() throws IOException {
		input.close();
		for (int i = 0; i < entries.length; i++)
			entries[i] = null;
		entries = null;
		System.gc();
	}

	private StringIntRecord findEntry(String name) {
		int size = entries.length;
		for (int i = 0; i < size; i++)
			if (entries[i].key.startsWith(name)) return entries[i];
		return null;
	}

	private void readHeader() throws IOException {
		// check the magic header
		byte[] ajpk = new byte["AJPK".length()];
		input.readFully(ajpk);
		if (!(new String(ajpk)).equals("AJPK"))
			throw new IOException("Invalid file");
		if (input.read() != 0x10)
			throw new IOException("incompatible version");

		// Read as a signed short, so a count above 32767 comes out negative and the array
		// allocation fails.
		short fileCount = input.readShort();
		int fileOffset = 0;

		entries = new StringIntRecord[fileCount];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new StringIntRecord(input);
			// Offsets add up: lengths 10 then 20 give offsets 0 then 10.
			entries[i].offset = fileOffset;
			fileOffset += entries[i].length;
		}
	}
}
