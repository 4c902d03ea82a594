/* Stand-in for the game runtime that hosts the extension: a reader over the edit data of an object. */
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class CBinaryFile {
    private final ByteBuffer data;

    public CBinaryFile(byte[] data) {
        this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public short readShort() {
        return data.getShort();
    }

    /** Reads a field of size bytes holding a string that ends at its first zero byte. */
    public String readString(int size) {
        byte[] field = new byte[size];
        data.get(field);
        int length = 0;
        while (length < size && field[length] != 0) {
            length++;
        }
        return new String(field, 0, length, StandardCharsets.UTF_8);
    }
}
