/*
 * Interface of five methods, plus a static helper for t. The helper throws if marker is non-null,
 * clears cause when mask bit 1 is set, and then calls channel.t.
 */
package uc;

public interface t_2 {

	void e(kotlin.jvm.functions.Function1 handler);
	
	Object j(Object element);

	Object r(Object element, kotlin.coroutines.Continuation continuation);

	boolean t(Throwable cause);
	
	boolean w();

	abstract class a_2 {

		public static boolean a(t_2 channel, Throwable cause, int mask, Object marker) {
			if (marker != null) {
				throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: close");
			}
			
			if ((mask & 0x1) != 0) {
				cause = null;
			}
			
			return channel.t(cause);
		}
	}

}
