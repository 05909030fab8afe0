/*
 * Empty class that declares no fields, constructors or methods.
 */
package app.deeplink;

public class NavigationStub {
}
