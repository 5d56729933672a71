/*
 * Robolectric tests of the API calls against the stub server and of the autofill service. call
 * waits for a single ApiClient callback. The first test checks the generate calls and how server
 * errors become messages. The second drives MainActivity's edit flow into an address that is
 * already taken. fill builds a form, passes a fill request through EmailAutofillService and
 * captures its response.
 */
package com.alnetra.app

import android.app.Activity
import android.app.assist.AssistStructure
import android.os.CancellationSignal
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.text.InputType
import android.view.autofill.AutofillValue
import android.widget.EditText
import android.widget.LinearLayout
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ApiAndAutofillTest {

    /** One ApiClient call, waited for: the body, or the error it failed with. */
    private fun call(request: (ApiClient.StringResult) -> Unit): Any {
        // Read only for its side effect, before any request is made.
        Stub.server
        val result = CompletableFuture<Any>()
        request(object : ApiClient.StringResult {
            override fun onSuccess(body: String) { result.complete(body) }
            override fun onError(error: Exception) { result.complete(error) }
        })
        // Waits at most 10 seconds and throws when no callback has come by then.
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun generateCallsWorkAndAFailureCarriesTheServersText() {
        // The casts and !! make a call that failed, or a body without an address, fail the test.
        val random = ApiClient.parseEmail(call { ApiClient.generateRandom(it) } as String)!!
        assertTrue(Stub.server.has(random))
        // The domain goes in as a ready-made query string.
        val inDomain = ApiClient.parseEmail(call { ApiClient.generateRandomWithDomain("?domain=quickbox.test", it) } as String)
        assertTrue(inDomain!!.endsWith("@quickbox.test"))
        assertEquals("me.x@quickbox.test", ApiClient.parseEmail(call { ApiClient.generateCustom("me.x@quickbox.test", it) } as String))
        // Asking for the same custom address a second time is refused with 409, and the error
        // carries the server's text as userMessage.
        val taken = call { ApiClient.generateCustom("me.x@quickbox.test", it) } as ApiClient.ApiError
        assertEquals(409, taken.httpCode)
        assertEquals("Address already in use", taken.userMessage)
        // A body that is not JSON gives the generic text with the HTTP code, while a JSON body
        // gives its message field in preference to error.
        assertEquals("Request failed (502)", ApiClient.extractMessage("<html>Bad gateway</html>", 502))
        assertEquals("busy", ApiClient.extractMessage("{\"message\":\"busy\",\"error\":\"x\"}", 503))
    }

    @Test
    fun aFailedCallShowsTheServersErrorText() {
        val a = startMain().get()
        waitUntil("session domains") { Prefs.getSessionDomains(a) != null }
        val domain = Prefs.getSessionDomains(a)!![0]
        // Takes the address through ApiClient first, so the app's own request for it is refused.
        call { ApiClient.generateCustom("taken@$domain", it) }
        a.findViewById<android.view.View>(R.id.btnEdit).performClick()
        // Catches the intent that the edit button started and answers it the way
        // CustomEmailActivity finishes.
        val request = shadowOf(a).nextStartedActivityForResult
        val data = android.content.Intent().putExtra("local", "taken").putExtra("domain", domain)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, data)
        // Passes once the server's text shows up among the snackbars.
        waitUntil("error text") { "Address already in use" in snacks(a) }
    }

    /** Fills a form of an email field and a plain one through the service, as the system would. */
    private fun fill(email: String?): FillResponse? {
        val form = Robolectric.buildActivity(Activity::class.java).setup().get()
        // An email-typed field, and beside it a plain EditText the service must leave out.
        val mail = EditText(form).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        form.setContentView(LinearLayout(form).apply { addView(mail); addView(EditText(form)) })
        // Idles the main looper so the views are laid out and have autofill ids before the
        // structure is captured.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // With no mailbox stored, getMailboxes is empty and the service answers null. Otherwise
        // active index 0 picks this address.
        if (email != null) Prefs.setMailboxes(form, listOf(email))
        val structure = AssistStructure(form, true, 0)
        val context = FillContext(1, structure, mail.autofillId)
        val request = FillRequest(1, listOf(context), emptyList(), null, 0, null, null)
        var response: FillResponse? = null
        // Stands in for the system's callback binder and records whatever FillResponse reaches
        // onSuccess, null included.
        val remote = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IFillCallback::class.java)) { _, m, args ->
            if (m.name == "onSuccess") response = args[0] as FillResponse?
            null
        } as IFillCallback
        val service = Robolectric.buildService(EmailAutofillService::class.java).create().get()
        service.onFillRequest(request, CancellationSignal(), FillCallback(remote, 1))
        return response
    }

    @Test
    fun autofillOffersTheActiveAddressForEmailFieldsOnly() {
        assertNull(fill(null))
        // The getters of FillResponse and Dataset are hidden, so reflection reads them.
        val datasets = ReflectionHelpers.callInstanceMethod<List<Dataset>>(fill("me@alnetra-mail.test")!!, "getDatasets")
        val values = ReflectionHelpers.callInstanceMethod<List<AutofillValue>>(datasets.single(), "getFieldValues")
        // A single value shows that only the email field was filled, not the plain one.
        assertEquals(listOf("me@alnetra-mail.test"), values.map { it.textValue.toString() })
    }
}
