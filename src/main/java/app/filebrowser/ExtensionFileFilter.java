/*
 * Accepts directories and files whose lowercased name ends with the suffix; an uppercase suffix
 * therefore never matches a file.
 */
package app.filebrowser;

import java.io.File;
import java.io.FileFilter;

public final class ExtensionFileFilter implements FileFilter {
	public final String suffix;

	public ExtensionFileFilter(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public final boolean accept(File file) {
		return file.getName().toLowerCase().endsWith(suffix) || file.isDirectory();
	}
}
