/*
 * Holds one reusable Lucene Document for a verse, with a tokenized unstored text field, three
 * stored numeric fields with numeric doc values, and a stored reference string. All fields are
 * added once in the constructor and the setters overwrite their values in place, so each verse is
 * written by calling the setters and then indexing getDocument() before filling the next one.
 */
package org.evbenix.be.search;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.FieldInfo;

public class BibleDocumentBuilder
{
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_VERSE_ID = "vid";
    public static final String FIELD_CHAPTER_NUMBER = "cno";
    public static final String FIELD_VERSE_NUMBER = "vno";
    public static final String FIELD_REF = "ref";

    private Document document;
    private Field refField;
    private Field vidField;
    private Field cnoField;
    private Field vnoField;
    private Field textField;

    private final FieldType numericType;

    public BibleDocumentBuilder()
    {
        document = new Document();

        // Text is indexed and tokenized by the analyzer but neither stored nor given term vectors,
        // so a search hit returns no text from this field.
        FieldType textFieldType = new FieldType();
        textFieldType.setStoreTermVectors(false);
        textFieldType.setStoreTermVectorOffsets(false);
        textFieldType.setStoreTermVectorPositions(false);
        textFieldType.setTokenized(true);
        textFieldType.setIndexed(true);
        textFieldType.setStored(false);
        textField = new Field(FIELD_TEXT, "", textFieldType);
        document.add(textField);

        numericType = new FieldType();
        numericType.setTokenized(false);
        numericType.setIndexed(false);
        numericType.setStored(true);
        numericType.setDocValueType(FieldInfo.DocValuesType.NUMERIC);

        // The Field(name, type) constructor leaves no value, and Lucene's setLongValue accepts
        // only a field that already holds a Long, so each numeric field starts at 0L.
        vidField = new Field(FIELD_VERSE_ID, numericType) {{
            fieldsData = 0L;
        }};
        document.add(vidField);
        cnoField = new Field(FIELD_CHAPTER_NUMBER, numericType) {{
            fieldsData = 0L;
        }};
        document.add(cnoField);
        vnoField = new Field(FIELD_VERSE_NUMBER, numericType) {{
            fieldsData = 0L;
        }};
        document.add(vnoField);

        FieldType refFieldType = new FieldType();
        refFieldType.setTokenized(false);
        refFieldType.setIndexed(false);
        refFieldType.setStored(true);
        refField = new Field(FIELD_REF, "", refFieldType);
        document.add(refField);
    }

    /**
     * Returns the same instance every time; its contents change with the next setter call.
     */
    public Document getDocument()
    {
        return this.document;
    }

    public void setRef(String ref)
    {
        this.refField.setStringValue(ref);
    }

    public void setChapterNumber(int chapterNumber)
    {
        this.cnoField.setLongValue(chapterNumber);
    }

    public void setVerseNumber(int verseNumber)
    {
        this.vnoField.setLongValue(verseNumber);
    }

    public void setVerseId(int verseId)
    {
        this.vidField.setLongValue(verseId);
    }

    public void setText(String text)
    {
        this.textField.setStringValue(text);
    }
}
