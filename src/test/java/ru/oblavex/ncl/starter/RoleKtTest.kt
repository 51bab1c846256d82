/*
 * Checks that toRole maps user, admin and superadmin to their Role values and throws
 * IllegalArgumentException for other spellings, including null and uppercase forms.
 */
package ru.oblavex.ncl.starter

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RoleKtTest {
    @Test
    fun `maps exactly the three role names`() {
        assertEquals(listOf(Role.USER, Role.ADMIN, Role.SUPER_ADMIN), listOf("user", "admin", "superadmin").map { it.toRole() })
        listOf("null", "USER", "super_admin").forEach { assertThrows<IllegalArgumentException> { it.toRole() } }
    }
}
