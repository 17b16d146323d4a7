package org.evbenix.be.utils;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.SubMenu;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.evbenix.be.VerseActivity;
import org.evbenix.be.model.Chapter;

public class Psalter {

    /**
     * Psalter katisma
     */
    private static int[][] KATISMA = {
        { 1,  8 },
        { 9, 16 },
        { 17, 23 },
        { 24, 31},
        { 32, 36 },
        { 37, 45 },
        { 46, 54 },
        { 55, 63 },
        { 64, 69 },
        { 70, 76 },
        { 77, 84 },
        { 85, 90 },
        { 91, 100 },
        { 101, 104 },
        { 105, 108 },
        { 109, 117 },
        { 118, 118 },
        { 119, 133 },
        { 134, 142 },
        { 143, 150 },
    };

    /**
     * Menu ids run from -1000 to -1019, and abs(id) / 1000 == 1 recognises them. Evangel ids have
     * absolute values far above 1999.
     */
    private static final int ID_PREFIX = 1000;

    /**
     * Generate options sub-menu for Psalter katisma
     * @param psalterItem Menu item where subMenu will be added
     */
    public static void generateSubMenu(MenuItem psalterItem) {
        SubMenu menu = psalterItem.getSubMenu();
        menu.clearHeader();
        for (int i = 0; i < KATISMA.length; i++) {
            menu.add(0, -(i + ID_PREFIX), 0, "Catisma a " + (i + 1) + "-a");
        }
    }

    public static boolean handleOptionMenu(MenuItem item, Context context) {
        int itemId = item.getItemId();
        if ((Math.abs(itemId) / ID_PREFIX) == 1) {
            // Example: id -1016 gives pos 16, which opens "Ps 118".
            int pos = Math.abs(itemId) % ID_PREFIX;
            String ref = "Ps " + KATISMA[pos][0]; // First psalm of the katisma
            Intent intent = new Intent(context, VerseActivity.class);
            intent.putExtra("ref", ref);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Return the katisma number of a Psalter chapter
     * @param chapter Book Chapter for which katisma needs to be resolved
     * @param subTitleBuilder Optional builder to which the katisma title is appended
     * @return Katisma number starting from 1, or 0 if the chapter has no katisma
     */
    public static int generateSubtitle(@Nonnull Chapter chapter, @Nullable StringBuilder subTitleBuilder) {
        int katisma = 0;
        if (chapter.getBook().getRef().equals("Ps")) {
            int psalmNumber = chapter.getNumber();
            for (int i = 0; i < KATISMA.length; i++) {
                int[] interval = KATISMA[i];
                if (interval[0] <= psalmNumber && interval[1] >= psalmNumber) {
                    katisma = i + 1;
                    break;
                }
            }
            if (katisma > 0 && subTitleBuilder != null) {
                subTitleBuilder.append("Catisma ");
                if (katisma > 1) {
                    subTitleBuilder.append("a ").append(katisma).append("-a");
                } else {
                    subTitleBuilder.append("1");
                }
                subTitleBuilder.append(" ");
            }
        }
        return katisma;
    }
}
