/*
 * Signs a user in either with a typed username and password posted as JSON to the login service,
 * or through a single sign-on page shown in a web view inside a dialog. On the sign-on path,
 * onPageFinished catches the redirect carrying an authorization code, requestAccessToken swaps it
 * for a token, loadBasicInfo fetches the user's name and NIP18, and loginWithOtherAuth uses NIP18
 * as the username to get a session. Both paths save the session through Velderen.Prefs and close
 * the activity on success, and they report errors as Snackbars on constraintLayout. The web view
 * callbacks use mDialogLogin, so they need showSsoLoginDialog to have run first.
 */
package id.go.briretec.klc

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast

import cn.pedant.SweetAlert.SweetAlertDialog

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.velderen.ganteng.Velderen
import com.velderen.ganteng.Velderen.Model.BriretecData.BasicInfo
import com.velderen.ganteng.Velderen.Model.UserSignin

import im.delight.android.webview.AdvancedWebView

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers as the web view listener so that page events from the sign-on dialog come back here.
 */
class LoginActivity : AppCompatActivity(), AdvancedWebView.Listener {

	/**
	 * Root layout, which anchors every Snackbar in this screen and hides the keyboard when tapped.
	 */
	private lateinit var constraintLayout: ConstraintLayout
	private lateinit var mEditTextUsername: EditText
	private lateinit var mEditTextPassword: EditText
	private lateinit var mButtonLogin: AppCompatButton
	private lateinit var mButtonLoginWithBriretecID: AppCompatButton
	/**
	 * Rebuilt on each showSsoLoginDialog call and dismissed by the web view callbacks below.
	 */
	private lateinit var mDialogLogin: MaterialDialog

	/**
	 * Uses the access token to fetch the user's basic info, saves name and NIP18 with an empty
	 * third value, then continues the login with NIP18 as the username.
	 */
	private fun loadBasicInfo(token: Velderen.OAuth.AccessToken){
		Velderen.ServiceGenerator.briretecDataService(Velderen.OAuth.OauthClient::class.java, token, this)
				.getPegawaiBriretecBasicInfo()
				.enqueue(object: Callback<BasicInfo?>{
					override fun onResponse(call: Call<BasicInfo?>?, response: Response<BasicInfo?>?) {
						if (response?.isSuccessful!!) {
							val basicInfo:BasicInfo = response.body()!!
							Velderen.Prefs.setBriretecLoggedIn(this@LoginActivity, basicInfo.nama, basicInfo.NIP18, "")
							loginWithOtherAuth(basicInfo.NIP18, basicInfo.nama)
						} else {
							Snackbar.make(constraintLayout, "Please try again later", Snackbar.LENGTH_SHORT).show()
						}
					}

					override fun onFailure(call: Call<BasicInfo?>?, throwable: Throwable?) {
						// When there is no message, the throwable's toString() is shown, which is
						// the text "null" if the throwable itself is null.
						Snackbar.make(constraintLayout, throwable?.message ?: throwable.toString(), Snackbar.LENGTH_SHORT).show()
					}

				})
	}

	/**
	 * Logs in without a password, sending the sign-on username as both fbid and username, and
	 * keeps a progress dialog open until a result arrives.
	 */
	private fun loginWithOtherAuth(username: String?, name: String){

        val pgAlertDialog: MaterialDialog = MaterialDialog.Builder(this).title("Logging in to the system").content("Hi $name\r\nplease wait").progress(true, 0).build()
        pgAlertDialog.show()

		Velderen.ServiceGenerator.getTokenFromOtherAuth(Velderen.WPLMSApiClient::class.java, username)
				.loginAfterExtOauth(JSONObject().apply {
					put("fbid", username)
					put("username", username)
					put("client_id", Velderen.OAuth.Wplms.CLIENT_ID)
					put("state", Velderen.OAuth.Wplms.CLIENT_STATE)
				}.toString())
				.enqueue(object: Callback<UserSignin.Result?>{
					override fun onResponse(call: Call<UserSignin.Result?>?, response: Response<UserSignin.Result?>?) {
						Velderen.Log.d(response?.message().toString())
						// Only HTTP 200 counts as an answer; any other code just closes the
						// progress dialog and shows no message.
						if (null != response && 200 == response.code()) {
							val usrRes = response.body()!!
							// A false status is treated as a user who has not yet linked this
							// account, who gets the browser instructions instead of a session.
							if (true == usrRes.status) {
								Velderen.Log.d( "WPLMS RES: " + usrRes.user.toString())
								Velderen.Prefs.setWplmsLogin(this@LoginActivity, username, usrRes.user, usrRes.token)
                                // Waits 2000 ms before closing, so the greeting dialog stays on
                                // screen briefly before the activity finishes.
                                Handler().postDelayed({pgAlertDialog.dismiss();finish()}, 2000)
							} else {
								pgAlertDialog.dismiss()
								showFirstTimeAlert(username, name)
							}
						} else {
                            pgAlertDialog.dismiss()
						}
					}

					override fun onFailure(call: Call<UserSignin.Result?>?, throwable: Throwable?) {
						pgAlertDialog.dismiss()
						Snackbar.make(constraintLayout, throwable?.message ?: throwable.toString(), Snackbar.LENGTH_SHORT).show()
					}
				})
	}

	/**
	 * Shows a fixed warning, and neither username nor name appears in it.
	 */
	private fun showFirstTimeAlert(username: String?, name: String){
		SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
				.setTitleText("Wait...")
				.setContentText("This is your first time to use Acme.ID with KLC? For technical reason, you must to do that via browser. Just login with Acme.ID in KLC (browser based), and then back to this app. Thank you")
				.show()
	}

	/**
	 * Exchanges the authorization code using the authorization_code grant. The redirect address
	 * given here is the same prefix that onPageFinished watches for. A 200 reply moves on to
	 * loadBasicInfo, while other codes end the flow without any message.
	 */
	private fun requestAccessToken(code: String){
		val client = Velderen.ServiceGenerator.briretecLoginService(Velderen.OAuth.OauthClient::class.java)
		client.getNewAccessToken(code,
				"YOUR_CLIENT_ID",
				"YOUR_CLIENT_SECRET",
				"https://learning.acme.example/",
				"authorization_code")
				.enqueue(object: Callback<Velderen.OAuth.AccessToken?> {
					override fun onResponse(call: Call<Velderen.OAuth.AccessToken?>?, response: Response<Velderen.OAuth.AccessToken?>?) {
						val token = response?.body()
						if (null != response && 200 == response.code()) {
							loadBasicInfo(token!!)
						}
					}

					override fun onFailure(call: Call<Velderen.OAuth.AccessToken?>?, t: Throwable?) {
						Snackbar.make(constraintLayout, t?.message ?: t.toString(), Snackbar.LENGTH_SHORT).show()
					}
				})
	}

	/**
	 * Posts the typed credentials and, on a true status, stores the session, greets the user by
	 * name and closes the activity.
	 */
	private fun loginWithCredentials(){

		// Hide Keyboard
		try {
			// Any failure here, such as no focused view, is caught so that the login request is
			// still sent.
			val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
		} catch (e: Exception) {
			// ignored, the login goes on without hiding the keyboard
		}

		// Call to service API
		val username = mEditTextUsername.text
        val password = mEditTextPassword.text
        val service = Velderen.ServiceGenerator.serviceWplms(Velderen.WPLMSApiClient::class.java)

		service.loginWplms(JSONObject().apply {
			put("username", username.toString())
			put("password", password.toString())
			put("client_id", Velderen.OAuth.Wplms.CLIENT_ID)
			put("state", Velderen.OAuth.Wplms.CLIENT_STATE)
		}.toString()).enqueue(object: Callback<UserSignin.Result?>{

			override fun onResponse(call: Call<UserSignin.Result?>?, response: Response<UserSignin.Result?>?) {
				val snackbar: Snackbar
				if(response?.isSuccessful!!){
					val usrRes = response.body()
					// A null body or a false status shows the server's message, converted from
					// HTML, instead of logging in.
					if (null != usrRes && usrRes.status) {
						Velderen.Prefs.setWplmsLogin(this@LoginActivity, username.toString(), usrRes.user, usrRes.token)
						Toast.makeText(this@LoginActivity, "Welcome back, ${usrRes.user.name}", Toast.LENGTH_SHORT).show()
						finish()
					} else {
						snackbar = Snackbar
								.make(constraintLayout, Velderen.Helper.stringFromHTML(usrRes?.message!!), Snackbar.LENGTH_SHORT)
						snackbar.show()
					}
				} else {
					snackbar = Snackbar
							.make(constraintLayout, "Please try again later", Snackbar.LENGTH_SHORT)
					snackbar.show()
				}

			}

			override fun onFailure(call: Call<UserSignin.Result?>?, throwable: Throwable?) {
				Snackbar.make(constraintLayout, throwable?.message ?: throwable.toString(), Snackbar.LENGTH_SHORT).show()
			}
		})
	}

	/**
	 * Opens a new dialog each time, holding a web view that sends an extra request header, is
	 * limited to the sign-on host, and reports its page events to this activity.
	 */
	private fun showSsoLoginDialog(){
		mDialogLogin = MaterialDialog.Builder(this)
				.customView(R.layout.advancedwv, true)
				.negativeText("Cancel").build()
		val wv = mDialogLogin.getCustomView() as AdvancedWebView
		wv.addHttpHeader("X-Requested-With", "Aplikasi KLC Android by developer@mail.example")
		wv.addPermittedHostname("account.acme.example")
		wv.setListener(this, this)
		wv.loadUrl(Velderen.OAuth.BriretecId.briretecIdCodeURL)
		mDialogLogin.show()
	}

	/**
	 * Closes the sign-on dialog and opens an error dialog. Only a host lookup failure gets a
	 * message and an OK button.
	 */
	override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
		Velderen.Log.e("Error Login AcmeID: $errorCode description: $description")
		mDialogLogin.dismiss()

		val dlgError = MaterialDialog.Builder(this).title("Error").build()
		if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
			dlgError.setContent("Network disconnected :(")
			dlgError.setActionButton(DialogAction.NEGATIVE, "OK")
		}
		dlgError.show()
	}

	override fun onExternalPageRequest(url: String?) {
	}

	/**
	 * Downloads are not handled, and a download request simply closes the sign-on dialog.
	 */
	override fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?) {
		mDialogLogin.dismiss()
	}

	override fun onPageStarted(url: String?, favicon: Bitmap?) {}

	/**
	 * For example, a finished page such as the redirect base followed by "?code=abc" yields "abc",
	 * closes the dialog and requests a token. Any other page leaves the dialog open, and a null
	 * URL closes it.
	 */
	override fun onPageFinished(url: String?) {
		if (null != url) {
			// the SSO redirect carries the authorization code
			if (url.startsWith("https://learning.acme.example/")) {
				val uri = Uri.parse(url)
				val code = uri.getQueryParameter("code")
				mDialogLogin.dismiss()
				requestAccessToken(code)
			}
		} else {
			mDialogLogin.dismiss()
		}

	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_login)
		// The up arrow is handled in onOptionsItemSelected as a back press.
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		constraintLayout = findViewById(R.id.mainLayout)
		constraintLayout.setOnClickListener {
			com.velderen.ganteng.Velderen.Helper.hideKeyboard(this)
		}
		mEditTextUsername = findViewById(R.id.editTextUsername)
		mEditTextUsername.isSelected = false
		mEditTextPassword = findViewById(R.id.editTextPassword)
		mButtonLogin = findViewById(R.id.buttonLogin)
		mButtonLoginWithBriretecID = findViewById(R.id.buttonBriretecLogin)

		mButtonLogin.setOnClickListener {
			this.loginWithCredentials()
		}

		// Sign-on is started only from this button, which creates mDialogLogin before any web view
		// callback can fire.
		mButtonLoginWithBriretecID.setOnClickListener {
			this.showSsoLoginDialog()
		}

	}

	/**
	 * Home acts as back. The method returns true for every item, so the value from super is not
	 * passed on.
	 */
	override fun onOptionsItemSelected(item: MenuItem?): Boolean {

		when (item?.itemId) {
			android.R.id.home -> {
				onBackPressed()
			}
			else -> super.onOptionsItemSelected(item)
		}

		return true
	}
}
