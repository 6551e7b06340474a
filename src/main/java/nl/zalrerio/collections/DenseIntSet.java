package nl.zalrerio.collections;

import java.util.BitSet;

/**
 * A set of ints over a fixed range [min, max], both ends included, backed by a bit set.
 */
public class DenseIntSet {

	private final int min, max;
	private final BitSet bits;
	
	public DenseIntSet(int min, int max) {
		this.min = min;
		this.max = max;
		// The range must hold fewer than 2^31 values; otherwise the size is negative and BitSet
		// throws.
		bits = new BitSet(max - min + 1);
	}
	
	//Functions
	public void add(int value) {
		// There is no range check here. A value below min gives a negative index, which BitSet
		// rejects.
		bits.set(value - min);
	}
	
	public void remove(int value) {
		bits.clear(value - min);
	}
	
	public void clear() {
		bits.clear();
	}
	
	//Getters
	public boolean isInRange(int value) {
		return value >= min && value <= max;
	}
	
	public boolean contains(int value) {
		// The range is checked first, so get() never sees a negative index.
		return isInRange(value) && bits.get(value - min);
	}
	
}
