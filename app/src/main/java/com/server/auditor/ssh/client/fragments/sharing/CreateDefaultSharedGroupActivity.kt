/*
 * Hosts CreateDefaultSharedGroupFragment as the whole content. The fragment is added only on a
 * fresh start; after recreation the fragment manager restores the existing one.
 */
package com.server.auditor.ssh.client.fragments.sharing

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class CreateDefaultSharedGroupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, CreateDefaultSharedGroupFragment())
                .commit()
        }
    }
}
