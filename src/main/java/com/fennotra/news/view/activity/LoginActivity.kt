/*
 * Signs a user in through one of three credential routes (email and password, a Facebook access
 * token, or an auth_token carried by a deep link) and then decides which screen comes next. Each
 * route calls login, which caches the returned user data. The code then runs a chain of requests:
 * isVpaOnly, then getMustTakeVpa, then moveUserForward, which opens needs analysis, FUE or the
 * guide. The loginCover view is shared state: it is shown only for deep-link sign-in, and every
 * failure path finishes the activity when it is visible. The differentDeeplink extra, set through
 * newInstance, overrides the intent data and is passed on with its auth_token query removed.
 */
package com.fennotra.news.view.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.crashlytics.android.Crashlytics
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.fennotra.news.AppController
import com.fennotra.news.BuildConfig
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.model.IsVpaOnly
import com.fennotra.news.model.MustTakeVpa
import com.fennotra.news.model.Registration
import com.fennotra.news.view.needsAnalysis.NeedsAnalysisOrientationActivity
import com.fennotra.news.view.needsAnalysis.NeedsAnalysisTabActivity
import com.fennotra.news.view.needsAnalysis.PersonalizingActivity
import org.jetbrains.anko.browse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hosts the sign-in form and drives the whole chain from credentials to the next screen; every
 * successful exit sets RESULT_OK and finishes.
 */
class LoginActivity : ActionBarFragmentActivity() {

    lateinit var mUserEmailText: AutoCompleteTextView
    lateinit var loginCover: View
    lateinit var mUserPasswordText: EditText

    lateinit var mSignInButton: Button
    private lateinit var mSocialSignInContainer: LinearLayout

    /**
     * Created in onCreate and fed every activity result in onActivityResult, so the Facebook SDK
     * can deliver its outcome to the callback registered below.
     */
    private var callbackManager: CallbackManager? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        callbackManager = CallbackManager.Factory.create()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The Facebook callback is registered only on Lollipop and above, which matches the
            // same version guard in openFacebookActiveSession and in the logout on failure.
            LoginManager.getInstance().registerCallback(callbackManager!!, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {

                    // All three outcomes are sent with the action "success", so only the label
                    // tells success, cancel and error apart.
                    sendCustomEvent("facebook_login", "success", "success")
                    loginSuccessOnFacebook(loginResult.accessToken)
                }

                override fun onCancel() {
                    sendCustomEvent("facebook_login", "success", "cancel")

                }

                override fun onError(e: FacebookException) {
                    sendCustomEvent("facebook_login", "success", "error")
                    Crashlytics.logException(e)
                }
            })
        }

        setContentView(R.layout.activity_login)
        title = getString(R.string.signin)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mSocialSignInContainer = findViewById(R.id.container_social_sign_in)
        mUserEmailText = findViewById(R.id.atxt_user_email)
        mUserPasswordText = findViewById(R.id.etxt_user_password)
        mSignInButton = findViewById(R.id.btn_sign_in)
        loginCover = findViewById(R.id.login_cover)

        // Only the hint changes; the field's text is still passed to login as the email argument.
        if (BuildConfig.useUsernameForLogin) {
            mUserEmailText.setHint(R.string.username)
        }

        // The social buttons start visible only when the provider constant equals "FB"; onStart
        // and the permission result can show them again later.
        mSocialSignInContainer.setVisibility(if (SOCIAL_LOGIN_PROVIDER == "FB") View.VISIBLE else View.GONE)

        // This is the same button as mSignInButton, looked up again; handleSignInButtonPress
        // ignores presses while it is disabled.
        findViewById<Button>(R.id.btn_sign_in).setOnClickListener { handleSignInButtonPress() }

        mUserEmailText.setAdapter(
            ArrayAdapter(
                this,
                android.R.layout.select_dialog_item,
                Utility.getAccounts(this)
            )
        )
        // Both fields use the same watcher, so the button's enabled state always reflects both
        // fields after any edit to either.
        mUserEmailText.addTextChangedListener(SignInTextWatcher())
        mUserPasswordText.addTextChangedListener(SignInTextWatcher())
        // The IME Go key submits the form; returning true consumes the action, and any other
        // action falls through to default handling.
        mUserPasswordText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                handleSignInButtonPress()
                true
            } else {
                false
            }
        }

        findViewById<View>(R.id.btn_facebook).setOnClickListener {
            sendCustomEvent("facebook_login_start", "", "")

            openFacebookActiveSession(this, listOf("email"))

        }
    }

    /**
     * The Facebook route fills only the fToken argument and leaves every other credential empty.
     */
    private fun loginSuccessOnFacebook(accessToken: AccessToken) {
        showLoadingDialog(getString(R.string.loggingIn))

        login("", "", "", accessToken.token, "")
    }

    public override fun onStart() {
        super.onStart()

        // Only intent.data is checked here, not the differentDeeplink extra, so a link opened
        // through the extra still goes through the permission check.
        val uri = intent.data
        if (uri?.getQueryParameter("auth_token") == null) {
            if (SOCIAL_LOGIN_PROVIDER == "FB") {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.GET_ACCOUNTS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {

                    // The result arrives in onRequestPermissionsResult under
                    // PERMISSIONS_REQUEST_ACCESS_ACCOUNTS, which decides whether the social
                    // buttons are shown.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.GET_ACCOUNTS),
                        PERMISSIONS_REQUEST_ACCESS_ACCOUNTS
                    )
                } else {
                    mSocialSignInContainer.setVisibility(View.VISIBLE)
                }
            }
        }
    }

    public override fun onResume() {
        super.onResume()

        Utility.checkGooglePlayServices(this)

        //for logging in from social link
        val diffDeeplinkExtra = intent.getStringExtra(differentDeeplink)
        val uri = if (diffDeeplinkExtra.isNullOrBlank()) {
            intent.data
        } else {
            Uri.parse(intent.getStringExtra(differentDeeplink))
        }
        val authToken = uri?.getQueryParameter("auth_token")
        if (authToken != null) {
            showLoadingDialog(getString(R.string.loggingIn))

            // The cover hides the form and marks this as a deep-link sign-in, so
            // onUserSignInResponse and onRequestFailed finish the activity if it fails.
            loginCover.setVisibility(View.VISIBLE)

            login("", "", "", "", authToken)
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (BuildConfig.allowSocialAuth) {
            // Forwarding lets the Facebook SDK complete a login started by
            // openFacebookActiveSession and call the callback registered in onCreate.
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_ACCESS_ACCOUNTS -> {
                // Any denied entry shows the toast and returns without changing visibility; an
                // empty grantResults array passes the loop and shows the container.
                for (grant in grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(
                            this,
                            "You can't login through the socials without account permissions",
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                }

                mSocialSignInContainer.setVisibility(View.VISIBLE)
            }

            else ->
                // Request codes other than ours are handled by the super class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        }
    }

    /**
     * Each caller fills one credential group: the form passes email, password and API_KEY;
     * Facebook passes fToken; a deep link passes authToken. The locale is the cached preference
     * or, if that is empty, the first two characters of the system language, for example "en" from
     * "en". The substring call needs at least two characters.
     */
    fun login(email: String, pass: String, authApikey: String, fToken: String, authToken: String) {
        var userLocale = AppController.get().cacheManager.localePref

        if (userLocale.isEmpty()) {
            userLocale = AppController.get().baseContext.resources.configuration.locale.language.substring(0..1)
        }

        executeRequest(
            Interactors.client.login(email, pass, authApikey, userLocale, authToken, fToken, "2"),
            {
                // User data, preferences, token and user id are stored before onUserSignInResponse
                // starts the follow-up requests.
                AppController.get().cacheManager.setUserData(email, pass, authApikey, authToken, fToken)
                AppController.get().preferences = it!!.prefs
                AppController.get().cacheManager.userToken = it.token
                AppController.get().cacheManager.setUserId(it.prefs.userId)

                onUserSignInResponse(true, it)

            },
            {
                // Only HTTP 401 maps to the invalid-credentials message; every other error code
                // shows the connection failure message.
                val errorId = if (it == 401) {
                    R.string.invalidCreds
                } else {
                    R.string.failedToConnect
                }
                onUserSignInResponse(false)
                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show()
            }
        )
    }

    /**
     * On failure, the method hides the loading dialog, clears any Facebook session through
     * LoginManager and finishes if the deep-link cover is showing; on success, it starts the
     * isVpaOnly step.
     */
    private fun onUserSignInResponse(succeeded: Boolean, loginResponse: Registration? = null) {
        if (succeeded) {
            onGetUserIsVpaOnly(loginResponse!!)
        } else {
            hideLoadingDialog()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val loginManager = LoginManager.getInstance()
                loginManager.logOut()
            }
            if (loginCover.getVisibility() == View.VISIBLE) {
                finish()
            }
        }
    }

    /**
     * Second step of the chain. The loading dialog is hidden as soon as this request succeeds,
     * before getMustTakeVpa runs. A true result shows the access-denied dialog and leaves the user
     * on this screen.
     */
    private fun onGetUserIsVpaOnly(loginResponse: Registration) {
        Interactors.client.isVpaOnly().enqueue(object : Callback<IsVpaOnly> {
            override fun onResponse(call: Call<IsVpaOnly>, isVpaOnly: Response<IsVpaOnly>) {
                if (isVpaOnly.isSuccessful) {
                    hideLoadingDialog()
                    if (isVpaOnly.body()!!.isVpaOnly) {
                        takeUserToIsVpaOnlyActivity()
                    } else {
                        onGetMustTakeVpa(loginResponse)
                    }
                } else {
                    onRequestFailed()
                }
            }

            override fun onFailure(call: Call<IsVpaOnly>, t: Throwable) {
                onRequestFailed()
            }
        })
    }

    /**
     * Shared failure handler for every request in the chain. Like a failed login, it closes the
     * activity only for deep-link sign-in.
     */
    fun onRequestFailed() {
        Toast.makeText(this, R.string.failedToConnect, Toast.LENGTH_SHORT).show()
        hideLoadingDialog()
        if (loginCover.getVisibility() == View.VISIBLE) {
            finish()
        }
    }

    /**
     * Third step: a true mustTakeVpa opens the forced VPA screen; otherwise the user moves on to
     * moveUserForward.
     */
    fun onGetMustTakeVpa(r: Registration) {
        Interactors.client.getMustTakeVpa().enqueue(object : Callback<MustTakeVpa> {
            override fun onResponse(call: Call<MustTakeVpa>, mustTakeVpa: Response<MustTakeVpa>) {
                if (mustTakeVpa.isSuccessful) {
                    if (mustTakeVpa.body()!!.mustTakeVpa) {
                        takeUserToForcedVpaActivity()
                    } else {
                        moveUserForward(r)
                    }
                } else {
                    onRequestFailed()
                }
            }

            override fun onFailure(call: Call<MustTakeVpa>, t: Throwable) {
                onRequestFailed()
            }
        })
    }

    /**
     * Checks in priority order. Enabled needs analysis with ids caches the first id and opens
     * needs analysis. Otherwise a present fue is cached and opens FUE. Otherwise FUE is marked
     * finished and the guide opens.
     */
    private fun moveUserForward(response: Registration) {
        if (response.needsAnalysis != null && response.needsAnalysis!!.isNAEnabled && response.needsAnalysis?.id != null) {
            AppController.get().cacheManager.needsAnalysisId = response.needsAnalysis!!.id!![0]
            takeUserToNeedsAnalysis()
        } else {
            if (response.fue != null) {
                AppController.get().cacheManager.setFue(response.fue!!)
                takeUserToFueActivity()
            } else {
                AppController.get().cacheManager.setFinishedFue()
                takeUserToGuideActivity()
            }
        }
    }

    private fun takeUserToNeedsAnalysis() {
        val diffDeeplinkExtra = intent.getStringExtra(differentDeeplink)
        if (!diffDeeplinkExtra.isNullOrBlank()) {
            AppController.get().deepLink = intent.getStringExtra(differentDeeplink)!!.substringBefore("?auth_token")
        }
        // The chosen module is the first incomplete one, else the last. Id 1 opens orientation,
        // and an id equal to the list size opens personalizing, which relies on ids running from 1
        // to the list size. With four modules and module 2 incomplete, the tab screen opens.
        executeRequest(Interactors.client.getNeedsAnalysisProgress(), { response ->
            val activityToStart =
                // With every module complete, the last one leads on to personalizing.
                when ((response!!.moduleProgresses!!.firstOrNull { module -> !module.isComplete } ?: response.moduleProgresses!!.last()).module.id) {
                    1 -> {
                        NeedsAnalysisOrientationActivity.newInstance(this)
                    }

                    response.moduleProgresses!!.size -> {
                        PersonalizingActivity.newInstance(this, response.moduleProgresses!!.last())
                    }
                    else -> {
                        NeedsAnalysisTabActivity.newInstance(this, response)
                    }
                }

            // CLEAR_TOP plus finish removes the login screen, so back does not return to it.
            activityToStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(activityToStart)
            setResult(Activity.RESULT_OK)
            finish()
        }, { onRequestFailed() })

    }

    private fun takeUserToFueActivity() {
        val diffDeeplinkExtra = intent.getStringExtra(differentDeeplink)
        if (!diffDeeplinkExtra.isNullOrBlank()) {
            AppController.get().deepLink = intent.getStringExtra(differentDeeplink)!!.substringBefore("?auth_token")
        }

        val intent = Intent(this, FueActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Preferences, user and features are requested before leaving. With a deep link, the stripped
     * URL opens through anko's browse instead of the guide.
     */
    private fun takeUserToGuideActivity() {
        VoxyApiHelper.requestPreferences()
        VoxyApiHelper.requestUser()
        VoxyApiHelper.requestFeatures()

        val diffDeeplinkExtra = intent.getStringExtra(differentDeeplink)
        if (!diffDeeplinkExtra.isNullOrBlank()) {
            browse(intent.getStringExtra(differentDeeplink)!!.substringBefore("?auth_token"), false)
        } else {
            val intent = Intent(this, GuideActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
        createGoogleAnalyticsEvent("User", "Reach Login", "Reach Login")
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Shows only a dialog; the activity is not finished, so the form stays behind it.
     */
    private fun takeUserToIsVpaOnlyActivity() {
        val dialog = AlertDialog.Builder(this)
            .create()
        dialog.setTitle("Access Denied")
        dialog.setMessage("Sorry, do not have access to this course.\r\n\r\nPlease contact your administrator for further assistance.")
        try {
            dialog.show()
        } catch (ignored: Exception) {
        }
    }

    private fun handleSignInButtonPress() {
        // The IME Go action reaches this method even while the button is disabled, so this check
        // blocks a login with an empty field.
        if (mSignInButton.isEnabled) {
            showLoadingDialog(getString(R.string.loggingIn))

            login(
                mUserEmailText.text.toString(),
                mUserPasswordText.text.toString(),
                API_KEY,
                "",
                ""
            )
        }
    }

    /**
     * Only afterTextChanged acts; it enables the button only when both the email and password
     * fields are non-empty.
     */
    private inner class SignInTextWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            mSignInButton.isEnabled =
                    mUserEmailText.text.toString().isNotEmpty() &&
            mUserPasswordText.text.toString().isNotEmpty()
        }
    }

    companion object {

        /**
         * Key for the intent extra that carries both the auth_token for sign-in and the link to
         * open after it.
         */
        const val differentDeeplink = "differentDeeplink"

        // Social sign-in is offered only when this is "FB".
        private const val SOCIAL_LOGIN_PROVIDER = ""
        /**
         * Request code matched in onRequestPermissionsResult; other codes go to the superclass.
         */
        private const val PERMISSIONS_REQUEST_ACCESS_ACCOUNTS = 321
        /**
         * Sent as the authApikey argument only on the email-and-password route.
         */
        private const val API_KEY = "YOUR_API_KEY"

        /**
         * A null deeplink stores a null extra, which the readers treat as blank and so fall back
         * to intent.data.
         */
        fun newInstance(context: Context, deeplink: String? = null): Intent {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra(differentDeeplink, deeplink)
            return intent
        }

        /**
         * Below Lollipop this does nothing, so the Facebook button has no effect there.
         */
        fun openFacebookActiveSession(activity: Activity, permissions: List<String>) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
            }
        }
    }

}
