/*
 * Backs the login page brand drop-down, showing each BrandBean's icon and name. It holds the list
 * passed in, not a copy, so addBrands and clearBrands change the caller's list itself and then
 * refresh the drop-down.
 */
package com.caldario.epaper.modules.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.bean.BrandBean;
import com.caldario.mobilelib.utils.ViewFinder;

import java.util.List;

/**
 * 登录页品牌下拉列表：图标和品牌名
 */
public class BrandAdapter extends BaseAdapter {

    private List<BrandBean> brands;
    private Context context;

    public BrandAdapter(Context context, List<BrandBean> brands) {
        this.context = context;
        this.brands = brands;
    }

    @Override
    public int getCount() {
        // A null list shows no rows. getView still reads the list directly.
        return brands == null ? 0 : brands.size();
    }

    @Override
    public Object getItem(int position) {
        return brands == null ? null : brands.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused when given. The two views are looked up through ViewFinder on each bind,
        // not kept in a holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.adapter_brand_item, parent, false);
        }
        ImageView iconView = (ImageView) ViewFinder.find(convertView, AppResources.IdRes.brand_icon);
        TextView nameView = (TextView) ViewFinder.find(convertView, AppResources.IdRes.brand_name);
        BrandBean brand = brands.get(position);
        iconView.setImageResource(brand.getIconRes());
        nameView.setText(brand.getBrandName());
        return convertView;
    }

    /**
     * Does nothing when the adapter was built with a null list. Otherwise the list passed in must
     * allow adding and clearing.
     */
    public void addBrands(List<BrandBean> brands) {
        if (this.brands != null) {
            this.brands.addAll(brands);
            notifyDataSetChanged();
        }
    }

    public void clearBrands() {
        if (this.brands != null) {
            this.brands.clear();
            notifyDataSetChanged();
        }
    }
}
