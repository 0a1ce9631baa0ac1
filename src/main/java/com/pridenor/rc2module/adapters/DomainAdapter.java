/*
 * Shows a list of domains as radio rows and keeps at most one of them selected. A tap anywhere on
 * a row is forwarded to its radio as a pressed click, and the check listener acts only when the
 * button is pressed, so the setChecked calls made during binding do not feed back into the
 * selection. setSelected stores the choice, refreshes the old and new rows so binding redraws
 * their radio state, and notifies the listener.
 */
package com.pridenor.rc2module.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.models.login.Domain;

import java.util.List;

public class DomainAdapter extends RecyclerView.Adapter<DomainAdapter.DomainViewHolder> {

    private final DomainAdapterInterface listener;
    private final List<Domain> domains;
    private Domain selected;

    public DomainAdapter(DomainAdapterInterface listener, List<Domain> domains){
        this.listener = listener;
        this.domains = domains;
    }

    @Override
    public DomainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_domain, parent, false);
        final DomainViewHolder domainViewHolder = new DomainViewHolder(view);

        domainViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the radio pressed is what lets the isPressed check in the check listener
                // accept this click.
                domainViewHolder.radio.setPressed(true);
                domainViewHolder.radio.performClick();
            }
        });

        domainViewHolder.radio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Filters out check changes made by setChecked in onBindViewHolder, which are not
                // user input.
                if(compoundButton.isPressed()){
                    setSelected(domainViewHolder, isChecked);
                }
            }
        });

        return domainViewHolder;
    }

    private void setSelected(DomainViewHolder holder, boolean isChecked){
        // NO_POSITION means the holder is no longer tied to an item, so the event is ignored.
        int position = holder.getAdapterPosition();
        if(position != RecyclerView.NO_POSITION){
            // Passes !isChecked as the deselect flag: a check selects the row's domain, an uncheck
            // asks for deselection.
            setSelected(domains.get(position), !isChecked);
        }
    }

    /**
     * Rows are found with indexOf, so an index of -1 (no earlier selection, or an object not in
     * the list) skips that refresh. For example, choosing row 3 while row 1 is selected refreshes
     * rows 1 and 3. The listener is called every time, even when nothing changed.
     */
    public void setSelected(Domain selected, boolean deselect){
        int prev = -1;
        int next = -1;

        if(this.selected != null){
            prev = domains.indexOf(this.selected);
        }

        if(!deselect){
            this.selected = selected;
            next = domains.indexOf(this.selected);
        }

        if(prev > -1){
            notifyItemChanged(prev);
        }

        if(next > -1){
            notifyItemChanged(next);
        }

        if(listener != null){
            listener.domainSelected();
        }
    }

    @Override
    public void onBindViewHolder(DomainViewHolder holder, int position) {
        Domain domain = domains.get(position);
        holder.nameView.setText(domain.getDisplayName());
        // Uses Domain.equals, so a different instance equal to the selection still shows as
        // checked.
        holder.radio.setChecked(domain.equals(selected));
    }

    @Override
    public int getItemCount() {
        return domains.size();
    }

    public Domain getSelected() {
        return selected;
    }

    public class DomainViewHolder extends RecyclerView.ViewHolder{

        RadioButton radio;
        TextView nameView;

        public DomainViewHolder(View itemView) {
            super(itemView);

            radio = (RadioButton) itemView.findViewById(R.id.radio);
            nameView = (TextView) itemView.findViewById(R.id.text_domain_name);
        }
    }

    public interface DomainAdapterInterface{
        void domainSelected();
    }
}
