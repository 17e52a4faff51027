/*
 * Shows UserProfileFragment as the screen content and adds it only on a fresh start. It also
 * carries a ViewModel that exposes the store billing state as LiveData.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.billing.BillingInfo

/** The account screen. */
class UserProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, UserProfileFragment()).commit()
        }
    }

    /** The store's billing state for the screen. */
    class BillingViewModel : ViewModel() {
        private val billingInfo = MutableLiveData<BillingInfo>()

        init {
            // The BillingInfo gets a listener that replaces the LiveData value, so observers are
            // notified of each update it reports.
            billingInfo.value = BillingInfo(AppComponents.getInstance().storeBilling) { billingInfo.value = it }
        }

        fun getBillingInfo(): LiveData<BillingInfo> = billingInfo
    }
}
