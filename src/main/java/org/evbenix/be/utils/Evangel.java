/*
 * Loads a two-level list of readings from the evangels.xml asset, shows it as a nested options
 * submenu, and turns each reading's reference string into verses from the Realm database. init
 * must run before the group lookups; generateSubMenu calls it itself. Each menu item id packs a
 * group index and an entry index. handleOptionMenu forwards that id to VerseActivity as
 * "refEvangel", and getGroupFromId and getEvangelEntryFromId unpack it. Entry.getVerses parses its
 * ref with extractBibleRefFromString, then keeps the verses that fall inside each parsed range.
 */
package org.evbenix.be.utils;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.SubMenu;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.evbenix.be.VerseActivity;
import org.evbenix.be.model.BibleRef;
import org.evbenix.be.model.Book;
import org.evbenix.be.model.Chapter;
import org.evbenix.be.model.Verse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** <p>Class Evangel handle Evangel texts</p>
 * <p>Class is abstraction for evangels definition loaded from file <a href="file:evangels.xml">evangels.xml</a></p>
 */
public class Evangel {

    /**
     * Parsed groups in document order. It is null until init runs, and every static method here
     * shares it.
     */
    private static List<Group> groups;
    /**
     * Group 1 is an optional book name (digits, then letters), group 4 is a chapter before a
     * comma, group 5 is the first verse or a bare number, and group 7 is the verse after a dash.
     * Each find consumes one ;-separated piece, so "Mt 21, 1-11;" gives book Mt, chapter 21,
     * verses 1 to 11.
     */
    private static final String regex = ";?\\s*(\\d*[a-zA-Z]+)?\\s*(((\\d+),)?\\s+(\\d+)?(-(\\d+))?)+;?";
    private static final Pattern pattern = Pattern.compile(regex,
        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);

    /**
     * Built only by init from an element child of the root. It holds that element's title
     * attribute and its entries in document order.
     */
    public static final class Group { // XML -> <group>
        private String title;
        private List<Entry> evangels;

        Group(String title, List<Entry> evangels) {
            this.title = title;
            this.evangels = evangels;
        }

        public String getTitle() {
            return title;
        }


        public List<Entry> getEvangels() {
            return evangels;
        }
    }

    /**
     * One reading. ref is the string that extractBibleRefFromString parses, and subTitle is null
     * when the attribute is absent.
     */
    public static final class Entry { // XML -> <evangel>
        private String ref;
        private String title; // Long title
        private String subTitle;
        /**
         * Verses from the last successful getVerses call. The garbage collector may clear it, and
         * getVerses then rebuilds the list.
         */
        private SoftReference<List<Verse>> cachedVerses;

        Entry(String ref, String title, String subTitle) {
            this.ref = ref;
            this.title = title;
            this.subTitle = subTitle;
        }

        public List<Verse> getVerses() {
            List<Verse> verses = cachedVerses != null ? cachedVerses.get() : null;
            if (verses != null) return verses;
            verses = new ArrayList<>();
            // Each call that misses the cache opens the default Realm and closes it when this
            // block ends.
            try (Realm realm = Realm.getDefaultInstance()) {
                List<BibleRef> bibleRefs = extractBibleRefFromString(getRef());
                for (BibleRef bibleRef : bibleRefs) {
                    RealmList<Verse> chapterVerses;
                    try {
                        // A book or chapter that findFirst does not find leads to an exception
                        // here. The ref is printed and the exception rethrown, so getVerses fails
                        // and nothing is cached.
                        Book book = realm.where(Book.class)
                                .equalTo("ref", bibleRef.getBook()).findFirst();
                        Chapter chapter = book.getChapters().where()
                                .equalTo("number", bibleRef.getChapter()).findFirst();
                        chapterVerses = chapter.getVerses();
                    } catch (Exception e) {
                        System.err.println("BAD REF " + bibleRef);
                        throw e;
                    }
                    for (Verse chapterVerse : chapterVerses) {
                        // Bounds are inclusive. For chapter 14 read whole (verses 1 to 176) every
                        // verse passes; for 15-17 only verses 15, 16 and 17 pass.
                        if (chapterVerse.getNumber() < bibleRef.getVerseStart()
                                || chapterVerse.getNumber() > bibleRef.getVerseEnd()) {
                            continue;
                        }
                        verses.add(chapterVerse);
                    }
                }
            }
            cachedVerses = new SoftReference<List<Verse>>(verses);
            return verses;
        }

        /**
         * Sums WordUtils.countWords over the verses, so it loads from Realm when the cache is
         * empty.
         */
        public int getVerseWordCount() {
            int wordCount = 0;
            for (Verse verse : getVerses()) {
                wordCount += WordUtils.countWords(verse.getContent());
            }
            return wordCount;
        }

        public String getRef() {
            return ref;
        }

        public String getTitle() {
            return title;
        }

        public String getSubTitle() {
            return subTitle;
        }

    }

    /**
     * Runs once; later calls return at once because groups is non-null. groups is assigned before
     * parsing, so if parsing throws, the exception is printed, the groups added so far stay, and
     * there is no retry.
     */
    public static void init(Context androidContext) {
        if (groups != null) {
            return;
        }
        try {
            groups = new ArrayList<>();
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc;
            try (InputStream assets = androidContext.getAssets().open("evangels.xml")) {
                doc = dBuilder.parse(assets);
            }
            Node root = doc.getDocumentElement();
            // Element children of the root are groups and their element children are entries. Text
            // nodes such as whitespace are skipped, and element names are not checked.
            NodeList groupList = root.getChildNodes();
            for (int i = 0; i < groupList.getLength(); i++) {
                Node node = groupList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList evangels = node.getChildNodes();
                    List<Entry> entries = new ArrayList<>(evangels.getLength());
                    for (int j = 0; j < evangels.getLength(); j++) {
                        Node evangelNode = evangels.item(j);
                        if (evangelNode.getNodeType() == Node.ELEMENT_NODE) {
                            NamedNodeMap attributes = evangelNode.getAttributes();
                            Node subTitleNode = attributes.getNamedItem("subTitle");
                            // ref and title are read without a null check, so an entry missing
                            // either throws and ends parsing at that point.
                            Entry entry = new Entry(
                                attributes.getNamedItem("ref").getNodeValue(),
                                attributes.getNamedItem("title").getNodeValue(),
                                    subTitleNode != null ? subTitleNode.getNodeValue() : null);
                            entries.add(entry);
                        }
                    }
                    Group group = new Group(node.getAttributes().getNamedItem("title").getNodeValue(), entries);
                    groups.add(group);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the top byte of the absolute id is 1, which is the flag generateId sets.
     */
    private static boolean isEvangel(int itemId) {
        return (Math.abs(itemId) >>> 24 & 0xFF) == 1;
    }

    /**
     * The low 16 bits hold the entry index; an absolute id of 0x01020003 gives entry 3.
     */
    public static int getEvangelEntryFromId(int itemId) {
        return Math.abs(itemId) & 0xFFFF;
    }

    public static Group getGroupFromId(int itemId) {
        // The XOR turns the top byte 0x01 into 0xFE, and bits 16 to 23 then give the group index:
        // 0x01020003 becomes 0xFE020003, shifts to 0xFE02, and masks to 2.
        int groupId = ((Math.abs(itemId) ^ 0xFF000000) >>> 16 & 0xFF);
        return groups.get(groupId);
    }

    /**
     * Puts the group index in bits 16 to 23, the flag 1 in bit 24 and the entry index in the low
     * bits; group 2, entry 3 gives 0x01020003. Decoding recovers both only while the entry index
     * fits in 16 bits and the group index in 8.
     */
    private static int generateId(int groupId, int evangelId) {
        return (groupId << 16) | 0x1000000|  evangelId;
    }

    public static void generateSubMenu(MenuItem menuItem, Context androidContext) {
        init(androidContext);
        SubMenu submenu = menuItem.getSubMenu();
        submenu.clearHeader();
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            SubMenu subSubMenu = submenu.addSubMenu(group.title);
            subSubMenu.clearHeader();
            List<Entry> evangels = group.getEvangels();
            for (int j = 0; j < evangels.size(); j++) {
                Entry evangel = evangels.get(j);
                // Ids are negated so handleOptionMenu can tell them apart from non-negative ids.
                // The entry index also sets the order within the group.
                subSubMenu.add(0, - generateId(i, j), j, evangel.title);
            }
        }
    }

    /**
     * Check if menu is evangels and open {@link org.evbenix.be.VerseActivity} with selected evangel
     * @param menuItem Selected menu item
     * @param androidContext Android context
     * @return true if handled otherwise false
     */
    public static boolean handleOptionMenu(MenuItem menuItem, Context androidContext) {
        int itemId = menuItem.getItemId();
        // The negative id is passed on unchanged; the receiver can decode it with getGroupFromId
        // and getEvangelEntryFromId.
        if (itemId < 0 && isEvangel(itemId)) { // Evangel was selected
            Intent intent = new Intent(androidContext, VerseActivity.class);
            intent.putExtra("refEvangel", itemId);
            androidContext.startActivity(intent);
            return true;
        }
        return false;
    }


    /**
     * Splits a reference into ranges. Book and chapter carry over from earlier pieces, so in "Mt
     * 21, 1-11; 15-17" the second piece becomes Mt 21, verses 15 to 17.
     */
    public static List<BibleRef> extractBibleRefFromString(String ref) {
        Matcher matcher = pattern.matcher(ref);
        List<BibleRef> result = new ArrayList<>();
        String refBook = null;
        int refChapter = -1;
        int refVerseStart;
        int refVerseEnd;

        while (matcher.find()) {
            String book = matcher.group(1);
            if (book != null)
                refBook = book;
            String chapter = matcher.group(4);
            String verseStart = matcher.group(5);
            String verseEnd = matcher.group(7);

            // Without a comma, a lone number means a whole chapter: "; 14" gives chapter 14,
            // verses 1 to 176. A dash range keeps the previous chapter.
            if (chapter == null) {
                if (verseEnd == null) {
                    refChapter = parseInt(verseStart, -1);
                    refVerseStart = 1;
                    refVerseEnd = 176; // Whole chapter: the longest chapter has 176 verses
                } else {
                    refVerseStart = parseInt(verseStart, -1);
                    refVerseEnd = parseInt(verseEnd, refVerseStart);
                }
            } else {
                // A comma sets a new chapter. A missing end verse makes a single-verse range, so
                // "18, 1" gives verses 1 to 1.
                refChapter = parseInt(chapter, refChapter);
                refVerseStart = parseInt(verseStart, -1);
                refVerseEnd = parseInt(verseEnd, refVerseStart);
            }
            result.add(new BibleRef(refBook, refChapter, refVerseStart, refVerseEnd));
        }
        System.out.println(ref + " -> " + result);
        return result;
    }

    /**
     * Prints each sample reference with its parsed ranges. For example, "In 13, 31-38; 14; 15; 16;
     * 17; 18, 1" shows whole chapters 14 to 17 between two verse ranges.
     */
    public static void main(String[] args) {
        String[] refs = {
                "Mt 21, 1-11; 15-17",
                "In 10, 32-33; 37-38; 19, 27-43",
                "Mc 15, 43-47; 16, 1-8",
                "In 13, 31-38; 14; 15; 16; 17; 18, 1",

                "Mt 21, 1-11; 15-17",
                "Mt 10, 32-33; 37-38; 19, 27-30",
                "Mt 5, 1-33; 37-38; In 19, 27-30",
                "Mt 5, 1-33; 37-38; In 19, 27-30; 1; 12-13",
        };

        for (String ref : refs) {
            System.out.println(" " + ref + "\n" + extractBibleRefFromString(ref) + "\n");
        }
    }

    /**
     * Null or empty gives the default. The regex groups hold only digits, so parsing throws only
     * when a number exceeds the int range.
     */
    private static int parseInt(String integer, int defaultValue) {
        return integer == null || integer.isEmpty() ? defaultValue : Integer.parseInt(integer);
    }
}
