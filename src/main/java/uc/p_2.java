/*
 * e_2 subclass built with both flags true. An exception that Q0().t declines and that was not
 * already handled goes to j0_2.a with this context. R0 ignores its message.
 */
package uc;

import sc.j0_2;

final class p_2 extends e_2 implements q_2 {

	public p_2(zb.g_2 parentContext, d_2 delegate) {
		super(parentContext, delegate, true, true);
	}
	
	@Override
	protected void N0(Throwable exception, boolean handled) {
		if(!Q0().t(exception) && !handled) {
			j0_2.a(getContext(), exception);
		}
	}
	
	@Override
	public void O0(Object message) {
		R0((vb.t_2)message);
	}
	
	protected void R0(vb.t_2 message) {
		// Mask 1 clears the cause, so this calls Q0().t(null).
		t_2.a_2.a(Q0(), null, 1, null);
	}
	
	@Override
	public boolean isActive() {
		return super.isActive();
	}

}
