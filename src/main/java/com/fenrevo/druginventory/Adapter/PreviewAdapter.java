/*
 * Binds ItemOut rows into a ListView through ArrayAdapter, reusing a row view when one is passed
 * in and filling quantity, name, packet type, discount and total. The context is cast to Activity
 * to get its inflater, so it must be an Activity.
 */
package com.fenrevo.druginventory.Adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrevo.druginventory.Model.ItemOut;
import com.fenrevo.druginventory.R;

import java.util.List;

public class PreviewAdapter extends ArrayAdapter<ItemOut> {

	Context context; 
    int layoutResourceId;    
    List<ItemOut> items = null;
	
	
	public PreviewAdapter(Context context, int layoutResourceId, List<ItemOut> items) {
	     super(context, layoutResourceId, items);
	     this.context = context;
	     this.layoutResourceId = layoutResourceId;
	     this.items = items;
	}
	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	   
	   ItemOut item = items.get(position);
	           
	   // A recycled row is refilled rather than inflated again, and every text is set on each
	   // call, so nothing from the previous item stays.
	   if(convertView == null) {
	               LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	               convertView = inflater.inflate(layoutResourceId, parent, false);
	  }
	               
		  TextView txtQuantity = (TextView) convertView.findViewById(R.id.product_qty);
		  txtQuantity.setText(item.getQuantity());
	               
		  TextView txtProductName = (TextView) convertView.findViewById(R.id.product_name);
		  txtProductName.setText(item.getName());
	               
		  TextView txtPacketType = (TextView) convertView.findViewById(R.id.product_type);
		    txtPacketType.setText(item.getPacketType()+"(s)");
		    
		    TextView txtDiscount = (TextView) convertView.findViewById(R.id.product_dsc);
		  // A null or empty discount shows as "0% discounted"; otherwise the stored text is shown
		  // as a percentage without being parsed.
		  if(item.discount!=null && item.discount.equals("")==false)
		  txtDiscount.setText(item.discount+"% discounted");
		  else txtDiscount.setText("0% discounted");
	               
	   // Logs the list size once per row bound, not once per list.
	   Log.d("Discounted", "Total Count: "+items.size());
		    
	TextView txtProductAmount = (TextView) convertView.findViewById(R.id.product_amount);
	// The total is shown as stored behind a currency sign, with no number formatting.
	txtProductAmount.setText("\u20a6"+item.getTotal());
	         
	    return convertView;
	 
	 }
	
	  @Override
	   public ItemOut getItem(int position)
	    {
	        return super.getItem(position);
	    }

}
