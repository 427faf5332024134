/*
 * Receiver type that TrainingSelectDialog2 resolves from its host, taking one int click type.
 */
package app.dialog;

public interface SelectTrainingDialogListener {
    void onTrainingSelected(int clicktype);
}
