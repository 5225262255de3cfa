package com.renrilin.os.win.io;

import com.renrilin.exception.InvalidParamException;
import com.renrilin.io.LittleEndian;
import com.renrilin.test.TestLibPath;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Int32;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.ULongInt;
import com.jniwrapper.Union;
import com.jniwrapper.win32.Handle;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Class that can get NamedStreams on a file (i.e. get all the RDF resource forks on a file). This only works on NTFS
 * systems.
 * 
 */
public class FileStreams extends AbstractFileIo {
	private static final Logger log = Logger.getLogger(FileStreams.class.getName());

	private static final char COLON = ':';
	private static final String FUNCTION_QUERY_INFORMATION_FILE = "NtQueryInformationFile";
	private static final int FILE_STREAM_INFORMATION_CLASS = 22;
	private static final int BUF_SIZE = 1024;// arbitrary value, could be too small
	private static final int STREAMS_NOT_SUPPORTED = -1073741811; // 0xC000000D

	private Library ntdll;

	public FileStreams() throws Exception {
		// load the ntdll library for the query information method
		try {
			ntdll = new Library("ntdll");
		}
		catch (Throwable e) {
			throw new Exception("Exception initializing ntdll library - e=" + e);
		}
	}

	/**
	 * Looks for any named streams on a file.
	 * 
	 * @return - returns an array of named rdf streams
	 */
	public NamedStreamFile[] getNamedStreams(File file) throws FileNotFoundException {
		// open the file
		Handle fileHandle = super.createFile(file);
		// Returns null both when the query fails and when it finds no streams, so callers cannot
		// tell these cases apart; streams none of which is named give an empty array.
		List<StreamWrapper> streams = new ArrayList<StreamWrapper>();
		try {
			// The handle is closed in finally on every path, including the early return on
			// InvalidParamException.
			streams = queryInformationFile(fileHandle);
		}
		catch (InvalidParamException e) {
			// The file is attached to the exception so the logged message names it.
			e.addObjects(new Object[] { file });
			log.fine("Unable to get named stream for " + file.getAbsolutePath() + ", " + e);
			return null;
		}
		finally {
			super.closeHandle(fileHandle);
		}

		// Volumes that report streams as unsupported also arrive here as an empty list.
		if (streams.size() == 0) {
			return null;
		}

		// always remove the ::$DATA streams
		pruneToNamedStreamsOnly(streams);

		// The array is sized after pruning, so every slot is filled.
		NamedStreamFile[] namedStreams = new NamedStreamFile[streams.size()];
		int i = 0;
		String path;
		String absPath = file.getAbsolutePath();
		for (Iterator<StreamWrapper> iter = streams.iterator(); iter.hasNext();) {
			StreamWrapper stream = iter.next();
			// Builds "absolute path:stream name". For example, C:\a.txt with a stream ":foo:$DATA"
			// pruned to "foo" gives C:\a.txt:foo. NamedStreamFile later splits this at the last
			// colon.
			path = absPath + COLON + stream.getName();
			long length = stream.getLength();
			namedStreams[i] = new NamedStreamFile(path, length);
			i++;
		}

		return namedStreams;
	}

	/**
	 * Obtains a list of named streams from the 'file'.
	 * 
	 * @return - returns a List of StreamWrappers
	 * @throws InvalidParamException
	 */
	private List<StreamWrapper> queryInformationFile(Handle fileHandle) throws InvalidParamException {
		// The buffer is a fixed BUF_SIZE bytes, passed as the Length argument. The status is 0 on
		// success, STREAMS_NOT_SUPPORTED gives an empty list, and anything else throws.
		ArrayList<StreamWrapper> streams = new ArrayList<StreamWrapper>();
		IoStatusBlock ioStatusBlock = new IoStatusBlock();

		byte[] rawBuf = new byte[BUF_SIZE];
		PrimitiveArray fileStreamInformation = new PrimitiveArray(rawBuf);
		Int32 returnVal = new Int32();

		// perform the query
		Function functionQueryInfo = ntdll.getFunction(FUNCTION_QUERY_INFORMATION_FILE.toString());

		// invoke the function to query the information on the file
		functionQueryInfo.invoke(returnVal, new Parameter[] { fileHandle, // FileHandle,
				new Pointer(ioStatusBlock), // IoStatusBlock,
				new Pointer(fileStreamInformation), // FileStreamInfo,
				new UInt32(fileStreamInformation.getLength()), // Length,
				new Int(FILE_STREAM_INFORMATION_CLASS) // FileInformationClass
		});

		// we successfully got the stream data back
		if (returnVal.getValue() == 0L) {
			// Each entry is read as a 4-byte offset, a 4-byte name length, an 8-byte size and then
			// the name characters, all little-endian.
			ByteBuffer buf = ByteBuffer.wrap(fileStreamInformation.getBytes());
			int currentPos = 0;
			while (buf.hasRemaining()) {
				// read in the length of the FILE_STREAM_INFORMATION block for this entry
				int nextEntryOffset = LittleEndian.getInt(buf);

				// read in the length of the stream name
				int streamNameLength = LittleEndian.getInt(buf);

				// read in the size of the stream value
				long streamSize = LittleEndian.getLong(buf);

				// convert the stream name to a string representation
				int charLen = streamNameLength / 2; // streamNameLength is in bytes!
				// The name length is in bytes of two-byte characters. For example, 20 bytes gives
				// 10 chars, as in ":foo:$DATA".
				CharBuffer cb = CharBuffer.allocate(charLen);

				for (int i = 0; i < charLen; i++) {
					cb.put(LittleEndian.getChar(buf));
				}
				streams.add(new StreamWrapper(new String(cb.array()), streamSize));

				// the last block has a zero offset and is read like the others
				if (nextEntryOffset == 0) {
					break;
				}

				// reset the position properly
				buf.position(currentPos + nextEntryOffset);
				// The offset is relative to the start of the current entry, so currentPos must
				// track that start. Any bytes after the name are skipped this way.
				currentPos += nextEntryOffset;
			}
		}
		// Just swallow the NOT_SUPPORTED response and don't throw an exception.
		else if (returnVal.getValue() == STREAMS_NOT_SUPPORTED) {
			// getNamedStreams turns this empty list into null.
			return new ArrayList<StreamWrapper>();
		}
		else {
			// getNamedStreams catches this and also returns null, after logging.
			throw new InvalidParamException("NtQueryInformationFile failed, error=" + returnVal.getValue(),
													new Object[] {"method=NtQueryInformationFile",
																		"error=" + returnVal.getValue()});
		}

		return streams;
	}

	/**
	 * Finds the true name of the stream (i.e. the longname) and removes streams that have no name.
	 * 
	 * @param streams
	 */
	private void pruneToNamedStreamsOnly(List<StreamWrapper> streams) {
		// Keeps only the part between the first and second colon and drops the rest. Worked cases:
		// "" is dropped, ":asdf:" becomes "asdf", ":asdf" is dropped, "asdf:" is dropped,
		// "asdf:asdf:" becomes "asdf", and "::$DATA" is dropped because its name is empty. Names
		// are rewritten in place.
		for (Iterator<StreamWrapper> iter = streams.iterator(); iter.hasNext();) {
			StreamWrapper stream = iter.next();
			boolean remove = true;
			String name = stream.getName();

			// using the assumption that the string is of format :name:$DATA
			// the name is everything between the first ':' and the second ':'
			int firstColon = name.indexOf(COLON);

			// if the firstColon is not the last character, increment one so we can pull another occurrence of colon out
			int nextStart = firstColon == -1 ? 0 : firstColon + 1 < name.length() ? firstColon + 1 : firstColon;

			// When the only colon is the last character, the search starts at that colon, so
			// secondColon equals firstColon and fails the next test.
			int secondColon = name.indexOf(COLON, nextStart);

			if (firstColon > -1 && secondColon > -1 && secondColon > firstColon) {
				name = name.substring(firstColon + 1, secondColon);
				if (name.trim().length() > 0) {
					remove = false;
					stream.setName(name);
				}
			}

			// if we didn't fail the length test, then we shouldn't remove the name.
			if (remove) {
				iter.remove();
			}
		}
	}

	/**
	 * The status/pointer union plus the information field. The block is only passed to the query;
	 * its contents are never read here.
	 */
	private static class IoStatusBlock extends Structure {

		private final Union u;

		private final ULongInt information;

		public IoStatusBlock() {
			u = new Union(new Parameter[] { new Int32(), new Pointer.Void() });
			information = new ULongInt();

			super.init(new Parameter[] { u, information });
		}

		/**
		 * @inheritDoc
		 */
		public String toString() {
			final StringBuffer buffer = new StringBuffer();
			buffer.append("IoStatusBlock[");
			buffer.append("u = ").append(u);
			buffer.append(", information = ").append(information);
			buffer.append("]");
			return buffer.toString();
		}
	}

	/**
	 * Used to return an array of FILE_STREAM_INFORMATION.
	 * 
	 */
	private static class StreamWrapper {
		/**
		 * Mutable so that pruning can replace the raw name with the extracted one.
		 */
		private String name;
		private final long length;

		public StreamWrapper(String name, long length) {
			this.name = name;
			this.length = length;
		}

		/**
		 * @return Returns the size.
		 */
		public long getLength() {
			return length;
		}

		/**
		 * @return Returns the name.
		 */
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append(name);
			buffer.append(":").append(length);
			return buffer.toString();
		}
	}

	public static void main(String[] args) {
		TestLibPath.addTestDir();

		try {
			// iterate over some files
			test1();
			test2();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void test1() throws Exception {
		FileStreams fs = new FileStreams();
		NamedStreamFile[] streams = fs.getNamedStreams(new File(
																	"C:/Documents and Settings/sampleuser/My Documents/Sample Folder/rc.firewall.common"));
		System.out.println("namedStreams=" + (streams != null ? "" + Arrays.asList(streams) : "NONE"));
	}

	private static void test2() throws Exception {
		FileStreams fs = new FileStreams();
		List<StreamWrapper> testList = new ArrayList<StreamWrapper>();
		testList.add(new StreamWrapper("", 0L));
		testList.add(new StreamWrapper(":asdf:", 0L));
		testList.add(new StreamWrapper(":asdf", 0L));
		testList.add(new StreamWrapper("asdf:", 0L));
		testList.add(new StreamWrapper("asdf:asdf:", 0L));
		fs.pruneToNamedStreamsOnly(testList);
		System.out.println("testList=" + testList);
	}
}
