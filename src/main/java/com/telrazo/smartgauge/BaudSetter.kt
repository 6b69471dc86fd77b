/*
 * Returns a bound reference to the session's setBaud, so callers can change the baud rate without
 * holding the session.
 */
package com.telrazo.smartgauge

internal fun baudSetter(session: Ft232Session): (Int) -> Unit = session::setBaud
