import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Localized string with embedded icon support.
 *
 * Each LocalizedText holds encoded character data with glyph-index bytes
 * (plus special escape sequences for newlines, icons, and numeric operands).
 * The class also provides:
 *   - A static cache (LocalizedText[]) for repeated text-width/height
 *     queries without re-allocating instances.
 *   - Line wrapping, clipping, and embedded-icon drawing for UI rendering.
 */
public final class LocalizedText {

   // ========================================================================
   // Static font data — parallel arrays indexed by font slot.
   // ========================================================================
   public static int[] lineHeights = null;       // Pixel height of one text line per font
   public static SpriteResource[] fonts = null;  // Sprite resources used as font glyphs
   public static String[] charMaps = null;       // Character-to-index mapping per font
   public static byte[][] charWidths = null; // Per-glyph pixel widths per font

   // ========================================================================
   // Locale management — entries parsed from the /txt resource header.
   // ========================================================================
   public static int localeCount = 0;                 // Number of parsed locale sub-entries
   public static LocalizedText[] localeEntries = null; // One entry per locale found in the header
   public static int currentLocale = -1;              // Index of the active locale (-1 = not loaded)

   // ========================================================================
   // Text data storage — raw bytes for all entries, packed in one array.
   // ========================================================================
   public static Object textData = null;              // Raw encoded text bytes for the current locale
   private static int dataSize = 0;                   // Total size allocated for textData

   // ========================================================================
   // Text cache — static instances used when querying text widths/heights.
   // ========================================================================
   public static short[] offsets = null;              // Byte offsets into textData for each entry (has entryCount+1 elements)
   private static short[] cacheIndex = null;          // For each entry: 0=unmeasured, <0 = -(slot+1) into cache[], >0=measured pixel width
   private static byte[] fontIndices = null;          // Per-entry font index (0=default)
   private static LocalizedText[] cache = null;       // Grown dynamically; stores cached LocalizedText instances
   private static short[] widthCache = null;          // Cached text widths for symbol-mode entries

   // ========================================================================
   // Per-instance fields
   // ========================================================================
   private Object content = null;   // Backing byte array (textData, or a standalone copy)
   private short start = 0;         // Start offset within content
   private short end = 0;           // End offset within content (exclusive)
   private byte fontIndex = 0;      // Font index used for this instance's rendering
   public short lineCount = 0;      // Number of wrapped lines (0 = not measured yet)
   private short maxLineWidth = 0;  // Width of the widest line after wrapping
   private int[] lineBreaks = null; // Packed int per line: high 16 bits = end offset, low 16 bits = line width
   public Object[] embeds = null;   // Embedded objects (LocalizedText icons, Sprite icons) for % sequences

   public static int cursor = 0;    // End offset of the last write* call (shared static)

   /** Default constructor — creates an empty instance. */
   public LocalizedText() {
   }

   /** Constructor that loads from the static data at the given index. */
   private LocalizedText(int index) {
      this.load(index);
   }

   /** Constructor for a number: creates an instance and writes the number into it.
    * @param value the integer to encode
    * @param minWidth minimum number of digit characters to emit (zero-padded) */
   public LocalizedText(int value, int minWidth) {
      this.writeNumber(value, minWidth, 0, false);
   }

   /** Points this instance at entry 'index' inside the shared textData. */
   private void load(int index) {
      this.content = textData;
      // Entry indices carry flag and font bits above bit 15; masking with 0xFFFF keeps only the
      // table position, so the same index can be passed with or without those bits.
      this.start = offsets[index & 0xFFFF];
      // offsets holds entryCount+1 values, so entry i's bytes end where entry i+1 begins; the last
      // entry ends at the sentinel equal to dataSize.
      this.end = offsets[(index & 0xFFFF) + 1];
      this.fontIndex = fontIndices[index & 0xFFFF];
      // A zero lineCount marks the instance as unwrapped, so the next width, height or draw query
      // wraps it again with the new range.
      this.lineCount = 0;
      this.lineBreaks = null;
      this.embeds = null;
   }

   /** Returns the cached LocalizedText for the given entry index, creating it if needed.
    * The returned instance refers to the shared textData. */
   public static LocalizedText getInstance(int index) {
      int slot = allocCacheSlot(index);
      if (cache[slot] == null) {
         cache[slot] = new LocalizedText(index);
      }
      return cache[slot];
   }

   /** Returns true if this entry has an instance in the cache (cacheIndex < 0). */
   public static boolean isCached(int index) {
      if (cacheIndex[index & 0xFFFF] < 0) {
         return true;
      }
      return false;
   }

   /**
    * Allocates or reuses a cache slot for the given entry.
    * If the entry has no slot yet, finds an empty slot or grows the array.
    * Otherwise, returns the slot already assigned to it.
    * @param index entry index
    * @return cache slot index
    */
   private static int allocCacheSlot(int index) {
      int slot = -1;
      // A non-negative cacheIndex means the entry has no slot yet (0 = unmeasured, >0 = a stored
      // width), so a free slot must be found; a stored width is overwritten by the slot code
      // below.
      if (cacheIndex[index & 0xFFFF] >= 0) {
         for (int i = 0; i < cache.length; i++) {
            if (cache[i] == null) {
               slot = i;
               break;
            }
         }
      } else {
         // cacheIndex stores -(slot+1) so that slot 0 is still negative and stays distinct from
         // the 0 "unmeasured" marker; for example slot 2 is stored as -3.
         slot = -(cacheIndex[index & 0xFFFF] + 1);
      }

      // No free slot: the cache grows by exactly one element, so it only ever gets longer and
      // existing slot numbers stay valid.
      if (slot == -1) {
         slot = cache.length;
         LocalizedText[] newCache = new LocalizedText[slot + 1];
         System.arraycopy(cache, 0, newCache, 0, slot);
         cache = newCache;
      }

      // The entry is always marked as cached here, even when the slot was reused, so later lookups
      // go through cache[] instead of a stored width.
      cacheIndex[index & 0xFFFF] = (short)(-(slot + 1));
      return slot;
   }

   /**
    * Loads locale data from the given ItemTable index.
    * Flushes the text cache, loads all entries with the new locale data,
    * and updates currentLocale to the given index.
    * @param index ItemTable index for the locale resource
    * @param progress progress share passed on to ItemTable.readFully
    * @throws IOException if locale data cannot be read
    */
   public static void loadLocale(int index, int progress) throws IOException {
      // currentLocale stays -1 while loading, so isLocaleLoaded reports false if reading throws
      // part way through.
      currentLocale = -1;
      if (cache == null) {
         cache = new LocalizedText[15];
      }

      int i;
      // Every cache slot is dropped because the instances point into textData, which is refilled
      // with the new locale's bytes.
      for (i = 0; i < cache.length; i++) {
         cache[i] = null;
      }

      if (cacheIndex != null) {
         for (i = 0; i < cacheIndex.length; i++) {
            // Stored widths and font choices belong to the old text and must be measured again;
            // clearing them to 0 forces that on the next query.
            cacheIndex[i] = 0;
            fontIndices[i] = 0;
         }
      }

      // The collector is run before opening the resource so the released instances can be
      // reclaimed before the new buffer may be allocated.
      System.gc();
      InputStream stream = ItemTable.openEntryStream("/txt", index, true);
      loadData(stream, progress);
      stream.close();
      currentLocale = index;
   }

   /** Returns the index of the currently loaded locale, or -1 if not loaded yet. */
   public static int getLocale() {
      return currentLocale;
   }

   /** Returns true if a locale is currently loaded. */
   public static boolean isLocaleLoaded() {
      if (currentLocale >= 0) {
         return true;
      }
      return false;
   }

   /** Reads a single character from the stream as a 16-bit unsigned value (little-endian). */
   private static char readChar(InputStream is) throws IOException {
      // Low byte first: bytes 0x41, 0x00 give the char 0x0041. A read past the end returns -1,
      // which gives 0xFFFF rather than an exception.
      return (char)(is.read() | is.read() << 8);
   }

   /** Reads a 5-character key via readChar and returns it as a String. */
   private static String readKey(InputStream is) throws IOException {
      StringBuffer sb = new StringBuffer(5);

      for (int i = 0; i < 5; i++) {
         sb.append(readChar(is));
      }

      return sb.toString();
   }

   /** Reads one locale sub-entry: key string, header values, and the entry's text bytes.
    * Populates keys[index] and instances[index] with the parsed data. */
   private static void readEntry(InputStream is, int index, String[] keys, LocalizedText[] instances) throws IOException {
      // Keys are lower-cased so they can be compared with the lower-cased microedition.locale
      // value in initialize.
      keys[index] = readKey(is).toLowerCase();
      int entryOff = ItemTable.readShort(is);
      int dataSize = ItemTable.readShort(is);
      int loOff = ItemTable.readShort(is);
      int hiOff = ItemTable.readShort(is);
      // entryOff counts 16-bit words from the start of the header; two words are subtracted and
      // the result doubled to bytes. For entryOff = 6, 8 bytes are skipped.
      ItemTable.skipBytes(is, entryOff - 2 << 1);
      instances[index] = new LocalizedText();
      // Only the slice between loOff and hiOff is kept as this entry's text; the rest of the
      // dataSize block is skipped just after so the stream lands on the next entry.
      byte[] tmp = new byte[hiOff - loOff];
      ItemTable.readFully(is, tmp, 0, tmp.length, 0);
      ItemTable.skipBytes(is, dataSize - tmp.length);
      instances[index].content = tmp;
      instances[index].end = (short)tmp.length;
      // Measures the entry once with font 0 and no width limit, so its width and height are ready
      // for a locale picker.
      instances[index].setFont(0, 0);
   }

   /**
    * Loads localized text data from the input stream.
    * Header: 5-char key + entryCount + dataSize.
    * Offset table: entryCount offsets (each relative to textData start).
    * Raw data: dataSize bytes of encoded text.
    * @param is InputStream positioned at the start of the txt section
    * @param progress progress share passed on to ItemTable.readFully
    * @throws IOException on read error
    */
   private static void loadData(InputStream is, int progress) throws IOException {
      readKey(is);  // Skip 5-char key
      // The previous size is kept so the existing buffer can be reused when the new locale needs
      // no more bytes than it has.
      int oldSize = dataSize;
      int entryCount = ItemTable.readShort(is);  // Number of text entries
      dataSize = ItemTable.readShort(is);         // Total size of text data bytes
      // A buffer smaller than the new data is dropped so a larger one is allocated below; a larger
      // buffer is kept, and readFully later fills only its first dataSize bytes.
      if (textData != null && oldSize < dataSize) {
         textData = null;
      }

      System.gc();
      // The per-entry tables are sized only on the first load; later locales are assumed to have
      // no more entries than the first, since the arrays are never regrown.
      if (offsets == null) {
         offsets = new short[entryCount + 1];
         cacheIndex = new short[entryCount];
         fontIndices = new byte[entryCount];
         widthCache = new short[entryCount];
      }

      for (int i = 0; i < entryCount; i++) {
         fontIndices[i] = 0;
         cacheIndex[i] = 0;
      }

      if (textData == null) {
         textData = new byte[dataSize];
      }
      // Written before the offset table is read, so offsets[entryCount] bounds the last entry.
      // Offsets are shorts, so data beyond 32767 bytes wraps negative.
      offsets[entryCount] = (short)dataSize;  // Sentinel offset: total size

      for (int i = 0; i < entryCount; i++) {
         offsets[i] = (short)ItemTable.readShort(is);
      }

      byte[] data = (byte[])textData;
      ItemTable.readFully(is, data, 0, dataSize, progress);
   }

   /** Decodes this instance's content (from start..end) using the current font's char map. */
   private String text() {
      return decode(this.content, this.start, this.end - this.start, this.fontIndex);
   }

   /** Returns the decoded string for entry 'index', or String.valueOf(index) for negative indices. */
   public static String getString(int index) {
      if (index < 0) {
         return String.valueOf(index);
      } else {
         index &= 0xFFFF;
         // The length is the gap between this entry's offset and the next one, using the font
         // picked when the entry was last measured.
         return decode(textData, offsets[index], offsets[index + 1] - offsets[index], fontIndices[index]);
      }
   }

   /**
    * Decodes a byte array slice into a String using the font's character map.
    *
    * Special byte codes:
    *   0xFF (255) = newline
    *   0xFE (254) = underscore
    *   0xFD (253) = embedded icon: next byte is the icon slot number
    *   other      = indexed char map lookup
    *
    * @param textData the raw encoded byte array
    * @param s start offset in textData
    * @param len number of bytes to decode
    * @param fontIndex font index whose charMap to use for decoding
    * @return decoded String
    */
   private static String decode(Object textData, int s, int len, int fontIndex) {
      if (textData == null) {
         return null;
      } else {
         byte[] textBytes = (byte[])textData;
         StringBuffer out = new StringBuffer(len);
         int totalEnd = s + len;
         int i = s;

         while (i < totalEnd) {
            // Bytes are read unsigned so the escape codes 253..255 compare correctly instead of as
            // -3..-1.
            int code = textBytes[i] & 255;
            if (code == 255) {
               out.append('\n');
            } else if (code == 254) {
               out.append('_');
            } else if (code == 253) {
               out.append('%');
               // The slot byte after the % escape is appended as its decimal value, e.g. bytes FD
               // 03 decode to "%3". A trailing FD with no slot byte gives just "%".
               if (++i < totalEnd) {
                  out.append(textBytes[i] & 255);
               }
            } else {
               // Any other byte is used as an index into the char map; a code past its length
               // throws StringIndexOutOfBoundsException.
               out.append(charMaps[fontIndex].charAt(code));
            }
            i++;
         }

         return out.toString();
      }
   }

   /** Loads a font from an ItemTable resource and computes per-glyph widths. */
   private static void loadFont(int fontSlot, ItemTable itemTable, int spriteId) throws IOException {
      fonts[fontSlot] = itemTable.getSprite(spriteId);
      if (SpriteResource.metadataText == null) {
         throw new IOException("No char map");
      } else {
         charMaps[fontSlot] = SpriteResource.metadataText;
         charWidths[fontSlot] = new byte[charMaps[fontSlot].length()];
         // Glyph 0 is the space; its width is half the font's frame width rather than a frame's
         // own bounds.
         charWidths[fontSlot][0] = (byte)(fonts[fontSlot].frameSize[2] >> 1);  // Glyph 0 width = half frame

         for (int i = 1; i < charWidths[fontSlot].length; i++) {
            // Only the third value of each frame's bounds is kept as the glyph's advance width,
            // cast to a byte and read back unsigned elsewhere.
            charWidths[fontSlot][i] = (byte)fonts[fontSlot].getFrameBounds(i)[2];
         }

         // The line height is cached per font so drawing code does not look up frame data for each
         // line.
         lineHeights[fontSlot] = getLineHeight(fontSlot);
      }
   }

   /**
    * Initializes font slots and scans the txt resource to count locales.
    *
    * The system property microedition.locale is used to auto-select
    * the active locale (ItemTable.values[3] = matching locale index).
    *
    * @param progressTicks ticks for progress bar advancement
    * @throws IOException if font loading or txt scanning fails
    */
   public static void initialize(int progressTicks) throws IOException {
      fonts = new SpriteResource[1];
      charMaps = new String[1];
      charWidths = new byte[1][];
      lineHeights = new int[1];
      // Half the ticks go to loading the font and the rest to scanning locales.
      int half = progressTicks >> 1;
      int fontTicks = half;
      int remaining = progressTicks - fontTicks;
      loadFont(0, ItemTable.load("/font", null, false, fontTicks), 0);
      String locale;
      // Force-Locale "menu" clears locale so no automatic match is made. "auto" or a missing value
      // uses the device locale, and "auto" followed by a code uses that code when the device
      // reports none.
      if ((locale = Screen.midlet.getAppProperty("Force-Locale")) == null || !locale.equals("menu")) {
         if (locale == null || locale.startsWith("auto")) {
            String systemLocale;
            if ((systemLocale = System.getProperty("microedition.locale")) != null) {
               locale = systemLocale.toLowerCase();
            } else if (locale != null) {
               if (locale.length() >= 7) {
                  // Drops the first five characters, e.g. "auto:de" becomes "de"; values of six
                  // characters or fewer give no locale.
                  locale = locale.substring(5);
               } else {
                  locale = null;
               }
            }
         }
      } else {
         locale = null;
      }

      InputStream txtStream = "/txt".getClass().getResourceAsStream("/txt");
      // The stream is closed however many locales it holds, and when reading it fails.
      try {
         byte[] header = ItemTable.readBlock(txtStream);
         int pos = 0;

         // The header is a run of 6-byte records; each record whose fourth byte is 9 counts as one
         // locale. Reading header[pos+3] assumes the length is a multiple of 6, or the last check
         // reads out of range.
         while (pos < header.length && header[pos + 3] == 9) {
            pos += 6;
            localeCount += 1;
         }

         if (localeCount > 1) {
            String[] keys = new String[localeCount];
            localeEntries = new LocalizedText[localeCount];
            int best = -1;
            int partialBest = -1;
            int headerOffset = 0;

            // The header records are read in step with the stream: a locale record parses its
            // entry, and any other record skips entrySize bytes so the next entry starts in the
            // right place.
            for (int i = 0; i < localeCount; i++) {
               int entrySize = ItemTable.getMedium(header, headerOffset);
               if (header[headerOffset + 3] == 9) {
                  readEntry(txtStream, i, keys, localeEntries);
                  if (locale != null) {
                     // A key beginning with the whole locale string wins, and a later full match
                     // replaces an earlier one.
                     if (keys[i].startsWith(locale)) {
                        best = i;
                     } else if (best < 0 && partialBest < 0 && locale.length() > 2 && keys[i].indexOf(locale.substring(0, 2)) == 0) {
                        partialBest = i;
                     }
                  }
               } else {
                  ItemTable.skipBytes(txtStream, entrySize);
               }

               // Spreads the remaining progress evenly over the entries still to read;
               // localeCount - i is at least 1 here, so this never divides by zero.
               remaining -= Screen.advanceProgress(remaining / (localeCount - i));
               headerOffset += 6;
            }

            // best stays -1 when neither a full nor a prefix match exists, and that -1 is stored as
            // the selected locale.
            if (best < 0) {
               best = partialBest;
            }

            ItemTable.values[3] = best;
            if (ItemTable.defaults[3] < 0) {
               ItemTable.defaults[3] = -1;
            }

            // Inside this branch localeCount is always above 1, so the flag is always set to 1
            // here.
            ItemTable.flags[3] = localeCount > 1 ? (byte)1 : (byte)0;
         }
      } finally {
         txtStream.close();
      }

      // With only one locale there is nothing to choose, so it is selected and fixed at level 0.
      // With zero locales neither branch runs.
      if (localeCount == 1) {
         ItemTable.values[3] = 0;
         ItemTable.defaults[3] = 0;
      }
   }

   /** Sets the font for entry 'index' (extracts font index from bits 24-30 of index). */
   private static void setTextFont(int index, int maxWidth) {
      // Bits 24..30 of the index carry the font number (mask 0x7F000000); e.g. 0x02000005 is entry
      // 5 drawn in font 2.
      setText(index, (index & 0x7F000000) >>> 24, maxWidth);
   }

   /**
    * Measures entry 'index' with the given font.
    *
    * Negative indices are ignored.
    * For indices >= 0: the lower 16 bits are the entry index.
    *   - If tag bit 0x10000 is clear and the entry has no cached instance,
    *     measures the width and stores it in cacheIndex.
    *   - Otherwise, ensures a LocalizedText instance exists in cache and wraps
    *     the text at maxWidth.
    *
    * @param index entry index (>= 0), negative values are ignored
    * @param style font index
    * @param maxWidth wrapping width (0 = no wrap limit)
    */
   public static void setText(int index, int style, int maxWidth) {
      if (index < 0) {
         return;
      }

      int entry = index & 0xFFFF;
      fontIndices[entry] = (byte)style;
      // Without the 0x10000 flag, an entry that is not cached only needs one width, stored
      // straight into cacheIndex. A width of 0 is the same as "unmeasured", so an empty entry is
      // measured again each time.
      if ((index & 0x10000) == 0 && !isCached(index)) {
         cacheIndex[entry] = (short)measureText(textData, style, offsets[entry], offsets[entry + 1], true, null);
         return;
      }
      // With the flag, or when an instance already exists, a full instance is kept so multi-line
      // wrapping and embeds can be used.
      getInstance(index).setFont(style, maxWidth);
   }

   /**
    * Sets the font and wraps lines at the given maxWidth.
    * @param style font index
    * @param maxWidth line wrapping width (0 = no wrapping, measures natural width)
    */
   public final void setFont(int style, int maxWidth) {
      this.fontIndex = (byte)style;
      this.wrapLines(maxWidth);
   }

   /** Recursively updates all embedded objects (Sprite or LocalizedText). */
   public final void updateEmbeds() {
      if (this.embeds != null) {
         for (int i = 0; i < this.embeds.length; i++) {
            if (this.embeds[i] != null) {
               if (this.embeds[i] instanceof Sprite) {
                  ((Sprite)this.embeds[i]).update();
               } else if (this.embeds[i] instanceof LocalizedText) {
                  ((LocalizedText)this.embeds[i]).updateEmbeds();
               }
            }
         }
      }
   }

   /** Writes content[start+offset..start+offset+len] to the stream preceded by its length. */
   private void writeRange(OutputStream os, int offset, int len) throws IOException {
      // offset is relative to start; the range is checked against end before writing so bytes
      // beyond this instance are never written out.
      if ((offset += this.start) + len > this.end) {
         throw new ArrayIndexOutOfBoundsException();
      } else {
         ItemTable.writeShort(os, len);
         if (len == 0) {
            return;
         }
         os.write((byte[])this.content, offset, len);
      }
   }

   /** Replaces this instance's content by reading a length-prefixed chunk from the stream. */
   public final void readFrom(InputStream is) throws IOException {
      this.clearContent();
      this.readInto(is, 0, false);
   }

   /** Reads a length-prefixed chunk from the stream, inserting or overwriting
    * at the given offset within this instance's content. */
   private void readInto(InputStream is, int offset, boolean insertMode) throws IOException {
      int length = ItemTable.readShort(is);
      if (length == 0) {
         return;
      }

      // cursor is set before the buffer grows so callers can read where the next write should go.
      cursor = offset + length;
      if (insertMode) {
         this.insertSpace(offset, length, false);
      } else {
         // In overwrite mode the buffer only grows; end moves forward only if the write goes past
         // it and never shrinks.
         this.content = growBuffer(this.content, cursor);
         if (cursor > this.end) {
            this.end = (short)cursor;
         }
      }

      ItemTable.readFully(is, (byte[])this.content, offset, length, 0);
   }

   /** Returns the byte length of entry 'index' in the static textData. */
   public static int getStoredLength(int index) {
      if (index < 0) {
         return 0;
      } else {
         index &= 0xFFFF;
         return offsets[index + 1] - offsets[index];
      }
   }

   /** Returns the length of this instance's content in bytes. */
   public final int length() {
      return this.end - this.start;
   }

   /**
    * Returns the pixel width of entry 'index'.
    *
    * If the entry is not yet measured (cacheIndex == 0), it first calls
    * setTextFont(index, 0) to measure it. If it has a cached instance (cacheIndex < 0),
    * delegates to that instance's getMaxWidth().
    * Otherwise returns the stored width value.
    *
    * @param index entry index (high bits select the font)
    * @return pixel width, or 0 for negative index
    */
   public static int getTextWidth(int index) {
      if (index >= 0) {
         // An unmeasured entry is measured with the font from its index's high bits, which may
         // store either a width or a cache slot.
         if (cacheIndex[index & 0xFFFF] == 0) {
            setTextFont(index, 0);
         }

         index &= 0xFFFF;
         if (cacheIndex[index] < 0) {
            // A cached instance can be wrapped onto several lines, so its widest line is used.
            return cache[-(cacheIndex[index] + 1)].getMaxWidth();
         } else {
            return cacheIndex[index];
         }
      } else {
         return 0;
      }
   }

   /** Returns the max line width for this instance, wrapping at current font if needed. */
   public final int getMaxWidth() {
      if (this.lineCount == 0) {
         this.setFont(this.fontIndex, 0);
      }
      return this.maxLineWidth;
   }

   /** Returns the pixel height of entry 'index' (same delegation logic as getTextWidth). */
   public static int getTextHeight(int index) {
      if (index >= 0) {
         if (cacheIndex[index & 0xFFFF] == 0) {
            setTextFont(index, 0);
         }
         index &= 0xFFFF;
         // Uncached entries are a single line, so their height is one line height of the entry's
         // font.
         return cacheIndex[index] < 0 ? cache[-(cacheIndex[index] + 1)].getTotalHeight() : lineHeights[fontIndices[index]];
      } else {
         return 0;
      }
   }

   /** Returns total pixel height: lineCount * lineHeight. */
   public final int getTotalHeight() {
      if (this.lineCount == 0) {
         this.setFont(this.fontIndex, 0);
      }
      return this.lineCount * lineHeights[this.fontIndex];
   }

   /** Returns the width of character code c in the given font. */
   public static int getCharWidth(int c, int fontIndex) {
      return charWidths[fontIndex][c];
   }

   /**
    * Calculates text width including glyph spacing.
    *
    * Iterates bytes from start to end; for character codes, adds charWidths + spacing;
    * for icon escape (253), adds icon widths from the embeds array.
    *
    * @param textData encoded text
    * @param fontIndex font to measure with
    * @param start start offset
    * @param end end offset (exclusive)
    * @param tolerateWrap if true, trailing zero bytes are ignored
    * @param embeds icon objects for width calculation (null for static path)
    * @return pixel width
    */
   private static int measureText(Object textData, int fontIndex, int start, int end, boolean tolerateWrap, Object[] embeds) {
      byte[] data = (byte[])textData;
      int len;
      if (tolerateWrap) {
         // Trailing zero bytes are trimmed and add no width, so a zero-padded buffer measures like
         // its content.
         for (len = end; len > start && data[len - 1] == 0; len--) {
         }
         end = len;
      }

      if (start == end) {
         return 0;
      }

      int width = 0;
      for (int i = start; i < end; i++) {
         int ch = data[i] & 255;
         if (ch < 253) {
            // Each glyph adds its width plus the font spacing from frameCoords[0][0]; the spacing
            // after the last glyph is removed below.
            width += (charWidths[fontIndex][ch] & 255) + fonts[fontIndex].frameCoords[0][0];
         } else if (ch == 253) {
            // Skips the slot byte after the 253 escape; an embed that is missing or out of range
            // adds no width.
            i++;
            int slot;
            if (embeds != null && (slot = data[i] & 255) < embeds.length && embeds[slot] != null) {
               if (embeds[slot] instanceof LocalizedText) {
                  width += ((LocalizedText)embeds[slot]).getMaxWidth() + fonts[fontIndex].frameCoords[0][0];
               } else if (embeds[slot] instanceof Sprite) {
                  width += ((Sprite)embeds[slot]).getBaseWidth() + fonts[fontIndex].frameCoords[0][0];
               }
            }
         }
      }

      // A trailing 254 adds glyph 17's width and keeps the last spacing, since drawRun draws glyph
      // 17 there; otherwise the extra spacing after the last glyph is removed.
      if ((data[end - 1] & 255) == 254) {
         width += charWidths[fontIndex][17] & 255;
      } else {
         width -= fonts[fontIndex].frameCoords[0][0];
      }

      return width;
   }

   /** Returns the pixel height of a line in the given font (frame[0][1]). */
   public static int getLineHeight(int fontIndex) {
      return fonts[fontIndex].frameCoords[0][1];
   }

   /** Grows the int array to at least 'total' capacity, rounded up to the next block. */
   private static int[] growIntArray(int[] arr, int total, int blockSize) {
      // A null array is created at the larger of blockSize and total; a null array with total 0
      // falls through to arr.length and throws.
      if (total > 0 && arr == null) {
         return new int[blockSize > total ? blockSize : total];
      }
      if (arr.length < total) {
         // Grows by whole blocks enough to cover the shortfall: length 3, total 7, block 4 gives 3
         // + 2*4 = 11.
         int newSize = ((total - arr.length) / blockSize + 1) * blockSize + arr.length;
         int[] newArr = new int[newSize];
         System.arraycopy(arr, 0, newArr, 0, arr.length);
         return newArr;
      }
      return arr;
   }

   /** Grows a byte array to at least 'minSize', zero-filling the new region.
    * Returns the same array if already large enough, or a new array otherwise. */
   private static Object growBuffer(Object buf, int minSize) {
      byte[] current = null;
      int copied = 0;

      if (buf == null) {
         current = new byte[minSize];
      } else {
         int length = ((byte[])buf).length;
         if (minSize > length) {
            current = new byte[minSize];
            copied = length;
            System.arraycopy(buf, 0, current, 0, length);
         }
      }

      if (current != null) {
         // Only bytes past the copied part are cleared, so a new buffer ends in zeros, which
         // measuring and drawing treat as trailing padding.
         for (int i = copied; i < current.length; i++) {
            current[i] = 0;
         }

         return current;
      } else {
         return buf;
      }
   }

   /** Ensures this instance's content is at least 'size' bytes, zero-filling as needed. */
   public final void ensureCapacity(int size) {
      this.content = growBuffer(this.content, size);
   }

   /** Returns true if the glyph code is one after which a line may break. */
   private static boolean isWordBreak(int code) {
      // Codes that allow a break after them; 0 is the space glyph.
      if (code != 0 && code != 17 && code != 19 && code != 20 && code != 21 && code != 22 && code != 25 && code != 24) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Wraps text into lines at the specified maxWidth.
    *
    * Scans for break points:
    *   - The byte after an icon escape (code 253) is skipped
    *   - Newline (code 255) forces a line break
    *   - Underscore (code 254) and word boundaries are possible break points
    *
    * When maxWidth <= 0, widths are only measured at newlines and at the end of text.
    *
    * @param maxWidth maximum line width (0 = measure only, no wrapping)
    */
   private void wrapLines(int maxWidth) {
      this.lineCount = 0;
      this.maxLineWidth = 0;
      int lineStart = this.start;
      int lastBreak = lineStart;
      int idx = lineStart;

      while (lineStart < this.end) {
         int breakMode;
         // Advance idx to the next possible break point
         while (true) {
            // idx starts one past lineStart, so every line holds at least one byte before a break
            // can be found.
            idx++;
            breakMode = -1;
            if (idx >= this.end) {
               break;
            }

            byte[] data = (byte[])this.content;
            int code = data[idx] & 255;
            int prevChar = data[idx - 1] & 255;
            // The byte after a 253 escape is a slot number, not a glyph, so it can never count as
            // a break point.
            if (prevChar == 253) {
               continue;
            }

            if (prevChar == 255) {
               breakMode = 1;
               break;
            }

            if (prevChar == 254) {
               breakMode = 2;
               break;
            }

            // A break falls only where a break code is followed by a non-break code, so runs of
            // spaces stay on the line they end.
            if (isWordBreak(prevChar) && !isWordBreak(code)) {
               breakMode = 0;
               break;
            }
         }

         int w;
         // With no width limit, plain break points need no measurement; widths are only taken at
         // newlines and at the end of the text.
         if (maxWidth <= 0 && breakMode != -1 && breakMode != 1) {
            w = 0;
         } else {
            w = measureText(this.content, this.fontIndex, lineStart, idx, true, this.embeds);
         }

         if (maxWidth > 0 && w > maxWidth) {
            // If no earlier break point exists on this line, the run cannot be split and wrapping
            // stops with an exception.
            if (lineStart == lastBreak) {
               throw new IllegalStateException("Word too long: " + this.text());
            }

            // Closes the line at the last fitting break and resumes scanning from there, measuring
            // it again from the start of the new line.
            this.addBreak(lastBreak, -1);
            idx = lastBreak;
            lineStart = lastBreak;
         } else {
            if (breakMode == -1) {
               // Text that fits one line keeps lineBreaks null; drawLines uses start..end directly
               // when lineCount is 1.
               if (this.lineCount == 0) {
                  this.lineCount = 1;
                  this.maxLineWidth = (short)w;
                  return;
               }

               this.addBreak(idx, w);
               return;
            }

            if (breakMode == 1) {
               this.addBreak(idx, w);
               lineStart = idx;
            }

            // Remembers the latest break that fit, so a later overflow can fall back to it.
            lastBreak = idx;
         }
      }
   }

   /**
    * Adds a line break at the given end offset, recording the line width.
    * @param endOffset end offset of the line content in this instance's content
    * @param pixelWidth pixel width of the line, or -1 to compute it
    */
   private void addBreak(int endOffset, int pixelWidth) {
      if (pixelWidth < 0) {
         // Each line starts where the previous one ended, read from the high 16 bits of the last
         // packed entry.
         int begin = this.lineCount == 0 ? this.start : this.lineBreaks[this.lineCount - 1] >>> 16;
         pixelWidth = measureText(this.content, this.fontIndex, begin, endOffset, true, this.embeds);
      }

      this.lineCount += 1;
      // Grows by one at a time, so the array length always equals lineCount.
      this.lineBreaks = growIntArray(this.lineBreaks, this.lineCount, 1);
      // End offset in the high half and width in the low 16 bits; offsets over 32767 make the
      // value negative, which is why readers use >>> 16.
      this.lineBreaks[this.lineCount - 1] = endOffset << 16 | pixelWidth & 0xFFFF;
      if (pixelWidth > this.maxLineWidth) {
         this.maxLineWidth = (short)pixelWidth;
      }

   }

   /**
    * Draws entry 'index' at the given position, measuring it first if needed.
    *
    * @param graphics destination graphics
    * @param index entry index (negative = nothing drawn)
    * @param x screen x coordinate
    * @param y screen y coordinate
    * @param centerPos true to center the text around x
    * @param maxWidth visible width (0 = full width)
    */
   public static void drawText(Graphics graphics, int index, int x, int y, boolean centerPos, int maxWidth) {
      if (index < 0) {
         return;
      }

      if (cacheIndex[index & 0xFFFF] == 0) {
         setTextFont(index, 0);
      }

      drawEntry(graphics, index, x, y, centerPos, maxWidth);
   }

   /** Instance version of drawText — wraps lines if needed, then draws them. */
   public final void drawBlock(Graphics graphics, int x, int y, boolean centerPos, int maxWidth) {
      if (this.lineCount == 0) {
         this.setFont(this.fontIndex, 0);
      }

      this.drawLines(graphics, x, y, centerPos, maxWidth);
   }

   /**
    * Draws entry 'index' at the given position.
    * If the entry has a cached LocalizedText (cacheIndex < 0), delegates to it.
    * Otherwise draws directly using the static text data and font.
    *
    * @param graphics target graphics
    * @param index entry index
    * @param x screen x coordinate
    * @param y screen top y
    * @param centerPos true to center the text around x
    * @param maxWidth visible width (0 = full width)
    */
   private static void drawEntry(Graphics graphics, int index, int x, int y, boolean centerPos, int maxWidth) {
      int entry = index & 0xFFFF;
      short slotOrWidth = cacheIndex[entry];
      if (slotOrWidth < 0) {
         cache[-(slotOrWidth + 1)].drawLines(graphics, x, y, centerPos, maxWidth);
         return;
      }

      int lineHeight = lineHeights[fontIndices[entry]];
      // Only one line is drawn for an uncached entry, and it is skipped when it lies wholly
      // outside the vertical clip.
      if (y < Screen.clipBottom && y + lineHeight > Screen.clipY) {
         short s0 = offsets[entry];
         short s1 = offsets[entry + 1];
         drawRun(graphics, textData, fontIndices[entry], s0, s1, x, y, slotOrWidth, centerPos, maxWidth, null);
      }
   }

   /**
    * Draws all wrapped lines starting at the given position.
    * Iterates lines using lineBreaks to find each line's content range.
    *
    * @param graphics target graphics
    * @param x screen x coordinate
    * @param y top y of the first line
    * @param centerPos true to center each line around x
    * @param maxWidth visible width (0 = full width)
    */
   private void drawLines(Graphics graphics, int x, int y, boolean centerPos, int maxWidth) {
      if (this.lineCount == 1) {
         if (y < Screen.clipBottom && this.start < this.end && y + lineHeights[this.fontIndex] > Screen.clipY) {
            drawRun(graphics, this.content, this.fontIndex, this.start, this.end, x, y, this.maxLineWidth, centerPos, maxWidth, this.embeds);
         }
      } else {
         int lineStart = this.start;

         for (int i = 0; i < this.lineCount; i++) {
            // Lines are drawn top to bottom, so once one starts below the clip none of the rest
            // can show.
            if (y > Screen.clipBottom) {
               return;
            }

            int lineEnd = this.lineBreaks[i] >>> 16;
            if (lineStart < lineEnd && y + lineHeights[this.fontIndex] > Screen.clipY) {
               int lineWidth = this.lineBreaks[i] & 0xFFFF;
               drawRun(graphics, this.content, this.fontIndex, lineStart, lineEnd, x, y, lineWidth, centerPos, maxWidth, this.embeds);
            }

            lineStart = lineEnd;
            y += lineHeights[this.fontIndex];
         }
      }

   }

   /**
    * Low-level glyph rendering: draws characters from start to end at the given position.
    * When maxWidth is smaller than width, the run is clipped to maxWidth and
    * scrolled by marqueeOffset; the previous clip is restored afterwards.
    * Handles icon drawing via embeds[] for escape-253 sequences.
    * Appends glyph 17 for a trailing 0xFE.
    *
    * @param graphics target graphics
    * @param textData encoded text source
    * @param fontIndex font for this run
    * @param start start offset in textData
    * @param end end offset in textData
    * @param x left x position
    * @param y top y position
    * @param width pixel width of the run
    * @param centerPos true to center the run around x
    * @param maxWidth visible width (run is clipped/scrolled if wider)
    * @param embeds icon objects
    */
   private static void drawRun(Graphics graphics, Object textData, int fontIndex, int start, int end, int x, int y, int width, boolean centerPos, int maxWidth, Object[] embeds) {
      // No limit, or a limit wider than the text, draws the whole run without clipping or
      // scrolling.
      if (maxWidth <= 0 || maxWidth > width) {
         maxWidth = width;
      }

      int top = y;
      // Glyphs are drawn from a baseline taken from frameCoords[1][1], while embedded icons are
      // placed from the top edge.
      int baseline = y + fonts[fontIndex].frameCoords[1][1];
      byte[] data = (byte[])textData;
      int clipped = 0;
      int savedLeft = Screen.clipX;
      int savedWidth = Screen.clipWidth;
      if (centerPos) {
         // Centering uses the visible width, so a clipped marquee stays centered on x.
         x -= maxWidth >> 1;
      }

      if (x + maxWidth >= Screen.clipX && x < Screen.clipRight) {
         if (maxWidth < width) {
            // Narrows the clip to the visible box; the previous left and width were saved above so
            // they can be restored at the end.
            Screen.intersectClip(graphics, x, Screen.clipY, maxWidth, Screen.clipHeight);
            x += marqueeOffset(width, maxWidth);
            clipped = 1;
         }

         for (int i = start; i < end && x <= Screen.clipRight; i++) {
            // Zero bytes are padding and advance by the space width with no spacing added.
            if (data[i] != 0) {
               int ch = data[i] & 255;
               if (ch < 253) {
                  int w = charWidths[fontIndex][ch] & 255;
                  if (x + w > Screen.clipX) {
                     fonts[fontIndex].drawFrame(graphics, x, baseline, ch, 0);
                  }

                  x += w + fonts[fontIndex].frameCoords[0][0];
               } else if (ch == 253) {
                  i++;
                  int slot;
                  if (embeds != null && (slot = data[i] & 255) < embeds.length && embeds[slot] != null) {
                     if (embeds[slot] instanceof LocalizedText) {
                        LocalizedText lt = (LocalizedText)embeds[slot];
                        // Icons are centred vertically on the line: an icon 4 pixels taller than
                        // the line is drawn 2 pixels higher.
                        lt.drawBlock(graphics, x, top - (lt.getTotalHeight() - lineHeights[fontIndex] >> 1), false, 0);
                        x += lt.getMaxWidth() + fonts[fontIndex].frameCoords[0][0];
                     } else if (embeds[slot] instanceof Sprite) {
                        Sprite s = (Sprite)embeds[slot];
                        s.paintAt(graphics, x, top - (s.getBaseHeight() - lineHeights[fontIndex] >> 1));
                        x += s.getBaseWidth() + fonts[fontIndex].frameCoords[0][0];
                     }
                  }
               }
            } else {
               x += charWidths[fontIndex][0] & 255;
            }
         }

         // Assumes end > start; a trailing 254 draws glyph 17 after the text, matching the extra
         // width added in measureText.
         if ((data[end - 1] & 255) == 254) {
            int w = charWidths[fontIndex][17] & 255;
            if (x < Screen.clipRight && x + w > Screen.clipX) {
               fonts[fontIndex].drawFrame(graphics, x, baseline, 17, 0);
            }
         }

         if (clipped != 0) {
            Screen.setClipRect(graphics, savedLeft, Screen.clipY, savedWidth, Screen.clipHeight);
         }

      }
   }

   /**
    * Draws a single glyph frame from the font's sprite resource at the given position.
    *
    * @param graphics target graphics
    * @param index frame index in fonts[fontIndex], 0 = nothing drawn
    * @param fontIndex font to draw from
    * @param x x position
    * @param y top y position
    */
   public static void drawSymbol(Graphics graphics, int index, int fontIndex, int x, int y) {
      if (index != 0) {
         y += fonts[fontIndex].frameCoords[1][1];
         fonts[fontIndex].drawFrame(graphics, x, y, index, 0);
      }
   }

   /**
    * Computes the horizontal scroll offset for text wider than its visible width.
    *
    * The offset follows Screen.marqueeTick back and forth across the overflow,
    * pausing at both ends, and is never below -overflow.
    *
    * @param total total text width
    * @param fittableWidth visible width
    * @return signed pixel offset
    */
   private static int marqueeOffset(int total, int fittableWidth) {
      int overflow = total - fittableWidth;
      int period = overflow + 40;
      int offset;
      // The value cycles every twice (overflow + 40) ticks. Near 0 the text holds still, on one
      // side it moves left, on the other it moves back, giving a pause at each end.
      if ((offset = (Screen.marqueeTick - period + 20) % (period << 1) + period) > 20) {
         offset = 20 - offset;
      } else if (offset < -20) {
         offset += 20;
      } else {
         offset = 0;
      }

      // Keeps the scroll from moving the text further left than its right edge reaching the edge
      // of the box.
      if (offset < -overflow) {
         offset = -overflow;
      }

      return offset;
   }

   /**
    * Finds the character index for character 'c' in the given font's char map.
    * Space always maps to index 0. Returns -1 if not found.
    * @param c character to look up
    * @param fontIndex font whose char map to search
    */
   public static int indexOfChar(char c, int fontIndex) {
      if (c == ' ') {
         return 0;
      } else {
         return charMaps[fontIndex].indexOf(c);
      }
   }

   /** Returns the byte at (entry offset + byteOffset) in the static textData. */
   public static int byteAt(int index, int byteOffset) {
      return ((byte[])textData)[byteOffset + offsets[index]];
   }

   /**
    * Encodes a single character into this instance's content at offset 'offset'.
    * If the char is in the font's char map: writes 1 byte (the glyph index).
    * Otherwise: writes 5 bytes: code 18 followed by the four hex nibbles of the char.
    *
    * @param c character to encode
    * @param offset write position in content (bytes)
    * @param insert true to insert (shifting existing content), false to overwrite
    */
   public final void writeChar(char c, int offset, boolean insert) {
      int index = charMaps[this.fontIndex].indexOf(c);
      // Chars outside the map take five bytes: marker 18 and four nibbles, e.g. U+00E9 becomes
      // 18,0,0,14,9.
      int len = index >= 0 ? 1 : 5;
      cursor = offset + len;
      if (insert) {
         this.insertSpace(offset, len, false);
      } else {
         this.content = growBuffer(this.content, cursor);
         if (cursor > this.end) {
            this.end = (short)cursor;
         }
      }

      byte[] dst = (byte[])this.content;
      if (index >= 0) {
         dst[offset] = (byte)index;
         return;
      }
      dst[offset++] = 18;
      dst[offset++] = (byte)(c >>> 12 & 15);
      dst[offset++] = (byte)(c >>> 8 & 15);
      dst[offset++] = (byte)(c >>> 4 & 15);
      dst[offset] = (byte)(c & 15);
   }

   /** Creates a new LocalizedText containing the number encoded at the given minimum width.
    * @param value integer to encode
    * @param minWidth minimum digit-width (zero-padded) */
   public static LocalizedText createText(int value, int minWidth) {
      LocalizedText result = new LocalizedText();
      result.writeNumber(value, minWidth, 0, false);
      return result;
   }

   /**
    * Encodes an integer into the content at 'offset'.
    *
    * Negative numbers emit a leading glyph 17 followed by the absolute value.
    * Each digit is encoded as (digit + 1).
    *
    * @param value number to encode
    * @param minWidth minimum digit count (zero-padded)
    * @param offset write position in content
    * @param insert true for insert mode, false for overwrite
    */
   public final void writeNumber(int value, int minWidth, int offset, boolean insert) {
      int digitCount = 1;
      int divisor;
      // Counts the digits of |value|: 1 digit until value/10 is 0, so 0 counts as one digit and
      // -42 as two.
      for (divisor = 10; value / divisor != 0; divisor *= 10) {
         digitCount += 1;
      }

      // Pads with leading zeros by raising the count and the divisor, e.g. 7 with minWidth 3
      // becomes "007".
      while (minWidth > digitCount) {
         digitCount += 1;
         divisor *= 10;
      }

      // A negative number takes one extra byte for the minus glyph.
      int byteLen = value < 0 ? digitCount + 1 : digitCount;
      cursor = offset + byteLen;
      if (insert) {
         this.insertSpace(offset, byteLen, false);
      } else {
         this.content = growBuffer(this.content, cursor);
         if (cursor > this.end) {
            this.end = (short)cursor;
         }
      }

      byte[] dst = (byte[])this.content;
      if (value < 0) {
         dst[offset] = 17;  // Minus sign glyph
         offset += 1;
         // Integer.MIN_VALUE stays negative here, so its digits would be wrong.
         value = -value;
      }

      while (digitCount > 0) {
         divisor /= 10;
         int digit = value / divisor;
         // The digit glyphs follow the space, so digit d is stored as d+1: 0 is byte 1, 9 is byte
         // 10.
         dst[offset] = (byte)(digit + 1);  // Digit glyphs start at index 1
         value -= digit * divisor;
         digitCount -= 1;
         offset += 1;
      }

   }

   /**
    * Copies string 'text' into this instance's content.
    * Delegates to writeStringRange with full range.
    *
    * @param text source string
    * @param offset write position in content
    * @param insert insert or overwrite mode
    */
   public final void writeString(String text, int offset, boolean insert) {
      this.writeStringRange(text, 0, text.length(), offset, insert);
   }

   /**
    * Encodes a substring of 'text' (text[start..start+len]) into this instance's content.
    * Specially handles newline (\n → 0xFF), underscore (_ → 0xFE), % (→ 0xFD with
    * next char as raw byte), and regular characters (via char map).
    * Glyph 21 is used as fallback for characters not in the char map.
    *
    * @param text source string
    * @param textStart offset within the source text
    * @param len number of chars to encode
    * @param offset write position in content
    * @param insert insert or overwrite mode
    */
   private void writeStringRange(String text, int textStart, int len, int offset, boolean insert) {
      // Space is reserved for len bytes, one per char; each "%x" pair also fills exactly two
      // bytes, so the total still matches.
      cursor = offset + len;
      if (insert) {
         this.insertSpace(offset, len, false);
      } else {
         this.content = growBuffer(this.content, cursor);
         if (cursor > this.end) {
            this.end = (short)cursor;
         }
      }

      byte[] dst = (byte[])this.content;

      for (int i = 0; i < len; i++) {
         char ch;
         if ((ch = text.charAt(textStart + i)) == '\n') {
            dst[offset] = -1;   // 0xFF = newline
         } else if (ch == '_') {
            dst[offset] = -2;   // 0xFE = underscore indicator
         } else if (ch == '%') {
            dst[offset] = -3;   // 0xFD = icon escape
            // A % must be followed by a slot char; a lone trailing % throws after the earlier
            // bytes are already written.
            if (i + 1 >= len) {
               throw new IllegalStateException();
            }
            offset += 1;
            i += 1;
            dst[offset] = (byte)text.charAt(textStart + i);  // Raw byte (icon slot number)
         } else {
            int idx = charMaps[this.fontIndex].indexOf(ch);
            if (idx >= 0) {
               dst[offset] = (byte)idx;
            } else {
               dst[offset] = 21;  // Fallback glyph for unknown char
            }
         }
         offset += 1;
      }

   }

   /**
    * Encodes an array of integers into this instance's content by converting
    * each int to a byte. Negative values fall back to glyph 21.
    *
    * @param values source integer array
    * @param start start index in the array
    * @param len number of values to encode
    * @param offset write position in content
    * @param insert insert or overwrite mode
    */
   public final void writeInts(int[] values, int start, int len, int offset, boolean insert) {
      cursor = offset + len;
      if (insert) {
         this.insertSpace(offset, len, false);
      } else {
         this.content = growBuffer(this.content, cursor);
         if (cursor > this.end) {
            this.end = (short)cursor;
         }
      }

      byte[] dst = (byte[])this.content;

      for (int i = 0; i < len; i++) {
         int val;
         if ((val = values[start + i]) >= 0) {
            dst[offset] = (byte)val;
         } else {
            dst[offset] = 21;  // Fallback glyph for negative values
         }
         offset += 1;
      }

   }

   /**
    * Copies raw entry bytes from static textData into this instance's content.
    * If the index is negative, sets cursor = offset without writing anything.
    *
    * @param index static entry index (< 0 = no-op)
    * @param offset write position in content
    * @param insert insert or overwrite mode
    */
   public final void copyEntry(int index, int offset, boolean insert) {
      if (index < 0) {
         cursor = offset;
      } else {
         int s = offsets[index & 0xFFFF];
         int len = offsets[(index & 0xFFFF) + 1] - s;
         cursor = offset + len;
         if (insert) {
            this.insertSpace(offset, len, false);
         } else {
            this.content = growBuffer(this.content, cursor);
            if (cursor > this.end) {
               this.end = (short)cursor;
            }
         }

         // The raw bytes are copied unchanged, so they still decode correctly only if this
         // instance uses the same font as the entry.
         System.arraycopy(textData, s, this.content, offset, len);
      }

   }

   /** Copies another LocalizedText's content range [start, end) into this instance. */
   public final void copyFrom(LocalizedText src, int offset, boolean insert) {
      this.copyRange(src, src.start, src.end, offset, insert);
   }

   /** Copies src.content[from..to) into this instance's content at 'offset'. */
   private void copyRange(LocalizedText src, int from, int to, int offset, boolean insert) {
      // An empty source range changes nothing, including cursor.
      if (to == from) {
         return;
      } else {
         int len = to - from;
         cursor = offset + len;
         if (insert) {
            this.insertSpace(offset, len, false);
         } else {
            this.content = growBuffer(this.content, cursor);
            if (cursor > this.end) {
               this.end = (short)cursor;
            }
         }

         System.arraycopy(src.content, from, this.content, offset, len);
      }
   }

   /**
    * Inserts a gap of length 'count' at offset 'offset' in this instance's content.
    *
    * Shifts the tail (offset..end) forward by 'count' bytes, expanding the buffer,
    * updates this instance's end pointer, and optionally zero-fills the new region.
    * Negative count is used by removeRange() to collapse a range.
    *
    * @param offset insertion point
    * @param count number of bytes to insert (negative count collapses that many)
    * @param zeroFill whether to zero out the inserted region
    */
   private void insertSpace(int offset, int count, boolean zeroFill) {
      // Assumes end is the logical length; a negative count gives a shorter length and the tail is
      // moved back over the removed bytes.
      int newLen = this.end + count;
      this.content = growBuffer(this.content, newLen);
      // Bytes from offset to end are moved by count; when offset is at or after end there is
      // nothing to move.
      if (offset < this.end) {
         System.arraycopy(this.content, offset, this.content, offset + count, this.end - offset);
      }

      this.end = (short)newLen;
      if (zeroFill && count > 0) {
         this.zeroRange(offset, count);
      }

   }

   /** Deletes the entire content range from this instance's content. */
   public final void clearContent() {
      this.removeRange(this.start, this.end - this.start);
   }

   /** Removes 'length' bytes starting at 'offset' from this instance's content. */
   private void removeRange(int offset, int length) {
      // Removing is inserting a negative gap at the end of the removed range, so the tail slides
      // left onto offset.
      this.insertSpace(offset + length, -length, false);
   }

   /** Zero-fills (writes 0) len bytes starting at offset in content.
    * len == -1 means to the end of the buffer. */
   private void zeroRange(int offset, int len) {
      if (this.content != null) {
         byte[] dst = (byte[])this.content;
         // -1 clears up to the buffer's length, not just to end.
         int end = len == -1 ? dst.length : offset + len;

         for (int i = offset; i < end; i++) {
            dst[i] = 0;
         }

      }
   }

   /** Wraps the text in symbol mode to cache line dimensions. */
   public final void wrapToWidth(int maxWidth) {
      this.wrapSymbols(maxWidth);
   }

   /** Draws the text in symbol mode. If not measured, wraps first. */
   public final void renderAt(int x, int y, boolean centerPos, int maxWidth) {
      if (this.lineCount == 0) {
         this.wrapToWidth(0);
      }

      this.renderLines(x, y, centerPos, maxWidth);
   }

   /** Draws pre-wrapped lines in symbol mode, one run per line. */
   private void renderLines(int x, int y, boolean centerPos, int maxWidth) {
      if (this.lineCount == 1) {
         // Symbol mode draws to a fixed 127x80 area rather than the Screen clip.
         if (y < 80 && this.start < this.end && y + symbolLineHeight() > 0) {
            renderRun(this.content, this.start, this.end, x, y, this.maxLineWidth, centerPos, maxWidth);
         }
      } else {
         int lineStart = this.start;

         for (int i = 0; i < this.lineCount; i++) {
            if (y > 80) {
               return;
            }

            int lineEnd = this.lineBreaks[i] >>> 16;
            if (lineStart < lineEnd && y + lineHeights[this.fontIndex] > Screen.clipY) {
               int lineWidth = this.lineBreaks[i] & 0xFFFF;
               renderRun(this.content, lineStart, lineEnd, x, y, lineWidth, centerPos, maxWidth);
            }

            lineStart = lineEnd;
            y += symbolLineHeight();
         }
      }

   }

   /** Low-level symbol rendering: draws each glyph using the bitmaps in WhackAMoleGame.glyphFrames. */
   private static void renderRun(Object textData, int start, int end, int x, int y, int width, boolean centerPos, int maxWidth) {
      if (maxWidth <= 0 || maxWidth > width) {
         maxWidth = width;
      }

      byte[] data = (byte[])textData;
      if (centerPos) {
         // Centering ignores x and uses twice the stored width, since measureSymbols halves the
         // measured width.
         x = 127 - width * 2 >> 1;
      }

      if (x + maxWidth >= 0 && x < 127) {
         for (int i = start; i < end && x <= 127; i++) {
            if (data[i] != 0) {
               int ch = data[i] & 255;
               if (ch < 253) {
                  // Symbol frames are numbered from glyph 1, so glyph ch uses glyphFrames[ch - 1].
                  int w = WhackAMoleGame.glyphFrames[ch - 1][1][0] & 255;
                  if (x + w > 0) {
                     int off = fonts[0].getFrameBounds(ch) != null ? fonts[0].getFrameBounds(ch)[1] : 0;
                     WhackAMoleGame.drawBitmap(WhackAMoleGame.glyphFrames[ch - 1][0], x, y + off - 6, WhackAMoleGame.glyphFrames[ch - 1][1][0] & 255);
                  }

                  x += w;
               }
            } else {
               // Zero bytes advance 4 pixels, the same as in measureSymbols.
               x += 4;
            }
         }

         if ((data[end - 1] & 255) == 254) {
            int w = WhackAMoleGame.glyphFrames[16][1][0] & 255;
            int h = symbolLineHeight() - (WhackAMoleGame.glyphFrames[16][1][1] & 255);
            if (x < Screen.clipRight && x + w > Screen.clipX) {
               WhackAMoleGame.drawBitmap(WhackAMoleGame.glyphFrames[16][0], x, y + h, WhackAMoleGame.glyphFrames[16][1][0] & 255);
            }
         }

      }
   }

   /** Symbol-mode text wrapping (like wrapLines but measures symbol widths). */
   private void wrapSymbols(int maxWidth) {
      this.lineCount = 0;
      this.maxLineWidth = 0;
      int lineStart = this.start;
      int lastBreak = lineStart;
      int idx = lineStart;

      while (lineStart < this.end) {
         int breakMode;
         // Advance idx to the next possible break point
         while (true) {
            idx++;
            breakMode = -1;
            if (idx >= this.end) {
               break;
            }

            byte[] data = (byte[])this.content;
            int code = data[idx] & 255;
            int prevChar = data[idx - 1] & 255;
            if (prevChar == 253) {
               continue;
            }

            if (prevChar == 255) {
               breakMode = 1;
               break;
            }

            if (prevChar == 254) {
               breakMode = 2;
               break;
            }

            if (isWordBreak(prevChar) && !isWordBreak(code)) {
               breakMode = 0;
               break;
            }
         }

         int w;
         if (maxWidth <= 0 && breakMode != -1 && breakMode != 1) {
            w = 0;
         } else {
            w = measureSymbols(this.content, lineStart, idx, true);
         }

         if (maxWidth > 0 && w > maxWidth) {
            if (lineStart == lastBreak) {
               throw new IllegalStateException("Word too long: " + this.text());
            }

            this.addSymbolBreak(lastBreak, -1);
            idx = lastBreak;
            lineStart = lastBreak;
         } else {
            if (breakMode == -1) {
               if (this.lineCount == 0) {
                  this.lineCount = 1;
                  this.maxLineWidth = (short)w;
                  return;
               }

               this.addSymbolBreak(idx, w);
               return;
            }

            if (breakMode == 1) {
               this.addSymbolBreak(idx, w);
               lineStart = idx;
            }

            lastBreak = idx;
         }
      }
   }

   /** Adds a line break for symbol-mode text. */
   private void addSymbolBreak(int endOffset, int pixelWidth) {
      if (pixelWidth < 0) {
         int begin = this.lineCount == 0 ? this.start : this.lineBreaks[this.lineCount - 1] >>> 16;
         pixelWidth = measureSymbols(this.content, begin, endOffset, true);
      }

      this.lineCount += 1;
      this.lineBreaks = growIntArray(this.lineBreaks, this.lineCount, 1);
      this.lineBreaks[this.lineCount - 1] = endOffset << 16 | pixelWidth & 0xFFFF;
      if (pixelWidth > this.maxLineWidth) {
         this.maxLineWidth = (short)pixelWidth;
      }

   }

   /** Measures symbol-mode text width using symbol frame widths instead of char widths.
    * If tolerateWrap is true, trailing zero bytes are ignored. */
   private static int measureSymbols(Object textData, int start, int end, boolean tolerateWrap) {
      byte[] data = (byte[])textData;
      int len;
      if (tolerateWrap) {
         for (len = end; len > start && data[len - 1] == 0; len--) {
         }
         end = len;
      }

      if (start == end) {
         return 0;
      }
      int width = 0;

      for (int i = start; i < end; i++) {
         int ch = data[i] & 255;
         // Codes 0 and 253..255 count as 4 pixels; the whole sum is halved at the end, so a
         // 10-pixel frame counts 5.
         if (ch < 253 && ch > 0) {
            width += WhackAMoleGame.glyphFrames[ch - 1][1][0] & 255;
         } else {
            width += 4;
         }
      }

      if ((data[end - 1] & 255) == 254) {
         width += WhackAMoleGame.glyphFrames[16][1][0] & 255;
      } else {
         // Removes 2 pixels before halving when there is no trailing 254.
         width -= 2;
      }

      return width >> 1;
   }

   /** Returns the symbol-mode line height: height of symbol frame 1 + 2. */
   public static int symbolLineHeight() {
      return (WhackAMoleGame.glyphFrames[1][1][1] & 255) + 2;
   }

   /** Sets the font for entry 'index' using symbol mode (reads font index from bits 24-30). */
   public static void setSymbol(int index, int maxWidth) {
      setSymbolText(index, (index & 0x7F000000) >>> 24, maxWidth);
   }

   /**
    * Symbol-mode text measurement.
    *
    * Negative indices are ignored.
    * For indices >= 0: if tag bit clear and no cached instance, store measured result in widthCache.
    * Otherwise, ensure a LocalizedText instance exists and wrap it using symbols.
    *
    * @param index entry index (>= 0), negative values are ignored
    * @param style font index
    * @param maxWidth wrapping width
    */
   private static void setSymbolText(int index, int style, int maxWidth) {
      if (index < 0) {
         return;
      }

      int entry = index & 0xFFFF;
      fontIndices[entry] = (byte)style;
      // A measured width goes into widthCache, not cacheIndex, so getTextWidth will still find the
      // entry unmeasured.
      if ((index & 0x10000) == 0 && !isCached(index)) {
         widthCache[entry] = (short)measureSymbols(textData, offsets[entry], offsets[entry + 1], true);
         return;
      }
      getInstance(index).wrapToWidth(maxWidth);
   }

   /** Returns max line width, wrapping at width 0 if not yet wrapped. */
   public final int getWrappedWidth() {
      if (this.lineCount == 0) {
         this.wrapToWidth(0);
      }
      return this.maxLineWidth;
   }

   /** Draws a single symbol at the given position.
    * Symbol 0 draws nothing. */
   public static void paintSymbol(int symbol, int x, int y) {
      if (symbol != 0) {
         y += fonts[0].frameCoords[1][1];
         WhackAMoleGame.drawBitmap(WhackAMoleGame.glyphFrames[symbol - 1][0], x, y - 6, WhackAMoleGame.glyphFrames[symbol - 1][1][0] & 255);
      }
   }

   /** Returns the pixel width of a symbol, or -1 for symbol 0. */
   public static int symbolWidthAt(int symbol) {
      if (symbol != 0) {
         return WhackAMoleGame.glyphFrames[symbol - 1][1][0] & 255;
      }
      // -1 for symbol 0 offsets the 2 pixels added in totalSymbolWidth, so an empty symbol adds 1.
      return -1;
   }

   /** Computes the total pixel width of a symbol array (each symbol's width + 2px spacing). */
   public static int totalSymbolWidth(int[] symbols, int count) {
      int totalWidth = 0;

      for (int i = 0; i < count; i++) {
         totalWidth += symbolWidthAt(symbols[i]) + 2;
      }

      return totalWidth;
   }

   /** Replaces this instance's content with a string encoded via writeString. */
   public final void replaceText(String text) {
      this.clearContent();
      this.writeString(text, 0, false);
   }

   /** Writes this instance's entire content to the given OutputStream. */
   public final void writeTo(OutputStream stream) throws IOException {
      this.writeRange(stream, 0, this.length());
   }
}
