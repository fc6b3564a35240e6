/*
 * Feeds country names into a list and makes each row tall enough that all rows fill the screen
 * below the status bar and a 48dp header. The constructor works out one shared row height from the
 * display metrics, and getView applies it to each recycled row. The context must be an Activity,
 * because the constructor casts it to reach the window manager.
 */
package com.zenvotra.vpn.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvotra.vpn.R;
import com.zenvotra.vpn.function.Utils;

import java.util.List;

public class AdapterCountry extends BaseAdapter {

    private List<String> items;
    /**
     * The count is taken once, at construction; it is 0 for a null list.
     */
    private int size;
    private Context context;
    private int height;

    public AdapterCountry(Context context, List<String> items) {

        this.context = context;
        this.items = items;
        // A null list gives a count of zero, so getView and getItem are never called for it.
        size = items == null ? 0 : items.size();

        int heightStatusBar=Utils.getStatusBarHeight(context, context.getResources());

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Split the screen height below the status bar and header evenly between the items
        int heightTotally=metrics.heightPixels-
                heightStatusBar-
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,48, context.getResources().getDisplayMetrics());
        // Integer division, then 1.5dp is taken off each row. For example 1920 − 72 − 144 = 1704
        // px; divided by 8 items that is 213, and 213 − 4 = 209 px at density 3. An empty list
        // gives 0, which avoids dividing by zero.
        heightTotally=size == 0 ? 0 : heightTotally/size-
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1.5f, context.getResources().getDisplayMetrics());

        height=heightTotally;

    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable if the list is reordered.
        return position;
    }

    /**
     * Holds the looked-up child views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder{
        public TextView tvTitle;
        public LinearLayout llLayput;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder v;

        if (convertView == null) {
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.item_country, parent, false);
            v = new ViewHolder();
            v.tvTitle=(TextView)convertView.findViewById(R.id.ITEM_TITLE);
            v.llLayput=(LinearLayout) convertView.findViewById(R.id.ITEM_LAYOUT);
            convertView.setTag(v);
        } else
            v = (ViewHolder) convertView.getTag();
        String item = items.get( position );
        v.tvTitle.setText(item);



        // Every row gets the height computed in the constructor, and a recycled row has it set
        // again too.
        v.llLayput.getLayoutParams().height=height;

        return convertView;
    }


}
