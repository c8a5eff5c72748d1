/*
 * Turns one byte into a two-character hex string for use with joinToString. UpdateInstaller uses
 * kind 0 to build the uppercase SHA-256 text that it compares with the expected hash.
 */
package app.channel;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;

/** Formats a byte as two hex digits: kind 0 in uppercase, any other kind in lowercase. */
public final class HexByteFormatter implements Function1 {
    public final int upperCase;

    public HexByteFormatter(int upperCase) {
        this.upperCase = upperCase;
    }

    @Override
    public final Object invoke(Object obj) {
        int mode = this.upperCase;
        byte b = ((Byte) obj).byteValue();
        switch (mode) {
            case 0:
                String upperPattern = "%02X";
                // With %02X on a Byte, a negative value is shown in its unsigned form, so -1
                // becomes "FF" and every byte yields exactly two digits.
                Object[] upperArgs = {Byte.valueOf(b)};
                Object[] upperArgsCopy = Arrays.copyOf(upperArgs, upperArgs.length);
                return String.format(upperPattern, upperArgsCopy);
            default:
                String lowerPattern = "%02x";
                Object[] lowerArgs = {Byte.valueOf(b)};
                Object[] lowerArgsCopy = Arrays.copyOf(lowerArgs, lowerArgs.length);
                return String.format(lowerPattern, lowerArgsCopy);
        }
    }
}
