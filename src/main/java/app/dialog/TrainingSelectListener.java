package app.dialog;

// The target fragment or activity that wants to know what the dialog selected must implement this interface.
public interface TrainingSelectListener {
    /**
     * TrainingSelectDialog passes 1 for OK and 0 for Cancel as selectedPeriod.
     */
    void onDialogResult(int selectedPeriod, long goalId, boolean showNote, int zoneId);
}
