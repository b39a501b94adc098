/*
 * Binds inventory records to RecyclerView rows showing the product name, price, quantity, batch
 * and packet type. Each bind looks up the product by id through Utilities to get its name. A tap
 * on a row checks the stored AccountType. Type "1" sends every inventory field to EditInventory
 * and finishes the hosting InventoryList. Any other type shows a refusal toast. setData swaps the
 * list and redraws.
 */
package com.fenrevo.druginventory.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevo.druginventory.Inventory.EditInventory;
import com.fenrevo.druginventory.Inventory.InventoryList;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.R;

import java.util.List;

/**
 * Inventory rows. Every position reports TYPE_ITEM, so each holder is an InventoryViewHolder.
 */
public class InventoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int FADE_DURATION = 1000;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    /**
     * May be null; getItemCount then reports zero rows.
     */
    private List<Inventory> inventories;
    private Context context;
    SharedPreferences prefs;
    /**
     * The hosting activity, used to start the edit screen, set its transition and finish itself.
     */
    private InventoryList inventoryList;
    private String TAG = "LoadImage";

    public InventoryAdapter(List<Inventory> inventories, Context context, InventoryList inventoryList) {
        this.inventories = inventories;
        this.context = context;
        this.inventoryList = inventoryList;
        prefs = context.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public class InventoryViewHolder extends RecyclerView.ViewHolder {
        View view;
        protected Context context;
        protected TextView txtProductName;
        protected TextView txtSellingPrice;
        protected TextView txtPacketType;
        protected TextView txtQuantity, txtBatchName;

        RelativeLayout content_plate;

        public InventoryViewHolder(View v) {
            super(v);
            view = v;
            this.txtSellingPrice = (TextView) v.findViewById(R.id.txtSellingPrice);
            this.txtQuantity = (TextView) v.findViewById(R.id.txtQuantity);
            this.txtProductName = (TextView) v.findViewById(R.id.txtProductName);
            // The packet type is shown in the view whose id is txtSku.
            this.txtPacketType = (TextView) v.findViewById(R.id.txtSku);

            content_plate = (RelativeLayout) v.findViewById(R.id.content_plate);

            this.txtBatchName = (TextView) v.findViewById(R.id.txtBatchName);
        }
    }

    /**
     * onBindViewHolder casts every holder to InventoryViewHolder, which holds only while this
     * returns TYPE_ITEM for every position.
     */
    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder vh;
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_inventory_listview, viewGroup, false);
        vh = new InventoryViewHolder(view);
        // Stores the holder on its row view so it can be fetched from the view.
        view.setTag(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The price is prefixed with the naira sign, so a selling price of 500 shows as "₦500".
        final Inventory inventory = getItem(position);
        ((InventoryViewHolder)holder).txtSellingPrice.setText("₦" + inventory.getSellingPrice());
        ((InventoryViewHolder)holder).txtQuantity.setText(String.valueOf(inventory.getQuantity()));
        ((InventoryViewHolder)holder).txtBatchName.setText("Batch: " + inventory.getBatchName());

        // The product's id is passed as a string; the product supplies only the displayed name.
        Product product = Utilities.getProductById(context, String.valueOf(inventory.getProductId()));
        ((InventoryViewHolder)holder).txtProductName.setText(product.getName());

        ((InventoryViewHolder)holder).txtPacketType.setText(Utilities.getPacketType(inventory.getPacketType()));

        ((InventoryViewHolder)holder).view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the account type "1" may open the editor; any other stored value shows the
                // toast instead.
                if(prefs.getString("AccountType", null).equals("1")) {
                    Intent intent = new Intent(context, EditInventory.class);
                    // CLEAR_TOP together with NEW_TASK lets the edit screen start from the
                    // adapter's context outside an existing task stack.
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Ids, quantity, reorder level, packet type, expiry date and batch name are
                    // sent as strings, while the selling and cost prices keep their own types.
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
                    inventoryList.overridePendingTransition(R.anim.right_to_left, R.anim.right);
                    // Finishing the list removes it from the back stack, so backing out of the
                    // editor does not return to this list.
                    inventoryList.finish();
                } else {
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
        return (null != inventories ? inventories.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // Uses the record's inventoryId as the row id; the position must be within the current
        // list.
        return inventories.get(position).inventoryId;
    }

    protected Inventory getItem(int position) {
        return inventories.get(position);
    }

    public void setData(List<Inventory> inventories) {
        // Keeps the caller's list by reference, so later changes to it show on the next redraw.
        this.inventories = inventories;
        notifyDataSetChanged();
    }

}
