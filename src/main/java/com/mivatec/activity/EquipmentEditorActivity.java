/*
 * Edits one piece of equipment: name, type, serial, notes, in-use-since date, two distances, sport
 * types and a photo, all held in the `equipment` field. onCreate fills that field from saved
 * state, from an intent bundle, or from an asynchronous load by id; otherwise it uses a new item
 * dated now. readFormFields copies the text inputs into it, and refreshViews writes every input
 * back from it. Date, distance and sport dialogs call back into listener methods that update
 * `equipment` and redraw. Photos come from a camera or gallery chooser and are cut to square
 * thumbnails turned by their EXIF orientation. Saving goes through EquipmentSaver, whose result
 * reaches onSaved only while the activity is resumed.
 */
package com.mivatec.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mivatec.R;
import com.mivatec.services.backup.ConstraintsSyncWorker;

import base.BaseActivity;
import base.ActionBarController;

import equipment.Equipment;
import equipment.EquipmentLoadTask;
import equipment.EquipmentSaver;

import app.dialog.OnItemsSelectedListener;
import app.dialog.OnValuesChangedListener;
import app.dialog.SelectItemsDialog;
import app.dialog.SelectableItem;

import app.dialogs.DistancePickerDialogFragment;

import app.ui2.KeyboardVisibilityListener;
import app.ui2.VisibilityListener;

import app.workout2.InstIdManager;
import app.workout2.LayoutWaiter;
import app.workout2.SportType;
import app.workout2.SportTypes;
import app.workout2.UnitFormatter;

import app.util.StringUtils2;
import exif.ExifReader;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class EquipmentEditorActivity extends BaseActivity
    implements OnValuesChangedListener
    , View.OnClickListener
    , DatePickerDialog.OnDateSetListener
    , DistancePickerDialogFragment.DistancePickerListener
    , View.OnFocusChangeListener
    , EquipmentLoadTask.LoadListener
    , EquipmentSaver.SaveListener
    , OnItemsSelectedListener
    , VisibilityListener
{
    /**
     * Every entry is requested together under request code 1, although each applies only on some
     * Android versions; onRequestPermissionsResult skips the results that do not apply to the
     * running version.
     */
    public static final String[] permissions = new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.CAMERA};

    /**
     * The model being edited. After onCreate it is never null. refreshViews reads it,
     * readFormFields and the dialog callbacks write it, and the save button hands it to
     * equipmentSaver.
     */
    public Equipment equipment;
    /**
     * One item per sport type of kind 0 or 1, built once in onCreate. Its checked flags are kept
     * equal to equipment.sports in onCreate and onEquipmentLoaded, and it is shown by the sport
     * picker dialog.
     */
    public SelectableItem [] sportItems;
    /**
     * Its listener is set to this activity in onResume and cleared in onPause, so save results
     * only come back while the screen is resumed.
     */
    public EquipmentSaver equipmentSaver;
    public UnitFormatter formatter;
    public LinearLayout photoContainer;
    public TextView overflowText;
    public TextView photosLabel;
    public ViewGroup overlay;
    public TextInputEditText nameInput;
    public TextInputEditText brandInput;
    public TextInputEditText serialInput;
    public TextInputEditText notesInput;
    public TextInputEditText dateInput;
    public TextInputEditText firstValueInput;
    public TextInputEditText secondValueInput;
    public TextInputLayout nameLayout;
    public ImageView photoView;
    public DatePickerDialog datePicker;
    /**
     * Display density, used to turn the 5dp icon margins and the 48dp placeholder height into
     * pixels.
     */
    public float density;
    public SharedPreferences prefs;
    public Context appContext;
    /**
     * Absolute path of the temporary file the camera apps are told to write into. It is kept in
     * saved state so a camera result can still find it after the activity is recreated, and it is
     * set to "" once that result has been handled.
     */
    public String currentPhotoPath;

    @Override
    public final void onVisibilityChanged(boolean visible)
    {
        // Called by the KeyboardVisibilityListener registered in onCreate: the overlay is hidden
        // when true is reported and shown when false is reported. Clicks and focus changes also
        // set the overlay's visibility.
        if (visible == true) {
            overlay.setVisibility(View.GONE);
        } else {
            overlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The listener is attached again on every resume because onPause clears it.
        equipmentSaver.listener = this;

        // The date picker is rebuilt on each resume so it opens on the current inUseSince. A value
        // of 0 or below leaves the calendar at today; for example, a new item opens on today's
        // date.
        Calendar calendar = Calendar.getInstance();
        if (equipment.inUseSince > 0) {
            calendar.setTimeInMillis(equipment.inUseSince);
        }
        datePicker = new DatePickerDialog(this, this
            , calendar.get(Calendar.YEAR)
            , calendar.get(Calendar.MONTH)
            , calendar.get(Calendar.DAY_OF_MONTH));

        // This overwrites every text input from `equipment`. Typed text survives only because
        // readFormFields runs before the state is saved and on every click.
        refreshViews();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // While the activity is paused, equipmentSaver has no listener, so onSaved is not reached.
        equipmentSaver.listener = null;
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // readFormFields runs before toBundle so that text typed since the last click is included
        // in the saved bundle.
        readFormFields();
        Bundle b = equipment.toBundle();
        state.putBundle("mEquipment", b);
        // The camera app may write the photo while this activity is recreated; the stored path
        // lets onActivityResult find that file afterwards.
        state.putString("mCurrentPhotoPath", currentPhotoPath);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        // Density is read once and reused by refreshPhotoStrip for margin and height conversions.
        density = getResources().getDisplayMetrics().density;
        setContentView(R.layout.activity_equipment_editor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);

        ActionBarController ab = getActionBarController();
        if (ab != null) {
            ab.setHomeEnabled(true);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        equipmentSaver = new EquipmentSaver();
        formatter = new UnitFormatter(this);

        photoView = findViewById(R.id.edited_equipment_photo);
        photoView.setOnClickListener(this);

        ImageView rotateButton = findViewById(R.id.edited_equipment_rotate_button);
        rotateButton.setOnClickListener(this);

        Button saveButton = findViewById(R.id.edited_equipment_save_button);
        saveButton.setOnClickListener(this);

        Button cancelButton = findViewById(R.id.edited_equipment_cancel_button);
        cancelButton.setOnClickListener(this);

        nameLayout = findViewById(R.id.edited_equipment_name_input_layout);
        nameInput = findViewById(R.id.edited_equipment_name_input);
        nameInput.setOnFocusChangeListener(this);
        brandInput = findViewById(R.id.edited_equipment_brand_input);
        brandInput.setOnFocusChangeListener(this);
        serialInput = findViewById(R.id.edited_equipment_serial_number_input);
        serialInput.setOnFocusChangeListener(this);
        notesInput = findViewById(R.id.edited_equipment_notes_input);
        notesInput.setOnFocusChangeListener(this);
        dateInput = findViewById(R.id.edited_equipment_date_input);
        dateInput.setOnClickListener(this);
        firstValueInput = findViewById(R.id.edited_equipment_additional_distance_input);
        firstValueInput.setOnClickListener(this);
        secondValueInput = findViewById(R.id.edited_equipment_notification_distance_input);
        secondValueInput.setOnClickListener(this);

        View sportTypesPickerButton = findViewById(R.id.edited_equipment_sport_types_picker_button);
        sportTypesPickerButton.setOnClickListener(this);

        photoContainer = findViewById(R.id.edited_equipment_advanced_labels_empty);
        overflowText = findViewById(R.id.edited_equipment_advanced_labels_overflow);
        photosLabel = findViewById(R.id.edited_equipment_advanced_labels_label);
        TextView sportsLabel = findViewById(R.id.edited_equipment_sport_types_label);
        findViewById(R.id.edited_equipment_sport_types_picker_icon);
        overlay = findViewById(R.id.edited_equipment_overlay);

        // refreshPhotoStrip divides the container's width by its height. For that reason it waits
        // until the container has been laid out instead of running immediately.
        new LayoutWaiter(photoContainer, new LayoutWaiter.ViewCallback() {
            @Override
            public final void onViewReady(View v) {
                refreshPhotoStrip();
            }
        });

        // Source order: saved state first; then an "equipment" bundle in the intent; then an "id"
        // extra, which starts a background load. If none of these gives an item, the fallback
        // below creates one.
        if (savedInstanceState != null) {
            Bundle b = savedInstanceState.getBundle("mEquipment");
            if (b != null) {
                equipment = new Equipment(b);
            }
            currentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        } else {
            Intent it = getIntent();
            if (it != null) {
                Bundle extras = it.getExtras();
                if (extras != null) {
                    if (extras.containsKey("equipment")) {
                        Bundle eb = extras.getBundle("equipment");
                        equipment = new Equipment(eb);
                    } else if (extras.containsKey("id")) {
                        // The load finishes after onCreate has returned. Until then the screen
                        // shows the fallback item created below, and onEquipmentLoaded replaces
                        // it.
                        new EquipmentLoadTask(getApplicationContext(), this)
                            .execute(new Long[]{extras.getLong("id")});
                    }
                }
            }
        };

        // The fallback is a new item whose in-use-since date is set to the current time.
        if (equipment == null) {
            equipment = new Equipment();
            equipment.inUseSince = (new GregorianCalendar()).getTimeInMillis();
        };

        // Types of kind 1 get the bike label in parentheses after their own label, types of kind 0
        // get only their own label, and types of any other kind are left out of the picker.
        ArrayList<SportType> sportTypes = SportTypes.sortedByName(appContext);
        ArrayList<SelectableItem> sis = new ArrayList<SelectableItem>();

        int count = sportTypes.size();
        for (int i = 0; i < count; i ++) {
            SportType type = sportTypes.get(i);

            final int kind = type.kind;
            final int identifierInAll = type.id;
            final int typeFlag = type.labelRes;
            final int imageResourceId = type.iconRes;
            SelectableItem si;

            if (kind == 1) {
                si = new SelectableItem(false
                    , getString(typeFlag) + " (" + getString(R.string.bike) + ")"
                    , imageResourceId
                    , identifierInAll
                );

                // When loading by id, `equipment` is still the fallback at this point, so the
                // flags are set again in onEquipmentLoaded.
                si.checked = equipment.containsSport(identifierInAll);
                sis.add(si);
            } else if (kind == 0) {
                si = new SelectableItem(false
                    , getString(typeFlag)
                    , imageResourceId
                    , identifierInAll
                );

                si.checked = equipment.containsSport(identifierInAll);
                sis.add(si);
            }
        }

        // The list is copied into an array sized to the number of kept types, which is what
        // SelectItemsDialog.items is given in onClick.
        sportItems = new SelectableItem[sis.size()];
        sis.toArray(sportItems);

        ViewGroup content = findViewById(android.R.id.content);
        View rootView = content.getChildAt(0);
        ViewTreeObserver listener = rootView.getViewTreeObserver();

        // The listener watches global layouts of the content view's root and reports to
        // onVisibilityChanged.
        KeyboardVisibilityListener keyboardListener
            = new KeyboardVisibilityListener(rootView, this);
        listener.addOnGlobalLayoutListener(keyboardListener);
    }


    /**
     * Creates an empty .jpg in the app's external Pictures directory. Its name is "JPEG_", a
     * yyyyMMdd_HHmmss timestamp, "_", and the unique part that createTempFile adds.
     * currentPhotoPath is set to its absolute path.
     */
    public final File createImageFile() throws IOException
    {
        // Create an image file name

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = StringUtils2.concat("JPEG_", timeStamp, "_");

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
            imageFileName,      // prefix
            ".jpg",             // suffix
            storageDir          // directory
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Builds a chooser with a gallery GET_CONTENT request as the main choice and one explicit
     * capture request per installed camera activity as extra choices. It starts the chooser with
     * request code 321. If the temp file cannot be created, the IOException is only logged and
     * nothing is launched.
     */
    public final void openImagePicker()
    {
        try {
            File imageFile = createImageFile();
            currentPhotoPath = imageFile.getAbsolutePath();

            ArrayList<Intent> intentList = new ArrayList<>();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);      //camera
            List<ResolveInfo> resInfo = getPackageManager()
                .queryIntentActivities(cameraIntent, 0);

            // Each camera activity gets its own copy of the capture intent, addressed by component
            // and package, so the chooser lists every camera app separately.
            for (ResolveInfo info : resInfo) {
                String packageName = info.activityInfo.packageName;
                Intent intent = new Intent(cameraIntent);
                intent.setComponent(new ComponentName(info.activityInfo.packageName
                    , info.activityInfo.name));

                intent.setPackage(packageName);
                // The FileProvider content URI lets the camera app write into this app's private
                // file.
                Uri outputFileUri = FileProvider.getUriForFile(this
                    , "com.mivatec.fileprovider", imageFile);
                //Put the new image uri as extra in each new Intent so that the camera can save the image in our desired destination uri
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                intentList.add(intent);
            }

            Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

            // The initial folder hint is only set on API 26 and above. It uses the last URI picked
            // through the gallery, or the default string when none has been stored yet. A failure
            // here is only logged, and the chooser still opens.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Uri uri = Uri.parse(prefs
                        .getString("LAST_KNOWN_PICTURE_URI_KEY"
                            , "content://com.android.externalstorage.documents/document/primary:Pictures"));
                    galleryIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            Intent chooser = Intent.createChooser(galleryIntent, getString(R.string.warning_pick_image));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
            // The request code 321 is matched in onActivityResult.
            startActivityForResult(chooser, 321);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with a data URI is handled as a gallery pick. A result without one is handled
        // as a camera capture into currentPhotoPath, but only when that path is non-empty.
        if (requestCode == 321 && resultCode == RESULT_OK) {
            final Uri uri = data == null ? null : data.getData();

            if (uri != null) {
                try {
                    Bitmap bitmap = loadOrientedThumbnail(
                        getApplicationContext(), uri);

                    if (bitmap != null) {
                        equipment.bitmap = bitmap;
                        photoView.setImageBitmap(bitmap);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The picked URI is stored even if decoding failed, and it becomes the initial
                // folder hint the next time openImagePicker runs.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("LAST_KNOWN_PICTURE_URI_KEY", uri.toString());
                editor.apply();

            } else if (currentPhotoPath != null && !currentPhotoPath.isEmpty()) {
                if (currentPhotoPath != null && !currentPhotoPath.isEmpty()) {
                    File file = new File(currentPhotoPath);

                    if (file.exists()) {
                        Bitmap bp = null;

                        try {
                            // Decode bitmap with inSampleSize set
                            final int desired = 256;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(currentPhotoPath, options);
                            // w takes the height and h the width; the loop below only compares
                            // them against the same limit, so the swap does not change the result.
                            // Example: a 4000x3000 photo gives ratios 2000 and 1500; inSampleSize
                            // goes 1, 2, 4, 8 and stops when 2000/8 = 250 is no longer above 256.
                            int w = options.outHeight;
                            int h = options.outWidth;
                            int heightRatio = h > desired || w > desired
                                ? h / 2 : 1;
                            int widthRatio = h > desired || w > desired
                                ? w / 2 : 1;
                            int inSampleSize = 1;

                            while (heightRatio / inSampleSize > desired
                                && widthRatio / inSampleSize > desired) {
                                inSampleSize *= 2;
                            }

                            // The second decode uses that sample size, so the 4000x3000 example
                            // decodes to about 500x375 instead of loading full size.
                            options.inSampleSize = inSampleSize;
                            options.inJustDecodeBounds = false;

                            Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, options);
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // The square side is the smaller decoded side capped at 256. In the
                            // example, min(375, 256) = 256 gives a 256x256 centre crop; a 200x150
                            // decode would give 150.
                            int min = Math.min(Math.min(width,height), desired);

                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, min, min);
                            // the unrotated thumbnail is kept if reading the orientation fails
                            bp = bitmap;

                            ExifReader exifReader = null;

                            try {
                                // If the EXIF data cannot be read, the thumbnail stays unrotated.
                                exifReader = new ExifReader(new File(currentPhotoPath).getAbsolutePath());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (exifReader != null) {
                                int orientationValue = exifReader.getOrientation();

                                // Only orientations 6, 3 and 8 (90, 180 and 270 degrees) turn the
                                // image. Mirrored or unknown values keep the unrotated thumbnail.
                                switch (orientationValue) {
                                    case ExifInterface.ORIENTATION_NORMAL:
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        bp = rotateBitmap(bitmap, 90);
                                        break;
                                    case 3:
                                        bp = rotateBitmap(bitmap, 180);
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        bp = rotateBitmap(bitmap, 270);
                                        break;
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        // When decoding fails, bp is still null here. The earlier photo is then
                        // kept.
                        if (bp != null) {
                            equipment.bitmap = bp;
                            photoView.setImageBitmap(bp);
                        }
                    }

                    // add the image to the system gallery
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // The scan broadcast is sent even when the file is missing, for example when
                    // the capture was abandoned but the result came back OK.
                    File f = new File(currentPhotoPath);
                    mediaScanIntent.setData(Uri.fromFile(f));
                    sendBroadcast(mediaScanIntent);

                    // Clearing the path stops a later result without data from reusing this file.
                    currentPhotoPath = "";
                }
            }
        }
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Any focus gain or loss on the four text inputs clears the name error shown by the save
        // check and hides the overlay.
        nameLayout.setErrorEnabled(false);
        overlay.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view)
    {
        final int id = view.getId();
        // The inputs are read first because the dialog callbacks and the rotate button call
        // refreshViews, which would otherwise overwrite unsaved typing with the old values.
        readFormFields();

        // Before any action, the keyboard is hidden and every input loses focus, and then the
        // overlay is shown.
        View currentFocus = getCurrentFocus();

        if (currentFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }

        nameInput.clearFocus();
        brandInput.clearFocus();
        serialInput.clearFocus();
        notesInput.clearFocus();
        dateInput.clearFocus();
        firstValueInput.clearFocus();
        secondValueInput.clearFocus();
        overlay.setVisibility(View.VISIBLE);

        switch (id) {
            case R.id.edited_equipment_date_input: {
                // An earlier dialog fragment tagged "DIALOG" is removed so at most one tagged
                // dialog exists. The date picker itself is a plain dialog, not a fragment.
                FragmentManager fm = getSupportFragmentManager();
                Fragment prev = fm.findFragmentByTag("DIALOG");
                FragmentTransaction ft = fm.beginTransaction();

                if (prev != null) {
                    ft.remove(prev);
                }

                ft.commit();
                datePicker.show();
                break;
            }

            case R.id.edited_equipment_notification_distance_input: {
                // A date picker that is still open is closed before the distance dialog opens.
                datePicker.dismiss();
                FragmentManager fm = getSupportFragmentManager();
                Fragment prev = fm.findFragmentByTag("DIALOG");
                FragmentTransaction ft = fm.beginTransaction();

                if (prev != null) {
                    ft.remove(prev);
                }

                ft.commit();
                // The view id is passed as the tag, and onDistancePicked switches on it to know
                // which distance was picked.
                DistancePickerDialogFragment d = DistancePickerDialogFragment.newInstance(R.id.edited_equipment_notification_distance_input
                    , getString(R.string.notification_distance)
                    , equipment.notificationDistance);
                d.show(fm, "DIALOG");
                break;
            }

            case R.id.edited_equipment_additional_distance_input: {
                datePicker.dismiss();
                FragmentManager fm = getSupportFragmentManager();
                Fragment prev = fm.findFragmentByTag("DIALOG");
                FragmentTransaction ft = fm.beginTransaction();

                if (prev != null) {
                    ft.remove(prev);
                }

                ft.commit();
                DistancePickerDialogFragment d = DistancePickerDialogFragment.newInstance(R.id.edited_equipment_additional_distance_input
                    , getString(R.string.distance_traveled)
                    , equipment.additionalDistance);
                d.show(fm, "DIALOG");
                break;
            }

            case R.id.edited_equipment_sport_types_picker_button: {
                FragmentManager fm = getSupportFragmentManager();
                Fragment prev = fm.findFragmentByTag("DIALOG");
                FragmentTransaction ft = fm.beginTransaction();

                if (prev != null) {
                    ft.remove(prev);
                }

                ft.commit();
                SelectItemsDialog dialogFragment = new SelectItemsDialog();
                Bundle args = new Bundle();
                args.putInt("num", 234);
                dialogFragment.setArguments(args);
                // The items reach the dialog through a static field rather than through the
                // arguments bundle.
                SelectItemsDialog.items = sportItems;
                dialogFragment.tagId = 23;
                dialogFragment.show(fm, "DIALOG");
                break;
            }

            case R.id.edited_equipment_save_button:
                // An empty name stops the save here with an error on the name field; this error is
                // cleared on the next focus change. Otherwise notificationDate is reset to 0
                // before every save, and the outcome comes back through onSaved.
                readFormFields();

                if (equipment.name.isEmpty()) {
                    nameLayout.setError(getString(R.string.equipment_name_required));
                    nameLayout.setErrorEnabled(true);
                } else {
                    equipment.notificationDate = 0L;
                    String instId = InstIdManager.getInstance(this).getInstId();
                    equipmentSaver.save(this, equipment, instId);
                }

                break;

            case R.id.edited_equipment_cancel_button:
                finish();
                break;

            case R.id.edited_equipment_photo: {
                // If any of those that apply to the running SDK (as in onRequestPermissionsResult) is
                // not granted, all of permissions is requested. Otherwise the picker opens at once.
                int perm1 = this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                int perm2 = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int perm3 = this.checkSelfPermission(Manifest.permission.CAMERA);
                int perm4 = this.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);

                // Example on API 30: read storage and camera are checked, while write (API 29 and
                // later) and media images (API 33 and later) are ignored.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && perm1
                    != PackageManager.PERMISSION_GRANTED
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && perm2
                    != PackageManager.PERMISSION_GRANTED
                    || perm3
                    != PackageManager.PERMISSION_GRANTED
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && perm4
                    != PackageManager.PERMISSION_GRANTED)
                {
                    // All four entries of permissions are requested, including those that do not
                    // apply to this SDK; the result handler skips those.
                    ActivityCompat.requestPermissions(this, permissions, 1);
                } else {
                    openImagePicker();
                }

                break;
            }

            case R.id.edited_equipment_rotate_button:
                // Each tap turns the stored photo 90 degrees counter-clockwise; with no photo the
                // tap does nothing. refreshViews then shows it, and the text inputs keep their
                // values because they were read at the start of onClick.
                if (equipment.bitmap != null) {
                    Matrix mat = new Matrix();
                    mat.postRotate(-90);
                    Bitmap bmp2 = Bitmap.createBitmap(equipment.bitmap,
                        0, 0, equipment.bitmap.getWidth(), equipment.bitmap.getHeight(),
                        mat, true);

                    equipment.bitmap = bmp2;
                    refreshViews();
                }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissionNames, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissionNames, grantResults);
        // showRationale stays true if the request comes back with no permission names, and then
        // the rationale dialog is shown.
        boolean showRationale = true;

        if (requestCode == 1) {
            boolean permanentlyDenied = false;

            if (permissionNames.length > 0) {
                showRationale = false;

                // For each denied permission that applies to the running SDK, showRationale takes
                // the system's answer. A false answer after a denial is recorded as permanently
                // denied. With no applicable denial, showRationale ends false and the picker
                // opens.
                for (int i = 0; i < permissionNames.length; i++) {
                    String permission = permissionNames[i];
                    boolean isMediaImages = Manifest.permission.READ_MEDIA_IMAGES.equals(permission);
                    boolean isWrite = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission);
                    boolean isRead = Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission);
                    int sdk = Build.VERSION.SDK_INT;
                    boolean atLeast33 = sdk >= Build.VERSION_CODES.TIRAMISU;
                    // permissions that do not apply to the running Android version are skipped
                    boolean notApplicable = isMediaImages && !atLeast33
                        || isWrite && sdk >= Build.VERSION_CODES.Q
                        || isRead && atLeast33;

                    if (!notApplicable && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

                        if (!showRationale) {
                            permanentlyDenied = true;
                        }
                    }
                }
            }

            // The permanent-denial message wins over the rationale, whatever the order of the
            // results. Neither dialog's button does anything, so the user has to tap the photo
            // again to retry.
            if (permanentlyDenied) {
                String message = getString(R.string.permissions_permanently_denied);
                DeniedDialogListener listener = new DeniedDialogListener();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.ok), listener);
                builder.create().show();
            } else if (showRationale) {
                String message = getString(R.string.permissions_rationale);
                RationaleDialogListener listener = new RationaleDialogListener();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.ok), listener);
                builder.create().show();
            } else {
                openImagePicker();
            }
        }
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day_of_month) {
        // calendar.set changes only the date fields, so inUseSince keeps the current time of day.
        // The month is zero-based, as DatePicker delivers it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day_of_month);
        long d = calendar.getTimeInMillis();


        equipment.inUseSince = d;
        refreshViews();
    }

    @Override
    public final void onValuesChanged(int tagId, int value) {
    }


    @Override
    public final void onDistancePicked(double distance, int tagId, boolean changed) {
        // A pick reported as unchanged leaves the model and the inputs untouched. Tags other than
        // the two distance inputs are ignored.
        if (changed) {
            switch (tagId) {
                case R.id.edited_equipment_additional_distance_input:
                    equipment.additionalDistance = distance;
                    refreshViews();
                    break;
                case R.id.edited_equipment_notification_distance_input:
                    equipment.notificationDistance = distance;
                    refreshViews();
                    break;
            }
        }
    }

    @Override
    public final void onEquipmentLoaded(Equipment e) {
        // A null result keeps the equipment currently shown. A loaded one overwrites every input.
        // The checked flags of the sport picker items built in onCreate are updated from it.
        if (e != null) {
            equipment = e;
            for (SelectableItem si : sportItems) {
                si.checked = equipment.containsSport(si.value);
            }
            refreshViews();
            refreshPhotoStrip();
        }
    }

    /**
     * The text inputs map as follows: name to name, the brand input to type, the notes input to
     * model, and the serial input to brand. refreshViews uses the reverse of this mapping, so
     * values round-trip. A null Editable leaves the field as it was. The date and distances are
     * not read here because their dialog callbacks write them directly.
     */
    public final void readFormFields()
    {
        Editable name = nameInput.getText();

        if (name != null) {
            equipment.name = name.toString();
        }

        Editable brand = brandInput.getText();

        if (brand != null) {
            equipment.type = brand.toString();
        }

        Editable notes = notesInput.getText();

        if (notes != null) {
            equipment.model = notes.toString();
        }

        Editable serialNumber = serialInput.getText();

        if (serialNumber != null) {
            equipment.brand = serialNumber.toString();
        }
    }


    public final void refreshViews()
    {
        // A real photo is shown without tint. Without a photo, only the placeholder tint is set,
        // and the image drawable is left as it is.
        if (equipment.bitmap != null) {
            photoView.setImageBitmap(equipment.bitmap);
            photoView.setImageTintList(null); // remove the placeholder tint
        } else {
            photoView.setImageTintList(ContextCompat.getColorStateList(appContext, R.color.photo_placeholder_tint));
        }

        // Both distances are formatted with 0 decimals, and the date is formatted from inUseSince
        // on every refresh.
        String date = formatter.formatDate(3, equipment.inUseSince);
        dateInput.setText(date);
        String firstValue = formatter.formatDistanceDecimals(equipment.additionalDistance, 0, true);
        firstValueInput.setText(firstValue);
        String secondValue = formatter.formatDistanceDecimals(equipment.notificationDistance, 0, true);
        secondValueInput.setText(secondValue);

        nameInput.setText(equipment.name);
        brandInput.setText(equipment.type);
        serialInput.setText(equipment.brand);
        notesInput.setText(equipment.model);
    }

    /**
     * Fills the container with one icon per entry in equipment.sports, up to labelsPerRow icons,
     * and sets the "+N" text for the rest. With no sports, a placeholder text at least 48dp high
     * is shown instead. The container is cleared first, so repeated calls do not pile up views.
     */
    public final void refreshPhotoStrip()
    {
        photoContainer.removeAllViews();

        if (equipment.sports != null && equipment.sports.size() > 0) {
            final int margin = (int) (5f * density);
            final int photoContainerWidth = photoContainer.getWidth();
            final int photoContainerHeight = photoContainer.getHeight();
            // Icons are treated as squares as high as the container. Example: 600x100 px gives 6
            // per row, and 8 sports show 6 icons and "+2". A height of 0 falls back to 4.
            final int labelsPerRow = (photoContainerHeight > 0 ? photoContainerWidth / photoContainerHeight : 4);
            final int overflow = equipment.sports.size() - labelsPerRow;

            if (overflow > 0) {
                String more = StringUtils2.concatInt("+", overflow);
                overflowText.setText(more);
            } else {
                overflowText.setText("");
            }

            photosLabel.setVisibility(View.VISIBLE);
            int i = 0;

            for (Integer item : equipment.sports) {
                SportType st = SportTypes.getById(item);
                int iconRes = st.iconRes;

                ImageView image = new ImageView(appContext);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageResource(iconRes);
                image.setColorFilter(ContextCompat.getColor(appContext, R.color.sport_icon_tint));

                photoContainer.addView(image);
                // Layout params only exist after addView, where LinearLayout creates default ones;
                // that is why the 5dp margins are set after adding.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
                layoutParams.setMargins(margin, margin, margin, margin);
                image.setLayoutParams(layoutParams);

                i ++;
                  // The counter is checked after adding, so when labelsPerRow is 0 one icon is
                  // still shown.
                  if (i >= labelsPerRow) break;
            }
        } else {
            int maxHeight = (int) (48f * density);
            TextView empty = new TextView(appContext);
            empty.setText(R.string.workout_details_no_advanced_labels);
            empty.setMinHeight(maxHeight);
            empty.setGravity(android.view.Gravity.CENTER_VERTICAL);

            overflowText.setText("");
            photosLabel.setVisibility(View.VISIBLE);
            empty.setTextAppearance(R.style.AppTheme_Body);
            photoContainer.addView(empty);
        }
    }

    /**
     * Returns a new bitmap turned clockwise by the given degrees, with filtering. For 90 and 270
     * the width and height swap.
     */
    static public Bitmap rotateBitmap(Bitmap source, int degrees)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Decodes the whole image from the URI and centre-crops it to 256x256. It then opens the URI
     * again to read its EXIF orientation and rotates the bitmap to match. Any exception is logged
     * and whatever was built so far is returned; that is null if decoding failed, and the
     * unrotated thumbnail if only the rotation failed.
     */
    public static Bitmap loadOrientedThumbnail(Context context, Uri uri)
    {
        Bitmap bitmap = null;

        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            try {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                final int desired = 256;

                bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFileDescriptor(fileDescriptor), desired, desired);
            } finally {
                // The descriptor is closed in finally, even when decoding throws.
                parcelFileDescriptor.close();
            }

            InputStream stream = null;
            ExifReader exifReader = null;

            try {
                // A second stream is opened because the descriptor above is already closed and the
                // EXIF reader needs its own input from the start. If it cannot be read, the
                // thumbnail stays unrotated.
                stream = context.getContentResolver().openInputStream(uri);

                if (stream != null) {
                    exifReader = new ExifReader(stream);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // Ignore the exception
                    }
                }
            }

            if (exifReader != null) {
                int orientationValue = exifReader.getOrientation();

                switch (orientationValue) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotateBitmap(bitmap, 90);
                        break;
                    case 3:
                        bitmap = rotateBitmap(bitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateBitmap(bitmap, 270);
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    public final void onSaved(int type)
    {
        // Result 0 is success: it queues a sync for "equipment" and closes the screen. Results 1
        // to 3 share one generic error, and 4 to 6 have their own messages. Any other value does
        // nothing.
        switch (type) {
            case 0: {
                Context context = this.getApplicationContext();

                if (context != null) {
                    ConstraintsSyncWorker.enqueueSync(context.getApplicationContext(), true
                        , new String[]{"equipment"});
                }

                finish();
                break;
            }

            case 1:
                this.showMessage(R.string.cannot_save_equipment);
                break;

            case 2:
                this.showMessage(R.string.cannot_save_equipment);
                break;

            case 3:
                this.showMessage(R.string.cannot_save_equipment);
                break;

            case 4:
                this.showMessage(R.string.equipment_use_since_date_exceeds_notification_date);
                break;

            case 5:
                this.showMessage(R.string.equipment_name_required);
                break;

            case 6:
                this.showMessage(R.string.equipment_notification_date_and_distance_required);
                break;
        }
    }

    /**
     * Shows a long-duration snackbar anchored to the editor layout, using the error background and
     * text colours.
     */
    public final void showMessage(int id)
    {
        View anchorView = findViewById(R.id.edited_equipment_layout);
        Snackbar snackbar = Snackbar.make(anchorView, id, Snackbar.LENGTH_LONG);
        int bg = ContextCompat.getColor(this, R.color.snackbar_error_background);

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(bg);
        TextView tw = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        int fg = ContextCompat.getColor(this, R.color.snackbar_error_text);
        tw.setTextColor(fg);
        snackbar.show();
    }


    @Override
    public final void onItemsDone(SelectableItem[] items, boolean ok) {
        // A cancelled dialog or a null array leaves the selection unchanged.
        if (items == null || !ok) return;

        ArrayList<SelectableItem> list = new ArrayList<>();

        for (SelectableItem item: items) {
            if (item.checked) {
                list.add(item);
            }
        }

        final int size = list.size();

        // equipment.sports is cleared and refilled with the checked items' values in array order.
        // If it is null, nothing is stored, but the strip is still redrawn.
        if (equipment.sports !=  null) {
            equipment.sports.clear();

            for (int i = 0; i < size; i ++) {
                equipment.sports.add(list.get(i).value);
            }
        }

        refreshPhotoStrip();
    }
}
