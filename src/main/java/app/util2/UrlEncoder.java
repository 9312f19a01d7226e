/*
 * Percent-encodes a string, leaving letters, digits and a fixed set of mark and reserved
 * punctuation as they are. Each run of consecutive unsafe chars is gathered and converted to bytes
 * with the chosen charset, UTF-8 by default. Each byte is then written as %XX with uppercase hex
 * digits. When nothing needed encoding, the input string itself is returned.
 */
package app.util2;

import java.io.CharArrayWriter;
import java.nio.charset.Charset;
import java.util.BitSet;
import java.util.Objects;

public class UrlEncoder {

  /**
   * Indexed by char value; chars above 255 are never set, so get returns false for them and they
   * are always encoded.
   */
  static BitSet SAFE_CHARS = new BitSet(256);

  static {
    for (int ch = 'a'; ch <= 'z'; ++ch) {
      SAFE_CHARS.set(ch);
    }

    for (int ch = 'A'; ch <= 'Z'; ++ch) {
      SAFE_CHARS.set(ch);
    }

    for (int ch = '0'; ch <= '9'; ++ch) {
      SAFE_CHARS.set(ch);
    }

    for (int idx = 0; idx < 9; ++idx) {
      SAFE_CHARS.set("-_.!~*'()".charAt(idx));
    }

    // Reserved chars such as '/', '?' and '#' stay literal, so a whole URL keeps its structure;
    // '%' is not in the set, so it becomes %25.
    for (int idx = 0; idx < 11; ++idx) {
      SAFE_CHARS.set(";/?:@&=+$,#".charAt(idx));
    }
  }

  public static String encode(String urlToEncode) {
    return encodeWithCharset(urlToEncode, kotlin.text.Charsets.UTF_8);
  }

  public static String encodeWithCharset(String urlToEncode, Charset charset) {
    // A null charset fails with NullPointerException before any work is done.
    Objects.requireNonNull(charset, "charset");
    final StringBuilder builder = new StringBuilder(urlToEncode.length());
    final CharArrayWriter charArrayWriter = new CharArrayWriter();
    boolean encodeOccurred = false;
    for (int idx = 0; idx < urlToEncode.length(); ) {
      char ch = urlToEncode.charAt(idx);
      if (SAFE_CHARS.get(ch)) {
        builder.append(ch);
        ++idx;
      } else {
        // The whole unsafe run is gathered so that multi-char sequences are converted to bytes
        // together.
        do {
          charArrayWriter.write(ch);
          // A high surrogate followed by a low surrogate is written as a pair, and idx skips the
          // low half.
          if (ch >= 0xd800 && ch <= 0xdbff) {
            int nextIdx = idx+1;
            if (nextIdx < urlToEncode.length()) {
              final char low = urlToEncode.charAt(nextIdx);
              if (low >= 0xdc00 && low <= 0xdfff) {
                charArrayWriter.write(low);
                idx = nextIdx;
              }
            }
          }
          ++idx;
          encodeOccurred = true;
          // The run ends at a safe char or at the end of the string.
          if (idx < urlToEncode.length()) {
            ch = urlToEncode.charAt(idx);
          } else {
            break;
          }
        } while (!SAFE_CHARS.get(ch));
        charArrayWriter.flush();
        final String chunk = new String(charArrayWriter.toCharArray());
        // For example, 'é' in UTF-8 gives bytes C3 A9, written as %C3%A9, and a space gives %20.
        byte[] encoded = chunk.getBytes(charset);
        for (int i = 0; i < encoded.length; i++) {
          builder.append('%');
          // The & 0xF after the shift removes sign extension: byte 0xC3 is -61, -61 >> 4 is -4,
          // and -4 & 0xF is 12, giving the digit 'c'.
          char character = Character.forDigit((encoded[i] >> 4) & 0xF, 16);
          if (Character.isLetter(character)) {
            // forDigit returns lowercase letters, so subtracting 32 turns 'c' into 'C'.
            character -= (Character.isUpperCase(character)) ? 0 : 32;
          }
          builder.append(character);
          character = Character.forDigit(encoded[i] & 0xF, 16);
          if (Character.isLetter(character)) {
            character -= (Character.isUpperCase(character)) ? 0 : 32;
          }
          builder.append(character);
        }
        // Clears the gathered run so the next unsafe run starts empty.
        charArrayWriter.reset();
      }
    }
    // When no char needed encoding, the original string is returned and the builder is discarded.
    return encodeOccurred ? builder.toString() : urlToEncode;
  }
}
