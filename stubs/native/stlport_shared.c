/*
 * Stand-in for the C++ runtime library (libstlport_shared.so) that the maker's native
 * libraries needed. The replacement libraries built from this directory are plain C and need
 * nothing from it; the library exists only because StickerCreatorApplication loads it by name
 * in its static block. It is intentionally empty.
 */
