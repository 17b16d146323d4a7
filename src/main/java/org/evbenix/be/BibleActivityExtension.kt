package org.evbenix.be

import android.content.Intent
import io.realm.Realm
import org.evbenix.be.model.Chapter
import org.evbenix.be.model.Verse

fun BibleActivity.randomVerse() {
    Realm.getDefaultInstance().use {
        it.where(Verse::class.java).let { query ->
            val total = query.count()
            // Realm closes when use ends. Example: 10 rows, random 0.55 gives 5.5, truncated to
            // id 5, so each id from 0 to 9 is equally likely. If no row has the drawn id,
            // findFirst is null and nothing opens.
            query.equalTo("id", (Math.random() * total).toInt())
                    .findFirst()?.let {
                val intent = Intent(this, VerseActivity::class.java)
                intent.putExtra("ref", it.toBibleRef().toString())
                startActivity(intent)
            }
        }
    }
}

fun BibleActivity.randomChapter() {
    Realm.getDefaultInstance().use {
        it.where(Chapter::class.java).let { query ->
            val total = query.count()
            query.equalTo("id", (Math.random() * total).toInt())
                    .findFirst()?.let {
                val intent = Intent(this, VerseActivity::class.java)
                // The reference is the book's ref directly followed by the chapter number, with no
                // separator.
                intent.putExtra("ref", it.book.ref + it.number)
                startActivity(intent)
            }
        }
    }
}
