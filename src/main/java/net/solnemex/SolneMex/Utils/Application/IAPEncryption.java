package net.solnemex.SolneMex.Utils.Application;

import android.util.Base64;

import javax.annotation.Nonnull;

final class IAPEncryption {

    @Nonnull
    static String decrypt(@Nonnull String text, @Nonnull String key) {
        return xor(new String(Base64.decode(text, Base64.DEFAULT)), key);
    }

    @Nonnull
    static String encrypt(@Nonnull String text, @Nonnull String key) {
        return new String(Base64.encode(xor(text, key).getBytes(), Base64.DEFAULT));
    }

    @Nonnull
    private static String xor(@Nonnull String text, @Nonnull String key) {
        final StringBuilder sb = new StringBuilder();
        final char[] chars = text.toCharArray();
        final char[] xors = key.toCharArray();
        final int xorsLength = xors.length;
        for (int i = 0, j = 0, charsLength = chars.length; i < charsLength; i++) {
            sb.append((char) (chars[i] ^ xors[j++ % xorsLength]));
        }
        return sb.toString();
    }
}
