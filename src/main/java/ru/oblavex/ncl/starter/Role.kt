package ru.oblavex.ncl.starter

/**
 * Список возможных ролей пользователя
 */
enum class Role {
    /**
     * Token claim values map to these through String.toRole.
     */
    USER, ADMIN, SUPER_ADMIN
}
