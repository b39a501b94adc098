/*
 * Feeds a RecyclerView with inventory batches and labels each one by how close its expiry is.
 * onBindViewHolder fills a row from one Inventory, looks up the product name through Utilities,
 * and runs the expiry string through checkDate. Rows labelled "Expired!" turn grey. A tap reads
 * the "AccountType" preference through the handle the constructor keeps: "1" opens EditInventory
 * with the batch's fields as extras and finishes the hosting OutdatedInventory, and any other
 * value shows a toast. setData swaps in a new list and redraws every row.
 */
package com.fenrevo.druginventory.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevo.druginventory.Inventory.EditInventory;
import com.fenrevo.druginventory.Inventory.OutdatedInventory;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OutdatedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_FOOTER = 2;
	private List<Inventory> inventories;
	private String TAG = "LoadImage";
	private static final int FADE_DURATION = 1000;
	private Context context;
	private OutdatedInventory outdatedInventory;
	SharedPreferences prefs;

	
	public OutdatedAdapter(List<Inventory> inventories, Context context,
			OutdatedInventory outdatedInventory) {
		super();
		this.inventories = inventories;
		this.context = context;
		this.outdatedInventory = outdatedInventory;
		prefs = context.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	

	/**
	 * Every position reports TYPE_ITEM, so onCreateViewHolder inflates one layout and ignores
	 * viewType.
	 */
	@Override
	public int getItemViewType(int position) {
		 return TYPE_ITEM;
	}

	/**
	 * Finds the row's views once per inflated layout, so binding does no lookups; txtPacketType is
	 * bound to the txtSku view.
	 */
	public class OutdatedViewHolder extends RecyclerView.ViewHolder {
		
		protected Context context;
		View view;
		
		protected TextView txtQuantity;
		protected TextView txtProductName;
		protected TextView txtPacketType;
		protected TextView txtDaysLeft;
		RelativeLayout content_plate;
		protected TextView txtBatchName;


        public OutdatedViewHolder(View v) {
        	super(v);
            this.view = v;
			txtDaysLeft = (TextView) v.findViewById(R.id.txtDaysLeft);
            txtQuantity =  (TextView) v.findViewById(R.id.txtQuantity);
            txtProductName =  (TextView) v.findViewById(R.id.txtProductName);
            txtPacketType = (TextView) v.findViewById(R.id.txtSku);
			content_plate = (RelativeLayout) v.findViewById(R.id.content_plate);
			txtBatchName = (TextView) v.findViewById(R.id.txtBatchName);

		}
    }


	@Override
	public long getItemId(int position) {
		// Row id is the batch's inventoryId, not its position.
		return inventories.get(position).inventoryId;
	}
	
	protected Inventory getItem(int position) {
		return inventories.get(position);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		
			// attachToRoot is false because the RecyclerView adds the row itself; the holder is
			// also stored as the view's tag.
			View itemView = LayoutInflater.from(viewGroup.getContext())
	        .inflate(R.layout.cell_outdated_listview, viewGroup, false);
			OutdatedViewHolder holder = new OutdatedViewHolder(itemView);
			itemView.setTag(holder); 
	        return holder;
		
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        
		final Inventory inventory = getItem(position);
		
		((OutdatedViewHolder) holder).txtQuantity.setText(String.valueOf(inventory.getQuantity()));
		((OutdatedViewHolder) holder).txtBatchName.setText("Batch: "+ inventory.getBatchName());
		// The product is looked up by the batch's productId as a string, and its name is read
		// without a check, so the product must be found.
		Product product=Utilities.getProductById(context, String.valueOf(inventory.getProductId()));
		((OutdatedViewHolder) holder).txtProductName.setText(product.getName());
		((OutdatedViewHolder) holder).txtPacketType.setText(Utilities.getPacketType(inventory.getPacketType()));

		// Only the exact text "Expired!" from checkDate greys the row. An unparsable date comes
		// back as itself, so that row keeps the white background.
		String exp=checkDate(inventory.expiryDate);
		((OutdatedViewHolder) holder).txtDaysLeft.setText(checkDate(inventory.expiryDate));

		// Both branches set a colour because holders are recycled; without the white branch, a
		// reused row that once showed an expired batch would stay grey.
		if(exp.equals("Expired!")){
			((OutdatedViewHolder) holder).content_plate.setBackgroundColor(Color.parseColor("#DDDDDD"));
		}
		else{
			((OutdatedViewHolder) holder).content_plate.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}

		((OutdatedViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        
		        // Only account type "1" may edit, and the preference is read at tap time.
		        if(prefs.getString("AccountType", null).equals("1"))
		        	{
			        	Intent intent = new Intent(context, EditInventory.class);
			        	// Clear activities on top and start in a new task
			        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	intent.putExtra("productId", String.valueOf(inventory.productId));
			        	// The two prices go in with their own type while the other fields are
			        	// turned into strings, so EditInventory has to read each with the matching
			        	// getter.
			        	intent.putExtra("sellingPrice", inventory.sellingPrice);
			        	intent.putExtra("costPrice", inventory.costPrice);
			        	intent.putExtra("quantity", String.valueOf(inventory.quantity));
			        	intent.putExtra("reorderLevel", String.valueOf(inventory.reorderLevel));
			        	intent.putExtra("packingType", String.valueOf(inventory.packetType));
			        	intent.putExtra("inventoryServerId", String.valueOf(inventory.ServerId));
			        	intent.putExtra("ExpiryDate", String.valueOf(inventory.expiryDate));
			        	intent.putExtra("batchName", String.valueOf(inventory.getBatchName()));
			        	// The transition is set right after startActivity, and finish then takes
			        	// the outdated list off the back stack.
			        	outdatedInventory.startActivity(intent);
			        	outdatedInventory.overridePendingTransition(R.anim.right_to_left,R.anim.right);
			    		outdatedInventory.finish();
			    		
		        	}
		        	else
		        	{
		        		Toast.makeText(context, "Sorry, you are not authorized to edit inventory", Toast.LENGTH_SHORT).show();
		        	}	       
		    }
		});
		
	}
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
	    super.onAttachedToRecyclerView(recyclerView);
	}


	@Override
	public int getItemCount() {
		int itemCount = 0;
		// A null list counts as zero rows.
		if (inventories != null) {
			itemCount = inventories.size();
		}
		return itemCount;
	}

	public void setData(List<Inventory> inventories) {
		// Keeps the caller's list itself and redraws all rows, since no finer change notice is
		// given.
		this.inventories = inventories;
		notifyDataSetChanged();
	}
	
	/**
	 * Turns an expiry string in "dd-MMM-yy" form into a label. Month names parse in English, as
	 * the expiry dates are stored, and the parsed date is midnight local time. A string that does
	 * not parse is its own label.
	 */
	public String checkDate(String dateText) {

		// Locale.US makes month abbreviations parse the same whatever the device language.
		java.text.DateFormat inputFormat = new SimpleDateFormat("dd-MMM-yy", Locale.US);

		Date date = null;
		try {
			date = inputFormat.parse(dateText);
		} catch (ParseException e) {
			e.printStackTrace();
			return dateText;
		}

		Date now = Calendar.getInstance().getTime();

        // Example: with the expiry's midnight 36 hours ahead, diff is 129,600,000 ms and integer
        // division by 86,400,000 gives 1, so the label is "1 day(s) left". On the expiry day
        // itself midnight has already passed, diff is negative, and the batch reads "Expired!".
        long diff =   date.getTime() - now.getTime();
		long diffDays = diff / (24 * 60 * 60 * 1000);
		
		// A date still ahead shows its whole days left (0 within the last day); a past date reads
		// "Expired!".
		if(diff > 0) {
			dateText = String.valueOf(diffDays) + " day(s) left";
        }
		else {
			dateText = "Expired!";
		} 
		
		
		return dateText;
	}
	
	
}
