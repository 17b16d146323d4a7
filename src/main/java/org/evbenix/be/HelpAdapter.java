/*
 * Shows a fixed help screen in a RecyclerView. The constructor fills a list of entries, each
 * either a section headline with a subtitle or an icon row with a description, and ends with an
 * entry reporting the app and database versions. getItemViewType picks one of two layouts per
 * entry, onCreateViewHolder inflates that layout, and onBindViewHolder fills only the views that
 * belong to it. The list is filled in the constructor, and the other methods read it by position.
 */
package org.evbenix.be;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.HelpItemHolder> {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; any value
     * other than TYPE_ICON gets the headline layout.
     */
    private static final int TYPE_HEADLINE = 1;
    private static final int TYPE_ICON = 2;

    /**
     * Entries in display order. The capacity of 20 is only a sizing hint, because the constructor
     * adds 25 entries.
     */
    private List<HelpEntry> items = new ArrayList<>(20);

    /**
     * The context is used only to read the database version files through RealmUtil. Entries built
     * from two strings become headlines, and entries built from a drawable become icon rows.
     */
    HelpAdapter(Context context) {
        items.add(new HelpEntry("Note", "O notă se poate adăuga la apăsarea lungă pe verset, folosind opțiunea de adăugare din meniul contextual care apare."));
        items.add(new HelpEntry(R.drawable.ic_note, "Listă cu toate notele, unde se pot modifica, șterge sau, prin selectarea referinței, se ajunge la versetul care conține nota."));
        items.add(new HelpEntry(R.drawable.ic_sort, "Ordonează notele în mai multe moduri: după data creării, data modificării sau după originea versetului."));
        items.add(new HelpEntry(R.drawable.ic_plus, "Adaugă o nouă notă la versetul selectat."));
        items.add(new HelpEntry(R.drawable.ic_trash, "Șterge nota."));
        items.add(new HelpEntry(R.drawable.ic_edit, "Editează nota versetului selectat."));
        items.add(new HelpEntry(R.drawable.ic_save, "Salvează nota."));
        items.add(new HelpEntry("Semne de carte", "Ștergerea unui semn de carte din listă se face prin glisarea spre stânga a unui element din listă."));
        items.add(new HelpEntry(R.drawable.ic_bookmarks, "Lista cu semnele de carte."));
        items.add(new HelpEntry(R.drawable.ic_bookmark_add, "Șterge semnul de carte."));
        items.add(new HelpEntry(R.drawable.ic_bookmark_remove, "Adaugă un nou semn de carte."));
        items.add(new HelpEntry(R.drawable.ic_bookmark, "Semn de carte."));
        // A headline with an empty subtitle, so the headline layout shows only the title text.
        items.add(new HelpEntry("Căutare", ""));
        items.add(new HelpEntry(R.drawable.ic_search_black_24dp, "Caută în Biblie"));
        items.add(new HelpEntry(R.drawable.ic_sort, "Ordonează rezultatele după relevanță sau după ordinea versetelor."));
        items.add(new HelpEntry(R.drawable.ic_filter_outline, "Afișează un grafic cu distribuția versetelor în Biblie, acesta poate fi folosit pentru reducerea rezultatelor la un testament, carte sau capitol, acționând ca un filtru."));
        items.add(new HelpEntry(R.drawable.ic_history_item, "O căutare anterioară. Ștergerea unui element din listă se face prin glisare spre stânga."));
        items.add(new HelpEntry("Altele", ""));
        items.add(new HelpEntry(R.drawable.ic_ref_search, "Caută un capitol sau verset folosind referința acestuia."));
        items.add(new HelpEntry(R.drawable.ic_speak, "Pornește sau oprește citirea cu voce a textului. Se folosește opțiunea de voce oferită de telefon."));
        items.add(new HelpEntry(R.drawable.ic_hourglass, "Timpul aproximativ petru citirea textului în minute:secunde."));
        items.add(new HelpEntry(R.drawable.ic_style, "Opțiuni prin care se poate modifica aspectul textului (culoare, dimensiune)."));
        items.add(new HelpEntry(R.drawable.ic_dictionary, "Afișează o simplă explicație a cuvântului selectat (dicționar)."));
        items.add(new HelpEntry(R.drawable.ic_copy, "Copiază textul selectat."));

        // Fixed build timestamp in epoch milliseconds, formatted below for display.
        Date date = new Date(1556625788525L);
        RealmUtil realmUtil = new RealmUtil(context);
        // readBibleVersion(true) reads the version bundled in assets, and readBibleVersion(false)
        // reads the one stored in app files. Either one shows as -1 (NOT_FOUND) when its file is
        // missing or unreadable.
        int bibleVersion = realmUtil.readBibleVersion(true);
        String version = "Version: 1.0.1 (2)\n" +
                "DB Version: " + bibleVersion + " in use: " + realmUtil.readBibleVersion(false) + "\n";
        // Uses FULL style for the date and SHORT for the time, in the Romanian locale whatever the
        // device locale is.
        String help = version + "Build Date: " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.forLanguageTag("ro")).format(date) + "\n";
        // The info entry is a headline, so its multi-line version text goes into the subtitle view
        // of the headline layout.
        items.add((new HelpEntry("Bible Explorer", help)));
    }


    @Override
    public int getItemViewType(int position) {
        // An entry counts as a headline when its icon is still -1, which happens when it was built
        // with the two-string constructor.
        return items.get(position).isHeadline() ? TYPE_HEADLINE : TYPE_ICON;
    }

    @NonNull
    @Override
    public HelpItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts feed the same holder type. Views that are absent from the inflated layout
        // come back null from findViewById.
        int layout = viewType == TYPE_ICON ? R.layout.help_item : R.layout.help_item_headline;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new HelpItemHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull HelpItemHolder holder, int position) {
        HelpEntry entry = items.get(position);
        holder.text.setText(entry.text);
        // Headline rows set only the subtitle and icon rows set only the icon, so each row touches
        // just the views its layout was chosen for.
        if (entry.isHeadline()) {
            holder.subtitle.setText(entry.subTitle);
        } else {
            holder.icon.setImageResource(entry.icon);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up all three view ids; which of them are non-null depends on the layout that was
     * inflated.
     */
    class HelpItemHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView icon;
        TextView subtitle;

        HelpItemHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            icon = itemView.findViewById(R.id.icon);
            subtitle = itemView.findViewById(R.id.subtitle);
        }

    }
}
