/*
 * Read-side contract that SerialStream implements: size plus primitive reads that may throw
 * EOFException.
 */
import java.io.EOFException;

public interface StreamReader {
	int size();

	boolean readBoolean() throws EOFException;

	byte readByte() throws EOFException;

	int readUnsignedByte() throws EOFException;

	short readShort() throws EOFException;

	int readInt() throws EOFException;
}
