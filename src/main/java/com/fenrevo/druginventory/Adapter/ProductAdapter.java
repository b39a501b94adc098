/*
 * Feeds a RecyclerView with products, one row each with name, manufacturer and SKU. Every position
 * uses a single item layout, and rows are identified by productId. A tap reads the "AccountType"
 * preference through the handle kept by the constructor: "1" opens EditProduct with the product's
 * id as the "productid" extra and finishes the hosting ViewProducts activity, and any other value
 * shows a toast. setData swaps in a new list and redraws every row.
 */
package com.fenrevo.druginventory.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.Product.EditProduct;
import com.fenrevo.druginventory.Product.ViewProducts;
import com.fenrevo.druginventory.R;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    private List<Product> products;
    private String TAG = "LoadImage";
    private static final int FADE_DURATION = 1000;
    private Context context;
    private ViewProducts viewProducts;
    SharedPreferences prefs;


    public ProductAdapter(List<Product> products, Context context,
                          ViewProducts viewProducts) {
        super();
        this.products = products;
        this.context = context;
        prefs = context.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        this.viewProducts = viewProducts;
    }


    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    /**
     * Holds the row's text views, found once per inflated layout; txtBarcode is the txtSku view
     * and carries the SKU.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {

        protected Context context;
        protected TextView vName;
        protected TextView vManufacturer;
        protected TextView txtBarcode;
        ProgressBar progressbar;

        View view;


        public ProductViewHolder(View v) {
            super(v);
            this.view = v;
            vName =  (TextView) v.findViewById(R.id.txtProductName);
            vManufacturer = (TextView) v.findViewById(R.id.txtManufacturer);
            txtBarcode = (TextView) v.findViewById(R.id.txtSku);

        }
    }


    @Override
    public long getItemId(int position) {
        // Row id is the product's productId rather than its position.
        return products.get(position).productId;
    }

    protected Product getItem(int position) {
        return products.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            //Inflating recycle view item layout
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.cell_product_listview, viewGroup, false);
            // The holder is stored as the row's tag as well as returned to the RecyclerView.
            ProductViewHolder holder = new ProductViewHolder(itemView);
            itemView.setTag(holder);
            return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Labels get fixed prefixes ("Produced by ", "SKU: "), so a null manufacturer or SKU shows
        // as the text "null" after the prefix.
        final Product product = getItem(position);

        ((ProductViewHolder) holder).vName.setText(product.getName());
        ((ProductViewHolder) holder).vManufacturer.setText("Produced by "+ product.getManufacturer());
        ((ProductViewHolder) holder).txtBarcode.setText("SKU: "+ product.getSku());

        ((ProductViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only account type "1" may edit, and the check runs against the stored preference
                // on each tap.
                if(prefs.getString("AccountType", null).equals("1"))
                {
                    Intent intent = new Intent(context, EditProduct.class);
                    // Clear activities on top and start in a new task
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Only the id travels with the intent, under the lowercase key "productid";
                    // the product's other fields are not passed.
                    intent.putExtra("productid", String.valueOf(product.productId));
                    viewProducts.overridePendingTransition(R.anim.right_to_left,R.anim.right);
                    viewProducts.startActivity(intent);
                    // finish closes the product list, so it is not left behind the edit screen.
                    viewProducts.finish();

                }
                else
                {
                    Toast.makeText(context, "Sorry, you are not authorized to edit products", Toast.LENGTH_SHORT).show();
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
        if (products != null) {
            itemCount = products.size();
        }
        return itemCount;
    }

    public void setData(List<Product> products) {
        // Keeps the passed list itself and redraws all rows, since no finer change notice is
        // given.
        this.products = products;
        notifyDataSetChanged();
    }

}
