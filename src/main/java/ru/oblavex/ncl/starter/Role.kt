/*
 * Defines the user roles and maps role names from token claims onto them.
 */
package ru.oblavex.ncl.starter

/**
 * Список возможных ролей пользователя
 */
enum class Role {
    USER, ADMIN, SUPER_ADMIN
}

/**
 * Only exact lowercase names match; any other string throws.
 */
fun String.toRole(): Role {
    return when (this) {
        "user" -> Role.USER
        "admin" -> Role.ADMIN
        "superadmin" -> Role.SUPER_ADMIN
        else -> throw IllegalArgumentException("Unknown role name on parsing jwt credentials: $this")
    }
}
