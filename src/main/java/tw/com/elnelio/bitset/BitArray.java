/*
 * Stores bits in a byte array where bit i lives in byte i/8 at position i%8, counting from the
 * least significant bit, and keeps a logical length that may be shorter than the storage.
 * Instances are built from a bit count or loaded from bytes. getBit reads through mapIndex, while
 * toString always prints through scrambleIndex, which reverses the bit order inside each byte so
 * every byte prints most significant bit first.
 */
package tw.com.elnelio.bitset;

public final class BitArray {
    private static final int[] oddOffsets = { -1, -3, -5, -7 };
    private static final int[] evenOffsets = { 7, 5, 3, 1 };
    private boolean scrambled = false;
    private int bitLength;
    private byte[] data;

    public BitArray(int bitSize) {
        this.bitLength = bitSize;
        // Rounds up to whole bytes: 10 bits gives 2 bytes, and 16 bits gives 2.
        this.data = new byte[bitSize % 8 > 0 ? bitSize / 8 + 1 : bitSize / 8];
    }

    /**
     * Capacity comes from the byte count, and the logical length is then assigned directly rather
     * than through setBitLength.
     */
    public static BitArray fromBytesWithLength(byte[] bytes, int newBitLength) {
        BitArray bits = new BitArray(bytes.length * 8);
        bits.loadBytes(bytes);
        bits.bitLength = newBitLength;
        return bits;
    }

    public static BitArray fromBytes(byte[] bytes) {
        BitArray bits = new BitArray(bytes.length * 8);
        bits.loadBytes(bytes);
        return bits;
    }

    private final int byteIndex(int bitIndex) {
        // Bounds are checked against the byte capacity, not bitLength, so an index past the
        // logical length but inside the last byte is accepted.
        if (bitIndex < 0 || bitIndex >= data.length * 8)
            throw new IndexOutOfBoundsException();

        return bitIndex / 8;
    }

    private final int bitIndex(int bitIndex) {
        if (bitIndex < 0 || bitIndex >= data.length * 8)
            throw new IndexOutOfBoundsException();

        return bitIndex % 8;
    }

    // Reverses the bit order inside each byte when scrambling is on
    private final int mapIndex(int bitIndex) {
        if (scrambled) {
            int r = bitIndex % 4;
            if (bitIndex / 4 % 2 != 0)
                bitIndex += oddOffsets[r];
            else
                bitIndex += evenOffsets[r];
        }
        return bitIndex;
    }

    /**
     * Maps 0..7 to 7..0 and 8..15 to 15..8; for 5, r is 1 and 5/4 is odd, so the result is 5-3=2.
     */
    private static final int scrambleIndex(int bitIndex) {
        int r = bitIndex % 4;
        if (bitIndex / 4 % 2 != 0)
            return oddOffsets[r] + bitIndex;
        else
            return evenOffsets[r] + bitIndex;
    }

    public final void loadBytes(byte[] bytes) {
        // Throws if bytes is longer than the store, and a shorter array leaves the remaining bytes
        // unchanged.
        System.arraycopy(bytes, 0, this.data, 0, bytes.length);
    }

    public final boolean getBit(int bitIndex) {
        boolean result = false;

        bitIndex = mapIndex(bitIndex);

        byte b = data[byteIndex(bitIndex)];
        // Bit 7 of a negative byte still reads as set, because b is sign-extended before the AND.
        int mask = 1 << bitIndex(bitIndex);
        if ((mask & b) != 0)
            result = true;

        return result;
    }

    public final byte[] getData() {
        // Returns the backing array itself, so writes to it change the bits.
        return this.data;
    }

    public final int getBitLength() {
        return this.bitLength;
    }

    public final void setBitLength(int newBitLength) {
        if (newBitLength > this.data.length * 8) {
            throw new IllegalArgumentException("Size exceeds byte[] store.");
        }
        this.bitLength = newBitLength;
    }

    public final int getByteCount() {
        return this.data.length;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < getBitLength(); i++) {
            int mi = scrambleIndex(i);
            byte b = data[byteIndex(mi)];
            int mask = 1 << bitIndex(mi);
            if ((mask & b) != 0)
                sb.append('1');
            else
                sb.append('0');
            // A space follows every eighth bit, so the byte 0x01 prints as "00000001 ".
            if ((i + 1) % 8 == 0)
                sb.append(" ");
        }

        return sb.toString();
    }
}
