/*
 * Holds one help row: an icon resource with its text, or, when icon stays -1, a headline title
 * with a subtitle.
 */
package org.evbenix.be;

class HelpEntry {
    int icon = -1;
    String text;
    String subTitle;

    HelpEntry(int icon, String text) {
        this.icon = icon;
        this.text = text;
    }

    HelpEntry(String text, String subTitle) {
        this.text = text;
        this.subTitle = subTitle;
    }

    boolean isHeadline() {
        return icon == -1;
    }
}
