/*
 * Callback with no arguments that AlertDialogTelverio's buttons call when clicked.
 */
package telverio.com.telverio.utill;

public interface AlertDialogListener {
    abstract void OnClick();
}
