/*
 * Holds the payload size of each BIFF8 formula token and declares the put methods that tokens
 * write themselves through into a concrete buffer. tokenSize covers token bytes 0 to 127 and is
 * built from two 32-entry tables. tokenSizeHigh covers the byte that follows the escape token 24.
 * A size of 0 means the token has no payload; -1 means the length has to be read from the token's
 * own bytes.
 */
package app.biff;

/**
 * Base of the token byte buffers: the put methods that tokens write themselves through, and the
 * payload size of every token (the bytes after the token byte) in the BIFF8 layout.
 */
public abstract class TokenWriterBase {
   /**
    * Payload bytes per token 0 to 127; -1 means the size is read from the bytes after the token
    * (strings and attributes). Value and array classes repeat the reference class sizes.
    */
   static final int[] tokenSize = new int[128];

   /**
    * Payload bytes of the extended tokens (escape 24), indexed by the second byte.
    */
   static final int[] tokenSizeHigh = new int[30];

   static {
      // Sizes of the tokens 0 to 31, which carry no operand class; every entry left unset stays 0,
      // so such a token is read as the token byte alone.
      int[] base = new int[32];
      base[1] = 4;     // shared formula
      base[2] = 4;     // table
      // 3 to 22: operators, parentheses and the missing argument have no payload
      base[23] = -1;   // string
      base[24] = 1;    // extended, the second byte
      base[25] = -1;   // attribute
      base[28] = 1;    // error
      base[29] = 1;    // logical
      base[30] = 2;    // integer
      base[31] = 8;    // number

      // Sizes of the 32 operand tokens by their offset within a class block; the offset is the
      // token byte minus 32, 64 or 96.
      int[] ref = new int[32];
      ref[0] = 7;      // array
      ref[1] = 2;      // function
      ref[2] = 3;      // function with argument count
      ref[3] = 4;      // name
      ref[4] = 4;      // cell
      ref[5] = 8;      // area
      ref[6] = 6;      // memory area
      ref[7] = 6;      // memory error
      ref[8] = 6;      // memory no memory
      ref[9] = 2;      // memory function
      ref[10] = 4;     // cell error
      ref[11] = 8;     // area error
      ref[12] = 4;     // relative cell
      ref[13] = 8;     // relative area
      ref[25] = 6;     // external name
      ref[26] = 6;     // 3d cell
      ref[27] = 10;    // 3d area
      ref[28] = 6;     // 3d cell error
      ref[29] = 10;    // 3d area error

      // Copies the base table once and the operand table three times, so the class bits never
      // change a size. For example, tokens 36, 68 and 100 all land on ref[4] and get 4 bytes.
      for (int i = 0; i < 32; i++) {
         tokenSize[i] = base[i];
         tokenSize[32 + i] = ref[i];
         tokenSize[64 + i] = ref[i];
         tokenSize[96 + i] = ref[i];
      }

      // Indexes not set here stay 0, so those extended tokens count as having no payload beyond
      // the second byte.
      tokenSizeHigh[1] = 2;    // lel
      tokenSizeHigh[2] = 4;    // row
      tokenSizeHigh[3] = 4;    // column
      tokenSizeHigh[6] = 4;    // row, value
      tokenSizeHigh[7] = 4;    // column, value
      tokenSizeHigh[10] = 4;   // radical
      tokenSizeHigh[11] = 13;  // radical on a sheet
      tokenSizeHigh[12] = 4;   // row on a sheet
      tokenSizeHigh[13] = 4;   // column on a sheet
      tokenSizeHigh[14] = 4;   // row on a sheet, value
      tokenSizeHigh[15] = 4;   // column on a sheet, value
      tokenSizeHigh[16] = 4;   // radical lel
      tokenSizeHigh[29] = 4;   // pivot name
   }

   public abstract void putByte(int b);

   public abstract void putWord(int l);

   public abstract void putDouble(double d);

   public abstract void putToken(int t);

   public abstract void putOperandToken(int t);

   public abstract void putString(char[] chars, boolean wide);
}
