/*
 * Computes a SHA-1 digest of a string as upper-case hex, plus a static checksum that turns such
 * hex text into a number. hash resets the state and runs computeHash, which feeds each character
 * as one byte through updateByte. Every 64 bytes, updateByte calls transform to run the 80 rounds
 * over the buffered block. finish then pads the message, appends its bit length and copies the
 * state into the 20-byte digest that toHex formats. Buffers are kept between calls, and only
 * updateByte is synchronized.
 */
package unnamed;

/*
* SHA-1 Hash Generator
*/
public final class Sha1Hash
{

    /**
     * Set once a hash has been computed; getHexDigest returns an empty string while it is false.
     */
    private boolean valid;
    private String hashHex;

    /**
     * Holds the five 32-bit chaining values, carried from block to block and increased by
     * workState at the end of each transform.
     */
    private int[] hashState;
    /**
     * Holds the message length in bits: updateByte adds 8 per byte, and finish writes it as the
     * big-endian length field.
     */
    private long byteCount;
    private byte[] digest;
    /**
     * Holds the current 64-byte block as 16 words. updateByte stores bytes little-endian, byteSwap
     * makes them big-endian in rounds 0-15, and afterwards the slots are reused as the rolling
     * message schedule.
     */
    private int[] wordBuffer;
    /**
     * Next byte position in wordBuffer, from 0 to 63.
     */
    private int bufferOffset;
    /**
     * Holds the working variables a-e of one transform; only the constructor allocates it, and
     * reset relies on that.
     */
    private int[] workState;

    private void reset()
    {
        this.valid = false;
        this.hashHex = "";

        // reset allocates a fresh hashState, keeps an existing wordBuffer and reuses the
        // constructor's workState.
        this.hashState = new int[5];
        this.byteCount = 0;
        if (this.wordBuffer == null)
        {
            this.wordBuffer = new int[16];
        }

        this.initialize();
    }

    private void initialize()
    {

        // These are the SHA-1 starting values. Together with a zero length, a zero offset and a
        // new digest array, they begin a fresh message.
        this.hashState[0] = 0x67452301;
        this.hashState[1] = 0xefcdab89;
        this.hashState[2] = 0x98badcfe;
        this.hashState[3] = 0x10325476;
        this.hashState[4] = 0xc3d2e1f0;

        this.byteCount = 0;
        this.digest = new byte[20];
        this.bufferOffset = 0;

    }

    
    /*
    *
    * Transform
    *
    * Hashes the contents of the current wordBuffer[] into
    * the current workState[].  Both wordBuffer[] and workState[]
    * are destroyed in the process.  When finished, hashState[] is
    * updated with the values in workState[].
    *
    */
    private void transform()
    {
        
        this.workState[0] = this.hashState[0];
        this.workState[1] = this.hashState[1];
        this.workState[2] = this.hashState[2];
        this.workState[3] = this.hashState[3];
        this.workState[4] = this.hashState[4];

        // The roles of a-e rotate by passing shifted indices instead of moving values, so the
        // index order repeats every fifth call. The last argument selects the message word.
        roundFirst(this.workState, 0, 1, 2, 3, 4,  0);
        roundFirst(this.workState, 4, 0, 1, 2, 3,  1);
        roundFirst(this.workState, 3, 4, 0, 1, 2,  2);
        roundFirst(this.workState, 2, 3, 4, 0, 1,  3);
        roundFirst(this.workState, 1, 2, 3, 4, 0,  4);
        roundFirst(this.workState, 0, 1, 2, 3, 4,  5);
        roundFirst(this.workState, 4, 0, 1, 2, 3,  6);
        roundFirst(this.workState, 3, 4, 0, 1, 2,  7);
        roundFirst(this.workState, 2, 3, 4, 0, 1,  8);
        roundFirst(this.workState, 1, 2, 3, 4, 0,  9);
        roundFirst(this.workState, 0, 1, 2, 3, 4, 10);
        roundFirst(this.workState, 4, 0, 1, 2, 3, 11);
        roundFirst(this.workState, 3, 4, 0, 1, 2, 12);
        roundFirst(this.workState, 2, 3, 4, 0, 1, 13);
        roundFirst(this.workState, 1, 2, 3, 4, 0, 14);
        roundFirst(this.workState, 0, 1, 2, 3, 4, 15);

        // From round 16 the word comes from scheduleWord, which reads words already byte-swapped
        // by the 16 calls above, so this order is fixed.
        roundFirstScheduled(this.workState, 4, 0, 1, 2, 3, 16);
        roundFirstScheduled(this.workState, 3, 4, 0, 1, 2, 17);
        roundFirstScheduled(this.workState, 2, 3, 4, 0, 1, 18);
        roundFirstScheduled(this.workState, 1, 2, 3, 4, 0, 19);

        roundParity(this.workState, 0, 1, 2, 3, 4, 20);
        roundParity(this.workState, 4, 0, 1, 2, 3, 21);
        roundParity(this.workState, 3, 4, 0, 1, 2, 22);
        roundParity(this.workState, 2, 3, 4, 0, 1, 23);
        roundParity(this.workState, 1, 2, 3, 4, 0, 24);
        roundParity(this.workState, 0, 1, 2, 3, 4, 25);
        roundParity(this.workState, 4, 0, 1, 2, 3, 26);
        roundParity(this.workState, 3, 4, 0, 1, 2, 27);
        roundParity(this.workState, 2, 3, 4, 0, 1, 28);
        roundParity(this.workState, 1, 2, 3, 4, 0, 29);
        roundParity(this.workState, 0, 1, 2, 3, 4, 30);
        roundParity(this.workState, 4, 0, 1, 2, 3, 31);
        roundParity(this.workState, 3, 4, 0, 1, 2, 32);
        roundParity(this.workState, 2, 3, 4, 0, 1, 33);
        roundParity(this.workState, 1, 2, 3, 4, 0, 34);
        roundParity(this.workState, 0, 1, 2, 3, 4, 35);
        roundParity(this.workState, 4, 0, 1, 2, 3, 36);
        roundParity(this.workState, 3, 4, 0, 1, 2, 37);
        roundParity(this.workState, 2, 3, 4, 0, 1, 38);
        roundParity(this.workState, 1, 2, 3, 4, 0, 39);

        roundMajority(this.workState, 0, 1, 2, 3, 4, 40);
        roundMajority(this.workState, 4, 0, 1, 2, 3, 41);
        roundMajority(this.workState, 3, 4, 0, 1, 2, 42);
        roundMajority(this.workState, 2, 3, 4, 0, 1, 43);
        roundMajority(this.workState, 1, 2, 3, 4, 0, 44);
        roundMajority(this.workState, 0, 1, 2, 3, 4, 45);
        roundMajority(this.workState, 4, 0, 1, 2, 3, 46);
        roundMajority(this.workState, 3, 4, 0, 1, 2, 47);
        roundMajority(this.workState, 2, 3, 4, 0, 1, 48);
        roundMajority(this.workState, 1, 2, 3, 4, 0, 49);
        roundMajority(this.workState, 0, 1, 2, 3, 4, 50);
        roundMajority(this.workState, 4, 0, 1, 2, 3, 51);
        roundMajority(this.workState, 3, 4, 0, 1, 2, 52);
        roundMajority(this.workState, 2, 3, 4, 0, 1, 53);
        roundMajority(this.workState, 1, 2, 3, 4, 0, 54);
        roundMajority(this.workState, 0, 1, 2, 3, 4, 55);
        roundMajority(this.workState, 4, 0, 1, 2, 3, 56);
        roundMajority(this.workState, 3, 4, 0, 1, 2, 57);
        roundMajority(this.workState, 2, 3, 4, 0, 1, 58);
        roundMajority(this.workState, 1, 2, 3, 4, 0, 59);

        roundFinal(this.workState, 0, 1, 2, 3, 4, 60);
        roundFinal(this.workState, 4, 0, 1, 2, 3, 61);
        roundFinal(this.workState, 3, 4, 0, 1, 2, 62);
        roundFinal(this.workState, 2, 3, 4, 0, 1, 63);
        roundFinal(this.workState, 1, 2, 3, 4, 0, 64);
        roundFinal(this.workState, 0, 1, 2, 3, 4, 65);
        roundFinal(this.workState, 4, 0, 1, 2, 3, 66);
        roundFinal(this.workState, 3, 4, 0, 1, 2, 67);
        roundFinal(this.workState, 2, 3, 4, 0, 1, 68);
        roundFinal(this.workState, 1, 2, 3, 4, 0, 69);
        roundFinal(this.workState, 0, 1, 2, 3, 4, 70);
        roundFinal(this.workState, 4, 0, 1, 2, 3, 71);
        roundFinal(this.workState, 3, 4, 0, 1, 2, 72);
        roundFinal(this.workState, 2, 3, 4, 0, 1, 73);
        roundFinal(this.workState, 1, 2, 3, 4, 0, 74);
        roundFinal(this.workState, 0, 1, 2, 3, 4, 75);
        roundFinal(this.workState, 4, 0, 1, 2, 3, 76);
        roundFinal(this.workState, 3, 4, 0, 1, 2, 77);
        roundFinal(this.workState, 2, 3, 4, 0, 1, 78);
        roundFinal(this.workState, 1, 2, 3, 4, 0, 79);

        // Adding the round results into hashState chains this block into the next; int overflow
        // wraps modulo 2^32 as the algorithm requires.
        this.hashState[0] += this.workState[0];
        this.hashState[1] += this.workState[1];
        this.hashState[2] += this.workState[2];
        this.hashState[3] += this.workState[3];
        this.hashState[4] += this.workState[4];

    }

    private static int rotateLeft(int value, int shift)
    {
        int result;

        // The unsigned right shift keeps sign bits from filling in. Callers use shifts between 1
        // and 30 only.
        result = (value << shift) | (value >>> (32 - shift));
        return (result);
    }

    // Convert Endian
    private final int byteSwap(int i)
    {
        // Reverses the four bytes. Rotating by 24 puts bytes 1 and 3 in place, rotating by 8 puts
        // bytes 0 and 2 in place, and the masks keep each pair. For example, 0x11223344 gives
        // 0x44112233 and 0x22334411, which mask and combine to 0x44332211. The result is written
        // back so later schedule steps read the big-endian word.
        this.wordBuffer[i] = (rotateLeft((this.wordBuffer[i]), 24) & 0xff00ff00) | (rotateLeft(this.wordBuffer[i], 8) & 0x00ff00ff);
        return (this.wordBuffer[i]);
    }

    private final int scheduleWord(int i)
    {
        // Builds the schedule in place in 16 slots. With i taken mod 16, slots i+13, i+8 and i+2
        // hold words i-3, i-8 and i-14, and slot i holds word i-16. The new word therefore
        // overwrites the one that is no longer needed.
        this.wordBuffer[i & 0x0f] = rotateLeft(((this.wordBuffer[(i + 13) & 0x0f] ^ this.wordBuffer[(i + 8) & 0x0f]) ^ this.wordBuffer[(i + 2) & 0x0f]) ^ this.wordBuffer[i & 0x0f], 1);
        return (this.wordBuffer[i & 0x0f]);
    }

    // Rounds 0-15: use the byte-swapped input words wordBuffer[0] - wordBuffer[15].
    // F(B,C,D) = (D ^ (B & (C ^ D)))
    // Constant 5A827999
    private final void roundFirst(int[] WS, int a, int b, int c, int d, int e, int x)
    {
        // Each round adds f, the message word, the round constant and a rotated by 5 into e, then
        // rotates b by 30.
        WS[e] += (WS[d] ^ (WS[b] & (WS[c] ^ WS[d]))) + byteSwap(x) + 0x5a827999 +    rotateLeft(WS[a], 5);
        WS[b] = rotateLeft(WS[b], 30);
    }

    // Rounds 16-19: use the expanded word schedule.
    // F(B,C,D) = (D ^ (B & (C ^ D)))
    // Constant 5A827999
    private final void roundFirstScheduled(int[] WS, int a, int b, int c, int d, int e, int x)
    {
        WS[e] += (WS[d] ^ (WS[b] & (WS[c] ^ WS[d]))) + scheduleWord(x) + 0x5a827999 +    rotateLeft(WS[a], 5);
        WS[b] = rotateLeft(WS[b], 30);
    }

    // Rounds 20-39
    // F(B,C,D) = (B ^ C ^ D)
    // Constant 6ED9EBA1
    private final void roundParity(int[] WS, int a, int b, int c, int d, int e, int x)
    {
        WS[e] += (WS[b] ^ WS[c] ^ WS[d]) + scheduleWord(x) + 0x6ed9eba1 +    rotateLeft(WS[a], 5);
        WS[b] = rotateLeft(WS[b], 30);
    }

    // Rounds 40-59
    // F(B,C,D) = ((B & C) | (D & (B | C)))
    // Constant 8F1BBCDC
    private final void roundMajority(int[] WS, int a, int b, int c, int d, int e, int x)
    {
        // Subtracting 0x70e44324 equals adding 0x8F1BBCDC modulo 2^32, the constant named above.
        WS[e] += (((WS[b] & WS[c]) | (WS[d] & (WS[b] | WS[c])))) + scheduleWord(x) - 0x70e44324 +    rotateLeft(WS[a], 5);
        WS[b] = rotateLeft(WS[b], 30);
    }

    // Rounds 60-79
    // F(B,C,D) = (B ^ C ^ D)
    // Constant CA62C1D6
    private final void roundFinal(int[] WS, int a, int b, int c, int d, int e, int x)
    {
        // Likewise, subtracting 0x359d3e2a equals adding 0xCA62C1D6 modulo 2^32.
        WS[e] += (WS[b] ^ WS[c] ^ WS[d]) + scheduleWord(x) - 0x359d3e2a +    rotateLeft(WS[a], 5);
        WS[b] = rotateLeft(WS[b], 30);
    }

    private synchronized void updateByte(byte input)
    {
        int mask;
        int shift_bytes;

        // Bytes fill each word from the low end, so byte offset 5 lands in word 1 at bit 8. The
        // old byte is masked out first because the buffer is reused from block to block.
        shift_bytes = 8 * (this.bufferOffset & 3);
        this.byteCount += 8;
        mask = 255 << shift_bytes;
        this.wordBuffer[this.bufferOffset >> 2] &= ~mask;
        this.wordBuffer[this.bufferOffset >> 2] |= (((int) input) & 255) << shift_bytes;
        this.bufferOffset++;

        // A full 64-byte block is compressed at once and the offset starts again at 0.
        if (this.bufferOffset == 64)
        {
            this.transform();
            this.bufferOffset = 0;
        }
    }

    private void finish()
    {
        byte[] bits;

        // The bit length is captured before padding, because the padding bytes also pass through
        // updateByte and increase byteCount.
        bits = new byte[8];
        for (int i = 0; i < 8; ++i)
        {
            bits[i] = (byte) (((this.byteCount >>> (((7 - i) * 8))) & 0xffL));
        }

        // Add padding so the message is a multiple of 512 bits.
        this.updateByte((byte) 0x80);
        // Zeros are added until offset 56, leaving room for the 8 length bytes. If the 0x80 byte
        // landed at offset 56 or later, this wraps through an extra block first. Writing the
        // length bytes fills offset 63 and triggers the final transform.
        while (this.bufferOffset != 56)
        {
            this.updateByte((byte) 0);
        }

        for (int i = 0; i < 8; ++i)
        {
            this.updateByte(bits[i]);
        }

        for (int i = 0; i < 20; ++i)
        {
            // Each state word is written high byte first, giving the 20 digest bytes in big-endian
            // order.
            this.digest[i] = (byte) ((this.hashState[i >> 2] >>> (3 - (i & 3)) * 8) & 0xff);
        }
    }

    
    /*
    * Return the digest in hexadecimal form...
    */
    private String toHex()
    {
        char c1;
        char c2;
        char hc;
        char lc;
        StringBuffer buffer;

        buffer = new StringBuffer();
        for (int i = 0; i < 20; ++i)
        {
            // Digits are upper case and a space follows every fourth byte. The text is therefore
            // five groups of eight hex digits with a trailing space, which computeHash trims.
            hc = (char) ((this.digest[i] >>> 4) & 0x0f);
            lc = (char) (this.digest[i] & 0x0f);
            c1 = (hc > 9 ? (char) ('A' + (hc - 10)) : (char) ('0' + hc));
            c2 = (lc > 9 ? (char) ('A' + (lc - 10)) : (char) ('0' + lc));
            buffer.append(c1);
            buffer.append(c2);
            if (((i + 1) % 4) == 0)
            {
                buffer.append(' ');
            }
        }

        return (buffer.toString());
    }

    
    /*
    *
    * Compute Hash
    *
    * Compute the hash for the passed input.
    *
    */
    private void computeHash(String str)
    {
        int len;

        try
        {
            this.initialize();

            len = str.length();
            for (int i = 0; i < len; ++i)
            {
                // Each char is cast to a byte, so only its low 8 bits are hashed.
                this.updateByte((byte) str.charAt(i));
            }

            this.finish();
            this.hashHex = this.toHex();
            hashHex = hashHex.trim();

            return;

        }
        catch (Exception e)
        {

            // A failure such as a null input leaves hashHex unchanged; after reset in hash, that
            // is the empty string.
            return;
        }
    }

    public Sha1Hash() 
    {
        this.valid = false;
        
        this.hashState = new int[5];
        this.wordBuffer = new int[16];
        this.workState = new int[5];
    }

    /**
     * Hashes the value during construction, so getHexDigest works without a call to hash.
     */
    public Sha1Hash(String value) 
    {
        this();
        computeHash(value);
        this.valid = true;
    }

    public final String hash(String inputString)
    {
        try
        {
            this.reset();
            this.computeHash(inputString);
            this.valid = true;
        }
        catch (Exception e)
        {
        }

        return (this.hashHex);
    }

    public final String getHexDigest(boolean nospaces)
    {
        String retval;

        retval = "";
        try
        {
            if (this.valid == true)
            {
                retval = hashHex;
                if (nospaces == true)
                {
                    // Removing the group spaces gives the plain 40-digit hex string.
                    retval = StringUtil.removeAll(retval, " ");
                }
            }

        }
        catch (Exception e)
        {
        }
        return (retval);

    }

    public static long checksum(String textValue)
    {

        int numCalc, i, i1;
        String[] elements;
        String strchecksum;

        strchecksum = "";
        numCalc = 0;
        // The character codes of each space-separated group are summed, and the decimal sums are
        // concatenated before parsing. For hex groups from hash, eight characters sum to between
        // 384 and 560, so each group adds three digits and five groups give 15 digits, within long
        // range. Example: group '0000000A' sums to 7*48+65 = 401.
        elements = StringUtil.split(textValue, " ", false);
        i1 = 0;
        for (i = 0; i < elements.length; i++)
        {
            numCalc = 0;
            for (i1 = 0; i1 < elements[i].length(); i1++)
            {
                numCalc = numCalc + elements[i].charAt(i1);
            }
            strchecksum = strchecksum + String.valueOf(numCalc);
        }

        return (Long.parseLong(strchecksum));

    }


}
