package fenmezo.form;

import uk.nimbl.eesforschools.R;

/** A {@link Runnable} that displays the error dialog */
public class FormErrorRunnable implements Runnable {

   public final FormActivity owner;

   /** Construct a new instance.
    *
    * @param owner the activity displaying the error dialog.
    */
   public FormErrorRunnable(FormActivity owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      // Runs on the UI thread because the bridge callback arrives off it; the failing page's URL
      // is appended to the message.
      owner.showErrorDialog(owner.getString(R.string.fenmezo_dialog_form_identification_failed) + owner.webView.getUrl());
   }

}
