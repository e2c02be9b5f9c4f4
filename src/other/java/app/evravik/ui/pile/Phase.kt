package app.evravik.ui.pile

enum class Phase { REST, FALLING, RETURNING }
