/*
 * Shows one equipment record and lets the user delete, retire or edit it. The record id comes from
 * the launching intent. Each onResume starts EquipmentLoadTask, whose callback onEquipmentLoaded
 * stores the record and redraws the menu title and the views. Delete and retire change
 * equipment.status and hand the record to EquipmentSaver, whose listener is set only between
 * onResume and onPause. onSaved then refreshes, closes the screen after a delete, or shows a
 * snackbar for the other result codes. Edit opens EquipmentEditorActivity with the record as a
 * bundle, and returning from it reloads through onResume.
 */
package com.mivatec.activity;

import app.billing.DialogHelper;
import base.ActionBarController;
import base.BaseActivity;
import app.dialogs.DeleteWarningDialog;
import app.prefs2.TimeSource;
import androidx.core.content.ContextCompat;
import app.userdata.CloudSync;
import app.util.StringUtils2;
import app.workout2.InstIdManager;
import app.workout2.PremiumManager;
import app.workout2.SportTypes;
import app.workout2.UnitFormatter;
import equipment.Equipment;
import equipment.EquipmentLoadTask;
import equipment.EquipmentSaver;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.mivatec.R;

public class EquipmentDetailsActivity extends BaseActivity implements EquipmentLoadTask.LoadListener, EquipmentSaver.SaveListener, DeleteWarningDialog.DeleteWarningCallback
{
	/**
	 * Stays -1 when the intent carries no "id" extra. The load still runs with -1, and a null
	 * result is ignored.
	 */
	public long             equipmentId = -1;
	public MenuItem         retireItem;
	public UnitFormatter    unitFormatter;
	public Equipment        equipment;
	public EquipmentSaver   saver;
	/**
	 * Display density, used in refreshViews to turn dp sizes into pixels.
	 */
	public float            density;
	public PremiumManager              premium;
	public ImageView photoView;
	public TextView nameView;
	public TextView       summaryView;
	public TextView typeView;
	public TextView brandView;
	public TextView modelView;
	public TextView  inUseSinceView;
	public TextView  additionalDistanceView;
	public TextView  carriedDistanceView;
	public TextView  lastUsedView;
	public TextView carriedDurationView;
	public TextView carriedAscentView;
	public LinearLayout    photoContainer;
	public TextView        overflowText;

	@Override
	public final void onDeleteConfirmed()
	{
		// status 2 marks the equipment as deleted
		equipment.status = 2;
		// The save result arrives in onSaved, which finishes the activity when it sees status 2.
		String instId = InstIdManager.getInstance(this).getInstId();
		saver.save(this, equipment, instId);
	}

	@Override
	public final void onDeleteCancelled()
	{
	}

	/**
	 * Shows a long snackbar on the coordinator layout, recolored with the grey background and the
	 * primary text color.
	 */
	public final void showSnackbar(int titleRes)
	{
		Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator_equipment_details),titleRes, Snackbar.LENGTH_LONG);
		int color = ContextCompat.getColor(this, R.color.color_background_grey);
		View view = snackbar.getView();
		view.setBackgroundColor(color);
		TextView textView = view.findViewById(R.id.snackbar_text);
		color = ContextCompat.getColor(this, R.color.color_text_color_primary);
		textView.setTextColor(color);
		snackbar.show();
	}


	public final void refreshViews()
	{
		if (equipment.bitmap != null)
			photoView.setImageBitmap(equipment.bitmap);
		else
		{
			photoView.setImageResource(R.drawable.ic_sports_golf_black_24dp);
			int color = ContextCompat.getColor(this, R.color.color_text_color_medium);
			photoView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		nameView.setText(equipment.name);

		// Additional and carried distance are summed: 120 plus 380 gives 500, which is shown
		// against the notification distance.
		double totalDistance = equipment.additionalDistance + equipment.carriedDistance;
		String summaryText;
		// A retired record gets a "retired" prefix and the medium grey background instead of the
		// primary color.
		if (equipment.status == 1)
		{
			summaryText=getString(R.string.retired)+" / "+unitFormatter.formatDistanceDecimals(totalDistance, 0, true)+ " / "+unitFormatter.formatDistanceDecimals(equipment.notificationDistance,0,true);
			int color = ContextCompat.getColor(this, R.color.color_text_color_medium);
			summaryView.setBackgroundColor(color);
		}
		else
		{
			summaryText= unitFormatter.formatDistanceDecimals(totalDistance, 0, true)+ " / "+unitFormatter.formatDistanceDecimals(equipment.notificationDistance,0,true);
			int color = ContextCompat.getColor(this, R.color.color_primary);
			summaryView.setBackgroundColor(color);
		}
		summaryView.setText(summaryText);

		typeView.setText(equipment.type);
		brandView.setText(equipment.brand);
		modelView.setText(equipment.model);
		inUseSinceView.setText(unitFormatter.formatDate(3,equipment.inUseSince));
		additionalDistanceView.setText(unitFormatter.formatDistanceDecimals( equipment.additionalDistance, 0, true));
		carriedDistanceView.setText(unitFormatter.formatDistanceDecimals( equipment.carriedDistance, 0, true));
		lastUsedView.setText(unitFormatter.formatDate(3,equipment.lastUsedDate));
		carriedDurationView.setText(unitFormatter.formatHms((long) equipment.carriedDuration));
		carriedAscentView.setText(unitFormatter.formatElevation(equipment.carriedAscent, true, true));

		// The container is cleared first because refreshViews runs again after every load and
		// every save.
		photoContainer.removeAllViews();
		if (equipment.sports!=null && equipment.sports.size()>0)
		{
			// 5 dp margin around each sport icon.
			int margin = (int) (5 * density);
			int ch = photoContainer.getWidth();
			int ah = photoContainer.getHeight();
			int count = 4;
			// Counts the square icons that fit side by side: a width of 400 and a height of 80
			// give 5. Before layout the height is 0, so the default of 4 is kept.
			if (ah > 0)
				count = ch / ah;

			// With 7 sports and room for 5 the overflow label reads "+2"; otherwise the label is
			// cleared.
			if (equipment.sports.size()-count > 0)
			{
				overflowText.setText(StringUtils2.concatInt("+",equipment.sports.size()-count));
			}
			else
			{
				overflowText.setText("");
			}

			for (Integer sport : equipment.sports)
			{
				int resId = SportTypes.getById(sport).iconRes;

				ImageView imageView = new ImageView(this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageResource(resId);
				int color = ContextCompat.getColor(this, R.color.color_text_color_dark);
				imageView.setColorFilter(color);
				photoContainer.addView(imageView);
				// The layout params are read after addView because the container assigns them
				// then; before that, getLayoutParams returns null.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
				layoutParams.setMargins(margin, margin, margin, margin);
				imageView.setLayoutParams(layoutParams);
				// Stops after the number of icons that count allowed, matching the overflow
				// number.
				if (--count < 1)
					break;
			}
		}
		else
		{

			// With no sports, a 48 dp text line says the equipment is available to all sports.
			int guideHeight = (int) (48 * density);
			TextView guide = new TextView(this);
			guide.setText(R.string.equipment_available_to_all);
			guide.setMinHeight(guideHeight);
			guide.setGravity(Gravity.CENTER_VERTICAL);
			overflowText.setText("");
			guide.setTextAppearance(R.style.TextAppearance_Mivatec_Body1);
			photoContainer.addView(guide);
		}
	}

	/**
	 * Called both after a load and when the menu is created, since either can come first. It needs
	 * both equipment and retireItem, and status 2 leaves the title unchanged.
	 */
	public final void refreshMenuTitle()
	{
		if (equipment != null)
		{
			if (retireItem != null)
			{
				// 0 = active, 1 = retired
				if (equipment.status == 0)
				{
					retireItem.setTitle(R.string.retire);
				}
				else if (equipment.status == 1)
				{
					retireItem.setTitle(R.string.unretire);
				}
			}
		}
	}

	@Override
	public final void onEquipmentLoaded(Equipment equipment)
	{
		// A null result, for example from the default id, leaves the screen as it was.
		if (equipment != null)
		{
			this.equipment = equipment;
			refreshMenuTitle();
			refreshViews();
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment_details);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setToolbar(toolbar);

		ActionBarController actionBar = getActionBarController();
		if (actionBar != null)
			actionBar.setHomeEnabled(true);

		// Called only for its side effect; the returned instance is not kept.
		CloudSync.getInstance(getApplicationContext());

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		density = displayMetrics.density;
		premium = new PremiumManager(this);

		saver = new EquipmentSaver();
		unitFormatter = new UnitFormatter(this);

		photoView = findViewById(R.id.equipment_photo);
		nameView = findViewById(R.id.equipment_name);
		summaryView = findViewById(R.id.equipment_summary_text);
		typeView = findViewById(R.id.equipment_type);
		brandView = findViewById(R.id.equipment_brand);
		modelView = findViewById(R.id.equipment_model);
		inUseSinceView = findViewById(R.id.equipment_in_use_since);
		additionalDistanceView= findViewById(R.id.equipment_additional_distance);
		carriedDistanceView= findViewById(R.id.equipment_carried_distance);
		lastUsedView= findViewById(R.id.equipment_last_used);
		carriedDurationView = findViewById(R.id.equipment_carried_duration);
		carriedAscentView= findViewById(R.id.equipment_carried_ascent);
		photoContainer = findViewById(R.id.equipment_photo_container);
		overflowText = findViewById(R.id.equipment_overflow_count);


		Intent intent = getIntent();
		// Read once here, and every onResume loads the id this leaves.
		if ((intent != null) && (intent.getExtras() != null))
		{
			Bundle extras = intent.getExtras();
			if (extras.containsKey("id"))
				equipmentId = extras.getLong("id");
		}
	}

	@Override
	public final void onStart()
	{
		super.onStart();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_equipment, menu);
		retireItem = menu.findItem(R.id.retire_equipment);
		refreshMenuTitle();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.action_delete_equipment && equipment != null)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Removing an earlier fragment tagged "dialog" keeps a single delete dialog on screen.
			Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null)
				ft.remove(prev);

			ft.commit();
			DeleteWarningDialog dialog = DeleteWarningDialog.newInstance(getResources().getString(R.string.question_delete_equipment));
			dialog.show(getSupportFragmentManager(), "dialog");
		}
		else if (itemId == R.id.edit_equipment && equipment != null)
		{
			// Without this access, DialogHelper shows a dialog for the premium SKU that was found,
			// or a snackbar appears when none is found.
			if (premium.hasMapAccess())
			{
				Intent intent = new Intent(this, EquipmentEditorActivity.class);
				intent.putExtra("equipment", equipment.toBundle());
				startActivity(intent);
			}
			else
			{

				String premiumSku = premium.findPremiumSku();
				if (premiumSku != null)
				{
					DialogHelper.showDialog(premiumSku, this);
				}
				else
				{
					showSnackbar(R.string.feature_coming_soon);
				}
			}
		}
		else if (itemId == R.id.retire_equipment && equipment != null)
		{
			// toggle between active (0) and retired (1)
			if (equipment.status == 0)
			{
				// Retiring stamps the current time, and unretiring resets retiredDate to 0.
				equipment.status = 1;
				equipment.retiredDate = TimeSource.getInstance2().now();
			}
			else
			{
				if (equipment.status == 1)
				{
					equipment.status = 0;
					equipment.retiredDate = 0;
				}
			}
			// Saved with the installation id; the outcome comes back through onSaved.
			String instId = InstIdManager.getInstance(this).getInstId();
			saver.save(this, equipment, instId);
		}

		// Returns false for every item, whether handled or not.
		return false;
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		// The saver holds this activity as its listener only between onResume and onPause.
		saver.listener = null;
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		saver.listener = this;
		// Reloads on every resume, so changes made in the editor show on return. The result comes
		// back to onEquipmentLoaded.
		EquipmentLoadTask task = new EquipmentLoadTask(getApplicationContext(), this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{equipmentId});
	}

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onSaved(int result)
	{
		// Result 0 refreshes the views, or finishes the activity after a delete. 1 to 3 report a
		// local save, 4 asks for sign-in, 5 reports an invalid user name, 6 shows a fixed string
		// resource, and any other value is ignored.
		switch (result)
		{
			case 0:
				if (equipment.status == 2)
				{
					finish();
				}
				else
				{
					refreshMenuTitle();
					refreshViews();
				}
				break;
			case 1:
			case 2:
			case 3:
				showSnackbar(R.string.saved_locally);
				break;
			case 4:
				showSnackbar(R.string.sign_in_required);
				break;
			case 5:
				showSnackbar(R.string.user_name_invalid);
				break;
			case 6:
				showSnackbar(2131951642);
				break;
		}
	}

	@Override
	public final void onStop()
	{
		super.onStop();
	}
}
