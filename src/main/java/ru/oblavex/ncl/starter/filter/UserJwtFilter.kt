/*
 * Reads a bearer JWT from each request, turns its claims into a UserPrincipal and stores it in the
 * request-scoped UserContext before passing the request on. doFilter wraps parsing and the
 * downstream chain in one try block, so token errors, validation errors and failures from later
 * handlers all take the same 401 path. parseJwt verifies the signature and maps claims, then
 * validateParams checks them with Bean Validation and raises JwtParsingException.
 */
package ru.oblavex.ncl.starter.filter

import com.fasterxml.jackson.databind.ObjectMapper

import io.jsonwebtoken.Jwts

import java.net.URL

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.validation.Validation

import mu.KotlinLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Component

import ru.oblavex.ncl.starter.Role
import ru.oblavex.ncl.starter.toRole
import ru.oblavex.ncl.starter.config.property.CommonLibraryProperties
import ru.oblavex.ncl.starter.context.UserContext
import ru.oblavex.ncl.starter.dto.ErrorResponse
import ru.oblavex.ncl.starter.dto.UserPrincipal
import ru.oblavex.ncl.starter.exception.JwtParsingException

/**
 * Runs for every request. A request without an Authorization header passes through with no
 * principal. Any failure, here or further down the chain, ends as a 401 with a JSON error body
 * while the response can still take one.
 */
@Component
class UserJwtFilter : Filter {
    private val logger = KotlinLogging.logger { }

    /**
     * Request-scoped bean injected as a proxy, so this singleton filter writes to the current
     * request's instance.
     */
    @Autowired
    private lateinit var userContext: UserContext

    @Autowired
    private lateinit var props: CommonLibraryProperties

    override fun doFilter(servletRequest: ServletRequest, servletResponse: ServletResponse, filterChain: FilterChain) {
        val httpServletRequest = servletRequest as HttpServletRequest
        try {
            // Set before the chain call so handlers further down can read the principal.
            userContext.userPrincipal = parseJwt(httpServletRequest, props.jwtSecret)
            filterChain.doFilter(servletRequest, servletResponse)
        } catch (t: Throwable) {
            val responseDto = ErrorResponse(
                errorText = t.localizedMessage
            )
            val httpServletResponse = servletResponse as HttpServletResponse
            // A committed response, or one whose body went out through the output stream, can no
            // longer carry the 401; the original error then goes on up unchanged.
            if (httpServletResponse.isCommitted) throw t
            // Set before getWriter, since the writer's charset is fixed once it is obtained.
            httpServletResponse.contentType = "application/json"
            httpServletResponse.characterEncoding = "UTF-8"
            val out = try { servletResponse.writer } catch (e: IllegalStateException) { throw t }
            httpServletResponse.status = HttpStatus.UNAUTHORIZED.value()
            out.print(ObjectMapper().writeValueAsString(responseDto))
            val apiPath = URL(httpServletRequest.requestURL.toString()).path.replaceFirst("/", "")
            logger.error { "Request JWT processing error from ${httpServletRequest.remoteAddr} on endpoint ${httpServletRequest.method}:$apiPath - ${t.localizedMessage}" }
        }
    }

    private fun parseJwt(httpServletRequest: HttpServletRequest, jwtSecret: String): UserPrincipal? {
        // No header means an anonymous request: null principal and no error.
        val authorization = httpServletRequest.getHeader("Authorization") ?: return null
        // Removes every "Bearer " occurrence, not only a prefix; "Bearer abc" becomes "abc", and a
        // header without it is used as is.
        val token = authorization.replace("Bearer ", "")
        // The secret's UTF-8 bytes are the HMAC key; bad signatures, malformed or expired tokens
        // throw here.
        val claims = Jwts.parser().setSigningKey(jwtSecret.toByteArray()).parseClaimsJws(token).body
        // Absent user claims become empty strings for validation to reject; an absent role becomes
        // the string "null", which toRole rejects.
        val result = UserPrincipal(
            userName = claims["user_name"]?.toString().orEmpty(),
            userEmail = claims["user_email"]?.toString().orEmpty(),
            userId = claims["user_id"]?.toString().orEmpty(),
            role = claims["role"].toString().toRole()
        )
        validateParams(result)
        return result
    }

    private fun validateParams(
        userPrincipal: UserPrincipal
    ) {
        val factory = Validation.buildDefaultValidatorFactory()
        val validator = factory.validator
        val executableValidator = validator.forExecutables()
        // Checks the values against the constructor parameters' annotations, where Kotlin places
        // them; getConstructor needs the exact parameter types in declaration order.
        val result = executableValidator.validateConstructorParameters(
            UserPrincipal::class.java.getConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                Role::class.java
            ),
            arrayOf(userPrincipal.userName, userPrincipal.userEmail, userPrincipal.userId, userPrincipal.role)
        )
        if (result.isNotEmpty()) {
            // One line per violation with its path and the raw message from the annotation.
            throw JwtParsingException("Error on parsing JWT claims:\n${result.joinToString("\n") { "${it.propertyPath}: cause \"${it.messageTemplate}\"" }}")
        }
    }
}
