/*
 * Names the five leaf outlines a LeafSpot can use.
 */
package app.evravik.ui.stone

enum class LeafShape { MAPLE, OAK, BIRCH, CHESTNUT, LINDEN }
