package com.nordavex.DialogFragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordavex.R;
import com.nordavex.model.Category;

import java.util.ArrayList;

/**
 * Lists the categories to pick from, the selected one marked. Entries that are not enabled (the
 * FRONT and BACK headers) are shown as headers and cannot be picked. A pick goes to the caller
 * with its position in the list, and the dialog closes.
 */
public class CategoryDialogFragment extends DialogFragment {

    private SelectCategory selectCategory;
    private ArrayList<Category> categoryList;

    public CategoryDialogFragment(SelectCategory selectCategory, ArrayList<Category> categoryList) {
        this.selectCategory = selectCategory;
        this.categoryList = categoryList;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_category, container, false);
        LinearLayout llCategory = (LinearLayout) view.findViewById(R.id.llCategory);
        for (int i = 0; i < categoryList.size(); i++) {
            Category category = categoryList.get(i);
            TextView row = (TextView) inflater.inflate(R.layout.item_category, llCategory, false);
            row.setText(category.name);
            row.setEnabled(category.isEnable);
            row.setSelected(category.isSelected);
            if (category.isEnable) {
                final int position = i;
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectCategory.setOnclickitem(position);
                        dismiss();
                    }
                });
            } else {
                row.setTypeface(null, Typeface.BOLD);
            }
            llCategory.addView(row);
        }
        return view;
    }

    public interface SelectCategory {
        void setOnclickitem(int position);
    }
}
