/*
 * Binds SalesReportItem rows into a ListView, showing quantity, name and type for each position.
 * getCount reports the size of the items field, and getView reads rows from that same list.
 */
package com.fenrevo.druginventory.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrevo.druginventory.Model.SalesReportItem;
import com.fenrevo.druginventory.R;

import java.util.ArrayList;

public class SalesReportAdapter extends ArrayAdapter<SalesReportItem> {
	
	Context context; 
    int layoutResourceId;    
    ArrayList<SalesReportItem> items = null;
	
	public SalesReportAdapter(Context context, int layoutResourceId, ArrayList<SalesReportItem> items) {
	     super(context, layoutResourceId, items);
	     this.context = context;
	     this.layoutResourceId = layoutResourceId;
	     this.items = items;
	}
	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	           
	   // A row view passed in is reused and its three texts overwritten; otherwise one is inflated
	   // through the Activity that the context is cast to.
	   if(convertView == null) {
	       LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	       convertView = inflater.inflate(layoutResourceId, parent, false);
	   }
	               
	  TextView txtQuantity = (TextView) convertView.findViewById(R.id.product_qty);
	  // Quantity is turned into a string before setText, so the number is shown as text.
	  txtQuantity.setText(String.valueOf(items.get(position).getQuantity()));
	               
	  TextView txtProductName = (TextView) convertView.findViewById(R.id.product_name);
	  txtProductName.setText(items.get(position).getName());
	               
	  TextView txtPacketType = (TextView) convertView.findViewById(R.id.product_type);
	  txtPacketType.setText(items.get(position).getType());
	    
	         
	    return convertView;
	 
	 }
	
	  @Override
	   public SalesReportItem getItem(int position)
	    {
	        return super.getItem(position);
	    }
	
	  @Override
	   public int getCount()
	    {
	        // Row count is the size of the same items list that getView indexes into, so the two
	        // agree.
	        return items.size();
	    }
	
	

}
