/*
 * A list row that shows a device's image, title and description. inflate builds it from its
 * layout, onFinishInflate finds the three child views once, and setItem then fills them from an
 * ECGDeviceListItem, so setItem works only after inflation.
 */
package com.zalronia.ecg.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalronia.ecg.R;

/**
 * One row of the device list: the device's image, title and description.
 */
public class ECGDeviceListItemView extends LinearLayout {

	private ImageView mImageView;
	private TextView mTitleTextView;
	private TextView mDescriptionTextView;

	public ECGDeviceListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static ECGDeviceListItemView inflate(ViewGroup parent) {
		// attachToRoot is false, so the parent's layout params apply but the caller adds the row
		// itself.
		return (ECGDeviceListItemView) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.ecg_device_list_item_view, parent, false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Looked up once here; before inflation finishes these fields are null.
		mImageView = (ImageView) findViewById(R.id.deviceListItemImage);
		mTitleTextView = (TextView) findViewById(R.id.deviceListItemTitle);
		mDescriptionTextView = (TextView) findViewById(R.id.deviceListItemDescription);
	}

	public void setItem(ECGDeviceListItem item) {
		mImageView.setImageResource(item.getImageResId());
		mTitleTextView.setText(item.getTitle());
		mDescriptionTextView.setText(item.getDescription());
	}
}
