package app.concurrency;

/** Small helpers shared by the app's classes. */
public class ReaderUtils {
}
