package uc;

import java.util.concurrent.CancellationException;

import sc.l1_2;

abstract class m_2 {

	public static final void a(s_2 channel, Throwable cause) {
		CancellationException cancellationException = null;
		
		// A null cause cancels with null, and a CancellationException is passed as is.
		if(cause != null) {
			cancellationException = (cause instanceof CancellationException)
						? (CancellationException)cause
						: null;
					
			// Any other throwable is wrapped and kept as the cause.
			if(cancellationException == null) {
				cancellationException = l1_2.a("Channel was consumed, consumer had failed", cause);
			}
		}
		
		channel.a(cancellationException);
	}
}
