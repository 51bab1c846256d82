/*
 * Carries the current request's principal, set by the JWT filter.
 */
package ru.oblavex.ncl.starter.context

import org.springframework.stereotype.Component
import org.springframework.web.context.annotation.RequestScope

import ru.oblavex.ncl.starter.dto.UserPrincipal

@RequestScope
@Component
class UserContext {
    /**
     * Null for requests without an Authorization header.
     */
    var userPrincipal: UserPrincipal? = null
}
