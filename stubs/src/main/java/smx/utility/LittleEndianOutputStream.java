// Stand-in for the device library's smx.utility.LittleEndianOutputStream (the library can't be
// had). A DataOutput that writes multi-byte values least significant byte first. It has no buffer
// of its own: each value goes to the underlying stream at once, so callers need not flush it.
package smx.utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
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

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void writeBoolean(boolean v) throws IOException {
        out.write(v ? 1 : 0);
    }

    public void writeByte(int v) throws IOException {
        out.write(v);
    }

    public void writeShort(int v) throws IOException {
        out.write(littleEndian(2).putShort((short) v).array());
    }

    public void writeChar(int v) throws IOException {
        out.write(littleEndian(2).putChar((char) v).array());
    }

    public void writeInt(int v) throws IOException {
        out.write(littleEndian(4).putInt(v).array());
    }

    public void writeLong(long v) throws IOException {
        out.write(littleEndian(8).putLong(v).array());
    }

    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    /** The low byte of each character. */
    public void writeBytes(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
    }

    public void writeChars(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) writeChar(s.charAt(i));
    }

    /** Modified UTF-8 as DataOutputStream writes it, with its two-byte length little-endian. */
    public void writeUTF(String s) throws IOException {
        ByteArrayOutputStream utf = new ByteArrayOutputStream();
        new DataOutputStream(utf).writeUTF(s);
        byte[] bytes = utf.toByteArray();
        writeShort(((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        out.write(bytes, 2, bytes.length - 2);
    }
}
