/*
 * Lists the stored sales orders. The view loads them from OrdersDataSource when it is created, and
 * the fragment reloads them into the adapter each time it becomes visible to the user.
 */
package com.fenrevo.druginventory.Fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrevo.druginventory.Adapter.OrdersAdapter;
import com.fenrevo.druginventory.DataSource.OrdersDataSource;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.R;

import java.util.ArrayList;
import java.util.List;

public class Order_frag extends Fragment {
    RecyclerView listOrderView;
    List<Sale> orderlist;
    OrdersAdapter ordersAdapter;
    OrdersDataSource ordersDataSource;
    boolean loaded = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootview = inflater.inflate(R.layout.order_frag_layout, container, false);
        listOrderView = (RecyclerView) rootview.findViewById(R.id.listViewInventory);
        // Turning off change animations makes rows redraw in place when their data changes,
        // instead of cross-fading.
        listOrderView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        listOrderView.setLayoutManager(mLayoutManager);
        RecyclerView.ItemAnimator animator = listOrderView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        orderlist = new ArrayList<>();
        // The data source is created here, and its order list is the one given to the adapter.
        ordersDataSource = new OrdersDataSource(getContext());
        orderlist = ordersDataSource.getAllOrders();
        ordersAdapter = new OrdersAdapter(getContext(), orderlist);
        listOrderView.setAdapter(ordersAdapter);
        return rootview;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // ordersDataSource is set only in onCreateView, so a visibility hint that arrives before
        // the view exists skips the reload. After that, each time the fragment becomes visible the
        // orders are re-read and passed to the adapter through setData.
        if (isVisibleToUser) {
            orderlist = new ArrayList<>();
            if (orderlist != null && ordersDataSource != null) {
                orderlist.clear();
                orderlist = ordersDataSource.getAllOrders();
                ordersAdapter.setData(orderlist);
                Log.d("visibilityCheck", "visibilityCheck: " + orderlist.size());
            }
        }
    }
}
