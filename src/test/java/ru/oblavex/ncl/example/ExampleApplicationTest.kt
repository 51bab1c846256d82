/*
 * Drives the example application end to end over HTTP on a random port to check the starter's JWT
 * filter. Tokens from token are sent to /me through the me extension, which answers the principal
 * as JSON or an empty body. The first class sets the secret: valid tokens reach the handler,
 * rejected ones get a 401 JSON error and a log line, and an exception thrown after output went out
 * still ends as a 500. The second class starts without the secret and checks that nothing is
 * registered and that a blank secret stops start-up.
 */
package ru.oblavex.ncl.example

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm

import javax.servlet.http.HttpServletResponse

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Import
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping

import ru.oblavex.ncl.starter.config.property.CommonLibraryProperties
import ru.oblavex.ncl.starter.filter.UserJwtFilter

/**
 * Must equal the jwtSecret property set on the first test class, or every token built with the
 * default fails its signature check.
 */
private const val SECRET = "example-secret"

/**
 * A null argument drops its claim from the map, so name = null yields a token with no user_name
 * claim at all rather than an empty one.
 */
private fun token(secret: String = SECRET, name: String? = "ann", email: String = "ann@example.com", role: String = "superadmin") =
    Jwts.builder()
        .setClaims(
            mapOf("user_name" to name, "user_email" to email, "user_id" to "42", "role" to role).filterValues { it != null }
        )
        .signWith(SignatureAlgorithm.HS256, secret.toByteArray())
        .compact()

private fun TestRestTemplate.me(authorization: String?): ResponseEntity<String> {
    val headers = HttpHeaders()
    // With null no Authorization header is sent, which is the no-token case.
    authorization?.let { headers.set(HttpHeaders.AUTHORIZATION, it) }
    return exchange("/me", HttpMethod.GET, HttpEntity<Unit>(headers), String::class.java)
}

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = ["ncl-starter.jwtSecret=$SECRET"])
@ExtendWith(OutputCaptureExtension::class)
@Import(ExampleApplicationTest.ReportController::class)
class ExampleApplicationTest(@Autowired val rest: TestRestTemplate) {
    @Test
    fun `a request without a header reaches the handler with no principal`() {
        val response = rest.me(null)
        assertThat(response.statusCode).isEqualTo(HttpStatus.OK)
        assertThat(response.body).isNull()
    }

    @Test
    fun `a token signed with the secret gives the handler its principal`() {
        val response = rest.me("Bearer ${token()}")
        assertThat(response.statusCode).isEqualTo(HttpStatus.OK)
        // The lowercase role claim superadmin comes back as SUPER_ADMIN, and the snake_case claim
        // keys come back as camelCase fields.
        assertThat(response.body).isEqualTo("""{"userName":"ann","userEmail":"ann@example.com","userId":"42","role":"SUPER_ADMIN"}""")
    }

    @Test
    fun `rejected tokens answer 401 with the error, each violation on a line, and are logged`(output: CapturedOutput) {
        // Each rejected token maps to the substrings its body must hold; in the last, \\n is a
        // backslash followed by n, the JSON escape of the newline between the two violations.
        mapOf(
            token(secret = "other-secret") to listOf("signature"),
            token(role = "root") to listOf("Unknown role name"),
            token(name = null) to listOf("username in token should not be blank!"),
            token(name = " ", email = "not-an-email") to
                listOf("username in token should not be blank!", "\\n", "user email in token value is not valid!")
        ).forEach { (bad, errors) ->
            val response = rest.me("Bearer $bad")
            assertThat(response.statusCode).isEqualTo(HttpStatus.UNAUTHORIZED)
            assertThat(response.headers.contentType!!.isCompatibleWith(MediaType.APPLICATION_JSON)).isTrue()
            assertThat(response.body).startsWith("""{"errorText":""").contains(errors)
        }
        // The log line names the client address and the method and path of the request.
        assertThat(output).contains("Request JWT processing error from 127.0.0.1 on endpoint GET:me")
    }

    @Test
    fun `a failure after the body went out through the output stream goes on up unchanged`(output: CapturedOutput) {
        // A null request entity sends no headers, so there is no token and the handler runs.
        val response = rest.exchange("/report", HttpMethod.GET, null, String::class.java)
        assertThat(response.statusCode).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR)
        assertThat(output).contains("report failed")
    }

    /** Imported by this test alone; a @RequestMapping class is no component, so the example's scan skips it. */
    @RequestMapping
    class ReportController {
        @GetMapping("/report")
        fun report(response: HttpServletResponse) {
            // Writes to the output stream before throwing, so the exception leaves the handler
            // after body bytes went out.
            response.outputStream.print("partial")
            throw IllegalStateException("report failed")
        }
    }
}

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationWithoutSecretTest(@Autowired val rest: TestRestTemplate, @Autowired val context: ApplicationContext) {
    @Test
    fun `without the secret nothing is registered and every request passes`() {
        assertThat(context.getBeanNamesForType(UserJwtFilter::class.java)).isEmpty()
        assertThat(context.getBeanNamesForType(CommonLibraryProperties::class.java)).isEmpty()
        // A garbage token still gets 200 because no filter is registered to reject it.
        assertThat(rest.me("Bearer garbage").statusCode).isEqualTo(HttpStatus.OK)
    }

    @Test
    fun `a blank secret stops start-up naming the property`() {
        val error = assertThrows<Exception> {
            // A space-only secret is passed on the command line, and port 0 takes a free port so
            // this second start does not collide with the running test server.
            SpringApplicationBuilder(ExampleApplication::class.java).run("--ncl-starter.jwtSecret= ", "--server.port=0")
        }
        // Any exception type passes, as long as its stack trace names the ncl-starter prefix and
        // the jwtSecret property.
        assertThat(error).hasStackTraceContaining("ncl-starter").hasStackTraceContaining("jwtSecret")
    }
}
