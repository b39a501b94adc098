package com.fenrevo.druginventory.Adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.R;

import java.util.ArrayList;

/**
 * Rows of the reorder list: a check box, the product's name with its id (ReorderList reads the id
 * back from the row) and a quantity field. The list is kept by reference, so rows added to it show
 * after notifyDataSetChanged. Each row's check and quantity are kept by position, so a row view
 * bound again, on screen or for ReorderList, shows its own.
 */
public class ReOrderAdapter extends ArrayAdapter<Inventory> {

    Context context;
    int layoutResourceId;
    ArrayList<Inventory> items = null;
    SparseBooleanArray checked = new SparseBooleanArray();
    SparseArray<String> quantities = new SparseArray<String>();

    public ReOrderAdapter(Context context, int layoutResourceId, ArrayList<Inventory> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Inventory inventory = items.get(position);

        // The check box and quantity are stored by position and restored on every bind.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            final EditText txtQuantity = (EditText) convertView.findViewById(R.id.txtQuantity);
            txtQuantity.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    if (txtQuantity.getTag() != null) quantities.put((Integer) txtQuantity.getTag(), s.toString());
                }
            });
        }

        CheckBox chkReorder = (CheckBox) convertView.findViewById(R.id.chkReorder);
        chkReorder.setOnCheckedChangeListener(null);
        chkReorder.setChecked(checked.get(position));
        chkReorder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked.put(position, isChecked);
            }
        });
        EditText txtQuantity = (EditText) convertView.findViewById(R.id.txtQuantity);
        txtQuantity.setTag(null);
        txtQuantity.setText(quantities.get(position));
        txtQuantity.setTag(position);

        // Reorder-table rows have no name, so it comes from the product file.
        TextView txtProductName = (TextView) convertView.findViewById(R.id.txtProductName);
        txtProductName.setText(Utilities.getProductById(context, String.valueOf(inventory.getProductId())).getName());

        TextView txtProductId = (TextView) convertView.findViewById(R.id.txtProductId);
        txtProductId.setText(String.valueOf(inventory.getProductId()));

        return convertView;
    }
}
