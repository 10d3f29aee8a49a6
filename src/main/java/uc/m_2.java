/*
 * Turns an optional failure into the CancellationException passed to channel.a. Null stays null,
 * and a CancellationException is reused as is. Any other throwable is wrapped with a fixed message
 * and kept as the cause.
 */
package uc;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.ExceptionsKt;

abstract class m_2 {

	public static final void a(s_2 channel, Throwable cause) {
		CancellationException cancellationException = null;
		
		if(cause != null) {
			cancellationException = (cause instanceof CancellationException)
						? (CancellationException)cause
						: null;
					
			if(cancellationException == null) {
				cancellationException = ExceptionsKt.CancellationException("Channel was consumed, consumer had failed", cause);
			}
		}
		
		channel.a(cancellationException);
	}
}
