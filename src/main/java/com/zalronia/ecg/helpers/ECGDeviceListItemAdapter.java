/*
 * Feeds ECGDeviceListItem objects to a list view, reusing a recycled ECGDeviceListItemView when
 * one is given and inflating a new one otherwise.
 */
package com.zalronia.ecg.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class ECGDeviceListItemAdapter extends ArrayAdapter<ECGDeviceListItem>{

	public ECGDeviceListItemAdapter(Context c, List<ECGDeviceListItem> items) {
	      // The layout id 0 is never used because getView builds rows itself.
	      super(c, 0, items);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      ECGDeviceListItemView itemView = (ECGDeviceListItemView) convertView;
	      if (itemView == null) {
	    	  itemView = ECGDeviceListItemView.inflate(parent);
	      }
	      itemView.setItem(getItem(position));
	      return itemView;
	    }

}
