/*
 * Declares an empty interface that adds no methods or constants.
 */
package app.deeplink;

public interface LinkHandler {
}
