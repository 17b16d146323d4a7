/*
 * Declares an extra term-text attribute type, separate from the main token term.
 */
package org.evbenix.be.search;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public interface OriginalTermAttribute extends CharTermAttribute {
}
