/*
 * Screen that takes an email address, or a username when the build flag says so, and asks the
 * server to send a passwordless sign-in link. An empty field only shows a toast; otherwise the
 * request is enqueued and its outcome picks the message. A successful response shows the sent
 * message and closes the screen, and a non-successful one shows the not-found message. Both the up
 * arrow and back go to PreLoginActivity and close this screen.
 */
package com.fennotra.news.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Toast

import com.fennotra.news.BuildConfig
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PasswordlessSignInActivity : ActionBarFragmentActivity() {

    /**
     * Null until onCreate sets it, so the `!!` in the click handler depends on onCreate having run
     * first.
     */
    var mUserEmailText: AutoCompleteTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passwordless_sign_in)
        title = getString(R.string.btn_passwordless_sign_in)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        mUserEmailText = findViewById<AutoCompleteTextView>(R.id.atxt_user_email)
        // Only the hint changes; the typed text is still sent as-is to passwordlessSignIn.
        if (BuildConfig.useUsernameForLogin) {
            mUserEmailText!!.setHint(R.string.username)
        }
        findViewById<View>(R.id.btn_passwordless_sign_in).setOnClickListener { l -> handlePasswordlessSignInButtonPress()}
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                goToPreLoginActivity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        goToPreLoginActivity()
    }

    private fun handlePasswordlessSignInButtonPress() {
        val email = mUserEmailText!!.text.toString()
        // Only a zero-length value is rejected, so text such as " " is still sent.
        if (email.length == 0) {
            Toast.makeText(this@PasswordlessSignInActivity, R.string.fui_missing_email_address, Toast.LENGTH_LONG).show()
        } else {
            val call = Interactors.client.passwordlessSignIn(email)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // isSuccessful means a 2xx status; any other status, for example 404 or 500,
                    // falls to the not-found message.
                    if (response.isSuccessful) {
                        Toast.makeText(this@PasswordlessSignInActivity, getString(R.string.passwordlessSignInSent), Toast.LENGTH_LONG).show()
                        // Closes without opening PreLoginActivity, unlike the back and up paths.
                        finish()
                    } else {
                        Toast.makeText(this@PasswordlessSignInActivity, getString(R.string.emailNotFound), Toast.LENGTH_LONG).show()
                    }
                }

                // Reached when no HTTP response arrives at all, for example on a network error.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Toast.makeText(this@PasswordlessSignInActivity, R.string.failedToConnect, Toast.LENGTH_LONG).show()
                }
            })
        }

    }

    /**
     * Starting PreLoginActivity before finishing means back from there does not return here.
     */
    private fun goToPreLoginActivity() {
        val intent = Intent(this, PreLoginActivity::class.java)
        startActivity(intent)
        finish()
    }
}
