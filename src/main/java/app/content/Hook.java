package app.content;

/**
 * Marker interface with no members.
 */
public interface Hook {}
