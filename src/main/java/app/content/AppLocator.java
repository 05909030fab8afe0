package app.content;

/** Finds the app's shared parts (the open publication, the sign-in state) from any Context. */
public class AppLocator {
}
