/*
 * Adapts a Kotlin Sequence to a suspending collector: subclasses supply emit for single values and
 * collectIterator for walking an iterator, and the final collect passes the sequence's iterator to
 * collectIterator.
 */
package sequence;

import java.util.Iterator;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.Unit;
import kotlin.sequences.Sequence;

public abstract class SequenceCollector {
    public abstract Object emit(Object value, Continuation continuation);

    public abstract Object collectIterator(Iterator iterator, Continuation continuation);

    // Passes the suspension marker through, otherwise completes with Unit
    public final Object collect(Sequence sequence, Continuation continuation) {
        Object result = collectIterator(sequence.iterator(), continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
