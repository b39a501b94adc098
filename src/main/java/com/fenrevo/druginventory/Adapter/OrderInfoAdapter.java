package com.fenrevo.druginventory.Adapter;

import android.app.Activity;

import com.fenrevo.druginventory.Model.SaleItem;

import java.util.List;

/**
 * Rows of one stored order: each product's name and its quantity, laid out as the order preview's rows.
 */
public class OrderInfoAdapter extends OrderPreviewAdapter {

	public OrderInfoAdapter(Activity context, int layoutResourceId, List<SaleItem> items) {
	     super(context, layoutResourceId, items);
	}
}
