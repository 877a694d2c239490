/*
 * Builds one list row per entry of the names array, reusing a recycled row when the list offers
 * one. For each row it looks up the icon path by name in ccpoliDataBase and decodes it. Its click
 * listener opens the link at the same index, so links must be at least as long as names.
 */
package com.garralia.cuteandpaste;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/** Rows of the exit dialog's app list: the saved icon and the name; a tap opens the app's link. */
public class ccpolibackcustomlist extends BaseAdapter {
	private final Activity activity;
	private final String[] names;
	private final String[] links;
	private final ccpoliDataBase dataBase;

	public ccpolibackcustomlist(Activity activity, String[] names, String[] links) {
		this.activity = activity;
		this.names = names;
		this.links = links;
		this.dataBase = new ccpoliDataBase(activity);
	}

	@Override
	public int getCount() {
		// A null names array gives an empty list rather than a failure.
		return names == null ? 0 : names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.ccpoli_row, parent, false);
		((TextView) row.findViewById(R.id.row_name)).setText(names[position]);
		// The icon shows once it is downloaded and stored; until then the row has none
		String icon = iconPath(names[position]);
		((ImageView) row.findViewById(R.id.row_icon)).setImageBitmap(icon == null ? null : BitmapFactory.decodeFile(icon));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A link that no installed app can open is ignored, so the tap has no effect.
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links[position])));
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		return row;
	}

	/**
	 * Walks the stored rows until it finds one with this name and a non-null image path. A later
	 * row with the same name is reached only if the first has no path. This full query runs for
	 * every getView call.
	 */
	private String iconPath(String name) {
		Cursor cursor = dataBase.alltheme();
		String path = null;
		while (path == null && cursor.moveToNext()) {
			if (cursor.getString(0).equals(name)) {
				path = cursor.getString(2);
			}
		}
		cursor.close();
		return path;
	}
}
