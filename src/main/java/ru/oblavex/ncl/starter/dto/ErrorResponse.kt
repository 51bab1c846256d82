package ru.oblavex.ncl.starter.dto

/**
 * Body of the filter's 401 answer, written as {"errorText":"..."}.
 */
class ErrorResponse(
    val errorText: String?
)
