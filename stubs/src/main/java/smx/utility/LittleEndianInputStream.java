// Stand-in for the device library's smx.utility.LittleEndianInputStream (the library can't be had).
// A DataInput that reads multi-byte values least significant byte first. It reads exactly the bytes
// each value needs, with no buffer of its own, so callers can interleave it with other readers of
// the same stream. Members that Ftp does not reach only throw.
package smx.utility;

import java.io.DataInput;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LittleEndianInputStream extends FilterInputStream implements DataInput {

	public LittleEndianInputStream(InputStream in) {
		super(in);
	}

	/** Reads exactly size bytes; a short read throws EOFException. */
	private ByteBuffer readLittleEndian(int size) throws IOException {
		byte[] bytes = new byte[size];
		readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int count = in.read(b, off, len);
			if (count < 0) throw new EOFException();
			off += count;
			len -= count;
		}
	}

	public int skipBytes(int n) throws IOException {
		throw new UnsupportedOperationException();
	}

	public boolean readBoolean() throws IOException {
		throw new UnsupportedOperationException();
	}

	public byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	public int readUnsignedByte() throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException();
		return b;
	}

	public short readShort() throws IOException {
		return readLittleEndian(2).getShort();
	}

	public int readUnsignedShort() throws IOException {
		return readShort() & 0xFFFF;
	}

	public char readChar() throws IOException {
		throw new UnsupportedOperationException();
	}

	public int readInt() throws IOException {
		return readLittleEndian(4).getInt();
	}

	public long readLong() throws IOException {
		return readLittleEndian(8).getLong();
	}

	public float readFloat() throws IOException {
		throw new UnsupportedOperationException();
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public String readLine() throws IOException {
		throw new UnsupportedOperationException();
	}

	public String readUTF() throws IOException {
		throw new UnsupportedOperationException();
	}
}
