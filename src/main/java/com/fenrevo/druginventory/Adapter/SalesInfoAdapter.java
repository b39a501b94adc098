/*
 * Binds SaleItem rows into a ListView, working out each line's discount amount and net total from
 * the item's text fields. Quantity, sold cost and any non-empty discount must parse as numbers.
 * The context must be an Activity for the inflater cast.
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
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.R;

import java.util.List;

public class SalesInfoAdapter extends ArrayAdapter<SaleItem> {

	Context context; 
    int layoutResourceId;    
    List<SaleItem> items = null;
	
	
	public SalesInfoAdapter(Context context, int layoutResourceId, List<SaleItem> items) {
	     super(context, layoutResourceId, items);
	     this.context = context;
	     this.layoutResourceId = layoutResourceId;
	     this.items = items;
	}
	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	   
	   SaleItem saleItem = items.get(position);
	           
	   if(convertView == null) {
	       LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	       convertView = inflater.inflate(layoutResourceId, parent, false);
	   }
	               
	  TextView txtQuantity = (TextView) convertView.findViewById(R.id.product_qty);
	  String qty=saleItem.getQuantity();
	  txtQuantity.setText(qty);
	               
	  TextView txtProductName = (TextView) convertView.findViewById(R.id.product_name);
	  txtProductName.setText(saleItem.getName());
	               
	  TextView txtPacketType = (TextView) convertView.findViewById(R.id.product_type);

		  String package_type = saleItem.getPackage_type();
	      int packetType = 0;

		  // A packet type that fails to parse, null included, falls back to 0 before the label
		  // lookup.
		  try{
			packetType = Integer.valueOf(package_type);
		  }
		  catch(Exception ex){
			// Keep 0 when the packet type is not a number
		  }
		  txtPacketType.setText(Utilities.getPacketType(packetType)+"(s)");
	    
	    TextView txtDiscount = (TextView) convertView.findViewById(R.id.product_dsc);

	    String dsc = saleItem.getDiscount();
		String selling_p = saleItem.getSold_cost();
	    double discount;
		double selling;
		double qtynew;

	    double total=0;
	  // Discount is a percentage of the line value: discount "10", sold cost "200" and quantity
	  // "3" give 0.1 × 200 × 3 = 60.0, shown after the currency sign as "60.0 discounted".
	  if(dsc!=null && dsc.equals("")==false) {

		  discount = Double.parseDouble(dsc);
		  selling = Double.parseDouble(selling_p);
		  qtynew = Double.parseDouble(qty);

		  total = (discount / 100) * selling * qtynew;

		  txtDiscount.setText("\u20a6" + String.valueOf(total) + " discounted");
	  }
	  else txtDiscount.setText("No Discount");
	    
	    // Net amount is sold cost × quantity minus the discount total, which stays 0 when there is
	    // no discount; the example above gives 600.0 − 60.0 = 540.0.
	    final double price = Double.valueOf(saleItem.sold_cost);
	    double amount = Double.valueOf(saleItem.quantity);
	    
	TextView txtProductAmount = (TextView) convertView.findViewById(R.id.product_amount);
	txtProductAmount.setText("\u20a6"+String.valueOf(price*amount - total));
	         
	    return convertView;
	 
	 }
	
	  @Override
	   public SaleItem getItem(int position)
	    {
	        return super.getItem(position);
	    }

}
