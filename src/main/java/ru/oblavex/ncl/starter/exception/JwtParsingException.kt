/*
 * Signals JWT claims that failed validation; unchecked, so undeclared.
 */
package ru.oblavex.ncl.starter.exception

class JwtParsingException(message: String): RuntimeException(message)
