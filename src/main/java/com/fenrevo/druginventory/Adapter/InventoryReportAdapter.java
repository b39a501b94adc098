/*
 * Fills a report list in an ArrayAdapter, one row per inventory record, showing quantity, product
 * name and packet type. The product name is read by looking up the record's product id through
 * Utilities on every getView call.
 */
package com.fenrevo.druginventory.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.R;

import java.util.List;

public class InventoryReportAdapter extends ArrayAdapter<Inventory> {

    Context context;
    int layoutResourceId;
    List<Inventory> items = null;

    public InventoryReportAdapter(Context context, int layoutResourceId, List<Inventory> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Inflating needs an Activity context, because the inflater is taken from the Activity.
        if (v == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResourceId, parent, false);
        }

        // Rows come from the items field, the same list given to the superclass.
        final Inventory inventory = items.get(position);

        TextView txtQuantity = (TextView) v.findViewById(R.id.product_qty);
        txtQuantity.setText(String.valueOf(inventory.getQuantity()));



        TextView txtProductName = (TextView) v.findViewById(R.id.product_name);

        // The product id is converted to a string for the lookup; the returned product supplies
        // the name.
        Product product = Utilities.getProductById(context, String.valueOf(inventory.getProductId()));
        txtProductName.setText(product.getName());


        TextView txtPacketType = (TextView) v.findViewById(R.id.product_type);
        txtPacketType.setText(Utilities.getPacketType(inventory.getPacketType()));
        return v;

    }

    @Override
    public Inventory getItem(int position) {

        return super.getItem(position);
    }

    /**
     * The row count follows items, so a change to that list changes the count at the next layout
     * pass.
     */
    @Override
    public int getCount() {
        return items.size();
    }
}
