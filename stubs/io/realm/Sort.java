// A small stand-in for Realm Java, written for this project (Realm's native library runs only on
// Android devices).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
