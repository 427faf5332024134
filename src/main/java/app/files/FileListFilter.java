package app.files;

import java.io.File;
import java.io.FilenameFilter;

/** Kind 1 accepts the error logs FileErrorLogger writes (".txt"); any other kind accepts every file. */
public final class FileListFilter implements FilenameFilter {
    public final int kind;

    public FileListFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File dir, String name) {
        return kind != 1 || name.endsWith(".txt");
    }
}
