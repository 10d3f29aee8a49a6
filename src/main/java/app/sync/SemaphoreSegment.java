/*
 * A segment that holds a fixed number of waiter slots, each an atomic reference, sized by
 * SemaphoreKt.getSegmentSize.
 */
package app.sync;

import java.util.concurrent.atomic.AtomicReferenceArray;

import internal.Segment;
import internal.Symbol;

import coroutines.CoroutineContext;

final class SemaphoreSegment extends Segment {

    private final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // Sized from the same value getSlotCount reports, so slot indexes the base class uses stay
        // within the array.
        this.slots = new AtomicReferenceArray(SemaphoreKt.getSegmentSize());
    }

    @Override
    public int getSlotCount() {
        return SemaphoreKt.getSegmentSize();
    }

    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        Symbol cancelled = SemaphoreKt.getCancelledSymbol();
        // The cancelled waiter's slot is overwritten with the shared cancelled symbol before
        // onSlotCleaned lets the base segment count it as cleaned.
        this.getSlots().set(index, cancelled);
        this.onSlotCleaned();
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + id + ", hashCode=" + this.hashCode() + "]";
    }
}
