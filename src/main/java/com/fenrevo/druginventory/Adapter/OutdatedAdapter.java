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

/**
 * Lists inventory batches with the time left before expiry. Tapping a row opens the inventory
 * editor, but only for account type "1".
 */
public class OutdatedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_FOOTER = 2;
	private List<Inventory> questionList;
	private String TAG = "LoadImage";
	private static final int FADE_DURATION = 1000;
	private Context context;
	private OutdatedInventory inventoryList;
	SharedPreferences prefs;

	
	public OutdatedAdapter(List<Inventory> posts, Context context,
			OutdatedInventory inventoryList) {
		super();
		this.questionList = posts;
		this.context = context;
		this.inventoryList = inventoryList;
		// Preferences are read once here, and the click handler checks the stored "AccountType"
		// again on every tap.
		prefs = context.getSharedPreferences(Constant.PREFERENCE_NAME, 0);
	}
	

	@Override
	public int getItemViewType(int position) {
		 // Every row uses the same layout, so onCreateViewHolder ignores viewType.
		 return TYPE_ITEM;
	}

	public class VideoViewHolder extends RecyclerView.ViewHolder {
		
		protected Context context;
		View view;
		
		protected TextView txtQuantity;
		protected TextView txtProductName;
		protected TextView txtPacketType;
		protected TextView txtDaysLeft;
		RelativeLayout content_plate;
		protected TextView txtBatchName;


        public VideoViewHolder(View v) {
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
		return questionList.get(position).inventoryId;
	}
	
	protected Inventory getItem(int position) {
		return questionList.get(position);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		
			View itemView = LayoutInflater.from(viewGroup.getContext())
	        .inflate(R.layout.cell_outdated_listview, viewGroup, false);
			VideoViewHolder holder = new VideoViewHolder(itemView);
			itemView.setTag(holder); 
	        return holder;
		
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        
		final Inventory inventory = getItem(position);
		
		((VideoViewHolder) holder).txtQuantity.setText(String.valueOf(inventory.getQuantity()));
		((VideoViewHolder) holder).txtBatchName.setText("Batch: "+ inventory.getBatchName());
		// The product name is looked up on every bind, using the product id as a string key.
		Product xx=Utilities.getProductById(context, String.valueOf(inventory.getProductId()));
		((VideoViewHolder) holder).txtProductName.setText(xx.getName());
		((VideoViewHolder) holder).txtPacketType.setText(Utilities.getPacketType(inventory.getPacketType()));

		// exp decides the row colour below, so the colour follows the "Expired!" label.
		String exp=checkDate(inventory.expiryDate);
		((VideoViewHolder) holder).txtDaysLeft.setText(checkDate(inventory.expiryDate));

		// Both branches set a colour because holders are recycled; a grey background would
		// otherwise carry over to a later row.
		if(exp.equals("Expired!")){
			((VideoViewHolder) holder).content_plate.setBackgroundColor(Color.parseColor("#DDDDDD"));
		}
		else{
			((VideoViewHolder) holder).content_plate.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}

		((VideoViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        
		        // Only the account type stored as "1" may edit. Any other value shows a toast
		        // instead.
		        if(prefs.getString("AccountType", null).equals("1"))
		        	{
			        	Intent intent = new Intent(context, EditInventory.class);
			        	// Clear activities on top and start in a new task
			        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	// Most extras are sent as strings, so EditInventory must read them with
			        	// getStringExtra. sellingPrice and costPrice keep their field's own type.
			        	intent.putExtra("productId", String.valueOf(inventory.productId));
			        	intent.putExtra("sellingPrice", inventory.sellingPrice);
			        	intent.putExtra("costPrice", inventory.costPrice);
			        	intent.putExtra("quantity", String.valueOf(inventory.quantity));
			        	intent.putExtra("reorderLevel", String.valueOf(inventory.reorderLevel));
			        	intent.putExtra("packingType", String.valueOf(inventory.packetType));
			        	intent.putExtra("inventoryServerId", String.valueOf(inventory.ServerId));
			        	intent.putExtra("ExpiryDate", String.valueOf(inventory.expiryDate));
			        	intent.putExtra("batchName", String.valueOf(inventory.getBatchName()));
			        	inventoryList.startActivity(intent);
			        	inventoryList.overridePendingTransition(R.anim.right_to_left,R.anim.right);
			    		// Finishing this list means Back from the editor does not return to it.
			    		inventoryList.finish();
			    		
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
		// A null list counts as empty.
		int itemCount = 0;
		if (questionList != null) {
			itemCount = questionList.size();
		}
		return itemCount;
	}

	/**
	 * Replaces the list reference and rebinds every row. Later changes to the caller's list appear
	 * only after another notify.
	 */
	public void setData(List<Inventory> questionList) {
		this.questionList = questionList;
		notifyDataSetChanged();
	}
	
	/**
	 * Turns an expiry string in "dd-MMM-yy" form into a label. Month names parse in English, as
	 * the expiry dates are stored, and the parsed date is midnight local time. A string that does
	 * not parse is its own label.
	 */
	public String checkDate(String Date1) {

		java.text.DateFormat inputFormat = new SimpleDateFormat("dd-MMM-yy", Locale.US);

		Date date = null;
		try {
			date = inputFormat.parse(Date1);
		} catch (ParseException e) {
			e.printStackTrace();
			return Date1;
		}

		Date c = Calendar.getInstance().getTime();

        long diff =   date.getTime() - c.getTime();
		// Integer division truncates toward zero: 36 hours ahead gives 1 day, and 23 hours gives
		// 0.
		long diffDays = diff / (24 * 60 * 60 * 1000);
		
		// A date still ahead shows its whole days left (0 within the last day); a past date reads
		// "Expired!".
		if(diff > 0) {
			Date1 = String.valueOf(diffDays) + " day(s) left";
        }
		else {
			Date1 = "Expired!";
		} 
		
		
		return Date1;
	}
	
	
}
