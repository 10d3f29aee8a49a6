/*
 * Builds a b_2 or n_2 from a capacity code and an overflow policy; the shared variable type means
 * n_2 is a subtype of b_2. Under SUSPEND: -2 uses b_2 sized by d_2.E0.a(); 0, Integer.MAX_VALUE
 * and any other capacity use b_2 of that size. Under another policy: -2 and 0 give n_2 of size 1,
 * and other capacities give n_2 of that size. -1 needs SUSPEND and yields n_2 of size 1 with
 * DROP_OLDEST; any other policy throws IllegalArgumentException.
 */
package uc;

public abstract class g_2 {

	public static final d_2 a(int capacity, a_2 onBufferOverflow, hc.l_2 onUndeliveredElement) {
		b_2 channel = null;
        if (capacity == -2) {
            channel = onBufferOverflow == a_2.SUSPEND ? new b_2(d_2.E0.a(), onUndeliveredElement) : new n_2(1, onBufferOverflow, onUndeliveredElement);
        }
        else {
            if (capacity == -1) {
                if (onBufferOverflow != a_2.SUSPEND) {
                    throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow".toString());
                }
                
                channel = new n_2(1, a_2.DROP_OLDEST, onUndeliveredElement);
            }
            else {
                if (capacity == 0) {
                    channel = onBufferOverflow == a_2.SUSPEND ? new b_2(0, onUndeliveredElement) : new n_2(1, onBufferOverflow, onUndeliveredElement);
                }
                else if (capacity == Integer.MAX_VALUE) {
                    channel = new b_2(Integer.MAX_VALUE, onUndeliveredElement);
                }
                else {
                    if (onBufferOverflow == a_2.SUSPEND) {
                    	channel = new b_2(capacity, onUndeliveredElement);
                    }
                    else {
                    	channel = new n_2(capacity, onBufferOverflow, onUndeliveredElement);
                    }
                }
            }
        }
        
        return channel;
	}
	
	/**
	 * Each set mask bit swaps in a default before calling a. Bit 1 sets capacity to 0, bit 2 sets
	 * SUSPEND and bit 4 drops the handler. Example: mask 6 keeps capacity but forces SUSPEND and a
	 * null handler. marker is ignored.
	 */
	public static d_2 b(int capacity, a_2 onBufferOverflow, hc.l_2 onUndeliveredElement, int mask, Object marker) {
        if ((mask & 0x1) != 0x0) {
            capacity = 0;
        }
        if ((mask & 0x2) != 0x0) {
            onBufferOverflow = a_2.SUSPEND;
        }
        if ((mask & 0x4) != 0x0) {
            onUndeliveredElement = null;
        }
        return a(capacity, onBufferOverflow, onUndeliveredElement);
    }
}
