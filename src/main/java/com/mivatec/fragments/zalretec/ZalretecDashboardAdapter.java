/*
 * Holds a fixed set of seven body-measurement dashboard cards and shows only those the user
 * selected in a menu. The menu entries, built per gender, and the cards share indices, so menu
 * entry i's selected flag decides whether card i enters the visible list. setPreferences parses a
 * semicolon-separated list of booleans into those flags and rebuilds the list, and getPreferences
 * writes the flags back in the same format. Binding moves each card's own plot and details views
 * into the recycled row and wires the row's arrow icon to the card.
 */
package com.mivatec.fragments.zalretec;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsarix.db.MatDb_UserData;
import com.jalsarix.global.types.Gender;
import com.mivatec.R;
import com.mivatec.dataplot.DataPlot;
import com.mivatec.fragments.selectdialog.Dialog_MenuItem;

import java.util.ArrayList;
import java.util.List;

public class ZalretecDashboardAdapter extends RecyclerView.Adapter<ZalretecDashboardAdapter.DashboardViewHolder>
{
	/**
	 * The visible subset, rebuilt by updateDashboardItemList in menu order. It stays empty until
	 * setPreferences or updateDashboardItemList runs.
	 */
	private 		List<ZalretecDashboardItem> mDashboardItemList;
	/**
	 * Index-aligned with mCardsDialogItemsList. Because the male menu has only six entries, the
	 * hip card at index 6 is never added for that gender.
	 */
	private final	ZalretecDashboardItem[]     mDashboardItemArray;
	private final   Dialog_MenuItem[]                mCardsDialogItemsList;

	private static final String TAG = ZalretecDashboardAdapter.class.getName();

	public static class DashboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		protected TextView vHeaderText;
		protected ImageView vDetailsArrowIcon;
		protected RelativeLayout vDPContainer;
		protected RelativeLayout vDetailsContainer;
		protected LinearLayout vLinearLayoutHeader;

		protected       int                             		index;
		/**
		 * Set during binding to the card shown, when that card has details.
		 */
		protected       ZalreTecDashboardItemCallback 		vCallback;

		public DashboardViewHolder(View v)
		{
			super(v);

			vHeaderText = (TextView) v.findViewById(R.id.zalretec_dashboard_item_head_textview);
			vDetailsArrowIcon = (ImageView) v.findViewById(R.id.zalretec_dashboard_trendicon);
			vDetailsArrowIcon.setOnClickListener(this);
			vDPContainer = (RelativeLayout) v.findViewById(R.id.zalretec_dashboard_item_dataplot_container);
			vDetailsContainer = (RelativeLayout) v.findViewById(R.id.zalretec_dashboard_item_detailscontainer);
			vLinearLayoutHeader = (LinearLayout) v.findViewById(R.id.zalretec_dashboard_item_head_linearlayout);
		}

		@Override
		public void onClick(View view)
		{
			if(vCallback != null)
			{
				vCallback.onZalreTecDashboardItemMenuClick(this);
			}
		}
	}

	public ZalretecDashboardAdapter(Fragment fragment)
	{
		final Context context        = fragment.getActivity();
		final MatDb_UserData userData = new MatDb_UserData(context);
		mDashboardItemList = new ArrayList<>();

		// Male users get six menu entries without Hip. Female users and any other gender value get
		// seven, ending with Hip. In every case, only the first three entries start selected.
		switch (userData.getUserGender())
		{
		case MALE:
			mCardsDialogItemsList = new Dialog_MenuItem[6];
			mCardsDialogItemsList[0] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Weight), 0, true);
			mCardsDialogItemsList[1] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Adipose), 0, true);
			mCardsDialogItemsList[2] = new Dialog_MenuItem(0, context.getResources().getString(R.string.BMI), 0, true);
			mCardsDialogItemsList[3] = new Dialog_MenuItem(0, context.getResources().getString(R.string.WHtR), 0, false);
			mCardsDialogItemsList[4] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Neck), 0, false);
			mCardsDialogItemsList[5] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Waist), 0, false);
			break;
		case FEMALE:
			mCardsDialogItemsList = new Dialog_MenuItem[7];
			mCardsDialogItemsList[0] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Weight), 0, true);
			mCardsDialogItemsList[1] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Adipose), 0, true);
			mCardsDialogItemsList[2] = new Dialog_MenuItem(0, context.getResources().getString(R.string.BMI), 0, true);
			mCardsDialogItemsList[3] = new Dialog_MenuItem(0, context.getResources().getString(R.string.WHtR), 0, false);
			mCardsDialogItemsList[4] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Neck), 0, false);
			mCardsDialogItemsList[5] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Waist), 0, false);
			mCardsDialogItemsList[6] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Hip), 0, false);
			break;
		default:
			mCardsDialogItemsList = new Dialog_MenuItem[7];
			mCardsDialogItemsList[0] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Weight), 0, true);
			mCardsDialogItemsList[1] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Adipose), 0, true);
			mCardsDialogItemsList[2] = new Dialog_MenuItem(0, context.getResources().getString(R.string.BMI), 0, true);
			mCardsDialogItemsList[3] = new Dialog_MenuItem(0, context.getResources().getString(R.string.WHtR), 0, false);
			mCardsDialogItemsList[4] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Neck), 0, false);
			mCardsDialogItemsList[5] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Waist), 0, false);
			mCardsDialogItemsList[6] = new Dialog_MenuItem(0, context.getResources().getString(R.string.Hip), 0, false);
			break;
		}

		// The order here must match the menu entry order above, since both arrays are read by the
		// same index.
		mDashboardItemArray = new ZalretecDashboardItem[7];
		mDashboardItemArray[0] = new ZalretecDashboardItem(fragment, ZalretecDashboardItem.Type.WEIGHT);
		mDashboardItemArray[1] = new ZalretecDashboardItem(fragment, ZalretecDashboardItem.Type.ADIPOSE);
		mDashboardItemArray[2] = new ZalretecDashboardItem(fragment, ZalretecDashboardItem.Type.BMI);
		mDashboardItemArray[3] = new ZalretecDashboardItem(fragment, ZalretecDashboardItem.Type.WHTR);
		mDashboardItemArray[4] = new ZalretecDashboardItem(fragment, ZalretecDashboardItem.Type.NECK);
		mDashboardItemArray[5] = new ZalretecDashboardItem(fragment, ZalretecDashboardItem.Type.WAIST);
		mDashboardItemArray[6] = new ZalretecDashboardItem(fragment, ZalretecDashboardItem.Type.HIP);
	}

	@Override
	public int getItemCount()
	{
		return (mDashboardItemList!=null) ? mDashboardItemList.size() : 0;
	}

	@Override
	public void onBindViewHolder(DashboardViewHolder viewHolder, int i)
	{
		ZalretecDashboardItem item = mDashboardItemList.get(i);

		viewHolder.vHeaderText.setText(item.getHeaderText());

		DataPlot dataplot = item.getDataplot();
		// A card's plot is a single view that can only have one parent. It is detached from
		// whichever row held it before, or addView would throw.
		viewHolder.vDPContainer.removeAllViews();
		if(dataplot.getParent() != null)
		{
			((ViewGroup)dataplot.getParent()).removeView(dataplot);
		}
		viewHolder.vDPContainer.addView(dataplot);

		// When a card generates no details, the container is left empty and the arrow is hidden.
		View details = item.generateDetails();
		viewHolder.vDetailsContainer.removeAllViews();

		if(details != null)
		{
			if(details.getParent() != null)
			{
				((ViewGroup) details.getParent()).removeView(details);
			}
			viewHolder.vDetailsArrowIcon.setVisibility(View.VISIBLE);
			viewHolder.vDetailsContainer.addView(details);
			// The card itself receives arrow clicks and can then toggle its collapsed state.
			viewHolder.vCallback = item;

			// Collapsed shows the arrow at 0 degrees with the details hidden. Expanded turns it to
			// 180 degrees and shows the details.
			if (item.isDetailsCollapsed()) {
				viewHolder.vDetailsContainer.setVisibility(View.GONE);
				viewHolder.vDetailsArrowIcon.setRotation(0);
			} else {
				viewHolder.vDetailsContainer.setVisibility(View.VISIBLE);
				viewHolder.vDetailsArrowIcon.setRotation(180);
			}
		}
		else
		{
			viewHolder.vDetailsArrowIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.
				from(parent.getContext())
				.inflate(R.layout.zalretec_dashboard_item, parent, false);

		return new DashboardViewHolder(itemView);
	}

	// returns the items that can appear on the dashboard
	public Dialog_MenuItem[] getCardsDialogItems()
	{
		return mCardsDialogItemsList;
	}

	public ZalretecDashboardItem[] getDashboardItemArray()
	{
		return mDashboardItemArray;
	}

	// pass the current preference to the dialog
	public void setPreferences(String preference)
	{
		// For example, "true;false;true" selects entry 0, clears entry 1 and selects entry 2,
		// while later entries keep their current flags. Any text other than "true" in any letter
		// case parses as false, and values beyond the menu length are ignored.
		if (preference != null && !preference.equals("")) {
			try {
				String[] data = preference.split(";");
				for (int i = 0 ; i < data.length ; i++) {
					if (i < mCardsDialogItemsList.length)
						mCardsDialogItemsList[i].mSelected = Boolean.parseBoolean(data[i]);
				}
			} catch( Exception e ) {
				Log.d(TAG, "No preferences for dialog.");
			}
		}

		// Runs even when the preference is null or empty, so the visible list always reflects the
		// current flags.
		updateDashboardItemList();
	}

	// get the current selected preferences from dialog
	public String getPreferences()
	{
		// With the six male defaults this yields "true;true;true;false;false;false", which
		// setPreferences can read back.
		StringBuilder sb = new StringBuilder();
		for (int i = 0 ; i < mCardsDialogItemsList.length ; i++) {
			if (i == 0)
				sb.append(mCardsDialogItemsList[i].mSelected);
			else
				sb.append(";").append(mCardsDialogItemsList[i].mSelected);
		}
		return sb.toString();
	}

	public void updateDashboardItemList()
	{
		// Only the backing list changes here; the adapter is not notified of the change in this
		// method.
		mDashboardItemList.clear();
		for (int i =0 ; i < mCardsDialogItemsList.length ; i++) {
			if (mCardsDialogItemsList[i].mSelected) {
				mDashboardItemList.add(mDashboardItemArray[i]);
			}
		}
	}

	/**
	 * Implemented by the dashboard cards, which are assigned to vCallback during binding.
	 */
	public interface ZalreTecDashboardItemCallback
	{
		void onZalreTecDashboardItemMenuClick(DashboardViewHolder dbvh);
	}
}
