/**
 * Provides static float helpers for angles, clamping, easing and hue-to-RGB conversion, and writes
 * numbers and clock-style times into a StringBuffer at fixed positions. It packs big-endian shorts
 * and ints into byte arrays through a one-element int array that acts as a cursor shared between
 * calls, and also computes a 16-bit CRC and rotates printable characters. appendTime builds on
 * appendInt, and formatDuration builds on appendTime. toShortAngle and toShortFixed squeeze floats
 * into 16 bits, and fromShortAngle and fromShortFixed map them back.
 */
public final class MathUtil {
    public static final float DIAGONAL;

    // Fast approximation of atan2(y, x).
    public static float atan2(float n, float n2) {
        // On the vertical axis the result is plus or minus pi/2 by the sign of y, and the origin
        // gives 0.
        if (n2 == 0.0f) {
            if (n == 0.0f) {
                return 0.0f;
            }
            return sign(n) * 1.5707964f;
        }
        else {
            final float abs = Math.abs(n);
            final float n3;
            // For slopes under about 0.314 the ratio itself is returned as the angle, shifted by
            // pi toward y's side when x is negative.
            if (Math.abs(n3 = n / n2) < 0.31415927f) {
                if (n2 > 0.0f) {
                    return n3;
                }
                return n3 + sign(n) * 3.1415927f;
            }
            else {
                float n4;
                if (n2 >= 0.0f) {
                    // Octant blend: y = 1 and x = 1 give 0.785 - 0.785*0/2 = pi/4, and as y grows
                    // relative to x the result tends to pi/2.
                    n4 = 0.7853982f - 0.7853982f * (n2 - abs) / (n2 + abs);
                }
                else {
                    n4 = 2.3561945f - 0.7853982f * (n2 + abs) / (abs - n2);
                }
                if (n < 0.0f) {
                    return -n4;
                }
                return n4;
            }
        }
    }

    public static final float sign(final float n) {
        if (n > 0.0f) {
            return 1.0f;
        }
        if (n < 0.0f) {
            return -1.0f;
        }
        // Zero counts as positive, so atan2 and normalizeAngle never multiply by 0 here.
        return 1.0f;
    }

    public static final float radToDeg(final float n) {
        return n * 57.295776f;
    }

    public static final float degToRad(final float n) {
        return n * 0.017453292f;
    }

    public static final float normalizeAngle(final float n) {
        float n2;
        // The result lies in [-pi, pi]: 4 rad stays 4 after the remainder, exceeds pi and becomes
        // 4 - 2pi = -2.28.
        if (Math.abs(n2 = n % 6.2831855f) <= 3.1415927f) {
            return n2;
        }
        return n2 - 2.0f * sign(n2) * 3.1415927f;
    }

    public static final void normalizeVector(final float[] array, final int n) {
        // Normalizes the 2D vector stored at array[n] and array[n+1] in place; a zero vector gives
        // NaN components from 0/0.
        final float sqrt = (float)Math.sqrt(array[n] * array[n] + array[n + 1] * array[n + 1]);
        array[n] /= sqrt;
        array[n + 1] /= sqrt;
    }

    public static final float clampFloat(final float n, final float n2) {
        // Clamps symmetrically to [-n2, n2]; n2 is expected to be non-negative.
        if (n < -n2) {
            return -n2;
        }
        if (n > n2) {
            return n2;
        }
        return n;
    }

    public static final int clampInt(final int n, final int n2, final int n3) {
        if (n < n2) {
            return n2;
        }
        if (n > n3) {
            return n3;
        }
        return n;
    }

    public static final int hsvToRgb(final int n, final int n2) {
        int i = 255;
        int j = 255;
        int k = 255;
        final int n3 = n / 60;
        // n3 picks the 60-degree hue sector and n4 is the 0..255 ramp within it. Hue 90 gives
        // sector 1 and ramp 382 - 255 = 127, so the color is 128,255,0. Hues of 360 and above
        // match no case and stay white.
        final int n4 = 255 * n / 60 - 255 * n3;
        switch (n3) {
            case 0: {
                i = 255;
                j = 0 + n4;
                k = 0;
                break;
            }
            case 1: {
                i = 255 - n4;
                j = 255;
                k = 0;
                break;
            }
            case 2: {
                i = 0;
                j = 255;
                k = 0 + n4;
                break;
            }
            case 3: {
                i = 0;
                j = 255 - n4;
                k = 255;
                break;
            }
            case 4: {
                i = 0 + n4;
                j = 0;
                k = 255;
                break;
            }
            case 5: {
                i = 255;
                j = 0;
                k = 255 - n4;
                break;
            }
        }
        return i << 16 | j << 8 | k;
    }

    // Writes the value right-aligned into the buffer at the given position, zero-padded to at least n3 digits.
    public static final void appendInt(final StringBuffer buffer, final int n, final int n2, final boolean b, final int n3) {
        // The sign is taken before the absolute value, and n5 counts decimal digits, e.g. 42 gives
        // 2.
        final boolean b2 = n2 < 0;
        int n4 = Math.abs(n2);
        int n5 = 1;
        int n6 = 1;
        while (n4 >= n6 * 10) {
            ++n5;
            final int n7 = 10;
            n6 *= n7;
        }
        int max = Math.max(n3, n5);
        int n8;
        // The field ends at n plus the padded width, one further when negative. -42 with n3 = 3 at
        // 0 fills positions 0 to 3 as "-042".
        if ((n8 = n + max) < (n5 = n + max) + (b2 ? 1 : 0)) {
            n8 = n5 + (b2 ? 1 : 0);
        }
        if (buffer.length() < n8) {
            buffer.setLength(n8);
        }
        int pos = n8 - 1;
        while (max-- > 0) {
            buffer.setCharAt(pos--, (char)(48 + n4 % 10));
            n4 /= 10;
        }
        if (b2) {
            // The sign is written only for negative values and sits at the start position, before
            // any zero padding.
            buffer.setCharAt(n, b2 ? '-' : '+');
        }
    }

    // Writes milliseconds as minutes, seconds and hundredths, separated by the two characters of s.
    public static final void appendTime(final StringBuffer buffer, final int n, final int n2, final String s, final boolean b) {
        // The layout is always mm, separator, ss, separator, hh: 8 characters, or 9 with the
        // leading sign.
        int n3 = n + 8;
        if (b) {
            ++n3;
        }
        if (buffer.length() < n3) {
            buffer.setLength(n3);
        }
        int n4 = n;
        if (b) {
            buffer.setCharAt(n4++, (n2 < 0) ? '-' : '+');
        }
        final int abs = Math.abs(n2);
        // Whole minutes come from 60000 ms. The remainder gives seconds per 1000 ms and hundredths
        // per 10 ms, so 83456 ms becomes 01, 23 and 45.
        appendInt(buffer, n4, abs / 60000, false, 2);
        n4 += 2;
        buffer.setCharAt(n4++, s.charAt(0));
        final int n5 = abs % 60000;
        appendInt(buffer, n4, n5 / 1000, false, 2);
        n4 += 2;
        buffer.setCharAt(n4++, s.charAt(1));
        appendInt(buffer, n4, n5 % 1000 / 10, false, 2);
    }

    public static final String formatDuration(final float n) {
        // A negative duration keeps this placeholder unchanged; otherwise seconds are converted to
        // milliseconds and written over it.
        final StringBuffer buffer = new StringBuffer("--\'--\"--");
        if (n >= 0.0f) {
            appendTime(buffer, 0, (int)(n * 1000.0f), "\'\"", false);
        }
        return buffer.toString();
    }

    public static final float lerpLimited(final float n, final float n2, final float n3, final float n4) {
        final float n5;
        // Moves from n2 toward n3 by the fraction n4*n of the gap, snapping to n3 once the step
        // would reach it. With 0 to 10 and n4 = 0.5, n = 1 gives 5 and n = 2 gives 10.
        if (Math.abs((n5 = n3 - n2) * n4 * n) < Math.abs(n5)) {
            return n2 + n5 * n4 * n;
        }
        return n3;
    }

    public static final short toShortAngle(final float n) {
        // A normalized angle in [-pi, pi] maps linearly onto [-32767, 32767].
        return (short)(int)(normalizeAngle(n) / 3.1415927f * 32767.0f);
    }

    public static final float fromShortAngle(final short n) {
        return 3.1415927f * n / 32767.0f;
    }

    public static final short toShortFixed(final float n) {
        // Values are clamped to plus or minus 512, so the resolution is 512/32767, about 0.0156.
        return (short)(int)(32767.0f * clampFloat(n, 512.0f) / 512.0f);
    }

    public static final float fromShortFixed(final short n) {
        return n * 512.0f / 32767.0f;
    }

    /**
     * Big-endian, high byte first; array2[0] is the cursor and is advanced past the written bytes
     * for the caller.
     */
    public static final void writeShort(final byte[] array, final int[] array2, final short n) {
        int i = array2[0];
        array[i++] = (byte)(n >>> 8);
        array[i++] = (byte)n;
        array2[0] = i;
    }

    public static final short readShort(final byte[] array, final int[] array2) {
        int i = array2[0];
        // The high byte keeps its sign and the low byte is masked, which rebuilds the signed short
        // that writeShort stored.
        final short n = (short)(array[i++] << 8 | (array[i++] & 0xFF));
        array2[0] = i;
        return n;
    }

    public static final void writeInt(final byte[] array, final int[] array2, final int n) {
        int n2 = array2[0];
        array[n2++] = (byte)(n >> 24);
        array[n2++] = (byte)(n >>> 16);
        array[n2++] = (byte)(n >>> 8);
        array[n2++] = (byte)n;
        array2[0] = n2;
    }

    public static final int readInt(final byte[] array, final int[] array2) {
        final int[] array3 = array2;
        final byte[] array4 = array;
        final int n;
        int n2 = array3[0];
        // Every byte is masked to 0..255 before shifting, so sign extension cannot spill into the
        // higher bytes.
        n = ((array4[n2++] & 0xFF) << 24 | (array4[n2++] & 0xFF) << 16 | (array4[n2++] & 0xFF) << 8 | (array4[n2++] & 0xFF));
        array3[0] = n2;
        return n;
    }

    public static final boolean nearlyEqual(final float n, final float n2) {
        int n3;
        // Tolerance is an absolute 0.1, not relative to the magnitude of the values.
        if (Math.abs(n - n2) < 0.1f) {
            n3 = 1;
        }
        else {
            n3 = 0;
        }
        return n3 != 0;
    }

    // CRC-16/CCITT (polynomial 0x1021), always computed from the start of the array.
    public static int crc16(final byte[] array, final int n, final int n2) {
        // The register starts at 0, covers n2 bytes from index 0, and keeps only the low 16 bits
        // at the end.
        int n3 = 0;
        int i = 0;
        while (i < 0 + n2) {
            // A negative byte sign-extends here; only bits at and above 16 are affected, and those
            // are masked off in the result.
            n3 ^= array[i] << 8;
            int j = 8;
            while (true) {
                if ((n3 & 0x8000) != 0x0) {
                    n3 = (n3 << 1 ^ 0x1021);
                }
                else {
                    n3 <<= 1;
                }
                if (--j == 0) {
                    break;
                }
            }
            ++i;
        }
        return n3 & 0xFFFF;
    }

    public static String shiftChars(final String s) {
        final StringBuffer buffer;
        (buffer = new StringBuffer()).append(s);
        for (int i = 0; i < s.length(); ++i) {
            char char1;
            // Spaces are kept, and other characters move up by 47 and wrap back by 94 past '~', so
            // 'A' becomes 'p'. For characters from '!' to '~', applying the method twice restores
            // the input.
            if ((char1 = s.charAt(i)) != ' ' && (char1 += '/') > '~') {
                char1 -= '^';
            }
            buffer.setCharAt(i, char1);
        }
        return buffer.toString();
    }

    static {
        // sqrt(2)/2 is the cosine and sine of 45 degrees, the component size of a unit diagonal.
        DIAGONAL = (float)Math.sqrt(2.0) / 2.0f;
        Math.sqrt(3.0);
    }
}
