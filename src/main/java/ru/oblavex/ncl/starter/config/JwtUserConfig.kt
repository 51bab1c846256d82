/*
 * Turns on the JWT filter and the request-scoped user context only when ncl-starter.jwtSecret is
 * set, binding the ncl-starter properties and scanning the filter and context packages for them.
 */
package ru.oblavex.ncl.starter.config

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

import ru.oblavex.ncl.starter.config.property.CommonLibraryProperties

@Configuration
@ConditionalOnProperty("ncl-starter.jwtSecret")
@EnableConfigurationProperties(CommonLibraryProperties::class)
@ComponentScan("ru.oblavex.ncl.starter.filter", "ru.oblavex.ncl.starter.context")
class JwtUserConfig
