/*
 * Walks the set bits of an int mask from lowest to highest, yielding each one's 1-based position;
 * 0 marks the end, so hasNext only checks the prefetched value.
 */
package app.collation;

public class BitIterator {
    int next, remaining, bitPos;

    public BitIterator(int mask) {
        init(mask);
    }

    public void init(int mask) {
        remaining = mask;
        bitPos = 0;
        next = computeNext();
    }

    public boolean hasNext() {
        return (next != 0);
    }

    public int next() {
        int answer = next;
        next = computeNext();
        return answer;
    }

    private int computeNext() {
        while ((remaining != 0) && ((remaining & 1) == 0)) {
            remaining >>>= 1;
            bitPos++;
        }
        if (remaining != 0) {
            // current is true
            remaining >>>= 1;
            // Positions are 1-based: mask 0b1010 yields 2, then 4.
            return ++bitPos;
        }
        return 0;
    }

}
