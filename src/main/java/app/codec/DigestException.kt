/*
 * Unchecked exception that carries only a message string.
 */
package app.codec

class DigestException(message: String) : RuntimeException(message)
