/*
 * Shows a two-step pre-prompt screen and reports the user's choice by broadcast. The step comes
 * from an int intent extra (after a configuration change, from the saved state), 0 for the first
 * page and 1 for the second, and bindState swaps texts, listeners and the Next/Back buttons to
 * match. Next and Back start the activity again with a copy of the current intent and a new step,
 * which an instance receiving it through onNewIntent rebinds. Every exit (agree, confirm, decline
 * or back) broadcasts the done action with result 1 or 0 and then finishes.
 * onRetainNonConfigurationInstance and the check in onCreate together tell a configuration change
 * from a restore after process death.
 */
package com.belrorix.camerakit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belrorix.camerakit.internal.Logging

class LegalPrePromptVariantGActivity : Activity() {

    private var promptState: Int = DEFAULT_STATE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logging.logger.log(TAG, "onCreate")
        // A configuration change brings a non-null bundle together with the placeholder from
        // onRetainNonConfigurationInstance. After process death the bundle survives but the
        // placeholder does not, so the screen closes, as the log text explains.
        if (savedInstanceState != null && lastNonConfigurationInstance == null) {
            Logging.logger.log(
                TAG,
                "Detected restore after process death, " +
                        "finishing due to initiator not " +
                        "available to listen for the broadcast results"
            )
            finish()
        } else {
            // The step shown before a configuration change is kept; otherwise it comes from the
            // intent, and a missing extra falls back to the first page (0).
            promptState = savedInstanceState?.getInt(EXTRA_KEY_PRE_PROMPT_STATE)
                ?: intent.getIntExtra(EXTRA_KEY_PRE_PROMPT_STATE, DEFAULT_STATE)
            setContentView(R.layout.legal_pre_prompt_variant_g)
            bindState(promptState)
        }
    }

    override fun onDestroy() {
        Logging.logger.log(TAG, "onDestroy")
        super.onDestroy()
    }

    /**
     * Back counts as a decline: it broadcasts result 0, exactly as onDeclineClick does.
     */
    override fun onBackPressed() {
        val intentDone = Intent(RESULT_PREPROMPT_COPPA_DONE_ACTION)
        intentDone.putExtra(
            EXTRA_KEY_PRE_PROMPT_VG_RESULT,
            RESULT_PREPROMPT_COPPA_IS_NOT_REQUIRED
        )
        sendBroadcast(intentDone)
        finish()
        super.onBackPressed()
    }

    override fun onRetainNonConfigurationInstance(): Any? {
        Logging.logger.log(TAG, "onRetainNonConfigurationInstance")
        // Any non-null object works; onCreate only checks that one was retained.
        return Any()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_KEY_PRE_PROMPT_STATE, promptState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logging.logger.log(TAG, "onNewIntent")
        val newState = intent.getIntExtra(EXTRA_KEY_PRE_PROMPT_STATE, DEFAULT_STATE)
        // Skips rebinding when the delivered step equals the one shown, for example when the same
        // step is delivered twice.
        if (newState != promptState) {
            promptState = newState
            bindState(promptState)
        }
    }

    /**
     * Steps other than 0 or 1 match no branch and leave the text and Next/Back as they were; only
     * the decline listener below is set in every case.
     */
    private fun bindState(promptState: Int) {
        // Show different state layout and buttons associated with the state.
        when (promptState) {
            DEFAULT_STATE -> {
                // Search and bind the views
                findViewById<TextView>(R.id.pre_prompt_text).apply {
                    text = getString(R.string.pre_prompt_first_text)
                }
                findViewById<Button>(R.id.pre_prompt_confirm_button).apply {
                    text = getString(R.string.pre_prompt_first_button)
                    setOnClickListener { onAgreeClick(this@LegalPrePromptVariantGActivity, it) }
                }
                findViewById<Button>(R.id.pre_prompt_back_button).apply {
                    // Back is hidden on the first page and Next on the second, so exactly one of
                    // the two is shown.
                    visibility = View.GONE
                }
                findViewById<Button>(R.id.pre_prompt_next_button).apply {
                    visibility = View.VISIBLE
                    setOnClickListener { onNextClick(this@LegalPrePromptVariantGActivity, it) }
                }
            }
            FIRST_STATE -> {
                // Search and bind the views
                findViewById<TextView>(R.id.pre_prompt_text).apply {
                    text = getString(R.string.pre_prompt_second_text)
                }
                findViewById<Button>(R.id.pre_prompt_confirm_button).apply {
                    text = getString(R.string.pre_prompt_second_button)
                    setOnClickListener { onConfirmClick(this@LegalPrePromptVariantGActivity, it) }
                }
                findViewById<Button>(R.id.pre_prompt_next_button).apply {
                    visibility = View.GONE
                }
                findViewById<Button>(R.id.pre_prompt_back_button).apply {
                    visibility = View.VISIBLE
                    setOnClickListener { onBackClick(this@LegalPrePromptVariantGActivity, it) }
                }
            }
        }
        // Decline is bound after the when, so it works for every step.
        findViewById<View>(R.id.decline_button).apply {
            setOnClickListener { onDeclineClick(this@LegalPrePromptVariantGActivity, it) }
        }
    }

    companion object {

        private const val TAG = "LegalPrePromptVariantGActivity"
        private const val RESULT_PREPROMPT_COPPA_DONE_ACTION = "com.belrorix.camerakit.legal.coppa.pre.prompt.DONE"
        private const val EXTRA_KEY_PRE_PROMPT_VG_RESULT = "pre_prompt_variant_g_result"
        private const val EXTRA_KEY_PRE_PROMPT_STATE = "prePromptState"
        /**
         * Agree and confirm send 1; decline and back send 0.
         */
        private const val RESULT_PREPROMPT_COPPA_IS_REQUIRED = 1
        private const val RESULT_PREPROMPT_COPPA_IS_NOT_REQUIRED = 0

        private const val DEFAULT_STATE = 0
        private const val FIRST_STATE = 1

        private fun onAgreeClick(activity: LegalPrePromptVariantGActivity, v: View) {
            val intentDone = Intent(RESULT_PREPROMPT_COPPA_DONE_ACTION)
            intentDone.putExtra(
                EXTRA_KEY_PRE_PROMPT_VG_RESULT,
                RESULT_PREPROMPT_COPPA_IS_REQUIRED
            )
            activity.sendBroadcast(intentDone)
            activity.finish()
        }

        private fun onDeclineClick(activity: LegalPrePromptVariantGActivity, v: View) {
            val intentDone = Intent(RESULT_PREPROMPT_COPPA_DONE_ACTION)
            intentDone.putExtra(
                EXTRA_KEY_PRE_PROMPT_VG_RESULT,
                RESULT_PREPROMPT_COPPA_IS_NOT_REQUIRED
            )
            activity.sendBroadcast(intentDone)
            activity.finish()
        }

        /**
         * activity.intent is still the launching intent because onNewIntent never calls setIntent,
         * so other extras come from it while the step extra is overwritten with 1.
         */
        private fun onNextClick(activity: LegalPrePromptVariantGActivity, v: View) {
            val intentState = Intent(activity.intent)
            intentState.putExtra(
                EXTRA_KEY_PRE_PROMPT_STATE, FIRST_STATE
            ).apply {
                activity.startActivity(this)
            }
        }

        private fun onConfirmClick(activity: LegalPrePromptVariantGActivity, v: View) {
            val intentDone = Intent(RESULT_PREPROMPT_COPPA_DONE_ACTION)
            intentDone.putExtra(
                EXTRA_KEY_PRE_PROMPT_VG_RESULT,
                RESULT_PREPROMPT_COPPA_IS_REQUIRED
            )
            activity.sendBroadcast(intentDone)
            activity.finish()
        }

        /**
         * Mirrors onNextClick but sets the step back to 0, so the first page is bound again.
         */
        private fun onBackClick(activity: LegalPrePromptVariantGActivity, v: View) {
            val intentState = Intent(activity.intent)
            intentState.putExtra(
                EXTRA_KEY_PRE_PROMPT_STATE, DEFAULT_STATE
            ).apply {
                activity.startActivity(this)
            }

        }
    }
}
