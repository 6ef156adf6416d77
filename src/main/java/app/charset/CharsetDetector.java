package app.charset;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Guesses a charset by running UTF-8, ISO-8859-1 and Shift_JIS checks side by side in one pass,
 * ruling each out on the first byte it cannot explain.
 */
public abstract class CharsetDetector {

    private static final String defaultCharsetName = Charset.defaultCharset().name();
    /**
     * When the platform default is itself a Japanese charset, any input that stays valid Shift_JIS
     * is reported as SJIS.
     */
    private static final boolean isJapaneseCharset = "SJIS".equalsIgnoreCase(defaultCharsetName) || "EUC_JP".equalsIgnoreCase(defaultCharsetName);

    public static String detectCharset(byte[] rawBytes, Map hints) {

        // Has decode hint specified a character set?
        if (hints != null) {
            com.google.zxing.DecodeHintType decodeHint = com.google.zxing.DecodeHintType.CHARACTER_SET;
            if (hints.containsKey(decodeHint)) {
                // A caller-supplied charset always wins and the byte scan is skipped.
                return hints.get(decodeHint).toString();
            }
        }

        boolean canBeAscii = true;
        boolean canBeSJIS = true;
        boolean canBeUTF8 = true;

        int utf2BytesChars = 0;
        int utf3BytesChars = 0;
        int utf4BytesChars = 0;
        int sjisKatakanaChars = 0;
        int curKatakanaSeq = 0;
        int curSJISSeq = 0;
        int maxKatakanaSeq = 0;
        int maxSJISSeq = 0;
        int nonAsciiDoubleByteChars = 0;
        int utf8BytesLeft = 0;
        int sjisBytesLeft = 0;

        int length = rawBytes.length;
        // Check for UTF-8 BOM marker:
        boolean hasUTF8BOM =
                rawBytes.length > 3 &&
                    rawBytes[ 0] == (byte)0xEF &&
                    rawBytes[ 1] == (byte)0xBB &&
                    rawBytes[ 2] == (byte)0xBF;

        // Stops early once all three candidates are ruled out, since no later byte can bring one
        // back.
        for (int i = 0; i < length && (canBeAscii || canBeSJIS || canBeUTF8); i++) {

          // Masks the signed byte to 0..255 so the range checks below work.
          int value = rawBytes[ i] & 0xFF;

          // UTF-8 stuff
          if (canBeUTF8) {
            int newBit = value & 0x80;
            if (utf8BytesLeft > 0) {
              if (newBit != 0) {
                utf8BytesLeft--;
              } else {
                canBeUTF8 = false;
              }
            } else if (newBit != 0) { // first bit set
              // The lead byte's leading one bits set how many continuation bytes follow: 110xxxxx
              // one, 1110xxxx two, 11110xxx three. A lone 10xxxxxx or a 11111xxx byte rules UTF-8
              // out.
              if ((value & 0x40) != 0) {
                utf8BytesLeft++; // second bit set
                if ((value & 0x20) == 0) {
                  utf2BytesChars++;
                } else {
                  utf8BytesLeft++; // third bit set
                  if ((value & 0x10) == 0) {
                    utf3BytesChars++;
                  } else {
                    utf8BytesLeft++; // fourth bit set
                    if ((value & 0x08) == 0) {
                      utf4BytesChars++;
                    } else {
                      canBeUTF8 = false;
                    }
                  }
                }
              } else {
                canBeUTF8 = false;
              }
            }
          }

          // ASCII stuff
          if (canBeAscii) {
            // Bytes 0x80 to 0x9F are C1 control codes, not printable ISO-8859-1.
            if (value >  0x7F && value < 0xA0) {
              canBeAscii = false;
            } else if (value >  0x9F && (value < 0xC0 || value == 0xD7 || value == 0xF7)) {
              nonAsciiDoubleByteChars++;
            }
          }

          // Shift JIS stuff
          if (canBeSJIS) {
            if (sjisBytesLeft > 0) {
                // A Shift_JIS second byte must lie in 0x40..0xFC and must not be 0x7F.
                if (value < 0x40 || value == 0x7F || value > 0xFC) {
                  canBeSJIS = false;
                } else {
                  sjisBytesLeft--;
                }
            } else if (value == 0x80 || value == 0xA0 || value > 0xEF) {
              canBeSJIS = false;
            } else if (value > 0xA0 && value < 0xE0) {
              sjisKatakanaChars++;
              curKatakanaSeq++;
              if (curKatakanaSeq > maxKatakanaSeq) {
                  maxKatakanaSeq = curKatakanaSeq;
              }
              curSJISSeq = 0;
            } else if (value > 0x7F) {
              sjisBytesLeft++;
              curSJISSeq++;
              if (curSJISSeq > maxSJISSeq) {
                  maxSJISSeq = curSJISSeq;
              }
              curKatakanaSeq = 0;
            } else {
              curSJISSeq = 0;
              curKatakanaSeq = 0;
            }
          }
        }
        // Input that ends inside a multi-byte sequence cannot be that encoding.
        if (canBeUTF8 && utf8BytesLeft > 0) {
          canBeUTF8 = false;
        }
        if (canBeSJIS && sjisBytesLeft > 0) {
          canBeSJIS = false;
        }

        // Easy -- if there is BOM or at least 1 valid not-single byte character (and no evidence it can't be UTF-8), done
        if (canBeUTF8 && (hasUTF8BOM || utf2BytesChars + utf3BytesChars + utf4BytesChars > 0)) {
          return "UTF8";
        }

        // Easy -- if we can be sure we are SJIS, and we found some significant Japanese-like chars
        if (canBeSJIS && (isJapaneseCharset || maxKatakanaSeq >= 3 || maxSJISSeq >= 3)) {
          return "SJIS";
        }

        // Both ISO-8859-1 and SJIS are possible: decide by a heuristic
        if (canBeAscii && canBeSJIS) {
          // Exactly two katakana chars in a row, or many bytes that are unusual in ISO-8859-1
          if ((maxKatakanaSeq == 2 && sjisKatakanaChars == 2) || nonAsciiDoubleByteChars * 10 >= length) { // at least 10% of the bytes
             return "SJIS";
          }
          return "ISO8859_1";
        } else if (canBeAscii) { // is at least Iso8859_1
          return "ISO8859_1";
        } else if (canBeSJIS) {
          return "SJIS";
        } else if (canBeUTF8) {
          return "UTF8";
        }

        // Since we got here, taking a best guess
        return defaultCharsetName;
    }


}
