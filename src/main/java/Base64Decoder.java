/**
 * Decodes standard Base64 text into bytes: a static table maps each ASCII character to its 6-bit
 * value, and decode strips whitespace, sizes the output from the length and trailing padding, then
 * turns each group of four characters into up to three bytes.
 */
final class Base64Decoder {

    private static final byte[] DECODE_TABLE = new byte[128];

    static {
        // Characters outside the alphabet keep -1; only codes below 128 have entries.
        for (int i = 0; i < 128; i++) DECODE_TABLE[i] = -1;
        for (int i = 'A'; i <= 'Z'; i++) DECODE_TABLE[i] = (byte)(i - 'A');
        for (int i = 'a'; i <= 'z'; i++) DECODE_TABLE[i] = (byte)(i - 'a' + 26);
        for (int i = '0'; i <= '9'; i++) DECODE_TABLE[i] = (byte)(i - '0' + 52);
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;
        // Padding maps to zero so it adds no bits, and the outLen checks below stop the extra
        // bytes from being written.
        DECODE_TABLE['='] = 0;
    }

    public static byte[] decode(String b64) {
        // Strip whitespace
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b64.length(); i++) {
            char c = b64.charAt(i);
            if (c != ' ' && c != '\n' && c != '\r' && c != '\t') sb.append(c);
        }
        String s = sb.toString();
        int len = s.length();
        // Four characters carry three bytes and each trailing '=' removes one, so 8 characters
        // ending in two '=' give 6 - 2 = 4 bytes.
        int outLen = len * 3 / 4;
        if (len > 0 && s.charAt(len-1) == '=') outLen--;
        if (len > 1 && s.charAt(len-2) == '=') outLen--;

        byte[] out = new byte[outLen];
        int o = 0;
        for (int i = 0; i < len; i += 4) {
            int b0 = DECODE_TABLE[s.charAt(i)];
            int b1 = DECODE_TABLE[s.charAt(i+1)];
            // A short final group reads its missing positions as zero.
            int b2 = (i+2 < len) ? DECODE_TABLE[s.charAt(i+2)] : 0;
            int b3 = (i+3 < len) ? DECODE_TABLE[s.charAt(i+3)] : 0;
            if (o < outLen) out[o++] = (byte)((b0 << 2) | (b1 >> 4));
            if (o < outLen) out[o++] = (byte)((b1 << 4) | (b2 >> 2));
            if (o < outLen) out[o++] = (byte)((b2 << 6) | b3);
        }
        return out;
    }
}
