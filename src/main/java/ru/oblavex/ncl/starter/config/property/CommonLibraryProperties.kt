/*
 * Holds the ncl-starter settings, bound through the constructor.
 */
package ru.oblavex.ncl.starter.config.property

import javax.validation.constraints.NotBlank

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding
import org.springframework.validation.annotation.Validated

/**
 * A blank jwtSecret fails binding at startup; the filter uses its UTF-8 bytes as signing key.
 */
@Validated
@ConstructorBinding
@ConfigurationProperties(prefix = "ncl-starter")
class CommonLibraryProperties(
    @field:NotBlank
    val jwtSecret: String
)
