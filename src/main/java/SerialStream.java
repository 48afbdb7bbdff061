/*
 * Serializes primitives to and from flat bytes in one of two modes, picked by the factory methods.
 * Read mode wraps a window of a given array in a DataInputStream. Write mode fills a growable
 * ByteArrayOutputStream, so values are big-endian as DataInput/DataOutput define. Reads rethrow
 * EOFException so that truncated data stops the caller, while any other IOException reads as false
 * or zero.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Flat-byte serialization adapter. Backed by either a static byte buffer
 * (read-only mode) or a growable ByteArrayOutputStream (write mode).
 */
public class SerialStream implements StreamReader {
	private boolean reading;
	private DataInputStream recordIn;
	private DataOutputStream recordOut;
	private int length;
	private byte[] data;
	private ByteArrayOutputStream buffer;
	private int offset;

	/**
	 * Private so that instances come only from the factories; each factory sets the mode and only
	 * its own stream, leaving the other null.
	 */
	private SerialStream() {
	}

	public static SerialStream forReading(byte[] data, int offset, int length) {
		SerialStream s = new SerialStream();
		ByteArrayInputStream in = new ByteArrayInputStream(data, offset, length);
		s.recordIn = new DataInputStream(in);
		s.data = data;
		s.length = length;
		s.offset = offset;
		s.reading = true;
		return s;
	}

	public static SerialStream forWriting() {
		SerialStream s = new SerialStream();
		s.buffer = new ByteArrayOutputStream();
		s.recordOut = new DataOutputStream(s.buffer);
		s.reading = false;
		return s;
	}

	/**
	 * In read mode this is the length of the window passed in, not the bytes still unread.
	 */
	public int size() {
		return reading ? length : buffer.size();
	}

	public boolean readBoolean() throws EOFException {
		try {
			return recordIn.readBoolean();
		} catch (EOFException eofEx) {
			throw eofEx;
		} catch (IOException ex) {
			return false;
		}
	}

	public byte readByte() throws EOFException {
		try {
			return recordIn.readByte();
		} catch (EOFException eofEx) {
			throw eofEx;
		} catch (IOException ex) {
			return (byte) 0;
		}
	}

	public int readUnsignedByte() throws EOFException {
		try {
			return recordIn.readUnsignedByte();
		} catch (EOFException eofEx) {
			throw eofEx;
		} catch (IOException ex) {
			return 0;
		}
	}

	public short readShort() throws EOFException {
		try {
			return recordIn.readShort();
		} catch (EOFException eofEx) {
			throw eofEx;
		} catch (IOException ex) {
			return (short) 0;
		}
	}

	public int readInt() throws EOFException {
		try {
			return recordIn.readInt();
		} catch (EOFException eofEx) {
			throw eofEx;
		} catch (IOException ex) {
			return 0;
		}
	}

	public void writeBoolean(boolean value) {
		// Writes in read mode do nothing; recordOut is null there.
		if (reading) {
			return;
		}
		try {
			recordOut.writeBoolean(value);
		} catch (IOException ex) {
		}
	}

	public void writeByte(int value) {
		if (reading) {
			return;
		}
		try {
			recordOut.writeByte(value);
		} catch (IOException ex) {
		}
	}

	public void writeInt(int value) {
		if (reading) {
			return;
		}
		try {
			recordOut.writeInt(value);
		} catch (IOException ex) {
		}
	}

	public byte[] toByteArray() {
		if (reading) {
			// If the window spans the whole array, the array itself is returned uncopied.
			// Otherwise, for example with offset 4 and length 10, bytes 4 to 13 go into a new
			// 10-byte array.
			if (offset == 0 && length == data.length) {
				return data;
			}
			byte[] trimmed = new byte[length];
			System.arraycopy(data, offset, trimmed, 0, length);
			return trimmed;
		}
		return buffer.toByteArray();
	}
}
