package ru.oblavex.ncl.example

import org.springframework.beans.factory.ObjectProvider
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

import ru.oblavex.ncl.starter.context.UserContext
import ru.oblavex.ncl.starter.dto.UserPrincipal

/**
 * The host's part of an application that uses the starter, reached only through
 * auto-configuration: GET /me answers the request's principal, empty when there is none.
 */
@SpringBootApplication
@RestController
class ExampleApplication(private val userContext: ObjectProvider<UserContext>) {
    @GetMapping("/me")
    fun me(): UserPrincipal? = userContext.ifAvailable?.userPrincipal
}

fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args)
}
