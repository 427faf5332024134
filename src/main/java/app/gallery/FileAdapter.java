package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mivatec.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.sync.LockFile;

/**
 * Rows of remote files (name, size, modification time); touching a row hands its file to the
 * listener. items matches files index for index and keeps each row's selection.
 */
public final class FileAdapter extends ArrayAdapter<LockFile> {

    public interface FileAdapterListener {
        void onFileSelected(LockFile file);
    }

    public static final class FileAdapterItem {
        public final LockFile file;
        public boolean selected;

        public FileAdapterItem(LockFile file) {
            this.file = file;
        }
    }

    public final ArrayList<FileAdapterItem> items = new ArrayList<>();
    public final FileAdapterListener listener;
    public final Activity activity;

    public FileAdapter(Context context, LockFile[] files, FileAdapterListener listener, Activity activity) {
        super(context, R.layout.filepickerdialog_row, files);
        for (LockFile file : files) {
            items.add(new FileAdapterItem(file));
        }
        this.listener = listener;
        this.activity = activity;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.filepickerdialog_row, parent, false);
        }
        final FileAdapterItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.fp_file_name)).setText(item.file.name);
        ((TextView) convertView.findViewById(R.id.fp_file_size)).setText(
                String.format(Locale.getDefault(), "%.2f KB", item.file.size / 1024.0));
        ((TextView) convertView.findViewById(R.id.fp_date_modified)).setText(
                DateFormat.getDateTimeInstance().format(new Date(item.file.modifiedTime)));
        convertView.setActivated(item.selected);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (FileAdapterItem other : items) {
                    other.selected = other == item;
                }
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onFileSelected(item.file);
                }
            }
        });
        return convertView;
    }
}
