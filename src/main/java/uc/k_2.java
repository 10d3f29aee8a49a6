/*
 * Static entry points that forward straight to m_2.a and l_2.a.
 */
package uc;

public abstract class k_2 {

	public static final void a(s_2 channel, Throwable cause) {
		m_2.a(channel, cause);
	}
	
	public static final Object b(t_2 channel, Object value) {
		return l_2.a(channel, value);
	}
	
}
