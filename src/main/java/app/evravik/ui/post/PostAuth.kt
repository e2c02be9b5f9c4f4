/*
 * Declares four auth states in fixed order, with READY at ordinal zero.
 */
package app.evravik.ui.post

enum class PostAuth { READY, LOGIN, CONFIRM, PROFILE }
