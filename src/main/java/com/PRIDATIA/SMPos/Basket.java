/*
 * Holds a goods catalogue in memory as compact per-item index rows (ItemEntry) plus shared byte
 * arrays: packed names and prices, flags, 36-byte article/label slots and 16-byte link slots, with
 * chained hash buckets over id, code and article. loadData parses the binary goods file into these
 * arrays and links the buckets, and saveData writes them back in the same layout. insertRecord and
 * writeRecord pack an ItemRecord into a slot, and readRecord unpacks one again. A second array,
 * activeEntries, holds the current filtered and sorted view; searches, sorts and regrouping write
 * into spareEntries and then swap the two arrays. Counters, icons, update files and an external
 * barcode table are merged in by loadCounts, loadIcons, scanFolder and collectMatches, and bucket
 * heads must be reset with clearBuckets before any linking.
 */
package com.PRIDATIA.SMPos;

import android.content.res.AssetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

final class Basket {
    // Object locks for thread coordination
    static final Object LOCK_READ = new Object();
    /**
     * initializeLocked takes this lock while already holding LOCK_READ; taking the two in that
     * same nesting order wherever both are needed avoids a lock-order deadlock.
     */
    static final Object LOCK_WRITE = new Object();
    /**
     * Unpacked, mutable form of one item that callers pass in and get back: readRecord fills it
     * from the packed arrays and writeRecord packs it. Only part of it reaches the goods file: id,
     * code, stock, counter, name, visibility, unit, department, the first eight price and
     * cost/stock slots, flags, article, label, the upper halves of the two dates and the four link
     * values.
     */
    final static class ItemRecord{
        /**
         * Sixteen slots, but writeRecord packs only slots 0 to 7; readRecord places each stored
         * price by the slot number kept in its low nibble.
         */
        int [] prices = new int[16];
        /**
         * Only slots 0 to 7 are written, each followed in the data bytes by the matching stocks
         * slot, both as little-endian ints.
         */
        int [] costs = new int[16];
        /**
         * Stored interleaved with costs: writeRecord emits cost then stock for each of the first
         * eight slots.
         */
        int [] stocks = new int[16];
        /**
         * Links further matches when a lookup returns several records (findAllByCode,
         * collectMatches); a record fresh from readRecord has it null.
         */
        transient ItemRecord next = null;
        /**
         * When true, addRecord ends in saveIcon, which replaces the icon files of the item; both
         * constructors clear it, so a copied record does not rewrite the icon.
         */
        boolean iconChanged;
        byte [] iconData;
        int id;
        /**
         * Zero means no code: such entries are left out of the code buckets and cannot be found by
         * code.
         */
        long code;
        /**
         * Narrowed to int when packed into the entry.
         */
        long stock;
        /**
         * Written only when insertRecord is called with keepCounter; otherwise the slot keeps its
         * previous counter, or 0 for a new slot.
         */
        long counter;
        /**
         * Stored as at most 255 characters (then trimmed) and 255 bytes. When flags bit 1 is set,
         * readRecord splits the text at the first tab, e.g. "Cola\t0.5 l" gives name "Cola" and
         * description "0.5 l".
         */
        String name;
        String description;
        boolean visible;
        /**
         * Only the low three bits survive, in attribute bits 1 to 3: a unit of 9 packs as (9 << 1)
         * & 0xE = 2 and reads back as 1.
         */
        byte unit;
        byte type;
        /**
         * Kept in the per-entry flags array: bit 0 marks the item as shown for the view filters,
         * bit 1 enables the tab split of the name, and bit 3 is overwritten from taxable on every
         * write.
         */
        byte flags;
        /**
         * Kept in the first 16 bytes of the names slot; digit-only texts of 16 bytes or more are
         * packed two digits per byte by encodeCode, and this slot feeds the name bucket hash.
         */
        String article;
        /**
         * Kept raw in the next 16 bytes, cut to 16 bytes; readRecord drops one leading '#'.
         */
        String label;
        /**
         * Only bits 16 to 31 are stored, so the low half reads back as zero: 0x00123456 is stored
         * as bytes 0x12, 0x00 and comes back as 0x00120000. The same holds for dateValue.
         */
        int dateLimit;
        int dateValue;
        /**
         * This and the next three ints fill the 16-byte meta slot in order, each little-endian.
         */
        int refId;
        /**
         * Read straight from meta offset 4 by rebuildActiveList, computeReachable and the link
         * filter of the search, where 0 means no link.
         */
        int linkId;
        int tagValue;
        int extraValue;
        boolean taxable;    // sold by weight (dividable); kept in the goods file as flags bit 3
        // Item data the screens, documents and printers carry that the goods file has no place
        // for: kept in memory (and in document and journal records) only.
        byte department;    // 0 to 15; unlike the rest, kept in the goods file (attribute bits 4-7)
        /**
         * writeRecord and readRecord leave this and the fields below it alone; only the copy
         * constructor carries them.
         */
        byte departmentIndex;
        byte taxIndex;
        int dep;
        int departmentId;
        int departmentCode;
        int tax;
        int taxGroup;
        int taxCode;
        int tare;
        int decimals;
        int version;
        int pricePlan;
        int stockPlan;
        int sortOrder;
        int groupId;
        int layoutId;
        int category;
        int addFlags;
        int param1;
        int param2;
        int param3;
        int param4;
        int createdAt;
        int updatedAt;
        int expiresAt;
        int receivedAt;
        int sellByDays;
        int currentId;
        int localCode;
        int lineNo;
        int position;
        int slot;
        long number;
        long price;
        long amount;
        String prefix;
        String printTime;
        /**
         * The copy constructor clones this without a null check, so a record used as a copy source
         * needs it non-null, while timeDiscounts may be null.
         */
        int [] groupDiscounts = new int[16];
        int [] timeDiscounts;
        ItemRecord(){
            iconChanged = false;
            iconData = null;
        }
        /**
         * Copies every value field of the source and clones its arrays, so later edits to either
         * record do not reach the other. iconChanged and iconData start cleared and next stays
         * null, so the copy carries no pending icon change and no match chain.
         */
        ItemRecord(ItemRecord source){
            iconChanged = false;
            iconData = null;
            id = source.id;
            code = source.code;
            stock = source.stock;
            counter = source.counter;
            name = source.name;
            description = source.description;
            visible = source.visible;
            unit = source.unit;
            type = source.type;
            flags = source.flags;
            article = source.article;
            label = source.label;
            dateLimit = source.dateLimit;
            dateValue = source.dateValue;
            refId = source.refId;
            linkId = source.linkId;
            tagValue = source.tagValue;
            extraValue = source.extraValue;
            taxable = source.taxable;
            department = source.department;
            departmentIndex = source.departmentIndex;
            taxIndex = source.taxIndex;
            dep = source.dep;
            departmentId = source.departmentId;
            departmentCode = source.departmentCode;
            tax = source.tax;
            taxGroup = source.taxGroup;
            taxCode = source.taxCode;
            tare = source.tare;
            decimals = source.decimals;
            version = source.version;
            pricePlan = source.pricePlan;
            stockPlan = source.stockPlan;
            sortOrder = source.sortOrder;
            groupId = source.groupId;
            layoutId = source.layoutId;
            category = source.category;
            addFlags = source.addFlags;
            param1 = source.param1;
            param2 = source.param2;
            param3 = source.param3;
            param4 = source.param4;
            createdAt = source.createdAt;
            updatedAt = source.updatedAt;
            expiresAt = source.expiresAt;
            receivedAt = source.receivedAt;
            sellByDays = source.sellByDays;
            currentId = source.currentId;
            localCode = source.localCode;
            lineNo = source.lineNo;
            position = source.position;
            slot = source.slot;
            number = source.number;
            price = source.price;
            amount = source.amount;
            prefix = source.prefix;
            printTime = source.printTime;
            groupDiscounts = source.groupDiscounts.clone();
            timeDiscounts = source.timeDiscounts == null ? null : source.timeDiscounts.clone();
            // The three 16-slot arrays come from this record's own field initializers; copying
            // element by element fills them without sharing the source arrays.
            for(int index = 0 ; index < 16; index++){
                prices[index] = source.prices[index];
                costs[index] = source.costs[index];
                stocks[index] = source.stocks[index];
            }
        }
    }

    /**
     * Fixed-size index row per item. The first fields match the 24 bytes each row takes in the
     * goods file: id (4), code (8), stock (4), counter (4), then attributes, name length, pair
     * count and price count as single bytes; the rest is rebuilt in memory.
     */
    private final static class ItemEntry{
        /**
         * Storage position in entries, fixed for the entry's life; flags, names and meta are
         * addressed at index, index*36 and index*16, so filtering or sorting the view moves
         * entries around but never changes this.
         */
        int index;
        int id;
        long code;
        int stock;
        int counter;
        /**
         * Bit 0 visible, bits 1 to 3 unit, bits 4 to 7 department; as it is a signed byte, readers
         * shift and then mask, e.g. 0xD5 gives department 13.
         */
        byte attributes;
        short nameLength;
        /**
         * Number of 8-byte cost/stock pairs that follow the prices in data.
         */
        byte pairCount;
        /**
         * Number of 2-byte price slots that follow the name in data.
         */
        byte priceCount;
        /**
         * Start of this entry's name in data; not kept in the file but summed from the lengths of
         * the earlier rows when loading.
         */
        int dataOffset;
        /**
         * Next entry index in the same id bucket, -1 at the end of the chain; nextByCode and
         * nextByName do the same for the other two tables.
         */
        int nextById;
        int nextByCode;
        /**
         * In standalone baskets adjustCount reuses this as a running total of positive amounts,
         * and readRecord hands it back as refId.
         */
        int nextByName;
        /**
         * Set by computeReachable for shown entries reached through a chain of links from a hidden
         * entry; rebuildFilter keeps a shown entry only when this is set.
         */
        boolean reachable;
        /**
         * Cached icon bytes, filled by loadIcons or on the first openIcon, cleared by saveIcon so
         * the next openIcon rereads the file.
         */
        byte [] icon;
    }

    /**
     * From the goods file header; a zero there is replaced by a value derived from the file
     * checksum, and saveData stamps the current time unless in snapshot mode.
     */
    long timestamp = 0L;
    /**
     * Read from the header of a version 3 counts file.
     */
    long lastCode = 0L;
    long pricesDate = 0L; // date SyncWorker stamps into bytes 8 to 15 of the prices file
    /**
     * Read from the icons file header.
     */
    long lastCodeHigh = 0L;
    /**
     * All entries in storage order; the first count are in use, and any beyond are preallocated
     * spares from growth in steps of 100.
     */
    private ItemEntry [] entries;
    /**
     * Current view: the first sortedCount elements are the entries the list shows, in display
     * order.
     */
    private ItemEntry [] activeEntries;
    /**
     * Scratch array of the same capacity; filters and regrouping write into it and then swap it
     * with activeEntries, so no array is allocated per filter.
     */
    private ItemEntry [] spareEntries;
    /**
     * Packed name, price and cost/stock bytes of every entry, reached through dataOffset; it keeps
     * slack beyond dataLength for further writes.
     */
    private byte [] data;
    /**
     * One byte per storage index; null when the loaded file had no flags chunk, in which case
     * readRecord reports 0 and accepts treats every item as not shown.
     */
    private byte [] flags;
    /**
     * Thirty-six bytes per storage index: 16 article bytes, 16 label bytes, then the upper two
     * bytes of dateLimit and of dateValue.
     */
    private byte [] names;
    /**
     * Sixteen bytes per storage index: refId, linkId, tagValue and extraValue as little-endian
     * ints.
     */
    private byte [] meta;
    /**
     * Must stay a power of two so CAPACITY_MASK picks the bucket: id 1030 & 1023 lands in bucket
     * 6.
     */
    private final static int CAPACITY = 1024;
    private final static int CAPACITY_MASK = CAPACITY-1;
    /**
     * Head storage index of each id chain, -1 for empty. The array starts as zeros, which would
     * read as a chain through entry 0, so clearBuckets or enableFlatMode must run before the first
     * link or lookup; copy() shares it with the clone.
     */
    private int[] idBuckets = new int[CAPACITY];
    /**
     * Chain heads keyed by the low 8 bits of code; code 0 is never linked.
     */
    private int[] codeBuckets = new int[256];
    /**
     * Chain heads keyed by the XOR of bytes 0, 1, 3 and 8 of the 16-byte article slot;
     * linkBuckets, unlinkBuckets and findByNumericText compute it identically.
     */
    private int[] nameBuckets = new int[256];

    /**
     * Mode of the last text search; a different mode makes the next search start from the full
     * list.
     */
    private int filterMode;
    /**
     * Text of the last search; null when the view is not text-filtered, and a new search then
     * starts from the current view.
     */
    private String searchText = null;
    /**
     * Last mode passed to sortActive, -1 when unsorted; searches re-sort with it.
     */
    private int sortMode = -1;

    /**
     * Checksum of the loaded goods file, or derived from the timestamp after a save or
     * setSnapshot; a version 1 counts file must match it.
     */
    private int checksum;
    /**
     * Starts true. getDataDirectory replaces it once from a profile preference; while true,
     * scanFolder does nothing, getDataFile returns the main goods file without fallbacks, and
     * getDataDirectory clears legacyFormat.
     */
    private boolean loaded = true;
    /**
     * Set by every writeRecord; computeReachable redoes its chain walk only when it is set.
     */
    private boolean orderDirty = true;
    private boolean reservedFlag = false;

    private int count = 0; // number of items
    /**
     * Zero means not yet derived: the next generated id triggers a scan for the highest stored id.
     */
    private int nextId = 0; // next id for generated items
    /**
     * Zero while count is nonzero means unknown: loadData does not set it, so writeRecord derives
     * it from the last entry on its first call.
     */
    private int dataLength = 0; // length of data
    /**
     * Number of valid leading elements of activeEntries; equals count when no filter applies.
     */
    private int sortedCount = 0;

    /**
     * One comparator for every basket: sortActive sets its mode and data array right before
     * sorting, so sorts of two baskets must not run at the same time.
     */
    private static final ItemSorter sorter = new ItemSorter();
    private boolean dirty; // true if records were modified
    /**
     * Passed unchanged to CacheSyncer.syncWith by prepareData, scanFolder and initializeLocked.
     */
    private int countA = 0;
    private int countB = 0;

    private boolean standalone = false; // temp or archive Basket
    /**
     * Set by setSnapshot. insertRecord then keeps ids as given and skips duplicate lookups and
     * resetOrder, writeRecord skips bucket linking, and saveData writes even when count is 0.
     */
    private boolean snapshotMode = false;
    /**
     * While true, addRecord only maps items onto existing ids, saveData writes nothing outside
     * snapshot mode, and loadCounts reads the counts file.
     */
    private boolean legacyFormat = AppContext.legacyDefault;
    private String fileSuffix = AppContext.dataFolderName;
    /**
     * Guards getDataDirectory so the loaded preference is read only on its first call.
     */
    private boolean countsWritten = false;
    /**
     * Set when loadData fails; saveData then refuses to write, so a damaged goods file is not
     * replaced by a partial catalogue.
     */
    private boolean loadFailed = false;

    Basket(){
    }

    /**
     * Stores an item and returns the id it ends up with. Outside snapshot mode, an item with an id
     * of 1000000 or more is matched to a stored item by code, then by article, and takes its id,
     * or else gets the next free id; other items keep their id and are matched by it. A matched
     * item whose content differs is rewritten in its old slot; otherwise the item is appended,
     * growing every per-entry array by 100 when full.
     */
    private final int insertRecord(ItemRecord item, boolean keepCounter) {
        boolean snapshot = snapshotMode;
        ItemRecord stored;
        int id;
        if (!snapshot && item.id >= 1000000) {
            // generated ids continue after the highest known id
            if (nextId == 0) {
                // First generated id: one pass over the stored ids, e.g. ids 5, 17 and 1200 give
                // nextId 1201.
                for (int index = 0; index < count; index++) {
                    int existing = entries[index].id;
                    if (existing >= nextId) {
                        nextId = existing + 1;
                    }
                }
                // An empty catalogue starts generated ids at 1000.
                if (nextId == 0) {
                    nextId = 1000;
                }
            }
            if (item.code > 0L) {
                stored = findByCode(item.code);
                // A code below 1000000 that already exists is dropped from the item (set to 0);
                // the item can then still match by article or be stored as new. A larger code lets
                // the item take over the stored item's id.
                if (stored != null && item.code < 1000000L) {
                    item.code = 0L;
                    stored = null;
                }
            } else {
                stored = null;
            }
            if (stored == null && item.article != null) {
                stored = findByText(item.article);
            }
            if (stored == null) {
                id = nextId++;
            } else {
                id = stored.id;
            }
        } else {
            // Keeps nextId ahead of explicit ids once it is derived: with nextId 1201, storing id
            // 1500 moves it to 1501.
            if (nextId != 0 && item.id >= nextId) {
                nextId = item.id + 1;
            }
            if (!snapshot) {
                stored = findById(item.id);
            } else {
                stored = null;
            }
            id = item.id;
        }
        // Any insert invalidates the current search and sort, so the view goes back to storage
        // order before the arrays change.
        if (!snapshotMode) {
            resetOrder();
        }
        if (stored != null) {
            // An unchanged item returns without writing, leaving dirty and the data bytes as they
            // were.
            if (!ActionGate.contentDiffers(item, stored)) {
                return id;
            }
            // stored is an unpacked copy without its storage index, so the slot is found again
            // through the id chain.
            int index = idBuckets[id & CAPACITY_MASK];
            while (index >= 0) {
                if (entries[index].id == id) {
                    break;
                }
                index = entries[index].nextById;
            }
            if (index < 0) {
                return id;
            }
            // Loaded files may lack these chunks, but writeRecord writes into all three; sizing
            // them to count covers every existing slot.
            if (flags == null) {
                flags = new byte[count];
            }
            if (names == null) {
                names = new byte[count * 36];
            }
            if (meta == null) {
                meta = new byte[count * 16];
            }
            // Must run before writeRecord: the name bucket is recomputed from the current names
            // bytes, which writeRecord overwrites, and relinking without unlinking would put the
            // entry in its chains twice.
            unlinkBuckets(index);
            writeRecord(index, id, item, keepCounter);
            return id;
        }
        // Grows the entry arrays together by 100 slots; new ItemEntry objects are created for
        // every spare slot so writeRecord can fill one without allocating.
        if (entries == null || entries.length == count) {
            ItemEntry [] grown = new ItemEntry[count + 100];
            for (int index = 0; index < count; index++) {
                grown[index] = entries[index];
            }
            entries = grown;
            // The view array is rebuilt in storage order, so any earlier view order is lost here;
            // spareEntries starts empty because filters fill it before reading it.
            activeEntries = new ItemEntry[count + 100];
            for (int index = 0; index < count; index++) {
                activeEntries[index] = entries[index];
            }
            spareEntries = new ItemEntry[count + 100];
            for (int index = count; index < count + 100; index++) {
                entries[index] = activeEntries[index] = new ItemEntry();
                entries[index].index = index;
                entries[index].counter = 0;
            }
            // flags, names and meta grow with the same 100-slot slack and keep their existing
            // count rows.
            byte [] growFlags = new byte[count + 100];
            if (flags != null) {
                System.arraycopy(flags, 0, growFlags, 0, count);
            }
            flags = growFlags;
            byte [] growNames = new byte[(count + 100) * 36];
            if (names != null) {
                System.arraycopy(names, 0, growNames, 0, count * 36);
            }
            names = growNames;
            byte [] growMeta = new byte[(count + 100) * 16];
            if (meta != null) {
                System.arraycopy(meta, 0, growMeta, 0, count * 16);
            }
            meta = growMeta;
        }
        // The new entry takes the first free slot, and count and sortedCount grow together, so the
        // new item appears at the end of the view.
        writeRecord(count, id, item, keepCounter);
        sortedCount = ++count;
        return id;
    }

    /**
     * Finds an entry by id through its bucket chain; id 2049 is looked up in bucket 2049 & 1023 =
     * 1. Returns null when the catalogue is empty, where entries may still be null, or when the id
     * is absent.
     */
    private final ItemEntry findEntry(int id){
        if (count == 0) {
            return null;
        }
        int index = idBuckets[id & CAPACITY_MASK];
        while (index >= 0) {
            if (entries[index].id == id) {
                return entries[index];
            }
            index = entries[index].nextById;
        }
        return null;
    }

    /**
     * Pushes the entry onto the head of its id chain and, when it has them, its code and name
     * chains. An entry with code 0, or with an article slot starting with a zero byte, is left out
     * of those two tables.
     */
    private final void linkBuckets(ItemEntry entry) {
        int index = entry.index;
        int idBucket = entry.id & CAPACITY_MASK;
        entry.nextById = idBuckets[idBucket];
        idBuckets[idBucket] = index;
        if (entry.code != 0) {
            int codeBucket = (int)(entry.code & 255);
            entry.nextByCode = codeBuckets[codeBucket];
            codeBuckets[codeBucket] = index;
        }
        if (names != null) {
            int offset = index * 36;
            if (names[offset] != 0) {
                // Example: article "AB", stored as 'A', 'B' then zeros, hashes to 0x41 ^ 0x42 ^ 0
                // ^ 0 = 0x03.
                int nameBucket = (names[offset] ^ names[offset + 1] ^ names[offset + 3] ^ names[offset + 8]) & 255;
                entry.nextByName = nameBuckets[nameBucket];
                nameBuckets[nameBucket] = index;
            }
        }
    }

    /**
     * Removes a storage index from all three chains, either by moving the bucket head past it or
     * by relinking its predecessor. The name hash is recomputed from the names bytes, so they must
     * still hold what linkBuckets hashed.
     */
    private void unlinkBuckets(int index) {
        ItemEntry entry = entries[index];
        int idBucket = entry.id & CAPACITY_MASK;
        if (idBuckets[idBucket] == index) {
            idBuckets[idBucket] = entry.nextById;
        } else {
            int probe = idBuckets[idBucket];
            while (probe >= 0) {
                ItemEntry previous = entries[probe];
                if (previous.nextById == index) {
                    previous.nextById = entries[index].nextById;
                    break;
                }
                probe = previous.nextById;
            }
        }
        // Code 0 was never linked, so there is nothing to remove.
        if (entries[index].code != 0) {
            ItemEntry clearing = entries[index];
            int codeBucket = (int)(clearing.code & 255);
            if (codeBuckets[codeBucket] == index) {
                codeBuckets[codeBucket] = clearing.nextByCode;
            } else {
                int probe = codeBuckets[codeBucket];
                while (probe >= 0) {
                    ItemEntry previous = entries[probe];
                    if (previous.nextByCode == index) {
                        previous.nextByCode = entries[index].nextByCode;
                        break;
                    }
                    probe = previous.nextByCode;
                }
            }
        }
        if (names != null) {
            int offset = index * 36;
            if (names[offset] != 0) {
                int nameBucket = (names[offset] ^ names[offset + 1] ^ names[offset + 3] ^ names[offset + 8]) & 255;
                if (nameBuckets[nameBucket] == index) {
                    nameBuckets[nameBucket] = entries[index].nextByName;
                } else {
                    int probe = nameBuckets[nameBucket];
                    while (probe >= 0) {
                        ItemEntry previous = entries[probe];
                        if (previous.nextByName == index) {
                            previous.nextByName = entries[index].nextByName;
                            return;
                        }
                        probe = previous.nextByName;
                    }
                }
            }
        }
    }

    /**
     * Brings the view back to storage order when a search or sort is active and clears both, so
     * the next search starts from the full list.
     */
    private final void resetOrder() {
        if (searchText != null || sortMode != -1) {
            // The spare slots too, as a new item takes the next one
            for (int i = 0; i < activeEntries.length; i++) {
                activeEntries[i] = entries[i];
            }
            sortedCount = count;
            searchText = null;
            sortMode = -1;
        }
    }

    /**
     * Regroups the current view and keeps the order inside each group: shown entries with no link,
     * then shown entries with a link, then hidden ones. For example, [A hidden, B shown with link
     * 0, C shown with link 7] becomes [B, C, A]. Does nothing without flags or meta, or with an
     * empty view.
     */
    private final void rebuildActiveList() {
        ItemEntry [] dst = spareEntries;
        if (flags != null && sortedCount != 0 && meta != null) {
            int index = 0;
            // Shown entries without link
            for (int i = 0; i < sortedCount; i++) {
                ItemEntry entry = activeEntries[i];
                if ((flags[entry.index] & 1) != 0) {
                    int offset = entry.index * 16 + 4;
                    // linkId is the little-endian int at meta offset 4; the top byte is left
                    // unmasked so it carries the sign.
                    int link = (meta[offset] & 0xFF)
                            | ((meta[offset + 1] & 0xFF) << 8)
                            | ((meta[offset + 2] & 0xFF) << 16)
                            | (meta[offset + 3] << 24);
                    if (link == 0) {
                        dst[index++] = entry;
                    }
                }
            }
            // Shown entries with link
            for (int i = 0; i < sortedCount; i++) {
                ItemEntry entry = activeEntries[i];
                if ((flags[entry.index] & 1) != 0) {
                    int offset = entry.index * 16 + 4;
                    int link = (meta[offset] & 0xFF)
                            | ((meta[offset + 1] & 0xFF) << 8)
                            | ((meta[offset + 2] & 0xFF) << 16)
                            | (meta[offset + 3] << 24);
                    if (link != 0) {
                        dst[index++] = entry;
                    }
                }
            }
            // Hidden entries
            for (int i = 0; i < sortedCount; i++) {
                ItemEntry entry = activeEntries[i];
                if ((flags[entry.index] & 1) == 0) {
                    dst[index++] = entry;
                }
            }
            // Each entry lands in exactly one group, so the count is unchanged.
            sortedCount = index;
            // The arrays are swapped instead of copied; the old view becomes the next scratch
            // buffer.
            spareEntries = activeEntries;
            activeEntries = dst;
        }
    }

    /**
     * Packs an item into the entry at the given storage index and links it into the buckets. Name,
     * prices and cost/stock pairs are appended at dataLength, so rewriting an entry leaves its old
     * bytes unused in data; saveData copies only each entry's current range, so those bytes are
     * dropped on save. flags, names and meta must already cover the index.
     */
    private final void writeRecord(int index, int id, ItemRecord item, boolean keepCounter){
        ItemEntry entry = entries[index];
        dirty = true;
        orderDirty = true;
        entry.id = id;
        entry.code = item.code;
        // Without keepCounter the entry keeps its previous counter, or 0 for a freshly created
        // slot.
        if (keepCounter) {
            entry.counter = (int) item.counter;
        }
        entry.stock = (int) item.stock; // stock is 'int' not 'long'
        // Example: visible, unit 2 and department 5 give 1 | 4 | 0x50 = 0x55; departments above 15
        // do not fit in the top four bits.
        entry.attributes = (byte) (
                (item.visible ? 1 : 0) | ((item.unit << 1) & 0xE)
                        | (item.department << 4));
        // if data position is unknown, calculate it from the last entry
        if (dataLength == 0 && count != 0) {
            // loadData leaves dataLength at 0, so the first write after a load derives the end of
            // the used data from the last entry, whose bytes the loader placed last.
            dataLength = entries[count - 1].dataOffset + entries[count - 1].nameLength;
            dataLength += entries[count - 1].priceCount * 2 + entries[count - 1].pairCount * 8;
        }

        // if we have no memory in byteData
        if (data == null || data.length < dataLength + 1000) {
            // Keeps at least 1000 free bytes past dataLength, more than one record needs: at most
            // 255 name bytes, 16 price bytes and 64 pair bytes, 335 in all.
            byte [] grown = new byte [dataLength + 10000];
            if (dataLength > 0) {
                System.arraycopy(data, 0, grown, 0, dataLength);
            }
            data = grown;
        }

        // write item
        entry.dataOffset = dataLength;
        if (item.name == null || item.name.length()==0){
            entry.nameLength = 0;
        } else {
            String name = item.name;
            // Cuts to 255 characters first; the encoded bytes may still be longer, so their length
            // is clipped to 255 as well.
            if (name.length() > 0xFF){
                name = name.substring(0, 0xFF).trim();
            }
            byte [] nameBytes = name.getBytes(AppContext.defaultCharset);
            entry.nameLength = (short) nameBytes.length;
            if (entry.nameLength > 0xFF) {
                entry.nameLength = 0xFF;
            }
            System.arraycopy(nameBytes, 0, data, dataLength, entry.nameLength);
            dataLength+= entry.nameLength;
        }

        // Prices: 8 slots, each packed into 2 bytes as (value << 4) | slot
        entry.priceCount = 8;
        for (int index2=0; index2 < entry.priceCount; index2++){
            int price = item.prices[index2];
            // values from 2000 are stored divided by 5 with the high bit set, out of range gets a marker
            int packed = (price >= 0 && price <= 10000
                    ? (price < 2000 ? price << 4 : ((price / 5) << 4) | 0x8000)
                    : 64768) | index2;
            // Example: price 150 in slot 2 packs to (150 << 4) | 2 = 0x0962, stored low byte first
            // as 0x62, 0x09; price 5000 in slot 1 packs to (1000 << 4) | 0x8000 | 1 = 0xBE81.
            // Values from 2000 up lose their remainder by 5, so 2003 reads back as 2000, and
            // out-of-range values read back as 10000, the same as 10000 itself.
            data[dataLength++] = (byte) packed;
            data[dataLength++] = (byte) (packed >> 8);
        }

        // Eight pairs of cost then stock, each a little-endian int, 64 bytes in all.
        entry.pairCount = 8;
        for (int index2=0; index2 < entry.pairCount; index2++){
            int cost = item.costs[index2];
            data[dataLength++] = (byte) cost;
            data[dataLength++] = (byte) (cost >> 8);
            data[dataLength++] = (byte) (cost >> 16);
            data[dataLength++] = (byte) (cost >> 24);

            int stock = item.stocks[index2];
            data[dataLength++] = (byte) stock;
            data[dataLength++] = (byte) (stock >> 8);
            data[dataLength++] = (byte) (stock >> 16);
            data[dataLength++] = (byte) (stock >> 24);

        }

        // write special
        flags[index] = (byte) (item.taxable ? item.flags | 8 : item.flags & ~8);
        int offset = index * 36;
        encodeCode(item.article, names, offset);
        offset += 16;
        encodeName(item.label, names, offset);
        offset += 16;
        // Only the upper two bytes of each date are stored, matching how readRecord rebuilds them.
        names[offset++] = (byte) (item.dateLimit >> 16);
        names[offset++] = (byte) (item.dateLimit >> 24);
        names[offset++] = (byte) (item.dateValue >> 16);
        names[offset] = (byte) (item.dateValue >> 24);

        offset = index * 16;
        meta[offset++] = (byte) item.refId;
        meta[offset++] = (byte) (item.refId >> 8);
        meta[offset++] = (byte) (item.refId >> 16);
        meta[offset++] = (byte) (item.refId >> 24);
        meta[offset++] = (byte) item.linkId;
        meta[offset++] = (byte) (item.linkId >> 8);
        meta[offset++] = (byte) (item.linkId >> 16);
        meta[offset++] = (byte) (item.linkId >> 24);
        meta[offset++] = (byte) item.tagValue;
        meta[offset++] = (byte) (item.tagValue >> 8);
        meta[offset++] = (byte) (item.tagValue >> 16);
        meta[offset++] = (byte) (item.tagValue >> 24);
        meta[offset++] = (byte) item.extraValue;
        meta[offset++] = (byte) (item.extraValue >> 8);
        meta[offset++] = (byte) (item.extraValue >> 16);
        meta[offset] = (byte) (item.extraValue >> 24);

        // Entries written in snapshot mode are not linked, so the id, code and name lookups do not
        // find them.
        if (!snapshotMode) linkBuckets(entry);
    }

    /**
     * Marks as reachable each shown entry that a chain of linkIds starting at a hidden entry
     * passes through. Example: hidden H links to 12, 12 links to 30, 30 has link 0, and 12 and 30
     * are shown, so both become reachable. Without flags or meta every entry counts as reachable.
     * The walk runs only when a write has happened since the last one.
     */
    private final void computeReachable(){
        if (orderDirty && count != 0){
            if (flags != null && meta != null) {
                // Clear reachable flags
                for (int i = 0; i < count; i++) entries[i].reachable = false;
                // Follow the link chains starting at hidden entries and mark the shown ones
                for (int i = 0; i < count; i++){
                    ItemEntry entry = entries[i];
                    // Chains start only at hidden entries.
                    if ((flags[entry.index] & 1) != 0) continue;
                    int offset = entry.index * 16 + 4;
                    int link = (meta[offset++] & 0xFF) | ((meta[offset++] & 0xFF) << 8)
                            | ((meta[offset++] & 0xFF) << 16) | (meta[offset] << 24);
                    while (link != 0){
                        ItemEntry entryB = findEntry(link);
                        // Stops at an unknown id or at an entry already marked, which also ends
                        // cycles such as 12 → 30 → 12; a hidden entry ends the chain too.
                        if (entryB == null || entryB.reachable) break;
                        if ((flags[entryB.index] & 1) == 0) break;
                        entryB.reachable = true;
                        int pre = entryB.index * 16 + 4;
                        link = (meta[pre++] & 0xFF) | ((meta[pre++] & 0xFF) << 8)
                                | ((meta[pre++] & 0xFF) << 16) | (meta[pre] << 24);
                    }
                }
            } else {
                for (int i = 0; i < count; i++) entries[i].reachable = true;
            }
            orderDirty = false;
        }
    }

    /**
     * Rebuilds the view from its current elements: first the shown entries reached by a link
     * chain, then the hidden ones. Shown entries that no chain reaches drop out, so sortedCount
     * can shrink. Nothing changes without flags or meta, or with an empty view.
     */
    final void rebuildFilter(){
        if (flags != null && sortedCount != 0 && meta != null){
            computeReachable();
            ItemEntry [] dst = spareEntries;
            int index = 0;
            // Phase 1: shown and reachable
            for (int i = 0; i < sortedCount; i++) {
                ItemEntry entry = activeEntries[i];
                if ((flags[entry.index] & 1) != 0 && entry.reachable) {
                    dst[index++] = entry;
                }
            }
            // Phase 2: hidden
            for (int i = 0; i < sortedCount; i++) {
                ItemEntry entry = activeEntries[i];
                if ((flags[entry.index] & 1) == 0) {
                    dst[index++] = entry;
                }
            }
            // Counts only what survived, unlike rebuildActiveList, which keeps every entry.
            sortedCount = index;
            spareEntries = activeEntries;
            activeEntries = dst;
        }
    }

    /**
     * Sorts the current view by the given mode and regroups it with rebuildActiveList, so the sort
     * order holds inside each group. The mode is kept so that later searches can re-sort.
     */
    final void sortActive(int mode){
        if (count == 0) {
            return;
        }
        sortMode = mode;
        // The shared static sorter is pointed at this basket's mode and data before sorting,
        // because name comparisons read name bytes through dataOffset.
        sorter.sortMode = mode;
        sorter.nameBytes = data;
        try {
            // Any exception from the sort is ignored, and the regrouping still runs.
            Arrays.sort(activeEntries, 0, sortedCount, sorter);
        } catch (Exception e) {}
        rebuildActiveList();
    }

    /**
     * Reports which of the 16 departments occur among the stored entries.
     */
    final boolean[] flagsUsed(){
        boolean results[] = new boolean[16];
        for(int index=0; index<16; index++) {
            results[index] = false;
        }
        for(int index=0; index<count; index++) {
            // Shifting the signed attribute byte keeps its sign, so the mask is needed: 0xD5 (-43)
            // >> 4 = -3, and -3 & 0xF = 13.
            results[(entries[index].attributes >> 4) & 0xF] = true;
        }
        return results;
    }

    /**
     * Fills a 16-byte slot from a text and returns true. A null or empty text leaves zeros, and
     * texts under 16 bytes are copied raw. Longer digit-only texts are packed after a 0xBB marker,
     * two digits per byte, each digit plus one so that a zero nibble ends the number; any other
     * text goes to encodeName. Example: "1234567890123456" becomes 0xBB 0x23 0x45 0x67 0x89 0xA1
     * 0x23 0x45 0x67, then zeros.
     */
    final static boolean encodeCode(String text, byte [] dest, int offset){
        // check input
        for (int index = 0; index< 16; index++) {
            dest[offset + index] = 0;
        }
        if (text == null || text.isEmpty()){
            return true;
        }
        byte [] textBytes = text.getBytes(AppContext.defaultCharset);
        if (textBytes.length < 16){
            for (int index = 0; index < textBytes.length; index++) {
                dest[offset + index] = textBytes[index];
            }
            return true;
        }

        // BCD encode
        int pos = offset + 1;
        dest[offset] = (byte)0xBB;
        // At most 10 pairs, so digits after the 20th are dropped; 17 digits need (17 + 1) / 2 = 9
        // bytes, the last with only a high nibble.
        int pairs = textBytes.length>20? 10: (textBytes.length+1)/2;
        int index = 0;
        while (pairs > 0){
            // Check input
            int first = textBytes[index];
            // The fallback clears the slot again, so partly written packed digits do not survive.
            if (first < '0' || first > '9'){
                return encodeName(text, dest, offset);
            }
            int index2 = index + 1;
            if (index2 < textBytes.length) {
                byte second = textBytes[index2];
                if (second != 0 && (second < '0' || second > '9')) {
                    return encodeName(text, dest, offset);
                }
            }
            // Encode first digit
            byte packed = dest[pos] = (byte)(((first - '0') + 1) << 4);
            // Encode second digit
            if (index2 < textBytes.length) {
                int second = textBytes[index2];
                if (second != 0) {
                    dest[pos] = (byte) (packed | ((second - '0') + 1));
                }
            }
            pairs--;
            pos++;
            index += 2;
        }
        return true;

    }
    /**
     * Copies at most the first 16 bytes of the encoded text into a zero-filled slot; a text of 16
     * bytes or more gets no zero terminator, which readName allows for by stopping at 16.
     */
    final static boolean encodeName(String text, byte [] dest, int offset){
        // check input
        for (int index = 0; index< 16; index++) {
            dest[offset + index] = 0;
        }
        if (text == null || text.isEmpty()){
            return true;
        }
        byte [] textBytes = text.getBytes(AppContext.defaultCharset);
        int limit = textBytes.length<=16? textBytes.length: 16;
        for (int index = 0; index < limit; index++) {
            dest[offset + index] = textBytes[index];
        }
        return true;
    }

    /**
     * Reorders the first n values of ids by the locale collation of the item names. The values are
     * handed to readRecord, so they are storage indices, as collectIds supplies. Collation keys
     * are computed once per element, so the sort compares precomputed keys.
     */
    private final void sortIdsByName(int[] ids, int n, boolean ascending){
        Collator collator = Collator.getInstance();
        Integer[] order = new Integer[n];
        final CollationKey[] keys = new CollationKey[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
            keys[i] = collator.getCollationKey(readRecord(ids[i]).name);
        }
        class KeyComparator implements Comparator<Integer> {
            @Override
            public int compare(Integer first, Integer second) {
                return keys[first.intValue()].compareTo(keys[second.intValue()]);
            }
        }
        Arrays.sort(order, new KeyComparator());
        int[] sorted = new int[n];
        for (int i = 0; i < n; i++) {
            sorted[i] = ids[order[i].intValue()];
        }
        System.arraycopy(sorted, 0, ids, 0, n);
    }

    // The little-endian date in bytes 8 to 15 of a downloaded file, 0 when there is none.
    private static long readStamp(File file) throws IOException {
        // Files under 16 bytes, or a short first read, yield 0; the finally block closes the
        // stream even on those early returns.
        if (file.length() < 16) {
            return 0L;
        }
        byte [] head = new byte[16];
        InputStream in = new FileInputStream(file);
        try {
            if (in.read(head) < 16) {
                return 0L;
            }
        } finally {
            in.close();
        }
        // Wrapping with offset 8 makes getLong start reading at byte 8.
        return ByteBuffer.wrap(head, 8, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /**
     * Loads the goods file into memory. Returns null on success, or when there is no file or it is
     * empty; any other problem returns an error message, sets count to 0 and sets loadFailed.
     * Layout: a 20-byte header ('M', 'P', 1024, 1, a reserved short, the timestamp, the index
     * length), 24-byte index rows, an int data length and the data, then up to three chunks, each
     * prefixed by its int length: flags, names and meta. All numbers are little-endian.
     */
    final String loadData(){
        InputStream stream = null;
        try {
            loadFailed = false;
            // linkBuckets pushes onto whatever heads exist, so old chains must be cleared before
            // the new entries are linked.
            clearBuckets();
            pricesDate = readStamp(new File(getDataDirectory(), AppContext.pricesFileName));
            File file = getDataFile();
            if (!file.exists()){
                // no data file, drop the counters
                new File(getDataDirectory(), AppContext.countsName).delete();
                return null;
            }
            // generate checksum
            checksum = StringUtils.fileChecksum(file);
            stream = new FileInputStream(file);

            // read header
            if (stream.available() == 0){
                stream.close();
                return null;
            }

            // Shorter than the 20-byte header.
            if (stream.available() < 2*2 +2*2 + 8 +4){
                // invalid
                stream.close();
                throw new Exception(AppContext.getResourceString(R.string.e_readgl));
            }

            ByteBuffer buffer = ByteBuffer.allocate(2*2 +2*2 + 8 +4);
            stream.read(buffer.array());
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // check format and version
            if (buffer.get() != 'M' || buffer.get() != 'P' || buffer.getShort() != 1024
                    || buffer.getShort() != 1) {
                stream.close();
                throw new Exception(AppContext.getResourceString(R.string.e_readgl));
            }

            // read timestamp and number of records
            buffer.getShort();
            if ((timestamp = buffer.getLong()) == 0L){
                timestamp = StringUtils.expandChecksum(checksum);
            }
            count = buffer.getInt();

            // check header size
            if (count%24 != 0 || stream.available() < count){
                stream.close();
                throw new Exception(AppContext.getResourceString(R.string.e_readgl));
            }

            // read entries
            byte [] buffer2 = new byte [count];
            stream.read(buffer2);
            count /= 24;
            sortedCount = count;
            int index = 0;
            entries = new ItemEntry[count];
            spareEntries = new ItemEntry[count];
            activeEntries = new ItemEntry[count]; // allocate access indexes
            int length = 0;
            // Rows are little-endian. Data offsets are a running sum: a first entry with a 10-byte
            // name, 8 prices and 8 pairs takes 10 + 16 + 64 = 90 bytes, so the second starts at
            // 90.
            for(int index2 = 0; index2 < count; index2++){
                activeEntries[index2] = entries[index2] = new ItemEntry();
                ItemEntry activeEntry = entries[index2];
                activeEntry.index = index2;
                activeEntry.id = (buffer2[index++] & 0xFF)
                        | ((buffer2[index++] & 0xFF) << 8)
                        | ((buffer2[index++] & 0xFF) << 16)
                        | (buffer2[index++] << 24);
                activeEntry.code = (buffer2[index++] & 0xFF)
                        | ((buffer2[index++] & 0xFF) << 8)
                        | (((long)buffer2[index++] & 0xFF) << 16)
                        | (((long)buffer2[index++] & 0xFF) << 24);
                activeEntry.code |= (((long)buffer2[index++] & 0xFF) << 32)
                        | (((long)buffer2[index++] & 0xFF) << 40)
                        | (((long)buffer2[index++] & 0xFF) << 48)
                        | (((long)buffer2[index++] & 0xFF) << 56);
                activeEntry.stock = (buffer2[index++] & 0xFF)
                        | ((buffer2[index++] & 0xFF) << 8)
                        | ((buffer2[index++] & 0xFF) << 16)
                        | (buffer2[index++] << 24);
                activeEntry.counter = (buffer2[index++] & 0xFF)
                        | ((buffer2[index++] & 0xFF) << 8)
                        | ((buffer2[index++] & 0xFF) << 16)
                        | (buffer2[index++] << 24);
                activeEntry.attributes = buffer2[index++];
                activeEntry.nameLength = (short) (buffer2[index++] & 0xFF);
                activeEntry.pairCount = buffer2[index++];
                activeEntry.priceCount = buffer2[index++];
                entries[index2].dataOffset = length;
                length += activeEntry.nameLength + activeEntry.priceCount *2 + activeEntry.pairCount *8;
            }

            // read data length
            if (stream.available() < length + 2*2){
                stream.close();
                throw new Exception(AppContext.getResourceString(R.string.e_readgl));
            }
            buffer = ByteBuffer.allocate(2*2);
            stream.read(buffer.array());
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // read data
            if (buffer.getInt() != length){
                stream.close();
                throw new Exception(AppContext.getResourceString(R.string.e_readgl));
            }
            data = new byte[length];
            stream.read(data);
            // Cleared so that arrays from an earlier load do not survive when this file lacks the
            // chunks.
            flags = null;
            names = null;
            meta = null;

            int chunkLength;
            // Optional chunks: flags, codes, links
            if (stream.available() >= 4) {
                ((Buffer) buffer).position(0);
                stream.read(buffer.array());
                chunkLength = buffer.getInt();
                // A zero length marks an absent chunk and leaves the array null; any other length
                // must match the entry count exactly.
                if (chunkLength != 0) {
                    if (chunkLength != count) {
                        stream.close();
                        throw new Exception(AppContext.getResourceString(R.string.e_readgl));
                    }
                    flags = new byte[count];
                    stream.read(flags);
                }
            }
            if (stream.available() >= 4) {
                ((Buffer) buffer).position(0);
                stream.read(buffer.array());
                chunkLength = buffer.getInt();
                if (chunkLength != 0) {
                    if (chunkLength != count * 36) {
                        stream.close();
                        throw new Exception(AppContext.getResourceString(R.string.e_readgl));
                    }
                    names = new byte[count * 36];
                    stream.read(names);
                }
            }
            if (stream.available() >= 4) {
                ((Buffer) buffer).position(0);
                stream.read(buffer.array());
                chunkLength = buffer.getInt();
                if (chunkLength != 0) {
                    if (chunkLength != count * 16) {
                        stream.close();
                        throw new Exception(AppContext.getResourceString(R.string.e_readgl));
                    }
                    meta = new byte[count * 16];
                    stream.read(meta);
                }
            }

            if (stream.available() > 0){
                stream.close();
            }
            // Linking waits until names has been read, because the name bucket hash comes from the
            // article bytes.
            for (int index2 = 0; index2 < count; index2++) {
                linkBuckets(entries[index2]);
            }
            return null;
        } catch (Exception error) {
            // A count of 0 makes the lookups treat the catalogue as empty instead of reading
            // partly loaded arrays.
            count = 0;
            loadFailed = true;
            try{
                if (stream !=null){
                    stream.close();
                }
            } catch (IOException e) {}
            final String ERROR = AppContext.getResourceString(R.string.e_readgl);
            String msg = StringUtils.errorMessage(error);
            return ERROR.equals(msg)? ERROR: ERROR.substring(0, ERROR.length()-1)
                    + new String(new byte[]{}) + msg;
        }
    }

    /**
     * Stores an item, saves its icon and returns its id, or 0 when nothing was stored. For
     * standalone or legacy baskets outside snapshot mode, nothing is written: items with generated
     * ids are matched by code, then by article, against the session basket (standalone) or this
     * one, and take the matched id.
     */
    final int addRecord(ItemRecord item, boolean keepCounter){
        boolean flat = standalone;
        int id;
        if ((flat || legacyFormat) && !snapshotMode) {
            // Items with explicit ids below 1000000 are rejected here, and a rejected or unmatched
            // item skips saveIcon.
            if (item.id < 1000000) {
                return 0;
            }
            Basket source = flat ? AppContext.sessionManager : this;
            ItemRecord found;
            if (item.code > 0L) {
                found = source.findByCode(item.code);
            } else {
                found = null;
            }
            if (found == null && item.article != null) {
                found = source.findByText(item.article);
            }
            if (found == null) {
                return 0;
            }
            id = found.id;
        } else {
            id = insertRecord(item, keepCounter);
        }
        // saveIcon returns the id it is given.
        return saveIcon(id, item);
    }

    /**
     * When the record's icon changed, deletes the item's existing icon files, writes iconData as a
     * new JPG file if there is any, and drops the cached icon so openIcon reads from disk again.
     * Errors are shown in a dialog, and the id is returned in any case.
     */
    final int saveIcon(int idSale, ItemRecord item){
        if (item.iconChanged) {
            FileOutputStream stream = null;
            try {
                // remove the previous icon files of this item
                for (int attempt = 0; attempt < 100; attempt++) {
                    // findFile returns one match per call, so matches are deleted until none is
                    // left, for at most 100 rounds.
                    File oldFile = findFile(idSale);
                    if (oldFile == null) {
                        break;
                    }
                    oldFile.delete();
                }

                if (item.iconData != null){
                    File newFile = new File(AppContext.getProfileSubdir(AppContext.dataFolderName + AppContext.goodsIconsFolder),
                            String.valueOf(idSale)+".JPG");
                    stream = new FileOutputStream(newFile);
                    stream.write(item.iconData);
                }
                {
                    int index = idBuckets[idSale & CAPACITY_MASK];
                    while (index >= 0) {
                        if (entries[index].id == idSale) break;
                        index = entries[index].nextById;
                    }
                    // The cache is cleared even when iconData is null, so a removed icon is not
                    // served from memory.
                    if (index >= 0) entries[index].icon = null;
                }
            } catch (Exception e) {
                Dialogs.showErrorFromException(e);
            } finally {
                if (stream != null){
                    try { stream.close(); } catch (Exception e) {}
                }
            }
        }
        return idSale;
    }

    final boolean isLoaded(){
        return loaded;
    }

    /**
     * Clears the buckets, enters snapshot mode and takes the given timestamp, with a checksum
     * derived from it; later writes in this mode do not link entries.
     */
    final void setSnapshot(long value){
        clearBuckets();
        snapshotMode = true;
        timestamp = value;
        checksum = StringUtils.checksumOf(value);
    }

    final int sortedSize(){
        return sortedCount;
    }

    // May return null
    final ItemRecord readRecord(int index){
        // Create and check record
        ItemRecord record = new ItemRecord();
        if (index < 0) return null;
        int tab;
        try {
            // check if record exist
            if (index >= count) {
                return null;
            }

            record.next = null;
            ItemEntry entry = entries[index];
            // Standalone baskets fill only id, code, name, stock, counter and refId, and the name
            // is not trimmed here.
            if (standalone){
                record.id = entry.id;
                record.code = entry.code;
                int pos = entry.dataOffset;
                record.name = (entry.nameLength!=0? new String(data, pos, entry.nameLength, AppContext.defaultCharset): "");
                record.stock = entry.stock;
                record.counter = entry.counter;
                // adjustCount sums positive amounts into nextByName in standalone baskets.
                record.refId = entry.nextByName;
                return record;
            }

            // Generic info
            record.id = entry.id;
            record.code = entry.code;
            record.stock = entry.stock;
            record.counter = entry.counter;
            record.visible = (entry.attributes & 1) != 0;
            record.unit = (byte)((entry.attributes >> 1) & 0x7);
            record.department = (byte)((entry.attributes >> 4) & 0xF);

            // Variables
            int pos = entry.dataOffset;
            if (entry.nameLength != 0) {
                record.name = new String(data, pos, entry.nameLength, AppContext.defaultCharset).trim();
            } else {
                record.name = "";
            }
            pos += entry.nameLength;
            for(int iIndex =0; iIndex < entry.priceCount; iIndex++){
                // Each 2-byte price names its slot in the low nibble. Example: bytes 0x62, 0x09
                // give slot 2 and (0x09 << 4) | 6 = 150; bytes 0x81, 0xBE give slot 1 and a
                // negative value.
                int iRef = data[pos++] & 0xF;
                record.prices[iRef] = data[pos++] << 4;
                record.prices[iRef] |= ((int)data[pos-2] >> 4) & 0xF;
                // A set top bit makes the value negative, and its low 11 bits hold the stored
                // fifth: for 0xBE81 that is 1000, so the price is 5000.
                if (record.prices[iRef] < 0) {
                    record.prices[iRef] = (record.prices[iRef] & 0x7FF) * 5;
                }
            }
            // Caps the pairs at the 16 slots of costs and stocks and writes the cap back into the
            // entry.
            if (entry.pairCount > 16){
                entry.pairCount = 16;
            }
            for(int iIndex=0; iIndex < entry.pairCount; iIndex++){
                record.costs[iIndex] = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8)
                        | ((data[pos++] & 0xFF) << 16) | (data[pos++] << 24);
                record.stocks[iIndex] = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8)
                        | ((data[pos++] & 0xFF) << 16) | (data[pos++] << 24);
            }

            // Record internal infos
            record.flags = flags != null? flags[index]: 0;
            record.taxable = (record.flags & 8) != 0;

            if (names != null){
                int iRef = index*36;
                // The article may be digit-packed, so it goes through decodeName; the label is
                // plain text.
                record.article = decodeName(names, iRef);
                iRef += 16;
                record.label = readName(names, iRef);
                iRef += 16;
                if (record.label != null && record.label.startsWith("#")){
                    record.label = record.label.substring(1);
                }
                // Rebuilds the dates with only bits 16 to 31 set, the part writeRecord stored.
                record.dateLimit = (names[iRef++] << 16 & 0xFF0000) | (names[iRef++]<<24);
                record.dateValue = (names[iRef++] << 16 & 0xFF0000) | (names[iRef]<<24);
            } else{
                record.article = "";
                record.label = "";
                record.dateLimit = 0;
                record.dateValue = 0;
            }

            if (meta != null){
                int iRef = index * 16;
                record.refId = (meta[iRef++] & 0xFF) | ((meta[iRef++] & 0xFF) << 8)
                        | ((meta[iRef++] & 0xFF) << 16) | (meta[iRef++] << 24);
                record.linkId = (meta[iRef++] & 0xFF) | ((meta[iRef++] & 0xFF) << 8)
                        | ((meta[iRef++] & 0xFF) << 16) | (meta[iRef++] << 24);
                record.tagValue = (meta[iRef++] & 0xFF) | ((meta[iRef++] & 0xFF) << 8)
                        | ((meta[iRef++] & 0xFF) << 16) | (meta[iRef++] << 24);
                record.extraValue = (meta[iRef++] & 0xFF) | ((meta[iRef++] & 0xFF) << 8)
                        | ((meta[iRef++] & 0xFF) << 16) | (meta[iRef] << 24);
            } else{
                record.extraValue = 0;
                record.tagValue = 0;
                record.linkId = 0;
                record.refId = 0;
            }

            // A tab in the name separates the description
            record.description = null;
            // The tab split happens only with flags bit 1 set and a tab after the first character;
            // a leading tab leaves the name whole.
            if ((record.flags & 2) == 0) {
                return record;
            }
            tab = record.name.indexOf(9);
            if (tab <= 0) {
                return record;
            }
        } catch (Exception e) {
            return null;
        }
        // tab is known only after the first try block, so the split runs here; its failures are
        // ignored and the record is returned unsplit.
        try {
            record.description = record.name.substring(tab + 1);
            record.name = record.name.substring(0, tab);
        } catch (Exception e) {}
        return record;
    }

    /**
     * Returns the icon of an item as a stream over cached bytes, or null for generated ids,
     * unknown ids, a missing file or any error. The first call for an item reads the file found by
     * findFile and caches its bytes on the entry.
     */
    final InputStream openIcon(int idSale){
        // check for generated ids
        if (idSale >= 1000000){
            return null;
        }
        // check if file present
        try {
            ItemEntry readEntry = null;
            {
                int ri = idBuckets[idSale & CAPACITY_MASK];
                while (ri >= 0) {
                    if (entries[ri].id == idSale) { readEntry = entries[ri]; break; }
                    ri = entries[ri].nextById;
                }
                if (readEntry == null) return null;
            }
            if (readEntry.icon != null){
                return new ByteArrayInputStream(readEntry.icon);
            }
            File file = findFile(idSale);
            if (file == null){
                return null;
            }

            InputStream stream = new FileInputStream(file);
            byte []result;
            try {
                // The file is read in one call sized by available().
                result = new byte[stream.available()];
                stream.read(result);
            } finally {
                stream.close();
            }
            readEntry.icon = result;
            return new ByteArrayInputStream(readEntry.icon);
        } catch (Exception e) {}
        return null;
    }

    /**
     * Applies pending update files, then syncs with the check session and, outside legacy format,
     * saves the session basket when scanFolder marked anything dirty. Returns scanFolder's error,
     * or null.
     */
    final String prepareData(){
        dirty = false;
        // Check if need to update
        String error = scanFolder();
        if (error != null){
            return error;
        }

        // Captured before syncWith runs, so changes made by the sync alone do not trigger the
        // save.
        boolean needSave = dirty;

        CacheSyncer synchronizer = AppContext.checkSession;
        if (synchronizer != null){
            synchronizer.syncWith(this, false, countA, countB);
        }

        // The basket saved is AppContext.sessionManager, not necessarily this one; errors are
        // shown in a dialog.
        if (!legacyFormat && needSave){
            try {
                Basket session = AppContext.sessionManager;
                session.saveData();
            } catch (Exception e) {
                Dialogs.showErrorFromException(e);
            }
        }

        MainController.refreshStatus();
        return null;
    }

    /**
     * Writes the catalogue in the layout loadData reads: header, 24-byte rows, data length and
     * data, then the flags, names and meta chunks, each written with length 0 when absent. Outside
     * snapshot mode nothing is written for an empty catalogue, in legacy format or after a failed
     * load, and the check session is synced before writing and again in the finally block.
     */
    final void saveData() throws IOException{
        boolean snapshot = snapshotMode;
        String fileName;
        if (!snapshot) {
            if (count == 0 || legacyFormat) {
                return;
            }
            // Do not overwrite corrupted old data
            if (loadFailed) {
                return;
            }
            fileName = AppContext.goodsFolderName;
        } else if (legacyFormat) {
            fileName = AppContext.goodsOffLine;
        } else {
            fileName = AppContext.goodsFolderName;
        }
        try {
            CacheSyncer syncer = AppContext.checkSession;
            if (syncer != null && !snapshot) {
                syncer.syncWith(this, true, 0, 0);
            }
            File newFile = new File(getDataDirectory(), fileName+new String(new byte[]{}));
            if (newFile.exists()) {
                newFile.delete();
            }
            // A fresh timestamp and checksum mark each save; snapshot mode keeps the values from
            // setSnapshot.
            if (!snapshotMode){
                timestamp = System.currentTimeMillis();
                checksum = StringUtils.checksumOf(timestamp);
            }
            FileOutputStream stream = new FileOutputStream(newFile);
            try {
                // Prepare counters
                ByteBuffer buffer = ByteBuffer.allocate(2*2 +2*2 + 8 +4);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.put((byte)'M');
                buffer.put((byte)'P');
                buffer.putShort((short)1024);
                buffer.putShort((short)1);
                buffer.putShort((short)0);
                buffer.putLong(timestamp);
                buffer.putInt(count*24);
                stream.write(buffer.array());

                // Write the goods list
                byte bytesBuffer[] = new byte[count*24];
                int index = 0;
                int length = 0;
                for(int index2 = 0; index2 < count; index2++){
                    ItemEntry entry = entries[index2];
                    bytesBuffer[index++] = (byte) entry.id;
                    bytesBuffer[index++] = (byte) (entry.id >> 8);
                    bytesBuffer[index++] = (byte) (entry.id >> 16);
                    bytesBuffer[index++] = (byte) (entry.id >> 24);
                    bytesBuffer[index++] = (byte) entry.code;
                    bytesBuffer[index++] = (byte) (entry.code >> 8);
                    bytesBuffer[index++] = (byte) (entry.code >> 16);
                    bytesBuffer[index++] = (byte) (entry.code >> 24);
                    bytesBuffer[index++] = (byte) (entry.code >> 32);
                    bytesBuffer[index++] = (byte) (entry.code >> 40);
                    bytesBuffer[index++] = (byte) (entry.code >> 48);
                    bytesBuffer[index++] = (byte) (entry.code >> 56);
                    bytesBuffer[index++] = (byte) entry.stock;
                    bytesBuffer[index++] = (byte) (entry.stock >> 8);
                    bytesBuffer[index++] = (byte) (entry.stock >> 16);
                    bytesBuffer[index++] = (byte) (entry.stock >> 24);
                    bytesBuffer[index++] = (byte) entry.counter;
                    bytesBuffer[index++] = (byte) (entry.counter >> 8);
                    bytesBuffer[index++] = (byte) (entry.counter >> 16);
                    bytesBuffer[index++] = (byte) (entry.counter >> 24);
                    bytesBuffer[index++] = entry.attributes;
                    bytesBuffer[index++] = (byte) entry.nameLength;
                    bytesBuffer[index++] = entry.pairCount;
                    bytesBuffer[index++] = entry.priceCount;
                    // Total data length, summed the same way loadData recomputes it.
                    length += entry.nameLength + entry.priceCount *2 + entry.pairCount *8;
                }
                stream.write(bytesBuffer);

                // Write data length and data
                buffer = ByteBuffer.allocate(2*2);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.putInt(length);
                stream.write(buffer.array());
                ((Buffer) buffer).position(0);
                bytesBuffer = new byte[length];
                index = 0;
                for(int index2 = 0; index2 < count; index2++){
                    ItemEntry entry = entries[index2];
                    // Only each entry's current byte range is copied, back to back in storage
                    // order, so bytes left behind by rewritten records are dropped and the offsets
                    // loadData derives line up.
                    length = entry.nameLength + entry.priceCount *2 + entry.pairCount *8;
                    System.arraycopy(data, entry.dataOffset, bytesBuffer, index, length);
                    index += length;
                }
                stream.write(bytesBuffer);

                // Write flags
                if (flags != null){
                    // The buffer position is reset after each chunk length, so the next putInt
                    // reuses the same 4 bytes.
                    buffer.putInt(count);
                    stream.write(buffer.array());
                    ((Buffer) buffer).position(0);
                    stream.write(flags, 0, count);
                } else {
                    buffer.putInt(0);
                    stream.write(buffer.array());
                    ((Buffer) buffer).position(0);
                }

                if (names != null){
                    buffer.putInt(count*36);
                    stream.write(buffer.array());
                    ((Buffer) buffer).position(0);
                    stream.write(names, 0, count*36);
                }
                else {
                    buffer.putInt(0);
                    stream.write(buffer.array());
                    ((Buffer) buffer).position(0);
                }

                if (meta != null){
                    buffer.putInt(count*16);
                    stream.write(buffer.array());
                    ((Buffer) buffer).position(0);
                    stream.write(meta, 0, count*16);
                } else {
                    buffer.putInt(0);
                    stream.write(buffer.array());
                    ((Buffer) buffer).position(0);
                }
                stream.close();
            } catch (IOException | RuntimeException error) {
                // On failure the stream is closed and the error rethrown, so the rename steps
                // below are skipped.
                try {
                    stream.close();
                } catch (IOException e) {}
                throw error;
            }

            // Success, keep the old version as backup
            File backupFile = new File(getDataDirectory(), fileName+new String(new byte[]{}));
            if (backupFile.exists()) {
                backupFile.delete();
            }
            File saveFile = new File(getDataDirectory(), fileName);
            if (!snapshotMode && saveFile.exists()){
                saveFile.renameTo(backupFile);
            }
            newFile.renameTo(saveFile);
        } finally{
            // Runs even when writing failed, syncing the check session once more outside snapshot
            // mode.
            if (!snapshotMode){
                CacheSyncer synchronizer = AppContext.checkSession;
                if (synchronizer != null){
                    synchronizer.syncWith(this, false, 0, 0);
                }
            }
        }
    }

    /**
     * Loads the icons of the icons file into the entries' caches. Returns null on success or when
     * there is nothing to load, otherwise an error message. Layout: a 16-byte header ('M', 'P',
     * 50, image format, icon count, and a long kept as lastCodeHigh), then 12 bytes per icon (id,
     * offset, size), then the image bytes. Icons are matched through the id buckets, so loadData
     * must have run first.
     */
    final String loadIcons(){
        if (count == 0){
            return null;
        }
        FileInputStream stream = null;
        try {
            // Existing caches are dropped first, so icons missing from the file are not kept from
            // an earlier load.
            for (int index = 0; index < count; index++) {
                entries[index].icon = null;
            }
            File file = new File(getDataDirectory(), AppContext.goodsIconsName);
            if (!(file.exists())){
                return null;
            }
            stream = new FileInputStream(file);

            // Read header
            if (stream.available() < 2*2 + 4 +2*4){
                throw new Exception(AppContext.getResourceString(R.string.e_readicons));
            }

            ByteBuffer buffer = ByteBuffer.allocate(2*2 + 4 +2*4);
            stream.read(buffer.array());
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            if (buffer.get() != 'M' || buffer.get() != 'P' || buffer.getShort() != 50) {
                throw new Exception(AppContext.getResourceString(R.string.e_readicons));
            }
            buffer.getShort(); // read image format
            // Read as a signed short, so counts above 32767 come back negative.
            int length = buffer.getShort();
            lastCodeHigh = buffer.getLong();

            if (length == 0) {
                try {
                    stream.close();
                } catch (IOException e) {}
                return null;
            }

            // Index: id, offset and size of each icon
            ByteBuffer indexBuffer = ByteBuffer.allocate(length * 3 * 4);
            stream.read(indexBuffer.array());
            indexBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Get data
            byte [] buffer2 = new byte[stream.available()];
            // Offsets in the index are relative to the start of the image bytes read here.
            stream.read(buffer2);
            while (length > 0){
                int id = indexBuffer.getInt();
                int offset = indexBuffer.getInt();
                int size = indexBuffer.getInt();
                // Icons for ids not in the catalogue are skipped.
                int ri = idBuckets[id & CAPACITY_MASK];
                while (ri >= 0) {
                    if (entries[ri].id == id) {
                        byte[] icon = new byte[size];
                        System.arraycopy(buffer2, offset, icon, 0, size);
                        entries[ri].icon = icon;
                        break;
                    }
                    ri = entries[ri].nextById;
                }
                length--;
            }
            try {
                stream.close();
            } catch (IOException e) {}
            return null;
        } catch (Exception error) {
            try{
                if (stream !=null){
                    stream.close();
                }
            } catch (IOException e) {}
            final String ERROR = AppContext.getResourceString(R.string.e_readicons);
            String msg = StringUtils.errorMessage(error);
            return ERROR.equals(msg)? ERROR: ERROR.substring(0, ERROR.length()-1) + new String(new byte[]{}) + msg ;
        }
    }

    /**
     * Returns the ids of the entries in department 13, ordered by name collation, or null when
     * there are none.
     */
    final int[] collectIds(){
        if (count == 0) return null;
        int[] ids = new int[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            // Collects storage indices first, as sortIdsByName needs them, and maps them to ids
            // afterwards.
            if (((entries[i].attributes >> 4) & 0xF) == 13) ids[n++] = i;
        }
        if (n == 0) return null;
        sortIdsByName(ids, n, true);
        int[] result = new int[n];
        for (int i = 0; i < n; i++) result[i] = entries[ids[i]].id;
        return result;
    }

    /**
     * Filters the view through the shared sorter; returns false for an empty catalogue or when
     * nothing matches.
     */
    final boolean search(String text, int mode, boolean hideType15, int typeFilter,
                         int linkFilter, boolean onlyShow){
        if (count == 0) return false;
        // Legacy baskets never hide department 15.
        boolean hide = legacyFormat ? false : hideType15;
        return sorter.matchFilter(this, text, mode, hide, typeFilter, linkFilter, onlyShow);
    }

    /**
     * For a standalone basket, points each entry at the name bytes of the session basket's item
     * with the same id, or at a resource text for ids the session lacks, then sorts the view by
     * ascending id.
     */
    final void syncArt(){
        if (!standalone || count == 0){
            return;
        }
        Basket session = AppContext.sessionManager;
        // init data
        byte [] notFound = AppContext.getResourceString(R.string.s_artnotinlist).getBytes(AppContext.defaultCharset);
        short notFoundLength = (short) notFound.length;
        if (notFoundLength > 0xFF) {
            notFoundLength = 0xFF;
        }
        int length0;
        // data starts as a copy of the session data, so the session's dataOffset values stay valid
        // here; the text is placed right after it.
        if (session.count != 0){
            length0 = session.data.length;
            data = new byte[length0 + notFoundLength];
            System.arraycopy(session.data, 0, data, 0, session.data.length);
        } else {
            length0 = 0;
            data = new byte[notFoundLength];
        }
        System.arraycopy(notFound, 0, data, length0, notFound.length);
        spareEntries = new ItemEntry[count];
        activeEntries = new ItemEntry[count];
        // update fields
        for (int index=0; index < count; index++){
            // Codes and name positions come from the session; stock and counter stay this basket's
            // own.
            ItemEntry readEntry = session.findEntry(entries[index].id);
            ItemEntry entry = entries[index];
            if (readEntry != null) {
                entry.code = readEntry.code;
                entry.nameLength = readEntry.nameLength;
                entry.dataOffset = readEntry.dataOffset;
            } else {
                entry.nameLength = notFoundLength;
                entry.dataOffset = length0;
            }
            activeEntries[index] = entry;
        }
        sortedCount = count;
        sortActive(0);
    }

    /**
     * Applies pending update files under LOCK_READ. If that succeeds, it syncs the check session
     * under LOCK_WRITE and publishes this basket as the session basket; on an error the previous
     * session basket stays in place.
     */
    final String initializeLocked(){
        synchronized (LOCK_READ) {
            String loadResult = scanFolder();
            if (loadResult != null) {
                return loadResult;
            }
            synchronized (LOCK_WRITE) {
                if (count>0){
                    CacheSyncer syncerC = AppContext.checkSession;
                    if (syncerC != null) {
                        syncerC.syncWith(this, false, countA, countB);
                    }
                }
                // Set inside LOCK_WRITE after any sync, so the basket is published only once
                // synced.
                AppContext.sessionManager = this;
            }
        }
        MainController.refreshStatus();
        return null;
    }


    // Ritorna nuovo oggetto con i campi comuni riferiti
    final Basket copy(){
        // Makes a basket that shares entries, data, flags, names, meta and the bucket arrays with
        // this one, so writes through either reach both; only the view arrays are new, holding the
        // entries in storage order. Mode fields such as snapshotMode and standalone take their
        // defaults.
        Basket clone = new Basket();
        clone.clearBuckets();
        clone.checksum = checksum;
        clone.timestamp = timestamp;
        clone.entries = entries;
        clone.count = count;
        clone.sortedCount = count;
        clone.spareEntries = new ItemEntry[count];
        clone.activeEntries = new ItemEntry[count];
        for (int index = 0; index < count; index++) {
            clone.activeEntries[index] = entries[index];
        }
        clone.data = data;
        clone.flags = flags;
        clone.names = names;
        clone.meta = meta;
        clone.idBuckets = idBuckets;
        clone.codeBuckets = codeBuckets;
        clone.nameBuckets = nameBuckets;

        return clone;
    }

    /**
     * Marks the basket standalone and empties only the id chains, which adjustCount uses to find
     * or create archive entries.
     */
    final void enableFlatMode(){
        standalone = true;
        Arrays.fill(idBuckets, -1);
    }

    /**
     * Reverses encodeCode. A slot starting with 0xBB is read as digit nibbles, each minus one,
     * until a zero nibble; e.g. 0xBB 0x23 0xA1 0x00 gives "1290". Any other slot is plain text up
     * to its first zero byte or 16 bytes.
     */
    final static String decodeName(byte [] src, int offset){
        // check if short and plain text
        int length;
        if(src[offset] != (byte)0xBB){
            for(length = 0; length<16 && src[offset + length] != 0; length++){}
            if (length == 0) {
                return "";
            }
            return new String(src, offset, length, AppContext.defaultCharset);
        }

        // decode number
        byte [] buffer = new byte[32];
        int index = 0;
        // Fifteen bytes after the marker give at most 30 digits, which fit the 32-byte buffer.
        for (int index2 = 1; index2 < 16; index2++){
            // get first nibble or end
            byte first =(byte)((src[offset + index2] >> 4) & 0xF);
            if (first == 0){
                break;
            }
            buffer[index++] = (byte)(first + '0' - 1);

            // get last nibble or end
            byte last =(byte)((src[offset + index2]) & 0xF);
            if (last == 0){
                break;
            }
            buffer[index++] = (byte)(last + '0' -1);
        }
        if (index == 0) {
            return "";
        }
        return new String(buffer, 0, index, AppContext.defaultCharset);

    }

    /**
     * Plain text of a 16-byte slot up to its first zero byte, or "" when the slot starts with
     * zero.
     */
    static final String readName(byte [] src, int offset){
        int length;
        for(length = 0; length<16 && src[offset + length] != 0; length++){}
        if (length == 0) {
            return "";
        }
        return new String(src, offset, length, AppContext.defaultCharset);
    }


    /**
     * Does nothing while loaded is true. Otherwise it loads counters, then applies each update
     * file of the data directory in name order through its own CacheSyncer, and returns the last
     * error or key seen, or null.
     */
    private final String scanFolder(){
        if (loaded){
            return null;
        }

        loadCounts();

        // Build list of possible candidates sorted by name
        String result = null;
        try {
            // The sorted set fixes the order in which the update files are applied.
            TreeSet<String> list = new TreeSet<String>();
            File directory = getDataDirectory();
            String [] fileNames = directory.list();
            byte [] name;
            // list() returns null when the directory cannot be listed; the loop then throws and
            // the catch turns this into the returned message.
            for (String fileName: fileNames){
                // Candidate names are 12 or 13 characters, with ".prt" at positions 8 to 11 in any
                // case and an optional 's' as the thirteenth, e.g. "00000001.PRT" or
                // "00000001.prts".
                if (fileName.length() != 12 && fileName.length() != 13){
                    continue;
                }
                // Check extension
                name = fileName.getBytes(AppContext.defaultCharset);
                for (int index = 0; index < name.length; index++){
                    // Setting bit 0x20 lowercases ASCII letters, e.g. 'P' (0x50) becomes 'p'
                    // (0x70), and leaves '.' and digits unchanged.
                    name[index] |= 0x20;
                }
                if (name[8] != '.' || name[9] != 'p' || name[10] != 'r'
                        || name[11] != 't' || (name.length == 13 && name[12] != 's')){
                    continue;
                }
                list.add(fileName);
            }

            // Apply the files in order
            CacheSyncer synchronizer;
            for (String fileName: list){
                synchronizer = new CacheSyncer();
                String error = synchronizer.loadText(new File(directory, fileName));
                // A failing file does not stop the later ones; its error is kept unless a later
                // error or key replaces it.
                if (error != null){
                    result = error;
                } else {
                    synchronizer.syncWith(this, false, countA, countB);
                }

                // Outside legacy format, a non-null key for the file name becomes the result.
                if (!legacyFormat){
                    String key = CacheSyncer.keyFor(fileName);
                    if (key != null) {
                        result = key;
                    }
                }

            }
        } catch (Exception error) {
            result = StringUtils.errorMessage(error);
        }
        return result;
    }


    /**
     * Picks the goods file to load. Outside legacy format it is the main file, falling back, while
     * not loaded, to the offline file and then to a copy under the profile directory. In legacy
     * format it is the offline file, or else the main file after deleting the counts file, which
     * also sets the data sync dirty flag when that main file exists.
     */
    final File getDataFile(){
        File dataFolder = getDataDirectory();
        File file;
        if (!legacyFormat){
            file = new File(dataFolder, AppContext.goodsFolderName);
            if (loaded){
                return file;
            }
            if (!file.exists()){
                file = new File(dataFolder, AppContext.goodsOffLine);
            }
            if (!file.exists()){
                file = new File(AppContext.getProfileDir(),
                        AppContext.posDataFolder + "" + fileSuffix +"/"+AppContext.goodsFolderName);
            }
        } else{
            file = new File(dataFolder, AppContext.goodsOffLine);
            if (!file.exists()){
                new File(dataFolder, AppContext.countsName).delete();

                file = new File(dataFolder, AppContext.goodsFolderName);
                if (file.exists()){
                    AppContext.dataSync.dirtyFlag = true;
                }
            }
        }
        return file;
    }

    /**
     * Label for a price column: columns 12, 14 and 15 get the excise text after a space, column 13
     * the tare text, and the others only the formatted part.
     */
    final String priceLabel(int column){
        switch (column) {
            case 12:
            case 14:
            case 15:
                return String.format("", Integer.valueOf(column + 1)) + " " + AppContext.getResourceString(R.string.excise);
            case 13:
                return String.format("", Integer.valueOf(column + 1)) + " " + AppContext.getResourceString(R.string.tare);
            default:
                return String.format("", Integer.valueOf(column + 1));
        }
    }

    /**
     * Returns the folder that holds the goods files, or null after logging an error. On its first
     * call it reads the loaded preference. While loaded, it clears legacyFormat and uses the
     * fileSuffix folder under the profile directory, creating it and moving the main files into it
     * when new; otherwise it returns the fileSuffix profile subfolder.
     */
    final File getDataDirectory(){
        File base;
        File directory;
        try {
            // Main header: id, version, flags, reserved, timestamp(long), length
            ByteBuffer buffer = ByteBuffer.allocate(2*2 +2*2 + 8 +4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte)'M');
            buffer.put((byte)'P');
            buffer.putShort((short)1024);
            buffer.putShort((short)1);
            buffer.putShort((short)0);
            buffer.putLong(timestamp);
            buffer.putInt(count*24);

            // Build index
            if (!countsWritten){
                byte [] completeHeader = new byte[count*24];
                int completeIndex = 0;
                ItemEntry entry;
                for (int index=0; index < count && index < 100; index++){
                    entry = entries[index];
                    completeHeader[completeIndex++] = (byte) entry.id;
                    completeHeader[completeIndex++] = (byte) (entry.id >> 8);
                    completeHeader[completeIndex++] = (byte) (entry.id >> 16);
                    completeHeader[completeIndex++] = (byte) (entry.id >> 24);
                    completeHeader[completeIndex++] = (byte) (entry.code);
                    completeHeader[completeIndex++] = (byte) (entry.code >> 8);
                    completeHeader[completeIndex++] = (byte) (entry.code >> 16);
                    completeHeader[completeIndex++] = (byte) (entry.code >> 24);
                    completeHeader[completeIndex++] = (byte) (entry.code >> 32);
                    completeHeader[completeIndex++] = (byte) (entry.code >> 40);
                    completeHeader[completeIndex++] = (byte) (entry.code >> 48);
                    completeHeader[completeIndex++] = (byte) (entry.code >> 56);
                    completeHeader[completeIndex++] = (byte) entry.stock;
                    completeHeader[completeIndex++] = (byte) (entry.stock >> 8);
                    completeHeader[completeIndex++] = (byte) (entry.stock >> 16);
                    completeHeader[completeIndex++] = (byte) (entry.stock >> 24);
                    completeHeader[completeIndex++] = (byte) entry.counter;
                    completeHeader[completeIndex++] = (byte) (entry.counter >> 8);
                    completeHeader[completeIndex++] = (byte) (entry.counter >> 16);
                    completeHeader[completeIndex++] = (byte) (entry.counter >> 24);
                    completeHeader[completeIndex++] = entry.attributes;
                    completeHeader[completeIndex++] = (byte) entry.nameLength;
                    completeHeader[completeIndex++] = entry.pairCount;
                    completeHeader[completeIndex++] = entry.priceCount;
                }

                // Read once per basket; countsWritten guards this block.
                loaded = AppContext.profilePrefs.getBoolean(Integer.toString(111), true);
                countsWritten = true;
            }

            String folderName = new String(new byte[]{});
            if (loaded){
                try {
                    legacyFormat = false;
                } catch (Exception error) {}
            }

            if (!loaded){
                return AppContext.getProfileSubdir(fileSuffix);
            }

            base = new File(AppContext.getProfileDir(), folderName);
            base.mkdirs();
            directory = new File(base, ""+fileSuffix);
            if (directory.exists()){
                return directory;
            }
            // A newly created folder falls through to the move below.
            directory.mkdirs();
        } catch (Exception error) {
            AppContext.logError(error);
            return null;
        }
        // New folder: move the main files into it
        try {
            // renameTo returns false for files that do not exist, so missing ones are skipped
            // without error.
            new File(base, AppContext.tablesMapName).renameTo(
                    new File(directory, AppContext.tablesMapName));
            new File(base, AppContext.indexFileName).renameTo(
                    new File(directory, AppContext.indexFileName));
            new File(base, AppContext.goodsIconsName).renameTo(
                    new File(directory, AppContext.goodsIconsName));
            new File(base, AppContext.goodsFolderName).renameTo(
                    new File(directory, AppContext.goodsFolderName));
        } catch (Exception error) {}
        return directory;
    }

    /**
     * Finds an icon file whose name is the id, ignoring case, or starts with the id and a dot: for
     * id 42, "42" and "42.JPG" match but "421.JPG" does not. Generated ids have no icon files.
     */
    final static File findFile(int id){
        if (id >= 1000000) {
            return null;
        }
        final String idText = String.valueOf(id);
        class Filter implements FilenameFilter {
            @Override
            public boolean accept(File directory, String name){
                if (name.equalsIgnoreCase(idText)) return true;
                if (name.startsWith(idText + ".")) return true;
                return false;
            }
        }
        File folder = AppContext.getProfileSubdir(AppContext.dataFolderName+ AppContext.goodsIconsFolder);
        File [] files = folder.listFiles(new Filter());
        if (files.length>0){
            return files[0];
        }
        return null;
    }

    /**
     * For legacy baskets with entries, loads item counters from the counts file; returns null on
     * success or when there is no file, else an error message. Version 1 holds one int per storage
     * index and must match the goods checksum; version 3 holds id and value pairs, with every
     * counter zeroed first.
     */
    private final String loadCounts(){
        if (count == 0){
            return null;
        }
        if (!legacyFormat){
            return null;
        }
        // load counter file if present
        FileInputStream stream = null;
        byte[] buffer;
        int length;
        try {
            File file = new File(getDataDirectory(), AppContext.countsName);
            if (!(file.exists())){
                return null;
            }

            // Read header
            stream = new FileInputStream(file);
            // The file must be longer than the 16-byte header.
            if (stream.available() <= 16) {
                throw new Exception(AppContext.getResourceString(R.string.e_readcounts));
            }

            ByteBuffer header = ByteBuffer.allocate(16);
            stream.read(header.array());
            header.order(ByteOrder.LITTLE_ENDIAN);

            if (header.get() != (byte)'M' || header.get() != (byte)'P'
                    || header.getShort() != 7) {
                throw new Exception(AppContext.getResourceString(R.string.e_readcounts));
            }

            // check format and load counters
            short version = header.getShort();
            if (version == 1) {
                header.getShort();
                // The stored value is expanded and checked against the loaded goods checksum, so
                // counters from another goods file are refused.
                if (StringUtils.checksumOf(StringUtils.expandChecksum(header.getInt())) != checksum){
                    throw new Exception(AppContext.getResourceString(R.string.e_badcounts));
                }

                // check file length
                if (stream.available() != count*4){
                    // Version 1 needs exactly one 4-byte counter per entry.
                    throw new Exception(AppContext.getResourceString(R.string.e_badcounts));
                }

                // Read counts
                buffer = new byte[count*4];
                stream.read(buffer);
                stream.close();
                int index = 0;
                for(int index2 = 0; index2 < count; index2++){
                    ItemEntry entry = entries[index2];
                    entry.counter = buffer[index++] & 0xFF;
                    // The masks stop sign extension of the lower bytes, and the top byte sets the
                    // sign: bytes 0x10, 0x27, 0, 0 give 10000.
                    entry.counter |= (buffer[index++] << 8) & 0XFF00;
                    entry.counter |= (buffer[index++] << 16) & 0XFF0000;
                    entry.counter |= buffer[index++] << 24;
                }
                return null;
            }
            if (version != 3) {
                throw new Exception(AppContext.getResourceString(R.string.e_badcounts));
            }

            // Get timestamp
            header.getShort();
            // The version 3 header ends with a long kept as lastCode.
            lastCode = header.getLong();

            // Prepare to read id and count pairs
            for(int index = 0; index < count; index++){
                // Items missing from the pairs end up with counter 0.
                entries[index].counter = 0;
            }
            length = stream.available();
            if (length == 0 || count == 0){
                try {
                    stream.close();
                } catch (IOException e) {}
                return null;
            }

            // Pairs are 8 bytes each, so 24 bytes hold 3 pairs.
            if (length%8 !=0){
                throw new Exception(AppContext.getResourceString(R.string.e_badcounts));
            }

            buffer = new byte[length];
            stream.read(buffer);
            stream.close();
            int index = 0;
            while (index < length){
                int id = buffer[index++] & 0xFF;
                id |= (buffer[index++] << 8) & 0XFF00;
                id |= (buffer[index++] << 16) & 0XFF0000;
                id |= (buffer[index++] << 24);

                int value = buffer[index++] & 0xFF;
                value |= (buffer[index++] << 8) & 0XFF00;
                value |= (buffer[index++] << 16) & 0XFF0000;
                value |= buffer[index++] << 24;

                // Pairs for unknown ids are ignored.
                int ri = idBuckets[id & CAPACITY_MASK];
                while (ri >= 0) {
                    if (entries[ri].id == id) {
                        entries[ri].counter = value;
                        break;
                    }
                    ri = entries[ri].nextById;
                }
            }
            return null;
        } catch (Exception error) {
            try{
                if (stream !=null){
                    stream.close();
                }
            } catch (IOException e) {}

            final String ERROR = AppContext.getResourceString(R.string.e_readcounts);
            String msg = StringUtils.errorMessage(error);
            return ERROR.equals(msg)? ERROR: ERROR.substring(0, ERROR.length()-1)
                    + new String(new byte[]{}) + msg ;
        }
    }

    /**
     * Copies the goods and icons files bundled in the app assets into the data folder, replacing
     * existing ones, and loads each right after copying; errors are shown in a dialog. The goods
     * file goes first because loadIcons matches icons through the id buckets that loadData fills.
     */
    final void installDefaults(){
        try {
            String language = Locale.getDefault().getLanguage();
            if (!language.equals("") && !language.equals("")) {
                return;
            }
            File directory = getDataDirectory();
            AssetManager assets = AppContext.appContext.getAssets();
            InputStream input = assets.open("goods/" + AppContext.goodsOffLine);
            byte[] goods = new byte[input.available()];
            input.read(goods);
            input.close();
            File goodsFile = new File(directory, AppContext.goodsFolderName);
            goodsFile.delete();
            OutputStream output = new FileOutputStream(goodsFile);
            output.write(goods);
            output.close();
            loadData();
            InputStream iconInput = assets.open("goods/" + AppContext.goodsIconsName);
            byte[] icons = new byte[iconInput.available()];
            iconInput.read(icons);
            iconInput.close();
            File iconsFile = new File(directory, AppContext.goodsIconsName);
            iconsFile.delete();
            OutputStream iconOutput = new FileOutputStream(iconsFile);
            iconOutput.write(icons);
            iconOutput.close();
            loadIcons();
        } catch (Exception error) {
            Dialogs.showErrorFromException(error);
        }
    }

    /**
     * Counter of the item with the given id, 0 when absent; standalone baskets return the fallback
     * instead.
     */
    final int countOf(int idSale, int fallback){
        if (standalone) {
            return fallback;
        }
        int index = idBuckets[idSale & CAPACITY_MASK];
        while (index >= 0) {
            if (entries[index].id == idSale) {
                return entries[index].counter;
            }
            index = entries[index].nextById;
        }
        return 0;
    }

    /**
     * Searches only the current view, not the whole catalogue.
     */
    final boolean containsId(int idSale){
        for(int index = 0; index < sortedCount; index++){
            if (activeEntries[index].id == idSale){
                return true;
            }
        }
        return false;
    }

    final int size(){
        return this.count;
    }

    /**
     * Tells whether a value is already taken as an id or code; a value equal to except is never a
     * duplicate. An id match counts without checking except, while a code match is ignored on the
     * item whose id is except. Example: hasDuplicate(42, 17) is true when item 42 exists.
     */
    final boolean hasDuplicate(long a, int except){
        if (a == except) return false;
        if (a < Integer.MAX_VALUE && a > Integer.MIN_VALUE) {
            int i = idBuckets[(int)(a & CAPACITY_MASK)];
            while (i >= 0) {
                if (entries[i].id == a) return true;
                i = entries[i].nextById;
            }
        }
        // The code chain is searched whenever no id matched.
        int i = codeBuckets[(int)(a & 255)];
        while (i >= 0) {
            ItemEntry e = entries[i];
            if (e.code == a && e.id != except) return true;
            i = e.nextByCode;
        }
        return false;
    }

    /**
     * Applies a sale movement to an item. Standalone baskets find or create the entry, add fact to
     * stock, add positive amounts to nextByName and the magnitude of other amounts to counter, so
     * -3 adds 3. Other baskets add the amount to the counter of an existing item and mark the
     * basket dirty, ignoring unknown ids.
     */
    final void adjustCount(int idSale, int amount, long fact){
        if (standalone){
            // Standalone (archive): find-or-create then adjust count
            int bucket = idSale & CAPACITY_MASK;
            int ri = idBuckets[bucket];
            while (ri >= 0) {
                if (entries[ri].id == idSale) break;
                ri = entries[ri].nextById;
            }
            if (ri < 0) {
                // Create entry in archive
                if (entries == null || entries.length == count) {
                    // New archive entries go into entries only, not into the view arrays.
                    ItemEntry[] newEntries = new ItemEntry[count + 100];
                    for (int i = 0; i < count; i++) newEntries[i] = entries[i];
                    entries = newEntries;
                    for (int i = count; i < count + 100; i++) {
                        entries[i] = new ItemEntry();
                        entries[i].index = i;
                    }
                }
                ri = count++;
                ItemEntry created = entries[ri];
                created.id = idSale;
                created.nextById = idBuckets[bucket];
                // Created entries are linked by id only.
                idBuckets[bucket] = ri;
            }
            ItemEntry item = entries[ri];
            item.stock = (int) (item.stock + fact);
            if (amount > 0) {
                item.nextByName += amount;
            } else {
                item.counter -= amount;
            }
            return;
        }
        if (count == 0) {
            return; // no data
        }
        // Update counter
        int ri = idBuckets[idSale & CAPACITY_MASK];
        while (ri >= 0) {
            if (entries[ri].id == idSale) {
                dirty = true;
                entries[ri].counter += amount;
                return;
            }
            ri = entries[ri].nextById;
        }
    }

    /**
     * Comparator for view sorting, plus the text filter engine behind search. The case-folding
     * table is static and filled by the constructor; since the basket holds a single static
     * instance, the table is built once.
     */
    private final static class ItemSorter implements Comparator{
        byte nameBytes [];
        int sortMode;
        private static short [] foldTable = new short[256];
        ItemSorter(){

            int index;
            // ASCII lowercase letters fold to uppercase, e.g. 'q' (0x71) to 'Q' (0x51); bytes
            // below 'a' map to themselves.
            for(index = 0; index < 'a'; index++) {
                foldTable[index] = (short)index;
            }
            for(; index < 'z'+1; index++){
                foldTable[index] = (short)(index - 'a' + 'A');
            }
            // Bytes from here up to 255 follow the fixed assignments and ranges below; bytes whose
            // entries come out equal compare equal in name sorting and searching.
            for(; index < 165; index++) {
                foldTable[index] = (short)index;
            }
            foldTable[index++] = (short)0xC4;
            for(; index < 168; index++) {
                foldTable[index] = (short)index;
            }
            foldTable[index++] = (short)0xC7;
            foldTable[index++] = (short)0xA9;
            foldTable[index++] = (short)0xC7;
            for(; index < 175; index++) {
                foldTable[index] = (short)index;
            }
            foldTable[index++] = (short)0xCC;
            foldTable[index++] = (short)0xB0;
            foldTable[index++] = (short)0xB1;
            foldTable[index++] = (short)0xCB;
            foldTable[index++] = (short)0xCB;
            foldTable[index++] = (short)0xC4;
            for(; index < 184; index++) {
                foldTable[index] = (short)index;
            }
            foldTable[index++] = (short)0xC7;
            foldTable[index++] = (short)0xB9;
            foldTable[index++] = (short)0xC4;
            for(; index < 191; index++) {
                foldTable[index] = (short)index;
            }
            foldTable[index++] = (short)0xCC;
            for(; index < 196; index++) {
                foldTable[index] = (short)index;
            }
            for(; index < 198; index++){
                foldTable[index] =(short)(index + 1);
            }
            for(; index < 201; index++)
            {
                foldTable[index] =(short)(index + 2);
            }
            for(; index < 224; index++) {
                foldTable[index] =(short)(index + 4);
            }
            for(; index < 228; index++) {
                foldTable[index] =(short)(index - 0x20);
            }
            for(; index < 228 + 2; index++) {
                foldTable[index] =(short)(index + 1 - 0x20);
            }
            for(; index < 230 + 3; index++) {
                foldTable[index] =(short)(index + 2 - 0x20);
            }
            for(; index < 233 + 23; index++) {
                foldTable[index] =(short)(index + 4 - 0x20);
            }
        }

        // Common filters: type 15, type filter, shown flag and link id
        private static boolean accepts(Basket basket, ItemEntry entry, boolean hideType15, int typeFilter,
                                       int linkFilter, boolean onlyShow){
            // Department 15 shows as a top nibble of 0xF; e.g. attributes 0xF1 is hidden when
            // hideType15 is set.
            if (hideType15 && (entry.attributes & 0xf0) == 240) {
                return false;
            }
            // typeFilter is the department plus one, with 0 meaning any: typeFilter 6 keeps
            // department 5.
            if (typeFilter != 0 && ((entry.attributes >> 4) & 0xF) != typeFilter - 1) {
                return false;
            }
            // Without a flags array nothing counts as shown, so onlyShow then rejects every entry.
            boolean shown = basket.flags != null && (basket.flags[entry.index] & 1) != 0;
            if (onlyShow && !shown) {
                return false;
            }
            // The link filter applies only when meta exists; otherwise every entry passes it.
            if (basket.meta != null && linkFilter != 0) {
                int offset = entry.index * 16 + 4;
                int link = (basket.meta[offset] & 0xFF) | ((basket.meta[offset + 1] & 0xFF) << 8)
                        | ((basket.meta[offset + 2] & 0xFF) << 16) | (basket.meta[offset + 3] << 24);
                if (link != linkFilter) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Filters entries into the view and returns whether anything matched. With text, the
         * matches are written to spareEntries and swapped in only when there is at least one, so a
         * fruitless search leaves the view as it was. Without text, the full list is filtered
         * straight into the view, even when nothing passes.
         */
        boolean matchFilter(Basket basket, String text, int mode, boolean hideType15, int typeFilter,
                            int linkFilter, boolean onlyShow){
            if (text != null && text.length() != 0){
                int total;
                ItemEntry [] source;
                // start from the full list unless the new text narrows the previous search
                if (basket.searchText != null && (basket.filterMode != mode || !text.startsWith(basket.searchText))){
                    // Example: after "co" in mode 1, "col" in the same mode narrows the previous
                    // matches, while "ca" or a change of mode rescans all entries. With no
                    // previous text the current view is used.
                    total = basket.count;
                    source = basket.entries;
                } else {
                    total = basket.sortedCount;
                    source = basket.activeEntries;
                }
                ItemEntry [] target = basket.spareEntries;
                byte [] filter = text.getBytes(AppContext.defaultCharset);
                int length = filter.length;
                byte [] digits = new byte[32];
                int found = 0;
                switch (mode) {
                // Mode 0 matches the text anywhere in the decimal id. Digits are built in reverse
                // and windows are compared from the high end: id 12345 with "234" fails at the
                // first window, "123", and matches at the next, "234". Id 0 has no digits and
                // never matches.
                case 0:
                    // digits of the id
                    for (int index = 0; index < total; index++){
                        ItemEntry entry = source[index];
                        if (!accepts(basket, entry, hideType15, typeFilter, linkFilter, onlyShow)) continue;
                        int value = entry.id;
                        int end = 0;
                        // get all digits in reverse order
                        while (value != 0){
                            digits[end] = (byte)((value % 10) + '0');
                            value /= 10;
                            end++;
                        }
                        int last = end - 1;
                        int start = end - length;
                        if (start >= 0){
                            while (start >= 0){
                                int k;
                                for (k = 0; k < length && filter[k] == digits[last - k]; k++){}
                                if (k == length){
                                    break;
                                }
                                start--;
                                last--;
                            }
                            if (start >= 0){
                                target[found++] = entry;
                            }
                        }
                    }
                    break;
                // Mode 1 matches the text anywhere in the name, comparing case-folded bytes.
                case 1: {
                    // text inside the name, case folded
                    byte [] nameBytes = basket.data;
                    short [] folding = foldTable;
                    short [] filter2 = new short[length];
                    for (int index2 = 0; index2 < length; index2++){
                        // Raw bytes 128..255 get interpreted as negative number, prohibit this
                        int rawByte = (int)filter[index2];
                        if (rawByte < 0) rawByte += 256;
                        filter2[index2] = folding[rawByte];
                    }
                    for(int index = 0; index < total; index++){
                        ItemEntry entry = source[index];
                        if (!accepts(basket, entry, hideType15, typeFilter, linkFilter, onlyShow)) continue;
                        // Number of extra start positions in the name; names shorter than the text
                        // are skipped.
                        int index2 = entry.nameLength - length;
                        if (index2 >= 0){
                            int refStart = entry.dataOffset;
                            while (index2 >= 0){
                                int index3;
                                for(index3 = 0; index3 < length; index3++){
                                    int rawByte = (int)nameBytes[refStart + index3];
                                    short filterChar = filter2[index3];
                                    if (rawByte < 0) rawByte += 256;
                                    if (filterChar != folding[rawByte]){
                                        break;
                                    }
                                }
                                if (index3 == length) {
                                    break;
                                }
                                index2--;
                                refStart++;
                            }
                            if (index2 >= 0){
                                target[found++] = entry;
                            }
                        }
                    }
                    break;
                }
                // Mode 2 matches the text anywhere in the decimal code, the same way as mode 0.
                case 2:
                    // digits of the code
                    for (int index = 0; index < total; index++){
                        ItemEntry entry = source[index];
                        if (!accepts(basket, entry, hideType15, typeFilter, linkFilter, onlyShow)) continue;
                        long value = entry.code;
                        int end = 0;
                        // get all digits in reverse order
                        while (value != 0L){
                            digits[end] = (byte)(value % 10L + '0');
                            value /= 10L;
                            end++;
                        }
                        int last = end - 1;
                        int start = end - length;
                        if (start >= 0){
                            while (start >= 0){
                                int k;
                                for (k = 0; k < length && filter[k] == digits[last - k]; k++){}
                                if (k == length){
                                    break;
                                }
                                start--;
                                last--;
                            }
                            if (start >= 0){
                                target[found++] = entry;
                            }
                        }
                    }
                    break;
                // Mode 3 matches the start of the counter printed with three decimals and at least
                // one integer digit: 12345 prints as "12.345" and 0 as "0.000". A leading '-'
                // selects negative counters and matches their magnitude, and a comma stands for
                // the point, so "12,3" matches 12345.
                case 3: {
                    // counter, 3 decimals
                    boolean isNegative;
                    if (filter[0] == '-'){
                        length--;
                        for (int indexB = 0; indexB < length; indexB++) {
                            filter[indexB] = filter[indexB + 1];
                        }
                        isNegative = true;
                    } else {
                        isNegative = false;
                    }
                    for(int index = 0; index < length; index++){
                        if (filter[index] == ',') {
                            filter[index] = '.';
                        }
                    }
                    for(int index = 0; index < total; index++){
                        ItemEntry entry = source[index];
                        if (!accepts(basket, entry, hideType15, typeFilter, linkFilter, onlyShow)) continue;
                        int value = entry.counter;
                        if (isNegative){
                            if (value >= 0){
                                continue;
                            }
                            value = -value;
                        } else if (value < 0){
                            continue;
                        }
                        int end = 0;
                        // get all digits in reverse order
                        while (value != 0 || end < 5){
                            digits[end++] = (byte)((value % 10) + '0');
                            value /= 10;
                            if (end == 3){
                                digits[end++] = (byte)'.';
                            }
                        }
                        int last = end - 1;
                        if (end - length >= 0){
                            int k;
                            for (k = 0; k < length && filter[k] == digits[last - k]; k++){}
                            if (k == length){
                                target[found++] = entry;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // stock with the configured decimals
                    for(int index = 0; index < length; index++){
                        if (filter[index] == ',') {
                            filter[index] = '.';
                        }
                    }
                    // Mode 4 matches the start of the stock printed with numericWidth decimals:
                    // with numericWidth 2, stock 123 prints as "1.23".
                    int width = AppContext.numericWidth + 2;
                    for(int index = 0; index < total; index++){
                        ItemEntry entry = source[index];
                        if (!accepts(basket, entry, hideType15, typeFilter, linkFilter, onlyShow)) continue;
                        int value = entry.stock;
                        int end = 0;
                        // get all digits in reverse order
                        while (value != 0 || end < width){
                            digits[end++] = (byte)((value % 10) + '0');
                            value /= 10;
                            if (end == width - 2){
                                digits[end++] = (byte)'.';
                            }
                        }
                        int last = end - 1;
                        if (end - length >= 0){
                            int k;
                            for (k = 0; k < length && filter[k] == digits[last - k]; k++){}
                            if (k == length){
                                target[found++] = entry;
                            }
                        }
                    }
                    break;
                }
                // Mode 5 turns the number into a limit with checksumOf and keeps items whose
                // stored dateLimit bits are set and not above it. A text that is not a number, a
                // limit of 0 or less, or a basket without names skips the date test.
                case 5: {
                    // date limit not after the given value
                    int limit = 0;
                    try {
                        limit = StringUtils.checksumOf(Long.valueOf(text));
                    } catch (Exception e) {}
                    for(int index = 0; index < total; index++){
                        ItemEntry entry = source[index];
                        if (!accepts(basket, entry, hideType15, typeFilter, linkFilter, onlyShow)) continue;
                        if (limit > 0 && basket.names != null){
                            int offset = entry.index * 36 + 32;
                            // Reads the same two bytes writeRecord stores for dateLimit, rebuilt
                            // into bits 16 to 31.
                            int value2 = basket.names[offset] << 16 & 0xFF0000 | basket.names[offset + 1]<<24;
                            if (value2 == 0 || value2 > limit){
                                continue;
                            }
                        }
                        target[found++] = entry;
                    }
                    break;
                }
                // Unknown modes match nothing.
                default:
                    found = 0;
                }
                // No match leaves the view, searchText and filterMode unchanged.
                if (found == 0){
                    return false;
                }

                // Swap active and spare indexes
                basket.spareEntries = basket.activeEntries;
                // The old view becomes the scratch array for the next filter.
                basket.activeEntries = target;
                basket.sortedCount = found;
                basket.filterMode = mode;
                basket.searchText = text;

                // Matches taken from the full list come out in storage order and are re-sorted
                // when a sort is active; narrowed results keep the previous order and are only
                // regrouped.
                if (basket.sortMode >= 0 && source == basket.entries){
                    basket.sortActive(basket.sortMode);
                } else{
                    basket.rebuildActiveList();
                }
                return true;
            }
            // no text: copy the filtered full list
            int total = basket.count;
            // Without text, the search state is cleared and each entry that passes accepts is
            // copied straight into the view.
            ItemEntry[] source = basket.entries;
            ItemEntry[] target = basket.activeEntries;
            basket.searchText = null;
            int found = 0;
            for (int index = 0; index < total; index++){
                if (accepts(basket, source[index], hideType15, typeFilter, linkFilter, onlyShow)){
                    target[found++] = source[index];
                }
            }
            // Set even when nothing passed, so an empty result empties the view.
            basket.sortedCount = found;
            if (found == 0){
                return false;
            }
            if (basket.sortMode >= 0){
                basket.sortActive(basket.sortMode);
            }
            basket.rebuildActiveList();
            return true;
        }

        /**
         * Orders two entries by the sort mode: 0 and 1 by id, 2 and 3 by case-folded name bytes, 4
         * and 5 by code, 6 and 7 by counter, 8 and 9 by stock, with even modes ascending and odd
         * ones descending. Unknown modes answer 1.
         */
        public int compareEntries(ItemEntry a, ItemEntry b){
            switch (sortMode){
            case 0:
                return a.id - b.id;
            case 1:
                return b.id - a.id;
            case 2: {
                // Compare filtered byte array
                byte [] nameBytes = this.nameBytes;
                short [] folding = foldTable;
                int refA = a.dataOffset;
                int refB = b.dataOffset;
                int lengthA = a.nameLength;
                int lengthB = b.nameLength;
                // Names compare byte by byte through the fold table; when one is a prefix of the
                // other the shorter sorts first, e.g. "Cola" before "Cola Zero".
                while (lengthA != 0 && lengthB != 0){
                    int charA = (int)nameBytes[refA++];
                    if (charA < 0) charA += 256;
                    int charB = (int)nameBytes[refB++];
                    if (charB < 0) charB += 256;
                    int result = folding[charA] - folding[charB];
                    if (result != 0){
                        return result;
                    }
                    lengthA--;
                    lengthB--;
                }
                if (lengthB == 0)
                {
                    return lengthA == 0? 0: 1;
                }
                return -1;
            }
            case 3: {
                // Compare filtered byte array, reversed a and b
                byte [] nameBytes = this.nameBytes;
                short [] folding = foldTable;
                // The same comparison with the entries swapped, giving descending name order.
                int refA = b.dataOffset;
                int refB = a.dataOffset;
                int lengthA = b.nameLength;
                int lengthB = a.nameLength;
                while (lengthA != 0 && lengthB != 0){
                    int charA = (int)nameBytes[refA++];
                    if (charA < 0) charA += 256;
                    int charB = (int)nameBytes[refB++];
                    if (charB < 0) charB += 256;
                    int result = folding[charA] - folding[charB];
                    if (result != 0){
                        return result;
                    }
                    lengthA--;
                    lengthB--;
                }
                if (lengthB == 0)
                {
                    return lengthA == 0? 0: 1;
                }
                return -1;
            }
            case 4:
                return a.code == b.code? 0: a.code > b.code? 1: -1;
            case 5:
                return a.code == b.code? 0: a.code > b.code? -1: 1;
            case 6:
                return a.counter == b.counter? 0: a.counter > b.counter? 1: -1;
            case 7:
                return a.counter == b.counter? 0: a.counter > b.counter? -1: 1;
            case 8:
                return a.stock == b.stock? 0: a.stock > b.stock? 1: -1;
            case 9:
                return a.stock == b.stock? 0: a.stock > b.stock? -1: 1;

            default:
                return 1;
            }
        }

        @Override
        public int compare(Object objectA, Object objectB) {
            // Raw Comparator bridge that Arrays.sort calls on the view.
            return compareEntries((ItemEntry)objectA, (ItemEntry)objectB);
        }
    }

    /**
     * List adapter over the owning basket's current view; as an inner class it reads sortedCount
     * and activeEntries live, so a filter or sort shows up on the next call.
     */
    class ItemAdapter extends BaseAdapter{
        /**
         * Position of an id in the view, -1 when it is filtered out or absent.
         */
        int positionOf(int idSale){
            for(int pos = 0; pos < sortedCount; pos++){
                if (activeEntries[pos].id == idSale){
                    return pos;
                }
            }
            return -1;
        }

        @Override
        public int getCount(){
            return sortedCount;
        }

        @Override
        public Object getItem(int position){
            // View positions map to storage indices through the entry, which is what readRecord
            // takes.
            return readRecord(activeEntries[position].index);
        }

        @Override
        public long getItemId(int position){
            // Item ids are view positions, so they change when the view is filtered or sorted.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent){
            return null;
        }
    }

    ItemAdapter newAdapter(){
        return new ItemAdapter();
    }

    /**
     * Marks every chain empty with -1; needed before any linking, since the arrays start as zeros.
     */
    final void clearBuckets(){
        Arrays.fill(idBuckets, -1);
        Arrays.fill(codeBuckets, -1);
        Arrays.fill(nameBuckets, -1);
    }

    /**
     * Collects the items for a code, by id or by code, followed by the items the external barcode
     * table links to it.
     */
    final ItemRecord findByCode(long code){
        return collectMatches(code, findAllByCode(code));
    }

    /**
     * Returns a chain of records linked through next, or null. A value strictly inside the int
     * range is tried as an id first, and any id matches are returned without looking at codes;
     * otherwise every entry with that code is returned. Each match is prepended, so the chain runs
     * opposite to bucket order.
     */
    final ItemRecord findAllByCode(long code){
        if (count == 0) {
            return null;
        }
        ItemRecord matches = null;
        ItemRecord tail = null;
        if (code < Integer.MAX_VALUE && code > Integer.MIN_VALUE) {
            int index = idBuckets[(int)code & CAPACITY_MASK];
            while (index >= 0) {
                if (entries[index].id == code) {
                    if (matches == null) matches = readRecord(index);
                    else { tail = readRecord(index); tail.next = matches; matches = tail; }
                }
                index = entries[index].nextById;
            }
            if (matches != null) return matches;
        }
        // Read failures during the code walk return null.
        try {
            int index = codeBuckets[(int)(code & 0xFF)];
            while (index >= 0) {
                if (entries[index].code == code) {
                    if (matches == null) matches = readRecord(index);
                    else { tail = readRecord(index); tail.next = matches; matches = tail; }
                }
                index = entries[index].nextByCode;
            }
            return matches;
        } catch (Exception e) {
            return null;
        }
    }

    // Append the items linked to this code by the barcode table
    final ItemRecord collectMatches(long code, ItemRecord first){
        // Ids already in the chain are remembered, so an item the table links is not added twice.
        HashSet<Integer> seen = new HashSet<>();
        ItemRecord last;
        // Walks to the tail so new matches are appended after it.
        for (last = first; last != null && last.next != null; last = last.next) {
            seen.add(last.id);
        }
        if (last != null) {
            seen.add(last.id);
        }
        List links = AppContext.externalBarcodes;
        if (links != null) {
            for (BcArrayLoader.BcEntry link : (List<BcArrayLoader.BcEntry>) links) {
                long[] barcodes = link.codes;
                // Each table entry can list several barcodes; any one equal to code links its
                // localCode item.
                for (long barcode : barcodes) {
                    if (code == barcode) {
                        ItemRecord found = findById(link.localCode);
                        if (found != null && !seen.contains(found.id)) {
                            seen.add(found.id);
                            if (last == null) {
                                first = found;
                                last = first;
                            } else {
                                last.next = found;
                                last = found;
                            }
                        }
                    }
                }
            }
        }
        return first;
    }

    /**
     * Returns first unchanged when the text is not a whole number; otherwise adds the items the
     * barcode table links to its value, e.g. "0042" is looked up as 42.
     */
    final ItemRecord parseSearch(String text, ItemRecord first){
        try {
            Long.valueOf(text).longValue();
        } catch (Exception e) {
            return first;
        }
        return collectMatches(Long.valueOf(text), first);
    }

    // Direct lookup by idSale (O(1) amortized)
    final ItemRecord findById(int idSale){
        // Returns a freshly unpacked record, or null when the id is absent or on a read error.
        if (count == 0) return null;
        try {
            int index = idBuckets[idSale & CAPACITY_MASK];
            while (index >= 0) {
                if (entries[index].id == idSale) return readRecord(index);
                index = entries[index].nextById;
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Looks up by code or article text, then adds barcode-table matches for numeric text.
     */
    final ItemRecord findByText(String text){
        return parseSearch(text, findByNumericText(text, false));
    }

    /**
     * Finds an item by code or by its 16-byte article slot. In the first branch, text of up to 20
     * characters is tried as a positive code and, for 16 characters or more or on the strict pass,
     * packed into the digit form encodeCode produces. Other texts under 16 bytes are compared raw.
     * A miss on the first pass retries once with strictName set, which packs shorter digit texts
     * too.
     */
    final ItemRecord findByNumericText(String text, boolean strictName){
        if (count == 0) {
            return null;
        }
        try {
            if (text == null || text.isEmpty()) return null;
            // Search by number
            byte[] buffer = null;
            if (text.matches(new String(new byte[]{}))) {
                if (text.length()>20) return null;
                // search by code, if maybe a number
                long number;
                try {
                    number = Long.valueOf(text);
                } catch (NumberFormatException error) {
                    number = -1L;
                }
                // Codes of 0 or less, including texts that do not parse as a long, are not looked
                // up by code.
                if (number > 0) {
                    ItemRecord record = findByCode(number);
                    if (record != null) {
                        return record;
                    }
                }

                if (text.length()>=16 || strictName) {
                    byte [] numBytes = text.getBytes(AppContext.defaultCharset);
                    if (numBytes.length>20) return null;
                    buffer = new byte [16];
                    buffer[0] = (byte)0xBB;
                    int bufPos = 1;
                    // Digits pack two per byte, each plus one: "12" gives 0xBB, 0x23, and a
                    // 16-digit text fills 9 bytes just as encodeCode does.
                    for (int i = 0; i < numBytes.length; i++){
                        if ((i&1) == 0){
                            buffer[bufPos] = (byte)((numBytes[i] - '0' + 1) << 4);
                        } else{
                            buffer[bufPos] |= (byte)(numBytes[i] - '0' + 1);
                            bufPos++;
                        }
                    }
                }
            }
            // Without names no article lookup is possible.
            if (names == null) {
                return null;
            }
            if (buffer == null){
                if (text.length()>=16) return null;
                byte [] buffer2 = text.getBytes(AppContext.defaultCharset);
                if (buffer2.length >= 16){
                    return null;
                }
                buffer = new byte [16];
                for (int bIndex = 0; bIndex < buffer2.length; bIndex++){
                    buffer[bIndex] = buffer2[bIndex];
                }
            }

            // Same hash as linkBuckets, so the search visits only the chain that could hold the
            // slot.
            int i, hash = (buffer[0] ^ buffer[1] ^ buffer[3] ^ buffer[8]) & 255;
            i = nameBuckets[hash];
            while (i >= 0) {
                int k, ref = i*36;
                // All 16 bytes must match, since different slots can share a bucket.
                for(k = 0; k < 16 && buffer[k] == names[ref+k]; k++){}
                if (k == 16) return readRecord(i);
                i = entries[i].nextByName;
            }
            // The retry passes true, so it runs at most once.
            if (!strictName) return findByNumericText(text, true);
        } catch (Exception e) {}
        return null;
    }
}
