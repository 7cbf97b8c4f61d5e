package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.concurrent.impl.ExecJoinAction;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Inner data structure of ChristmasDictionary. Contains all the data needed to
 * refer to an object 'key', 'address' and 'hash', and all the useful
 * functions to manipulate those values : insert new key, lookup, rehash, etc.
 *
 * The dictionary data structure contains a set of hash table chunks and a set
 * of key chunks. When mapping a new key, a slot of the hash table is first
 * reserved, then the key is appended to the key set under a new address, and
 * finally the slot is made valid with that address. Since both operations may
 * be observed concurrently, readers may have to wait for a reserved slot to
 * become valid (cf waitForAddress).
 */
public class InnerChristmasDictionary<K> implements IMemoryMonitored {

  /** Observable slot value for empty slot */
  protected final static long EMPTY_SLOT = 0;

  /**
   * at which order does the keys array use chunks of the same order ? This
   * means that under that order,the key chunk will be of that order, and beyond
   * it, it would contain several 'order' chunks.
   *
   */
  protected static final int KEYS_CHUNK_ORDER = 20;

  /**
   * At which order does the HashTables uses distinct chunk of same order. This
   * has important implication on computation needed for getting the table slot
   * of a given hash, as this chunk order is const for any dictionary, dividing
   * by a power of 2 of that order is equivalent to shifting it.
   *
   */
  protected static final int HT_CHUNK_ORDER = 27;

  /**
   * amount of active spins while waiting for a given condition to happens.
   *
   */
  protected static final int SPIN_WAITS = 100;

  /**
   * Common definition of how the integral part of a slot will be shifted to get
   * it's integral hash part.
   */
  protected static final int HASH_SHIFT = 32;

  /**
   * Mask for extracting the address part of a slot value.
   */
  protected final static long ADDR_MASK = (1L << (HASH_SHIFT - 1)) - 1L;
  /**
   * Mask (and value) for distinguishing free slot from valid ones
   */
  protected final static long VALID_BIT = 1L << (HASH_SHIFT - 1);

  /**
   * flag for informing that some threads are waiting for that slot to contains
   * a valid address
   */
  protected final static long SIGNAL_FLAG = 1L;
  /**
   * flag for informing that a slot is already reserved (used) for a given key
   * but without having coallesce a valid address for that key. That reserved
   * state will be useful for avoiding double reservaation.
   */
  protected final static long RESERVED_FLAG = 2L;

  /**
   * Flag used for informing that a given reservation has to be aborted due to
   * rehashing of tables. It also remains pertinent for any lookup, mapping and
   * removal.
   */
  protected final static long ABORTED_FLAG = 4L;

  /** Type of (non null) key held under this dictionary */
  protected int keyType;

  /**
   * Parent is the AChristmasDictionary object holding in its state the
   * innerDictionary pointed by the current object. The dictionary is shared to
   * enable concurrent rehashing without losing any ongoing insertion or change.
   *
   * Having access to the parent allows use to get immediate access to the
   * common state of all the dictionary instance being computed concurrently to
   * the current innerDictionary.
   *
   */
  protected AChristmasDictionary<K> parent;

  /**
   * Hash table state for the current dictionary.
   *
   * The HashTable consist in an array of chunks of 2^htChunkOrder slots. Each
   * slot is divided in two value : hash and position id
   */
  protected IConcurrentChunkLong[] hashTable;

  /**
   * chunk order used for keys value. This value is dependant of the
   * KEYS_CHUNK_ORDER and state 'order' of the hashTable
   */
  protected int keysChunkOrder;

  /**
   * chunk order used for hash table values, Note it can be less than the
   * HT_CHUNK_ORDER when the hash table is smaller than the requested chunk
   * order.
   */
  protected int htChunkOrder;

  /**
   * Order of the current dictionary: it can hold up to 2^order keys, while its
   * hash table holds 2^(order + 1) slots.
   *
   */
  protected int order;

  /**
   * array of chunk of same order sized used for sotring the list of keys under
   * valid positions. For example this array is of size 2 if the order of the
   * current dictionary was 21 and KEYS_CHUNK_ORDER = 20.
   *
   */
  protected IChunk<K>[] keys;

  /**
   * construct a new inner dictionary with given table order and associated keys
   * type.
   *
   * This constructor builds hastables and allocate all required objects for the
   * construction of rhe new dictionary.
   *
   * @param order
   * @param keyType
   */
  public InnerChristmasDictionary(
    final AChristmasDictionary<K> parent,
    final int order,
    final int keyType,
    final K nullValue) {
    this.parent = parent;
    this.order = order;
    this.keyType = keyType;
    // For example, order 21 gives 2 key chunks of 2^20 and a table of 2^22 slots in one chunk,
    // while order 30 gives 2^31 slots in 16 chunks of 2^27.
    this.keysChunkOrder = Math.min(this.order, KEYS_CHUNK_ORDER);
    this.htChunkOrder = Math.min(this.order + 1, HT_CHUNK_ORDER);

    // The table has twice as many slots as the dictionary can hold keys, so at most half of the
    // slots ever hold a valid address.
    this.hashTable =
      InnerChristmasDictionary.createChunkedHashTableArray(
        this.order + 1,
        this.htChunkOrder,
        this.parent.allocator);

    this.keys = createChunkedKeysArray(order, keysChunkOrder, nullValue);
  }

  protected IChunk<K> allocateKeyChunk(final int chunkSize, final K nullValue) {
    // cast free since allocated chunk has the right key type and non holder.
    @SuppressWarnings("unchecked")
    IChunk<K> chunk =
      (IChunk<K>) parent.allocator.allocateChunk(keyType, chunkSize);
    // Filling each key chunk with the null value is what lets the read methods recognise a
    // position that has an address but no key yet.
    parent.initializeKeyChunk(chunk, nullValue);
    return chunk;
  }

  /**
   *
   * @param order
   * @param chunkOrder
   * @param nullValue
   * @return
   */
  protected IChunk<K>[] createChunkedKeysArray(
    final int order,
    final int chunkOrder,
    final K nullValue) {
    assert (order >= chunkOrder);

    // number of chunks we need to make for the next order
    int numChunks = 1 << (order - chunkOrder);
    int chunkSize = 1 << chunkOrder;
    @SuppressWarnings("unchecked")
    IChunk<K>[] arr = new IChunk[numChunks];

    for (int i = 0; i < numChunks; ++i) {
      arr[i] = allocateKeyChunk(chunkSize, nullValue);
    }
    return arr;
  }

  protected K readKey(
    final IChunk<K>[] keys,
    final int chunkId,
    final int chunkAddr) {
    return keys[chunkId].read(chunkAddr);

  }

  protected void writeKey(
    final IChunk<K>[] keys,
    final int chunkId,
    final int chunkAddr,
    final K value) {
    keys[chunkId].write(chunkAddr, value);
  }

  protected void expandKeys(final InnerChristmasDictionary<K> old) {
    // keysChunkOrder equals order only while the whole key set fits in one chunk (order up to
    // KEYS_CHUNK_ORDER). The old single chunk is then too small, so its content is copied into a
    // new chunk of 2^order entries. For example, old order 19 with 2^19 keys goes into a chunk of
    // 2^20.
    if (this.keysChunkOrder == this.order) {
      // we have been limited
      @SuppressWarnings("unchecked")
      IChunk<K>[] keys = new IChunk[1];

      IChunk<K> oldChunk = old.keys[0];
      IChunk<K> newChunk =
        allocateKeyChunk(1 << keysChunkOrder, parent.getNullValue());

      keys[0] = newChunk;

      // Copying at the same offsets keeps every address unchanged. The rehash moves slot values
      // with their address as is, so addresses must not move.
      Chunks.bind(oldChunk, newChunk).copy(0, 0, oldChunk.capacity());
      this.keys = keys;
    } else {
      // more than one chunk so we will add more chunk.
      int oldNumChunks = old.keys.length;
      int newNumChunks = oldNumChunks << 1;
      // Arrays.copyOf copies references, so the old chunks are shared with the previous dictionary
      // and every address stays in place; only the new upper half is allocated. For example, order
      // 21 goes from 1 chunk to 2 chunks of 2^20.
      IChunk<K>[] keys = Arrays.copyOf(old.keys, newNumChunks);
      int chunkSize = 1 << keysChunkOrder;

      for (int i = oldNumChunks; i < newNumChunks; i++) {
        keys[i] = allocateKeyChunk(chunkSize, parent.getNullValue());
      }

      this.keys = keys;
    }
  }

  /**
   * perform a full rehash operation between two version of dictionaries.
   */
  protected void rehash(final InnerChristmasDictionary<K> old) {
    final AChristmasDictionary<K> parent = this.parent;
    // old data to read
    final IConcurrentChunkLong[] oldHt = old.hashTable;

    // new data to write
    final IConcurrentChunkLong[] newHt = this.hashTable;
    // chunk order of the new table
    final int chunkOrder = this.htChunkOrder;

    final int htOrder = this.order + 1;

    final int chunkLen = 1 << chunkOrder;
    final int chunkMask = chunkLen - 1;
    final int chunkIdMask = newHt.length - 1;
    // Positions are recomputed with the new mask. For example, hash 21 sits at slot 5 under mask
    // 15 and at slot 21 under mask 31.
    final long mask = (1L << htOrder) - 1;

    // all the chunks of the old table have the same capacity
    final int oldHtChunkLen = oldHt[0].capacity();

    int numChunks = oldHt.length;

    for (int c = 0; c < numChunks; c++) {
      final IConcurrentChunkLong oldChunk = oldHt[c];

      for (int oldSlot = 0; oldSlot < oldHtChunkLen; ++oldSlot) {
        // validte if there is really something there.
        long slotVal;

        // Slot values are copied verbatim, address included, so the new table points to the same
        // key positions as the old one.
        if ((slotVal = oldChunk.readLongVolatile(oldSlot)) != EMPTY_SLOT) {
          // We wait for the address to be written.
          if (!isValid(slotVal) && (slotVal & ABORTED_FLAG) == 0) {
            // isValid is tested first because a valid address may have the ABORTED_FLAG bit set.
            // Only a slot still reserved is waited for, on the old dictionary, since its inserter
            // signals through that object.
            slotVal = waitForAddress(old, oldChunk, oldSlot);
          }

          if (isAborted(slotVal)) {
            // cannot rehash what has been removed.
            continue;
          }

          int hash = parent.getHash(slotVal);
          final long initialslot = (hash & mask);
          int chunkId = (int) (initialslot >>> chunkOrder);
          int slotId = (int) (initialslot & chunkMask);

          // Plain reads and writes are used on the new table, so this version assumes no other
          // thread writes to it at the same time. partialRehash claims slots with a CAS for the
          // parallel case.
          IConcurrentChunkLong chunk = newHt[chunkId];

          // compute the new key assigned.
          while (chunk.readLong(slotId) != EMPTY_SLOT) {
            slotId++;

            if (slotId >= chunkLen) {
              chunkId = (chunkId + 1) & chunkIdMask;
              chunk = newHt[chunkId];
              slotId = 0;
            }
          }

          // mark the value for the slot
          chunk.writeLong(slotId, slotVal);
        }

      }
    }
  }

  /**
   * perform a partial rehash of a given state of the hashtable of the old
   * version to the new hashtable of the current version
   */
  protected void partialRehash(
    final InnerChristmasDictionary<K> old,
    final IConcurrentChunkLong oldHtChunk,
    final int from,
    final int to) {
    final AChristmasDictionary<K> parent = this.parent;
    // new data to write
    final IConcurrentChunkLong[] newHt = this.hashTable;
    // chunk order of the new table
    final int chunkOrder = this.htChunkOrder;
    final int htOrder = this.order + 1;

    final int chunkLen = 1 << chunkOrder;
    final int chunkMask = chunkLen - 1;
    final int chunkIdMask = newHt.length - 1;
    final long mask = (1L << htOrder) - 1;

    // from and to are both inclusive offsets inside oldHtChunk.
    for (int oldSlot = from; oldSlot <= to; ++oldSlot) {
      // validte if there is really something there.
      long slotVal;

      if ((slotVal = oldHtChunk.readLongVolatile(oldSlot)) != EMPTY_SLOT) {
        // We wait for the address to be written.
        if (!isValid(slotVal) && (slotVal & ABORTED_FLAG) == 0) {
          // The same rule as in rehash applies: validity is checked first, and only a slot still
          // reserved is waited for, on the old dictionary.
          slotVal = waitForAddress(old, oldHtChunk, oldSlot);
        }

        if (isAborted(slotVal)) {
          // cannot rehash what has been removed.
          continue;
        }

        int hash = parent.getHash(slotVal);
        final long initialslot = (hash & mask);
        int chunkId = (int) (initialslot >>> chunkOrder);
        int slotId = (int) (initialslot & chunkMask);

        IConcurrentChunkLong chunk = newHt[chunkId];

        // compute the new key assigned.
        boolean slotUsed = true;

        // Several RehashAction tasks insert into the same new table concurrently, so a free slot
        // is claimed with a CAS, and a lost race moves on to the next slot.
        while (slotUsed) {
          slotUsed = chunk.readLongVolatile(slotId) != EMPTY_SLOT
            || !chunk.compareAndSet(slotId, EMPTY_SLOT, slotVal);

          if (slotUsed) {
            slotId++;

            if (slotId >= chunkLen) {
              chunkId = (chunkId + 1) & chunkIdMask;
              chunk = newHt[chunkId];
              slotId = 0;
            }
          }
        }

      }

    }
  }

  /**
   * perform the actual mapping of a given object under its hash hash
   * 
   * After the mapping is done, mappingAction is executed against the mapped
   * object. This action is executed only when the object is newly added to the
   * dictionary itself.
   * 
   * If the key is already mapped to an address, the 'existingKeyAction' is
   * performed on the object.
   * 
   * @param key
   * @param hash
   * @return
   */
  public long mapObject(
    final K key,
    final int hash,
    final IConcurrentDictionary.IDictionaryAction<K> mappingAction,
    final IConcurrentDictionary.IDictionaryAction<K> existingKeyAction) {
    // A new key returns its address with bit 32 set (address 7 gives 4294967303); an existing key
    // returns the plain address, so callers tell the two cases apart by that bit. When the table
    // is full or an aborted slot is met, the call is handed to the dictionary returned by
    // parent.resize and its result is returned.
    final AChristmasDictionary<K> parent = this.parent;

    // hash and its related content
    final IChunk<K>[] keys = this.keys;
    final int keysChunkOrder = this.keysChunkOrder;
    final int keysChunkMask = (1 << keysChunkOrder) - 1;

    final IConcurrentChunkLong[] ht = this.hashTable;
    final int htChunkOrder = this.htChunkOrder;
    final int htChunkLen = 1 << htChunkOrder;
    final int htChunkMask = htChunkLen - 1;
    final int chunkIdMask = ht.length - 1;

    // compute intial slot from the integral hash value
    final long mask = (1L << (this.order + 1)) - 1;
    // The int hash is sign-extended to long and the mask keeps its low order + 1 bits, so negative
    // hashes still give an index inside the table. With order 3 the mask is 15, and hash -1 starts
    // at slot 15.
    final long initialSlot = (hash & mask);
    int chunkId = (int) (initialSlot >>> htChunkOrder);
    int slotId = (int) (initialSlot & htChunkMask);

    IConcurrentChunkLong htChunk = ht[chunkId];

    while (true) {
      // loop though hash indexes
      // read the slot value we found
      long reservedExpected = (((long) hash) << HASH_SHIFT) | RESERVED_FLAG;

      long slotVal = htChunk.readLongVolatile(slotId);
      boolean reserved = false;
      if (slotVal == EMPTY_SLOT) {
        // When the CAS loses, the competitor's value in this same slot is re-read and examined
        // below instead of being skipped. If it reserved the same hash, this thread waits for its
        // address, so two threads mapping the same key end on one slot.
        if (!(reserved =
          htChunk.compareAndSet(slotId, EMPTY_SLOT, reservedExpected))) {
          // we read a different value than expected.
          slotVal = htChunk.readLongVolatile(slotId);
        }
      }

      if (reserved) {
        // the slot is previously unused so we will use it as new
        // key
        // we have reserve that slot
        // we need to update the key value and atomically increase
        // the table size.
        int currentSize = 0;
        final long maxSize = 1L << order;
        // Addresses are handed out densely: the size read just before a successful
        // tryIncrementSize becomes this key's address (size 7 gives address 7). Once 2^order keys
        // exist, the reservation is turned into ABORTED, keeping the hash, so that threads waiting
        // on this slot wake up and resize too. The insertion is then retried on the resized
        // dictionary.
        while (true) {
          currentSize = parent.size;
          if (currentSize >= maxSize) {
            // The table has to be enlarged.
            // To avoid locking the container, we set the reservation
            // slot as to be aborted.
            setAndSignalHashSlot(
              this,
              htChunk,
              slotId,
              (((long) hash) << HASH_SHIFT) | ABORTED_FLAG);

            final InnerChristmasDictionary<K> newDic =
              parent.resize(this);
            return newDic
              .mapObject(key, hash, mappingAction, existingKeyAction);
          }

          if (AChristmasDictionary.tryIncrementSize(parent, currentSize)) {
            break;
          }
        }

        int addr = currentSize;

        // THIS MUST BE WRITEN BEFORE SIGNALLING.
        writeKey(keys, addr >>> keysChunkOrder, addr & keysChunkMask, key);

        // The mapping action also runs before the slot is published. Readers that see VALID_BIT
        // read the key at this address at once to compare it, so both the key and the action must
        // be complete before setAndSignalHashSlot.
        if (mappingAction != null) {
          // perform some changes against the object.
          mappingAction.execute(key, hash, addr);
        }
        // this can happens when one or several threads are waiting
        // for that very same action to be done to access the position
        // under that key.
        // WE CAN NOW OPEN THE ADDRESS COZZ THE NEW KEY HAS BEEN ADDED

        // collide this with add address and set its position state.
        setAndSignalHashSlot(
          this,
          htChunk,
          slotId,
          (((long) hash) << HASH_SHIFT) | VALID_BIT | addr);

        // return the address for saying we create a new key.
        return ((long) addr) | (1L << HASH_SHIFT);

      }

      final int storedKey = getHash(slotVal);

      // A slot with the same hash that is still reserved is waited for rather than skipped.
      // Otherwise the same key could be inserted a second time further along the probe.
      if (hash == storedKey) {
        if (!isValid(slotVal)) {
          slotVal = waitForAddress(this, htChunk, slotId);
        }

        // we have reserved an address and thus can wait for its
        // availability
        if (isValid(slotVal)) {
          // if hashes are equal, we still need to differenciate
          // use integral hashes as valid
          // in most case, hashes
          // match only for same keys
          // test whether those keys are equal
          int addr = getAddress(slotVal);

          final K pk =
            readKey(keys, addr >>> keysChunkOrder, addr & keysChunkMask);

          // Equal hashes do not mean equal keys. The identity test avoids calling equalsKeys on
          // the same instance, and on a mismatch the probe moves on to the next slot.
          if (pk == key || (parent.equalsKeys(pk, key))) {
            // if equal perfom the asked action
            if (existingKeyAction != null) {
              existingKeyAction.execute(pk, hash, addr);
            }
            // return the position found, no provision of new mappings
            return addr;
          }

        } else if (isAborted(slotVal)) {
          // The slot was aborted while this thread waited for it, which means the capacity was
          // reached, so the insertion is retried on the dictionary returned by resize.
          return parent.resize(this).mapObject(
            key, hash, mappingAction, existingKeyAction);
        }
      } else if (isAborted(slotVal)) {
        // An aborted slot of any hash means a resize has been triggered on this dictionary, so the
        // insertion is retried on the resized one.
        return parent.resize(this).mapObject(
          key, hash, mappingAction, existingKeyAction);
      }

      // compute the new key assigned.
      slotId++;
      // Probing crosses chunk boundaries and wraps from the last chunk to the first. The chunk
      // count is a power of two, so the mask does the wrap, and with a single chunk it stays on
      // chunk 0.
      if (slotId >= htChunkLen) {
        chunkId = (chunkId + 1) & chunkIdMask;
        htChunk = ht[chunkId];
        slotId = 0;
      }

    }

  }

  /**
   * key position done for primitive long keys
   * 
   * @param key
   * @param hash
   * @param mappingAction
   * @param existingKeyAction
   */
  public long mapLong(
    final long key,
    final int hash,
    final IConcurrentDictionary.IDictionaryAction<Long> mappingAction,
    final IConcurrentDictionary.IDictionaryAction<Long> existingKeyAction) {

    // This follows the same protocol as mapObject: reserve the slot, take an address from the
    // size, write the key, run the action, then publish. Only the key storage and the equality
    // test differ.
    final AChristmasDictionary<K> parent = this.parent;

    // hash and its related content
    final IChunk<K>[] keys = this.keys;
    final int keysChunkOrder = this.keysChunkOrder;
    final int keysChunkMask = (1 << keysChunkOrder) - 1;

    final IConcurrentChunkLong[] ht = this.hashTable;
    final int htChunkOrder = this.htChunkOrder;
    final int htChunkLen = 1 << htChunkOrder;
    final int htChunkMask = htChunkLen - 1;
    final int chunkIdMask = ht.length - 1;

    // compute intial slot from the integral hash value
    final long mask = (1L << (this.order + 1)) - 1;
    final long initialSlot = (hash & mask);
    int chunkId = (int) (initialSlot >>> htChunkOrder);
    int slotId = (int) (initialSlot & htChunkMask);

    IConcurrentChunkLong htChunk = ht[chunkId];

    while (true) {
      // loop though hash indexes
      // read the slot value we found
      long slotVal = htChunk.readLongVolatile(slotId);
      long reservedExpected = (((long) hash) << HASH_SHIFT) | RESERVED_FLAG;
      boolean reserved = false;
      if (slotVal == EMPTY_SLOT) {
        if (!(reserved =
          htChunk.compareAndSet(slotId, EMPTY_SLOT, reservedExpected))) {
          // we read a different value than expected.
          slotVal = htChunk.readLongVolatile(slotId);
        }
      }

      if (reserved) {
        // the slot is previously unused so we will use it as new
        // key
        // we have reserve that slot
        // we need to update the key value and atomically increase
        // the table size.
        int currentSize = 0;
        final long maxSize = 1L << order;
        while (true) {
          currentSize = parent.size;
          if (currentSize >= maxSize) {
            // The table has to be enlarged.
            // To avoid locking the container, we set the reservation
            // slot as to be aborted.
            setAndSignalHashSlot(
              this,
              htChunk,
              slotId,
              (((long) hash) << HASH_SHIFT) | ABORTED_FLAG);

            final InnerChristmasDictionary<K> newDic =
              parent.resize(this);
            return newDic
              .mapLong(key, hash, mappingAction, existingKeyAction);
          }

          if (AChristmasDictionary.tryIncrementSize(parent, currentSize)) {
            break;
          }
        }

        final int addr = currentSize;

        // long keys are stored in long chunks.
        // store key value then
        // THIS MUST BE WRITEN BEFORE SIGNALLING.
        @SuppressWarnings("unchecked")
        IChunkLong keyChunk =
          (IChunkLong) keys[addr >>> keysChunkOrder];

        keyChunk.writeLong(addr & keysChunkMask, key);

        if (mappingAction != null) {
          // perform some changes against the object.
          mappingAction.execute(key, hash, addr);
        }
        // this can happens when one or several threads are waiting
        // for that very same action to be done to access the position
        // under that key.
        // WE CAN NOW OPEN THE ADDRESS COZZ THE NEW KEY HAS BEEN ADDED

        // collider this with add address and set its position state.
        setAndSignalHashSlot(
          this,
          htChunk,
          slotId,
          (((long) hash) << HASH_SHIFT) | VALID_BIT | addr);

        // return the address for saying we create a new key.
        return (((long) addr)) | (1L << HASH_SHIFT);

      }

      final int storedKey = getHash(slotVal);

      if (hash == storedKey) {
        if (!isValid(slotVal)) {
          slotVal = waitForAddress(this, htChunk, slotId);
        }

        if (isValid(slotVal)) {
          // we have reserved an address and thus can wait for its
          // availability
          // if hashes are equal, we still need to differenciate
          // use integral hashes as valid
          // in most case, hashes
          // match only for same keys
          // test whether those keys are equal
          final int addr = getAddress(slotVal);

          // cast free structure derived from type info
          @SuppressWarnings("unchecked")
          final IChunkLong keyChunk =
            (IChunkLong) keys[addr >>> keysChunkOrder];

          final long pk = keyChunk.readLong(addr & keysChunkMask);

          // The hash only narrows the candidates; the stored long is read back and compared with
          // ==.
          if (pk == key) {
            // if equal perfom the asked action
            if (existingKeyAction != null) {
              existingKeyAction.execute(pk, hash, addr);
            }
            // return the position found, no provision of new mappings
            return addr;
          }

        } else if (isAborted(slotVal)) {
          return parent.resize(this).mapLong(
            key, hash, mappingAction, existingKeyAction);
        }
      } else if (isAborted(slotVal)) {
        return parent.resize(this).mapLong(
          key, hash, mappingAction, existingKeyAction);
      }

      // compute the new key assigned.
      slotId++;
      if (slotId >= htChunkLen) {
        chunkId = (chunkId + 1) & chunkIdMask;
        htChunk = ht[chunkId];
        slotId = 0;
      }

    }
  }

  /**
   * key position done for primitive double keys
   * 
   * @param key
   * @param hash
   * @param mappingAction
   * @param existingKeyAction
   */
  public long mapDouble(
    final double key,
    final int hash,
    final IConcurrentDictionary.IDictionaryAction<Double> mappingAction,
    final IConcurrentDictionary.IDictionaryAction<Double> existingKeyAction) {

    // This follows the same protocol as mapObject, with double keys stored in double chunks.
    final AChristmasDictionary<K> parent = this.parent;
    // hash and its related content
    final IChunk<K>[] keys = this.keys;
    final int keysChunkOrder = this.keysChunkOrder;
    final int keysChunkMask = (1 << keysChunkOrder) - 1;

    final IConcurrentChunkLong[] ht = this.hashTable;
    final int htChunkOrder = this.htChunkOrder;
    final int htChunkLen = 1 << htChunkOrder;
    final int htChunkMask = htChunkLen - 1;
    final int chunkIdMask = ht.length - 1;

    // compute intial slot from the integral hash value
    final long mask = (1L << (this.order + 1)) - 1;
    final long initialSlot = (hash & mask);
    int chunkId = (int) (initialSlot >>> htChunkOrder);
    int slotId = (int) (initialSlot & htChunkMask);

    IConcurrentChunkLong htChunk = ht[chunkId];

    while (true) {
      // loop though hash indexes
      // read the slot value we found
      long slotVal = htChunk.readLongVolatile(slotId);
      long reservedExpected = (((long) hash) << HASH_SHIFT) | RESERVED_FLAG;

      boolean reserved = false;
      if (slotVal == EMPTY_SLOT) {
        // try to put a reservation on there
        if (!(reserved =
          htChunk.compareAndSet(slotId, EMPTY_SLOT, reservedExpected))) {
          // we read a different value than expected.
          slotVal = htChunk.readLongVolatile(slotId);
        }
      }

      if (reserved) {
        // the slot is previously unused so we will use it as new
        // key
        // we have reserve that slot
        // we need to update the key value and atomically increase
        // the table size.
        int currentSize = 0;
        final long maxSize = 1L << order;
        while (true) {
          currentSize = parent.size;
          if (currentSize >= maxSize) {
            // The table has to be enlarged.
            // To avoid locking the container, we set the reservation
            // slot as to be aborted.
            setAndSignalHashSlot(
              this,
              htChunk,
              slotId,
              (((long) hash) << HASH_SHIFT) | ABORTED_FLAG);

            final InnerChristmasDictionary<K> newDic =
              parent.resize(this);
            return newDic
              .mapDouble(key, hash, mappingAction, existingKeyAction);
          }

          if (AChristmasDictionary.tryIncrementSize(parent, currentSize)) {
            break;
          }
        }

        final int addr = currentSize;

        // We create a new key under the given slot and fill it
        // with appropriate value
        // retrieve first the destination chunk
        @SuppressWarnings("unchecked")
        final IChunkDouble keyChunk =
          (IChunkDouble) keys[addr >>> keysChunkOrder];

        // store the value
        // WRITING THE KEY DONE BEFORE SIGNALLING EXISTENCE.
        keyChunk.writeDouble(addr & keysChunkMask, key);

        if (mappingAction != null) {
          // perform some changes against the object.
          mappingAction.execute(key, hash, addr);
        }
        // this can happens when one or several threads are waiting
        // for that very same action to be done to access the position
        // under that key.
        // WE CAN NOW OPEN THE ADDRESS COZZ THE NEW KEY HAS BEEN ADDED

        // collider this with add address and set its position state.
        setAndSignalHashSlot(
          this,
          htChunk,
          slotId,
          (((long) hash) << HASH_SHIFT) | VALID_BIT | addr);

        // return the address for saying we create a new key.
        return (((long) addr)) | (1L << HASH_SHIFT);

      }

      final int storedKey = getHash(slotVal);

      if (hash == storedKey) {
        if (!isValid(slotVal)) {
          slotVal = waitForAddress(this, htChunk, slotId);
        }

        if (isValid(slotVal)) {
          // we have reserved an address and thus can wait for its
          // availability
          // if hashes are equal, we still need to differenciate
          // use integral hashes as valid
          // in most case, hashes
          // match only for same keys
          // test whether those keys are equal
          final int addr = getAddress(slotVal);
          // cast free tuse of chunk derived by type
          @SuppressWarnings("unchecked")
          final IChunkDouble keyChunk =
            (IChunkDouble) keys[addr >>> keysChunkOrder];
          final double pk = keyChunk.readDouble(addr & keysChunkMask);

          // The stored double is read back and compared with the primitive == operator.
          if (pk == key) {
            // if equal perfom the asked action
            if (existingKeyAction != null) {
              existingKeyAction.execute(pk, hash, addr);
            }
            // return the position found, no provision of new mappings
            return addr;
          }

        } else if (isAborted(slotVal)) {
          return parent.resize(this).mapDouble(
            key, hash, mappingAction, existingKeyAction);
        }
      } else if (isAborted(slotVal)) {
        return parent.resize(this).mapDouble(
          key, hash, mappingAction, existingKeyAction);
      }

      // compute the new key assigned.
      slotId++;
      if (slotId >= htChunkLen) {
        chunkId = (chunkId + 1) & chunkIdMask;
        htChunk = ht[chunkId];
        slotId = 0;
      }

    }
  }

  /**
   * float implementation of mapping of the key.
   * 
   * @param key
   * @param hash
   * @param mappingAction
   * @param existingKeyAction
   * @return
   */
  public long mapFloat(
    final float key,
    final int hash,
    final IConcurrentDictionary.IDictionaryAction<Float> mappingAction,
    final IConcurrentDictionary.IDictionaryAction<Float> existingKeyAction) {

    // This follows the same protocol as mapObject, with float keys stored in float chunks.
    final AChristmasDictionary<K> parent = this.parent;

    // hash and its related content
    final IChunk<K>[] keys = this.keys;
    final int keysChunkOrder = this.keysChunkOrder;
    final int keysChunkMask = (1 << keysChunkOrder) - 1;

    final IConcurrentChunkLong[] ht = this.hashTable;
    final int htChunkOrder = this.htChunkOrder;
    final int htChunkLen = 1 << htChunkOrder;
    final int htChunkMask = htChunkLen - 1;
    final int chunkIdMask = ht.length - 1;

    // compute intial slot from the integral hash value
    final long mask = (1L << (this.order + 1)) - 1;
    final long initialSlot = (hash & mask);
    int chunkId = (int) (initialSlot >>> htChunkOrder);
    int slotId = (int) (initialSlot & htChunkMask);

    IConcurrentChunkLong htChunk = ht[chunkId];

    while (true) {
      // loop though hash indexes
      // read the slot value we found
      long slotVal = htChunk.readLongVolatile(slotId);
      long reservedExpected = (((long) hash) << HASH_SHIFT) | RESERVED_FLAG;

      boolean reserved = false;
      if (slotVal == EMPTY_SLOT) {
        if (!(reserved =
          htChunk.compareAndSet(slotId, EMPTY_SLOT, reservedExpected))) {
          // we read a different value than expected.
          slotVal = htChunk.readLongVolatile(slotId);
        }
      }

      if (reserved) {
        // the slot is previously unused so we will use it as new
        // key
        // we have reserve that slot
        // we need to update the key value and atomically increase
        // the table size.
        int currentSize = 0;
        final long maxSize = 1L << order;
        while (true) {
          currentSize = parent.size;
          if (currentSize >= maxSize) {
            setAndSignalHashSlot(
              this,
              htChunk,
              slotId,
              (((long) hash) << HASH_SHIFT) | ABORTED_FLAG);

            final InnerChristmasDictionary<K> newDic =
              parent.resize(this);
            return newDic
              .mapFloat(key, hash, mappingAction, existingKeyAction);
          }

          if (AChristmasDictionary.tryIncrementSize(parent, currentSize)) {
            break;
          }
        }

        final int addr = currentSize;
        // We create a new key under the given slot and fill it
        // with appropriate value
        // retrieve first the destination chunk
        @SuppressWarnings("unchecked")
        final IChunkFloat keyChunk =
          (IChunkFloat) keys[addr >>> keysChunkOrder];

        // store the value
        // WRITING THE KEY DONE BEFORE SIGNALLING EXISTENCE.
        keyChunk.writeFloat(addr & keysChunkMask, key);

        if (mappingAction != null) {
          // perform some changes against the object.
          mappingAction.execute(key, hash, addr);
        }
        // this can happens when one or several threads are waiting
        // for that very same action to be done to access the position
        // under that key.
        // WE CAN NOW OPEN THE ADDRESS COZZ THE NEW KEY HAS BEEN ADDED

        // collider this with add address and set its position state.
        setAndSignalHashSlot(
          this,
          htChunk,
          slotId,
          (((long) hash) << HASH_SHIFT) | VALID_BIT | addr);

        // return the address for saying we create a new key.
        return (((long) addr)) | (1L << HASH_SHIFT);

      }

      final int storedKey = getHash(slotVal);

      if (hash == storedKey) {
        if (!isValid(slotVal)) {
          slotVal = waitForAddress(this, htChunk, slotId);
        }

        if (isValid(slotVal)) {
          // we have reserved an address and thus can wait for its
          // availability
          // if hashes are equal, we still need to differenciate
          // use integral hashes as valid
          // in most case, hashes
          // match only for same keys
          // test whether those keys are equal
          final int addr = getAddress(slotVal);
          // cast free tuse of chunk derived by type
          @SuppressWarnings("unchecked")
          final IChunkFloat keyChunk =
            (IChunkFloat) keys[addr >>> keysChunkOrder];
          final float pk = keyChunk.readFloat(addr & keysChunkMask);

          // The stored float is read back and compared with the primitive == operator.
          if (pk == key) {
            // if equal perfom the asked action
            if (existingKeyAction != null) {
              existingKeyAction.execute(pk, hash, addr);
            }
            // return the position found, no provision of new mappings
            return addr;
          }

        } else if (isAborted(slotVal)) {
          return parent.resize(this).mapFloat(
            key, hash, mappingAction, existingKeyAction);
        }
      } else if (isAborted(slotVal)) {
        return parent.resize(this).mapFloat(
          key, hash, mappingAction, existingKeyAction);
      }

      // compute the new key assigned.
      slotId++;
      if (slotId >= htChunkLen) {
        chunkId = (chunkId + 1) & chunkIdMask;
        htChunk = ht[chunkId];
        slotId = 0;
      }

    }
  }

  /**
   * perform mapping of an int key to an address. The key itself is stored in
   * the hash part of the slot, and is also written in the keys array.
   * 
   * This method may have to call the resize method but does not do the
   * rehashing by itself.
   * 
   * @param key
   */
  public long mapInt(
    final int key,
    final int hash,
    final IConcurrentDictionary.IDictionaryAction<Integer> mappingAction,
    final IConcurrentDictionary.IDictionaryAction<Integer> existingKeyAction) {
    // This follows the same reserve, allocate, write, act, publish order as mapObject, but the key
    // stored in the slot replaces the key comparison.
    final AChristmasDictionary<K> parent = this.parent;

    final IConcurrentChunkLong[] ht = this.hashTable;
    final int htChunkOrder = this.htChunkOrder;
    final int htChunkLen = 1 << htChunkOrder;
    final int htChunkMask = htChunkLen - 1;
    final int chunkIdMask = ht.length - 1;

    // compute intial slot from the integral hash value
    final long mask = (1L << (this.order + 1)) - 1;
    final long initialSlot = (hash & mask);
    int chunkId = (int) (initialSlot >>> htChunkOrder);
    int slotId = (int) (initialSlot & htChunkMask);

    IConcurrentChunkLong htChunk = ht[chunkId];

    while (true) {
      // loop though hash indexes
      // read the slot value we found
      long slotVal = htChunk.readLongVolatile(slotId);
      // For int keys the key itself, not the hash, goes into the upper half of the slot. Equality
      // is then decided from the slot alone without reading the keys array; the hash only chooses
      // where the probe starts.
      long reservedExpected = (((long) key) << HASH_SHIFT) | RESERVED_FLAG;

      boolean reserved = false;
      if (slotVal == EMPTY_SLOT) {
        if (!(reserved =
          htChunk.compareAndSet(slotId, EMPTY_SLOT, reservedExpected))) {
          // we read a different value than expected.
          slotVal = htChunk.readLongVolatile(slotId);
        }
      }

      if (reserved) {
        // the slot is previously unused so we will use it as new
        // key
        // we have reserve that slot
        // we need to update the key value and atomically increase
        // the table size.
        int currentSize = 0;
        final long maxSize = 1L << order;
        while (true) {
          currentSize = parent.size;
          if (currentSize >= maxSize) {

            // The abort value keeps the key in the upper half, which is what waiters and lookups
            // compare against.
            setAndSignalHashSlot(
              this,
              htChunk,
              slotId,
              (((long) key) << HASH_SHIFT) | ABORTED_FLAG);

            final InnerChristmasDictionary<K> newDic =
              parent.resize(this);

            return newDic
              .mapInt(key, hash, mappingAction, existingKeyAction);

          }

          if (AChristmasDictionary.tryIncrementSize(parent, currentSize)) {
            break;
          }
        }

        final int addr = currentSize;
        // We create a new key under the given slot and fill it
        // with appropriate value
        // retrieve first the destination chunk
        final int keysChunkOrder = this.keysChunkOrder;
        final int keysChunkMask = (1 << keysChunkOrder) - 1;
        @SuppressWarnings("unchecked")
        final IChunkInteger keyChunk =
          (IChunkInteger) keys[addr >>> keysChunkOrder];

        // store the value
        // WRITING THE KEY DONE BEFORE SIGNALLING EXISTENCE.
        keyChunk.writeInt(addr & keysChunkMask, key);

        if (mappingAction != null) {
          // perform some changes against the object.
          mappingAction.execute(key, hash, addr);
        }
        // this can happens when one or several threads are waiting
        // for that very same action to be done to access the position
        // under that key.
        // WE CAN NOW OPEN THE ADDRESS COZZ THE NEW KEY HAS BEEN ADDED

        // collide this with add address and set its position state.
        setAndSignalHashSlot(
          this,
          htChunk,
          slotId,
          (((long) key) << HASH_SHIFT) | VALID_BIT | addr);

        // return the address for saying we create a new key.
        return (((long) addr)) | (1L << HASH_SHIFT);
      }

      final int storedKey = getHash(slotVal);
      if (key == storedKey) {
        if (!isValid(slotVal)) {
          slotVal = waitForAddress(this, htChunk, slotId);
        }
        if (isValid(slotVal)) {
          // we have reserved an address and thus can wait for its
          // availability
          final int addr = getAddress(slotVal);

          // return the position found, no provision of new mappings
          // perform the action against the slot value consideted

          if (existingKeyAction != null) {
            existingKeyAction.execute(key, hash, addr);
          }

          return addr;

        } else if (isAborted(slotVal)) {
          return parent.resize(this).mapInt(
            key, hash, mappingAction, existingKeyAction);
        }
      } else if (isAborted(slotVal)) {
        return parent.resize(this).mapInt(
          key, hash, mappingAction, existingKeyAction);
      }

      // compute the new key assigned.
      slotId++;
      if (slotId >= htChunkLen) {
        chunkId = (chunkId + 1) & chunkIdMask;
        htChunk = ht[chunkId];
        slotId = 0;
      }

    }
  }

  /**
   * method for getting the address associated to the given key and hash
   * 
   * @param key
   * @param hash
   * @return
   */
  public int getObjectPosition(final K key, final int hash) {

    final AChristmasDictionary<K> parent = this.parent;
    // hash and its related content
    final IChunk<K>[] keys = this.keys;
    final int keysChunkOrder = this.keysChunkOrder;
    final int keysChunkMask = (1 << keysChunkOrder) - 1;

    final IConcurrentChunkLong[] ht = this.hashTable;
    final int htChunkOrder = this.htChunkOrder;
    final int htChunkLen = 1 << htChunkOrder;
    final int htChunkMask = htChunkLen - 1;
    final int chunkIdMask = ht.length - 1;

    // compute intial slot from the integral hash value
    final long mask = (1L << (this.order + 1)) - 1;
    final int size = parent.size;
    final long initialSlot = (hash & mask);
    int chunkId = (int) (initialSlot >>> htChunkOrder);
    int slotId = (int) (initialSlot & htChunkMask);

    IConcurrentChunkLong htChunk = ht[chunkId];

    // globalSlot tracks the probe position over the whole table, so the scan stops after one full
    // turn. It returns -1 when every slot was visited without a match or an empty slot.
    long globalSlot = initialSlot;
    // scan the slots until the key or an empty slot is found
    do {
      // loop though hash indexes
      // read the slot value we found
      long slotVal = htChunk.readLongVolatile(slotId);

      if (slotVal == EMPTY_SLOT) {
        // if we find an empty slot first, it means there is
        // no such key held in the dictionary
        return -1;
      }
      final int storedKey = getHash(slotVal);

      if (hash == storedKey) {
        // A reserved slot with the same hash may be this very key in the middle of insertion.
        // Waiting for it keeps the key from being reported absent while its insertion is half
        // done.
        if (!isValid(slotVal)) {
          slotVal = waitForAddress(this, htChunk, slotId);
        }

        // A slot that turns out aborted is skipped and the scan goes on. Lookups never trigger a
        // resize.
        if (isValid(slotVal)) {
          // we have reserved an address and thus can wait for its
          // availability
          // if hashes are equal, we still need to differenciate
          // use integral hashes as valid
          // in most case, hashes
          // match only for same keys
          // test whether those keys are equal
          final int addr = getAddress(slotVal);

          final K pk =
            readKey(keys, addr >>> keysChunkOrder, addr & keysChunkMask);

          if (pk == key || parent.equalsKeys(pk, key)) {
            // return the address associated to that key
            return addr;
          }

        }
      }

      // compute the new key assigned.
      globalSlot = (globalSlot + 1) & mask;
      slotId++;

      if (slotId >= htChunkLen) {
        chunkId = (chunkId + 1) & chunkIdMask;
        htChunk = ht[chunkId];
        slotId = 0;
      }

    } while (globalSlot != initialSlot);
    // no need to resize, there is no insertion.
    return -1;
  }

  /**
   * method for getting the address associated to a given key and hash for
   * primitive type long
   * 
   * @param key
   * @param hash
   * @return
   */
  public int getLongPosition(final long key, final int hash) {
    final AChristmasDictionary<K> parent = this.parent;
    // hash and its related content
    final IChunk<K>[] keys = this.keys;
    final int keysChunkOrder = this.keysChunkOrder;
    final int keysChunkMask = (1 << keysChunkOrder) - 1;

    final IConcurrentChunkLong[] ht = this.hashTable;
    final int htChunkOrder = this.htChunkOrder;
    final int htChunkLen = 1 << htChunkOrder;
    final int htChunkMask = htChunkLen - 1;
    final int chunkIdMask = ht.length - 1;

    // compute intial slot from the integral hash value
    final long mask = (1L << (this.order + 1)) - 1;
    final int size = parent.size;
    final long initialSlot = (hash & mask);
    int chunkId = (int) (initialSlot >>> htChunkOrder);
    int slotId = (int) (initialSlot & htChunkMask);

    IConcurrentChunkLong htChunk = ht[chunkId];

    long globalSlot = initialSlot;
    // scan the slots until the key or an empty slot is found
    do {
      // loop though hash indexes
      // read the slot value we found
      long slotVal = htChunk.readLongVolatile(slotId);

      if (slotVal == EMPTY_SLOT) {
        // if we find an empty slot first, it means there is
        // no such key held in the dictionary
        return -1;
      }
      final int storedKey = getHash(slotVal);

      if (hash == storedKey) {
        if (!isValid(slotVal)) {
          slotVal = waitForAddress(this, htChunk, slotId);
        }

        if (isValid(slotVal)) {
          // we have reserved an address and thus can wait for its
          // availability
          // if hashes are equal, we still need to differenciate
          // use integral hashes as valid
          // in most case, hashes
          // match only for same keys
          // test whether those keys are equal
          final int addr = getAddress(slotVal);

          // we need here to check for primitive key equality
          // readKey cannot do that, so retrieve the keys out of the table
          @SuppressWarnings("unchecked")
          final IChunkLong kc =
            (IChunkLong) keys[addr >>> keysChunkOrder];

          final long pk = kc.readLong(addr & keysChunkMask);

          if (pk == key) {
            // return the address associated to that key
            return addr;
          }

        }
      }

      // compute the new key assigned.
      globalSlot = (globalSlot + 1) & mask;
      slotId++;

      if (slotId >= htChunkLen) {
        chunkId = (chunkId + 1) & chunkIdMask;
        htChunk = ht[chunkId];
        slotId = 0;
      }

    } while (globalSlot != initialSlot);
    // no need to resize, there is no insertion.
    return -1;
  }

  /**
   * method for getting the address associated to a given key and hash for a
   * primitive double value
   * 
   * @param key
   * @param hash
   * @return
   */
  public int getDoublePosition(final double key, final int hash) {
    final AChristmasDictionary<K> parent = this.parent;
    // hash and its related content
    final IChunk<K>[] keys = this.keys;
    final int keysChunkOrder = this.keysChunkOrder;
    final int keysChunkMask = (1 << keysChunkOrder) - 1;

    final IConcurrentChunkLong[] ht = this.hashTable;
    final int htChunkOrder = this.htChunkOrder;
    final int htChunkLen = 1 << htChunkOrder;
    final int htChunkMask = htChunkLen - 1;
    final int chunkIdMask = ht.length - 1;

    // compute intial slot from the integral hash value
    final long mask = (1L << (this.order + 1)) - 1;
    final int size = parent.size;
    final long initialSlot = (hash & mask);
    int chunkId = (int) (initialSlot >>> htChunkOrder);
    int slotId = (int) (initialSlot & htChunkMask);

    IConcurrentChunkLong htChunk = ht[chunkId];

    long globalSlot = initialSlot;
    // scan the slots until the key or an empty slot is found
    do {
      // loop though hash indexes
      // read the slot value we found
      long slotVal = htChunk.readLongVolatile(slotId);

      if (slotVal == EMPTY_SLOT) {
        // if we find an empty slot first, it means there is
        // no such key held in the dictionary
        return -1;
      }
      final int storedKey = getHash(slotVal);

      if (hash == storedKey) {
        if (!isValid(slotVal)) {
          slotVal = waitForAddress(this, htChunk, slotId);
        }

        if (isValid(slotVal)) {

          // we have reserved an address and thus can wait for its
          // availability
          // if hashes are equal, we still need to differenciate
          // use integral hashes as valid
          // in most case, hashes
          // match only for same keys
          // test whether those keys are equal
          final int addr = getAddress(slotVal);

          // we need here to check for primitive key equality
          // readKey cannot do that, so retrieve the keys out of the table
          @SuppressWarnings("unchecked")
          final IChunkDouble kc =
            (IChunkDouble) keys[addr >>> keysChunkOrder];

          final double pk = kc.readDouble(addr & keysChunkMask);

          if (pk == key) {
            // return the address associated to that key
            return addr;
          }

        }
      }

      // compute the new key assigned.
      globalSlot = (globalSlot + 1) & mask;
      slotId++;

      if (slotId >= htChunkLen) {
        chunkId = (chunkId + 1) & chunkIdMask;
        htChunk = ht[chunkId];
        slotId = 0;
      }

    } while (globalSlot != initialSlot);
    // no need to resize, there is no insertion.
    return -1;
  }

  /**
   * method for getting the address associated to a given key and hash for a
   * primitive float value
   * 
   * @param key
   * @param hash
   * @return
   */
  public int getFloatPosition(final float key, final int hash) {
    final AChristmasDictionary<K> parent = this.parent;
    // hash and its related content
    final IChunk<K>[] keys = this.keys;
    final int keysChunkOrder = this.keysChunkOrder;
    final int keysChunkMask = (1 << keysChunkOrder) - 1;

    final IConcurrentChunkLong[] ht = this.hashTable;
    final int htChunkOrder = this.htChunkOrder;
    final int htChunkLen = 1 << htChunkOrder;
    final int htChunkMask = htChunkLen - 1;
    final int chunkIdMask = ht.length - 1;

    // compute intial slot from the integral hash value
    final long mask = (1L << (this.order + 1)) - 1;
    final int size = parent.size;
    final long initialSlot = (hash & mask);
    int chunkId = (int) (initialSlot >>> htChunkOrder);
    int slotId = (int) (initialSlot & htChunkMask);

    IConcurrentChunkLong htChunk = ht[chunkId];

    long globalSlot = initialSlot;
    // scan the slots until the key or an empty slot is found
    do {
      // loop though hash indexes
      // read the slot value we found
      long slotVal = htChunk.readLongVolatile(slotId);

      if (slotVal == EMPTY_SLOT) {
        // if we find an empty slot first, it means there is
        // no such key held in the dictionary
        return -1;
      }
      final int storedKey = getHash(slotVal);

      if (hash == storedKey) {
        if (!isValid(slotVal)) {
          slotVal = waitForAddress(this, htChunk, slotId);
        }

        if (isValid(slotVal)) {
          // we have reserved an address and thus can wait for its
          // availability
          // if hashes are equal, we still need to differenciate
          // use integral hashes as valid
          // in most case, hashes
          // match only for same keys
          // test whether those keys are equal
          final int addr = getAddress(slotVal);

          // we need here to check for primitive key equality
          // readKey cannot do that, so retrieve the keys out of the table
          @SuppressWarnings("unchecked")
          final IChunkFloat kc =
            (IChunkFloat) keys[addr >>> keysChunkOrder];

          final float pk = kc.readFloat(addr & keysChunkMask);

          if (pk == key) {
            // return the address associated to that key
            return addr;
          }

        }
      }

      // compute the new key assigned.
      globalSlot = (globalSlot + 1) & mask;
      slotId++;

      if (slotId >= htChunkLen) {
        chunkId = (chunkId + 1) & chunkIdMask;
        htChunk = ht[chunkId];
        slotId = 0;
      }

    } while (globalSlot != initialSlot);
    // no need to resize, there is no insertion.
    return -1;
  }

  /**
   * method for getting the address associated to a given key and hash for a
   * primitive int value
   * 
   * @param key
   * @param hash
   * @return
   */
  public int getIntPosition(final int key, final int hash) {
    final AChristmasDictionary<K> parent = this.parent;

    final IConcurrentChunkLong[] ht = this.hashTable;
    final int htChunkOrder = this.htChunkOrder;
    final int htChunkLen = 1 << htChunkOrder;
    final int htChunkMask = htChunkLen - 1;
    final int chunkIdMask = ht.length - 1;

    // compute intial slot from the integral hash value
    final long mask = (1L << (this.order + 1)) - 1;
    final int size = parent.size;
    final long initialSlot = (hash & mask);
    int chunkId = (int) (initialSlot >>> htChunkOrder);
    int slotId = (int) (initialSlot & htChunkMask);

    IConcurrentChunkLong htChunk = ht[chunkId];

    long globalSlot = initialSlot;
    // scan the slots until the key or an empty slot is found
    do {
      // loop though hash indexes
      // read the slot value we found
      long slotVal = htChunk.readLongVolatile(slotId);

      if (slotVal == EMPTY_SLOT) {
        // if we find an empty slot first, it means there is
        // no such key held in the dictionary
        return -1;
      }
      final int storedKey = getHash(slotVal);

      // The upper half of an int slot holds the key itself (see mapInt), so a match there is a key
      // match and no key chunk is read.
      if (key == storedKey) {
        if (!isValid(slotVal)) {
          slotVal = waitForAddress(this, htChunk, slotId);
        }

        if (isValid(slotVal)) {
          // we have reserved an address and thus can wait for its
          // availability
          final int addr = getAddress(slotVal);

          // for internal primitive types we accept integral equality only.

          return addr;

        }
      }

      // compute the new key assigned.
      globalSlot = (globalSlot + 1) & mask;
      slotId++;

      if (slotId >= htChunkLen) {
        chunkId = (chunkId + 1) & chunkIdMask;
        htChunk = ht[chunkId];
        slotId = 0;
      }

    } while (globalSlot != initialSlot);
    // no need to resize, there is no insertion.
    return -1;
  }

  /**
   * return the key mapped to the given address, if any.
   * 
   * The method spins (yielding after SPIN_WAITS retries) until the key stored
   * under that address is not null.
   * 
   * @param addr
   * @return
   * @throws IndexOutOfBoundsException
   *           if the address is not below the current size of the dictionary.
   */
  public K readObject(final int addr) throws IndexOutOfBoundsException {

    final AChristmasDictionary<K> parent = this.parent;
    // hash and its related content
    final IChunk<K>[] keys = this.keys;
    final int keysChunkOrder = this.keysChunkOrder;
    // For example, with keysChunkOrder 20, address 1048577 lies in chunk 1 at offset 1.
    final int chunkId = addr >>> keysChunkOrder;
    final int chunkAddr = addr & ((1 << keysChunkOrder) - 1);
    K key = null;
    int retries = 0;

    // The size is raised before the key is written, so an address below the size may still show no
    // key yet. The loop spins until the key appears and yields after SPIN_WAITS attempts. The
    // bounds check is repeated on every pass with a fresh size.
    do {
      retries++;
      if (retries > SPIN_WAITS) {
        Thread.yield();
      }

      int size = parent.size;

      if (addr >= size) {
        throw new IndexOutOfBoundsException(
          "Cannot read address " + addr + " >= " + size);
      }
      key = readKey(keys, chunkId, chunkAddr);
      // wait for the address to be available under that key.
    } while (key == null);
    return key;

  }

  /**
   * method for reading back a long value key
   * 
   * @param addr
   * @return
   * @throws IndexOutOfBoundsException
   */
  public long readLong(final int addr, final long nullValue)
    throws IndexOutOfBoundsException {

    final AChristmasDictionary<?> parent = this.parent;
    // cast free since we are trusting the caller
    @SuppressWarnings("unchecked")
    final int keysChunkOrder = this.keysChunkOrder;
    IChunkLong keyChunk =
      (IChunkLong) keys[addr >>> keysChunkOrder];
    final int chunkAddr = addr & ((1 << keysChunkOrder) - 1);
    long key;
    int retries = 0;

    do {
      retries++;
      if (retries > SPIN_WAITS) {
        Thread.yield();
      }

      int size = parent.size;

      if (addr >= size) {
        throw new IndexOutOfBoundsException(
          "Cannot read address " + addr + " >= " + size);
      }
      // Key chunks are filled with the null value at allocation, so nullValue marks a position
      // whose key is not written yet, and the loop keeps waiting on it.
      key = keyChunk.readLong(chunkAddr);
      // wait for the address to be available under that key.
    } while (key == nullValue);
    return key;
  }

  /**
   * method for reading back an int value key
   * 
   * @param addr
   * @return
   * @throws IndexOutOfBoundsException
   */
  public int readInt(final int addr, final int nullValue)
    throws IndexOutOfBoundsException {

    final AChristmasDictionary<?> parent = this.parent;
    // cast free since we are trusting the caller
    @SuppressWarnings("unchecked")
    final int keysChunkOrder = this.keysChunkOrder;
    IChunkInteger keyChunk =
      (IChunkInteger) keys[addr >>> keysChunkOrder];
    final int chunkAddr = addr & ((1 << keysChunkOrder) - 1);
    int key;
    int retries = 0;

    do {
      retries++;
      if (retries > SPIN_WAITS) {
        Thread.yield();
      }

      int size = parent.size;

      if (addr >= size) {
        throw new IndexOutOfBoundsException(
          "Cannot read address " + addr + " >= " + size);
      }
      key = keyChunk.readInt(chunkAddr);
      // wait for the address to be available under that key.
    } while (key == nullValue);
    return key;
  }

  /**
   * method for reading back a double value key
   * 
   * @param addr
   * @return
   * @throws IndexOutOfBoundsException
   */
  public double readDouble(final int addr, final double nullValue)
    throws IndexOutOfBoundsException {

    final AChristmasDictionary<?> parent = this.parent;
    // cast free since we are trusting the caller
    @SuppressWarnings("unchecked")
    final int keysChunkOrder = this.keysChunkOrder;
    IChunkDouble keyChunk =
      (IChunkDouble) keys[addr >>> keysChunkOrder];
    final int chunkAddr = addr & ((1 << keysChunkOrder) - 1);
    double key;
    int retries = 0;

    do {
      retries++;
      if (retries > SPIN_WAITS) {
        Thread.yield();
      }

      int size = parent.size;

      if (addr >= size) {
        throw new IndexOutOfBoundsException(
          "Cannot read address " + addr + " >= " + size);
      }
      key = keyChunk.readDouble(chunkAddr);
      // wait for the address to be available under that key.
    } while (key == nullValue);
    return key;
  }

  /**
   * method for reading back a float value key
   * 
   * @param addr
   * @return
   * @throws IndexOutOfBoundsException
   */
  public Float readFloat(final int addr, final float nullValue)
    throws IndexOutOfBoundsException {

    final AChristmasDictionary<?> parent = this.parent;
    // cast free since we are trusting the caller
    @SuppressWarnings("unchecked")
    final int keysChunkOrder = this.keysChunkOrder;
    IChunkFloat keyChunk =
      (IChunkFloat) keys[addr >>> keysChunkOrder];
    final int chunkAddr = addr & ((1 << keysChunkOrder) - 1);
    float key;
    int retries = 0;

    do {
      retries++;
      if (retries > SPIN_WAITS) {
        Thread.yield();
      }

      int size = parent.size;

      if (addr >= size) {
        throw new IndexOutOfBoundsException(
          "Cannot read address " + addr + " >= " + size);
      }
      key = keyChunk.readFloat(chunkAddr);
      // wait for the address to be available under that key.
    } while (key == nullValue);
    return key;
  }

  /**
   * Rehashing action of a range of slots of the old table, all lying in the
   * same chunk.
   */
  protected static final class RehashAction<K> extends ExecJoinAction {

    private static final long serialVersionUID = 1L;

    /**
     * thresold where the task will be splitted in two parts.
     */
    final protected static int SPLIT_THRESHOLD_ORDER = 12;

    /**
     * size (in slot) for a given job under which it should be done serially.
     */
    final protected static int SPLIT_THRESHOLD_SIZE = 1 << 12;

    final protected InnerChristmasDictionary<K> oldDic;
    final protected InnerChristmasDictionary<K> newDic;
    final protected long fromSlot;
    final protected long toSlot;

    public RehashAction(
      InnerChristmasDictionary<K> oldDic,
      InnerChristmasDictionary<K> newDic,
      long from,
      long to) {
      this.oldDic = oldDic;
      this.newDic = newDic;
      this.fromSlot = from;
      this.toSlot = to;
    }

    @Override
    protected void compute() {
      final int oldChunkOrder = this.oldDic.htChunkOrder;
      final int oldChunkMask = (1 << oldChunkOrder) - 1;
      int oldChunkId = (int) (fromSlot >>> oldChunkOrder);

      // toSlot is exclusive, and the range [fromSlot, toSlot) must lie in one old chunk. With
      // chunk order 12, the range 4096..8192 is chunk 1, offsets 0..4095.
      if (oldChunkId != (((toSlot - 1) >>> oldChunkOrder))) {
        throw new IllegalArgumentException(
          "The starting and end slots do not belong to the same chunk. Order="
            + oldChunkOrder
            + " From="
            + fromSlot
            + " To="
            + toSlot);
      }

      // let's do the some work!
      newDic.partialRehash(
        oldDic,
        oldDic.hashTable[oldChunkId],
        (int) (fromSlot & oldChunkMask),
        (int) ((toSlot - 1) & oldChunkMask));
    }

    /**
     * compute the number of jobs required for traversing a table of a given
     * size as parameter of this action.
     * 
     * @param htSize
     * @return
     */
    public static int computeNumTasks(final long htSize) {
      // This is ceiling division: 10000 slots need 3 tasks of 4096, the last one partial.
      long numTasks = (htSize / SPLIT_THRESHOLD_SIZE);

      if (numTasks * SPLIT_THRESHOLD_SIZE != htSize) {
        numTasks++;
      }
      return (int) numTasks;
    }
  };

  /**
   * method for writing in serial the key array to the given output.
   * 
   * This may not be consistent if concurrent update is ongoing.
   * 
   * @param out
   * @throws IOException
   */
  public void writeSerializedKeys(ObjectOutput out) throws IOException {
    IChunk<K>[] keys = this.keys;
    int numKeyChunks = keys.length;

    // The format is the number of chunks, then each chunk object; the readAndMap methods read
    // exactly this layout back.
    out.writeInt(numKeyChunks);
    for (int i = 0; i < numKeyChunks; i++) {
      // a priori serializable.
      out.writeObject(keys[i]);
    }
  }

  /**
   * method used in readExternal for mapping key onto the current dictionary.
   * this assume the key to be serializable (stored as such) and will simply
   * read them as array in the object and map each of those objects after
   * calling hash operation on it.
   * 
   * @param in
   * @param numKeys
   * @throws IOException
   */
  @SuppressWarnings("unchecked")
  public void readAndMapSerializedObjectKeys(ObjectInput in, int numKeys)
    throws IOException, ClassNotFoundException {
    final AChristmasDictionary<K> parent = this.parent;
    int numKeyChunks = in.readInt();
    int k = 0;
    for (int c = 0; c < numKeyChunks; c++) {
      IChunk<K> chunk = (IChunk<K>) in.readObject();
      int chunkCapacity = chunk.capacity();
      // Chunks are written whole, so the last ones may hold unused positions, and numKeys bounds
      // how many entries are mapped. Keys are remapped in their stored order.
      for (int i = 0; i < chunkCapacity && k < numKeys; k++, i++) {
        K key = chunk.read(i);

        // Hashes are not stored; they are recomputed on load with the same regularizeHash step
        // used when mapping.
        int h = AChristmasDictionary.regularizeHash(parent.hash(key));
        mapObject(key, h, null, null);
      }
    }
  }

  /**
   * method used in readExternal for mapping key onto the current dictionary.
   * this will simply read the long keys as array in the object and map each of
   * those keys after calling hash operation on it.
   * 
   * @param in
   * @param numKeys
   * @throws IOException
   */
  public void readAndMapSerializedLongKeys(ObjectInput in, int numKeys)
    throws IOException, ClassNotFoundException {
    final AChristmasDictionary<K> parent = this.parent;
    int numKeyChunks = in.readInt();
    int k = 0;
    for (int c = 0; c < numKeyChunks; c++) {
      IChunkLong chunk = (IChunkLong) in.readObject();
      int chunkCapacity = chunk.capacity();
      for (int i = 0; i < chunkCapacity && k < numKeys; k++, i++) {
        long key = chunk.readLong(i);

        int h = AChristmasDictionary.regularizeHash(parent.hashLong(key));

        mapLong(key, h, null, null);
      }
    }
  }

  /**
   * method used in readExternal for mapping key onto the current dictionary.
   * this will simply read the double keys as array in the object and map each
   * of those keys after calling hash operation on it.
   * 
   * @param in
   * @param numKeys
   * @throws IOException
   */
  public void readAndMapSerializedDoubleKeys(ObjectInput in, int numKeys)
    throws IOException, ClassNotFoundException {
    final AChristmasDictionary<K> parent = this.parent;
    int numKeyChunks = in.readInt();
    int k = 0;
    for (int c = 0; c < numKeyChunks; c++) {
      IChunkDouble chunk = (IChunkDouble) in.readObject();
      int chunkCapacity = chunk.capacity();
      for (int i = 0; i < chunkCapacity && k < numKeys; k++, i++) {
        double key = chunk.readDouble(i);

        int h = AChristmasDictionary.regularizeHash(parent.hashDouble(key));
        mapDouble(key, h, null, null);
      }
    }
  }

  /**
   * method used in readExternal for mapping key onto the current dictionary.
   * this will simply read the float keys as array in the object and map each
   * of those keys after calling hash operation on it.
   * 
   * @param in
   * @param numKeys
   * @throws IOException
   */
  public void readAndMapSerializedFloatKeys(ObjectInput in, int numKeys)
    throws IOException, ClassNotFoundException {
    final AChristmasDictionary<K> parent = this.parent;
    int numKeyChunks = in.readInt();
    int k = 0;
    for (int c = 0; c < numKeyChunks; c++) {
      IChunkFloat chunk = (IChunkFloat) in.readObject();
      int chunkCapacity = chunk.capacity();
      for (int i = 0; i < chunkCapacity && k < numKeys; k++, i++) {
        float key = chunk.readFloat(i);

        int h = AChristmasDictionary.regularizeHash(parent.hashFloat(key));
        mapFloat(key, h, null, null);
      }
    }
  }

  /**
   * method used in readExternal for mapping key onto the current dictionary.
   * this will simply read the int keys as array in the object and map each of
   * those keys using its regularized value as hash.
   * 
   * @param in
   * @param numKeys
   * @throws IOException
   */
  @SuppressWarnings("unchecked")
  public void readAndMapSerializedIntKeys(ObjectInput in, int numKeys)
    throws IOException, ClassNotFoundException {
    int numKeyChunks = in.readInt();
    int k = 0;
    for (int c = 0; c < numKeyChunks; c++) {
      IChunkInteger chunk = (IChunkInteger) in.readObject();
      int chunkCapacity = chunk.capacity();
      for (int i = 0; i < chunkCapacity && k < numKeys; k++, i++) {
        int key = chunk.readInt(i);
        // ignor hash, just regularize the int value
        int h = AChristmasDictionary.regularizeHash(key);
        mapInt(key, h, null, null);
      }
    }
  }

  /**
   * Destroy the inner dictionary. Destroy call is done on the hash chunks. The
   * keys are not concerned by this process.
   */
  public void destroy() {
    // Only the hash table chunks are released. After expandKeys the key chunk objects may still be
    // referenced by the next dictionary.
    for (IConcurrentChunkLong chunk : this.hashTable) {
      chunk.destroy().run();
    }

  }

  /**
   * create the arrayu holding the hash table
   * 
   * @param order
   * @param chunkOrder
   * @param allocator
   * @return
   */
  protected final static IConcurrentChunkLong[] createChunkedHashTableArray(
    final int order,
    final int chunkOrder,
    final IChunkAllocator allocator) {
    assert (order >= chunkOrder);

    // number of chunks we need to make for the next order
    final int numChunks = 1 << (order - chunkOrder);
    final int chunkSize = 1 << chunkOrder;

    final IConcurrentChunkLong[] arr =
      new IConcurrentChunkLong[numChunks];
    // initialize chunk array
    for (int i = 0; i < numChunks; ++i) {
      // Every chunk starts filled with EMPTY_SLOT. No stored value is ever 0, since each one
      // carries VALID_BIT or a flag (hash 0 reserved is 2), so 0 always means a free slot.
      arr[i] = allocator.allocateConcurrentChunkLong(chunkSize, EMPTY_SLOT);
    }
    return arr;
  }

  /**
   * signal the address this element holds to the other threads waiting for it..
   */
  protected final static void signalAddress(Object signal) {
    // notifyAll requires holding the object's monitor, otherwise IllegalMonitorStateException is
    // thrown.
    synchronized (signal) {
      signal.notifyAll();
    }
  }

  /**
   * Writes the given value into the hashtable slot, and wakes up the threads
   * waiting on the given inner dictionary if the previous slot value had the
   * SIGNAL flag set.
   * 
   * @param innerDic
   * @param ht
   * @param slot
   * @param value
   */
  protected final static void setAndSignalHashSlot(
    final InnerChristmasDictionary<?> innerDic,
    final IConcurrentChunkLong ht,
    final int slot,
    final long value) {
    long slotVal;

    // The CAS loop learns atomically which value it replaced. A waiter may OR SIGNAL_FLAG into the
    // slot at any moment, and a separate read followed by a write could drop a freshly set flag
    // without notifying that waiter.
    while (!ht.compareAndSet(slot, slotVal = ht.readLongVolatile(slot), value)) {
    }

    // Only a writer that replaces a flagged slot notifies. The monitor is the inner dictionary
    // passed in, so waiters must wait on that same object. mapX passes this; rehash passes the old
    // dictionary whose table holds the slot.
    if ((slotVal & SIGNAL_FLAG) != 0) {
      signalAddress(innerDic);
    }

  }

  /**
   * Waits until the given hashtable slot holds a valid address or has been
   * aborted, and returns its final value.
   * 
   * The SIGNAL flag is set on the slot so that the thread writing it notifies
   * the threads waiting on the signal object.
   * 
   * @param signal
   * @param ht
   * @param slot
   * @return
   */
  protected final static long waitForAddress(
    final Object signal,
    final IConcurrentChunkLong ht,
    final int slot) {
    // The first loop sets SIGNAL_FLAG with a CAS so that the thread publishing the slot knows
    // someone is waiting. It stops early when the slot is already valid, aborted or flagged by
    // another waiter. The real wait then happens under the signal monitor and re-reads the slot
    // before every wait. setAndSignalHashSlot writes the slot before taking that same monitor to
    // notify, so a wake-up between the read and the wait cannot be missed.
    long slotVal;
    final long exitFlags = ABORTED_FLAG | VALID_BIT;
    do {
      // we need to read the slot value with read/write barrier
      // active
      slotVal = ht.readLongVolatile(slot);
      // exit as soon as this slot is either aborted, valid
      // or already flagged for signalling
    } while ((slotVal & (exitFlags | SIGNAL_FLAG)) == 0 && !ht.compareAndSet(
      slot, slotVal, (slotVal | SIGNAL_FLAG)));

    // we check that the slot is really valid or aborted
    // and wait otherwise.
    if ((slotVal & exitFlags) == 0) {
      // hash is not valid
      synchronized (signal) {
        boolean interrupted = false;
        while (((slotVal = ht.readLongVolatile(slot)) & exitFlags) == 0) {
          try {
            // and release the lock after we have waited that
            // event.
            signal.wait();
          } catch (InterruptedException e) {
            // An interrupt does not end the wait, since the caller needs a final slot value. The
            // interrupt status is restored once the slot is settled.
            interrupted = true;
          }
        }
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }

    // return the final value read for the slot.
    return slotVal;
  }

  /**
   * utility method for plainly unpacking if a value is aborted
   * 
   * @param slotVal
   * @return
   */
  protected final static boolean isAborted(long slotVal) {
    // VALID_BIT must be clear for a slot to count as aborted. Once valid, the low bits hold the
    // address, and an address such as 4 or 6 has the ABORTED_FLAG bit set.
    return (slotVal & (VALID_BIT | ABORTED_FLAG)) == ABORTED_FLAG;
  }

  /**
   * utility method to tell if a slot holds already a valid value or not
   * 
   * @param slotVal
   * @return
   */
  protected final static boolean isValid(final long slotVal) {
    return (slotVal & VALID_BIT) != 0;
  }

  /**
   * utility method for plainly unpacking a hash value from a slot value
   * 
   * @param slotVal
   * @return
   */
  protected final static int getHash(final long slotVal) {
    // Slot layout: bits 63..32 hold the hash (or the int key itself for mapInt), bit 31 is
    // VALID_BIT, and bits 30..0 hold the address once valid. Before that, the low bits carry
    // SIGNAL (1), RESERVED (2) and ABORTED (4). The arithmetic shift restores negative values:
    // hash -3 reserved is 0xFFFFFFFD00000002, and this returns -3.
    return (int) (slotVal >> HASH_SHIFT);
  }

  /**
   * utility method for extracting unpacking address value
   * 
   * @param slotVal
   * @return
   */
  protected final static int getAddress(final long slotVal) {
    // Only the 31 address bits are returned, never VALID_BIT. For example, hash 5 valid at address
    // 6 is 0x0000000580000006 and yields 6.
    return (int) (slotVal & ADDR_MASK);
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    // This reports one child per hash table chunk and one per key chunk, grouped under hashTables
    // and keys.
    IMemoryStatisticBuilder builderHashTable = new MemoryStatisticBuilder();
    for (int i = 0; i < hashTable.length; i++) {
      builderHashTable.withChild(hashTable[i].getMemoryStatistic());
    }
    builderHashTable.withName("hashTables").withCreatorClass(this.getClass());
    IMemoryStatisticBuilder builderKey = new MemoryStatisticBuilder();
    for (int i = 0; i < keys.length; i++) {
      builderKey.withChild(keys[i].getMemoryStatistic());
    }
    builderKey.withName("keys").withCreatorClass(this.getClass());
    IMemoryStatisticBuilder builder2 = new MemoryStatisticBuilder();
    return builder2
      .withChildren(new IMemoryStatistic[] {builderHashTable.build(), builderKey.build()})
      .withName("innerDictionary")
      .withCreatorClass(this.getClass())
      .build();
  }
}
