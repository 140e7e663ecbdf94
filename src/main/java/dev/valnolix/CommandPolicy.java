/*
 * Holds one shared constant, the required permission level 2, in a class that cannot be
 * instantiated.
 */
package dev.valnolix;

final class CommandPolicy {
    static final int REQUIRED_PERMISSION_LEVEL = 2;

    private CommandPolicy() {
    }
}
