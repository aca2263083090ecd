/*
 * Encrypts and decrypts strings with an RC4-style stream cipher that XORs each character with a
 * keystream byte, so running the same key over the output restores the input. initKey schedules a
 * key of 5 to 256 characters into the 256-entry sbox, and ready records whether that worked.
 * Because process reschedules the key on every call, each transform starts from the same
 * keystream. transform can also convert hex text in or out through HexCodec.
 */
package unnamed;

public final class Rc4Cipher {
   private char[] sbox;
   private String key;
   private int iIndex;
   private int jIndex;
   private boolean ready = false;

   public Rc4Cipher() {
      this.reset();
   }

   public Rc4Cipher(String key) {
      this.reset();
      this.key = key;
      this.ready = this.initKey(this.key);
   }

   private void reset() {
      this.ready = false;
      this.sbox = new char[256];
      this.key = "";
      this.iIndex = 0;
      this.jIndex = 0;
   }

   private synchronized boolean initKey(String key) {
      boolean initializationSuccessful = true;
      int keyIndex = 0;
      int keyLength = 0;
      int i = 0;
      int stateIndex = 0;
      int counter = 0;
      int keyChar = 0;

      try {
         // A rejected key makes this return false after printing the trace, which leaves ready
         // false so that later transforms return "".
         if(key == null || key.equals("")) {
            throw new Exception("Invalid key. Empty or null!");
         }

         if((keyLength = key.length()) < 5 || keyLength > 256) {
            throw new Exception("Invalid key size!");
         }

         for(int j = 0; j <= 255; ++j) {
            this.sbox[j] = (char)j;
         }

         this.iIndex = 0;
         this.jIndex = 0;
         keyIndex = 0;

         for(i = 0; i <= 255; ++i) {
            keyChar = key.charAt(keyIndex);
            // characters outside 0..255 are replaced by a descending counter
            if(keyChar < 0 || keyChar > 255) {
               // counter reads 0 at i=0, then 255, 254 and so on, so such a character at i=2
               // contributes 254.
               keyChar = counter;
            }

            stateIndex = (keyChar + this.sbox[i] + stateIndex) % 256;
            char tmp = this.sbox[i];
            this.sbox[i] = this.sbox[stateIndex];
            this.sbox[stateIndex] = tmp;
            keyIndex = (keyIndex + 1) % keyLength;
            if(counter == 0) {
               counter = 255;
            } else {
               --counter;
            }
         }
      } catch (Exception e) {
         initializationSuccessful = false;
         e.printStackTrace();
      }

      return initializationSuccessful;
   }

   private synchronized String process(String input) {
      String out = "";
      int i = 0;
      int j = 0;
      int inputLength = 0;
      int k = 0;
      int sboxIndex = 0;
      int keystream = 0;

      try {
         if(this.ready) {
            if(input == null || input.equals("")) {
               throw new Exception();
            }

            inputLength = input.length();
            // Rescheduling here discards the indices saved at the end of the previous call.
            if(!this.initKey(this.key)) {
               throw new Exception();
            }

            i = this.iIndex;
            j = this.jIndex;

            for(k = 0; k <= inputLength - 1; ++k) {
               i = (i + 1) % 256;
               j = (this.sbox[i] + j) % 256;
               char tmp = this.sbox[i];
               this.sbox[i] = this.sbox[j];
               this.sbox[j] = tmp;
               sboxIndex = (this.sbox[i] + this.sbox[j]) % 256;
               keystream = this.sbox[sboxIndex];
               // The keystream value is at most 255, so only the low eight bits change and
               // characters above 255 keep their high bits.
               out = out + (char)(input.charAt(k) ^ keystream);
            }

            this.iIndex = i;
            this.jIndex = j;
         }
      } catch (Exception e) {
         // Null or empty input, or a key that fails to schedule, yields "".
         out = "";
      }

      return out;
   }

   public final String transform(String input, boolean hexInput, boolean hexOutput) {
      String out = this.process(hexInput?fromHex(input):input);
      return hexOutput?toHex(out):out;
   }

   private static String toHex(String s) {
      return HexCodec.toHex(s);
   }

   private static String fromHex(String s) {
      return HexCodec.fromHex(s);
   }

   /**
    * Returns whether the new key was accepted.
    */
   public final boolean setKey(String newKey) {
      this.reset();
      this.key = newKey;
      this.ready = this.initKey(this.key);
      return this.ready;
   }
}
