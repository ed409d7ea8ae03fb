package unnamed;

final class HuffmanTree {
   static final int[] lengthCodes = DateUtils.readIntArray(6282, 29, 3);
   static final int[] distanceCodes = DateUtils.readIntArray(495, 30, 4);
   private static int[] bitLengthCodes = DateUtils.readIntArray(618, 19, 3);
   static final byte[] literalLookup = DateUtils.readByteArray(2326, 19, 5);
   private static byte[] distanceLookup = DateUtils.readByteArray(3513, 512, 5);
   static final byte[] bitLookup = DateUtils.readByteArray(4394, 256, 5);
   static final int[] lengthBase = DateUtils.readIntArray(256, 29, 8);
   static final int[] distanceBase = DateUtils.readIntArray(526, 30, 15);
   short[] treeData; // dyn_tree
   int maxCode;
   HuffmanTree staticTree;
   static final short[] fixedLiteralLengths = DateUtils.readShortArray(1650, 576, 9);
   static final short[] fixedDistanceLengths = DateUtils.readShortArray(3418, 60, 5);
   static HuffmanTree fixedLiteralTree = new HuffmanTree(fixedLiteralLengths, lengthCodes, 257, 286, 15);
   static HuffmanTree fixedDistanceTree = new HuffmanTree(fixedDistanceLengths, distanceCodes, 0, 30, 15);
   static HuffmanTree fixedBitLengthTree = new HuffmanTree(null, bitLengthCodes, 0, 19, 7);
   private short[] staticLengths;
   private int[] extraBits;
   private int extraBase;
   private int elementCount;
   private int maxLength;

   /**
    * Distances below 256 index the table directly. Larger ones use entry 256 + dist / 128, so dist
    * 1000 maps to entry 263 and dist 32767 to entry 511, the last of the 512.
    */
   static int distanceCode(final int dist) {
      if (dist < 256) {
         return distanceLookup[dist];
      } else {
         return distanceLookup[256 + (dist >>> 7)];
      }
   }

   /**
    * Builds the Huffman tree from this tree's frequencies, limits code lengths to the static
    * descriptor's maximum, updates optLen and staticLen, and then assigns the codes. Frequencies
    * sit at even slots of treeData; parents and then lengths sit at odd slots.
    */
   final void buildTree(final PendingOutput pending_state) {
      short[] tree = this.treeData;          // h.dyn_tree
      short[] stree = this.staticTree.staticLengths;  // h.stat_desc.static_tree
      int elems =  this.staticTree.elementCount;          //  h.stat_desc.elems
      int max_code = -1;          
      int node;                  // new node being created

      pending_state.heapLen = 0;
      // 573 is 2 * 286 + 1, enough room for every leaf and internal node. Sorted nodes fill the
      // heap downward from this end.
      pending_state.heapMax = 573;

      for (int n = 0; n < elems; n++) {
         if (tree[n << 1] != 0) {
            pending_state.heap[++pending_state.heapLen] = max_code = n;
            pending_state.depth[n] = 0;
         } else {
            tree[(n << 1) + 1] = 0;
         }
      }
      // Forces at least two codes, so that a single used symbol still gets a code of at least one
      // bit. The invented frequency of 1 is taken back out of optLen and staticLen.
      while (pending_state.heapLen < 2) {
         pending_state.heap[++pending_state.heapLen] = node = ((max_code < 2) ? (++max_code) : 0);
         tree[node << 1] = 1;
         pending_state.depth[node] = 0;
         --pending_state.optLen;

         if (stree != null) 
            pending_state.staticLen -= stree[(node << 1) + 1];
      }
      this.maxCode = max_code;

      for (int n = pending_state.heapLen >> 1; n >= 1; --n) {
         pending_state.pqDownHeap(tree, n);
      }

      // Internal nodes are numbered from elems upward.
      int n = elems;

      do {
         int node1 = pending_state.heap[1];
         pending_state.heap[1] = pending_state.heap[pending_state.heapLen--];
         pending_state.pqDownHeap(tree, 1);
         int node2 = pending_state.heap[1];

         pending_state.heap[--pending_state.heapMax] = node1;
         pending_state.heap[--pending_state.heapMax] = node2;

         // Create a new node father of n1 and n2
         tree[n << 1] = (short)(tree[node1 << 1] + tree[node2 << 1]);
         pending_state.depth[n] = (byte)(Math.max(pending_state.depth[node1], pending_state.depth[node2]) + 1);
         // Both children store their parent's index in the odd slot. The length pass below reads
         // it there and then overwrites it.
         tree[(node2 << 1) + 1] = (tree[(node1 << 1) + 1] = (short)n);

         // and insert the new node in the heap
         pending_state.heap[1] = n++;
         pending_state.pqDownHeap(tree, 1);
      } while (pending_state.heapLen >= 2);

      pending_state.heap[--pending_state.heapMax] = pending_state.heap[1];

      // Compute the optimal bit lengths, limited to maxLength
      PendingOutput s = pending_state;

      HuffmanTree desc = this;

      short[] treee = this.treeData;
      short[] sstatic_tr = desc.staticTree.staticLengths;
      int[] extra = desc.staticTree.extraBits;
      int base = desc.staticTree.extraBase;
      int maxLength = desc.staticTree.maxLength;
      int f = 0; // number of lengths that overflowed maxLength
      int bits;

      int bl = 0;
      
      for (bl = 0; bl <= 15; bl++)
         s.blCount[bl] = 0;
      
      // The root gets length 0. Every node after it in the heap has its parent handled first, so
      // each length is the parent's length plus one.
      treee[(s.heap[s.heapMax] << 1)+1] = 0; /* root of the heap */

      int h;
      for (h = s.heapMax + 1; h < 573; h++) {
         int m1 = s.heap[h];
         bits = treee[(treee[(m1*2)+1]*2)+1] + 1;
         if(bits > maxLength){bits = maxLength; f++;}
         treee[(m1 << 1) + 1] = (short)bits;
         // Internal nodes get a length for their children's sake but are not counted as codes.
         if (m1 > desc.maxCode) continue;  // not a leaf node 

         s.blCount[bits]++;
         int xbits = 0;
         if (m1 >= base) xbits = extra[m1-base];
         short freq = treee[m1<<1];
         s.optLen += freq * (bits + xbits);
         if (sstatic_tr != null) s.staticLen += freq * (sstatic_tr[(m1<<1)+1] + xbits);
      }
      // Each round moves one leaf down and makes room for two overflowed codes, so f drops by 2.
      if (f != 0) {
         do {
            /* Find the first bit length which could increase: */
            for (bits = maxLength - 1; s.blCount[bits] == 0; bits--)
               ;
            s.blCount[bits]--; /* move one leaf down the tree */
            s.blCount[bits + 1] += 2; /* move one overflow item as its brother */
            s.blCount[maxLength]--;
            /*
             * The brother of the overflow item also moves one step up, but this
             * does
             * not affect bl_count[max_length]
             */
            f -= 2;
         } while (f > 0);

         // Lengths are reassigned from the counts, walking nodes from the longest length to the
         // shortest. optLen is corrected by the change in bits times the frequency.
         for (bits = maxLength; bits != 0; bits--) {
            int count = s.blCount[bits];
            while (count != 0) {
               int m1 = s.heap[--h];
               if (m1 > desc.maxCode)
                  continue;
               if (treee[(m1 << 1) + 1] != bits) {
                  s.optLen = (int) ((long) s.optLen + ((long) bits - (long) treee[(m1 << 1) + 1])
                        * (long) treee[m1 << 1]);
                  treee[(m1 << 1) + 1] = (short) bits;
               }
               count--;
            }
         }
      }

      // Assign bit-reversed codes to every symbol with a non-zero length
      short[] blCount = pending_state.blCount;

      short[] next_code = new short[16];
      short code_ = 0;               // running code value
      int bits_ = 1; // bit index
      int n22 = max_code; // maximum code value for non zero code of
      // bit length
      short len;

      // The smallest code of each length is (previous code + count of the previous length) << 1.
      while (bits_ <= 15) {
         next_code[bits_] = code_ = (short) ((code_ + blCount[bits_ - 1]) << 1);
         bits_++;
      }

      for (int n2 = 0; n2 <= n22; n2++) {

         len = tree[(n2 << 1) + 1];

         if (len == 0)
            continue;
         // Now reverse the bits
         int b_ = n2 << 1;
         int bi_ = len;
         int cod_ = next_code[len]++;
         int code_2 = 0;
         // Codes are stored bit-reversed; for example, code 110 of length 3 becomes 011.
         do {
            code_2 |= cod_ & 0x1;
            cod_ >>>= 1;
            code_2 <<= 1;
         } while (--bi_ > 0);
         code_2 >>>= 1;
         tree[b_] = (short) code_2;
      }
   }

   public HuffmanTree() {
   }

   private HuffmanTree(final short[] staticLengths, final int[] extraBits, final int extraBase, final int elementCount, final int maxLength) {
      this.staticLengths = staticLengths;
      this.extraBits = extraBits;
      this.extraBase = extraBase;
      this.elementCount = elementCount;
      this.maxLength = maxLength;
   }
}
