/*
 * Answers autofill requests with one dataset that puts the active mailbox address into every email
 * field on screen. onFillRequest takes the structure of the latest fill context and walks each
 * window's view tree through collectEmailFields. It replies null when there is no address or no
 * field, so no suggestion appears. Save requests are acknowledged and nothing is stored.
 */
package com.alnetra.app

import android.app.assist.AssistStructure
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews

/** Offers the active address for fields hinted or typed as email addresses. */
class EmailAutofillService : AutofillService() {

    override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {
        // getOrNull turns an empty list, or an active index past its end, into null.
        val email = Prefs.getMailboxes(this).getOrNull(Prefs.getActiveIndex(this))
        val structure = request.fillContexts.lastOrNull()?.structure
        val fields = ArrayList<AutofillId>()
        if (structure != null) {
            for (i in 0 until structure.windowNodeCount) collectEmailFields(structure.getWindowNodeAt(i).rootViewNode, fields)
        }
        if (email == null || fields.isEmpty()) {
            callback.onSuccess(null)
            return
        }
        val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1)
        presentation.setTextViewText(android.R.id.text1, email)
        val dataset = Dataset.Builder()
        // All found fields share one dataset and one presentation, so picking the suggestion fills
        // them all at once.
        fields.forEach { dataset.setValue(it, AutofillValue.forText(email), presentation) }
        callback.onSuccess(FillResponse.Builder().addDataset(dataset.build()).build())
    }

    private fun collectEmailFields(node: AssistStructure.ViewNode, out: MutableList<AutofillId>) {
        // A field counts when any of its hints contains the email hint in any case, or when its
        // input type is of the text class with an email variation. The class check matters because
        // variation bits mean other things in other classes.
        val hinted = node.autofillHints?.any { it.contains(View.AUTOFILL_HINT_EMAIL_ADDRESS, ignoreCase = true) } == true
        val variation = node.inputType and InputType.TYPE_MASK_VARIATION
        val typed = node.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
            (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
        val id = node.autofillId
        if ((hinted || typed) && id != null) out.add(id)
        // Children are searched whether or not this node itself matched.
        for (i in 0 until node.childCount) collectEmailFields(node.getChildAt(i), out)
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        callback.onSuccess()
    }
}
