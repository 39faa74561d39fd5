/*
 * Feeds the left drawer list. Slot 0 always shows a header with the current device's icon, name,
 * phone-or-tablet label and IP. Every later slot shows the MenuItem at that position as a title
 * plus an icon. An item counts as selected when its getIndex() equals the static
 * MainActivity.leftMenuSelection, so the list has to be redrawn after that field changes for the
 * highlight to move.
 */
package com.syranex.wispy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syranex.wispy.MainActivity;
import com.syranex.wispy.R;
import com.syranex.wispy.data.MenuItem;
import com.syranex.wispy.data.MyDeviceInfo;

import java.util.ArrayList;

// Array Adapter - Items in LeftSideMenu/DrawerMenu
public class ArrayAdapterMenuItem extends BaseAdapter {

	Context context;
	/**
	 * Index 0 of this list is counted by getCount, but its MenuItem is never read because that
	 * slot shows the header instead.
	 */
	ArrayList<MenuItem> arrayListMenuItems;
	
	public ArrayAdapterMenuItem(Context c,ArrayList<MenuItem> arraylistMenuItems) {
		this.context=c;
		this.arrayListMenuItems = arraylistMenuItems;		
	}
	
	@Override
	public int getCount() {
		return arrayListMenuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayListMenuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to its item only while the list
		// order is unchanged.
		return position;
	}  

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new view is inflated on every call and convertView is not reused, so nothing from an
		// earlier row carries over.
		View child;
		
		// first position - Header of Left Drawer Menu
		if(position==0){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			child = inflater.inflate(R.layout.drawer_list_header, parent,false);
						
			ImageView imageViewLeftMenuHeaderIcon=(ImageView)child.findViewById(R.id.imageViewLeftMenuHeaderIcon);
			TextView textViewleftMenuHeaderName=(TextView)child.findViewById(R.id.textViewLeftMenuHeaderName);
			// A TextView only runs marquee scrolling while it is selected, so each of the three
			// header texts is selected here.
			textViewleftMenuHeaderName.setSelected(true);
			TextView textViewleftMenuHeaderType=(TextView)child.findViewById(R.id.textViewLeftMenuHeaderType);
			textViewleftMenuHeaderType.setSelected(true);
			TextView textViewleftMenuHeaderIp=(TextView)child.findViewById(R.id.textViewLeftMenuHeaderIp);
			textViewleftMenuHeaderIp.setSelected(true);
			
			MyDeviceInfo mydevice = MainActivity.getMyDeviceInfo(context);
			
			imageViewLeftMenuHeaderIcon.setImageResource(mydevice.getDeviceIconResId());
			textViewleftMenuHeaderName.setText(mydevice.getDeviceName());
			textViewleftMenuHeaderType.setText(mydevice.getDeviceIsMobile()?context.getString(R.string.android_phone):context.getString(R.string.android_tablet));
			textViewleftMenuHeaderIp.setText(mydevice.getDeviceIp());
			
		}
		else{
			MenuItem menuItem = arrayListMenuItems.get(position);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			child = inflater.inflate(R.layout.drawer_list_item, parent,false);
			
				TextView textViewLeftMenuItemTitle=(TextView)child.findViewById(R.id.textViewLeftMenuItemTitle);
				ImageView imageViewLeftMenuItemIcon=(ImageView)child.findViewById(R.id.imageViewLeftMenuItemIcon);
				
				textViewLeftMenuItemTitle.setText(menuItem.getTitle());
				
				// The selected item gets a white title and its selected icon; every other item
				// gets the gray color and its normal icon.
				if(MainActivity.leftMenuSelection==menuItem.getIndex()){
					textViewLeftMenuItemTitle.setTextColor(Color.WHITE);
					imageViewLeftMenuItemIcon.setImageResource(menuItem.getIconResIdSelected());
				}
			  	else
		  		{	
		  			textViewLeftMenuItemTitle.setTextColor(context.getResources().getColor(R.color.text_color_menu_gray));
		  			imageViewLeftMenuItemIcon.setImageResource(menuItem.getIconResId());
		  		}
		}    
		
		return child;
	}  

}
