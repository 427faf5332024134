/*
 * Callback for the picker's result; Cancel passes null with okPressed false.
 */
package app.filebrowser;

import java.io.File;

public interface FilesSelectedListener {
	void onFilesSelected(File[] selectedFiles, boolean okPressed);
}
