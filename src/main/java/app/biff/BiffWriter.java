/*
 * Encodes and decodes formula token streams in a little-endian byte buffer, with one cursor,
 * position, shared by every read, peek and write method. Output methods for tokens, strings,
 * constant arrays and cell references append at position, and only some of them call
 * ensureCapacity first, so callers must reserve room for the rest. Cell references pass through
 * shared state: setRange or setRangeExtended fills the first and last row and column fields and
 * their relative flags, then writeArea encodes them using rowOffset, colOffset and the masks.
 * readArea runs the other way and refills the same fields. biffVersion picks the layout: 3 takes
 * the XLSB paths, 2 and 5 keep relative flags in column words, and any other value keeps them in
 * row words. Forward jumps use addFixup to reserve a word and removeFixup to fill in the distance
 * once the target is reached.
 */
package app.biff;

import app.collation.BiffString;
import app.collation.CellMatrix;
import app.collation.CellValue;
import app.sheet.Workbook;
import app.util.DoubleCodec;

public class BiffWriter extends TokenWriterBase {
   boolean wideLength = true; // strings carry an options byte and may carry a high length byte
   boolean strictMode = true;
   boolean legacyMode = false;
   /**
    * Backing array; ensureCapacity replaces it with a larger copy, so any reference to the old
    * array held elsewhere stops seeing new writes after growth.
    */
   byte[] buffer;
   /**
    * Read and write cursor shared by every method; peek, patch and writeByteAt offsets are
    * measured from it.
    */
   int position;

   short biffVersion;
   int featureFlags;
   /**
    * Masks applied when encoding and decoding rows and columns; a span running from 0 up to the
    * mask is treated as a whole row or column range.
    */
   int rowMask;
   int colMask;
   int rowExtendBit;
   int colExtendBit;
   /**
    * Added to relative coordinates when encoding and subtracted again when decoding.
    */
   int rowOffset;
   int colOffset;
   /**
    * Reference endpoints shared between setRange, writeArea and readArea; after a read, rows hold
    * 20 bits (up to 1048575) and columns hold 14 bits (up to 16383).
    */
   int firstRow;
   int firstCol;
   int lastRow;
   int lastCol;
   boolean firstRowRel;
   boolean firstColRel;
   boolean lastRowRel;
   boolean lastColRel;
   /**
    * Set when writeArea finds an endpoint outside the masks; this class only ever sets it to true.
    */
   boolean errorFlag;
   Workbook owner;
   /**
    * Parallel arrays of pending jump fixups: the label, the byte position of the reserved word,
    * and a base added to the distance; the first fixupCount entries are live.
    */
   Label[] fixups;
   int[] fixupPositions;
   int[] fixupBases;
   int fixupCount;
   BiffWriter linkedBuffer;

   BiffWriter() {
   }

   /**
    * Writes go straight into the given array until ensureCapacity swaps in a larger one.
    */
   BiffWriter(byte[] b) {
      buffer = b;
   }

   final int readByte() {
      return buffer[position++] & 0xff;
   }

   final int peekByte(int offset) {
      return buffer[offset + position] & 0xff;
   }

   /**
    * Byte 24 is an escape whose next byte selects the code, so 24 followed by 2 yields 416,
    * mirroring encodeTokenClass; any other second byte gives 24 | second << 8, so 24 then 5 yields
    * 1304. Any first byte other than 24 is returned as read.
    */
   final short readFunctionIndex() {
      short idx = (short)(buffer[position++] & 0xff);
      if (idx == 24) {
         switch (buffer[position++]) {
            case 1:
               return 128;
            case 2:
               return 416;
            case 3:
               return 672;
            case 6:
               return 448;
            case 7:
               return 704;
            case 10:
               return 928;
            case 11:
               return 1184;
            case 12:
               return 1440;
            case 13:
               return 1696;
            case 14:
               return 1472;
            case 15:
               return 1728;
            case 16:
               return 1920;
            case 29:
               return 2176;
            default:
               idx = (short)(idx | (buffer[position - 1] & 0xff) << 8);
         }
      }
      return idx;
   }

   /**
    * No bounds or capacity check; callers reserve room with ensureCapacity first.
    */
   public void putByte(int b) {
      buffer[position++] = (byte) b;
   }

   /**
    * The offset is measured from the cursor, so a negative offset rewrites an earlier byte without
    * moving position.
    */
   void writeByteAt(int b, int offset) {
      buffer[offset + position] = (byte) b;
   }

   /**
    * Little-endian unsigned 16-bit read; bytes 0xFF 0xFF give 65535.
    */
   final int readWord() {
      int l = buffer[position] & 0xff | (buffer[position + 1] & 0xff) << 8;
      position += 2;
      return l;
   }

   /**
    * Unsigned little-endian word at position + offset; the cursor stays put.
    */
   final int peekWord(int offset) {
      int as = offset + position;
      return buffer[as] & 0xff | (buffer[as + 1] & 0xff) << 8;
   }

   public void putWord(int l) {
      buffer[position] = (byte) l;
      buffer[position + 1] = (byte) (l >> 8);
      position += 2;
   }

   /**
    * Writes a little-endian word at position + offset without moving the cursor; removeFixup
    * passes a negative offset to reach the reserved slot.
    */
   void patchWord(int l, int offset) {
      int p = offset + position;
      buffer[p] = (byte) l;
      buffer[p + 1] = (byte) (l >> 8);
   }

   final double readDouble() {
      double d = DoubleCodec.bytesToDouble(buffer, position);
      position += 8;
      return d;
   }

   public void putDouble(double d) {
      DoubleCodec.doubleToBytes(d, buffer, position);
      position += 8;
   }

   final int readInt() {
      int i = buffer[position] & 0xff | (buffer[position + 1] & 0xff) << 8 | (buffer[position + 2] & 0xff) << 16 | (buffer[position + 3] & 0xff) << 24;
      position += 4;
      return i;
   }

   final int peekInt(int offset) {
      int as = offset + position;
      return buffer[as] & 0xff | (buffer[as + 1] & 0xff) << 8 | (buffer[as + 2] & 0xff) << 16 | (buffer[as + 3] & 0xff) << 24;
   }

   /**
    * Sign-extending variant of readWord: bytes 0xFF 0xFF give -1.
    */
   final short readShort() {
      short as = (short) (buffer[position] & 0xff | (buffer[position + 1] & 0xff) << 8);
      position += 2;
      return as;
   }

   /**
    * The short cast sign-extends the result before it widens to int.
    */
   final int peekShort(int offset) {
      int as = offset + position;
      return (short) (buffer[as] & 0xff | (buffer[as + 1] & 0xff) << 8);
   }

   /**
    * Little-endian 32-bit write, used by the XLSB layouts for counts, rows and error codes.
    */
   void writeInt(int l) {
      buffer[position] = (byte) l;
      buffer[position + 1] = (byte) (l >> 8);
      buffer[position + 2] = (byte) (l >> 16);
      buffer[position + 3] = (byte) (l >> 24);
      position += 4;
   }

   void writeShort(int l) {
      buffer[position] = (byte) l;
      buffer[position + 1] = (byte) (l >> 8);
      position += 2;
   }

   /**
    * A code above 127 first lands as its low byte, which encodeTokenClass overwrites with the
    * escape 24, and then the second byte follows; 416 thus leaves 24, 2.
    */
   void writeShortToken(short token) {
      buffer[position++] = (byte) token;
      if (token > 127) {
         short i = encodeTokenClass(-1, token);
         buffer[position++] = (byte) ((i & 0xffff) >>> 8);
      }
   }

   void writeBytes(byte[] bufferStuff, int count) {
      System.arraycopy(bufferStuff, 0, buffer, position, count);
      position += count;
   }

   /**
    * The parameter position shadows the cursor field, which this.position advances; each char is
    * narrowed to its low 8 bits, so chars above 255 lose their high byte.
    */
   void writeChars(char[] chars, int position, int count) {
      for (int i2 = 0, i3 = position; i3 < position + count; i2++, i3++)
         buffer[this.position++] = (byte) chars[i3];
   }

   /**
    * Writes each char as a little-endian 16-bit unit; the local position is the source index, not
    * the cursor.
    */
   void writeWordChars(char[] chars, int position, int count) {
      for (int j = 0; j < count; j++) {
         char ch = chars[position++];
         putWord(ch);
      }
   }

   void writeZeros(int count) {
      int i = 0;
      while (i++ < count)
         buffer[position++] = 0;
   }

   /**
    * Writes the escape byte 24 at position + relative and returns the second byte shifted into the
    * high half, so 672 returns 3 << 8 = 768; callers shift it back down. Codes not listed leave
    * the second byte at 0.
    */
   final short encodeTokenClass(int relative, short token) {
      byte tokenClass = 0;
      int offset = position + relative;
      buffer[offset] = 24;

      switch (token) {
         case 128:
            tokenClass = 1;
            break;
         case 416:
            tokenClass = 2;
            break;
         case 448:
            tokenClass = 6;
            break;
         case 672:
            tokenClass = 3;
            break;
         case 704:
            tokenClass = 7;
            break;
         case 928:
            tokenClass = 10;
            break;
         case 1184:
            tokenClass = 11;
            break;
         case 1440:
            tokenClass = 12;
            break;
         case 1472:
            tokenClass = 14;
            break;
         case 1696:
            tokenClass = 13;
            break;
         case 1728:
            tokenClass = 15;
            break;
         case 1920:
            tokenClass = 16;
            break;
         case 2176:
            tokenClass = 29;
      }

      return (short) ((tokenClass & 255) << 8);
   }

   /**
    * Same two-step encoding as writeShortToken, taking an int code.
    */
   public void putToken(int t) {
      buffer[position++] = (byte) t;
      if (t > 127) {
         short i = encodeTokenClass(-1, (short) t);
         buffer[position++] = (byte) ((i & '\uffff') >>> 8);
      }
   }

   /**
    * Same two-step encoding as putToken.
    */
   public void putOperandToken(int t) {
      buffer[position++] = (byte) t;
      if (t > 127) {
         short i = encodeTokenClass(-1, (short) t);
         buffer[position++] = (byte) ((i & '\uffff') >>> 8);
      }
   }

   /**
    * Fixed sizes come from tokenSize or, for codes above 127, from tokenSizeHigh indexed by the
    * code's high byte. A value of -1 means the size depends on bytes at the cursor, which are
    * peeked without moving it. For code 23, byte 0 is a count, doubled when bit 0 of byte 1 is
    * set, plus 2, so count 5 with the bit set gives 12. Otherwise the size is 3, plus 2 * (word at
    * offset 1 + 1) when byte 0 has its 4 bit set, so a word of 3 gives 11.
    */
   final int sizeOfToken(short token) {
      int i2;
      if (token > 127) {
         i2 = tokenSizeHigh[(token & '\uffff') >>> 8];
      } else
         i2 = tokenSize[token];

      if (i2 == -1) {
         if (token == 23) {
            i2 = peekByte(0);
            if ((peekByte(1) & 1) != 0)
               i2 *= 2;

            i2 += 2;
         } else {
            i2 = 3;
            if ((peekByte(0) & 4) != 0)
               i2 += 2 * (peekWord(1) + 1);
         }
      }
      return i2;
   }

   /**
    * Grows once position + requiredCapacity reaches the length, even when the data would just fit,
    * to the larger of that sum and double the length. With length 100 and position 90, a need of
    * 20 gives 200 and a need of 250 gives 340.
    */
   void ensureCapacity(int requiredCapacity) {
      int bufferLen = buffer.length;
      if (position + requiredCapacity >= bufferLen) {
         int needed = position + requiredCapacity;
         if (needed < bufferLen * 2)
            needed = bufferLen * 2;

         byte[] newAr = new byte[needed];
         System.arraycopy(buffer, 0, newAr, 0, buffer.length);
         buffer = newAr;
      }
   }

   final void skip(int count) {
      position += count;
   }

   /**
    * Outside XLSB this emits a length byte, then a high length byte when both wideLength and wide
    * are set, then, if wideLength is set, an options byte that is 1 when any char exceeds 255. The
    * text follows as 16-bit units if that byte is 1, else as single bytes, so "abc" with both
    * flags gives 3, 0, 0, 'a', 'b', 'c'.
    */
   public void putString(char[] chars, boolean wide) {
      if (biffVersion != 3) {
         int len = chars.length;
         // Reserves room for the worst case: two length bytes, the options byte and two bytes per
         // char.
         ensureCapacity(2 + len * 2 + 1);
         boolean isWide = false;
         putByte(len);
         if (wideLength) {
            if (wide)
               putByte(len >> 8);

            for (int i = 0, n = len; i < n; i++) {
               if (chars[i] > 255) {
                  isWide = true;
                  break;
               }
            }

            putByte(isWide ? 1 : 0);
         }
         if (isWide)
            writeWordChars(chars, 0, len);
         else
            writeChars(chars, 0, len);
      } else
         putString4XLSB(chars);
   }

   /**
    * XLSB form: a 16-bit count, then every char as a 16-bit unit, with no options byte.
    */
   public void putString4XLSB(char[] chars) {
      int len = chars.length;
      ensureCapacity(2 + len * 2);
      writeShort(len);
      writeWordChars(chars, 0, len);
   }

   /**
    * Mirrors putString: version 3 reads a word count and that many 16-bit chars. Otherwise the
    * options byte is present only when wideLength is set, and the short-circuit keeps it from
    * being read when it is clear. When bit 0 is clear, dest.init is handed the byte range, which
    * skip then moves past.
    */
   void readString(BiffString dest, boolean wide) {
      int cch;
      if (biffVersion == 3) {
         cch = readWord();
         // i++ < cch runs the body exactly cch times, and not at all for zero.
         for (int i = 0; i++ < cch; ) {
            char j = (char) readWord();
            dest.append(j);
         }
      } else {
         cch = readByte();
         if (wide && wideLength)
            cch |= readByte() << 8;

         if (!wideLength || (readByte() & 1) == 0) {
            dest.init(buffer, position, cch);
            skip(cch);
         } else
            for (int i = 0; i++ < cch; ) {
               char j = (char) readWord();
               dest.append(j);
            }
      }
   }

   /**
    * Fills only the first corner and its flags, then encodes a single-cell reference; lastRow,
    * lastCol and their flags keep their earlier values.
    */
   void setRange(int r1, int c1, boolean rr, boolean rc, int errorOffset, short errorValue) {
      firstRow = r1;
      firstCol = c1;
      firstRowRel = rr;
      firstColRel = rc;
      writeArea(false, errorOffset, errorValue);
   }

   /**
    * Sets both corners and their relative flags, then encodes a two-corner area.
    */
   void setRangeExtended(
         int r1, int c1, int r2, int c2,
         boolean fr, boolean fc, boolean lr, boolean lc,
         int errorOffset, short errorValue) {
      firstRow = r1;
      firstCol = c1;
      lastRow = r2;
      lastCol = c2;
      firstRowRel = fr;
      firstColRel = fc;
      lastRowRel = lr;
      lastColRel = lc;
      writeArea(true, errorOffset, errorValue);
   }

   /**
    * Records where the 2-byte jump slot starts and skips past it without writing it; removeFixup
    * fills it in later. The arrays grow by 10 slots at a time, copying the live entries.
    */
   void addFixup(Label label, int base) {
      int count = fixupCount;
      if (fixups == null || count == fixups.length) {
         Label[] newFixups = new Label[count + 10];
         int[] newFixUpPositions = new int[count + 10];
         int[] newFixupBases = new int[count + 10];
         if (count > 0) {
            System.arraycopy(fixups, 0, newFixups, 0, count);
            System.arraycopy(fixupPositions, 0, newFixUpPositions, 0, count);
            System.arraycopy(fixupBases, 0, newFixupBases, 0, count);
         }
         fixups = newFixups;
         fixupPositions = newFixUpPositions;
         fixupBases = newFixupBases;
      }
      fixups[count] = label;
      fixupPositions[count] = position;
      fixupBases[count] = base;
      fixupCount++;
      position += 2;
   }

   /**
    * Walks from the newest entry down, so shifting the tail after a removal never skips an entry
    * still to be checked, and every entry for the label is patched. The stored value is position -
    * (slot + 2) + base: with the slot at 10, base 0 and the cursor at 30 it writes 18, the bytes
    * between the end of the slot and the cursor.
    */
   void removeFixup(Label label) {
      for (int count = fixupCount; --count >= 0; ) {
         if (fixups[count] == label) {
            patchWord(position - fixupPositions[count] + fixupBases[count] - 2, fixupPositions[count] - position);
            if (count < --fixupCount) {
               int i = fixupCount - count;
               System.arraycopy(fixups, count + 1, fixups, count, i);
               System.arraycopy(fixupPositions, count + 1, fixupPositions, count, i);
               System.arraycopy(fixupBases, count + 1, fixupBases, count, i);
            }
         }
      }
   }

   /**
    * Non-XLSB constant array: a byte column count and a word row count, both minus one when
    * wideLength is set, so a 2-row, 3-column matrix starts 2, 1, 0. Each cell is a tag byte plus a
    * payload: text (2) goes through putString with a high length byte, logical (4) and error (16)
    * take one byte plus 7 zeros, and numbers (1) take an 8-byte double, so every non-text cell is
    * 9 bytes.
    */
   void writeMatrix(CellMatrix m) {
      if (biffVersion == 3) {
         writeMatrixXlsb(0, m);
      }

      else {
         int rows = m.getRowCount();
         int columns = m.getColCount();
         ensureCapacity(3);
         if (wideLength) {
            putByte(columns - 1);
            putWord(rows - 1);
         }

         else {
            putByte(columns);
            putWord(rows);
         }

         for (int r = 0, n = rows; r < n; r++) {
            for (int c = 0, o = columns; c < o; c++) {
               CellValue cv = m.getValue(r, c);
               // m_eType 2 carries text, 3 a logical and 4 a number converted to an error code;
               // any other type is written as a number.
               switch (cv.m_eType) {
                  case 2:
                     ensureCapacity(3 + 2 * cv.m_text.getLength());
                     putByte(2);
                     putString(java.util.Arrays.copyOf(cv.m_text.m_chars, cv.m_text.getLength()), true);
                     break;
                  case 3:
                     ensureCapacity(9);
                     putByte(4);
                     putByte(cv.getLogical() ? 1 : 0);
                     writeZeros(7);
                     break;
                  case 4:
                     ensureCapacity(9);
                     putByte(16);
                     putByte(FormulaResult.cvtToExcelError((short) (int) cv.m_nNumber));
                     writeZeros(7);
                     break;
                  default:
                     ensureCapacity(9);
                     putByte(1);
                     putDouble(cv.m_nNumber);
               }
            }
         }

      }
   }

   // caller checks to for biff version 3 (XLSB) condition
   void writeMatrixXlsb(int variant, CellMatrix m) {
      // XLSB layout: 4-byte column and row counts without the minus one, then tags 1 for text
      // (word count plus 16-bit chars), 2 for logical (one byte), 4 for error (4-byte int) and 0
      // for number (8-byte double).
      int rows = m.getRowCount();
      int columns = m.getColCount();
      ensureCapacity(8);
      writeInt(columns);
      writeInt(rows);

      for (int r = 0, n = rows; r < n; r++) {
         for (int c = 0, o = columns; c < o; c++) {
            CellValue cv = m.getValue(r, c);
            switch (cv.m_eType) {
               case 2:
                  ensureCapacity(3 + 2 * cv.m_text.getLength());
                  putByte(1);
                  putString4XLSB(java.util.Arrays.copyOf(cv.m_text.getChars(), cv.m_text.getLength()));
                  break;
               case 3:
                  ensureCapacity(9);
                  putByte(2);
                  putByte(cv.getLogical() ? 1 : 0);
                  break;
               case 4:
                  ensureCapacity(9);
                  putByte(4);
                  writeInt(FormulaResult.cvtToExcelError((short) (int) cv.m_nNumber));
                  break;
               default:
                  ensureCapacity(9);
                  putByte(0);
                  putDouble(cv.m_nNumber);
            }
         }
      }
   }

   /**
    * Shifts relative coordinates by the offsets, wraps rows to 20 bits and columns to 14, maps
    * full spans to the masks, and folds wrapped negative relatives back into range. It then flags
    * out-of-range endpoints, adds the offsets again unless featureFlags has the 8192 bit, masks,
    * and sets relative bits 32768 for rows and 16384 for columns. Writes 3 or 6 bytes, or 4 or 8
    * for versions 2 and 5, without growing the buffer.
    */
   void writeArea(boolean wideRef, int errorOffset, short errorValue) {
      int rowA = firstRow;
      int rowB = lastRow;
      int colA = firstCol;
      int colB = lastCol;
      int wFirstRow;
      int wFirstCol;
      if (biffVersion == 3) {
         writeAreaXlsb(wideRef, errorOffset, errorValue);
         return;
      }

         if (firstRowRel)
            rowA += rowOffset;

         if (lastRowRel)
            rowB += rowOffset;

         if (firstColRel)
            colA += colOffset;

         if (lastColRel)
            colB += colOffset;

         // Wraps negatives: row -1 becomes 1048575 and column -1 becomes 16383.
         rowA &= 1048575;
         rowB &= 1048575;
         colA &= 16383;
         colB &= 16383;
         // A span covering every row becomes 0 to rowMask in the narrower encoding.
         if (rowA == 0 && rowB == 1048575)
            rowB = rowMask;

         else {
            // A relative row whose bits above rowMask are all set came from a negative result;
            // with rowMask 65535, -1 wraps to 1048575 and folds back to 65535.
            if (rowA > rowMask && firstRowRel && (rowA & (~rowMask & 1048575)) == (~rowMask & 1048575))
               rowA &= rowMask;

            if (rowB > rowMask && lastRowRel && (rowB & (~rowMask & 1048575)) == (~rowMask & 1048575))
               rowB &= rowMask;
         }

      if (colA == 0 && colB == 16383)
         colB = colMask;

      else {
         if (colA > colMask && firstColRel && (colA & ~colMask) == (16383 & ~colMask))
            colA &= colMask;

         if (colB > colMask && lastColRel && (colB & ~colMask) == (16383 & ~colMask))
            colB &= colMask;
      }

      // Out-of-range endpoints overwrite the byte at position + errorOffset with errorValue and
      // set errorFlag, but the reference is still written.
      if (rowA < 0 || rowA > rowMask || colA < 0 || colA > colMask
            || wideRef && (rowB < 0 || rowB > rowMask || colB < 0 || colB > colMask)) {
         writeByteAt(errorValue, errorOffset);
         errorFlag = true;
      }

      // The offsets are applied a second time here unless featureFlags has the 8192 bit.
      if ((featureFlags & 8192) == 0) {
         if (firstRowRel)
            rowA += rowOffset;

         if (firstColRel)
            colA += colOffset;

         if (lastRowRel)
            rowB += rowOffset;

         if (lastColRel)
            colB += colOffset;
      }

      wFirstRow = rowA & rowMask;
      wFirstCol = colA & colMask;
      int wLastRow = rowB & rowMask;
      int wLastCol = colB & colMask;
      // Outside versions 2 and 5 the flags ride in the row words, and columns are single bytes
      // truncated by the byte cast.
      if (biffVersion != 2 && biffVersion != 5) {
         if (firstRowRel)
            wFirstRow |= 32768;

         if (lastRowRel)
            wLastRow |= 32768;

         if (firstColRel)
            wFirstRow |= 16384;

         if (lastColRel)
            wLastRow |= 16384;

         putWord(wFirstRow);
         if (wideRef) {
            putWord(wLastRow);
            putByte((byte) wFirstCol);
            putByte((byte) wLastCol);
         }

         else {
            putByte((byte) wFirstCol);
         }
      }

      else {
         // Versions 2 and 5 carry the flags in 16-bit column words instead, giving 4 or 8 bytes.
         if (firstRowRel)
            wFirstCol |= 32768;

         if (lastRowRel)
            wLastCol |= 32768;

         if (firstColRel)
            wFirstCol |= 16384;

         if (lastColRel)
            wLastCol |= 16384;

         putWord(wFirstRow);
         if (wideRef) {
            putWord(wLastRow);
            putWord(wFirstCol);
            putWord(wLastCol);
         }

         else {
            putWord(wFirstCol);
         }
      }
   }

   // called only from writeArea when biffVersion == 3
   void writeAreaXlsb(boolean wideRef, int errorOffset, short errorValue) {
      // Same normalisation and error marking as writeArea, then 4-byte rows followed by column
      // words carrying the flags: 6 bytes for one cell and 12 for an area.
      int rowA = firstRow;
      int rowB = lastRow;
      int colA = firstCol;
      int colB = lastCol;
      if (firstRowRel)
         rowA += rowOffset;

      if (lastRowRel)
         rowB += rowOffset;

      if (firstColRel)
         colA += colOffset;

      if (lastColRel)
         colB += colOffset;

      rowA &= 1048575;
      rowB &= 1048575;
      colA &= 16383;
      colB &= 16383;
      if (rowA == 0 && rowB == 1048575)
         rowB = rowMask;

      else {
         if (rowA > rowMask && firstRowRel && (rowA & (~rowMask & 1048575)) == (~rowMask & 1048575))
            rowA &= rowMask;

         if (rowB > rowMask && lastRowRel && (rowB & (~rowMask & 1048575)) == (~rowMask & 1048575))
            rowB &= rowMask;
      }

      if (colA == 0 && colB == 16383)
         colB = colMask;

      else {
         if (colA > colMask && firstColRel && (colA & ~colMask) == (16383 & ~colMask))
            colA &= colMask;

         if (colB > colMask && lastColRel && (colB & ~colMask) == (16383 & ~colMask))
            colB &= colMask;
      }

      if (rowA < 0 || rowA > rowMask || colA < 0 || colA > colMask
            || wideRef && (rowB < 0 || rowB > rowMask || colB < 0 || colB > colMask)) {
         writeByteAt(errorValue, errorOffset);
         errorFlag = true;
      }

      if ((featureFlags & 8192) == 0) {
         if (firstRowRel)
            rowA += rowOffset;

         if (firstColRel)
            colA += colOffset;

         if (lastRowRel)
            rowB += rowOffset;

         if (lastColRel)
            colB += colOffset;
      }

      int wFirstRow = rowA & rowMask;
      int wFirstCol = colA & colMask;
      int wLastRow = rowB & rowMask;
      int wLastCol = colB & colMask;
      if (biffVersion == 3) {
         if (firstRowRel)
            wFirstCol |= 32768;

         if (firstColRel)
            wFirstCol |= 16384;

         if (lastRowRel)
            wLastCol |= 32768;

         if (lastColRel)
            wLastCol |= 16384;

         writeInt(wFirstRow);
         if (wideRef) {
            writeInt(wLastRow);
            putWord(wFirstCol);
            putWord(wLastCol);
         }

         else {
            putWord(wFirstCol);
         }
      }
   }

   /**
    * Decodes a reference at position + arg without moving the cursor and returns its byte size for
    * the caller to skip; the result lands in the first and last fields and their flags.
    */
   int readArea(int arg, boolean wideRef, boolean offsetRef) {
      boolean rf;
      int rowA;
      boolean rl;
      int colB;
      boolean cf;
      int rowB;
      boolean cl;
      int colA;
      int areaSize;
      if (biffVersion == 3)
         return readAreaXlsb(arg, wideRef, offsetRef);

         int wordA;
         int wordB;
         // Versions 2 and 5 keep the relative flags in the column words (4 or 8 bytes); other
         // versions keep them in the row words and store columns as bytes (3 or 6 bytes).
         if (biffVersion == 2 || biffVersion == 5) {
            wordA = peekWord(arg);
            wordB = wordA;
            if (wideRef) {
               wordB = peekWord(arg + 2);
               colA = peekWord(arg + 4);
               colB = peekWord(arg + 6);
               areaSize = 8;
            }
            else {
               colB = peekWord(arg + 2);
               colA = colB;
               areaSize = 4;
            }

            rf = (colA & 32768) != 0;
            cf = (colA & 16384) != 0;
            rl = (colB & 32768) != 0;
            cl = (colB & 16384) != 0;
         }
         else {
            wordA = peekWord(arg);
            wordB = wordA;
            if (wideRef) {
               wordB = peekWord(arg + 2);
               colA = peekByte(arg + 4);
               colB = peekByte(arg + 5);
               areaSize = 6;
            }
            else {
               colA = peekByte(arg + 2);
               colB = colA;
               areaSize = 3;
            }

            rf = (wordA & 32768) != 0;
            cf = (wordA & 16384) != 0;
            rl = (wordB & 32768) != 0;
            cl = (wordB & 16384) != 0;
         }

      // With offsetRef, relative parts are shifted before masking, and they are unshifted below in
      // either case. With rowMask 16383 and rowOffset 5, a relative row stored as 7 decodes to 2
      // without offsetRef and to 7 with it.
      if (offsetRef) {
         if (rf)
            wordA += rowOffset;

         if (cf)
            colA += colOffset;

         if (rl)
            wordB += rowOffset;

         if (cl)
            colB += colOffset;
      }

      rowA = wordA & rowMask;
      colA = colA & colMask;
      rowB = wordB & rowMask;
      colB = colB & colMask;
      if ((featureFlags & 8192) == 0) {
         if (rf && (rowA & rowExtendBit) != 0)
            rowA |= rowExtendBit;

         if (rl && (rowB & rowExtendBit) != 0)
            rowB |= rowExtendBit;

         if (cf && (colA & colExtendBit) != 0)
            colA |= colExtendBit;

         if (cl && (colB & colExtendBit) != 0)
            colB |= colExtendBit;
      }

      // Relative values become distances from rowOffset and colOffset; negative results wrap when
      // masked below.
      if (rf)
         rowA -= rowOffset;

      if (rl)
         rowB -= rowOffset;

      if (cf)
         colA -= colOffset;

      if (cl)
         colB -= colOffset;

      // Inverse of the write-side span rule: 0 to rowMask widens back to every row, and the same
      // holds for columns.
      if (rowA == 0 && rowB == rowMask)
         rowB = 1048575;

      if (colA == 0 && colB == colMask)
         colB = 16383;

      // Final values wrap into 20-bit rows and 14-bit columns, so a result of -1 is stored as
      // 1048575.
      firstRow = rowA & 1048575;
      firstCol = colA & 16383;
      lastRow = rowB & 1048575;
      lastCol = colB & 16383;
      firstRowRel = rf;
      firstColRel = cf;
      lastRowRel = rl;
      lastColRel = cl;
      return areaSize;
   }

   /**
    * Version 3 reads 4-byte rows and flagged column words (6 or 12 bytes); any other version reads
    * the word layout with flagged column words (4 or 8 bytes), as in versions 2 and 5.
    */
   int readAreaXlsb(int arg, boolean wideRef, boolean offsetRef) {
      int rowA;
      int rowB;
      int colA;
      int colB;
      int areaSize;
      boolean rf;
      boolean rl;
      boolean cf;
      boolean cl;
      if (biffVersion == 3) {
         rowB = rowA = peekInt(arg);
         int wordA;
         int wordB;
         if (wideRef) {
            rowB = peekInt(arg + 4);
            wordA = peekWord(arg + 8);
            wordB = peekWord(arg + 10);
            areaSize = 12;
         }
         else {
            wordA = wordB = peekWord(arg + 4);
            areaSize = 6;
         }

         rf = (wordA & 32768) != 0;
         cf = (wordA & 16384) != 0;
         rl = (wordB & 32768) != 0;
         cl = (wordB & 16384) != 0;
         // Column numbers keep the low 14 bits, dropping the two flag bits.
         colA = wordA & 16383;
         colB = wordB & 16383;
         if (offsetRef) {
            if (rf)
               rowA += rowOffset;

            if (cf)
               colA += colOffset;

            if (rl)
               rowB += rowOffset;

            if (cl)
               colB += colOffset;
         }

         if (rf)
            rowA -= rowOffset;

         if (rl)
            rowB -= rowOffset;

         if (cf)
            colA -= colOffset;

         if (cl)
            colB -= colOffset;

      }
      else {
         int wordA;
         int wordB;
         int wordC;
         int wordD;
         wordB = wordA = peekWord(arg);
         if (wideRef) {
            wordB = peekWord(arg + 2);
            wordC = peekWord(arg + 4);
            wordD = peekWord(arg + 6);
            areaSize = 8;
         }
         else {
            wordC = wordD = peekWord(arg + 2);
            areaSize = 4;
         }

         rf = (wordC & 32768) != 0;
         cf = (wordC & 16384) != 0;
         rl = (wordD & 32768) != 0;
         cl = (wordD & 16384) != 0;
         if (offsetRef) {
            if (rf)
               wordA += rowOffset;

            if (cf)
               wordC += colOffset;

            if (rl)
               wordB += rowOffset;

            if (cl)
               wordD += colOffset;
         }

         rowA = wordA & rowMask;
         colA = wordC & colMask;
         rowB = wordB & rowMask;
         colB = wordD & colMask;
         if ((featureFlags & 8192) == 0) {
            if (rf && (rowA & rowExtendBit) != 0)
               rowA |= rowExtendBit;

            if (rl && (rowB & rowExtendBit) != 0)
               rowB |= rowExtendBit;

            if (cf && (colA & colExtendBit) != 0)
               colA |= colExtendBit;

            if (cl && (colB & colExtendBit) != 0)
               colB |= colExtendBit;
         }

         if (rf)
            rowA -= rowOffset;

         if (rl)
            rowB -= rowOffset;

         if (cf)
            colA -= colOffset;

         if (cl)
            colB -= colOffset;
      }

      // Same span widening as readArea, applied to both layouts.
      if (rowA == 0 && rowB == rowMask)
         rowB = 1048575;

      if (colA == 0 && colB == colMask)
         colB = 16383;

      firstRow = rowA & 1048575;
      firstCol = colA & 16383;
      lastRow = rowB & 1048575;
      lastCol = colB & 16383;
      firstRowRel = rf;
      firstColRel = cf;
      lastRowRel = rl;
      lastColRel = cl;
      return areaSize;
   }
}
