/*
 * Empty implementation of LinkHandler that declares no members of its own.
 */
package app.deeplink;

public class LinkHandlerImpl implements LinkHandler {
}
