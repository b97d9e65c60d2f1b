package app.shared

/**
 * A named logger.
 */
class Logger(val name: String)
