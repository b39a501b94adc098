/*
 * Lists customers in an ArrayAdapter, with each row showing a name, email and phone. Each row has
 * a delete icon. A tap on it removes the customer from the data source by id and then removes the
 * row from the list the adapter shows.
 */
package com.fenrevo.druginventory.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.CustomerDataSource;
import com.fenrevo.druginventory.Model.Customer;
import com.fenrevo.druginventory.R;

import java.util.List;

public class CustomerAdapter extends ArrayAdapter<Customer> {
    Context context;
    int layoutResourceId;
    List<Customer> items = null;

    CustomerDataSource customerDataSource;


    public CustomerAdapter(Context context, int layoutResourceId, List<Customer> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Reuses a recycled row when one is given and inflates the layout otherwise.
        if (v == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResourceId, parent, false);
        }

        // A data source is created on every bind, and the delete handler uses whichever instance
        // the field held last.
        customerDataSource = new CustomerDataSource(context);
        final Customer customer = items.get(position);

        TextView txtName = (TextView) v.findViewById(R.id.txtName);
        txtName.setText(customer.getName());

        TextView txtEmail = (TextView) v.findViewById(R.id.txtEmail);
        // A leading space separates the value from whatever precedes it in the layout.
        txtEmail.setText(" " + customer.getEmail());

        TextView txtPhone = (TextView) v.findViewById(R.id.txtPhone);
        txtPhone.setText(" " + customer.getPhone());

        ImageView deleter = (ImageView) v.findViewById(R.id.delect_loc);
        deleter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the stored record first, then removes the row at the position captured
                // when the row was bound; notifyDataSetChanged redraws the list.
                customerDataSource.deleteEntry(customer.getCustomerId());
                items.remove(position);
                notifyDataSetChanged();

            }
        });

        return v;

    }

    @Override
    public Customer getItem(int position) {

        return super.getItem(position);
    }
}
