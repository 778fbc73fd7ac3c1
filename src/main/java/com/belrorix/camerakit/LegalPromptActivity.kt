/*
 * Shows one legal prompt built from intent extras (a required id and message, an optional title)
 * and reports the answer by a broadcast tagged with the prompt id. Accept sends result 1; decline
 * and the back button send result 0. Every broadcast is limited to this app's package. As in the
 * pre-prompt screen, a retained placeholder lets onCreate tell a configuration change from a
 * restore after process death and finish in the latter case. onNewIntent replaces the shown prompt
 * when a different one arrives.
 */
package com.belrorix.camerakit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.belrorix.camerakit.internal.Logging
import com.belrorix.camerakit.internal.PromptInput

class LegalPromptActivity : Activity() {

    private lateinit var promptInput: PromptInput

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logging.logger.log(TAG, "onCreate")
        if (savedInstanceState != null && lastNonConfigurationInstance == null) {
            Logging.logger.log(
                TAG,
                "Detected restore after process death, " +
                        "finishing due to initiator not " +
                        "available to listen for the broadcast results"
            )
            finish()
        } else {
            // checkNotNull throws IllegalStateException with the quoted message when id or message
            // is absent. A missing title becomes empty, and showPrompt then shows the default
            // title.
            this.promptInput = PromptInput(
                id = checkNotNull(intent.getStringExtra(EXTRA_KEY_PROMPT_ID)) {
                    "Missing [$EXTRA_KEY_PROMPT_ID] extra in the intent"
                },
                message = checkNotNull(intent.getStringExtra(EXTRA_KEY_PROMPT_MESSAGE)) {
                    "Missing [$EXTRA_KEY_PROMPT_MESSAGE] extra in the intent"
                },
                title = intent.getStringExtra(EXTRA_KEY_PROMPT_TITLE) ?: "",
            )
            setContentView(R.layout.legal_prompt)
            showPrompt(promptInput)
        }
    }

    override fun onDestroy() {
        Logging.logger.log(TAG, "onDestroy")
        super.onDestroy()
    }

    override fun onBackPressed() {
        val promptId = promptInput.id
        val intentDone = Intent(RESULT_PROMPT_DONE_ACTION).apply {
            // setPackage keeps the broadcast to receivers inside this app.
            setPackage(packageName)
            putExtra(EXTRA_KEY_PROMPT_ID, promptId)
            putExtra(EXTRA_KEY_PROMPT_RESULT, RESULT_PROMPT_DISMISSED)
        }
        sendBroadcast(intentDone)
        finish()
        super.onBackPressed()
    }

    override fun onRetainNonConfigurationInstance(): Any? {
        Logging.logger.log(TAG, "onRetainNonConfigurationInstance")
        // onCreate only checks whether a non-null object was retained.
        return Any()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logging.logger.log(TAG, "onNewIntent")

        val newPromptInput = PromptInput(
            id = checkNotNull(intent.getStringExtra(EXTRA_KEY_PROMPT_ID)) {
                "Missing [$EXTRA_KEY_PROMPT_ID] extra in the intent"
            },
            message = checkNotNull(intent.getStringExtra(EXTRA_KEY_PROMPT_MESSAGE)) {
                "Missing [$EXTRA_KEY_PROMPT_MESSAGE] extra in the intent"
            },
            title = intent.getStringExtra(EXTRA_KEY_PROMPT_TITLE) ?: "",
        )
        // Redraws only when the parsed prompt differs from the one shown, so a repeated delivery
        // of the same prompt leaves the screen as is.
        if (newPromptInput != promptInput) {
            Logging.logger.log(
                TAG, "Received a prompt input:\n" +
                        "\t$newPromptInput\n" +
                        "different from the current prompt input:\n" +
                        "\t[$promptInput]"
            )
            // Replacing the field matters for onBackPressed, which reads the id from it.
            promptInput = newPromptInput
            showPrompt(promptInput)
        }
    }

    private fun showPrompt(promptInput: PromptInput) {
        val template = promptInput.message

        findViewById<TextView>(R.id.prompt_message).apply {
            // The message is HTML, shown in compact mode; LinkMovementMethod lets its links
            // respond to taps.
            text = HtmlCompat.fromHtml(template, HtmlCompat.FROM_HTML_MODE_COMPACT)
            movementMethod = LinkMovementMethod.getInstance()
        }
        // The listeners capture this promptInput, so each redraw rebinds them and results carry
        // the id of the prompt on screen.
        findViewById<View>(R.id.accept_button)
            .setOnClickListener { onAcceptClick(this@LegalPromptActivity, promptInput, it) }
        findViewById<View>(R.id.decline_button)
            .setOnClickListener { onDeclineClick(this@LegalPromptActivity, promptInput, it) }

        // A non-empty title replaces the default title view; an empty one shows the default and
        // hides the custom title.
        if (promptInput.title.isNotEmpty()) {
            findViewById<View>(R.id.default_title).visibility = View.GONE
            findViewById<TextView>(R.id.prompt_title).apply {
                visibility = View.VISIBLE
                text = promptInput.title
            }
        } else {
            findViewById<View>(R.id.default_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.prompt_title).visibility = View.GONE
        }
    }

    companion object {

        private const val TAG = "LegalPromptActivity"
        private const val RESULT_PROMPT_DONE_ACTION = "com.belrorix.camerakit.legal.prompt.DONE"
        private const val EXTRA_KEY_PROMPT_ID = "prompt_id"
        private const val EXTRA_KEY_PROMPT_MESSAGE = "prompt_message"
        private const val EXTRA_KEY_PROMPT_TITLE = "prompt_title"
        private const val EXTRA_KEY_PROMPT_RESULT = "prompt_result"
        /**
         * Accept sends 1 and both decline and back send 0, so the receiver cannot tell a decline
         * from a back press by the result alone.
         */
        private const val RESULT_PROMPT_ACCEPTED = 1
        private const val RESULT_PROMPT_DISMISSED = 0

        private fun onAcceptClick(activity: LegalPromptActivity, promptInput: PromptInput, v: View) {
            val promptId = promptInput.id
            val intentDone = Intent(RESULT_PROMPT_DONE_ACTION).apply {
                setPackage(activity.packageName)
                putExtra(EXTRA_KEY_PROMPT_ID, promptId)
                putExtra(
                    EXTRA_KEY_PROMPT_RESULT,
                    RESULT_PROMPT_ACCEPTED
                )
            }
            activity.sendBroadcast(intentDone)
            activity.finish()
        }

        /**
         * Same broadcast as onAcceptClick but with RESULT_PROMPT_DISMISSED, after which the
         * activity finishes.
         */
        private fun onDeclineClick(activity: LegalPromptActivity, promptInput: PromptInput, v: View) {
            val promptId = promptInput.id
            val intentDone = Intent(RESULT_PROMPT_DONE_ACTION).apply {
                setPackage(activity.packageName)
                putExtra(EXTRA_KEY_PROMPT_ID, promptId)
                putExtra(
                    EXTRA_KEY_PROMPT_RESULT,
                    RESULT_PROMPT_DISMISSED
                )
            }
            activity.sendBroadcast(intentDone)
            activity.finish()
        }
    }
}
