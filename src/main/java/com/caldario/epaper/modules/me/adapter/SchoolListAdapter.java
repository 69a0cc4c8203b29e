/*
 * Lists schools with a checkbox each, and at most one school, selectedSchool, is checked.
 * toggleSchool selects a school from the list or clears it when the same school is tapped again,
 * then refreshes. setSelectedSchool only stores the value and leaves the refresh to the caller.
 * Matching uses SchoolDetail.equals throughout.
 */
package com.caldario.epaper.modules.me.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.bean.SchoolDetail;
import com.caldario.mobilelib.utils.ViewFinder;

import java.util.List;

public class SchoolListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so addSchools and clearSchools change the caller's list.
     */
    private List<SchoolDetail> schools;
    private SchoolDetail selectedSchool;

    public SchoolListAdapter(Context context, List<SchoolDetail> schols,
            SchoolDetail selectedSchool) {
        this.context = context;
        this.schools = schols;
        this.selectedSchool = selectedSchool;
    }

    @Override
    public int getCount() {
        return schools != null ? schools.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this has no null check, so it must only be called with a position below
        // getCount.
        return schools.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            view = View.inflate(context, AppResources.LayoutRes.adapter_choose_school, null);
        }

        CheckBox chooseSchoolBox = (CheckBox) ViewFinder.find(view,
                AppResources.IdRes.chooseSchoolBox);

        TextView chooseSchoolTV = (TextView) ViewFinder.find(view, AppResources.IdRes.chooseSchoolTV);
        SchoolDetail school = (SchoolDetail) getItem(position);
        // Rows are recycled, so each bind sets the checked state in every branch; a null selection
        // leaves all boxes unchecked.
        if (selectedSchool != null) {

            if (selectedSchool.equals(school)) {
                chooseSchoolBox.setChecked(true);
            } else {
                chooseSchoolBox.setChecked(false);
            }
        } else {
            chooseSchoolBox.setChecked(false);
        }
        chooseSchoolTV.setText(school.getSchoolName());

        return view;
    }

    public void addSchools(List<SchoolDetail> schools) {
        if (this.schools != null) {
            this.schools.addAll(schools);
            this.notifyDataSetChanged();
        }
    }

    public void clearSchools() {
        // An already empty list triggers no refresh.
        if (this.schools != null && !schools.isEmpty()) {
            schools.clear();
            this.notifyDataSetChanged();
        }
    }

    public void setSelectedSchool(SchoolDetail school) {
        // There is no refresh here, so visible checkboxes change only after the caller calls
        // notifyDataSetChanged.
        this.selectedSchool = school;
    }

    public void toggleSchool(SchoolDetail school) {
        if (school == null || schools == null) {
            return;
        }
        // A school not in the list, by equals, leaves the selection unchanged, but the view is
        // still refreshed. Tapping the selected school clears it: with A selected, toggling A
        // gives none, and then toggling B gives B.
        if (schools.indexOf(school) != -1) {
            if (selectedSchool != null && selectedSchool.equals(school)) {
                selectedSchool = null;
            } else {
                selectedSchool = school;
            }
        }
        this.notifyDataSetChanged();
    }

    public SchoolDetail getSelectedSchool() {
        return selectedSchool;
    }

}
