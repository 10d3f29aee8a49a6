/*
 * Interface of five methods, two taking a kotlin Continuation; e_2 forwards each to its delegate.
 */
package uc;

import java.util.concurrent.CancellationException;

public interface s_2 {

	public void a(CancellationException cause);

	public Object d(kotlin.coroutines.Continuation continuation);
	
	public f_2 iterator();
	
	public Object q();
	
	public Object s(kotlin.coroutines.Continuation continuation);

}
