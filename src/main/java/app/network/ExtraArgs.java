/*
 * Empty argument type, taken by the SyncAllTask constructor as its third parameter.
 */
package app.network;

public class ExtraArgs {
}
