/*
 * Shows store activity log entries in a RecyclerView and turns a tap on an entry into navigation
 * to a screen chosen by the entry's category. Each row shows the category, event text and creation
 * date of one StoreActivity. Virtual entries also show whether they are unread and still carry
 * data. setData replaces the list and redraws it. The click handler opens activities through the
 * context held in the field, which onCreateViewHolder sets to the parent's context.
 */
package com.fenrevo.druginventory.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrevo.druginventory.Inventory.InventoryList;
import com.fenrevo.druginventory.Inventory.ReorderList;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.StoreActivity;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Sale.SalesLog;
import com.fenrevo.druginventory.Sale.VirtualRx;

import java.util.ArrayList;
import java.util.List;

public class ActivityAdapter extends RecyclerView.Adapter<ActivityAdapter.ViewHolder>{

    /**
     * Reassigned in onCreateViewHolder; the click handler casts it to Activity, so it must hold an
     * Activity context when a row is tapped.
     */
    Context context;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    List<StoreActivity> items;
    public ActivityAdapter(Context context, List<StoreActivity> activityList) {
        this.context = context;
        this.items = activityList;

        pref = context.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

        // replace the adapter's items with the given list
        public void setData(List<StoreActivity> newdata) {
            // Copies newdata into a fresh list, so later changes to the caller's list do not show
            // until the next setData; a null newdata makes addAll throw.
            items = new ArrayList<>();
            items.clear();
            items.addAll(newdata);
            notifyDataSetChanged();
        }

    @Override
    public ActivityAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_activity_log, parent, false);
        // Later clicks use the RecyclerView's own context, which the handler casts to Activity.
        context = parent.getContext();
        return new ActivityAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ActivityAdapter.ViewHolder holder, int position) {
        final StoreActivity storeActivity = items.get(position);
        final String cat = storeActivity.getCategory();
        holder.txtCategory.setText(cat);

        holder.txtContent.setText(storeActivity.getEvent());
        holder.txtDate.setText(storeActivity.getDateCreated());

        // A Virtual row is drawn at full opacity in bold only when read is "unread" and data is
        // non-null; any other Virtual row is dimmed to 80% opacity and drawn plain.
        if(cat.contains("Virtual")){
            if(storeActivity.read != null && storeActivity.read.equals("unread") && storeActivity.data != null){
                holder.content_frame.setAlpha(1);
                holder.txtContent.setTypeface(Typeface.DEFAULT_BOLD);
            } else{
                holder.content_frame.setAlpha(0.80f);
                holder.txtContent.setTypeface(Typeface.DEFAULT);
            }
        }

        holder.content_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Categories are matched by substring in this order and the first match wins, so a
                // category containing both "Sale" and "Low" opens SalesLog.
                if(cat.contains("Sale")){
                    Utilities.StartActivity((Activity) context, SalesLog.class);
                } else if(cat.contains("Inventory")){
                    Utilities.StartActivity((Activity) context, InventoryList.class);
                } else if(cat.contains("Low")){
                    Utilities.StartActivity((Activity) context, ReorderList.class);
                } else if(cat.contains("Virtual")){
                    Log.d("cllosed", "closed: "+storeActivity.read);
                    // A Virtual entry opens VirtualRx only when read is non-null, not "closed",
                    // and data is non-null; it passes data and id as "payload" and "payloadId",
                    // and in any other case the tap does nothing.
                    if(storeActivity.read != null){
                        if(!storeActivity.read.equals("closed")){
                            if(storeActivity.data != null){
                                Intent intent = new Intent(context, VirtualRx.class);
                                intent.putExtra("payload", storeActivity.data);
                                intent.putExtra("payloadId", storeActivity.id);
                                context.startActivity(intent);
                            }
                        }
                    }

                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once, so that each bind only sets their values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        LinearLayout content_frame;
        TextView txtCategory, txtContent, txtDate;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            txtCategory = (TextView)view.findViewById(R.id.txtCategory);
            content_frame = (LinearLayout)view.findViewById(R.id.content_frame);
            txtContent = (TextView)view.findViewById(R.id.txtContent);
            txtDate = (TextView)view.findViewById(R.id.txtDate);
        }
    }
}
