/*
 * Exposes sequence operations as public static methods that each pass their arguments unchanged to
 * one helper and return its result. The inherited helpers handle conversion, mapping, filtering
 * and joining; PuzzleItem handles building from an iterator or a generator function, and
 * constrainOnce; UserSession builds from a p_2. No method adds logic of its own, so null or empty
 * input is handled however those helpers handle it.
 */
package sequence;

import hc.p_2;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public abstract class SequenceFunctions extends SequenceBase {
    public static Sequence fromIterator(Iterator iterator) {
        return PuzzleItem.ofIterator(iterator);
    }

    public static Sequence fromSource(p_2 source) {
        return UserSession.create(source);
    }

    public static Sequence generateSequence(Function0 next) {
        return PuzzleItem.generate(next);
    }

    public static Iterable asIterable(Sequence sequence) {
        return toIterable(sequence);
    }

    public static List toList(Sequence sequence) {
        return collectList(sequence);
    }

    public static Sequence map(Sequence sequence, Function1 function1) {
        return mapped(sequence, function1);
    }

    /**
     * The trailing int and Object are passed to joined as they are.
     */
    public static String joinToString(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int i, Object obj) throws IOException {
        return joined(sequence, separator, prefix, postfix, limit, truncated, transform, i, obj);
    }

    public static Sequence filter(Sequence sequence, Function1 function1) {
        return filtered(sequence, function1);
    }

    public static Sequence filterNot(Sequence sequence, Function1 function1) {
        return filteredNot(sequence, function1);
    }

    public static Sequence constrainOnce(Sequence sequence) {
        return PuzzleItem.constrained(sequence);
    }
}
