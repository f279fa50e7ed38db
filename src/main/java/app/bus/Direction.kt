package app.bus

/**
 * Stored by ordinal and matched to spinner positions, so the order must stay as it is.
 */
enum class Direction {
    UPTOWN,
    DOWNTOWN
}
