/*
 * Feeds the order recall ListView from parallel string arrays handed over by OrderRecall, one row
 * per element of the order ID array. Each row is inflated once from order_recall_row, its text
 * views are cached in a ViewHolder stored as the view's tag, and a recycled view only gets new
 * text for its position. The type, user name, table and date arrays must be at least as long as
 * the order ID array, since getView indexes them all by the same position.
 */
package biz.syriro.restaurant.kds;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

// Adapter for the order recall list
public class OrderRecallAdapter extends BaseAdapter {

    /* Claim Parent */
    private Context mContext;

    /* Layout */
    private LayoutInflater mInflater;

    /* Variable */
    private String[] mOrderID;
    /**
     * Holds whichever array is passed in this argument position; OrderRecall passes table names.
     */
    private String[] mTableNo;
    private String[] mPersonQTY;
    /**
     * OrderRecall passes its DMY values in this position.
     */
    private String[] mOrderDate;
    private String[] mOrderType;
    private String[] mUserName;
    private String[] mDepartmentID;
    private String[] mDepartment;

    /* Structure */
    private ArrayList<HashMap<String, String>> arrOrderView;

    /* Temporary */
    private String ImageLocation;
    private String strMixLine;
    private String[] mOrderTime;
    private String[] otProductName;

    /* Context */
    private SharedPreferences spfServerInfo;
    private String DefaultServerType;
    private String DefaultServerName;
    private String DefaultDatabaseName;
    private String DefaultGroupName;
    private String DefaultCache;
    private String DefaultDeviceID;
    private String DefaultAppRoot;
    private String DefaultBaseVer;
    private String DefaultBaseUrl;

    /* Layout */
    private ListView lsvCheckServ;

    // Constructor
    public OrderRecallAdapter(Context context, String[] kdOrderID,
                              String[] kdTableNo, String[] kdPersonQTY, String[] kdOrderDate, String[] kdOrderType,
                              String[] kdUserName, String[] DepartmentID, String[] Department) {

        mContext = context;

        mOrderID = kdOrderID;
        mTableNo = kdTableNo;
        mPersonQTY = kdPersonQTY;
        mOrderDate = kdOrderDate;
        mOrderType = kdOrderType;
        mUserName = kdUserName;
        mDepartmentID = DepartmentID;
        mDepartment = Department;

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The row count comes from the order ID array alone, so an empty array gives an empty
        // list.
        return mOrderID.length;
    }

    @Override
    public Object getItem(int i) {
        // Rows expose no item object; the activity reads its own arrays by position instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row ID.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        final ViewHolder viewHolder;

        // General ListView optimization code.
        if (view == null) {
            // attachToRoot is false because the ListView adds the row itself, while the parent is
            // still used for the layout parameters.
            view = mInflater.inflate(R.layout.order_recall_row, viewGroup, false);
            viewHolder = new ViewHolder();

            viewHolder.txtTableName = view.findViewById(R.id.orrrTxtTableName);
            viewHolder.txtDepartment = view.findViewById(R.id.orrrTxtDepartment);
            viewHolder.txtOrderID = view.findViewById(R.id.orrrTxtOrderID);
            viewHolder.txtOrderDateTime = view.findViewById(R.id.orrrTxtDateTime);
            viewHolder.txtOrderType = view.findViewById(R.id.orrrTxtOrderType);

            // The tag lets the recycled branch get the holder back without looking up the text
            // views again.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.txtOrderID.setText(mOrderID[i]);
        // Type and user name share one field, separated by a space, for example "Dine Admin".
        viewHolder.txtOrderType.setText(mOrderType[i] + " " + mUserName[i]);
        viewHolder.txtTableName.setText(mTableNo[i]);
        viewHolder.txtDepartment.setText(mDepartment[i]);
        viewHolder.txtOrderDateTime.setText(mOrderDate[i]);

        return view;
    }

    /**
     * Static so that a cached holder keeps no reference to the adapter.
     */
    public static class ViewHolder {
        public TextView txtOrderID;
        public TextView txtOrderType;
        public TextView txtTableName;
        public TextView txtDepartment;
        public TextView txtOrderDateTime;
    }
}
