package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-side builder for /cfg (ConfigLoader) and /res (Cache entry table, payloads inline or, for
 * types marked with inFile, in /data0).
 */
public final class ResourceBuilder {
    private final List<Integer> entryType = new ArrayList<>();
    private final List<Integer> entryId = new ArrayList<>();
    private final List<byte[]> payloads = new ArrayList<>();
    private final List<int[]> links = new ArrayList<>();
    /**
     * These arrays have 13 slots so that types 1..12 can be indexed directly.
     */
    private final int[] extraFlags = new int[13];
    private final boolean[] closed = new boolean[13];
    private final boolean[] inFile = new boolean[13];
    private final ByteArrayOutputStream data0 = new ByteArrayOutputStream();
    private int currentType = -1;
    /**
     * Entry ids start at 13 and keep rising across all types.
     */
    private int nextId = 13;

    /**
     * Adds an entry of Cache type (1..12) and returns its entry id (13 up). Add all entries of
     * one type together; a spare id is left after each type's range. links name other entry ids
     * (negative = weak), e.g. a type-4 image links its raw PNG entry.
     */
    public int add(int type, byte[] payload, int... linkIds) {
        // Switching type closes the previous type and skips one id; two type-2 entries get 13 and
        // 14, and the next type starts at 16.
        if (type != currentType) {
            // A closed type cannot be reopened, so each type's ids stay contiguous.
            if (type < 1 || type > 12 || closed[type]) {
                throw new IllegalArgumentException("type " + type + " out of range or already closed");
            }
            if (currentType > 0) {
                closed[currentType] = true;
                nextId++;
            }
            currentType = type;
        }
        entryType.add(type);
        entryId.add(nextId);
        payloads.add(payload);
        links.add(linkIds);
        return nextId++;
    }

    /** Extra type flags, e.g. 0x20 (raw chunk: object is a byte-store slot, used for PNG files). */
    public void typeFlags(int type, int flags) {
        extraFlags[type] = flags;
    }

    /** Stores the payloads of this type in /data0 instead of inline in /res (call before res()). */
    public void inFile(int type) {
        inFile[type] = true;
    }

    private int flagsOf(int type) {
        // Bit 0x01 marks inline payloads. 0x18 is set if any entry of the type has links, and then
        // every entry of that type gets a link list.
        int f = (inFile[type] ? 0 : 0x01) | extraFlags[type];
        for (int i = 0; i < entryType.size(); i++) {
            if (entryType.get(i) == type && links.get(i).length > 0) {
                f |= 0x18;
            }
        }
        return f;
    }

    /** Entry count N written to /res (last id + 2: the spare closing slot plus one). */
    public int entryCount() {
        // For ShippedGame the last id is 15, nextId is 16, and the count is 17.
        return nextId + 1;
    }

    /** Minimum cfg constant 0 (header size) for this table. */
    public int headerSize() {
        // For each payload this adds its bytes, one byte, and two bytes per link, on top of a
        // fixed 4 bytes per entry plus 60 and 64.
        int n = 4 * entryCount() + 60;
        for (int i = 0; i < payloads.size(); i++) {
            n += payloads.get(i).length + 1 + 2 * links.get(i).length;
        }
        return n + 64;
    }

    /** Minimum cfg constant 1 (read buffer size): the largest /res record or /data0. */
    public int chunkSize() {
        int max = 64;
        for (byte[] r : records()) {
            max = Math.max(max, r.length);
        }
        // /data0 is only filled while records() runs, so this also brings data0() up to date.
        return Math.max(max, data0.size());
    }

    private List<byte[]> records() {
        List<byte[]> recs = new ArrayList<>();
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(0);
        r.write(entryCount());
        r.write(entryCount() >> 8);
        // /data0 is rebuilt on each call, so calling res() or chunkSize() again does not append
        // payloads twice.
        data0.reset();
        int files = 0;
        for (boolean f : inFile) {
            // L is 1 if any type is stored in /data0, otherwise 0.
            files = f ? 1 : files;
        }
        r.write(files);                  // L data files, then L + 1 chunk offsets: 0 [, end of /data0]
        r.write(0);
        r.write(0);
        r.write(0);
        // Three placeholder bytes go here; at the end they are either cut off (L = 0) or replaced
        // by the u24 size of /data0 (L = 1).
        int lengthAt = r.size();
        r.write(0);
        r.write(0);
        r.write(0);
        recs.add(r.toByteArray());
        for (int t = 1; t <= 12; t++) {
            int first = -1;
            int count = 0;
            for (int i = 0; i < entryType.size(); i++) {
                if (entryType.get(i) == t) {
                    if (first < 0) {
                        first = entryId.get(i);
                    }
                    count++;
                }
            }
            if (count == 0) {
                continue;
            }
            int flags = flagsOf(t);
            r = new ByteArrayOutputStream();
            r.write(t);
            r.write(flags);
            if (inFile[t]) {
                // This is the u24 little-endian offset of this type's first payload in /data0,
                // taken before that payload is appended.
                r.write(data0.size());
                r.write(data0.size() >> 8);
                r.write(data0.size() >> 16);
            }
            // The first id and the count are u16 little-endian.
            r.write(first);
            r.write(first >> 8);
            r.write(count);
            r.write(count >> 8);
            for (int i = 0; i < entryType.size(); i++) {
                if (entryType.get(i) != t) {
                    continue;
                }
                if ((flags & 0x08) != 0) {
                    r.write(links.get(i).length);
                    for (int l : links.get(i)) {
                        // Links are written as u16 little-endian, so a negative (weak) id is
                        // stored as its 16-bit two's complement.
                        r.write(l);
                        r.write(l >> 8);
                    }
                }
                byte[] p = payloads.get(i);
                // The payload length always goes into /res, even when the bytes themselves go to
                // /data0.
                r.write(p.length);
                r.write(p.length >> 8);
                (inFile[t] ? data0 : r).writeBytes(p);
            }
            recs.add(r.toByteArray());
        }
        // copyOf either drops the placeholder bytes or keeps them and overwrites them with the
        // /data0 size in little-endian order.
        byte[] head = java.util.Arrays.copyOf(recs.get(0), lengthAt + 3 * files);
        for (int i = lengthAt; i < head.length; i++) {
            head[i] = (byte) (data0.size() >> (8 * (i - lengthAt)));
        }
        recs.set(0, head);
        return recs;
    }

    /** The /data0 file: payloads of the types marked inFile, in /res order (valid after res()). */
    public byte[] data0() {
        return data0.toByteArray();
    }

    /** The /res file: records {u8 recType, u24 LE length, bytes}. */
    public byte[] res() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<byte[]> recs = records();
        for (int i = 0; i < recs.size(); i++) {
            byte[] r = recs.get(i);
            // Record type 1 is the header record and type 2 is every per-type record.
            out.write(i == 0 ? 1 : 2);
            out.write(r.length);
            out.write(r.length >> 8);
            out.write(r.length >> 16);
            out.writeBytes(r);
        }
        return out.toByteArray();
    }

    /** /cfg with int constants 0 headerSize, 1 chunkSize, 2 blockCount, 5 scaleFactor and short 3 logoY. */
    public static byte[] cfg(int headerSize, int chunkSize, int blockCount, int logoY, int scaleFactor) {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        // Five constants follow; each is an index, a kind (2 for int, 1 for short) and a
        // little-endian value.
        d.write(5);
        cfgInt(d, 0, headerSize);
        cfgInt(d, 1, chunkSize);
        cfgInt(d, 2, blockCount);
        d.write(3);
        d.write(1);
        d.write(logoY);
        d.write(logoY >> 8);
        cfgInt(d, 5, scaleFactor);
        byte[] data = d.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file starts with a u16 little-endian length of the constant data.
        out.write(data.length);
        out.write(data.length >> 8);
        out.writeBytes(data);
        return out.toByteArray();
    }

    private static void cfgInt(ByteArrayOutputStream d, int index, int v) {
        d.write(index);
        d.write(2);
        d.write(v);
        d.write(v >> 8);
        d.write(v >> 16);
        d.write(v >> 24);
    }

    /** Type-2 payload: mode 0 + ISO-8859-1 bytes (decoded with the platform charset). */
    public static byte[] text(String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        // The new array is zero-filled, so byte 0 is mode 0.
        byte[] p = new byte[b.length + 1];
        System.arraycopy(b, 0, p, 1, b.length);
        return p;
    }

    /**
     * Type-8 payload (Track, fmt 5: u8 counts, no origins): the kinds of the keys (1 rect, 2 image, 3 text, 4 group),
     * segments as {startFrame, endFrame, mode (1 hold, 2 loop)} triples, and frames in hex (spaces ignored):
     * u16 start, u8 n, n x (u8 key, u16 mask), then the payloads (a 12-bit pair is 6 hex digits "xxxyyy").
     */
    public static byte[] track(int[] kinds, int[] segments, String... frames) {
        // Key kinds are packed two per byte as hex digits, so each kind must be below 16, and an
        // odd count is padded with 0.
        StringBuilder h = new StringBuilder(String.format("050000%02x", kinds.length));
        for (int i = 0; i < kinds.length; i += 2) {
            h.append(String.format("%x%x", kinds[i], i + 1 < kinds.length ? kinds[i + 1] : 0));
        }
        h.append(String.format("%02x", segments.length / 3));
        for (int i = 0; i < segments.length; i += 3) {
            h.append(String.format("%04x%04x%02x", segments[i], segments[i + 1], segments[i + 2]));
        }
        // The "0000" is appended after the frames, and spaces are removed only once the whole hex
        // string is built.
        String s = h.append(String.format("%02x", frames.length)).append(String.join("", frames)).append("0000").toString().replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Type-11 payload (Scene): layer, sortKey, extent 0, s16 heights, s16 tables (equal lengths), raw entry data. */
    public static byte[] scene(int[] heights, int[][] tables, byte[] entries) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // These five zero bytes hold the layer, the sort key and the extent 0.
        b.writeBytes(new byte[5]);
        b.write(heights.length);
        // Unlike /res, scene values and lengths are big-endian.
        for (int h : heights) {
            b.write(h >> 8);
            b.write(h);
        }
        b.write(tables.length);
        for (int[] t : tables) {
            b.write(t.length >> 8);
            b.write(t.length);
            for (int v : t) {
                b.write(v >> 8);
                b.write(v);
            }
        }
        b.writeBytes(entries);
        return b.toByteArray();
    }

    /** Type-4 payload that swaps the PNG's palette: 1, then new PLTE data (rgb..., as many as the PNG has) and CRC. */
    public static byte[] palette(byte[] png, int... rgb) {
        int at = 8;
        // The walk starts after the 8-byte PNG signature and steps 12 + length bytes per chunk
        // (length, type, data, CRC). It stops at the first chunk whose type starts with "PL".
        while (png[at + 4] != 'P' || png[at + 5] != 'L') {
            at += 12 + java.nio.ByteBuffer.wrap(png, at, 4).getInt();
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("PLTE".getBytes(StandardCharsets.ISO_8859_1));
        // The number of colours is the PLTE length divided by 3, so rgb must have at least that
        // many values.
        for (int i = 0; i < java.nio.ByteBuffer.wrap(png, at, 4).getInt() / 3; i++) {
            b.write(rgb[i] >> 16);
            b.write(rgb[i] >> 8);
            b.write(rgb[i]);
        }
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // The CRC covers "PLTE" plus the new data, as PNG chunk CRCs do.
        crc.update(b.toByteArray());
        b.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        byte[] p = b.toByteArray();
        // The 'E' of "PLTE" becomes the leading 1, so the payload is 1, the palette data and a CRC
        // computed over the full chunk type.
        p[3] = 1;
        return java.util.Arrays.copyOfRange(p, 3, p.length);
    }

    /** Type-6 payload for a system font: 0, lcdui face, style, size, then colour R, G, B. */
    public static byte[] systemFont(int face, int style, int size, int rgb) {
        return new byte[] {0, (byte) face, (byte) style, (byte) size, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }
}
