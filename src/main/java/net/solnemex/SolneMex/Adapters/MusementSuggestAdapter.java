/*
 * Shows an array of suggestions as a list of cards, each with an icon picked from its suggest type
 * and its title. Tapping a card opens the suggestion's URL in the browser and then logs the title,
 * type and URL as an analytics event. The adapter keeps the array it was given and reads it by
 * position, both when binding and when a card is tapped.
 */
package net.solnemex.SolneMex.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import net.solnemex.SolneMex.Mappings.MusementSuggestResponse;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.FirebaseAnalyticsManager;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;

public class MusementSuggestAdapter extends RecyclerView.Adapter<MusementSuggestAdapter.ViewHolder> {

    /**
     * Shown as given: its length is the item count, and a null entry is left unbound.
     */
    private MusementSuggestResponse[] suggestions;

    public MusementSuggestAdapter(MusementSuggestResponse[] suggestions) {
        this.suggestions = suggestions;
    }

    //region -- RecyclerView.Adapter
    @Override
    public int getItemCount() {
        return this.suggestions.length;
    }

    @Override
    public MusementSuggestAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.musement_suggest_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A null entry leaves the holder as it was, so it keeps the icon, title and click listener
        // it last had.
        if (this.suggestions[position] != null) {
            // Only "city" and "venue" get their own icons; "event" and any other type fall through
            // to the event icon. A null type would throw NullPointerException from the string
            // switch.
            switch (this.suggestions[position].getSuggestType()) {
                case "city":
                    holder.imgSuggestionType.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_musement_city));
                    break;
                case "venue":
                    holder.imgSuggestionType.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_musement_venue));
                    break;
                case "event":
                default:
                    holder.imgSuggestionType.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_musement_event));
                    break;
            }
            holder.txtSuggestionTitle.setText(this.suggestions[position].getTitle());
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The aid parameter is joined with a bare '?', so a URL ending in /venue/12
                    // becomes /venue/12?aid=solnemex. The browser opens before logging, so a
                    // logging failure cannot stop it.
                    Support.launchBrowserActivity(MusementSuggestAdapter.this.suggestions[position].getUrl() + "?aid=solnemex");
                    // Any exception from analytics is swallowed so the tap still completes.
                    try {
                        FirebaseAnalyticsManager.logMusementItemExplore(
                            MusementSuggestAdapter.this.suggestions[position].getTitle(),
                            MusementSuggestAdapter.this.suggestions[position].getSuggestType(),
                            MusementSuggestAdapter.this.suggestions[position].getUrl()
                        );
                    } catch (Exception ex) { }
                }

            });
        }
    }
    //endregion

    //region -- ViewHolder
    static class ViewHolder extends RecyclerView.ViewHolder {

        CardView mainLayout;
        ImageView imgSuggestionType;
        TextView txtSuggestionTitle;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            // Child views are looked up once, when the holder is made, and reused on every bind.
            mainLayout = itemView.findViewById(R.id.mainLayout);
            imgSuggestionType = itemView.findViewById(R.id.imgSuggestionType);
            txtSuggestionTitle = itemView.findViewById(R.id.txtSuggestionTitle);
        }
    }
    //endregion

}
