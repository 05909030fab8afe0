/*
 * Wraps a context and message in a Runnable that shows them as a long toast when run, so the toast
 * is shown on whichever thread runs it.
 */
package app.book;

import android.content.Context;
import android.widget.Toast;

import uk.co.dalnotra.reader.core.ExtractPublicationService;

public class ToastRunnable implements Runnable {
    public final Context context;
    public final String message;

    public ToastRunnable(ExtractPublicationService extractPublicationService, Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
