/*
 * Wraps a delegate d_2 and forwards every interface call to it unchanged, while running its own
 * cancellation through the inherited sc.a_2 machinery. Cancellation reaches the delegate through
 * L, and a guards it with isCancelled. Subclasses reach the delegate through Q0.
 */
package uc;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.JobCancellationException;

import sc.d2_2;

public abstract class e_2 extends sc.a_2 implements d_2 {

	private final d_2 d;
	
	public e_2(zb.g_2 parentContext, d_2 delegate, boolean initParentJob, boolean active) {
		super(parentContext, initParentJob, active);
		this.d = delegate;
	}
	
	/**
	 * Converts cause with d2_2.F0 and passes the result first to the delegate's a, then to the
	 * inherited I. Both receive the same exception object.
	 */
	@Override
	public void L(Throwable cause) {
		CancellationException cancellationException = d2_2.F0(this, cause, null, 1, null);
		d.a(cancellationException);
		I(cancellationException);
	}

	protected final d_2 Q0() {
		return d;
	}
	
	/**
	 * Returns at once if the wrapper is already cancelled. A null cause is replaced by a
	 * JobCancellationException that names this wrapper as the job.
	 */
	@Override
	public final void a(CancellationException cause) {
		if(isCancelled()) {
			return;
		}
			
		if(cause == null) {
			cause = new JobCancellationException(d2_2.y(this), null, this);
		} 
		
		L(cause);		
	}

	@Override
	public Object d(zb.d_2 continuation) {
		return d.d(continuation);
	}

	@Override
	public void e(hc.l_2 handler) {
		d.e(handler);
	}

	@Override
	public f_2 iterator() {
		return d.iterator();
	}

	@Override
	public Object j(Object element) {
		return d.j(element);
	}

	@Override
	public Object q() {
		return d.q();
	}

	@Override
	public Object r(Object element, zb.d_2 continuation) {
		return d.r(element, continuation);
	}

	/**
	 * Forwards to the delegate, then calls ac.b_2.c() before returning the delegate's result
	 * unchanged.
	 */
	@Override
	public Object s(zb.d_2 continuation) {
		Object res = d.s(continuation);
		ac.b_2.c();
		
		return res;
	}

	@Override
	public boolean t(Throwable cause) {
		return d.t(cause);
	}

	@Override
	public boolean w() {
		return d.w();
	}
	
}
