package app.book;

/** Type of the unused group argument of the PolarJsBridge constructors; every caller passes null. */
public class AccessTag {
}
