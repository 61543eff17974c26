/*
 * Renders each ResultProfile as a row_result_profile view: the photo loaded with Ion, the
 * username, a description line and the bio.
 */
package com.lanvelor.muslimdatingsite;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class ResultProfileAdapter extends ArrayAdapter<ResultProfile> {

    public ResultProfileAdapter(Context context, List<ResultProfile> resultProfileList) {
        super(context, R.layout.row_result_profile, resultProfileList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_result_profile, parent, false);
        ResultProfile r = getItem(position);

        // Ion loads the photo URL into the row's image, which may be a recycled one, with the
        // launcher icon as a placeholder in the meantime.
        Ion.with((ImageView) view.findViewById(R.id.imageView))
                .placeholder(R.drawable.ic_launcher)
                .load(r.Photo);
        ((TextView) view.findViewById(R.id.textViewUsername)).setText(r.Username);
        // Joins age and place with ", ", skipping either one when it is empty. A birth date
        // exactly thirty years back with Place "Paris" gives "30, Paris"; with no birth date the
        // line is just "Paris".
        List<String> descList = new ArrayList<>();
        if (!TextUtils.isEmpty(r.BirthDate))
            descList.add(Helper.BirthDateToAge(r.BirthDate));
        if (!TextUtils.isEmpty(r.Place))
            descList.add(r.Place);
        ((TextView) view.findViewById(R.id.textViewDescription)).setText(TextUtils.join(", ", descList));
        ((TextView) view.findViewById(R.id.textViewBio)).setText(r.Bio);
        return view;
    }
}
