/*
 * Carries a numeric status and message as a throwable, so network failures can report both.
 */
package mt.cydalin.baselibrary.network

class BaseException(val status: Int, val msg: String) : Throwable(msg)
