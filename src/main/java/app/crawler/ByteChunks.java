/*
 * Cuts a byte array into consecutive copies of at most a given size, and joins such a list back
 * into one array in list order.
 */
package app.crawler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits byte arrays into chunks and merges them again.
 */
public final class ByteChunks {

    private ByteChunks() {
    }

    public static List<byte[]> split(byte[] data, int chunkSize) {
        List<byte[]> chunks = new ArrayList<byte[]>();
        // chunkSize must be positive for the loop to advance. 10 bytes with size 4 give chunks of
        // 4, 4 and 2, and empty data gives an empty list.
        for (int from = 0; from < data.length; from += chunkSize) {
            chunks.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + chunkSize)));
        }
        return chunks;
    }

    public static byte[] merge(List<byte[]> chunks) {
        // The first pass sizes the result exactly; an empty list yields an empty array.
        int length = 0;
        for (byte[] chunk : chunks) {
            length += chunk.length;
        }
        byte[] data = new byte[length];
        int pos = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, data, pos, chunk.length);
            pos += chunk.length;
        }
        return data;
    }
}
