/*
 * Lists User records in a RecyclerView and lets the signed-in user delete other users on the
 * server. onBindViewHolder fills each row from the shared useritems list, looks up the branch name
 * in the local location store, and wires the delete icon to a confirmation dialog. Confirming
 * calls deleteUser, which sends an HTTP DELETE through a Volley queue created on first use. Only a
 * reply whose Value is 1 removes the user from UserDataSource and useritems and rebinds the list.
 * Other replies and network errors are reported through ShowAlertBox, and every outcome restores
 * the row's pending state.
 */
package com.fenrevo.druginventory.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrevo.druginventory.DataSource.LocationDataSource;
import com.fenrevo.druginventory.DataSource.UserDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Location;
import com.fenrevo.druginventory.Model.User;
import com.fenrevo.druginventory.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * The caller's list is kept by reference, not copied, so the entries deleteUser removes
     * disappear from the caller's list too.
     */
    List<User> useritems;
    Context context;
    SharedPreferences sharedpreferences;
    /**
     * This is the only view type: getItemViewType returns it for every position, so
     * onCreateViewHolder never needs to branch on viewType.
     */
    private static final int TYPE_ITEM = 1;
    UserDataSource userDataSource;
    /**
     * Left null until the first deleteUser call creates it, then reused for later deletes from
     * this adapter.
     */
    RequestQueue queue;

    public UserAdapter(List<User> useritems, Context context) {
        this.context = context;
        this.useritems = useritems;
        // Read in onBindViewHolder for ContactName, which decides whether a row's delete icon is
        // shown.
        sharedpreferences = context.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        userDataSource=new UserDataSource(context);
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_user_listview,viewGroup,false);

        UserViewHolder viewHolder=new UserViewHolder(itemView);

        itemView.setTag(viewHolder);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        // The user is read fresh on each bind, and the same position is captured by the delete
        // listener set up below.
        final User user = getItem(position);
        final UserViewHolder holder = (UserViewHolder) viewHolder;
        holder.txtName.setText(user.getName());
        holder.txtEmail.setText(" " + user.getEmail());
        holder.txtPhone.setText(" " + user.getPhone());

        // A new LocationDataSource is created on every bind. When the user's locationId has no
        // matching location, the branch text is set to an empty string rather than left with a
        // recycled row's value.
        final LocationDataSource locationDataSource=new LocationDataSource(context);
        if(user.getLocationId()!=null){

           final Location location = locationDataSource.getLocationById(user.getLocationId());

            if(location!=null){
                holder.txtBranch.setText(location.getName());
            }else{
                holder.txtBranch.setText("");
            }

        }
        else {
            // Users without a location belong to the default location
            holder.txtBranch.setText(locationDataSource.getLocationById("1").getName());
        }

        holder.deleter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked before the dialog opens, so while offline a tap only
                // shows the toast and never offers a confirmation.
                if (Utilities.isDeviceOnline(context)) {
                    AlertDialog.Builder builder;

                    // From Lollipop up the dialog uses the themed constructor. Older versions fall
                    // back to the default dialog theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                    } else {
                        builder = new AlertDialog.Builder(context);
                    }

                    builder.setTitle("Delete User")
                            .setMessage("Are you sure you want to delete this user???")
                            .setPositiveButton("Procced", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(context, "Processing request", Toast.LENGTH_SHORT).show();
                                    // Dimming the row and disabling the icon mark the request as
                                    // pending and block a second delete of the same row. Both
                                    // deleteUser callbacks undo this.
                                    holder.container.setAlpha(0.6f);
                                    holder.deleter.setClickable(false);
                                    // deleteUser receives the position captured at bind time. It
                                    // picks the user; that user is the one removed from useritems
                                    // after the server confirms the delete.
                                    deleteUser(position, holder.container, holder.deleter);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                } else {
                    Toast.makeText(context, "Internet connection is required!", Toast.LENGTH_SHORT).show();
                }
            }
            });
        String role=user.getRole();
        // Only a rights value equal to the string "1" gives the admin label. Any other value is
        // shown as basic rights.
        if(user.getRights().equals("1")){
            holder.txtRole.setText(role+" "+"(Admin Rights)");
        }else{
            holder.txtRole.setText(role+" "+"(Basic Rights)");
        }

        String ContactName = sharedpreferences.getString("ContactName", null);

        // The logged-in user cannot delete themselves
        if(user.getName().trim().equals(ContactName.trim())){
            holder.deleter.setVisibility(View.GONE);
        }else{
            holder.deleter.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items instead of throwing.
        int usersize = 0;
        if (useritems != null)
            usersize = useritems.size();
        Log.d("usersize","usersizeNo:"+usersize);
        return usersize;
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from each user's local userId. RecyclerView only uses getItemId when
        // stable ids are enabled on the adapter.
        Log.d("usersize", "userid:" + useritems.get(position).userId);

        return useritems.get(position).userId;
    }

    protected User getItem(int position) {
        return useritems.get(position);
    }

   /**
    * Holds the row's views, looked up once per inflated cell, so each bind only sets text,
    * visibility and listeners.
    */
   public class UserViewHolder extends RecyclerView.ViewHolder {
       View view;
       protected Context context;
        TextView txtName,txtEmail,txtPhone,txtBranch, txtRole;
       ImageView deleter;
       LinearLayout container;

       public UserViewHolder(View v) {
            super(v);
            view = v;
            txtName=(TextView)v.findViewById(R.id.txtName);
            txtEmail=(TextView)v.findViewById(R.id.txtEmail);
            txtPhone=(TextView)v.findViewById(R.id.txtPhone);
            txtRole=(TextView)v.findViewById(R.id.txtRole);
            txtBranch=(TextView)v.findViewById(R.id.txtBranch);
            deleter = (ImageView)v.findViewById(R.id.delect_loc);
            container = (LinearLayout)v.findViewById(R.id.container);
        }
    }
    /**
     * Sends the DELETE for the user at position and acts on the server's JSON reply. The user
     * object is taken before the request is queued, so the callbacks remove that object even if
     * the list changes while the request is in flight.
     */
    public void deleteUser(final int position, final LinearLayout container, final ImageView deleter){
        final User user = getItem(position);
        if (queue == null) queue = Volley.newRequestQueue(context);
        // The remote record is addressed by the server id, not the local userId. For example, a
        // userServerId of 42 gives API_URL + "Users/42".
        String URL_deleteuser = Constant.API_URL + "Users" + "/" + user.userServerId;
        StringRequest delete_user = new StringRequest(Request.Method.DELETE,URL_deleteuser, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                container.setAlpha(1);
                deleter.setClickable(true);
                Log.d("deleteUser","deleteUser Message: "+response+" "+user.userServerId);
                if(response!=null) {
                    int new_value=0;
                    String new_status=null;
                // new_value starts at 0 and new_status at null and keep those values unless
                // parsing succeeds. A body that is not JSON, or lacks Value or Status, is only
                // logged and then falls through to ShowAlertBox, possibly with a null message.
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    new_value=jsonObject.getInt("Value");
                    new_status=jsonObject.getString("Status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Value 2 is the server refusing the delete. The list and the local store are left
                // untouched, and the dialog only informs the user.
                if(new_value==2){
                    AlertDialog.Builder builder;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                    } else {
                        builder = new AlertDialog.Builder(context);
                    }
                    builder.setTitle("Cannot Delete Item")
                            .setMessage("This user cannot be deleted")
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                else if(new_value==1){
                    Toast.makeText(context, "User successfully deleted", Toast.LENGTH_SHORT).show();
                    // The local row is deleted by userId and the list entry by the user itself (an
                    // earlier deletion may have shifted its position), and then the whole list is
                    // rebound.
                    userDataSource.deleteEntry(user.getUserId());
                    useritems.remove(user);
                    notifyDataSetChanged();
                }
                else{
                    // Any value other than 1 or 2, including the 0 left by a failed parse, shows
                    // the server's Status text.
                    ShowAlertBox(new_status);
                }
            }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMsg = "";
                container.setAlpha(1);
                deleter.setClickable(true);
                NetworkResponse response = error.networkResponse;
                // When the error carries a response body, the message depends on the HTTP status:
                // 503 and 504 get their own texts and any other code gets a generic one. Without a
                // response, as on a timeout or a lost connection, the timeout text is shown.
                if(response != null && response.data != null){
                    int statusCode = response.statusCode;
                    // The body is decoded with the platform default charset and only logged, never
                    // shown to the user.
                    errorMsg = new String(response.data);
                    Log.i("log error", "error Message: "+errorMsg);
                    if(statusCode == 503)
                        ShowAlertBox("Network Error, Please try again later");
                    else if(statusCode == 504)
                        ShowAlertBox("Network Timed Out, Please try again");
                    else
                        ShowAlertBox("Unable to Login, \nPlease try again later");
                }else{
                    ShowAlertBox("Network Timed Out, Please try again");
                }
                Log.e("get_location Error","get error: " + error.getMessage());
            }
        }){@Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            headers.put("ClientId", "YOUR_CLIENT_ID");
            headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
            return headers;
        }

        };
        int socketTimeout = 30000;
        // Each attempt waits 30 seconds, with Volley's default retry count and backoff multiplier.
        // A slow reply can therefore lead to the same DELETE being sent more than once.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        delete_user.setRetryPolicy(policy);
        queue.add(delete_user);

    }
    /**
     * Shows status in a dialog titled Delete User. Its retry button only closes the dialog and
     * does not resend the request.
     */
    public void ShowAlertBox(String status){
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setTitle("Delete User")
                .setMessage(status)
                .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
