/*
 * The failure that Api throws when the PC answers with a non-2xx status: the status code and the
 * PC's own message, which the screen shows to the user as is.
 */
package dev.galrevan.connect

import java.io.IOException

class ErreurPc(val code: Int, message: String) : IOException(message)
