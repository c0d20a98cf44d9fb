/*
 * Stand-in for the editor framework's Tuple (not served by any registry): a pair, equal to another
 * when both parts are equal, so it serves as a map key.
 */
package org.norretro.liclipsetext.shared_core.structure;

public record Tuple<X, Y>(X o1, Y o2) {
}
