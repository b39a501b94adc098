/*
 * Shows the Sale list the caller passes in a RecyclerView, one row per sale with its date and item
 * total, and starts ReorderedListItems for the tapped sale. The list may be null, which counts as
 * empty, and setData swaps in a new one.
 */
package com.fenrevo.druginventory.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrevo.druginventory.Inventory.ReorderedListItems;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.R;

import java.util.List;

/**
 * Lists the stored orders with their date and quantity. Tapping a row opens that order's items.
 */
public class OrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	List<Sale> items = null;
	Context context;

	public OrdersAdapter(Context context, List<Sale> items)
	{
		this.items = items;
		this.context = context;
	}

	/**
	 * Looks up the two text views once per inflated row, so each bind only sets their text.
	 */
	public class OrderViewHolder extends RecyclerView.ViewHolder {

		View view;
		TextView order_date;
		TextView order_qty;

        public OrderViewHolder(View v) {
        	super(v);
            this.view = v;
            order_date = (TextView) v.findViewById(R.id.txtDate);
			order_qty = (TextView) v.findViewById(R.id.txtQuantity);
		}
    }

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

			View itemView = LayoutInflater.from(viewGroup.getContext())
		        .inflate(R.layout.cell_order_listview, viewGroup, false);
			return new OrderViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// Final so the click listener below can capture this row's sale; each bind installs a
		// fresh listener, so a recycled row opens the sale it now shows.
		final Sale sale = items.get(position);

		((OrderViewHolder) holder).order_date.setText(sale.getDateCreated());
		((OrderViewHolder) holder).order_qty.setText(String.valueOf(sale.getTotalQuantity()) + " Items");

		((OrderViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	Intent intent = new Intent(context, ReorderedListItems.class);
				// NEW_TASK lets startActivity work when the held context is not an Activity;
				// CLEAR_TOP removes activities above an existing ReorderedListItems in its task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	// The same extras SalesAdapter hands SalesInvoice: the id as an int, the rest as text.
		    	intent.putExtra("salesid", sale.saleId);
		    	intent.putExtra("totalquantity", String.valueOf(sale.totalQuantity));
		    	intent.putExtra("Date", String.valueOf(sale.dateCreated));
		    	context.startActivity(intent);
		    }
		});
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return items != null ? items.size() : 0;
	}

	/**
	 * Replaces the list reference and rebinds every row.
	 */
	public void setData(List<Sale> items) {
		this.items = items;
		notifyDataSetChanged();
	}
}
