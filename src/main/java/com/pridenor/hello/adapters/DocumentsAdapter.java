/*
 * Lists documents as icon-and-title rows, using a view holder in each row's tag so recycled rows
 * skip the view lookups. The two icons are loaded once, when the class initializes, from the
 * application context and are shared by every row of every instance.
 */
package com.pridenor.hello.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridenor.hello.HelloApplication;
import com.pridenor.hello.R;
import com.pridenor.rc2module.models.RC2Document;

import java.util.ArrayList;

public class DocumentsAdapter extends ArrayAdapter<RC2Document> {

    private static final Drawable DOC_ICON = HelloApplication.getAppContext().getResources().getDrawable(R.drawable.img_doc_icon);
    private static final Drawable PDF_ICON = HelloApplication.getAppContext().getResources().getDrawable(R.drawable.img_pdf_icon);

    public DocumentsAdapter(Context context, ArrayList<RC2Document> documents) {
        super(context, R.layout.image_list_cell, documents);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RC2Document document = getItem(position);

        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.image_list_cell, parent, false);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.cell_header);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // WORD documents get the document icon; every other file type falls through to the PDF
        // icon.
        switch (document.getFileType()) {
            case WORD:
                viewHolder.icon.setImageDrawable(DOC_ICON);
                break;
            default:
                viewHolder.icon.setImageDrawable(PDF_ICON);
                break;
        }
        // Only the icon and the title are set per row; the cell's other views keep whatever the
        // inflated layout holds.
        viewHolder.name.setText(document.getDocumentTitle());

        return convertView;
    }


    /**
     * Holds just the two views bound per row; the layout's other views are never looked up.
     */
    private class ViewHolder {

        private ImageView icon;
        private TextView name;

    }
}
