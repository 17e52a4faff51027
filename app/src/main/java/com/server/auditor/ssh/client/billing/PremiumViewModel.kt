/*
 * Reports premium as active when the store's purchase token is non-empty; this class sets the
 * value only once, when the view model is created.
 */
package com.server.auditor.ssh.client.billing

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.server.auditor.ssh.client.app.AppComponents

/** Whether the store holds an active purchase. */
class PremiumViewModel : ViewModel() {
    val premiumActivated: LiveData<Boolean> =
        MutableLiveData(!AppComponents.getInstance().storeBilling.purchaseToken.isNullOrEmpty())
}
