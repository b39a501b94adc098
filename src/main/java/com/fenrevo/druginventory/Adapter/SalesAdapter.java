/*
 * Feeds a RecyclerView with sales, each row showing time, day, item count, amount, invoice number
 * and customer. Rows for sales whose created_online is 0 are drawn at half opacity. A tap opens
 * SalesInvoice with the sale's fields as extras. No account check is made, and the hosting
 * SalesLog is not finished, so it stays below the invoice.
 */
package com.fenrevo.druginventory.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Sale.SalesInvoice;
import com.fenrevo.druginventory.Sale.SalesLog;

import java.util.List;
import java.util.StringTokenizer;

public class SalesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	List<Sale> items = null;
	Context context; 
	SalesLog salesLog;
	private static final int TYPE_ITEM = 1;
	
	public SalesAdapter(List<Sale> items, Context context, SalesLog salesLog)
	{
		this.items = items;
		this.context = context;
		this.salesLog = salesLog;
	}

	@Override
	public int getItemViewType(int position) {
		return TYPE_ITEM;
	}

	public class SaleViewHolder extends RecyclerView.ViewHolder {

		protected Context context;
		View view;
		LinearLayout content_pane;
		TextView product_date;
		TextView product_inv;
		TextView product_day;
		TextView product_buyer;
		TextView product_qty;
		TextView product_cost;



        public SaleViewHolder(View v) {
        	super(v);
            this.view = v;
            product_date = (TextView) v.findViewById(R.id.product_date);
			product_inv = (TextView) v.findViewById(R.id.product_inv);
			product_day = (TextView) v.findViewById(R.id.product_day);
			product_buyer = (TextView) v.findViewById(R.id.product_buyer);
			product_cost = (TextView) v.findViewById(R.id.product_cost);
			content_pane = (LinearLayout) v.findViewById(R.id.content_pane);
			product_qty = (TextView) v.findViewById(R.id.product_qty);
		}
    }


	@Override
	public long getItemId(int position) {
		// Row id is the sale's saleId.
		return items.get(position).saleId;
	}
	
	protected Sale getItem(int position) {
		return items.get(position);
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		
			View itemView = LayoutInflater.from(viewGroup.getContext())
		        .inflate(R.layout.cell_salesitem_listview, viewGroup, false);
			SaleViewHolder holder = new SaleViewHolder(itemView);
			itemView.setTag(holder); 
		    return holder;
			
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
		
		final Sale sale = items.get(position);
		String customerName;

		// With a customer, the label is its id followed by " - "; without one, a fixed placeholder
		// is used.
		if(sale.getCustomerId() != null){
			customerName = sale.getCustomerId()+" - ";
		}
		else{
			customerName = "(No Customer Data) - ";
		}
	                
	String dateCreated = sale.getDateCreated();
	// dateCreated must hold at least two whitespace-separated tokens, or nextToken throws
	// NoSuchElementException. The first token is shown in product_day, the second in product_date,
	// and any later tokens are ignored; for "A B", product_day gets A and product_date gets B.
	StringTokenizer tk = new StringTokenizer(dateCreated);
	String date = tk.nextToken(); // <------ date
	String time = tk.nextToken();    // <------ time

		((SaleViewHolder) holder).product_date.setText(time);
		((SaleViewHolder) holder).product_day.setText(date);
		((SaleViewHolder) holder).product_qty.setText(String.valueOf(sale.getTotalQuantity()) + " Items");
		((SaleViewHolder) holder).product_cost.setText("\u20a6"+String.valueOf(sale.getTotalAmount()));
		((SaleViewHolder) holder).product_inv.setText("Invoice No: "+String.valueOf(sale.getInvoiceNo()));
		((SaleViewHolder) holder).product_buyer.setText(customerName);

		// Alpha is set in both branches because holders are recycled; without the reset, a reused
		// row could stay faded.
		if(sale.created_online == 0){
			((SaleViewHolder) holder).content_pane.setAlpha(0.50f);
		}
		else{
			((SaleViewHolder) holder).content_pane.setAlpha(1);
		}


		((SaleViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	Intent intent = new Intent(context, SalesInvoice.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	// salesid, totalamount and createdonline keep their own types while the other
		    	// extras are strings, so SalesInvoice has to read each with the matching getter.
		    	intent.putExtra("salesid", sale.saleId);
		    	intent.putExtra("totalamount", sale.totalAmount);
		    	intent.putExtra("totalquantity", String.valueOf(sale.totalQuantity));
		    	intent.putExtra("invoice", String.valueOf(sale.invoiceNo));
		    	intent.putExtra("Date", String.valueOf(sale.dateCreated));
		    	intent.putExtra("soldby", String.valueOf(sale.soldby));
				intent.putExtra("createdonline",sale.created_online);

		    	// The intent's customer text differs from the row label only when there is no
		    	// customer: it reads "Not Available" instead of the placeholder.
		    	if(sale.getCustomerId() != null){
			    	intent.putExtra("Customer", sale.getCustomerId()+" - ");
		    	}
		    	else{
		    		intent.putExtra("Customer", "Not Available");
		    	}
		    	
		    	salesLog.overridePendingTransition(R.anim.right_to_left, R.anim.right);
				salesLog.startActivity(intent);
		    }
		});
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
	    super.onAttachedToRecyclerView(recyclerView);
	}


	@Override
	public int getItemCount() {
		// A null list counts as zero rows.
		int itemCount = 0;
		if (items != null) {
			itemCount = items.size();
		}
		return itemCount;
	}

	public void setData(List<Sale> items) {
		// Keeps the passed list itself and redraws every row.
		this.items = items;
		notifyDataSetChanged();
	}
	
}
