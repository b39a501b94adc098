/*
 * Loads a store's sales, income, profit, inventory-worth and product-count figures from a web API
 * and shows them as text tables. Switches can turn four of those tables into bar charts. onCreate
 * reads the store and location ids from shared preferences and starts five fetch methods on one
 * Volley queue. Each response listener fills text views and appends BarEntry values to one of four
 * lists, which onCheckedChanged later reads to build a chart. Each of the first four figures has
 * its own progress bar and retry link, and the retry link calls the same fetch again with the
 * current ids.
 */
package com.fenrevo.druginventory.Reporting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesReport extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
   /**
    * Each switch swaps one table for its chart; all four share this activity's onCheckedChanged
    * and are told apart by view id.
    */
   Switch switchOne,switchTwo,switchThree, switchFour;
    LinearLayout ChartOne,ChartTwo,ChartThree,ChartFour;
    LinearLayout tableOne,tableTwo,tableThree,tableFour;
    /**
     * Bar values written by the response listeners and read when a switch turns on. Their x
     * positions are 0, 1 and 2 (0 and 1 for entriesFour), which double as indexes into the label
     * lists in onCheckedChanged.
     */
    List<BarEntry> entries, entriesTwo,entriesThree,entriesFour;
    SharedPreferences prefs;
    TextView today,week,month,totalmoneytoday,totalmoneyweek,totalmoneymonth,totalprofittoday,totalprofitweek,totalprofitmonth,totalinventoryworth,totalinventoryprofit,Totalitems;
    ProgressBar progressBar,progressBar2,progressBar3,progressBar4;
    TextView retry, retry2,retry3,retry4;
    /**
     * Ids read from shared preferences as text. Every fetch passes them through Integer.valueOf,
     * so they must hold decimal integer text such as "12".
     */
    String storeId,storeLocationId;
    /**
     * One request queue for the screen's requests and retries, stopped when the screen is destroyed.
     */
    RequestQueue queue;


    /**
     * Wires up views, switches and retry links, reads the store ids, creates the request queue and
     * starts all five fetches.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_sales);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.pgrGen);
        progressBar2 = findViewById(R.id.pgrGen2);
        progressBar3 = findViewById(R.id.pgrGen3);
        progressBar4 = findViewById(R.id.pgrGen4);
        retry = findViewById(R.id.btnRetry);
        // Retry reads the storeId and storeLocationId fields when clicked, so it uses whatever the
        // fields hold then, not a copy from the first request.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTotalSalesQuantity(storeId, storeLocationId);
            }
        });

        retry2 = findViewById(R.id.btnRetry2);
        retry2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTotalSalesAmount(storeId, storeLocationId);
            }
        });

        retry3 = findViewById(R.id.btnRetry3);
        retry3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTotalProfitAmount(storeId, storeLocationId);
            }
        });

        retry4 = findViewById(R.id.btnRetry4);
        retry4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInventoryWorth(storeId, storeLocationId);
            }
        });

        // getSupportActionBar is non-null here because setSupportActionBar was called above; the
        // up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        switchTwo = findViewById(R.id.simpleSwitch2);
        switchTwo.setOnCheckedChangeListener(this);

        switchThree = findViewById(R.id.simpleSwitch3);
        switchThree.setOnCheckedChangeListener(this);

        switchFour = findViewById(R.id.simpleSwitch4);
        switchFour.setOnCheckedChangeListener(this);

        // The ids and the queue must be set before the fetch calls below, because each fetch
        // builds its URL from the ids and adds its request to queue.
        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, MODE_PRIVATE);
        storeId = prefs.getString("StoreId", null);
        storeLocationId = prefs.getString("StoreLocationId", null);
        queue = Volley.newRequestQueue(getApplicationContext());
        // Requests are only queued here. Volley delivers responses on the main thread, so no
        // listener runs before onCreate returns and the views and lists below are in place.
        getTotalSalesAmount(storeId,storeLocationId);
        getInventoryWorth(storeId,storeLocationId);
        getTotalSalesQuantity(storeId,storeLocationId);
        getTotalProfitAmount(storeId,storeLocationId);
        getTotalInventory(storeId,storeLocationId);

        tableOne = findViewById(R.id.tableOne);
        ChartOne = findViewById(R.id.Chartone);
        tableFour=findViewById(R.id.tableFour);

        tableTwo =  findViewById(R.id.tableTwo);
        tableThree = findViewById(R.id.tableThree);

        ChartTwo = findViewById(R.id.ChartTwo);
        ChartFour = findViewById(R.id.ChartFour);
        ChartThree = findViewById(R.id.ChartThree);

        today=findViewById(R.id.totalsalestoday);
        week=findViewById(R.id.totalsalesweek);
        month=findViewById(R.id.totalsalesmonth);
        totalmoneytoday=findViewById(R.id.totalmoneytoday);
        totalmoneyweek=findViewById(R.id.totalmoneyweek);
        totalmoneymonth=findViewById(R.id.totalmoneymonth);
        totalprofittoday = findViewById(R.id.totalprofittoday);
        totalprofitweek = findViewById(R.id.totalprofitweek);
        totalprofitmonth =  findViewById(R.id.totalprofitmonth);
        totalinventoryworth =  findViewById(R.id.totalinventoryworth);
        totalinventoryprofit=findViewById(R.id.totalinventoryprofit);
        Totalitems = findViewById(R.id.totalItems);



        switchOne = findViewById(R.id.simpleSwitch);
        switchOne.setOnCheckedChangeListener(this);

        // Created after the requests are queued. This is enough because the listeners that append
        // to these lists can only run once onCreate has finished.
        entries = new ArrayList<>();
        entriesTwo = new ArrayList<>();
        entriesThree = new ArrayList<>();
        entriesFour= new ArrayList<>();



    }

    /**
     * Shows the chart for the switch that turned on, hiding its table, or shows the table again
     * when it turns off. The chart is built from the entry list as it stands at that moment, so
     * turning a switch on before data arrives gives an empty chart.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch(buttonView.getId()) {

            case R.id.simpleSwitch:

                // Declared final so the anonymous formatter below can capture it. The order must
                // match the x positions 0, 1 and 2 that getTotalSalesQuantity gives its entries.
                final ArrayList<String> quantityLabels = new ArrayList<>();
                {
                    quantityLabels.add("Today");
                    quantityLabels.add("This Month");
                    quantityLabels.add("This Year");

                }

                if (isChecked) {
                    ChartOne.setVisibility(View.VISIBLE);
                    tableOne.setVisibility(View.GONE);
                    BarChart barChart = findViewById(R.id.bar_chart);
                    barChart.getDescription().setText("");
                    XAxis xAxis = barChart.getXAxis();
                    // A granularity of 1 keeps axis labels at whole x values, so every label lands
                    // on a bar rather than between two.
                    xAxis.setGranularity(1f);
                    xAxis.setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            // Maps an axis value to a label by truncating it to an index. For
                            // example, 1.0 gives index 1, "This Month", and 1.7 also gives 1. 2.5
                            // is above size-1 = 2 and gives "", and any negative value gives "".
                            if(value>=0){
                                if(value<=quantityLabels.size()-1){
                                    return quantityLabels.get((int) value);
                                }
                                else{
                                    return "";
                                }
                            }
                            else{
                                return "";
                            }
                        };
                    });
                    // The data set holds a reference to entries. Toggling again rebuilds the chart
                    // from the list's current contents.
                    BarDataSet set = new BarDataSet(entries, "Sales Quantity");
                    set.setColors(ColorTemplate.COLORFUL_COLORS);

                    BarData data = new BarData(set);
                    // Bars sit one x unit apart, so a width of 0.9 leaves a gap of 0.1 between
                    // neighbours.
                    data.setBarWidth(0.9f); // set custom bar width
                    barChart.setData(data);
                    barChart.setFitBars(true); // make the x-axis fit exactly all bars
                    // Animates the bars growing along the y axis over 2000 ms each time the switch
                    // turns on.
                    barChart.animateY(2000);

                }else {
                    // Turning the switch off only swaps visibility; the chart keeps its data until
                    // the switch turns on again.
                    ChartOne.setVisibility(View.GONE);
                    tableOne.setVisibility(View.VISIBLE);

                }

                break;



            case R.id.simpleSwitch2:
                // Effectively final, which lets the formatter below capture it. Its order must
                // match the x positions that getTotalSalesAmount gives entriesTwo.
                ArrayList<String> incomeLabels = new ArrayList<>();
                {
                    incomeLabels.add("Today");
                    incomeLabels.add("This Month");
                    incomeLabels.add("This Year");


                }


                if (isChecked) {
                    ChartTwo.setVisibility(View.VISIBLE);
                    tableTwo.setVisibility(View.GONE);
                    BarChart barChart = findViewById(R.id.bar_chart1);
                    barChart.getDescription().setText("");
                    XAxis xAxis = barChart.getXAxis();
                    xAxis.setGranularity(1f);
                    xAxis.setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            // Same index rule as the quantity chart: values 0 to 2 truncate to an
                            // index, and anything outside gives "".
                            if(value>=0){
                                if(value<=incomeLabels.size()-1){
                                    return incomeLabels.get((int) value);
                                }
                                else{
                                    return "";
                                }
                            }
                            else{
                                return "";
                            }
                        };
                    });
                    // Built from entriesTwo, which holds the Day, Month and Year amounts at x
                    // positions 0, 1 and 2.
                    BarDataSet set = new BarDataSet(entriesTwo, "Income");
                    set.setColors(ColorTemplate.COLORFUL_COLORS);

                    BarData data = new BarData(set);
                    data.setBarWidth(0.9f); // set custom bar width
                    barChart.setData(data);
                    barChart.setFitBars(true); // make the x-axis fit exactly all bars
                    // The income chart animates over 3000 ms; the other three use 2000 ms.
                    barChart.animateY(3000);

                }else {
                    ChartTwo.setVisibility(View.GONE);
                    tableTwo.setVisibility(View.VISIBLE);

                }

                break;

            case R.id.simpleSwitch3:
                // Its order must match the x positions that getTotalProfitAmount gives
                // entriesThree.
                ArrayList<String> profitLabels = new ArrayList<>();
                {
                    profitLabels.add("Today");
                    profitLabels.add("This Month");
                    profitLabels.add("This Year");


                }


                if (isChecked) {
                    ChartThree.setVisibility(View.VISIBLE);
                    tableThree.setVisibility(View.GONE);
                    BarChart barChart = findViewById(R.id.bar_chart2);
                    barChart.getDescription().setText("");
                    XAxis xAxis = barChart.getXAxis();
                    xAxis.setGranularity(1f);
                    xAxis.setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            if(value>=0){
                                if(value<=profitLabels.size()-1){
                                    return profitLabels.get((int) value);
                                }
                                else{
                                    return "";
                                }
                            }
                            else{
                                return "";
                            }
                        };
                    });
                    // Built from entriesThree, the Day, Month and Year profit values.
                    BarDataSet set = new BarDataSet(entriesThree, "Profit");
                    set.setColors(ColorTemplate.COLORFUL_COLORS);

                    BarData data = new BarData(set);
                    data.setBarWidth(0.9f); // set custom bar width
                    barChart.setData(data);
                    barChart.setFitBars(true); // make the x-axis fit exactly all bars
                    barChart.animateY(2000);

                }else {
                    ChartThree.setVisibility(View.GONE);
                    tableThree.setVisibility(View.VISIBLE);

                }
                break;


            case R.id.simpleSwitch4:

                // Only two labels here, because getInventoryWorth adds exactly two entries per
                // response: Cost at x 0 and ExpectedProfit at x 1.
                ArrayList<String> inventoryLabels = new ArrayList<>();

                {
                    inventoryLabels.add("Worth");
                    inventoryLabels.add("Profit");



                }

                if (isChecked) {
                    ChartFour.setVisibility(View.VISIBLE);
                    tableFour.setVisibility(View.GONE);
                    BarChart barChart = findViewById(R.id.bar_chart3);
                    barChart.getDescription().setText("");
                    XAxis xAxis = barChart.getXAxis();
                    xAxis.setGranularity(1f);
                    xAxis.setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            // With two labels, size-1 is 1. So 0 gives "Worth", 1 gives "Profit",
                            // and 2 or more gives "".
                            if(value>=0){
                                if(value<=inventoryLabels.size()-1){
                                    return inventoryLabels.get((int) value);
                                }
                                else{
                                    return "";
                                }
                            }
                            else{
                                return "";
                            }
                        };
                    });
                    // Built from entriesFour, which holds Cost and ExpectedProfit, or two zeros
                    // for an empty response.
                    BarDataSet set = new BarDataSet(entriesFour, "Inventory");
                    set.setColors(ColorTemplate.COLORFUL_COLORS);

                    BarData data = new BarData(set);
                    data.setBarWidth(0.9f); // set custom bar width
                    barChart.setData(data);
                    barChart.setFitBars(true); // make the x-axis fit exactly all bars
                    barChart.animateY(2000);

                }else {
                    ChartFour.setVisibility(View.GONE);
                    tableFour.setVisibility(View.VISIBLE);

                }

                break;
            default:
                break;

        }


    }
    /**
     * Stops the queue's dispatch threads so no further queued requests are sent once the screen is
     * gone.
     */
    @Override
    protected void onDestroy() {
        queue.stop();
        super.onDestroy();
    }

    /**
     * The toolbar up arrow closes the screen with the back_in/back_out transition. Other items,
     * and the home item as well, still go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches sale counts for day, month and year. It reads a JSON object with "Day", "Month" and
     * "Year" objects, each holding "TotalSale" and "TotalSalesItem". With ids "3" and "7", the URL
     * is Constant.API_URL followed by GetTotalSalesQuantity?storeId=3&storeLocationId=7.
     */
    public void getTotalSalesQuantity(final String id_store, final String id_location) {
        String URL_report = Constant.API_URL +
                "GetTotalSalesQuantity?" +
                "storeId="+Integer.valueOf(id_store)+
                "&storeLocationId="+Integer.valueOf(id_location);
        // The spinner shows and the retry link hides until the response or error listener decides
        // which of the two to leave visible.
        progressBar.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        StringRequest reportRequest = new StringRequest(Request.Method.GET, URL_report, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                int TotalSale, TotalSalesItem, TotalSaleMonth, TotalSalesItemMonth, TotalSaleYear, TotalSalesItemYear;
                Log.d("Report", "getTotalSalesQuantity: "+response.toString());
                if (response != null) {
                    JSONObject jsonObjectA = null;
                    try {
                        jsonObjectA = new JSONObject(response);
                    } catch (JSONException e) {
                        // A body that is not JSON is shown as a failed request.
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        retry.setVisibility(View.VISIBLE);
                        return;
                    }

                    try {
                        JSONObject Day = jsonObjectA.getJSONObject("Day");
                        TotalSale = Day.getInt("TotalSale");
                        TotalSalesItem = Day.getInt("TotalSalesItem");
                        // With TotalSale 5 and TotalSalesItem 12, the text reads "5 Sales (12
                        // Items)".
                        today.setText(TotalSale+" Sales ("+TotalSalesItem+" Items)");
                        // The x positions 0, 1 and 2 are indexes into the quantityLabels list built
                        // in onCheckedChanged. Changing the order here or there mislabels the bars.
                        entries.add(new BarEntry(0f, TotalSale));

                        JSONObject Month = jsonObjectA.getJSONObject("Month");
                        TotalSaleMonth = Month.getInt("TotalSale");
                        TotalSalesItemMonth = Month.getInt("TotalSalesItem");
                        week.setText(TotalSaleMonth+" Sales ("+TotalSalesItemMonth+" Items)");
                        entries.add(new BarEntry(1f, TotalSaleMonth));

                        JSONObject Year = jsonObjectA.getJSONObject("Year");
                        TotalSaleYear = Year.getInt("TotalSale");
                        TotalSalesItemYear = Year.getInt("TotalSalesItem");
                        month.setText(TotalSaleYear+" Sales ("+TotalSalesItemYear+" Items)");
                        entries.add(new BarEntry(2f, TotalSaleYear));
                        // The table is shown only after all three periods have parsed. If the
                        // "Month" object is missing, the Day text and its entry are already set,
                        // but the table stays as it was.
                        tableOne.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        retry.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }


                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called after the single retry below has also failed or timed out. It swaps the
                // spinner for the retry link.
                Log.e("getTotal Error", "getTotalSalesQuantity error: " + error.getMessage());
                progressBar.setVisibility(View.GONE);
                retry.setVisibility(View.VISIBLE);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;
            }
        };
        // 30 s timeout with one retry and a backoff multiplier of 1.0, so the second attempt also
        // waits 30 s. A silent server therefore reaches the error listener after about 60 s.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        reportRequest.setRetryPolicy(policy);
        queue.add(reportRequest);
    }

    /**
     * Fetches income for day, month and year. It reads a JSON object whose "Day", "Month" and
     * "Year" values are whole numbers, and appends them at x 0, 1 and 2 of entriesTwo.
     */
    public void getTotalSalesAmount(final String id_store, final String id_location) {
        // This fetch shows its spinner before building the URL; the other fetches build the URL
        // first.
        progressBar2.setVisibility(View.VISIBLE);
        retry2.setVisibility(View.GONE);

        String URL_report = Constant.API_URL +
                "GetTotalSalesAmount?" +
                "storeId="+Integer.valueOf(id_store)+
                "&storeLocationId="+Integer.valueOf(id_location);

        StringRequest reportRequest = new StringRequest(Request.Method.GET, URL_report, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                long Day, Month, Year;
                Log.d("Report", "getTotalSalesAmount: "+response.toString());
                if (response != null) {


                    try {
                        JSONObject jsonObjectA = new JSONObject(response);
                        Day = jsonObjectA.getLong("Day");
                        // The amount is printed as a whole number with a fixed ".00" after it, so
                        // a Day value of 1500 shows as "₦1500.00". getLong keeps only the integer
                        // part of a decimal value.
                        totalmoneytoday.setText("₦"+Day+".00");
                        entriesTwo.add(new BarEntry(0f, Day));

                        Month = jsonObjectA.getLong("Month");
                        totalmoneyweek.setText("₦"+Month+".00");
                        entriesTwo.add(new BarEntry(1f, Month));

                        Year = jsonObjectA.getLong("Year");
                        totalmoneymonth.setText("₦"+Year+".00");
                        entriesTwo.add(new BarEntry(2f, Year));

                        // Reached only when all three keys parsed; any JSONException on the way
                        // falls to the catch below and shows retry2.
                        tableTwo.setVisibility(View.VISIBLE);
                        progressBar2.setVisibility(View.GONE);
                        retry2.setVisibility(View.GONE);


                    } catch (JSONException e) {
                        // A body that is not JSON, or lacks a period, is shown as a failed request.
                        e.printStackTrace();
                        progressBar2.setVisibility(View.GONE);
                        retry2.setVisibility(View.VISIBLE);
                    }



                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar2.setVisibility(View.GONE);
                retry2.setVisibility(View.VISIBLE);
                Log.e("getTotal", "getTotalSalesAmount error: "+error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;
            }
        };
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        reportRequest.setRetryPolicy(policy);
        queue.add(reportRequest);
    }

    /**
     * Fetches profit for day, month and year, in the same flat {"Day","Month","Year"} shape as
     * getTotalSalesAmount. It fills the totalprofit views and entriesThree.
     */
    public void getTotalProfitAmount(final String id_store, final String id_location) {
        String URL_report = Constant.API_URL +
                "GetTotalProfitAmount?" +
                "storeId="+Integer.valueOf(id_store)+
                "&storeLocationId="+Integer.valueOf(id_location);

        progressBar3.setVisibility(View.VISIBLE);
        retry3.setVisibility(View.GONE);

        StringRequest reportRequest = new StringRequest(Request.Method.GET, URL_report, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                long Day, Month, Year;
                Log.d("Report", "getTotalProfitAmount: "+response.toString());
                if (response != null) {


                    try {
                        JSONObject jsonObjectA = new JSONObject(response);
                        Day = jsonObjectA.getLong("Day");
                        // For example, a Day profit of 320 shows as "₦320.00" and becomes the bar
                        // at x 0.
                        totalprofittoday.setText("₦"+Day+".00");
                        entriesThree.add(new BarEntry(0f, Day));
                        Month = jsonObjectA.getLong("Month");
                        totalprofitweek.setText("₦"+Month+".00");
                        entriesThree.add(new BarEntry(1f, Month));
                        Year = jsonObjectA.getLong("Year");
                        totalprofitmonth.setText("₦"+Year+".00");
                        entriesThree.add(new BarEntry(2f, Year));

                        // The table appears and the spinner hides only after all three values are
                        // read.
                        tableThree.setVisibility(View.VISIBLE);
                        progressBar3.setVisibility(View.GONE);
                        retry3.setVisibility(View.GONE);


                    } catch (JSONException e) {
                        // A body that is not JSON, or lacks a period, is shown as a failed request.
                        e.printStackTrace();
                        progressBar3.setVisibility(View.GONE);
                        retry3.setVisibility(View.VISIBLE);
                    }



                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar3.setVisibility(View.GONE);
                retry3.setVisibility(View.VISIBLE);
                Log.e("getTotal", "getTotalProfitAmount error: "+error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;
            }
        };
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        reportRequest.setRetryPolicy(policy);
        queue.add(reportRequest);
    }

    /**
     * Fetches inventory cost and expected profit. It reads a JSON object with "Cost" and
     * "ExpectedProfit", or an empty object, and appends two entries to entriesFour.
     */
    public void getInventoryWorth(final String id_store, final String id_location) {
        String URL_report = Constant.API_URL +
                "GetInventoryWorth?" +
                "storeId="+Integer.valueOf(id_store)+
                "&storeLocationId="+Integer.valueOf(id_location);
        progressBar4.setVisibility(View.VISIBLE);
        retry4.setVisibility(View.GONE);
        StringRequest reportRequest = new StringRequest(Request.Method.GET, URL_report, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                long Cost, ExpectedProfit;
                JSONObject jsonObjectA =null;
                Log.d("Report", "getInventoryWorth: "+response.toString());
                if (response != null) {


                    try {
                        jsonObjectA = new JSONObject(response);
                    } catch (JSONException e) {
                        // A body that is not JSON is shown as a failed request.
                        e.printStackTrace();
                        progressBar4.setVisibility(View.GONE);
                        retry4.setVisibility(View.VISIBLE);
                        return;
                    }

                    // An empty object means the store has no inventory yet
                    if (jsonObjectA.length()<1){
                        // Zeros are charted too, so the inventory chart still gets two bars, at x
                        // 0 and x 1, matching its two labels.
                        Cost = 0;
                        totalinventoryworth.setText("₦"+Cost+".00");
                        entriesFour.add(new BarEntry(0f, Cost));

                        ExpectedProfit = 0;
                        totalinventoryprofit.setText("₦"+ExpectedProfit+".00");
                        entriesFour.add(new BarEntry(1f, ExpectedProfit));
                        tableFour.setVisibility(View.VISIBLE);
                        progressBar4.setVisibility(View.GONE);
                        retry4.setVisibility(View.GONE);
                    }
                    else {
                        try {


                            // Both keys are required. If "ExpectedProfit" is missing, Cost is
                            // already shown and charted when the catch shows retry4.
                            Cost = jsonObjectA.getLong("Cost");
                            totalinventoryworth.setText("₦"+Cost+".00");
                            entriesFour.add(new BarEntry(0f, Cost));

                            ExpectedProfit = jsonObjectA.getLong("ExpectedProfit");
                            totalinventoryprofit.setText("₦"+ExpectedProfit+".00");
                            entriesFour.add(new BarEntry(1f, ExpectedProfit));
                            tableFour.setVisibility(View.VISIBLE);
                            progressBar4.setVisibility(View.GONE);
                            retry4.setVisibility(View.GONE);


                        } catch (JSONException e) {
                            progressBar4.setVisibility(View.GONE);
                            retry4.setVisibility(View.VISIBLE);
                            e.printStackTrace();

                        }
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("getTotal", "getInventoryWorth error: "+error.getMessage());
                progressBar4.setVisibility(View.GONE);
                retry4.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;
            }
        };
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        reportRequest.setRetryPolicy(policy);
        queue.add(reportRequest);
    }

    /**
     * Fetches the number of available products. Unlike the other fetches, it has no spinner or
     * retry link, and on a network error it shows a fixed message instead.
     */
    public void getTotalInventory(final String id_store, final String id_location) {
        String URL_report = Constant.API_URL +
                "GetTotalInventory?" +
                "storeId="+Integer.valueOf(id_store)+
                "&storeLocationId="+Integer.valueOf(id_location);
        StringRequest reportRequest = new StringRequest(Request.Method.GET, URL_report, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                int productCount;

                Log.d("Report", "getTotalInventory: "+response.toString());

                try {


                    // The body must be a bare integer, such as "42", which becomes "42 Products
                    // Available". Any body that Integer.valueOf cannot parse lands in the catch,
                    // and the text view keeps whatever it showed before.
                    productCount = Integer.valueOf(response);

                    Totalitems.setText(productCount+" Products Available");



                } catch (Exception e) {


                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("getTotal", "getTotalInventory error: "+error.getMessage());
                // This message is the only failure feedback for the product count; nothing retries
                // it later.
                Totalitems.setText("Unable to load Product Count");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;
            }
        };
        // Same 30 s timeout with one retry as the other fetches, so a silent server is given up on
        // after about 60 s.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        reportRequest.setRetryPolicy(policy);
        queue.add(reportRequest);
    }

}
