/*
 * Describes the user read from JWT claims; the filter checks these constraints against the
 * constructor parameters, not when an instance is built.
 */
package ru.oblavex.ncl.starter.dto

import javax.validation.Valid
import javax.validation.constraints.Email
import javax.validation.constraints.NotBlank
import javax.validation.constraints.NotNull

import ru.oblavex.ncl.starter.Role

class UserPrincipal(
    @Valid
    @NotBlank(message = "username in token should not be blank!")
    val userName: String,
    @Valid
    @NotBlank(message = "user email in token should not be blank!")
    @Email(message = "user email in token value is not valid!")
    val userEmail: String,
    @Valid
    @NotBlank(message = "user id in token should not be blank!")
    val userId: String,
    @Valid
    @NotNull(message = "user role in token should not be null!")
    val role: Role
)
