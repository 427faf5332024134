/*
 * Edits a single global goal (its name, type, period, target value and the sports it covers) and
 * stores it through a content provider. onCreate builds the goal from saved state, from intent
 * extras or as a fresh instance, and builds a checkable list of sports. onCreateView makes this
 * fragment the listener for every input. Choices from SelectDialog and SelectItemsDialog come back
 * through onValuesChanged and onItemsDone, which write into goal and call updateUI to redraw every
 * field from it. readInputs copies typed text back into goal, so it must run before fields are
 * redrawn or saved. SaveGoalTask and DeleteGoalTask write in the background under the saving flag,
 * then finish the activity.
 */
package com.mivatec.fragments.reports.globalgoals;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.GlobalGoalEditorActivity;

import app.ui2.VisibilityListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.goals.GlobalGoal;
import app.goals.GoalTypes;
import app.goals.KeyboardVisibilityDetector;
import app.goals.PeriodOptions;

import app.prefs2.TimeSource;

import app.workout2.LayoutWaiter;
import app.workout2.SportType;
import app.workout2.SportTypes;
import app.workout2.UnitFormatter;

import app.dialog.OnItemsSelectedListener;
import app.dialog.OnValuesChangedListener;
import app.dialog.SelectDialog;
import app.dialog.SelectItemsDialog;
import app.dialog.SelectableItem;

import androidx.core.content.ContextCompat;

/**
 * The fragment is its own listener for clicks, keys, touches, dialog results and keyboard
 * visibility, so each callback below branches on view ids or list ids instead of using separate
 * listener objects.
 */
@SuppressWarnings({"FieldCanBeLocal", "unchecked"})
public class GlobalGoalEditorFragment extends Fragment implements View.OnClickListener,
        OnValuesChangedListener, TextWatcher, View.OnKeyListener, View.OnTouchListener,
        OnItemsSelectedListener, VisibilityListener {
    public TextInputEditText nameEdit;
    public TextInputEditText typeEdit;
    public TextInputEditText unitEdit;
    public TextInputEditText valueEdit;
    public TextInputEditText secondsEdit;
    // Shows "+n" for the selected sports that did not fit as icons in iconContainer, or an empty
    // string when all fit.
    public TextView overflowText;
    public TextView overflowIndicator;
    public Button actionButton;
    public TextInputLayout valueLayout;
    public TextInputLayout secondsLayout;
    public ProgressBar progressBar;
    public ViewGroup contentContainer;
    // Application context taken in onCreate; the background tasks reach the content resolver
    // through it.
    public Context appContext;
    public LinearLayout iconContainer;
    // Converts goal.value between its stored unit and the text in valueEdit: updateUI formats with
    // it and readInputs parses back through it for types 0, 2, 3 and 4.
    public UnitFormatter valueFormatter;
    public GoalTypes goalTypes;
    // Maps period values to selector indexes and display names for the period field and its
    // dialog.
    public PeriodOptions goalUnits;
    // The screen's single source of truth: updateUI reads only from it and readInputs writes into
    // it. A goalId below zero marks a goal that has no stored row yet.
    public GlobalGoal goal;
    // Screen density used to turn dp sizes into pixels, e.g. a 5 dp margin becomes 10 px at
    // density 2.0.
    public float density;
    // List position of the goal, read from extras or saved state and written into the row by
    // SaveGoalTask; it defaults to 0.
    public int position;
    // One entry per selectable sport, built once in onCreate with checked flags taken from
    // goal.sports, and handed to SelectItemsDialog.
    public SelectableItem[] items;
    // True while a save or delete task runs; onClick drops every click until that task's
    // onPostExecute clears it.
    public boolean saving;

    public static final int defaultValue = 0;

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void onValuesChanged(int index, int listId) {

        // listId names the selector that answered: 52 is the tagId onClick gives the period dialog
        // and 51 the one it gives the type dialog. Any other id is ignored.
        switch (listId) {
            // period selection
            case 52:
                this.goal.period = this.goalUnits.getPeriodForIndex(index);
                // updateUI redraws every field from goal, so changing the type also changes the
                // value layout, e.g. to hours plus minutes for type 1.
                updateUI();
                break;

            // goal type selection
            case 51:
                this.goal.type = this.goalTypes.getTypeIdByIndex(index);
                updateUI();
                break;
        }

    }

    @Override
    public final void onItemsDone(SelectableItem[] list, boolean result) {

        // A cancelled dialog or a null list leaves goal.sports unchanged. Only checked entries are
        // kept, in list order, so the stored ids follow the name-sorted order built in onCreate.
        if (list != null && result) {
            ArrayList<SelectableItem> items = new ArrayList<>();
            for (SelectableItem i : list) {
                if (i.checked)
                    items.add(i);
            }

            // E.g. checked entries with values 3, 7 and 9 give sportIds {3, 7, 9}; with nothing
            // checked the array is empty, which the save button then rejects.
            int[] sportIds = new int[items.size()];
            for (int j = 0; j < sportIds.length; j++) {
                sportIds[j] = items.get(j).value;
            }

            this.goal.sports = sportIds;
            updateUI();
        }

    }

    @Override
    public final void onClick(View v) {

        // While a task is writing, clicks are ignored so the goal cannot be saved or deleted
        // twice.
        if (this.saving)
            return;

        FragmentManager mgr = getFragmentManager();

        if (mgr == null)
            return;

        Activity activity = getActivity();

        // Typed text is copied into goal first, because a dialog answer later triggers updateUI,
        // which rewrites all fields from goal and would otherwise discard that typing.
        readInputs();

        View view = null;
        activity = getActivity();
        if (activity != null)
            view = activity.getCurrentFocus();

        // The soft keyboard is hidden and focus cleared before acting; contentContainer is then
        // forced visible, since onVisibilityChanged hides it while the keyboard is up.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        this.valueEdit.clearFocus();
        this.secondsEdit.clearFocus();
        this.nameEdit.clearFocus();
        this.contentContainer.setVisibility(View.VISIBLE);

        switch (v.getId()) {

            case R.id.add_button:

                // For a stored goal this button deletes; a new goal has no row to delete, so the
                // activity just closes and the unsaved goal is dropped.
                if (this.goal.goalId >= 0L) {
                    (new DeleteGoalTask(this)).execute(this.goal);
                    this.saving = true;
                    this.progressBar.setVisibility(View.VISIBLE);
                }
                else {
                    if (activity != null)
                        activity.finish();
                }

                break;

            case R.id.bottom_button:

                readInputs();
                // Checks run in a fixed order (sports, then name, then value) and stop at the
                // first failure with a snackbar, shown only when the host is
                // GlobalGoalEditorActivity. Nothing is written in that case.
                if (this.goal.sports == null || this.goal.sports.length < 1) {
                    GlobalGoalEditorActivity e = null;
                    if (activity instanceof GlobalGoalEditorActivity)
                        e = (GlobalGoalEditorActivity) activity;
                    if (e != null)
                        e.showSnackbar(R.string.error_global_goal_select_sport);
                    return;
                }

                if (this.goal.title == null || this.goal.title.isEmpty()) {
                    GlobalGoalEditorActivity e = null;
                    if (activity instanceof GlobalGoalEditorActivity)
                        e = (GlobalGoalEditorActivity) activity;
                    if (e != null)
                        e.showSnackbar(R.string.error_global_goal_name);
                    return;
                }

                // The value has already been converted by readInputs, so empty or unparseable
                // text, or 0 hours and 0 minutes, gives 0 and is rejected here.
                if (this.goal.value <= 0) {
                    GlobalGoalEditorActivity e = null;
                    if (activity instanceof GlobalGoalEditorActivity)
                        e = (GlobalGoalEditorActivity) activity;
                    if (e != null)
                        e.showSnackbar(R.string.error_global_goal_value);
                    return;
                }

                (new SaveGoalTask(this, this.position)).execute(this.goal);
                this.saving = true;
                this.progressBar.setVisibility(View.VISIBLE);
                break;

            case R.id.unit_selector:

                // Any dialog already shown under the shared "DIALOG" tag is removed first, so only
                // one selector is on screen at a time.
                Fragment prev = mgr.findFragmentByTag("DIALOG");

                FragmentTransaction ft = mgr.beginTransaction();
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.commit();

                int reqCode = 23456;

                // Create and show the dialog.
                SelectDialog dialog = SelectDialog.newInstance(reqCode);
                dialog.setTargetFragment(this, reqCode);
                // 52 is the listId that onValuesChanged routes to the goal's period.
                dialog.tagId = 52;
                // The choices reach the dialog through a static field on SelectDialog, set just
                // before show.
                SelectDialog.items = this.goalUnits.getItems();
                dialog.show(mgr, "DIALOG");
                break;

            case R.id.types_selector:

                Fragment prev2 = mgr.findFragmentByTag("DIALOG");

                FragmentTransaction ft2 = mgr.beginTransaction();
                if (prev2 != null) {
                    ft2.remove(prev2);
                }
                ft2.commit();

                int reqCode2 = 2345;

                // Create and show the dialog.
                SelectDialog dialog2 = SelectDialog.newInstance(23456);
                dialog2.setTargetFragment(this, reqCode2);
                // 51 is the listId that onValuesChanged routes to the goal's type.
                dialog2.tagId = 51;
                SelectDialog.items = this.goalTypes.getItems();
                dialog2.show(mgr, "DIALOG");
                break;

            case R.id.sports_selector:

                Fragment prev3 = mgr.findFragmentByTag("DIALOG");

                FragmentTransaction ft3 = mgr.beginTransaction();
                if (prev3 != null) {
                    ft3.remove(prev3);
                }
                ft3.commit();

                int reqCode3 = 234;

                // Create and show the dialog.
                SelectItemsDialog dialog3 = new SelectItemsDialog();
                Bundle args3 = new Bundle();
                args3.putInt("num", reqCode3);

                dialog3.setArguments(args3);
                // The dialog gets this fragment's items array, whose checked flags came from
                // goal.sports in onCreate; the result comes back through onItemsDone.
                SelectItemsDialog.items = this.items;
                dialog3.setTargetFragment(this, reqCode3);
                dialog3.tagId = 23;
                dialog3.show(mgr, "DIALOG");
                break;
        }

    }

    // goal comes from saved state if present, otherwise from the intent extras, otherwise a new
    // GlobalGoal. On recreation the JSON, the id, the version and the position are read back.
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        this.appContext = activity.getApplicationContext();

        this.valueFormatter = new UnitFormatter(this.appContext);
        this.goalTypes = new GoalTypes(this.appContext);
        this.goalUnits = new PeriodOptions(this.appContext);

        String json;
        if (savedInstanceState != null) {
            json = savedInstanceState.getString("GlobalGoalJson");
            this.goal = new GlobalGoal(json);
            this.position = savedInstanceState.getInt("Position", 0);
            // The separately saved version and id overwrite whatever the JSON produced; when a key
            // is missing, the value parsed from the JSON is kept.
            this.goal.version = savedInstanceState.getLong("GlobalGoalVersion", this.goal.version);
            this.goal.goalId = savedInstanceState.getLong("GlobalGoalId", this.goal.goalId);
        }
        else {

            Intent data = getActivity().getIntent();

            // Without extras, goal stays null here and is replaced by an empty GlobalGoal below.
            if (data != null && data.getExtras() != null) {

                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    json = bundle.getString("GlobalGoalJson");
                    this.goal = new GlobalGoal(json);
                    // A missing extra gives 0 for version and id here, whereas the restore branch
                    // falls back to the values from the JSON.
                    this.goal.version = bundle.getLong("GlobalGoalVersion");
                    this.goal.goalId = bundle.getLong("GlobalGoalId");
                    this.position = bundle.getInt("Position", 0);
                }

            }

        }

        if (this.goal == null) {
            this.goal = new GlobalGoal();
        }

        // The picker's list is built from all sport types sorted by name; only kinds 0 and 1 are
        // added, and any other kind is left out.
        ArrayList<SportType> sportTypes = SportTypes.sortedByName(this.appContext);
        ArrayList<SelectableItem> items = new ArrayList<>();
        int size = sportTypes.size();
        for (int i = 0; i < size; i++) {
            SportType t = sportTypes.get(i);
            // kind 1 is the indoor variant of a sport
            if (t.kind == 1) {
                // The indoor variant is shown as its name followed by the indoor label in
                // parentheses, e.g. "Name (Indoor)", so it can be told apart from the sport with
                // the same name.
                String indoor = getString(t.nameRes) + " (" + getString(R.string.label_indoor) + ")";
                SelectableItem item = new SelectableItem(false, indoor, t.iconRes, t.id);
                // An entry starts checked when its id appears in goal.sports; a null sports array
                // leaves every entry unchecked.
                boolean in = false;
                if (this.goal.sports != null) {
                    for (int id : this.goal.sports) {
                        if (id == t.id)
                            in = true;
                    }
                }
                item.checked = in;
                items.add(item);
            }
            else if (t.kind == 0) {
                SelectableItem item = new SelectableItem(false, getString(t.nameRes), t.iconRes, t.id);
                boolean in = false;
                if (this.goal.sports != null) {
                    for (int id : this.goal.sports) {
                        if (id == t.id)
                            in = true;
                    }
                }
                item.checked = in;
                items.add(item);
            }
        }

        this.items = new SelectableItem[items.size()];
        items.toArray(this.items);

        this.density = getResources().getDisplayMetrics().density;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.content_global_goal_editor, container, false);

        // The sports, type and period selectors and both buttons all report to onClick, which
        // tells them apart by view id.
        View view = rootView.findViewById(R.id.sports_selector);
        view.setOnClickListener(this);

        this.actionButton = (Button) rootView.findViewById(R.id.add_button);
        this.actionButton.setOnClickListener(this);

        view = rootView.findViewById(R.id.bottom_button);
        view.setOnClickListener(this);

        this.iconContainer = (LinearLayout) rootView.findViewById(R.id.preview_sport_icons);
        this.overflowText = (TextView) rootView.findViewById(R.id.preview_overflow);
        this.overflowIndicator = (TextView) rootView.findViewById(R.id.preview_overflow_indicator);

        TextView textView = (TextView) rootView.findViewById(R.id.name_label);
        View overflow = rootView.findViewById(R.id.preview_overflow_container);

        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        this.progressBar.setVisibility(View.GONE);

        this.typeEdit = (TextInputEditText) rootView.findViewById(R.id.types_selector);
        this.typeEdit.setOnClickListener(this);

        this.nameEdit = (TextInputEditText) rootView.findViewById(R.id.name_edit);
        // The text fields get touch and key listeners: onKey makes a field unfocusable on Enter,
        // and onTouch makes it focusable again.
        this.nameEdit.setOnTouchListener(this);
        this.nameEdit.setOnKeyListener(this);

        this.unitEdit = (TextInputEditText) rootView.findViewById(R.id.unit_selector);
        this.unitEdit.setOnClickListener(this);

        this.valueLayout = (TextInputLayout) rootView.findViewById(R.id.value_layout);
        this.valueEdit = (TextInputEditText) rootView.findViewById(R.id.value_edit);
        this.valueEdit.setOnTouchListener(this);
        this.valueEdit.setOnKeyListener(this);

        this.secondsLayout = (TextInputLayout) rootView.findViewById(R.id.value_layout2);
        this.secondsEdit = (TextInputEditText) rootView.findViewById(R.id.value_edit2);
        this.secondsEdit.setOnTouchListener(this);
        this.secondsEdit.setOnKeyListener(this);

        // A new goal opens with the name field focused.
        if (this.goal.goalId < 0)
            this.nameEdit.requestFocus();

        this.contentContainer = (ViewGroup) rootView.findViewById(R.id.contentContainer);

        // updateUI waits until iconContainer has been laid out, because the number of sport icons
        // that fit is computed from its width and height.
        new LayoutWaiter(this.iconContainer, new LayoutWaiter.ViewCallback() {
            @Override
            public void onViewReady(View view) {
                updateUI();
            }
        });

        Activity activity = getActivity();
        if (activity != null) {
            // Layout changes of the activity's root content view are watched by
            // KeyboardVisibilityDetector, which reports to onVisibilityChanged.
            View mContentView = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
            mContentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new KeyboardVisibilityDetector(mContentView, this));
        }

        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Unsaved typing is read into goal first so the saved JSON holds it; onCreate restores
        // from these four keys.
        readInputs();
        outState.putString("GlobalGoalJson", this.goal.toJson().toString());
        outState.putInt("Position", this.position);
        outState.putLong("GlobalGoalVersion", this.goal.version);
        outState.putLong("GlobalGoalId", this.goal.goalId);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The action button reads delete for a stored goal and add for a new one, matching the
        // branch onClick takes for add_button.
        if (this.goal.goalId >= 0L)
            this.actionButton.setText(R.string.button_delete_goal);
        else
            this.actionButton.setText(R.string.button_add_goal);

        updateUI();
    }

    public final void updateUI() {

        // Every field is rewritten from goal, so text typed but not yet read by readInputs is lost
        // when this runs.
        this.nameEdit.setText(this.goal.title);

        this.typeEdit.setText(this.goalTypes.getItemNameById(this.goal.type));

        this.unitEdit.setText(this.goalUnits.getItemNameByPeriod(this.goal.period));

        // type 1 is a duration, entered as hours and minutes
        if (this.goal.type == 1) {
            this.valueLayout.setVisibility(View.VISIBLE);
            this.secondsLayout.setVisibility(View.VISIBLE);

            this.valueEdit.setHint(R.string.label_iconHours);
            this.valueLayout.setHint(getString(R.string.label_iconHours));
        }
        else {
            this.secondsLayout.setVisibility(View.GONE);
            this.valueLayout.setVisibility(View.VISIBLE);

            // Every other type uses a single field whose hint is that type's unit label.
            this.valueEdit.setHint(GlobalGoal.unitLabel(this.appContext, this.goal.type));
            this.valueLayout.setHint(GlobalGoal.unitLabel(this.appContext, this.goal.type));
        }

        switch (this.goal.type) {

            // distance
            case 0:

                // The stored value is converted to the display unit by valueFormatter; types 3 and
                // 4 both go through the elevation formatter.
                this.valueEdit.setText(this.valueFormatter.formatDistanceDecimals(this.goal.value, 0, false));

                break;

            // elevation
            case 3:

                this.valueEdit.setText(this.valueFormatter.formatElevation(this.goal.value, false, false));

                break;

            case 4:

                this.valueEdit.setText(this.valueFormatter.formatElevation(this.goal.value, false, false));

                break;

            // energy
            case 2:

                this.valueEdit.setText(this.valueFormatter.formatEnergy(this.goal.value, false));

                break;

            // duration in milliseconds
            case 1:

                // The value is held in milliseconds and split into whole hours and leftover
                // minutes, e.g. 5,400,000 / 3,600,000 = 1 hour and 1,800,000 / 60,000 = 30
                // minutes. Any part below a minute is dropped.
                long seconds = (long)this.goal.value;
                int hours = (int) (seconds / (1000 * 60 * 60));
                int minutes = (int) ((seconds % (1000 * 60 * 60)) / (1000 * 60));
                String hour = hours + "";
                String minute = minutes + "";

                this.valueEdit.setText(hour);
                this.secondsEdit.setText(minute);

                break;

            default:

                // Any other type shows the value truncated to an integer, e.g. 12.7 shows as 12.
                String sb = "" +
                        ( (int) this.goal.value) +
                        "";
                this.valueEdit.setText(sb);

                break;

        }

        this.iconContainer.removeAllViews();

        // Four icons is the fallback when the container has no height yet.
        int count = 4;
        int width = 0;

        if (this.goal.sports != null && this.goal.sports.length > 0)
        {
            int margin = (int)(5.0f * this.density);

            width = this.iconContainer.getWidth();
            int height = this.iconContainer.getHeight();

            // The count is how many square slots fit across, e.g. width 300 px and height 60 px
            // give 5. With 7 sports the overflow text then reads "+2" and five icons are drawn.
            if (height > 0)
                count = width / height;

            if (this.goal.sports.length - count > 0) {

                int n = this.goal.sports.length - count;

                String s = "+" + n;

                this.overflowText.setText(s);
            }
            else this.overflowText.setText("");

            this.overflowIndicator.setVisibility(View.VISIBLE);

            int iconCount = 0;
            Context context;

            for (int sportId : this.goal.sports) {

                // Each sport id is looked up in SportTypes, and its icon is tinted with the
                // primary text color and given the density-scaled margin on every side.
                SportType sport = SportTypes.getById(sportId);

                int resource = sport.iconRes;

                ImageView v = new ImageView(this.appContext);
                v.setScaleType(ImageView.ScaleType.FIT_CENTER);
                v.setImageResource(resource);
                context = this.appContext;
                v.setColorFilter(ContextCompat.getColor(context, R.color.df_text_primary));
                this.iconContainer.addView(v);

                // addView gave the icon LinearLayout params, so they can be cast here and given
                // margins after the icon has been added.
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.setMargins(margin, margin, margin, margin);
                v.setLayoutParams(lp);

                iconCount++;

                if (iconCount >= count)
                    break;
            }

        }
        else {

            // With no sports chosen, a warning at least 48 dp tall takes the place of the icons.
            int minHeight = (int)(48.0f * this.density);

            TextView tv = new TextView(this.appContext);
            tv.setText(R.string.warning_global_goal_sport);
            tv.setMinHeight(minHeight);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            this.overflowText.setText("");
            this.overflowIndicator.setVisibility(View.VISIBLE);
            tv.setTextAppearance(R.style.DF_Text_Secondary_TextAppearance);
            this.iconContainer.addView(tv);
        }

    }

    // Parses the fields back into goal; empty or unparseable text counts as 0 instead of failing.
    public final void readInputs()
    {
        this.goal.title = this.nameEdit.getText().toString();

        String valString = this.valueEdit.getText().toString();
        double value = 0;
        if (!valString.isEmpty()) {
            try {
                value = Double.parseDouble(valString);
            } catch (Exception e) {
                value = 0;
            }
        }

        String minString = this.secondsEdit.getText().toString();
        double minutes = 0;
        if (!minString.isEmpty()) {
            try {
                minutes = Double.parseDouble(minString);
            } catch (Exception e) {
                minutes = 0;
            }
        }

        switch (this.goal.type) {

            // distance
            case 0:
                // Display units are converted back to stored units, the reverse of the formatting
                // in updateUI: meters for distance and elevation, kilojoules for energy.
                this.goal.value = this.valueFormatter.displayDistanceToMeters(value);
                break;

            // elevation
            case 3:
                this.goal.value = this.valueFormatter.feetToMeters(value);
                break;

            case 4:
                this.goal.value = this.valueFormatter.feetToMeters(value);
                break;

            // energy
            case 2:
                this.goal.value = this.valueFormatter.energyToKilojoules(value);
                break;

            // duration in milliseconds
            case 1:
                // Hours and minutes combine into milliseconds, e.g. 1 hour and 30 minutes give
                // 3,600,000 + 1,800,000 = 5,400,000, which updateUI splits back into 1 and 30.
                this.goal.value = 1000.0 * 60.0 * 60.0 * value + 1000.0 * 60.0 * minutes;
                break;

            default:
                this.goal.value = value;
                break;

        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {

        int id = v.getId();

        // Enter on key release drops focus and leaves the field unfocusable in touch mode until
        // onTouch restores it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            v.clearFocus();
            v.setFocusableInTouchMode(false);
        }
        else {
            switch (id) {

                // Any other key event on the minutes field clamps its content to 0..59, e.g. "75"
                // becomes "59" and a negative number becomes "0", with the cursor moved to the
                // end. Text that is not an int is reset to "0".
                case R.id.value_edit2:

                    try {
                        String text = this.secondsEdit.getText().toString();

                        if (!text.isEmpty()) {
                            int sec = Integer.parseInt(text);

                            if (sec < 0) {
                                this.secondsEdit.setText(String.valueOf(0));
                                this.secondsEdit.setSelection(this.secondsEdit.getText().length());
                            } else if (sec >= 60) {
                                this.secondsEdit.setText(String.valueOf(59));
                                this.secondsEdit.setSelection(this.secondsEdit.getText().length());
                            }
                        }

                    } catch (Exception e) {
                        this.secondsEdit.setText(String.valueOf(0));
                    }

                    break;
            }
        }

        // Returning false lets the field still handle the key in the normal way.
        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the touch reach the field, so the tap still focuses it and places
        // the cursor.
        v.setFocusableInTouchMode(true);
        return false;
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
        // While the keyboard shows, contentContainer is hidden to leave room for the fields; it
        // comes back when the keyboard closes.
        if (visible) {
            this.contentContainer.setVisibility(View.GONE);
        }
        else {
            this.contentContainer.setVisibility(View.VISIBLE);
        }
    }

    // Writes the goal in the background and then closes the editor. It holds the fragment only
    // through a weak reference, so a pending task does not keep a destroyed fragment alive.
    public static final class SaveGoalTask extends AsyncTask<GlobalGoal, Boolean, Boolean> {
        public final WeakReference<GlobalGoalEditorFragment> fragmentRef;
        public final int position;

        public SaveGoalTask(GlobalGoalEditorFragment fragment, int position) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.position = position;
        }

        @Override
        public final Boolean doInBackground(GlobalGoal... params) {

            GlobalGoalEditorFragment fragment = this.fragmentRef.get();
            GlobalGoal goal = params[0];

            // Without a fragment, a goal or a context nothing is written, though onPostExecute
            // still runs.
            if (fragment == null || goal == null || fragment.appContext == null)
                return false;

            ContentResolver resolver = fragment.appContext.getContentResolver();

            // A negative id inserts a new row; otherwise the row with that _id is updated. Both
            // paths write the same columns: position, the goal JSON, the current time as version,
            // deleted 0 and type 0.
            if (goal.goalId < 0L)
            {
                // add goal

                ContentValues values = new ContentValues();
                values.put("position", this.position);
                values.put("json", goal.toJson().toString());
                values.put("version", TimeSource.getInstance2().now());

                values.put("deleted", 0);
                values.put("type", 0);

                Uri uri = resolver.insert(MatDbProvider.GLOBALGOALS_DIR_URI, values);

            }
            else {
                // update goal

                Uri uri = MatDbProvider.GLOBALGOALS_DIR_URI;
                String whereClause = "_id=?";
                String[] whereArgs = new String[1];
                whereArgs[0] = goal.goalId + "";

                ContentValues values = new ContentValues();
                values.put("position", this.position);
                values.put("json", goal.toJson().toString());
                values.put("version", TimeSource.getInstance2().now());

                values.put("deleted", 0);
                values.put("type", 0);

                int v = resolver.update(uri, values, whereClause, whereArgs);

            }

            return false;
        }

        @Override
        public final void onPostExecute(Boolean result) {
            GlobalGoalEditorFragment fragment = this.fragmentRef.get();

            // If the fragment has already been collected, nothing is left to update or close.
            if (fragment == null)
                return;

            // Clears the guard that onClick set, hides the progress bar and finishes the activity,
            // whatever the write returned.
            fragment.saving = false;
            fragment.progressBar.setVisibility(View.GONE);

            Activity activity = fragment.getActivity();
            if (activity != null)
                activity.finish();
        }

    }

    // Marks a stored goal as deleted without removing its row: the update sets deleted to 1,
    // position to 0 and a fresh version timestamp, and keeps the goal's JSON.
    public static final class DeleteGoalTask extends AsyncTask<GlobalGoal, Boolean, Boolean> {
        public final WeakReference<GlobalGoalEditorFragment> fragmentRef;

        public DeleteGoalTask(GlobalGoalEditorFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public final Boolean doInBackground(GlobalGoal... params) {

            GlobalGoalEditorFragment fragment = this.fragmentRef.get();
            GlobalGoal goal = params[0];

            if (fragment == null || goal == null || fragment.appContext == null)
                return false;

            ContentResolver resolver = fragment.appContext.getContentResolver();

            // A goal without a stored id has no row to mark, so nothing is written.
            if (goal.goalId >= 0L)
            {
                // update goal, marking it as deleted

                Uri uri = MatDbProvider.GLOBALGOALS_DIR_URI;
                String whereClause = "_id=?";
                String[] whereArgs = new String[1];
                whereArgs[0] = goal.goalId + "";

                ContentValues values = new ContentValues();
                values.put("position", 0);
                values.put("json", goal.toJson().toString());
                values.put("version", TimeSource.getInstance2().now());

                values.put("deleted", 1);
                values.put("type", 0);

                int v = resolver.update(uri, values, whereClause, whereArgs);

            }

            return false;
        }

        @Override
        public final void onPostExecute(Boolean result) {
            GlobalGoalEditorFragment fragment = this.fragmentRef.get();

            if (fragment == null)
                return;

            // As in SaveGoalTask, the saving flag is cleared and the editor closed once the task
            // ends.
            fragment.saving = false;
            fragment.progressBar.setVisibility(View.GONE);

            Activity activity = fragment.getActivity();
            if (activity != null)
                activity.finish();
        }

    }

}
