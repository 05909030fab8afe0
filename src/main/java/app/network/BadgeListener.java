/*
 * Marker interface with no methods; BadgeUrlTask casts its listener to another callback type.
 */
package app.network;

public interface BadgeListener {

}
