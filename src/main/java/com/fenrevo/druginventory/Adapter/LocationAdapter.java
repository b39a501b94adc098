/*
 * Lists store locations in an ArrayAdapter and marks the default one. Each bind reads the default
 * location id from shared preferences. It appends " (Default)" to the name of the row whose server
 * id matches that id.
 */
package com.fenrevo.druginventory.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.LocationDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Model.Location;
import com.fenrevo.druginventory.R;

import java.util.List;

public class LocationAdapter extends ArrayAdapter<Location> {

    Context context;
    int layoutResourceId;
    List<Location> items = null;
    public static final String Name = "location";

    ImageView delect_loc;
    /**
     * Holds whichever location was bound last, not the one for any particular row.
     */
    Location location;
    LocationDataSource locationDataSource;
    SharedPreferences sharedpreferences;

    public LocationAdapter(Context context, int layoutResourceId, List<Location> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResourceId, parent, false);
        }

        // The preferences are read again on every bind, so a change to the default shows at the
        // next redraw.
        sharedpreferences = getContext().getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);

        // When no default is stored this is null, and no row is marked.
        String serverId = sharedpreferences.getString("StoreLocationId", null);


        location = items.get(position);



        ImageView view = (ImageView) v.findViewById(R.id.default_loc);
        TextView txtName = (TextView) v.findViewById(R.id.txtName);
        // For example, when the stored id is "7" and this location's server id is "7", a location
        // named "Main" shows as "Main (Default)".
        if(location.getServerId().equals(serverId)){
            txtName.setText(location.getName() + " (Default)");
        } else {
            txtName.setText(location.getName());
        }
        Log.d("Default", "Please: "+ location.getServerId() + "serverId");


        TextView txtAddress = (TextView) v.findViewById(R.id.txtAddress);
        // The address is shown as stored, with no formatting.
        txtAddress.setText(location.getAddress());

        return v;

    }

    @Override
    public Location getItem(int position) {

        return super.getItem(position);
    }
}
