/*
 * Immutable, serializable point with an integer p and doubles x, y, printed bracketed.
 */
package dse.lib;

import java.io.Serializable;

/**
 *
 * 2-D coordinate
 */
public record Coordinate(int p, double x, double y) implements Serializable {

    @Override
    public String toString() {
        return String.format("[%d,%f,%f]", p, x, y);
    }
}
