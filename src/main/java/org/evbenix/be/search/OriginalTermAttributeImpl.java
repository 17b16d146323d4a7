/*
 * Gives the attribute its implementation by reusing Lucene's char-term storage.
 */
package org.evbenix.be.search;

import org.apache.lucene.analysis.tokenattributes.CharTermAttributeImpl;

public class OriginalTermAttributeImpl extends CharTermAttributeImpl implements OriginalTermAttribute {
}
