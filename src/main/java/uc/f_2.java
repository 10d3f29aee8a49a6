/*
 * Interface with two methods: a, taking a kotlin Continuation, and next, returning Object.
 */
package uc;

public interface f_2 {

	Object a(kotlin.coroutines.Continuation completion);

	Object next();

}
