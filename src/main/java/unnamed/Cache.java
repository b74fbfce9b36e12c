package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * Entry cache: loads the entry table from "/res" and materializes entry
 * payloads on demand from the "/data" chunk files.
 */
public final class Cache {
   static Object[] objects;

   /** Prefix of the per-chunk data streams, e.g. "/data" -> "/data0", "/data1"... */
   private static String dataPrefix = "/data";
   /** Resource holding the entry table. */
   private static String resourcePath = "/res";
   /** Sizes of the header, the read buffer and the chunk slot tables (resized by resizeBuffer). */
   private static int headerSize, chunkSize, blockCount = 0x40;
   /** Number of frames that type-2 entries are split into. */
   private static int scaleFactor = 1;
   /** Set during load: number of type-2 entries per frame. */
   private static int frameUnit;
   /** Set by setFrameIndex(): shift applied to type-2 entry indices. */
   private static int frameOffset;
   /** Total number of entries (size of the tables). */
   private static int entryCount;

   // entry table: per entry a type byte and a 24-bit LE offset of its record;
   // after that the per-type records (flags, first entry, entry count), the
   // entry records and inline payloads
   private static byte[] header;
   // read buffer for records and chunk data
   private static byte[] buffer;

   // list of released entries waiting to be freed: freeHead ... lastFree
   private static int freeHead, lastFree;

   // head of the list of entries queued for materialization
   private static int dirtyHead;
   // last entry of that list
   private static int rootEntry;

   private static short[] refCounts;   // reference count; negative (link to previous) while released
   private static short[] nextLink;    // next entry in the queued / released list
   private static short[] prevLink;    // insertion point / owner link

   // type record flags:
   //   0x01 payload stored inline in header
   //   0x04 all entries of the type have the same payload size
   //   0x08 entries have links to other entries
   //   0x10 variable number of links
   //   0x20 payload kept as a raw chunk
   //   0x40 chunk slot must be freed when the entry is dropped

   private static int maxLevel;          // index of the last chunk offset
   /** chunkOffsets[i] = file offset of chunk i; chunk i ends where chunk i+1 starts. */
   private static int[] chunkOffsets;
   /** Byte arrays kept for raw-chunk entries. */
   private static byte[][] chunkData;
   /** Start offset of each raw chunk inside its byte array. */
   private static int[] chunkStarts;
   private static int[] freeList;         // next free chunk slot for each slot
   private static int freeCount;          // first free chunk slot

   // streaming state used while reading payloads from the data chunks
   private static InputStream dataStream;
   private static int currentChunk;          // which dataN we have open
   private static int streamPos;             // file offset the stream is at


   /** Store a "short" (0..65535) as two LE bytes at offset. */
   private static void writeShort(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte) value;
      offset++;
      buffer[offset] = (byte) (value >> 0x08);
   }

   /** Store a 'medium' (0..16 million) as three LE bytes at offset. */
   private static void writeMedium(byte[] buffer, int offset, int value) {
      // Only the low 24 bits are kept. For example, 0x012345 is stored as 45 23 01.
      buffer[offset] = (byte) value;
      offset++;
      buffer[offset] = (byte) (value >> 0x08);
      offset++;
      buffer[offset] = (byte) (value >> 0x10);
   }

   /**
    * Reads the entry table from the resource and sets up the buffers.
    */
   public static void load() {
      Integer integer0;

      // A null constant keeps the field's default value. The sizes must be known before the
      // buffers are allocated below.
      if ((integer0 = (Integer) ConfigLoader.constants[0]) != null) {
         headerSize = integer0;
      }
      if ((integer0 = (Integer) ConfigLoader.constants[1]) != null) {
         chunkSize = integer0;
      }
      if ((integer0 = (Integer) ConfigLoader.constants[2]) != null) {
         blockCount = integer0;
      }
      if ((integer0 = (Integer) ConfigLoader.constants[5]) != null) {
         scaleFactor = integer0;
      }
      lastFree = 0;
      freeHead = 0;
      InputStream stream;
      // Without the resource, load returns and leaves every table unallocated.
      if ((stream = "".getClass().getResourceAsStream(resourcePath)) == null) {
         return;
      }
      resizeBuffer(0, headerSize, false);
      resizeBuffer(1, chunkSize, false);
      resizeBuffer(2, blockCount, false);
      freeCount = 0;
      // Each free slot points to the next. The last one points to blockCount, past the array,
      // which is why storeChunk grows the arrays before handing out that slot.
      for (int i = 0; i < blockCount; i++) {
         freeList[i] = (i + 1);
      }
      int offset = 0;
      try {
         int b;
         while (true) {
            if ((b = stream.read()) == -1) {
               stream.close();
               break;
            }

            // Keeps the screen updating during a long table load.
            GameCanvas.repaintThrottled();

            // The 24-bit little-endian record length must not exceed the read buffer's size.
            int length = ((stream.read() & 0xff) | ((stream.read() & 0xff) << 8) | ((stream.read() & 0xff) << 16));
            int totalRead = 0;
            // read the rest of the record's bytes (a few at a time since
            // the resource loader may not return them all in one go)
            while ((totalRead += stream.read(buffer, totalRead, length - totalRead)) < length) {
            }

            int i = 0;
            switch (b) {
            case 0x01:
               // buffer[0] is skipped because i is pre-incremented. The entry count is bytes 1 and
               // 2, the chunk-offset count byte 3, and the 24-bit offsets start at byte 4.
               objects = new Object[entryCount = (buffer[(i += 1)] & 0xff) | buffer[(i += 1)] << 8];
               refCounts = new short[entryCount];
               nextLink = new short[entryCount];
               prevLink = new short[entryCount];
               int j = 4;
               // Type records start right after the 4-byte-per-entry table, 5 bytes each (flags,
               // first entry, entry count). For example, 1000 entries put the records at 4000,
               // 4005, ... 4055, and link lists and inline payloads are appended from 4060.
               offset = (entryCount << 2);
               // entries 1..12 point at the type records that follow the entry table
               for (int k = 0; k < 12; k++) {
                  // Entries 1 to 12 get type -1 and act as both group entries and type records: a
                  // type-t entry finds its flags, first entry and count through readOffset(t).
                  // Entry 0 keeps type 0, so acquire and release ignore it, and its nextLink slot
                  // can serve as the queue head.
                  header[j] = -1;
                  writeMedium(header, ++j, offset);
                  j += 3;
                  offset += 5;
               }
               chunkOffsets = new int[(maxLevel = buffer[(i += 1)]) + 1];
               for (int k = 0; k <= maxLevel; k++) {
                  chunkOffsets[k] = (buffer[(i += 1)] & 0xff) | ((buffer[(i += 1)] & 0xff) << 8) | ((buffer[(i += 1)] & 0xff) << 16);
               }
               continue;
            case 0x02:
               int k = 0;
               final byte type;
               // the type's record holds its flags, first entry and entry count
               int index = readOffset((type = buffer[k]));
               k++;
               final byte flags = header[index] = buffer[k];
               int payloadSize = 0;
               // With 0x04 the single shared size is read once here. Otherwise each entry carries
               // its own size, read further down.
               if ((flags & 0x04) != 0) {
                  payloadSize = ((buffer[(k += 1)] & 0xff) | ((buffer[(k += 1)] & 0xff) << 8));
               }
               int fileOffset = 0;
               // Running data-file offset of the type's payloads. Each entry's size is added at
               // the end of its iteration, so consecutive entries are contiguous in the data
               // files.
               if ((flags & 0x01) == 0) {
                  fileOffset = (buffer[(k += 1)] & 0xff) | ((buffer[(k += 1)] & 0xff) << 8) | ((buffer[(k += 1)] & 0xff) << 16);
               }

               int entitiesStart = (buffer[(k += 1)] & 0xff) | ((buffer[(k += 1)] & 0xff) << 8);
               writeShort(header, index + 1, entitiesStart);
               int entitiesLen = (buffer[(k += 1)] & 0xff) | ((buffer[(k += 1)] & 0xff) << 8);
               writeShort(header, index + 3, entitiesLen);
               // Type-2 entries are split into scaleFactor equal frames. For example, 300 entries
               // with scaleFactor 3 give frameUnit 100, so setFrameIndex(2) shifts indices by 200.
               if (type == 0x02 && scaleFactor > 1) {
                  frameUnit = (entitiesLen / scaleFactor);
                  frameOffset = 0;
               }
               entitiesLen += entitiesStart;
               index = (entitiesStart << 2);
               for (; entitiesStart < entitiesLen; entitiesStart++) {
                  header[index] = type;
                  // Types with neither inline data nor links keep the data-file offset directly in
                  // the slot. All other types point into header[], where links, then the inline
                  // payload or the file offset, follow.
                  if ((flags & 0x01) == 0 && (flags & 0x08) == 0) {
                     writeMedium(header, ++index, fileOffset);
                  } else {
                     writeMedium(header, ++index, offset);
                  }
                  index += 3;
                  if ((flags & 0x08) != 0) {
                     int linkCount = 1;
                     if ((flags & 0x10) != 0) {
                        linkCount = buffer[(k += 1)] & 0xff;
                        header[offset++] = (byte) linkCount;
                     }
                     for (int link = 0; link < linkCount; link++) {
                        header[offset++] = buffer[(k += 1)];
                        header[offset++] = buffer[(k += 1)];
                     }
                  }
                  if ((flags & 0x04) == 0) {
                     payloadSize = ((buffer[(k += 1)] & 0xff) | ((buffer[(k += 1)] & 0xff) << 8));
                  }
                  if ((flags & 0x01) != 0) {
                     System.arraycopy(buffer, k + 1, header, offset, payloadSize);
                     offset += payloadSize;
                     k += payloadSize;
                  } else {
                     // The slot of a linked entry points at its link list, so its file offset is
                     // stored after the links.
                     if ((flags & 0x08) != 0) {
                        writeMedium(header, offset, fileOffset);
                        offset += 3;
                     }
                     fileOffset += payloadSize;
                  }
               }
               // closing entry, so the last payload's size can be computed
               header[index] = type;
               if ((flags & 0x01) == 0 && (flags & 0x08) == 0) {
                  writeMedium(header, ++index, fileOffset);
                  continue;
               }
               writeMedium(header, ++index, offset);
               if ((flags & 0x08) != 0) {
                  // The sentinel needs room for a link list so getPayloadOffset can skip it. The
                  // reserved count byte stays zero in the fresh array, so only that byte is
                  // skipped; after it comes the end file offset for chunk types.
                  offset += ((flags & 0x10) != 0 ? 1 : 2);
                  if ((flags & 0x01) == 0) {
                     writeMedium(header, offset, fileOffset);
                     offset += 3;
                  }
               }
               continue;
            default:
               // The record's bytes were already consumed, so unknown record types are skipped.
               continue;
            }
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   /** Read a 24-bit offset from header[(ei << 2) + 1 .. +3]. */
   private static int readOffset(int ei) {
      // Entry 5's slot starts at 20, so its offset is read from bytes 21..23.
      int i = (ei << 2);
      return ((header[++i] & 0xff) | ((header[++i] & 0xff) << 8) | ((header[++i] & 0xff) << 16));
   }

   /** Read the flags from the entry's type record. */
   private static byte getFlags(int ei) {
      return header[readOffset(header[ei << 2])];
   }

   /**
    * Offset of an entry's payload: inside header[] for inline entries,
    * otherwise the file offset inside the data chunks.
    */
   private static int getPayloadOffset(int ei) {
      byte flags = getFlags(ei);
      int i = readOffset(ei);
      if ((flags & 0x08) == 0) {
         return i;
      }
      // skip the link list
      int j = i + ((flags & 0x10) != 0 ? ((header[i] & 0xff) << 1) + 1 : 2);
      if ((flags & 0x01) != 0) {
         return j;
      }
      return (header[j] & 0xff) | ((header[++j] & 0xff) << 8) | ((header[++j] & 0xff) << 16);
   }

   /**
    * Payload size of an entry: the distance to the following entry's payload.
    */
   private static int getPayloadSize(int ei) {
      if ((getFlags(ei) & 0x01) != 0) {
         // Inline payloads run up to the next entry's record start in header[], because records
         // are written back to back.
         return readOffset(ei + 1) - getPayloadOffset(ei);
      }
      return getPayloadOffset(ei + 1) - getPayloadOffset(ei);
   }

   /**
    * Return the entry linked at position index of entry ei, or 0 if there is
    * none. Negative (weak) links are returned as their absolute value.
    */
   private static int getLinkedIndex(int ei, int index) {
      byte flags;
      if (((flags = getFlags(ei)) & 0x08) == 0) {
         return 0;
      }
      int i = readOffset(ei);
      if ((flags & 0x10) != 0) {
         if (index >= ((header[i] & 0xff))) {
            return 0;
         }
         i += ((index << 1) + 1);
      }
      // The high byte sign-extends, so weak links arrive negative.
      int ei2 = (((header[i] & 0xff)) | (header[++i] << 8));
      if (ei2 < 0) {
         return -ei2;
      }
      return ei2;
   }

   /** Read exactly len bytes into buf from the open data stream. */
   private static void readFully(byte[] buf, int off, int len) throws IOException {
      int total = 0;
      int end = len;
      while ((total += dataStream.read(buf, total, end - total)) < end) {
      }
      // streamPos tracks the file offset so a later run can decide whether the open stream is
      // still usable.
      streamPos += len;
   }

   /**
    * First entry of a group entry (type -1).
    */
   public static int getCount(int ei) {
      int i = readOffset(ei) + 1;
      return ((header[i] & 0xff)) | ((header[++i] & 0xff) << 8);
   }

   /** Number of entries in a group entry (type -1). */
   private static int getLength(int ei) {
      int i = readOffset(ei) + 3;
      return ((header[i] & 0xff)) | (header[i + 1] << 8);
   }

   /**
    * Marks entry ei and the entries it links to as needed, counting a
    * reference when isSub is set, and queues entries that are not loaded
    * yet for materialization.
    *
    * @param ei entry index
    * @param index entry that links to ei, 0 for none
    * @param isSub whether to count a reference
    */
   private static void acquire(int ei, int index, boolean isSub) {
      if (ei < 0) {
         return;
      }
      byte type;
      if ((type = header[(ei << 2)]) == 0) {
         return;
      }
      if (type == 0x02 && frameOffset > 0) {
         ei += frameOffset;
      }

      int texture;
      int linked;
      int stack_offset;

      // entry is in the released list: unhook it
      if (refCounts[ei] < 0) {
         if (ei == freeHead) {
            if (ei == lastFree) {
               lastFree = 0;
               freeHead = 0;
            } else {
               freeHead = nextLink[ei];
            }
         } else if (ei == lastFree) {
            // The previous entry becomes the tail and gets the entryCount terminator.
            lastFree = -refCounts[ei];
            nextLink[lastFree] = (short) entryCount;
         } else {
            nextLink[-refCounts[ei]] = nextLink[ei];
            // The following entry inherits this entry's back-link.
            refCounts[nextLink[ei]] = refCounts[ei];
         }
         nextLink[ei] = 0;
         refCounts[ei] = 0;
      }

      byte flags = type == -1 ? 0 : getFlags(ei);
      // An entry is already queued when its nextLink is non-zero, or when it is the queue's tail
      // (rootEntry), whose nextLink is 0.
      if (nextLink[ei] == 0 && ei != rootEntry) {
         if ((flags & 0x08) != 0) {
            // Marks the entry as in progress so that a link chain leading back to ei does not walk
            // its links again. For queued types this is overwritten by the real queue link below.
            nextLink[ei] = (short) entryCount;
            stack_offset = readOffset(ei);
            int i = 1;
            if ((flags & 0x10) != 0) {
               i = (header[stack_offset++] & 0xff);
            }
            texture = stack_offset + (i << 1);
            for (; stack_offset < texture; stack_offset++) {
               boolean linksTo;
               // The high byte is not masked, so a negative value is a weak link. Weak links are
               // followed only while ei has no object, and they never count a reference.
               if (!(linksTo = (linked = ((header[stack_offset] & 0xff) | (header[++stack_offset] << 8))) > 0)) {
                  linked = -linked;
               }
               if (type == -1 || type == 0x01) {
                  acquire(linked, index, isSub && linksTo);
               } else if (linksTo) {
                  acquire(linked, ei, isSub);
               } else if (objects[ei] == null) {
                  acquire(linked, ei, false);
               }
            }
         }
         if (type == -1) {
            int j = getCount(ei);
            stack_offset = (j + getLength(ei));
            for (; j < stack_offset; j++) {
               acquire(j, index, isSub);
            }
         } else if (type == 0x01) {
            stack_offset = getPayloadOffset(ei);
            linked = readOffset(ei + 1);
            for (; stack_offset < linked; stack_offset++) {
               acquire(((header[stack_offset] & 0xff) | ((header[++stack_offset] & 0xff) << 8)), index, isSub);
            }
         } else {
            if (isSub) {
               refCounts[ei]++;
            }
            if (objects[ei] != null) {
               return;
            }
            // insert into the queue, keeping chunk payloads in ascending order
            stack_offset = prevLink[ei];
            if ((flags & 0x01) == 0) {
               for (; nextLink[stack_offset] != 0; stack_offset = nextLink[stack_offset]) {
                  if ((getFlags(nextLink[stack_offset]) & 0x01) == 0) {
                     if (ei <= nextLink[stack_offset]) {
                        break;
                     }
                     prevLink[ei] = nextLink[stack_offset];
                  }
               }
            } else {
               for (; nextLink[stack_offset] != 0 && ei > nextLink[stack_offset] && (getFlags(nextLink[stack_offset]) & 0x01) != 0; stack_offset = nextLink[stack_offset]) {
               }
            }
            nextLink[ei] = nextLink[stack_offset];
            if (nextLink[ei] == 0) {
               // The new tail has nextLink 0, so rootEntry records it; that is what lets the check
               // above still see it as queued.
               rootEntry = ei;
            }
            // stack_offset 0 means insert at the front. dirtyHead is 0 throughout acquire, so
            // nextLink[0] holds the queue head that sweep takes over.
            if (stack_offset == 0) {
               nextLink[dirtyHead] = (short) ei;
            } else {
               nextLink[stack_offset] = (short) ei;
            }
            if ((flags & 0x01) == 0 && ei > prevLink[ei]) {
               prevLink[ei] = (short) ei;
            }
         }
      } else if (isSub) {
         // already queued or loaded: only count the reference
         if (type == -1) {
            int j = getCount(ei);
            stack_offset = (j + getLength(ei));
            for (; j < stack_offset; j++) {
               acquire(j, index, isSub);
            }
         } else if (type == 0x01) {
            stack_offset = getPayloadOffset(ei);
            linked = readOffset(ei + 1);
            for (; stack_offset < linked; stack_offset++) {
               acquire(((header[stack_offset] & 0xff) | ((header[++stack_offset] & 0xff) << 8)), index, isSub);
            }
         } else {
            refCounts[ei]++;
            if ((flags & 0x08) != 0) {
               stack_offset = readOffset(ei);
               int i = 1;
               if ((flags & 0x10) != 0) {
                  i = (header[stack_offset++] & 0xff);
               }
               texture = stack_offset + (i << 1);
               for (; stack_offset < texture; stack_offset++) {
                  if ((linked = (((header[stack_offset] & 0xff) | (header[++stack_offset] << 8)))) > 0) {
                     acquire(linked, ei, isSub);
                  }
               }
            }
         }
      }
      // Passes the later insertion point up to the owner while neither has an object yet.
      if (objects[ei] == null && objects[index] == null && index != 0 && prevLink[ei] > prevLink[index]) {
         prevLink[index] = prevLink[ei];
      }
   }

   /**
    * Sets prevLink of each unreferenced entry reachable from ei to its
    * owning entry (or to itself) and clears it for referenced ones.
    *
    * @param ei entry to traverse
    * @param index owning entry, 0 for none
    */
   private static void markUnused(int ei, int index) {
      byte type;
      if ((type = header[ei << 2]) == 0) {
         return;
      }
      byte flags;
      if (((flags = getFlags(ei)) & 0x08) != 0) {
         int i = readOffset(ei);
         int count = 1;
         if ((flags & 0x10) != 0) {
            count = (header[i++] & 0xff);
         }
         int end = i + (count << 1);
         for (; i < end; i++) {
            int linked;
            if ((linked = (((header[i] & 0xff) | (header[++i] << 8)))) < 0) {
               linked = -linked;
            }
            if (type != -1 && type != 0x01) {
               if (objects[ei] == null && index == 0) {
                  markUnused(linked, ei);
               }
            } else {
               markUnused(linked, index);
            }
         }
      }

      if (type == -1) {
         int j = getCount(ei),
             k = j + getLength(ei);
         for (; j < k; j++) {
            markUnused(j, index);
         }
         return;
      }
      if (type == 0x01) {
         int i = getPayloadOffset(ei);
         int j = readOffset(ei + 1);
         for (; i < j; i++) {
            markUnused(((header[i] & 0xff) | ((header[++i] & 0xff) << 8)), index);
         }
         return;
      }
      if (refCounts[ei] == 0) {
         if (index == 0) {
            prevLink[ei] = (short) ei;
         } else {
            prevLink[ei] = (short) index;
         }
         return;
      }
      prevLink[ei] = 0;
   }

   /**
    * Selects which frame of type-2 entries getObject, acquire and release use.
    */
   public static void setFrameIndex(int frame) {
      // frameUnit stays 0 unless scaleFactor > 1, so then every frame gives offset 0.
      frameOffset = (frame * frameUnit);
   }
   // Get object value of reference number ei
   public static Object getObject(int ei) {
      if (ei < 0) {
         return null;
      }
      // type-2 entries are shifted to the current frame
      if (header[ei << 2] == 2 && frameOffset > 0) {
         ei += frameOffset;
      }

      return objects[ei];
   }

   /**
    * Acquires one entry and loads everything queued.
    *
    * @param ei entry index
    */
   public static void acquireEntry(int ei) {
      rootEntry = 0;
      dirtyHead = 0;
      acquire(ei, 0, true);
      sweep();
   }

   /**
    * Acquires all given entries and loads everything queued.
    *
    * @param index entry indices
    */
   public static void acquireAll(int[] index) {
      rootEntry = 0;
      dirtyHead = 0;
      for (int i = 0; i < index.length; i++) {
         acquire(index[i], 0, true);
      }
      sweep();
   }

   /**
    * Frees the released entries, then reads the payloads of the queued
    * entries from the data chunks in runs that fit the read buffer and
    * builds their objects.
    */
   private static void sweep() {
      // Interpreter.pc is restored at the end even when loading throws, because the catch below
      // swallows the exception.
      int savedPc = Interpreter.pc;
      try {
         // Takes the queue from slot 0 and clears it, so the next acquire builds a new queue.
         dirtyHead = nextLink[0];
         nextLink[0] = 0;

         // drop the objects of all released entries
         int ei = (freeHead != 0) ? freeHead : entryCount;
         while (ei != entryCount) {
            int next = nextLink[ei];
            if ((getFlags(ei) & 0x40) != 0) {
               freeChunk(ei);
            }
            objects[ei] = null;
            nextLink[ei] = 0;
            refCounts[ei] = 0;
            ei = next;
         }

         Engine.gcIfIdle();

         for (int i = dirtyHead; i != 0; i = nextLink[i]) {
            markUnused(i, 0);
         }

         // link each unreferenced entry (as a negative index) behind its owner
         for (int i = dirtyHead; i != 0;) {
            if (i > 0) {
               if (refCounts[i] == 0) {
                  int prev = prevLink[i];
                  int after;
                  for (after = nextLink[prev]; after < 0; after = prevLink[-prev]) {
                     prev = after;
                  }
                  if (prev < 0) {
                     prevLink[-prev] = (short) -i;
                  } else {
                     nextLink[prev] = (short) -i;
                  }
                  prevLink[i] = (short) after;
               }
               i = nextLink[i];
            } else {
               // A negative node continues the walk through the dropped entry's prevLink.
               i = prevLink[-i];
            }
         }

         // read the queued payloads in runs that fit the read buffer
         int cur = dirtyHead;
         boolean loaded = false;
         boolean overflow = false;
         int batchAddr = -1;
         int payloadEnd = -1;
         int payloadBase = -1;
         while (cur != 0) {
            if (cur > 0) {
               byte flags;
               if (((flags = getFlags(cur)) & 0x01) == 0 && getPayloadSize(cur) > 0) {
                  if (!loaded) {
                     payloadBase = getPayloadOffset(cur);
                     Engine.pauseGame();

                     // find the chunk containing payloadBase.
                     int i = 0;
                     // The chunk containing payloadBase is the one before the first chunk offset
                     // above it. chunkOffsets[maxLevel] is only an end bound, so a found chunk is
                     // always below it.
                     for (; i <= maxLevel; i++) {
                        if (payloadBase < chunkOffsets[i]) {
                           break;
                        }
                     }

                     if (i != 0 && i <= maxLevel) {
                        boolean reopen = true;
                        --i;
                        // bytes to skip up to payloadBase
                        int maxRead = payloadBase - chunkOffsets[i];
                        // keep the open stream if it is in this chunk and not past payloadBase
                        if (dataStream != null) {
                           // A stream can only move forward, so the open stream is kept only if it
                           // is in the same chunk and has not passed payloadBase.
                           if (currentChunk == i && streamPos <= payloadBase) {
                              reopen = false;
                              maxRead = payloadBase - streamPos;
                           }
                        } else {
                           reopen = false;
                        }

                        if (reopen) {
                           dataStream.close();
                           dataStream = null;
                        }

                        if (dataStream == null) {
                           currentChunk = i;
                           dataStream = "".getClass().getResourceAsStream(dataPrefix + currentChunk);
                           streamPos = chunkOffsets[currentChunk];
                        }

                        // skip forward to payloadBase
                        if (maxRead != 0) {
                           int totalReadOut = 0;
                           // Skipping reads into the buffer in pieces of at most chunkSize bytes.
                           while ((totalReadOut += dataStream.read(buffer, 0, ((maxRead - totalReadOut) < chunkSize) ? (maxRead - totalReadOut) : chunkSize)) < maxRead) {
                              ;
                           }
                           streamPos += maxRead;
                        }
                     }
                     // the run ends at the buffer size or at the end of the chunk
                     int remaining;
                     // A run ends at chunkSize bytes or at the chunk's end. For example, chunk
                     // 0..10000, payloadBase 9000 and chunkSize 4096 give payloadEnd 10000.
                     if ((remaining = chunkOffsets[currentChunk + 1] - streamPos) > chunkSize) {
                        int delta = chunkSize;
                        payloadEnd = (payloadBase + delta);
                     } else {
                        payloadEnd = (payloadBase + remaining);
                     }
                     // batchAddr is where cur's payload ends, which is where the next entry's
                     // payload starts.
                     batchAddr = getPayloadOffset(cur + 1);
                     loaded = true;
                  } else {
                     int j;
                     // A later payload that ends past payloadEnd closes the run. cur then becomes
                     // the first entry of the next run.
                     if ((j = getPayloadOffset(cur + 1)) > payloadEnd) {
                        overflow = true;
                     } else {
                        batchAddr = j;
                     }
                  }
               }
               if (nextLink[cur] == 0 && !overflow) {
                  cur = 0;
               }
            } else if (prevLink[-cur] == 0) {
               cur = 0;
            }

            if (!overflow && cur != 0) {
               if (cur > 0) {
                  cur = nextLink[cur];
                  continue;
               }
               cur = prevLink[-cur];
               continue;
            }

            // the run is complete: read it and build the objects up to cur
            if (loaded) {
               // buffer[0] now corresponds to payloadBase, which materialize subtracts from every
               // payload offset.
               readFully(buffer, 0, batchAddr - payloadBase);
            }
            if (dataStream != null) {
               dataStream.close();
            }
            dataStream = null;
            // Builds everything before cur, then the next run resumes at cur.
            materialize(dirtyHead, cur, payloadBase);
            dirtyHead = cur;
            overflow = false;
            loaded = false;
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }

      // Every released entry was freed above, so the released list starts empty.
      lastFree = 0;
      freeHead = 0;
      Interpreter.pc = savedPc;
   }

   /**
    * Frees the chunk slot held by a raw-chunk entry.
    */
   private static void freeChunk(int ei) {
      byte flags;
      if (((flags = getFlags(ei)) & 0x01) == 0 && (flags & 0x20) != 0) {
         int id = ((Integer) objects[ei]).intValue();
         chunkData[id] = null;
         // The freed slot is linked in right after the current first free slot; freeCount itself
         // stays the same.
         freeList[id] = freeList[freeCount];
         freeList[freeCount] = id;
      }
   }

   /**
    * Builds the objects of the queued entries from startEntry up to endEntry;
    * negative links mark entries whose objects are dropped.
    *
    * @param startEntry first queued entry
    * @param endEntry   entry to stop at
    * @param basePayload payload offset that buffer[0] corresponds to
    */
   private static void materialize(int startEntry, int endEntry, int basePayload) {
      for (int ei = startEntry; ei != endEntry;) {
         if (ei > 0) {
            byte flags = getFlags(ei);
            short next = nextLink[ei];
            if ((flags & 0x01) == 0) {
               // payload came from the freshly read block
               int payloadAddr = getPayloadOffset(ei) - basePayload;
               if ((flags & 0x20) != 0) {
                  // the buffer can be kept only if this entry is dropped again
                  // within this run; otherwise copy the payload out
                  int j = ei;
                  // Walks the rest of the run, including negative nodes, looking for this entry's
                  // drop marker.
                  while (j != endEntry) {
                     if (j > 0) {
                        j = nextLink[j];
                        continue;
                     }
                     if (j == -ei) {
                        break;
                     }
                     j = prevLink[-j];
                  }
                  if (j == -ei) {
                     // The shared read buffer is stored as is. That is only kept for entries
                     // dropped within this run, before the next run overwrites the buffer.
                     objects[ei] = new Integer(storeChunk(buffer, payloadAddr));
                  } else {
                     int size = getPayloadSize(ei);
                     byte[] copy = new byte[size];
                     System.arraycopy(buffer, payloadAddr, copy, 0, size);
                     objects[ei] = new Integer(storeChunk(copy, 0));
                  }
               } else {
                  objects[ei] = decodeObject(ei, buffer, payloadAddr);
               }
            } else if ((flags & 0x20) != 0) {
               // Inline raw chunks point into header[] without copying.
               objects[ei] = new Integer(storeChunk(header, getPayloadOffset(ei)));
            } else {
               // inline payload: build the object directly from header[]
               objects[ei] = decodeObject(ei, header, getPayloadOffset(ei));
            }
            // Clearing nextLink marks the entry as no longer queued for acquire.
            nextLink[ei] = 0;
            ei = next;
         } else {
            int dropped = -ei;
            if ((getFlags(dropped) & 0x40) != 0) {
               freeChunk(dropped);
            }
            objects[dropped] = null;
            ei = prevLink[dropped];
            prevLink[dropped] = 0;
         }
      }
   }

   /**
    * Releases one reference to an entry; entries left without references
    * go to the released list.
    * @param ei entry index
    */
   public static void release(int ei) {
      if (ei < 0) {
         return;
      }
      byte type;
      if ((type = header[ei << 2]) == 0) return;

      if (type == 0x02 && frameOffset > 0) ei += frameOffset;
      if (type == -1) {
         int j = getCount(ei);
         int k = j + getLength(ei);

         for (; j < k; j++) release(j);
         return;
      } else if (type == 0x01) {
         int j = getPayloadOffset(ei);
         int k = readOffset(ei + 1);
         for (; j < k; j++) release(((header[j] & 0xff) | ((header[++j] & 0xff) << 8)));
         return;
      }
      // Entries with no count, or already released, return before their links are touched.
      if (refCounts[ei] <= 0) return;
      if (--refCounts[ei] == 0) {
         // append to the released list
         if (freeHead == 0) {
            lastFree = ei;
            freeHead = ei;
            nextLink[ei] = (short) entryCount;
            // A head entry's back-link is -entryCount. acquire unhooks a head through freeHead and
            // never reads this value.
            refCounts[ei] = (short) (-entryCount);
         } else {
            nextLink[lastFree] = (short) ei;
            nextLink[ei] = (short) entryCount;
            refCounts[ei] = (short) (-lastFree);
            lastFree = ei;
         }
      }
      byte flags;
      if (((flags = getFlags(ei)) & 0x08) != 0) {
         int j = readOffset(ei);
         int count = 1;
         if ((flags & 0x10) != 0) {
            count = header[j++] & 0xff;
         }
         int k = j + (count << 1);
         for (; j < k; j++) {
            int linked;
            // Only strong links are released, mirroring acquire, which counts references only
            // through strong links. This runs on every release, just as acquire follows links on
            // every counted reference.
            if ((linked = ((header[j] & 0xff) | (header[++j] << 8))) > 0) {
               release(linked);
            }
         }
      }
   }

   /**
    * Release all entries in a given list.
    */
   public static void releaseAll(int[] index) {

      for (int i = 0; i < index.length; i++) {
         release(index[i]);
      }
   }

   /**
    * Keeps a byte array and start offset as a raw chunk in a free slot.
    * @return slot id
    */
   private static int storeChunk(byte[] data, int offset) {
      int entry = freeCount;
      // When the first free slot is the last index, all three slot arrays double. For example, 64
      // become 128 and slots 63..127 are chained to i + 1.
      if (freeCount == (chunkData.length - 1)) {
         resizeBuffer(2, chunkData.length << 1, true);
         for (int i = freeCount; i < chunkData.length; i++) {
            freeList[i] = i + 1;
         }
      }
      chunkData[freeCount] = data;
      chunkStarts[freeCount] = offset;
      freeCount = freeList[freeCount];
      return entry;
   }

   /**
    * Builds the object for an entry from its payload, depending on its type.
    * Returns null for empty payloads and unknown types.
    */
   private static Object decodeObject(int ei, byte[] payload, int payloadAddr) {
      byte type = header[ei << 2];
      int len   = getPayloadSize(ei);
      if (len == 0) return null;
      switch (type) {
         case 2:
            return TextString.fromBytes(payload, payloadAddr, len);
         case 4: {
            int linked = getLinkedIndex(ei, 0);
            // Link 0 must be a raw-chunk entry whose object is already its Integer slot id.
            int id = (Integer) objects[linked];
            int linkedSize = getPayloadSize(linked);
            return PngImage.fromPng(chunkData[id], chunkStarts[id], linkedSize, payload, payloadAddr);
         }
         case 5: return BitmapFont.readFontData(payload, payloadAddr);
         case 6: {
            Object graphics = objects[getLinkedIndex(ei, 0)];
            Object fontData = objects[getLinkedIndex(ei, 1)];
            BitmapFont sl = new BitmapFont();
            // A first byte of 0 selects a system font; any other value selects a bitmap font built
            // from the two linked entries.
            if (payload[payloadAddr] == 0) {
               // system font: face, style, size, then RGB color
               sl.font = Font.getFont(payload[++payloadAddr] & 0xff, payload[++payloadAddr] & 0xff, payload[++payloadAddr] & 0xff);
               sl.color = ((payload[++payloadAddr] & 0xff) << 16)
                        | ((payload[++payloadAddr] & 0xff) << 8)
                        | (payload[++payloadAddr] & 0xff);
               sl.height = (byte)sl.font.getHeight();
               sl.baseline   = (byte)sl.font.getBaselinePosition();
               sl.letterSpacing    = 0;
            } else {
               sl.graphics   = (PngImage)graphics;
               sl.fontData   = (TileData)fontData;
               sl.height = payload[++payloadAddr];
               sl.baseline   = payload[++payloadAddr];
               sl.letterSpacing    = payload[++payloadAddr];
            }
            // defaultWidth holds 6 while charWidth(' ') runs, then takes the space's width.
            sl.defaultWidth = 6;
            sl.defaultWidth = (byte) sl.charWidth(' ');
            return sl;
         }
         case 7: return Animation.parse(payload, payloadAddr);
         case 8: return Track.parse(payload, payloadAddr);
         case 9: return Outline.fromBytes(payload, payloadAddr, len);
         case 11: {
            int end = payloadAddr + len;
            int idx = payloadAddr;
            byte[] payloadCopy = payload;
            if (Scene.tmpRect == null) {
               Scene.tmpRect = new Rect(0, 0, 0, 0);
            }
            Scene sc = new Scene();
            sc.layer = payloadCopy[idx++];
            // Scene fields are big-endian, unlike the little-endian values in the entry table.
            sc.sortKey = ((payloadCopy[idx++] & 0xff) << 8) | (payloadCopy[idx++] & 0xff);
            sc.extent = ((payloadCopy[idx++] & 0xff) << 8) | (payloadCopy[idx++] & 0xff);
            int heightCount = payloadCopy[idx++] & 0xff;
            sc.heights = new short[heightCount];
            for(int i = 0; i < heightCount; i = i + 1) {
               sc.heights[i] = (short)((payloadCopy[idx++] << 8) | (payloadCopy[idx++] & 0xff));
            }
            int projTableCount = payloadCopy[idx++] & 0xff;
            sc.projTable = new short[projTableCount][];
            for(int i = 0; i < projTableCount; i = i + 1) {
               int projCount = ((payloadCopy[idx++] & 0xff) << 8) | (payloadCopy[idx++] & 0xff);
               sc.projTable[i] = new short[projCount];
               for(int j = 0; j < projCount; j = j + 1) {
                  sc.projTable[i][j] = (short)(((payloadCopy[idx++] << 8) | (payloadCopy[idx++] & 0xff)));
               }
            }
            // At least one projection table is required. Zero tables throws here, and the catch in
            // sweep absorbs it.
            sc.tableSize = (short)(sc.projTable[0].length - 1);
            // Everything after the tables up to the payload's end is copied as raw scene data.
            sc.data = new byte[end - idx];
            System.arraycopy(payloadCopy, idx, sc.data, 0, end - idx);
            sc.viewRect = new Rect(0, 0, 0, 0);
            return sc;
         }
         default:  return null;
      }
   }
   private static void resizeBuffer(int which, int newSize, boolean copyExisting) {
      switch (which) {
         case 0: {
            byte[] next = new byte[newSize];
            if (copyExisting) System.arraycopy(header, 0, next, 0, header.length);
            header = next; headerSize = newSize; break;
         }
         case 1: {
            byte[] next = new byte[newSize];
            if (copyExisting) System.arraycopy(buffer, 0, next, 0, buffer.length);
            buffer = next; chunkSize = newSize; break;
         }
         case 2: {
            byte[][] nd = new byte[newSize][];
            if (copyExisting) System.arraycopy(chunkData, 0, nd, 0, chunkData.length);
            chunkData = nd;
            int[] nl = new int[newSize];
            if (copyExisting) System.arraycopy(chunkStarts, 0, nl, 0, chunkStarts.length);
            chunkStarts = nl;
            int[] nf = new int[newSize];
            if (copyExisting) System.arraycopy(freeList, 0, nf, 0, freeList.length);
            freeList = nf; blockCount = newSize; break;
         }
      }
   }
   /**
    * dataStream and the list counters are left untouched.
    */
   public static void clear() {
      header = null; buffer = null; objects = null;
      refCounts = null; nextLink = null; prevLink = null;
      chunkOffsets = null; chunkData = null; chunkStarts = null; freeList = null;
   }
}
