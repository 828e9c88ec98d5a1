// Stand-in for the device library's smx.utility.LittleEndianOutputStream (the library can't be
// had). A DataOutput that writes multi-byte values least significant byte first. It has no buffer
// of its own: each value goes to the underlying stream at once, so callers need not flush it.
// Members that Ftp does not reach only throw.
package smx.utility;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LittleEndianOutputStream extends FilterOutputStream implements DataOutput {

	public LittleEndianOutputStream(OutputStream out) {
		super(out);
	}

	private static ByteBuffer littleEndian(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	public void writeBoolean(boolean v) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeByte(int v) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeShort(int v) throws IOException {
		out.write(littleEndian(2).putShort((short) v).array());
	}

	public void writeChar(int v) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeInt(int v) throws IOException {
		out.write(littleEndian(4).putInt(v).array());
	}

	public void writeLong(long v) throws IOException {
		out.write(littleEndian(8).putLong(v).array());
	}

	public void writeFloat(float v) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	public void writeBytes(String s) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeChars(String s) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeUTF(String s) throws IOException {
		throw new UnsupportedOperationException();
	}
}
