import org.junit.Test;

import static org.junit.Assert.assertEquals;

// The run forms of decode that interp11's compressed images rest on.
public class decodetest
{
    decode unpack = new decode();
    receiv input = new receiv();

    /**
     * Each call drops the previous stream and starts the decoder over on a new one, so bytes left
     * unread by an earlier feed never reach the next check.
     */
    decode feed(int... bytes)
    {
        input.terminate();
        input.initialize(testhost.bytes(bytes));
        unpack.initialize(input, null);
        return unpack;
    }

    static int[] repeat(int value, int count)
    {
        int[] values = new int[count];
        java.util.Arrays.fill(values, value);
        return values;
    }

    /**
     * Reads exactly expected.length values and leaves the rest unread; the message names the
     * index, so a failure shows which decoded value went wrong.
     */
    void assertBytes(int[] expected)
    {
        for (int i = 0; i < expected.length; i++)
            assertEquals("value " + i, expected[i], unpack.decodeByte());
    }

    void assertNibbles(int[] expected)
    {
        for (int i = 0; i < expected.length; i++)
            assertEquals("value " + i, expected[i], unpack.decodeNibble());
    }

    void assertPairs(int[] expected)
    {
        for (int i = 0; i < expected.length; i++)
            assertEquals("value " + i, expected[i], unpack.decodePair());
    }

    @Test
    public void byteRuns()
    {
        // short literal (3), short repeat (6), long literal (25 + 4), long repeat (89 + 2 + 16)
        feed(testhost.join(new int[] { 0x05, 10, 200, 30, 0x06, 7, 0x10, 0x01 }, repeat(250, 29),
            new int[] { 0x40, 0x12, 99 }));
        // The long repeat gives 89 + 2 + 16 = 107 copies of 99, so 3 + 6 + 29 + 107 = 145 values
        // in all.
        assertBytes(testhost.join(new int[] { 10, 200, 30 }, repeat(7, 6), repeat(250, 29), repeat(99, 107)));
        // The single code byte 0x0c must give -1 here, and the two tests below check the same for
        // nibbles and pairs.
        feed(0x0c);
        assertEquals(-1, unpack.decodeByte());
    }

    @Test
    public void nibbleRuns()
    {
        // short literal (3), short repeat (6 of 9), long literal (25), long repeat (25 of 3)
        feed(testhost.join(new int[] { 0xa5, 0xcb, 0x96, 0x10, 0x40 }, repeat(0x44, 12), new int[] { 0x20, 0x30 }));
        assertNibbles(testhost.join(new int[] { 10, 11, 12 }, repeat(9, 6), repeat(4, 25), repeat(3, 25)));
        feed(0x0c);
        assertEquals(-1, unpack.decodeNibble());
    }

    @Test
    public void pairRuns()
    {
        // short literal (3), short repeat (6 of 2), long literal (25), long repeat (25 of 3)
        // (a code nibble takes the high half of a byte whose low pair is read)
        feed(testhost.join(new int[] { 0x95, 0x63, 0x02, 0x01 }, repeat(0x55, 6), new int[] { 0x01, 0x02, 0x03 }));
        assertPairs(testhost.join(new int[] { 1, 2, 3 }, repeat(2, 6), repeat(1, 25), repeat(3, 25)));
        feed(0x0c);
        assertEquals(-1, unpack.decodePair());
    }
}
