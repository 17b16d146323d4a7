/*
 * Reads the hosting activity's sentences aloud with Android text-to-speech and reports start,
 * progress and end through a proxy listener that also refreshes the options menu. The engine is
 * created lazily: the first speak request launches the voice-data check, onActivityResult builds a
 * TextToSpeech with this class as init listener, and onInit either starts speaking or clears the
 * engine and shows a Snackbar. Each chunk is queued with its character count as utterance id, and
 * finished ids are summed to measure progress. onDestroy shuts the engine down and drops the
 * proxy.
 */
package org.evbenix.be

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.support.design.widget.Snackbar
import android.view.MenuItem
import java.util.Locale
import org.evbenix.be.utils.WordUtils

class BibleTalk(activity: Activity, progressListener: TalkProgressListener?): TextToSpeech.OnInitListener {

    companion object {
        /**
         * Request code for the voice-data check; onActivityResult acts only on results carrying
         * it.
         */
        internal var TTS_CHECK_CODE = 1982
        val RO = Locale("ro")
        /**
         * Character cap per speak call; speak uses the smaller of this and the engine's own input
         * limit.
         */
        var SENTENCE_MAX_LEN = 250
    }

    interface TextSource {
        fun getSentences(): List<CharSequence>

    }

    interface TalkProgressListener {
        fun onTalkProgress(progress: Float)
        fun onTalkStart()
        fun onTalkEnd()
    }

    var activity: Activity = activity
    var textToSpeech: TextToSpeech? = null
    /**
     * Set and cleared only by the proxy; updateMenuItem reads it to tint the icon.
     */
    private var speaking = false
    /**
     * True while a Snackbar is on screen, so further messages are dropped until it is dismissed.
     */
    private var messageLock = false

    /**
     * Invalidating the options menu on start and end lets updateMenuItem show the current speaking
     * state.
     */
    var listenerProxy: TalkProgressListener? = object: TalkProgressListener {
        override fun onTalkStart() {
            speaking = true
            progressListener?.onTalkStart()
            this@BibleTalk.activity.invalidateOptionsMenu()
        }

        override fun onTalkProgress(progress: Float) {
            progressListener?.onTalkProgress(progress)
        }

        override fun onTalkEnd() {
            speaking = false
            progressListener?.onTalkEnd()
            this@BibleTalk.activity.invalidateOptionsMenu()
        }
    }

    /**
     * The activity itself must implement TextSource, otherwise speaking throws a RuntimeException.
     */
    private fun getCurrentText(): List<CharSequence> {
        val source = activity
        if (source is TextSource) {
            return source.getSentences()

        } else {
            throw RuntimeException("Must implement " + TextSource::class.java)
        }
    }

    fun updateMenuItem(item: MenuItem) {
        if (speaking) {
            // mutate gives this item its own drawable state before tinting; the tint applies only
            // on Lollipop and later.
            val drawable = item.icon.mutate()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable.setTint(Color.RED)
            }

            item.icon = drawable
        }
    }

    fun onDestroy() {
        textToSpeech?.shutdown()
        listenerProxy = null
    }

    /**
     * Toggles speech once an engine exists; the first tap only starts the data check, and speech
     * begins later from onInit.
     */
    fun speakMenuItemSelected() {
        if (textToSpeech == null) {
            val intent = Intent()
            intent.action = TextToSpeech.Engine.ACTION_CHECK_TTS_DATA
            activity.startActivityForResult(intent, TTS_CHECK_CODE)

        } else {
            if (textToSpeech!!.isSpeaking) {
                shh()
            } else {
                speak()
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == TTS_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                textToSpeech = TextToSpeech(activity, this)
                textToSpeech?.language = RO //TODO: preferința utilizatorului sau limba selectată pentru biblie. În cazul ăsta e hardcodat romana

            } else {
                val intent = Intent()
                intent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Reports the end only if the engine was actually speaking.
     */
    fun stop() {
        textToSpeech?.let {
            if (it.isSpeaking) {
                it.stop()
                listenerProxy?.onTalkEnd()
            }
        }
    }

    /**
     * Engine callbacks arrive off the UI thread, so each hops to it before touching state or
     * views.
     */
    private fun initProgressListener() {
        textToSpeech!!.setOnUtteranceProgressListener(object: UtteranceProgressListener() {
            override fun onDone(utteranceId: String) {
                activity.runOnUiThread {
                    println("#################### VerseActivity.onDone " + utteranceId)
                    updateSpeechPercent(utteranceId)
                }
            }

            override fun onError(utteranceId: String) {
                println(">>>>> SPEAK ERROR! " + utteranceId)
                activity.runOnUiThread {
                    textToSpeech!!.stop()
                    showMessage(activity.getString(R.string.tts_failed_to_speak))
                    listenerProxy!!.onTalkEnd()
                }
            }

            override fun onStart(utteranceId: String) {

            }

        })
    }

    /**
     * Any failure sets a message and nulls the engine so the next tap restarts the check; codes at
     * or above LANG_AVAILABLE also cover country and variant matches.
     */
    override fun onInit(status: Int) {
        activity.runOnUiThread {
            var message: String? = null
            if (status == TextToSpeech.SUCCESS) {
                val result = textToSpeech!!.isLanguageAvailable(RO)
                if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    message = activity.getString(R.string.tts_language_not_supported)

                } else if (result == TextToSpeech.LANG_MISSING_DATA) {
                    message = activity.getString(R.string.tts_missing_data)

                } else if (result >= TextToSpeech.LANG_AVAILABLE) {
                    textToSpeech!!.language =  RO
                    initProgressListener()
                    speak()

                } else {
                    message = activity.getString(R.string.tts_unknonw_error)
                }

            } else {
                message = activity.getString(R.string.tts_init_failed)
            }

            if (message != null) {
                textToSpeech = null
                showMessage(message)
            }
        }
    }

    private fun showMessage(message: String?) {
        if (!messageLock) {
            messageLock = true
            Snackbar.make(activity.findViewById(android.R.id.content), message!!, Snackbar.LENGTH_LONG)
                    .addCallback(object : Snackbar.Callback() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            messageLock = false
                        }
                    }).show()
        }
    }

    /**
     * Total characters queued after cleanup, and the sum of lengths of finished utterances.
     */
    private var lengthOfTextToSpeak = 0
    private var lengthOfSpokenText = 0f

    private fun speak() {
        lengthOfTextToSpeak = 0
        lengthOfSpokenText = 0f
        var append = false

        // Example: an engine limit of 4000 gives min(250, 4000) = 250 characters per call.
        val maxTextLength = Math.min(SENTENCE_MAX_LEN, TextToSpeech.getMaxSpeechInputLength())


        getCurrentText().forEach {
            val sentence = WordUtils.prepareTextForSpeech(WordUtils.removeHTMLTags(it))

            lengthOfTextToSpeak += sentence.length
            // The first sentence flushes whatever the engine still has queued; later ones, and the
            // later chunks of a long first sentence, append.
            val queueMode = if (append) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH

            // The utterance id is the text's length as a string; updateSpeechPercent parses it
            // back.
            if (sentence.length > maxTextLength) {
                // Only the first chunk uses the sentence's queue mode; later chunks always append.
                WordUtils.splitTextBySentence(sentence, maxTextLength).forEachIndexed { index, chunk ->
                    textToSpeech!!.speak(chunk, if (index > 0) TextToSpeech.QUEUE_ADD else queueMode, null, "" + chunk.length)
                }
            } else {
                textToSpeech!!.speak(sentence, queueMode, null, "" + sentence.length)
            }

            append = true
        }
        // Fired once after every sentence has been queued.
        listenerProxy!!.onTalkStart()
    }

    private fun shh() {
        textToSpeech?.let {
            if (it.isSpeaking) {
                it.stop()
                listenerProxy!!.onTalkEnd()
            }
        }
    }

    /**
     * Example: 1000 characters queued and a finished 250-character chunk gives 250 / 1000 = 0.25.
     * Once the engine has stopped speaking, the talk is ended instead.
     */
    private fun updateSpeechPercent(utteranceId: String) {
        if (textToSpeech!!.isSpeaking) {
            lengthOfSpokenText += utteranceId.toFloat()
            listenerProxy!!.onTalkProgress(lengthOfSpokenText / lengthOfTextToSpeak)

        } else {
            listenerProxy!!.onTalkEnd()
        }
    }

}
