/*
 * Reads resource packs from the application jar and keeps a small set of persistent settings. A
 * pack is a length-prefixed index block of 6-byte entries (3-byte size, 1-byte type, 2-byte id),
 * followed by each entry's bytes in index order; reads report progress through
 * Screen.advanceProgress. Preferences live in parallel static arrays indexed by preference number
 * and are saved as one record of big-endian ints in store "o". setValue validates and stores a
 * value, then calls notifyChange to apply language, layout or music changes. initialize resets
 * defaults, clears the stores, runs checkVersion against store "v" and saves; a 7-slot byte table
 * mirrors store "d" through ensureRecords.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Container for the indexed resource pack format.
 *
 * In addition, this class keeps the player's preferences in the record store
 * ("o"), the installed version ("v") and a small table of data records ("d").
 * Changing a preference through setValue() also applies it (language, rotation,
 * music) and notifies the screen.
 */

public final class ItemTable {

	/**
	 * Type tag held in index byte 3; with spritesAsBytes every entry is read as TYPE_BYTES,
	 * whatever its tag.
	 */
	private static final int TYPE_BYTES = 0;
	private static final int TYPE_SPRITE = 5;

	/**
	 * Raw index block; entries[i] belongs to index bytes i*6 to i*6+5.
	 */
	public byte[] index = null;
	/**
	 * Loaded entry objects, left null for entries skipped by the id filter.
	 */
	public Object[] entries = null;

	//--Preference data
	//   NOTE: For enumerated types, the lowest value must be 0.

	public static int[] values = null;

	/**
	 * Per-preference defaults, copied into values at class load and whenever stored preferences
	 * fail to load.
	 */
	public static int[] defaults = null;

	public static int[] keys = null;

	/**
	 * Spec shapes: {-100, count, base, step} is a range of count values shown as base+value*step;
	 * {-101} is a locale index; {-102} is a key code; any other array is a list whose value
	 * indexes a text entry id. A null spec makes isValidValue false, so setValue never changes
	 * that preference.
	 */
	public static int[][] specs = null;

	/**
	 * A zero type makes isEnabled return false whatever the value.
	 */
	public static byte[] types = null;

	public static byte[] flags = null;

	/**
	 * Text views built by buildView, cleared when the locale changes so getView rebuilds them.
	 */
	public static LocalizedText[] cache = null;

	/**
	 * Set by setRecord; ensureRecords writes the records to store "d" only while this is set.
	 */
	private static boolean dirty;
	/**
	 * Seven slots, null until ensureRecords first loads them.
	 */
	private static byte[][] records;




	static {
		keys = new int[]{5, 6, 7, 8, 9, -1};

		specs = new int[][]{

				new int[]{10, 11},
				new int[]{-100, 1, 1, 1},
				new int[]{10, 11},

				//-- language
				new int[]{-101},

				null,
				new int[]{-100, 4, 0, 90},
		};

		defaults = new int[]{
				0, 0, 0, -1, 0, 0
		};

		types = new byte[]{
				3,
				3,
				3,
				0,
				1,
				0
		};


		flags = new byte[]{
				3,
				0,
				0,
				1,
				1,
				0,
		};

		// values and cache are sized from defaults, so every parallel table must hold the same six
		// entries.
		values = new int[defaults.length];
		cache = new LocalizedText[defaults.length];
		// values gets its own copy, so changing a preference never alters defaults.
		System.arraycopy(defaults, 0, values, 0, values.length);

		dirty = false;
		records = null;
	}


	/**
	 * Writes <code>value</code> big-endian into <code>b</code> at <code>outpos</code>.
	 **/
	private static byte[] putInt(int value, byte[] b, int outpos) {
		// High byte first: 0x01020304 is stored as 01 02 03 04.
		b[outpos++] = (byte) ((value >>> 24) & 0xFF);
		b[outpos++] = (byte) ((value >>> 16) & 0xFF);
		b[outpos++] = (byte) ((value >>> 8) & 0xFF);
		b[outpos] = (byte) ((value) & 0xFF);
		return b;
	}

	private static int getInt(byte[] buf, int offset) {
		return ((buf[offset++] & 0xFF) << 24) |
				((buf[offset++] & 0xFF) << 16) |
				((buf[offset++] & 0xFF) << 8) |
				(buf[offset] & 0xFF);
	}

	private static int getShort(byte[] buf, int offset) {
		return ((buf[offset++] & 0xFF) << 8) | (buf[offset] & 0xFF);
	}

	/**
	 * Unsigned 3-byte value, at most 16777215; this is the size field of an index entry.
	 */
	public static final int getMedium(byte[] buf, int offset) {
		return ((buf[offset++] & 0xFF) << 16) |
				((buf[offset++] & 0xFF) << 8) |
				((buf[offset]) & 0xFF);
	}

	public static final int readInt(InputStream s) throws IOException {
		return (s.read() << 24) | (s.read() << 16) | (s.read() << 8) | (s.read());
	}

	/**
	 * Reads the stored length of a frame image: a 4-byte big-endian int, 0 for no image.
	 */
	public static final int readVarLength(InputStream s) throws IOException {
		return readInt(s);
	}

	public static final int readShort(InputStream s) throws IOException {
		return (s.read() << 8) | (s.read());
	}

	public static final void writeShort(OutputStream s, int value) throws IOException {
		s.write((value >>> 8) & 0xFF);
		s.write(value & 0xFF);
	}
	public static final void writeInt(OutputStream s, int value) throws IOException {
		s.write((value >>> 24) & 0xFF);
		s.write((value >>> 16) & 0xFF);
		s.write((value >>> 8) & 0xFF);
		s.write(value & 0xFF);
	}
	public static final short readByte(InputStream s) throws IOException {
		return (short) s.read();
	}

	/**
	 * Reads at most 1024 bytes per call until total is reached or a read returns less than 1, so
	 * the count returned can be short. Each chunk advances progress by v*totalProgress/total and
	 * the remainder is flushed at the end; total 3000 with totalProgress 30 reads 1024, 1024 and
	 * 952, asking for 10, 10 and 9, then 1.
	 */
	public static final int readFully(InputStream s, byte[] b, int off, int total, int totalProgress) throws IOException {
		int prog = totalProgress;
		int count = 0, v;

		do {
			if ((v = total - count) > 1024) v = 1024;
			if ((v = s.read(b, off, v)) < 1) break;
			count += v;
			off += v;
			if (prog > 0)
				prog -= Screen.advanceProgress((v * totalProgress) / total);
		} while (count < total);

		if (prog > 0) Screen.advanceProgress(prog);
		return count;
	}

	/**
	 * Bytes land in a temporary array at off, then every element is copied into b as a signed
	 * byte, so 0xFF becomes -1.
	 */
	public static final int readFully(InputStream s, int[] b, int off, int total, int totalProgress) throws IOException {
		byte[] bytes = new byte[b.length];
		int prog = totalProgress;
		int count = 0, v;

		do {
			if ((v = total - count) > 1024) v = 1024;
			if ((v = s.read(bytes, off, v)) < 1) break;
			count += v;
			off += v;
			if (prog > 0)
				prog -= Screen.advanceProgress((v * totalProgress) / total);
		} while (count < total);

		if (prog > 0) Screen.advanceProgress(prog);

		for (v = 0; v < bytes.length; v++) b[v] = bytes[v];
		return count;
	}

	public static final void skipBytes(InputStream s, int total) throws IOException {
		int count, v;
		count = 0;
		do {
			// Stops when skip returns less than 1, so fewer than total bytes may be skipped
			// without an error.
			if ((v = (int) s.skip(total - count)) < 1) break;
			count += v;
		} while (count < total);
	}

	public static byte[] readBlock(InputStream in) throws IOException {
		// Two-byte length prefix, then that many bytes; a short read throws.
		byte[] block = new byte[readShort(in)];
		if (readFully(in, block, 0, block.length, 0) != block.length)
			throw new IOException();
		return block;
	}

	private static Object[] readEntries(InputStream in, byte[] index, byte[] only, boolean spritesAsBytes, int totalProgress) throws IOException {
		if (only != null)
			for (int i = 0; i < only.length; i++) {
				// Every requested id is checked against the index before any entry data is read.
				if (findEntry(index, only[i]) < 0)
					throw new IOException("Invalid id " + only[i]);
			}
		Object[] entries;
		byte[] data;
		int off, size;
		int i, j, k;
		int total = totalSize(index);
		int prog = totalProgress;
		int type, id, share;
		boolean ignore;

		entries = new Object[index.length / 6];
		// The loop ends once all requested entries are loaded; later entries stay null and their
		// bytes are not read.
		for (i = 0, off = 0, k = 0; i < entries.length && (only == null || k < only.length); off += 6, i++) {
			size = getMedium(index, off);
			type = spritesAsBytes ? TYPE_BYTES : index[off + 3];
			id = getShort(index, off + 4);
			// progress share of this entry, proportional to its size; once only empty entries
			// remain, total is 0 and so is their share
			share = total > 0 ? (size * prog) / total : 0;
			// With total 100, prog 50 and size 20, the share is 10, leaving prog 40 and total 80
			// for the rest.
			prog -= share;
			total -= size;
			if (only != null) {
				for (j = 0, ignore = true; j < only.length; j++) {
					if (id == only[j]) {
						ignore = false;
						break;
					}
				}
			} else ignore = false;

			if (ignore) {
				// Skipped entries must still be consumed so the stream stays aligned with the next
				// entry.
				skipBytes(in, size);
				entries[i] = null;
				Screen.advanceProgress(share);
			} else {
				k++;
				// Sprites are built straight from the stream, which must be left at the start of
				// the next entry.
				if (type == TYPE_SPRITE) {
					entries[i] = SpriteResource.fromStream(in, null, share);
					System.gc();
				} else {
					entries[i] = data = new byte[size];
					// The entry's whole share goes to readFully, which flushes whatever its chunks
					// did not use.
					readFully(in, data, 0, data.length, share);
				}
			}
		}

		return entries;
	}

	private static int findEntry(byte[] index, int id) {
		int i;
		// Starting at 4 reads each entry's id field; (6n+4)/6 is n, so the entry number comes
		// back. With duplicate ids the first wins.
		for (i = 4; i < index.length; i += 6) {
			if (getShort(index, i) == id)
				return (i / 6);
		}
		return -1;
	}

	private static int getTypeAt(byte[] index, int entry) {
		return index[entry * 6 + 3];
	}

	private static int totalSize(byte[] index) {
		int i, j;
		for (i = 0, j = 0; j < index.length; j += 6)
			i += getMedium(index, j);
		return i;
	}


	/**
	 * @param ids List of entry ids to load, or null to load all entries.
	 **/
	public static ItemTable load(String file, byte[] ids, boolean spritesAsBytes, int totalProgress) throws IOException {
		ItemTable pack = new ItemTable();

		InputStream in;
		// The name is resolved through String's Class object.
		if ((in = file.getClass().getResourceAsStream(file)) == null)
			throw new IOException(file + " not found");

		try {
			pack.index = readBlock(in);
			pack.entries = readEntries(in, pack.index, ids, spritesAsBytes, totalProgress);
		} finally {
			// The stream is closed even when reading the index or entries throws.
			in.close();
		}

		return pack;
	}

	/**
	 * Returns the stream positioned at the start of the matching entry's data, chosen by index
	 * position when byPosition is set and by id otherwise; the caller must close it. When nothing
	 * matches, the stream is closed and null returned.
	 */
	public static InputStream openEntryStream(String file, int offset, boolean byPosition) throws IOException {
		InputStream in;
		byte[] index;
		int i;
		if ((in = file.getClass().getResourceAsStream(file)) == null)
			throw new IOException(file + " not found");

		try {
			index = readBlock(in);
		} catch (IOException e) {
			in.close();
			throw e;
		}

		for (i = 0; i < index.length; ) {
			int j = getMedium(index, i);
			int k = getShort(index, i + 4);
			if ((byPosition && offset == i / 6) ||
					(!byPosition && k == offset))
				return in;
			skipBytes(in, j);
			i += 6;
		}

		in.close();

		return null;
	}

	public final int getType(int entry) {
		if ((entry = findEntry(index, entry)) >= 0)
			return getTypeAt(index, entry);
		return -1;
	}

	/**
	 * Null both for an unknown id and for an entry left unloaded by the id filter.
	 */
	private Object getObject(int entry) {
		int i;
		if ((i = findEntry(index, entry)) < 0)
			return null;
		return entries[i];
	}

	/**
	 * A byte[] entry, such as any entry loaded with spritesAsBytes, makes this cast throw
	 * ClassCastException.
	 */
	public final SpriteResource getSprite(int entry) {
		return (SpriteResource) getObject(entry);
	}

	public static byte[][][] loadBitmaps(String file) {
		byte[][][] groups = null;
		try {
			InputStream in = file.getClass().getResourceAsStream(file);
			byte[] count;
			byte[] header;

			count = new byte[1];
			header = new byte[4 + 4 + 4];

			// Repeats until a read returns nonzero: one count byte, or -1 at end of stream.
			for (int i = 0; i == 0; i = in.read(count));

			groups = new byte[count[0]][2][];

			for (int i = 0; i < count[0]; i++) {
				// Each group has a 12-byte header of three big-endian ints; the first two are cut
				// to bytes and the third is the data length.
				readFully(in, header, 0, header.length, 0);
				groups[i][1] = new byte[4];
				groups[i][1][0] = (byte) getInt(header, 0);
				groups[i][1][1] = (byte) getInt(header, 4);
				groups[i][1][2] = 0;
				int v = getInt(header, 8);
				// One extra byte is allocated and left zero after the data.
				groups[i][0] = new byte[v + 1];
				readFully(in, groups[i][0], 0, v, 0);
			}

			in.close();

			// The group count is kept in slot 3 of group 0's header bytes.
			groups[0][1][3] = count[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();

		return groups;
	}

	/**
	 * Places each loaded entry of the given type at b[id + destOffset], skipping positions outside
	 * b; id 7 with destOffset -5 lands in b[2].
	 */
	public final void copyInto(int type, int destOffset, Object[] b) {
		int i, j;

		for (j = 0, i = 0; j < index.length; j += 6, i++) {
			if (entries[i] == null || index[j + 3] != type) continue;
			int val = getShort(index, j + 4);
			if ((val += destOffset) < 0 || val >= b.length) continue;
			b[val] = entries[i];
		}
	}

	public final byte[] getBytes(int id) {
		return (byte[]) getObject(id);
	}


	/**
	 * Deletes every record store of the suite, splitting progress evenly over the stores still
	 * left: 30 over three stores gives 10 each. Any exception ends the deletions quietly.
	 */
	private static void clearStores(int totalProgress) {
	
			try {
				String[] names;
				if ((names = RecordStore.listRecordStores()) != null) {
					for (int i = 0; i < names.length; i++) {
						RecordStore.deleteRecordStore(names[i]);
						totalProgress -= Screen.advanceProgress(totalProgress / (names.length - i));
					}
				}
			}			catch(Exception ignore ){			}

			// Dropping the cached records makes the next access reload them from storage.
			records = null;

			Screen.advanceProgress(totalProgress);

	}

	public static void checkVersion(int totalProgress) {
		boolean sameVersion = false;

		String version;

		// Without an application version the check is skipped and no progress is advanced.
		if ((version = Screen.midlet.getAppProperty("MIDlet-Version")) == null
				|| version.length() == 0)
			return;

			try {
				RecordStore rs; 
				RecordEnumeration re;
				byte[] b;
					// A missing "v" store throws and leaves sameVersion false, which counts as a
					// new version.
					rs = RecordStore.openRecordStore("v", false);
					re = rs.enumerateRecords(null, null, false);
					if (re.hasNextElement()) {
						b = re.nextRecord();
						rs.closeRecordStore();
							sameVersion = (version.compareTo(new String(b)) == 0);
					}
			}
			catch (Exception ignore) {
			}



		// A third of the progress is spent on the version check.
		totalProgress -= Screen.advanceProgress(totalProgress / 3);

		//--Clobber RMS if this is a different version
		if (!sameVersion) {

			// Half of what remains goes to clearing the stores, the rest is flushed after the
			// version is written.
			int prog = totalProgress >> 1;
			totalProgress -= prog;
			clearStores(prog);


			try {
				RecordStore rs;
				RecordEnumeration re;
				byte[] b;
					rs = RecordStore.openRecordStore("v", true);
					re = rs.enumerateRecords(null, null, false);
					b = version.getBytes();
					// Overwrites the first record when one exists, so the store keeps a single
					// version record.
					if (re.hasNextElement())
						rs.setRecord(re.nextRecordId(), b, 0, b.length);
					else
						rs.addRecord(b, 0, b.length);
					rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Screen.advanceProgress(totalProgress);
			return;
		}
		// Only a matching version keeps the saved preferences.
		loadStates(totalProgress);

	}

	public static void initialize(int totalProgress) {

		//--Set the preference tables to their default values so anything that happens
		// before those values are read does not use uninitialized (read, 0) values
		resetAll(0, false);

		// Clearing and the version check each get half; an odd total leaves one unit unused.
		int prog = totalProgress / 2;
		clearStores(prog);

		checkVersion(prog);

		// Preference 3 is the language; the current locale is recorded and saved, and is notified
		// only if it differs from the stored value.
		setValue(3, LocalizedText.currentLocale, 0, false, false);
		saveStates();

		WhackAMoleGame.loadScores(false);

	}

	public static boolean isValidValue(int[] spec, int value) {
		if (spec == null) return false;

		if (spec[0] == -100) {
			if (value < 0 || value >= spec[1]) return false;
		} else if (spec[0] == -101) {
			// Locale indexes are only range-checked once locales are known; with localeCount 0 any
			// value passes.
			if (LocalizedText.localeCount > 0 && (value < 0 || value >= LocalizedText.localeCount)) return false;
		} else
			if (spec[0] == -102) {
				// A key code is accepted only when its mask lacks bit 0x400.
				if ((Screen.keyCodeToMask(value) & 0x400) == 0)
					return true;
				else
					return false;
			} else if (value < 0 || value >= spec.length) return false;

		return true;
	}

	public static int stepValue(int[] spec, int current, boolean backward) {
		// Steps down when backward is true and wraps at both ends; for {-100, 4, 0, 90}, stepping up
		// from 3 gives 0. Key codes never step.
		byte newValue = (byte) (current + (backward ? -1 : 1));

		if (spec[0] == -100) {
			if (newValue < 0)
				newValue = (byte) (spec[1] - 1);
			else if (newValue >= (byte) spec[1])
				newValue = 0;
		} else if (spec[0] == -101) {
			if (newValue < 0)
				newValue = (byte) (LocalizedText.localeCount - 1);
			else if (newValue >= LocalizedText.localeCount)
				newValue = 0;
		} else
			if (spec[0] == -102)
				return current;
			else {
				// A list wraps over its indexes; for {10, 11}, stepping back from 0 gives 1.
				if (newValue < 0)
					newValue = (byte) (spec.length - 1);
				else if (newValue >= spec.length)
					newValue = 0;
			}

		return newValue;
	}

	public static boolean setValue(int which, int value, int availProgress, boolean notifyIfSame, boolean save) {
		// Numbers outside the table store nothing and go straight to notifyChange.
		if (which >= 0 && which < values.length) {

			// An unchanged value is notified again only when notifyIfSame is set; otherwise its
			// progress is just advanced.
			if (value != values[which]) {
				if (isValidValue(specs[which], value)) {
					int i = -1;

					//--Remove the new key binding (if any) from its old mapping
					if (specs[which] != null && specs[which][0] == -102) {
						for (i = 0; i < specs.length; i++) {
							if (i == which || specs[i] == null || specs[i][0] != -102 || values[i] != value) continue;
							values[i] = values[which];
							cache[i] = cache[which];
							break;
						}

						// The loop ran out without a match, so no other preference changed.
						if (i == specs.length)
							i = -1;
					}

					values[which] = value;
					// The cached view object is reused when there is one.
					cache[which] = buildView(specs[which], value, cache[which]);

					// Saving happens before notification, so listeners see the value already
					// stored.
					if (save) saveStates();


					notifyChange(which, value, availProgress);

					// The preference that gave up its key is notified too, with no progress.
					if (i >= 0)
						notifyChange(i, values[i], 0);

					return true;
				}
			} else if (notifyIfSame) {
				notifyChange(which, value, availProgress);
				return false;
			}

			// Invalid or unchanged values still advance their progress so callers' totals
			// complete.
			Screen.advanceProgress(availProgress);
			return false;
		} else
			notifyChange(which, value, availProgress);
		return true;
	}


	private static void notifyChange(int which, int value, int availProgress) {
		// Music is stopped once preference 0 becomes disabled.
		if (which == 0) {
			if (!isEnabled(which)) Sound.stopMusicWhenDone();
		} else if (which == 5) {
			Screen.updateLayout((byte) value);
		} else if (which == 3) {
			// The locale load uses up the progress, so notifyScene then gets 0; every view is
			// dropped since it was built in the old language.
			try {
				LocalizedText.loadLocale(value, availProgress);
				for (int i = 0; i < cache.length; i++) {
					cache[i] = null;
				}
				availProgress = 0;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// A failed locale load is rethrown unchecked with the same message.
				throw new RuntimeException(ioe.getMessage());
			}
		}


		Screen.notifyScene(which, value, availProgress);
	}


	public static LocalizedText getView(int which) {
		if (cache[which] == null)
			cache[which] = buildView(specs[which], values[which], cache[which]);
		return cache[which];
	}

	public static LocalizedText buildView(int[] spec, int value, LocalizedText text) {
		// No view is built until a locale is loaded, or for a null spec.
		if (spec == null || LocalizedText.currentLocale < 0)
			return null;
		if (text == null)
			text = new LocalizedText();
		else
			text.clearContent();

		// A range shows base+value*step; {-100, 4, 0, 90} with value 2 shows 180.
		if (spec[0] == -100)
			text.writeNumber(computeOffset(spec, value), 0, 0, false);
		else if (spec[0] == -101)
			text.copyEntry(0, 0, false);
		else if (spec[0] == -102)
			text.writeChar((char) value, 0, false);
		else
			text.copyEntry(spec[value], 0, false);

		text.setFont(0, 0);

		return text;
	}

	private static int computeOffset(int[] spec, int value) {
		if (spec[0] == -100)
			return spec[2] + value * spec[3];
		return 0;
	}

	private static void loadStates(int availProgress) {
		try {

			RecordStore rs;
			RecordEnumeration re;
			byte[] record;
				rs = RecordStore.openRecordStore("o", false);
				re = rs.enumerateRecords(null, null, false);
				if (re.hasNextElement()) {
					record = re.nextRecord();
					rs.closeRecordStore();
					// The record must hold exactly four bytes per preference.
					if ((record.length >> 2) == values.length) {
						boolean valid = true;
						for (int i = 0; i < values.length; i++) {
							int entry = getInt(record, (i << 2));
							// Preferences with a null spec accept any stored value.
							if (specs[i] != null && !isValidValue(specs[i], entry)) {
								valid = false;
								break;
							}
							// Values are written while checking, so an invalid later entry leaves
							// earlier ones set until the defaults are copied back below.
							values[i] = entry;
						}
						if (valid) {
							Screen.advanceProgress(availProgress);
							return;
						}
					}
				}
		} catch (Exception e) {
		}

		//--There was an exception or invalid data; reset everything
		System.arraycopy(ItemTable.defaults, 0, values, 0, values.length);

		Screen.advanceProgress(availProgress);
	}

	private static void saveStates() {

			try {
				RecordStore rs;
				RecordEnumeration re;
				// Same layout loadStates reads: four big-endian bytes per preference.
				byte[] b = new byte[values.length << 2];
				for (int i = 0; i < values.length; i++)
					putInt(values[i], b, (i << 2));
					rs = RecordStore.openRecordStore("o", true);
					re = rs.enumerateRecords(null, null, false);
					if (re.hasNextElement())
						rs.setRecord(re.nextRecordId(), b, 0, b.length);
					else
						rs.addRecord(b, 0, b.length);
					rs.closeRecordStore();
			} catch (Exception e) {e.printStackTrace();
			}

	}

	private static void resetAll(int availProgress, boolean clearRMS) {
		for (int i = 0; i < values.length; i++) {
			// Each step takes availProgress/(remaining+1); with 6 preferences and 70 units each
			// step gets 10 and 10 is flushed at the end.
			int j = availProgress / (values.length - i + 1);
			availProgress -= j;
			// save is false, so each change is notified but nothing is written.
			setValue(i, defaults[i], j, false, false);
		}
		if (clearRMS) {
			try {
					RecordStore.deleteRecordStore("o");
			} catch (RecordStoreNotFoundException rsnfe) {
			} catch (Exception e) {e.printStackTrace();
			}
		}
		Screen.advanceProgress(availProgress);
	}

	public static int getValueAt(int which) {
		return values[which];
	}

	public static boolean isEnabled(int which) {
		// A preference is enabled when its type is nonzero and its current list entry is not 11
		// (Off). Preference 0 at value 1 selects Off, so sound is disabled and the music stops.
		if (types[which] != 0 && specs[which][values[which]] != 11)
			return true;
		return false;
	}


	public static void setRecord(int which, byte[] data, int offset, int numBytes) {
		if (records == null) ensureRecords();


		// The existing buffer is reused when the length is unchanged.
		if (records[which] == null || records[which].length != numBytes)
			records[which] = new byte[numBytes];

		System.arraycopy(data, offset, records[which], 0, numBytes);

		// The copy is written to storage only on the next ensureRecords call.
		dirty = true;
	}

	public static byte[] getRecord(int which) {
		if (records == null) ensureRecords();
		// The stored array itself is returned, so changes made through it do not set dirty.
		return records[which];
	}



	/**
	 * Ensures that the <code>records</code> table is allocated and valid.
	 * If it is already allocated and has changed, it is written back to the record store.
	 **/
	public static void ensureRecords() {
		if (records == null) {
			dirty = false;
			// Stored layout: per slot a 4-byte length, then that many bytes; a zero length means
			// null, so an empty record comes back as null.
			records = new byte[7][];
			try {
					RecordStore rs;
					RecordEnumeration re;
					byte[] b = null;

					rs = RecordStore.openRecordStore("d", false);
					re = rs.enumerateRecords(null, null, false);
					if (re.hasNextElement()) {
						b = re.nextRecord();
						rs.closeRecordStore();
					}

					// No stored record, or any read or parse failure, leaves every slot null.
					if (b != null) {
						int i = 0, j = 0, k = 0;
						for (i = 0, j = 0; i < records.length; i++) {
							k = getInt(b, j);
							j += 4;
							if (k > 0) {
								records[i] = new byte[k];
								System.arraycopy(b, j, records[i], 0, k);
								j += k;
							} else {
								records[i] = null;
							}
						}

						return;
					}

			} catch (Exception e) {
			}

			for (int i = 0; i < records.length; i++)
				records[i] = null;

			return;
		} else if (dirty) {
			dirty = false;
			int i = 0;
			int j = 0;
			int k = 0;

			for (i = 0; i < records.length; i++) {
				// Size pass: one slot of 3 bytes with six null slots needs 7*4+3 = 31 bytes.
				j += 4;
				if (records[i] != null)
					j += records[i].length;
			}

			byte[] b = new byte[j];
			for (i = 0, j = 0; i < records.length; i++) {
				k = (records[i] != null) ? records[i].length : 0;
				putInt(k, b, j);
				j += 4;
				if (records[i] != null) {
					System.arraycopy(records[i], 0, b, j, records[i].length);
					j += records[i].length;
				}
			}

				j = b.length;
				try {
					RecordStore rs; 
					RecordEnumeration re;

						rs = RecordStore.openRecordStore("d", true);
						re = rs.enumerateRecords(null, null, false);
						// Overwrites the first record when one exists, otherwise adds it.
						if (re.hasNextElement())
							rs.setRecord(re.nextRecordId(), b, 0, j);
						else
							rs.addRecord(b, 0, j);
						rs.closeRecordStore();
				} catch (Exception e) {e.printStackTrace();
				}
		}
	}

	public static int getBestScore(int which) {
		// Without a first score entry, scores are loaded (passing true) and saved back before the
		// top score is read.
		if (WhackAMoleGame.scoreEntries[which][0] == null) {
			WhackAMoleGame.loadScores(true);
			WhackAMoleGame.saveScores();
		}
		return WhackAMoleGame.scoreTable[which][0];
	}
}
