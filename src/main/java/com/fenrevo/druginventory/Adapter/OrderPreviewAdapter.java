/*
 * Binds each SaleItem in the list the caller passes to a row view, showing its quantity and a
 * product name looked up afresh on every bind; OrderInfoAdapter reuses this for stored orders.
 */
package com.fenrevo.druginventory.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.R;

import java.util.List;

/**
 * Rows of the order preview: each chosen product's name and the quantity typed for it. An order item's inventoryId holds the product id.
 */
public class OrderPreviewAdapter extends ArrayAdapter<SaleItem> {

	Activity context;
    int layoutResourceId;
    List<SaleItem> items = null;


	public OrderPreviewAdapter(Activity context, int layoutResourceId, List<SaleItem> items) {
	     super(context, layoutResourceId, items);
	     this.context = context;
	     this.layoutResourceId = layoutResourceId;
	     this.items = items;
	}

	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {

	   SaleItem saleItem = items.get(position);

	   // A recycled row view is reused as is; a new one is inflated only when none is offered, and
	   // it is not attached to the parent, because the list attaches it itself.
	   if(convertView == null) {
	       LayoutInflater inflater = context.getLayoutInflater();
	       convertView = inflater.inflate(layoutResourceId, parent, false);
	   }

	  TextView txtQuantity = (TextView) convertView.findViewById(R.id.product_qty);
	  txtQuantity.setText(saleItem.getQuantity());

	  TextView txtProductName = (TextView) convertView.findViewById(R.id.product_name);
	  // The product id is turned into text for the lookup, e.g. 12 becomes "12".
	  txtProductName.setText(Utilities.getProductById(context, String.valueOf(saleItem.getInventoryId())).getName());

	    return convertView;

	 }
}
