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
import com.fenrevo.druginventory.R;

import java.util.ArrayList;

/**
 * Rows of the reorder list: a check box, the product's name with its id (ReorderList reads the id
 * back from the row) and a quantity field. The list is kept by reference, so rows added to it show
 * after notifyDataSetChanged.
 */
public class ReOrderAdapter extends ArrayAdapter<Inventory> {

    Context context;
    int layoutResourceId;
    ArrayList<Inventory> items = null;

    public ReOrderAdapter(Context context, int layoutResourceId, ArrayList<Inventory> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Inventory inventory = items.get(position);

        // The check box and quantity stay with the row view; ReorderList reads them from it.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

        // Reorder-table rows have no name, so it comes from the product file.
        TextView txtProductName = (TextView) convertView.findViewById(R.id.txtProductName);
        txtProductName.setText(Utilities.getProductById(context, String.valueOf(inventory.getProductId())).getName());

        TextView txtProductId = (TextView) convertView.findViewById(R.id.txtProductId);
        txtProductId.setText(String.valueOf(inventory.getProductId()));

        return convertView;
    }
}
