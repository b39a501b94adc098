/*
 * Shows the line items of an outgoing sale in an ArrayAdapter with an editable quantity and
 * discount on each row. A TextWatcher on the quantity recomputes the row total and writes the
 * quantity and total back into the ItemOut. The watcher is stored as the row view's tag. That lets
 * the next bind of a recycled row detach it before new values are set.
 */
package com.fenrevo.druginventory.Adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrevo.druginventory.Model.ItemOut;
import com.fenrevo.druginventory.R;

import java.util.List;

public class ItemOutAdapter extends ArrayAdapter<ItemOut> {


    Context context;
    int layoutResourceId;
    List<ItemOut> items = null;


    public ItemOutAdapter(Context context, int layoutResourceId, List<ItemOut> items) {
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

        final ItemOut itemout = items.get(position);

        TextView txtName = (TextView) v.findViewById(R.id.txtName);
        txtName.setText(itemout.getName());

        TextView txtPacketType = (TextView) v.findViewById(R.id.txtPacketType);
        txtPacketType.setText(itemout.getPacketType());

        final EditText txtQuantity = (EditText) v.findViewById(R.id.txtQuantity);
        // A rebound row drops the watcher of its last binding, so edits reach only this item.
        txtQuantity.removeTextChangedListener((TextWatcher) v.getTag());
        // setText would fire any attached watcher; because the old one is removed and the new one
        // is added only after every field is filled, binding itself never recomputes the total.
        txtQuantity.setText(itemout.getQuantity());

        EditText txtDiscount = (EditText) v.findViewById(R.id.txtDiscount);
        // The discount is only displayed; edits to it are not written back to the ItemOut.
        txtDiscount.setText(itemout.getDiscount());
        final TextView txtTotal = (TextView) v.findViewById(R.id.txtTotal);
        txtTotal.setText(itemout.getTotal());

        TextView txtSellingPrice = (TextView) v.findViewById(R.id.txtSellingPrice);
        txtSellingPrice.setText(itemout.getSellingPrice());

        // The tag is reset to false on every bind and set to true on any focus change, whether
        // focus is gained or lost.
        txtQuantity.setTag(false);
        txtQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                txtQuantity.setTag(true);
            }
        });

        // A new watcher is built for each bind, closing over this row's ItemOut and total view.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String quantityText = txtQuantity.getText().toString();
                // nothing to compute while the quantity field is cleared
                if (quantityText.isEmpty()) {
                    return;
                }
                // The total is the selling price times the quantity. For example, price "250" and
                // quantity "4" show "1000". The discount is not applied; the quantity and total are
                // kept in itemout for the next bind. Both values must parse as whole numbers.
                int quantity = Integer.parseInt(quantityText);
                // Both values are parsed on every keystroke, so a quantity of "12" typed one digit
                // at a time gives totals for 1 and then for 12.
                Long sellingPrice = Long.parseLong(itemout.getSellingPrice());
                Long total = sellingPrice * quantity;
                txtTotal.setText(total.toString());
                itemout.quantity = quantityText;
                itemout.total = total.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // Saved so the next bind of this view can detach it before reuse.
        v.setTag(textWatcher);
        txtQuantity.addTextChangedListener(textWatcher);



        return v;

    }

    @Override
    public ItemOut getItem(int position) {

        return super.getItem(position);
    }
}
